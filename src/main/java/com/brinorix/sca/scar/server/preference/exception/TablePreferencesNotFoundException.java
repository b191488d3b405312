/*
 * Builds the not-found error for a table with no saved preferences: code
 * table_preferences_not_found and a message naming the table, or {MISSING} when the name is null.
 */
package com.brinorix.sca.scar.server.preference.exception;

import com.brinorix.sca.scar.server.core.exception.NotFoundException;

import org.apache.commons.lang.StringUtils;

public class TablePreferencesNotFoundException extends NotFoundException {
    public TablePreferencesNotFoundException(String tableName) {
        super("table_preferences_not_found", String.format("Table preferences for table '%s' cannot be found.", StringUtils.defaultString(tableName, "{MISSING}")));
    }
}
