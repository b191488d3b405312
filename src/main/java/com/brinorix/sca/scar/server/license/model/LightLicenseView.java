package com.brinorix.sca.scar.server.license.model;

import com.brinorix.sca.scar.server.api.resource.LicenseResource;
import com.brinorix.sca.scar.server.core.model.View;

import java.util.List;

import javax.ws.rs.core.Link;

import org.glassfish.jersey.linking.Binding;
import org.glassfish.jersey.linking.InjectLink;
import org.glassfish.jersey.linking.InjectLinks;

public class LightLicenseView extends View {

  private final String spdxId;
  private final String title;
  private final String description;
  private final String compliance;

  /**
   * Jersey evaluates ${instance.id} against this object and binds the result to the licenseId
   * parameter of LicenseResource.getLicense, so the self link points at this license's own
   * endpoint.
   */
  @InjectLinks(value = {
          @InjectLink(rel = "self", resource = LicenseResource.class, method = "getLicense", bindings = {@Binding(name = "licenseId", value = "${instance.id}")}),
  })
  private List<Link> links;

  public LightLicenseView(String originalId, String id, String spdxId, String title, String description, String compliance) {
    super(originalId, id);
    this.spdxId = spdxId;
    this.title = title;
    this.description = description;
    this.compliance = compliance;
  }

  public String getSpdxId() {
    return spdxId;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public String getCompliance() {
    return compliance;
  }

  public List<Link> getLinks() {
    return links;
  }

  public void setLinks(List<Link> links) {
    this.links = links;
  }
}
