/*
 * Abstract base for build task views that holds product, project and version, plus a links list
 * that Jersey declarative linking fills with a self link to ExecutorResource.getBomBuild.
 * Subclasses pass both ids to View through the two-argument constructor and inherit the link.
 */
package com.brinorix.sca.scar.server.bom.model.build;

import com.brinorix.sca.scar.server.api.resource.ExecutorResource;
import com.brinorix.sca.scar.server.core.model.View;

import java.util.List;

import javax.ws.rs.core.Link;

import org.glassfish.jersey.linking.Binding;
import org.glassfish.jersey.linking.InjectLink;
import org.glassfish.jersey.linking.InjectLinks;

public abstract class BomBuildTaskView extends View {

    private String product;
    private String project;
    private String version;

    /**
     * The self link binds the template parameter bomBuildId to this object's id property.
     */
    @InjectLinks(
            @InjectLink(rel= "self", resource= ExecutorResource.class, method= "getBomBuild", bindings={
                    @Binding(name= "bomBuildId", value= "${instance.id}")
            })
    )
    private List<Link> links;

    public BomBuildTaskView() {
    }

    /**
     * Forwards both ids unchanged to View.
     */
    public BomBuildTaskView(String originalId, String id) {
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
}
