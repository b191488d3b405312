/*
 * Holds two folder identifiers as strings, one for the root folder and one for the local
 * repository folder. Both start null and change only through the setters.
 */
package com.brinorix.sca.scar.server.preference.domain;

public class ScannerPreferences {
    private String rootFolderId;
    private String localRepositoryFolderId;

    public String getRootFolderId() {
        return rootFolderId;
    }

    public String getLocalRepositoryFolderId() {
        return localRepositoryFolderId;
    }

    public void setRootFolderId(final String rootFolderId) {
        this.rootFolderId = rootFolderId;
    }

    public void setLocalRepositoryFolderId(final String localRepositoryFolderId) {
        this.localRepositoryFolderId = localRepositoryFolderId;
    }
}
