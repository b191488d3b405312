package com.brinorix.sca.scar.server.util.exception;

import com.brinorix.sca.scar.server.core.exception.UnavailableException;

/**
 * Raised when a task executor already runs as many tasks as it allows.
 */
public class ExecutorBusyException extends UnavailableException {

    /**
     * An UnavailableException, telling the caller to retry later rather than that the request is
     * wrong.
     */
    public ExecutorBusyException() {
        super("executor_busy", "The executor is busy, try again later.");
    }
}
