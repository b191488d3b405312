/*
 * Carries the license fields a client may change, as a mutable bean filled through its setters; it
 * holds no logic and checks none of its values.
 */
package com.brinorix.sca.scar.server.license.model.request;

import java.util.List;

/**
 * Editable license fields; category and properties must be LicenseCategory and LicenseProperty
 * names.
 */
public class LicenseEditRequest {

  private String title;
  private String description;
  /**
   * Kept as a raw string; nothing in this class checks it against the LicenseCategory names.
   */
  private String category;
  /**
   * The setter keeps the caller's list object itself, so later changes to that list show through
   * the getter.
   */
  private List<String> properties;
  private String url;
  private String text;

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getCategory() {
    return category;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  public List<String> getProperties() {
    return properties;
  }

  public void setProperties(List<String> properties) {
    this.properties = properties;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }
}
