/*
 * Not-found error for a license id, using the code license_not_found. A null id appears as
 * {MISSING} in the message, so building the text never fails.
 */
package com.brinorix.sca.scar.server.license.exception;

import com.brinorix.sca.scar.server.core.exception.NotFoundException;

import org.apache.commons.lang3.StringUtils;

public class LicenseNotFoundException extends NotFoundException {
  public LicenseNotFoundException(String id) {
    super("license_not_found",
            String.format("License with id '%s' cannot be found.", StringUtils.defaultString(id, "{MISSING}")));
  }
}
