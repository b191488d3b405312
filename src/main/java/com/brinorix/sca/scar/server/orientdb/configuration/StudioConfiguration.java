/*
 * Holds a single Studio switch.
 */
package com.brinorix.sca.scar.server.orientdb.configuration;

/**
 * OrientDB Studio settings.
 */
public class StudioConfiguration {

    /**
     * A primitive boolean, so false when the setting is not bound.
     */
    private boolean openBrowser;

    public boolean isOpenBrowser() {
        return openBrowser;
    }

    public void setOpenBrowser(boolean openBrowser) {
        this.openBrowser = openBrowser;
    }
}
