package com.brinorix.sca.scar.server.api.model;

import java.time.Instant;

import lombok.Builder;
import lombok.Getter;

/**
 * Error body of every failed request: {status, code, message, timestamp}.
 */
@Getter
@Builder
public class ApiError {

    private final int status;

    private final String code;

    private final String message;

    /**
     * The mapper sets this to Instant.now() when it builds the error.
     */
    private final Instant timestamp;
}
