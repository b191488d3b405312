/*
 * Export options for a BOM: three section switches, a data string, a format string and a list of
 * categories, all plain bean properties.
 */
package com.brinorix.sca.scar.server.bom.model.request;

import java.util.List;

public class BomExportRequest {
    /**
     * The three switches start true, so a request that never sets them exports components, files
     * and KPIs. A caller must set a switch to false to leave that section out.
     */
    private boolean exportComponents = true;
    private boolean exportFiles      = true;
    private boolean exportKPIs       = true;

    /**
     * exportData, exportFormat and exportCategories have no default and stay null until set.
     */
    private String exportData;
    private String exportFormat;
    private List<String> exportCategories;

    public String getExportFormat() {
        return exportFormat;
    }

    public void setExportFormat(String exportFormat) {
        this.exportFormat = exportFormat;
    }

    public boolean isExportComponents() {
        return exportComponents;
    }

    public void setExportComponents(boolean exportComponents) {
        this.exportComponents = exportComponents;
    }

    public boolean isExportFiles() {
        return exportFiles;
    }

    public void setExportFiles(boolean exportFiles) {
        this.exportFiles = exportFiles;
    }

    public boolean isExportKPIs() {
        return exportKPIs;
    }

    public void setExportKPIs(boolean exportKPIs) {
        this.exportKPIs = exportKPIs;
    }

    public String getExportData() {
        return exportData;
    }

    public void setExportData(String exportData) {
        this.exportData = exportData;
    }

    public List<String> getExportCategories() {
        return exportCategories;
    }

    public void setExportCategories(List<String> exportCategories) {
        this.exportCategories = exportCategories;
    }
}
