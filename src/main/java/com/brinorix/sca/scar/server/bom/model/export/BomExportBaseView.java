package com.brinorix.sca.scar.server.bom.model.export;

/**
 * Result view of an export task: the outcome flag and the produced file, whose bytes Jackson
 * writes as base64.
 */
public class BomExportBaseView extends BomExportTaskView {
    private boolean success;

    private String filename;

    /**
     * Stored and returned as the same array, not a copy.
     */
    private byte[] data;

    /**
     * Leaves success false and filename and data null until the setters run.
     */
    public BomExportBaseView() {
    }

    public BomExportBaseView(String originalId, String id) {
        super(originalId, id);
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getFilename() {
        return filename;
    }

    public byte[] getData() {
        return data;
    }
}
