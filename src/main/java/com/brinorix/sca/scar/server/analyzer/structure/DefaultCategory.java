/*
 * Fixes the five component categories, each with a display label, a display position and a
 * modifiable flag. stream() yields declaration order, which differs from displayOrder: UNDEFINED
 * is declared second but displays fifth. getName() returns the label, such as "Open Source", while
 * name() returns the constant name.
 */
package com.brinorix.sca.scar.server.analyzer.structure;

import java.util.stream.Stream;

import lombok.Getter;

@Getter
public enum DefaultCategory {

    OPENSOURCE("Open Source", 1, false),
    UNDEFINED("Undefined", 5, false),
    SANDBOX("Sandbox", 4, true),
    PROPRIETARY("Proprietary", 2, true),
    EXCLUDED("Excluded", 3, true);

    private final String name;
    private final int displayOrder;
    private final boolean modifiable;

    public static Stream<DefaultCategory> stream() {
        return Stream.of(DefaultCategory.values());
    }

    DefaultCategory(final String name, final int displayOrder, final boolean modifiable) {
        this.name = name;
        this.displayOrder = displayOrder;
        this.modifiable = modifiable;
    }
}
