/*
 * A Task carrying two identifiers, a BOM id and a catalog id, which are set through setters after
 * construction and stay null until then.
 */
package com.brinorix.sca.scar.server.bom.domain;

import com.brinorix.sca.scar.server.util.task.Task;

public class CatalogAdd extends Task {
    private String bomId;
    private String catalogId;

    public String getBomId() {
        return bomId;
    }

    public void setBomId(String bomId) {
        this.bomId = bomId;
    }

    public String getCatalogId() {
        return catalogId;
    }

    public void setCatalogId(String catalogId) {
        this.catalogId = catalogId;
    }
}
