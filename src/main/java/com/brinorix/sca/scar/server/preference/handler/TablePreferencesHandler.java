/*
 * Persists table preferences in tables.json, one entry per table, keyed by the table name the
 * preferences object carries.
 */
package com.brinorix.sca.scar.server.preference.handler;

import com.brinorix.sca.scar.server.preference.domain.TablePreferences;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Optional;

public class TablePreferencesHandler extends PreferencesStorageHandler<TablePreferences> {

    public TablePreferencesHandler(ObjectMapper objectMapper) {
        super("tables.json", objectMapper, objectMapper.constructType(TablePreferences.class));
    }

    /**
     * Made public; returns the number of tables that have saved preferences.
     */
    @Override
    public int count() { return super.count(); }

    public Optional<TablePreferences> findByTableName(String tableName) {
        return this.findByKey(tableName);
    }

    /**
     * A second save with the same table name overwrites the earlier entry.
     */
    public void setTablePreferences(TablePreferences preferences) {
        update(preferences.getTableName(), preferences);
    }

}
