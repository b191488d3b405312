package com.brinorix.sca.scar.server.system.exception;

import com.brinorix.sca.scar.server.core.exception.NotFoundException;
import com.brinorix.sca.scar.server.system.resolver.PathResolver;

import org.jetbrains.annotations.NotNull;

public class InvalidPathException extends NotFoundException {
    public InvalidPathException(String id, @NotNull PathResolver.PathType type) {
        // Raised as a not-found error with code "invalid_path"; the message embeds the id and the
        // path type's string form.
        super("invalid_path", String.format("Invalid file system item with id '%s' and type '%s'", id, type));
    }
}
