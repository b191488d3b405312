package com.brinorix.sca.scar.server.license.model;

import com.brinorix.sca.scar.server.core.model.View;

/**
 * Read-only summary of a licence policy; all fields are final.
 */
public class LightLicensePolicyView extends View {

  private final String name;
  private final String title;
  private final boolean isDefault;

  /**
   * originalId and id are handed to View unchanged.
   */
  public LightLicensePolicyView(String originalId, String id, String name, String title, boolean isDefault) {
    super(originalId, id);
    this.name = name;
    this.title = title;
    this.isDefault = isDefault;
  }

  public String getName() {
    return name;
  }

  public String getTitle() {
    return title;
  }

  /**
   * Written as "default" in JSON: true for the policy that new BOMs get when none is chosen.
   */
  public boolean isDefault() {
    return isDefault;
  }
}
