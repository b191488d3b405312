package com.brinorix.sca.scar.server.sam.domain;

/**
 * State of the link with SAM; the API exposes the lower-case name.
 */
public enum SamLinkStatus {
    /**
     * The API exposes these names lower-cased, so renaming a constant changes the API.
     */
    UNKNOWN,
    INVALID_CONFIG,
    RESTRICTED,
    CONNECTED,
    CANNOT_CONNECT,
    INVALID_CREDENTIALS,
    UNEXPECTED_ERROR
}
