/*
 * Not-found error with code catalog_not_found and a fixed message, since it takes no identifier.
 */
package com.brinorix.sca.scar.server.bom.exception;

import com.brinorix.sca.scar.server.core.exception.NotFoundException;

public class CatalogNotFoundException extends NotFoundException {
    public CatalogNotFoundException() {
        super("catalog_not_found", "The central catalog cannot be found");
    }
}
