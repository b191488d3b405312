/*
 * Maps each selectable ordering option to a jOOQ Long column from BomDao.Fields, so callers pick
 * the column by enum constant, not by field reference.
 */
package com.brinorix.sca.scar.server.global.model;

import com.brinorix.sca.scar.server.bom.dao.BomDao;

import java.util.stream.Stream;

import org.jooq.Field;

public enum FieldSelector {

    CREATED(BomDao.Fields.CREATED),
    UPDATED(BomDao.Fields.UPDATED),
    ;

    private final Field<Long> field;

    /**
     * Gives a fresh Stream over values() on each call. A caller can consume it without affecting
     * later calls.
     */
    public static Stream<FieldSelector> stream() {
        return Stream.of(values());
    }

    FieldSelector(Field<Long> field) {
        this.field = field;
    }

    public Field<Long> getField() {
        return field;
    }

}
