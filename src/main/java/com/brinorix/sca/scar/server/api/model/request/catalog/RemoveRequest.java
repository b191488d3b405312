package com.brinorix.sca.scar.server.api.model.request.catalog;

/**
 * Removes components from the central catalog.
 */
public class RemoveRequest extends CatalogRequest {

    /**
     * Double dispatch: this picks visit(RemoveRequest) on the visitor.
     */
    @Override
    public void accept(CatalogRequestVisitor visitor) {
        visitor.visit(this);
    }
}
