/*
 * Not-found error for a license policy id, using the code license_policy_not_found. A null id is
 * printed as a question mark rather than the word null.
 */
package com.brinorix.sca.scar.server.license.exception;

import com.brinorix.sca.scar.server.core.exception.NotFoundException;

import org.apache.commons.lang3.StringUtils;

public class LicensePolicyNotFoundException extends NotFoundException {
  public LicensePolicyNotFoundException(String id) {
    super("license_policy_not_found",
            String.format("License policy with id '%s' cannot be found.", StringUtils.defaultString(id, "?")));
  }
}
