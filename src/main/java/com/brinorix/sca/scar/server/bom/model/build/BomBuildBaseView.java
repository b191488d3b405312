/*
 * Result view of a build task that adds a success flag and a BOM id to the product, project,
 * version and self link it inherits from BomBuildTaskView.
 */
package com.brinorix.sca.scar.server.bom.model.build;

public class BomBuildBaseView extends BomBuildTaskView {
    private boolean success;

    private String bomId;

    public BomBuildBaseView() {
    }

    public BomBuildBaseView(String originalId, String id) {
        super(originalId, id);
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setBomId(String bomId) {
        this.bomId = bomId;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getBomId() {
        return bomId;
    }
}
