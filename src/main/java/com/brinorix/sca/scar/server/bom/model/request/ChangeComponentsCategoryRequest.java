package com.brinorix.sca.scar.server.bom.model.request;

import java.util.List;

/**
 * Moves the given components of a BOM to a category (a DefaultCategory name).
 */
public class ChangeComponentsCategoryRequest {

    private List<String> componentIds;
    /**
     * Nothing here checks that the value names a DefaultCategory.
     */
    private String category;

    public List<String> getComponentIds() {
        return componentIds;
    }

    public void setComponentIds(List<String> componentIds) {
        this.componentIds = componentIds;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
