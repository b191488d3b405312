package com.brinorix.sca.scar.server.api.model.request.catalog;

/**
 * Adds components of the origin BOM (encoded id) to the central catalog.
 */
public class AddRequest extends CatalogRequest {
    /**
     * The encoded id of the BOM the components come from; it is not decoded here.
     */
    private String origin;

    @Override
    public void accept(CatalogRequestVisitor visitor) {
        visitor.visit(this);
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }
}
