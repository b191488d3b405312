package com.brinorix.sca.scar.server.license.domain;

import java.util.stream.Stream;

/**
 * License categories. The constant names are the "category" values of the licenses data file
 * (defaults/licenses_1.0.0.json) and of the stored license vertices.
 */
public enum LicenseCategory {
    /**
     * Titles are display text only. The constant name is the stored value, so a renamed constant
     * no longer matches stored categories.
     */
    PUBLIC_DOMAIN("Public domain", Level.LOW),
    PERMISSIVE("Permissive", Level.LOW),
    WEAK_COPYLEFT("Weak copyleft", Level.MEDIUM),
    STRONG_COPYLEFT("Strong copyleft", Level.HIGH),
    NETWORK_COPYLEFT("Network copyleft", Level.HIGH),
    PROPRIETARY("Proprietary", Level.HIGH),
    /**
     * UNKNOWN is the only category with the UNDEFINED level.
     */
    UNKNOWN("Unknown", Level.UNDEFINED);

    /**
     * Risk level of a category; the names are the license risks of the exports (Type).
     */
    public enum Level {
        LOW, MEDIUM, HIGH, UNDEFINED
    }

    private final String title;
    private final Level level;

    LicenseCategory(String title, Level level) {
        this.title = title;
        this.level = level;
    }

    public static Stream<LicenseCategory> stream() {
        return Stream.of(values());
    }

    public String getTitle() {
        return title;
    }

    public Level getLevel() {
        return level;
    }
}
