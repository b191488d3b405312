/*
 * Full view of a license policy: the light policy fields plus a list of license views that the
 * transformer fills through addLicense.
 */
package com.brinorix.sca.scar.server.license.model;

import java.util.ArrayList;
import java.util.List;

public class LicensePolicyView extends LightLicensePolicyView {

  public LicensePolicyView(String originalId, String id, String name, String title, boolean isDefault) {
    super(originalId, id, name, title, isDefault);
  }

  /**
   * Starts empty, and getLicenses returns this same list object rather than a snapshot.
   */
  private final List<LicenseView> licenses = new ArrayList<>();

  public void addLicense(LicenseView licenseView) {
    licenses.add(licenseView);
  }

  public List<LicenseView> getLicenses() {
    return licenses;
  }
}
