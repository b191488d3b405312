/*
 * Stores a table's display preferences: its name, the number of rows per page and the ordered list
 * of column names.
 */
package com.brinorix.sca.scar.server.preference.domain;

import java.util.ArrayList;
import java.util.List;

public class TablePreferences {
    private String tableName;
    private Integer rowsPerPage;
    /**
     * Starts as an empty list for the no-argument constructor. The other constructor and
     * setColumns store the given list as is, so addColumn appends to the caller's list.
     */
    private List<String> columns = new ArrayList<>();

    public TablePreferences() {
    }

    public TablePreferences(final String tableName, final Integer rowsPerPage, final List<String> columns) {
        this.tableName = tableName;
        this.rowsPerPage = rowsPerPage;
        this.columns = columns;
    }

    public void addColumn(final String column) {
        this.getColumns().add(column);
    }

    public String getTableName() {
        return tableName;
    }

    public Integer getRowsPerPage() {
        return rowsPerPage;
    }

    public List<String> getColumns() {
        return columns;
    }

    public void setTableName(final String tableName) {
        this.tableName = tableName;
    }

    public void setRowsPerPage(final Integer rowsPerPage) {
        this.rowsPerPage = rowsPerPage;
    }

    public void setColumns(final List<String> columns) {
        this.columns = columns;
    }
}
