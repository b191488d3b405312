/*
 * Declares the user graph schema as enum constants: vertex classes VUser and VUserRole, both under
 * the system vertex class V, and edge class ERole, under the system edge class E. Each constant
 * builds a delegate from its own constant name, its parent and, for vertices, its domain class.
 * Every interface method then forwards to that delegate, so the enums hold no logic of their own.
 */
package com.brinorix.sca.scar.server.user.structure;

import com.brinorix.sca.scar.server.orientdb.domain.Vertex;
import com.brinorix.sca.scar.server.orientdb.structure.DelegateEClassDefinition;
import com.brinorix.sca.scar.server.orientdb.structure.DelegateVClassDefinition;
import com.brinorix.sca.scar.server.orientdb.structure.EClassDefinition;
import com.brinorix.sca.scar.server.orientdb.structure.VClassDefinition;
import com.brinorix.sca.scar.server.user.domain.UserRoleVertex;
import com.brinorix.sca.scar.server.user.domain.UserVertex;
import com.orientechnologies.orient.core.db.ODatabaseSession;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.record.impl.OVertexDocument;

import java.util.Optional;

public final class UserClassDefinition
{
    /**
     * Throwing AssertionError keeps this holder from being instantiated, even through reflection.
     */
    private UserClassDefinition() {
        throw new AssertionError();
    }

    public enum V implements VClassDefinition
    {
        VUser(UserVertex.class, VClassDefinition.System.V),
        VUserRole(UserRoleVertex.class, VClassDefinition.System.V);

        private final VClassDefinition delegate;

        private V(final Class<? extends Vertex<?>> domain, final VClassDefinition parent) {
            // name() is already set when this body runs, because the Enum constructor assigns it
            // first; renaming a constant changes the name handed to the delegate.
            this.delegate = new DelegateVClassDefinition(name(), domain, parent);
        }

        @Override
        public <DOMAIN extends Vertex<?>> DOMAIN newInstance(final OVertexDocument vertexDocument) {
            return this.delegate.newInstance(vertexDocument);
        }

        @Override
        public OClass describe(final ODatabaseSession session) {
            return this.delegate.describe(session);
        }

        @Override
        public Optional<VClassDefinition> parent() {
            return this.delegate.parent();
        }
    }

    public enum E implements EClassDefinition
    {
        /**
         * Unlike the vertex constants, ERole has no domain class; its delegate takes only a name
         * and a parent.
         */
        ERole(EClassDefinition.System.E);

        private final EClassDefinition delegate;

        private E(final EClassDefinition parent) {
            this.delegate = new DelegateEClassDefinition(name(), parent);
        }

        @Override
        public OClass describe(final ODatabaseSession session) {
            return this.delegate.describe(session);
        }

        @Override
        public Optional<EClassDefinition> parent() {
            return this.delegate.parent();
        }
    }
}
