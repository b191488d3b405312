package com.brinorix.sca.scar.server.bom.domain;

import com.brinorix.sca.scar.server.monitoring.handler.ProgressMonitor;
import com.brinorix.sca.scar.server.util.task.Task;

import java.util.Optional;

/**
 * Task that carries the settings of one BOM export and, once it has finished, the produced file
 * name and bytes.
 */
public class BomExport extends Task {
    private final String id;
    private final BomExportConfiguration configuration;
    private final ProgressMonitor monitor;
    /**
     * Filename and data stay null until the export has produced its file; the getters wrap them in
     * Optional.
     */
    private String filename;
    private byte[] data;

    public BomExport(final String id, final BomExportConfiguration configuration, final ProgressMonitor monitor) {
        this.id = id;
        this.configuration = configuration;
        this.monitor = monitor;
    }

    public String getId() {
        return this.id;
    }

    public BomExportConfiguration getConfiguration() {
        return this.configuration;
    }

    public ProgressMonitor getMonitor() {
        return this.monitor;
    }

    public void addFilename(final String filename) {
        this.filename = filename;
    }

    /**
     * Keeps the given array itself, not a copy, so later changes to it show through getData().
     */
    public void addData(final byte[] data) {
        this.data = data;
    }

    /**
     * Empty until the export has produced its file.
     */
    public Optional<String> getFilename() {
        return Optional.ofNullable(this.filename);
    }

    public Optional<byte[]> getData() {
        return Optional.ofNullable(this.data);
    }
}
