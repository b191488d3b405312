/*
 * Registers the four preference handlers and the service that uses them as Spring beans, building
 * every handler with the context's ObjectMapper. Constructing a handler reads its JSON file, so
 * the files are loaded when the context creates these beans. The service gets the handler
 * instances the context holds, so every caller shares one in-memory map per file.
 */
package com.brinorix.sca.scar.server.preference.ioc;

import com.brinorix.sca.scar.server.preference.handler.BomPreferencesHandler;
import com.brinorix.sca.scar.server.preference.handler.ReviewStepsHandler;
import com.brinorix.sca.scar.server.preference.handler.ScannerPreferencesHandler;
import com.brinorix.sca.scar.server.preference.handler.TablePreferencesHandler;
import com.brinorix.sca.scar.server.preference.service.PreferencesService;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Contains IOC components for SCArServer Preference module.
 */
@Configuration
public class PreferenceIOC {


    @Bean
    public ScannerPreferencesHandler scannerPreferencesHandler(ObjectMapper objectMapper) {
        return new ScannerPreferencesHandler(objectMapper);
    }

    @Bean
    public TablePreferencesHandler tablePreferencesHandler(ObjectMapper objectMapper) {
        return new TablePreferencesHandler(objectMapper);
    }

    @Bean
    public BomPreferencesHandler bomPreferencesHandler(ObjectMapper objectMapper) {
        return new BomPreferencesHandler(objectMapper);
    }

    @Bean
    public ReviewStepsHandler reviewStepsHandler(ObjectMapper objectMapper) {
        return new ReviewStepsHandler(objectMapper);
    }

    @Bean
    public PreferencesService preferenceService(ScannerPreferencesHandler scannerPrefsHandler
            , TablePreferencesHandler tablePrefsHandler
            , BomPreferencesHandler bomPreferencesHandler
            , ReviewStepsHandler reviewStepsHandler) {
        // Argument order must match the service constructor: scanner, table, BOM, then review
        // steps.
        return new PreferencesService(scannerPrefsHandler, tablePrefsHandler, bomPreferencesHandler, reviewStepsHandler);
    }
}
