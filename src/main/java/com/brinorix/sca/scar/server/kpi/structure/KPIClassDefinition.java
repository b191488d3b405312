/*
 * Registers the OrientDB schema classes for KPI data: one vertex class VKPI, bound to KPIVertex
 * and derived from the system vertex class, and one edge class EKPI, derived from the system edge
 * class. Each enum constant builds a delegate from its own constant name and forwards every
 * interface method to it.
 */
package com.brinorix.sca.scar.server.kpi.structure;

import com.brinorix.sca.scar.server.kpi.domain.KPIVertex;
import com.brinorix.sca.scar.server.orientdb.domain.Vertex;
import com.brinorix.sca.scar.server.orientdb.structure.DelegateEClassDefinition;
import com.brinorix.sca.scar.server.orientdb.structure.DelegateVClassDefinition;
import com.brinorix.sca.scar.server.orientdb.structure.EClassDefinition;
import com.brinorix.sca.scar.server.orientdb.structure.VClassDefinition;
import com.orientechnologies.orient.core.db.ODatabaseSession;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.record.impl.OVertexDocument;

import java.util.Optional;

public final class KPIClassDefinition {

    /**
     * The throwing private constructor stops instantiation even through reflection, since the type
     * only serves as a namespace for the two enums.
     */
    private KPIClassDefinition() {
        throw new AssertionError();
    }

    public enum V implements VClassDefinition {
        VKPI(KPIVertex.class, VClassDefinition.System.V),
        ;

        private final VClassDefinition delegate;

        V(Class<? extends Vertex<?>> domain, VClassDefinition parent) {
            // name() is usable inside an enum constructor, so the constant's identifier, here
            // VKPI, becomes the class name given to the delegate.
            this.delegate = new DelegateVClassDefinition(name(), domain, parent);
        }

        @Override
        public <DOMAIN extends Vertex<?>> DOMAIN newInstance(OVertexDocument entity) {
            return this.delegate.newInstance(entity);
        }

        @Override
        public OClass describe(ODatabaseSession session) {
            return this.delegate.describe(session);
        }

        @Override
        public Optional<VClassDefinition> parent() {
            return this.delegate.parent();
        }

    }

    /**
     * Unlike V, the edge definition has no domain class and no newInstance, so it only forwards
     * describe and parent to its delegate.
     */
    public enum E implements EClassDefinition {
        EKPI(EClassDefinition.System.E),
        ;

        private final EClassDefinition delegate;

        E(EClassDefinition parent) {
            this.delegate = new DelegateEClassDefinition(name(), parent);
        }

        @Override
        public OClass describe(ODatabaseSession session) {
            return this.delegate.describe(session);
        }

        @Override
        public Optional<EClassDefinition> parent() {
            return this.delegate.parent();
        }
    }
}
