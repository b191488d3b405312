/*
 * Catalog variant of BomScanner: it matches unscanned files and snippets against the BOM whose id
 * the fetcher returns from getCatalogId, creates matched components with the CATALOG source, and
 * logs as "catalog" through its own logger. As a CATALOG scan, matched components also get the
 * stored component's id as their linked id.
 */
package com.brinorix.sca.scar.server.analyzer.scanner;

import com.brinorix.sca.scar.server.analyzer.BomWizardConfiguration;
import com.brinorix.sca.scar.server.analyzer.structure.Bom;
import com.brinorix.sca.scar.server.analyzer.structure.BomSource;
import com.brinorix.sca.scar.server.bom.handler.AnalyzerBomFetcher;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.util.concurrent.Executor;

import org.slf4j.Logger;

public class CatalogScanner extends BomScanner {

    private static final Logger LOGGER = SCALoggerFactory.getLogger(CatalogScanner.class);

    public CatalogScanner(Executor executor, AnalyzerBomFetcher fetcher, Bom currentBom, BomWizardConfiguration configuration) {
        super(executor, fetcher, currentBom, configuration);
    }

    @Override
    protected String getScannerName() {
        return "catalog";
    }

    @Override
    protected BomSource getScannerSource() {
        return BomSource.CATALOG;
    }

    @Override
    protected String getOriginalBomId() {
        // Runs during the BomScanner constructor and works because the fetcher is assigned there
        // before this call.
        return this.getFetcher().getCatalogId();
    }

    @Override
    protected void info(String format, Object... objects) {
        log(LOGGER, CatalogScanner.class, this.getCurrentBom(), format, objects);
    }
}
