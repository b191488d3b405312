/*
 * Holds the options for exporting a BOM: the product, project and version, a source path, the
 * format and data kind, flags for components, files and KPIs, and a list of categories. Each
 * option has a plain getter and setter, which suits Jackson binding. The listener is kept out of
 * JSON and lets the code running the export pass events on through notify.
 */
package com.brinorix.sca.scar.server.bom.domain;

import com.brinorix.sca.scar.server.util.event.Event;
import com.brinorix.sca.scar.server.util.event.EventListener;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Optional;

public class BomExportConfiguration {
    private String product;
    private String project;
    private String version;
    private String sourcePath;
    private BomExportFormat exportFormat;
    private BomExportData exportData;
    private boolean exportComponents;
    private boolean exportFiles;
    private boolean exportKpis;
    private List<String> exportCategories;

    /**
     * Marked JsonIgnore so a runtime callback is neither written to nor read from the JSON form of
     * this configuration.
     */
    @JsonIgnore
    private EventListener listener;

    /**
     * A null argument is ignored. Once a listener is set, this setter cannot clear it, and only a
     * later non-null listener replaces it.
     */
    public void setListener(final EventListener listener) {
        Optional.ofNullable(listener).ifPresent(l -> this.listener = l);
    }

    /**
     * Passes the event on only when both the event and the listener are non-null. If either is
     * null, the call silently does nothing instead of throwing.
     */
    public <EVENT extends Event<? extends Event.EventVisitor>> void notify(final EVENT event) {
        Optional.ofNullable(event).filter(e -> Optional.ofNullable(this.listener).isPresent())
                .ifPresent(e -> this.listener.on(e));
    }


    public String getProduct() {
        return product;
    }

    public String getProject() {
        return project;
    }

    public String getVersion() {
        return version;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public BomExportFormat getExportFormat() {
        return exportFormat;
    }

    public BomExportData getExportData() {
        return exportData;
    }

    public boolean isExportComponents() {
        return exportComponents;
    }

    public boolean isExportFiles() {
        return exportFiles;
    }

    public boolean isExportKpis() {
        return exportKpis;
    }

    /**
     * Returns the stored list itself, so a caller that changes it changes this configuration.
     */
    public List<String> getExportCategories() {
        return exportCategories;
    }

    public EventListener getListener() {
        return listener;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public void setExportFormat(BomExportFormat exportFormat) {
        this.exportFormat = exportFormat;
    }

    public void setExportData(BomExportData exportData) {
        this.exportData = exportData;
    }

    public void setExportComponents(boolean exportComponents) {
        this.exportComponents = exportComponents;
    }

    public void setExportFiles(boolean exportFiles) {
        this.exportFiles = exportFiles;
    }

    public void setExportKpis(boolean exportKpis) {
        this.exportKpis = exportKpis;
    }

    public void setExportCategories(List<String> exportCategories) {
        this.exportCategories = exportCategories;
    }
}
