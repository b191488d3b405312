/*
 * Persists a single scanner preferences object in scanners.json under the fixed key scanner.
 */
package com.brinorix.sca.scar.server.preference.handler;

import com.brinorix.sca.scar.server.preference.domain.ScannerPreferences;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Optional;

public class ScannerPreferencesHandler extends PreferencesStorageHandler<ScannerPreferences> {

    private static final String KEY = "scanner";


    public ScannerPreferencesHandler(ObjectMapper objectMapper) {
        super("scanners.json", objectMapper, objectMapper.constructType(ScannerPreferences.class));
    }

    /**
     * Empty until setPreferences has run once; otherwise it returns the stored instance itself.
     */
    public Optional<ScannerPreferences> getPreferences() {
        return this.findByKey(KEY);
    }

    public void setPreferences(ScannerPreferences prefs) {
        this.update(KEY, prefs);
    }


}
