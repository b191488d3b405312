/*
 * Conflict error raised when a license policy name is already taken, reported under the code
 * duplicate_license_policy.
 */
package com.brinorix.sca.scar.server.license.exception;

import com.brinorix.sca.scar.server.core.exception.ConflictException;

public class DuplicateLicensePolicyException extends ConflictException {
  public DuplicateLicensePolicyException(String name) {
    super("duplicate_license_policy", String.format("License policy with name '%s' already exists", name));
  }
}
