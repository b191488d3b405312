package com.brinorix.sca.scar.server.component.model;

/**
 * A known version of a component with its release date (epoch milliseconds).
 */
public class ComponentVersionView {

    private final String version;
    private final Long release;

    /**
     * Private, so instances come only from newInstance; release is a Long and may be null.
     */
    private ComponentVersionView(String version, Long release) {
        this.version = version;
        this.release = release;
    }

    public static ComponentVersionView newInstance(String version, Long release) {
        return new ComponentVersionView(version, release);
    }

    public String getVersion() {
        return version;
    }

    public Long getRelease() {
        return release;
    }
}
