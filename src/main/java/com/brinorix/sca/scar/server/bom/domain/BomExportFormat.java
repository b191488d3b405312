package com.brinorix.sca.scar.server.bom.domain;

/**
 * Output formats of a BOM export, each with the extension of the file it produces.
 */
public enum BomExportFormat {
    XLSX("xlsx"),
    DOCX("docx"),
    CYCLONE_DX_JSON("json"),
    CYCLONE_DX_XML("xml");

    /**
     * Extension without a leading dot; the two CycloneDX formats differ only by it here.
     */
    private final String fileExtension;

    BomExportFormat(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getFileExtension() {
        return fileExtension;
    }
}
