/*
 * Spring configuration that builds the BomCreator bean from the data API requester, the BOM
 * fetcher and the scanner preference fetcher, all injected by Spring.
 */
package com.brinorix.sca.scar.server.analyzer.ioc;

import com.brinorix.sca.scar.server.analyzer.BomCreator;
import com.brinorix.sca.scar.server.bom.handler.AnalyzerBomFetcher;
import com.brinorix.sca.scar.server.bom.handler.ScannerPreferenceFetcher;
import com.brinorix.sca.scar.server.sam.requester.ScaDataApiRequester;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AnalyzerIOC {

    @Bean
    public BomCreator creator(ScaDataApiRequester dataAPI, AnalyzerBomFetcher fetcher, ScannerPreferenceFetcher scannerPreferenceFetcher) {
        // Arguments are passed through unchanged in the same order the bean method receives them.
        return new BomCreator(dataAPI, fetcher, scannerPreferenceFetcher);
    }
}
