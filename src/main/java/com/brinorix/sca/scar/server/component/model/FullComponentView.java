package com.brinorix.sca.scar.server.component.model;

import com.brinorix.sca.scar.server.bom.model.BomView;

/**
 * Bean representing a full {@link com.brinorix.sca.scar.server.component.domain.ComponentVertex}
 */
public class FullComponentView extends ComponentView {

    /**
     * The Bom properties
     */
    private final BomView bom;

    /**
     * Create the bean instance
     *
     * @param originalId The original component Id
     * @param id         The component ID
     * @param name       The component name
     * @param bom        The Bom properties
     */
    public FullComponentView(String originalId, String id, String name, BomView bom) {
        // The bom view is kept apart from bomId: the three-argument super constructor leaves bomId
        // null, so the self link points at ComponentResource and no files link is produced.
        super(originalId, id, name);
        this.bom = bom;
    }

    /**
     * @return the Bom Properties
     */
    public BomView getBom() {
        return bom;
    }
}
