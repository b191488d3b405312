package com.brinorix.sca.scar.server.bom.exception;

import com.brinorix.sca.scar.server.core.exception.InvalidStateException;

import java.io.IOException;

/**
 * Thrown when the upload workspace folder cannot be created.
 */
public class WorkspaceInitializationException extends InvalidStateException {
    /**
     * Keeps the IOException as cause so the file system error is not lost.
     */
    public WorkspaceInitializationException(final IOException exception) {
        super("workspace_initialization_error", "Unable to initialize the upload workspace", exception);
    }
}
