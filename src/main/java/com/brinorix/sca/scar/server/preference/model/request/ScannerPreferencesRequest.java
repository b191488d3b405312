/*
 * Holds the two folder ids a client submits for scanner preferences; the service copies both as
 * given, so a null id replaces a stored one.
 */
package com.brinorix.sca.scar.server.preference.model.request;

public class ScannerPreferencesRequest {

    private String rootFolderId;

    private String localRepositoryFolderId;

    public String getRootFolderId() { return rootFolderId; }

    public String getLocalRepositoryFolderId() {
        return localRepositoryFolderId;
    }

    public void setRootFolderId(String rootFolderId) {
        this.rootFolderId = rootFolderId;
    }

    public void setLocalRepositoryFolderId(String localRepositoryFolderId) {
        this.localRepositoryFolderId = localRepositoryFolderId;
    }
}
