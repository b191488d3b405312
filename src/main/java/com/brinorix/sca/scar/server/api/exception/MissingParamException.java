/*
 * Signals that a required request parameter was absent, using code missing_parameter and a message
 * quoting the parameter name.
 */
package com.brinorix.sca.scar.server.api.exception;

import com.brinorix.sca.scar.server.core.exception.InvalidArgumentException;

public class MissingParamException extends InvalidArgumentException {

    public MissingParamException(String name) {
        super("missing_parameter", String.format("Required parameter '%s' is missing", name));
    }
}
