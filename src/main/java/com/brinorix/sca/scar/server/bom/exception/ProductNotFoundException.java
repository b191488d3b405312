/*
 * Not-found error with code product_not_found. StringUtils.defaultString turns a null id into
 * {MISSING}, so the message never reads null.
 */
package com.brinorix.sca.scar.server.bom.exception;

import com.brinorix.sca.scar.server.core.exception.NotFoundException;

import org.apache.commons.lang3.StringUtils;

public class ProductNotFoundException extends NotFoundException {
    public ProductNotFoundException(final String id) {
        super("product_not_found", String.format("Product with id '%s' cannot be found.",
                StringUtils.defaultString(id, "{MISSING}")));
    }
}
