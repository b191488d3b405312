/*
 * Wraps a license policy graph vertex of class VLicensePolicy, adding a title property to the name
 * held by NamedVertex; one constructor starts from a name, the other wraps an existing
 * OVertexDocument.
 */
package com.brinorix.sca.scar.server.license.domain;

import com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition;
import com.brinorix.sca.scar.server.orientdb.domain.NamedVertex;
import com.brinorix.sca.scar.server.orientdb.structure.VClassDefinition;
import com.brinorix.sca.scar.server.util.visitable.SCArVertexVisitor;
import com.orientechnologies.orient.core.record.impl.OVertexDocument;

/**
 * A license policy, identified by its name (e.g. LP1); it links to licenses through
 * EPolicyStatus edges whose class gives the compliance level.
 */
public class LicensePolicyVertex extends NamedVertex {

    public static final class Fields {
        /**
         * Property key under which the title is stored on the vertex.
         */
        public static final String TITLE = "title";
    }

    public LicensePolicyVertex(final String name) {
        super(name);
    }

    public LicensePolicyVertex(final OVertexDocument vertex) {
        super(vertex);
    }

    @Override
    public VClassDefinition definition() {
        return BOMClassDefinition.V.VLicensePolicy;
    }

    public String getTitle() {
        // Passes "" as the fallback to getProperty, for a policy whose title was never set.
        return getProperty(Fields.TITLE, "");
    }

    public void setTitle(final String title) {
        setProperty(Fields.TITLE, title);
    }

    @Override
    public void accept(final SCArVertexVisitor visitor) {
        // Double dispatch: the visitor's overload for LicensePolicyVertex is the one chosen.
        visitor.visit(this);
    }
}
