/*
 * Not-found error with code kpis_not_found naming the BOM id. The id is formatted as given, so
 * null prints as null.
 */
package com.brinorix.sca.scar.server.bom.exception;

import com.brinorix.sca.scar.server.core.exception.NotFoundException;

public class KpisNotFoundException extends NotFoundException {
    public KpisNotFoundException(final String bomId) {
        super("kpis_not_found", String.format("Kpis not found for Bom with id '%s'", bomId));
    }
}
