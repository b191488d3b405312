/*
 * Base named view for BOM tree nodes; it only forwards its id pair and name to NamedView.
 */
package com.brinorix.sca.scar.server.bom.model;

import com.brinorix.sca.scar.server.core.model.NamedView;

import java.util.Collection;

import javax.ws.rs.core.Link;

public class NodeView extends NamedView {

    private Collection<Link> links;

    public NodeView(String originalId, String id, String name) {
        super(originalId, id, name);
    }

}
