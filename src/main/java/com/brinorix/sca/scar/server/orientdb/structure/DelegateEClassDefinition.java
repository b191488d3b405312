/*
 * Describes an OrientDB edge class by name and optional parent edge class, creating it in the
 * schema on demand.
 */
package com.brinorix.sca.scar.server.orientdb.structure;

import com.orientechnologies.orient.core.db.ODatabaseSession;
import com.orientechnologies.orient.core.metadata.schema.OClass;

import java.util.Optional;

public class DelegateEClassDefinition implements EClassDefinition {

    private final String name;
    private final EClassDefinition parent;

    public DelegateEClassDefinition(final String name,
                                    final EClassDefinition parent) {
        this.name = name;
        this.parent = parent;
    }

    @Override
    public String name() {
        return this.name;
    }

    @Override
    public OClass describe(final ODatabaseSession session) {
        // Without a parent the class is created under the system edge class E rather than with no
        // superclass.
        return session.createClassIfNotExist(
                this.name(),
                this.parent().map(ClassDefinition::name).orElseGet(EClassDefinition.System.E::name)
        );
    }

    @Override
    public Optional<EClassDefinition> parent() {
        return Optional.ofNullable(this.parent);
    }

}
