package com.brinorix.sca.scar.server.license.model.request;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

public class LicenseCreateRequest extends LicenseEditRequest {

  @NotNull
  @NotBlank
  private String spdxId;

  public String getSpdxId() {
    return spdxId;
  }

  public void setSpdxId(String spdxId) {
    this.spdxId = spdxId;
  }
}
