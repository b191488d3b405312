package com.brinorix.sca.scar.server.license.exception;

import com.brinorix.sca.scar.server.core.exception.ConflictException;

public class DuplicateLicenseException extends ConflictException {
  public DuplicateLicenseException(String spdxId) {
    super("duplicate_license", String.format("License with spdxId '%s' already exists", spdxId));
  }
}
