/*
 * Immutable base of the navigation views: SystemService.fromPath sets id from
 * Normalizes.encodeBase64URL of the path, title to the last name segment and path to the full path
 * string. The type field tells FILE from FOLDER.
 */
package com.brinorix.sca.scar.server.system.model;

public abstract class NavigableItemView {
    private final String id;
    private final String title;
    private final String path;
    private final NavigableItemType type;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public NavigableItemType getType() {
        return type;
    }

    public NavigableItemView(String id, String title, String path, NavigableItemType type) {
        this.id = id;
        this.title = title;
        this.path = path;
        this.type = type;
    }

    public enum NavigableItemType {FILE, FOLDER}
}
