package com.brinorix.sca.scar.server.bom.exception;

import com.brinorix.sca.scar.server.core.exception.ForbiddenException;

/**
 * Thrown when the number of SBOMs allowed by the linked account (or the default limit) is reached.
 */
public class BomCreationLimitExceededException extends ForbiddenException {
    /**
     * Carries no count or limit value, only the fixed code and message.
     */
    public BomCreationLimitExceededException() {
        super("bom_creation_limit_exceeded", "The maximum number of SBOMs allowed has been reached");
    }
}
