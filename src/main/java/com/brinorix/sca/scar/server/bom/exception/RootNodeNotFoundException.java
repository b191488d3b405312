/*
 * Not-found error with code root_node_not_found for a given BOM id. The id is formatted as given,
 * so a null id prints as null.
 */
package com.brinorix.sca.scar.server.bom.exception;

import com.brinorix.sca.scar.server.core.exception.NotFoundException;

public class RootNodeNotFoundException extends NotFoundException {
    public RootNodeNotFoundException(final String bomId) {
        super("root_node_not_found", String.format("Root node for Bom with id '%s' cannot be found.",
                bomId));
    }
}
