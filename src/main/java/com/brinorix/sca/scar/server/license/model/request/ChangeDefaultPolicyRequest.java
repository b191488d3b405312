/*
 * Request body naming the policy that should become the default. Bean validation rejects a null,
 * empty or whitespace-only newDefaultId.
 */
package com.brinorix.sca.scar.server.license.model.request;

import javax.validation.constraints.NotBlank;

public class ChangeDefaultPolicyRequest {

  @NotBlank
  private String newDefaultId;

  public String getNewDefaultId() {
    return newDefaultId;
  }

  public void setNewDefaultId(String newDefaultId) {
    this.newDefaultId = newDefaultId;
  }
}
