/*
 * Holds a requested page size and column list; the service uses 25 rows for a null page size and
 * an empty list for null columns.
 */
package com.brinorix.sca.scar.server.preference.model.request;

import java.util.List;

public class TablePreferencesRequest {

    private Integer rowsPerPage;

    private List<String> columns;

    public Integer getRowsPerPage() {
        return this.rowsPerPage;
    }

    public List<String> getColumns() { return this.columns; }

    public void setRowsPerPage(Integer rowsPerPage) {
        this.rowsPerPage = rowsPerPage;
    }

    public void setColumns(List<String> columns) {
        this.columns = columns;
    }
}
