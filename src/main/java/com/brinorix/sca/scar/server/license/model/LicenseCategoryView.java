/*
 * Immutable view of a license category: its name, display title and risk level, all fixed in the
 * constructor.
 */
package com.brinorix.sca.scar.server.license.model;

import com.brinorix.sca.scar.server.license.domain.LicenseCategory;

public class LicenseCategoryView {

  private final String name;
  private final String title;
  /**
   * Kept as the enum Level, not as text.
   */
  private final LicenseCategory.Level level;

  public LicenseCategoryView(String name, String title, LicenseCategory.Level level) {
    this.name = name;
    this.title = title;
    this.level = level;
  }

  public String getName() {
    return name;
  }

  public String getTitle() {
    return title;
  }

  public LicenseCategory.Level getLevel() {
    return level;
  }
}
