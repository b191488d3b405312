/*
 * Signals a request parameter with an unacceptable value, using code invalid_parameter and a
 * message naming both the value and the parameter.
 */
package com.brinorix.sca.scar.server.api.exception;

import com.brinorix.sca.scar.server.core.exception.InvalidArgumentException;

public class InvalidParamException extends InvalidArgumentException {
    public InvalidParamException(String value, String param) {
        super("invalid_parameter", String.format("Invalid value '%s' for parameter '%s'", value, param));
    }
}
