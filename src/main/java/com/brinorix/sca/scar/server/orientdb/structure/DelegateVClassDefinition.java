/*
 * Describes an OrientDB vertex class and builds Vertex domain objects for it. The constructor
 * resolves the domain type's OVertexDocument constructor once, and newInstance invokes it
 * reflectively. describe creates the schema class under its parent or the system class V, and adds
 * the name property for named vertex types.
 */
package com.brinorix.sca.scar.server.orientdb.structure;

import com.brinorix.sca.scar.server.orientdb.domain.NamedVertex;
import com.brinorix.sca.scar.server.orientdb.domain.Vertex;
import com.brinorix.sca.util.java.Functions;
import com.brinorix.sca.util.java.Suppliers;
import com.orientechnologies.orient.core.db.ODatabaseSession;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.record.impl.OVertexDocument;

import java.lang.reflect.Constructor;
import java.util.Optional;

public class DelegateVClassDefinition implements VClassDefinition {

    private final String name;
    /**
     * Kept alongside the constructor because describe needs the type itself to test for
     * NamedVertex.
     */
    private final Class<? extends Vertex<?>> domainType;
    private final Constructor<? extends Vertex<?>> domain;
    private final VClassDefinition parent;

    public DelegateVClassDefinition(final String name,
                                    final Class<? extends Vertex<?>> domain,
                                    final VClassDefinition parent) {
        this.name = name;
        this.parent = parent;
        this.domainType = domain;
        // A null domain type fails with IllegalArgumentException, so domainType is non-null in
        // every instance that finishes construction.
        this.domain = Optional.ofNullable(domain)
                .map(Functions.forwardThrowable(c -> c.getDeclaredConstructor(OVertexDocument.class)))
                .orElseThrow(IllegalArgumentException::new);
    }

    @Override
    public <DOMAIN extends Vertex<?>> DOMAIN newInstance(final OVertexDocument vertexDocument) {
        // A null document fails with "vertex document is mandatory"; the returned type is an
        // unchecked cast chosen by the caller.
        return (DOMAIN) Optional.ofNullable(vertexDocument)
                .map(Functions.forwardThrowable(this.domain::newInstance))
                .orElseThrow(Suppliers.illegalArgument("vertex document is mandatory"));
    }

    @Override
    public String name() {
        return this.name;
    }

    @Override
    public OClass describe(final ODatabaseSession session) {
        final OClass oClass = session.createClassIfNotExist(
                this.name(),
                this.parent().map(ClassDefinition::name).orElseGet(VClassDefinition.System.V::name)
        );

        // Only subtypes of NamedVertex get the name property, added through
        // PropertyDefinition.createNameProperty.
        if (NamedVertex.class.isAssignableFrom(this.domainType)) {
            PropertyDefinition.createNameProperty(oClass);
        }

        return oClass;
    }

    @Override
    public Optional<VClassDefinition> parent() {
        return Optional.ofNullable(this.parent);
    }

}
