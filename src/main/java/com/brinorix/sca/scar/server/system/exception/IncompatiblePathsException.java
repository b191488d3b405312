package com.brinorix.sca.scar.server.system.exception;

import com.brinorix.sca.scar.server.core.exception.InvalidArgumentException;

/**
 * Raised when the target item of a navigation does not lie under its starting item.
 */
public class IncompatiblePathsException extends InvalidArgumentException {
    /**
     * Its error key is "incompatible_paths", and it is reported as a bad argument, not a server
     * fault.
     */
    public IncompatiblePathsException() {
        super("incompatible_paths", "The target item is not located under the source item.");
    }
}
