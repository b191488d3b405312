package com.brinorix.sca.security;

/**
 * Marker of the SCA security library, used by the auto-configurations to detect it on the classpath.
 */
public final class SecurityPackage {

    /**
     * Throws so the marker is never instantiated, even through reflection.
     */
    private SecurityPackage() {
        throw new AssertionError();
    }
}
