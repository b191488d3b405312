/*
 * View of an export task that holds product, project and version, plus a links list that Jersey
 * declarative linking fills with a self link. Unlike the build task base it is concrete, so it can
 * be returned directly as well as extended by BomExportMonitorView.
 */
package com.brinorix.sca.scar.server.bom.model.export;

import com.brinorix.sca.scar.server.api.resource.ExecutorResource;
import com.brinorix.sca.scar.server.core.model.View;

import java.util.List;

import javax.ws.rs.core.Link;

import org.glassfish.jersey.linking.Binding;
import org.glassfish.jersey.linking.InjectLink;
import org.glassfish.jersey.linking.InjectLinks;

public class BomExportTaskView extends View {

    private String product;
    private String project;
    private String version;

    /**
     * The self link goes through ExecutorResource.getBomExport, whose path variable bomId holds
     * the export task id.
     */
    @InjectLinks(
            @InjectLink(rel= "self", resource= ExecutorResource.class, method= "getBomExport", bindings={
                    @Binding(name= "bomId", value= "${instance.id}")
            })
    )
    private List<Link> links;

    /**
     * Forwards both ids unchanged to View, and the id becomes the bomId value of the self link.
     */
    public BomExportTaskView(String originalId, String id) {
        super(originalId, id);
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Lets the linking feature or a caller replace the whole list, and the getter returns that
     * same list reference.
     */
    public void setLinks(List<Link> links) {
        this.links = links;
    }

    public String getProduct() {
        return product;
    }

    public String getProject() {
        return project;
    }

    public String getVersion() {
        return version;
    }

    public List<Link> getLinks() {
        return links;
    }

    public BomExportTaskView() {
    }
}
