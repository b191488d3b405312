package com.brinorix.sca.scar.server.bom.service.export.utils.poi.docx;

import java.util.List;

/**
 * The cells of one table row, in column order.
 */
public class RowData {
    private final List<CellData> cellDatas;

    /**
     * The list is kept as passed, not copied, so later changes by the caller show in the row.
     */
    public RowData(List<CellData> cellDatas) {
        this.cellDatas = cellDatas;
    }

    public List<CellData> getCellDatas() {
        return cellDatas;
    }
}
