/*
 * Describes a plain OrientDB document class by name and optional parent, and builds domain objects
 * for it. The constructor looks up the domain type's ODocument constructor once; newInstance then
 * invokes it reflectively for each document. describe creates the schema class if it is missing.
 */
package com.brinorix.sca.scar.server.orientdb.structure;

import com.brinorix.sca.scar.server.orientdb.domain.Document;
import com.brinorix.sca.util.java.Functions;
import com.brinorix.sca.util.java.Suppliers;
import com.orientechnologies.orient.core.db.ODatabaseSession;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.record.impl.ODocument;

import java.lang.reflect.Constructor;
import java.util.Optional;

public class DelegateDClassDefinition implements DClassDefinition {

    private final String name;
    private final Constructor<? extends Document> domain;
    private final DClassDefinition parent;

    public DelegateDClassDefinition(final String name,
                                    final Class<? extends Document> domain,
                                    final DClassDefinition parent) {
        this.name = name;
        this.parent = parent;
        // A null domain type throws IllegalArgumentException here, so no definition exists without
        // a resolved constructor; lookup failures pass through Functions.forwardThrowable.
        this.domain = Optional.ofNullable(domain)
                .map(Functions.forwardThrowable(c -> c.getDeclaredConstructor(ODocument.class)))
                .orElseThrow(IllegalArgumentException::new);
    }

    @Override
    public <DOMAIN extends Document> DOMAIN newInstance(final ODocument document) {
        return (DOMAIN) Optional.ofNullable(document)
                .map(Functions.forwardThrowable(this.domain::newInstance))
                .orElseThrow(Suppliers.illegalArgument("document is mandatory"));
    }

    @Override
    public String name() {
        return this.name;
    }

    @Override
    public OClass describe(final ODatabaseSession session) {
        // With a parent the class is created as its subclass; without one it has no superclass.
        // createClassIfNotExist returns the existing class on repeated calls instead of creating
        // it again.
        return this.parent().map(p -> session.createClassIfNotExist(this.name(), this.parent().map(ClassDefinition::name).get()))
                .orElseGet(() -> session.createClassIfNotExist(this.name()));
    }

    @Override
    public Optional<DClassDefinition> parent() {
        return Optional.ofNullable(this.parent);
    }

}
