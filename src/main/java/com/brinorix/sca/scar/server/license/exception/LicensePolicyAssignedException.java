/*
 * Conflict error under the code cannot_remove_license_policy. The service throws it when a policy
 * still has BOMs attached and also when the policy is the current default.
 */
package com.brinorix.sca.scar.server.license.exception;

import com.brinorix.sca.scar.server.core.exception.ConflictException;

public class LicensePolicyAssignedException extends ConflictException {

  public LicensePolicyAssignedException(String id) {
    super("cannot_remove_license_policy",
            String.format("Unable to remove license policy with id '%s'. It is assigned to existing BOMs or is the default policy.",
                    id));
  }

}
