/*
 * Adds a named property to a CycloneDX component, but only if Opt.ofBlankString(value) yields a
 * value. The property's name comes from the CdxProperty constant, and its value is the string that
 * was passed in.
 */
package com.brinorix.sca.scar.server.cyclonedx.utils;

import com.brinorix.sca.scar.server.cyclonedx.domain.CdxProperty;
import com.brinorix.sca.scar.server.util.Opt;

import java.util.ArrayList;

import org.cyclonedx.model.Component;
import org.cyclonedx.model.Property;
import org.jetbrains.annotations.NotNull;

public class CdxPropertyUtils {

    /**
     * Throwing here stops anyone creating an instance, even through reflection. The class is only
     * a holder for its static helper.
     */
    private CdxPropertyUtils() {
        throw new AssertionError();
    }

    public static void cdxPropField(String value, @NotNull CdxProperty propType, @NotNull Component component) {
        Opt.ofBlankString(value)
                .map(v -> {
                    Property p = new Property();
                    p.setName(propType.getPropName());
                    p.setValue(v);
                    return p;
                }).ifPresent(p -> {
                    // A component may start with a null property list, so the list is created on
                    // the first add. Later calls add to the same list and do not check for a
                    // property with the same name.
                    if (component.getProperties() == null) {
                        component.setProperties(new ArrayList<>());
                    }
                    component.getProperties().add(p);
                });
    }
}
