/*
 * Conflict error that refuses to remove a license whose id is still assigned to existing license
 * policies, using the code cannot_remove_license.
 */
package com.brinorix.sca.scar.server.license.exception;

import com.brinorix.sca.scar.server.core.exception.ConflictException;

public class LicenseAssignedException extends ConflictException {
    public LicenseAssignedException(String id) {
        super(
                "cannot_remove_license",
                String.format("Unable to remove license with id '%s'. It is assigned to existing license policies.", id));
    }
}
