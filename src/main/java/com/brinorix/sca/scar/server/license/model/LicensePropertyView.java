/*
 * Immutable view of a license property, holding its name, group and title as plain strings fixed
 * in the constructor.
 */
package com.brinorix.sca.scar.server.license.model;

public class LicensePropertyView {

  private final String name;
  /**
   * The group is held as text, not as an enum.
   */
  private final String group;
  private final String title;

  public LicensePropertyView(String name, String group, String title) {
    this.name = name;
    this.group = group;
    this.title = title;
  }

  public String getName() {
    return name;
  }

  public String getGroup() {
    return group;
  }

  public String getTitle() {
    return title;
  }
}
