/*
 * Presents a version of a project together with the state of its BOM: timestamps, step, license
 * policy and a counter. The constructors set only the id pair and name; everything else arrives
 * through setters, so any field left unset stays null. The bom link appears only once setBomId has
 * been called with a non-null value.
 */
package com.brinorix.sca.scar.server.bom.model;

import com.brinorix.sca.scar.server.api.resource.BomResource;
import com.brinorix.sca.scar.server.core.model.NamedView;
import com.brinorix.sca.scar.server.kpi.model.CounterView;

import java.util.List;

import javax.ws.rs.core.Link;

import org.glassfish.jersey.linking.Binding;
import org.glassfish.jersey.linking.InjectLink;
import org.glassfish.jersey.linking.InjectLinks;

public class VersionView extends NamedView {

    private String bomId;
    private Long created;
    private Long updated;
    private Integer step;
    /**
     * A plain string here, unlike the license policy view object that BomView carries.
     */
    private String licensePolicy;
    private CounterView counter;

    /**
     * The version's bomId, not its own id, is bound into getBom, so the link points at the BOM
     * whose id was given to setBomId.
     */
    @InjectLinks({
            @InjectLink(
                    rel = "bom",
                    resource = BomResource.class,
                    method = "getBom",
                    condition = "${instance.bomId != null}",
                    bindings = {
                            @Binding(name = "bomId", value = "${instance.bomId}")
                    }
            )
    })
    private List<Link> links;


    public VersionView(String name) {
        this(null, null, name);
    }

    public VersionView(String originalId, String id, String name) {
        super(originalId, id, name);
    }

    public void setBomId(String bomId) {
        this.bomId = bomId;
    }

    public void setCreated(Long created) {
        this.created = created;
    }

    public void setUpdated(Long updated) {
        this.updated = updated;
    }

    public void setStep(Integer step) {
        this.step = step;
    }

    public void setLicensePolicy(String licensePolicy) {
        this.licensePolicy = licensePolicy;
    }

    public void setCounter(CounterView counter) {
        this.counter = counter;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }

    public String getBomId() {
        return bomId;
    }

    public Long getCreated() {
        return created;
    }

    public Long getUpdated() {
        return updated;
    }

    public Integer getStep() {
        return step;
    }

    public String getLicensePolicy() {
        return licensePolicy;
    }

    public CounterView getCounter() {
        return counter;
    }

    public List<Link> getLinks() {
        return links;
    }
}
