package com.brinorix.sca.scar.server.application.domain;

/**
 * Whether the server has been set up (linked to a SAM account) yet.
 */
public enum ApplicationMode {
    UNINITIALIZED, INITIALIZED
}
