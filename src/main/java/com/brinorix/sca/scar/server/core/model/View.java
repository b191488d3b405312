/*
 * Mutable holder for two strings, originalId and id, filled through the setters or the
 * two-argument constructor; the no-argument constructor leaves both null.
 */
package com.brinorix.sca.scar.server.core.model;

public class View {

    //name
    private String originalId;
    //value
    private String id;

    public void setOriginalId(String originalId) {
        this.originalId = originalId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOriginalId() {
        return originalId;
    }

    public String getId() {
        return id;
    }

    public View() { }

    public View(String originalId, String id) {
        this.originalId = originalId;
        this.id = id;
    }
}
