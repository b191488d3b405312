/*
 * Not-found error with code component_not_found. A null id appears as {MISSING}, using StringUtils
 * from commons-lang rather than lang3.
 */
package com.brinorix.sca.scar.server.bom.exception;

import com.brinorix.sca.scar.server.core.exception.NotFoundException;

import org.apache.commons.lang.StringUtils;

public class ComponentNotFoundException extends NotFoundException {
    public ComponentNotFoundException(final String id) {
        super("component_not_found", String.format("Component with id '%s' cannot be found.",
                StringUtils.defaultString(id, "{MISSING}")));
    }
}
