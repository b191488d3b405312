/*
 * Holds the vendor navigate media type as both a string and a MediaType, and compares media types
 * by type and subtype only.
 */
package com.brinorix.sca.scar.server.api.util;

import javax.ws.rs.core.MediaType;

public class ScarMediaType {

    public static final String APPLICATION_NAVIGATE = "application/vnd.brinorix.scar.navigate.v1+json";
    public static final MediaType APPLICATION_NAVIGATE_TYPE = new MediaType("application", "vnd.brinorix.scar.navigate.v1+json");

    private ScarMediaType() {
        throw new AssertionError();
    }

    public static boolean isCompatible(final MediaType type, final MediaType t) {
        return type.getType().equalsIgnoreCase(t.getType())
                && type.getSubtype().equalsIgnoreCase(t.getSubtype());
    }

}
