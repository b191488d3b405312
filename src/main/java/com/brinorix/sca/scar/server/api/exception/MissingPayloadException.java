/*
 * Signals a request that arrived without its expected body, reported under code missing_payload
 * with a fixed message.
 */
package com.brinorix.sca.scar.server.api.exception;

import com.brinorix.sca.scar.server.core.exception.InvalidArgumentException;

public class MissingPayloadException extends InvalidArgumentException {
    public MissingPayloadException() {
        super("missing_payload", "Expected payload is missing from request.");
    }
}
