/*
 * Detailed license view that adds a category, a URL, the full text and properties to the light
 * view. The constructor fixes the inherited fields, and category, URL and text are set afterwards
 * through setters, so they stay null until assigned.
 */
package com.brinorix.sca.scar.server.license.model;

import java.util.ArrayList;
import java.util.List;

public class LicenseView extends LightLicenseView {

  private LicenseCategoryView category;

  private String url;

  private String text;

  /**
   * Starts empty. addProperty appends to it, and getProperties returns this same list.
   */
  private final List<LicensePropertyView> properties = new ArrayList<>();

  public LicenseView(String originalId, String id, String spdxId, String title, String description, String compliance) {
    super(originalId, id, spdxId, title, description, compliance);
  }

  public void addProperty(LicensePropertyView property) {
    properties.add(property);
  }

  public LicenseCategoryView getCategory() {
    return category;
  }

  public String getUrl() {
    return url;
  }

  public String getText() {
    return text;
  }

  public List<LicensePropertyView> getProperties() {
    return properties;
  }

  public void setCategory(LicenseCategoryView category) {
    this.category = category;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setText(String text) {
    this.text = text;
  }

}
