package com.brinorix.sca.scar.server.orientdb.structure;

import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OType;

/**
 * Creates schema properties, only when they do not exist yet.
 */
public final class PropertyDefinition {

    /**
     * Also the key NamedVertex reads and writes.
     */
    public static final String NAME = "name";

    private PropertyDefinition() {
        // Thrown so the class cannot be instantiated, even by reflection.
        throw new AssertionError();
    }

    /**
     * Adds the STRING property "name" to the class.
     *
     * @return the given class
     */
    public static OClass createNameProperty(OClass oClass) {
        return createOtherProperty(oClass, NAME, OType.STRING);
    }

    /**
     * Adds a property of the given type to the class.
     *
     * @return the given class
     */
    public static OClass createOtherProperty(OClass oClass, String name, OType type) {
        // An existing property is kept as is, even with another type, so running twice is
        // harmless.
        if (!oClass.existsProperty(name)) {
            oClass.createProperty(name, type);
        }
        return oClass;
    }
}
