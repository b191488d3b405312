/*
 * Not-found error with code bom_not_found. A null id is shown as {MISSING} in the message rather
 * than as the text null.
 */
package com.brinorix.sca.scar.server.bom.exception;

import com.brinorix.sca.scar.server.core.exception.NotFoundException;

import org.apache.commons.lang3.StringUtils;

public class BomNotFoundException extends NotFoundException {
    public BomNotFoundException(final String id) {
        super("bom_not_found", String.format("Bom with id '%s' cannot be found.", StringUtils.defaultString(id, "{MISSING}")));
    }
}
