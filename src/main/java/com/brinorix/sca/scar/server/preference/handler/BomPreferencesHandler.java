/*
 * Stores BOM preferences in boms.json, one entry per BOM type, using the shared handler's locking
 * and JSON file persistence.
 */
package com.brinorix.sca.scar.server.preference.handler;

import com.brinorix.sca.scar.server.preference.domain.BomPreferences;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Optional;

public class BomPreferencesHandler extends PreferencesStorageHandler<BomPreferences> {

    public BomPreferencesHandler(ObjectMapper mapper) {
        super("boms.json", mapper, mapper.getTypeFactory().constructType(BomPreferences.class));
    }

    public Optional<BomPreferences> findByType(String type) {
        return findByKey(type);
    }

    /**
     * The key comes from the preferences object itself, so saving again with the same type
     * replaces the earlier entry.
     */
    public void updateBomPrefs(BomPreferences preferences) {
        update(preferences.getType(), preferences);
    }

}
