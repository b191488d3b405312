/*
 * Loads an earlier Bom as a scan source through the shared BomScanner logic. It supplies the
 * scanner name for logs, the PREVIOUS source tag, and the id of the Bom to fetch.
 */
package com.brinorix.sca.scar.server.analyzer.scanner;

import com.brinorix.sca.scar.server.analyzer.BomWizardConfiguration;
import com.brinorix.sca.scar.server.analyzer.structure.Bom;
import com.brinorix.sca.scar.server.analyzer.structure.BomSource;
import com.brinorix.sca.scar.server.bom.handler.AnalyzerBomFetcher;
import com.brinorix.sca.scar.server.util.Guards;
import com.brinorix.sca.scar.server.util.RequestUtils;
import com.brinorix.sca.util.java.Suppliers;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.util.concurrent.Executor;

import org.slf4j.Logger;

public class PreviousScanner extends BomScanner {

    private static final Logger LOGGER = SCALoggerFactory.getLogger(PreviousScanner.class);

    public PreviousScanner(final Executor executor, final AnalyzerBomFetcher fetcher, final Bom currentBom, final BomWizardConfiguration configuration) {
        super(executor, fetcher, currentBom, configuration);
    }


    @Override
    protected String getScannerName() {
        return "previous bom";
    }

    @Override
    protected BomSource getScannerSource() {
        return BomSource.PREVIOUS;
    }

    @Override
    protected String getOriginalBomId() {
        // The previous options and their id are both required; a missing one makes Guards throw
        // the illegal-configuration error from the supplier. The id is passed through
        // RequestUtils.decodeId before it is returned.
        final String id = Guards.notNull(configuration.getPreviousOptions() == null ? null : configuration.getPreviousOptions().getPreviousId(), Suppliers.illegalConfiguration("previous bom id is mandatory"));
        return RequestUtils.decodeId(id);
    }

    @Override
    protected void info(final String format, final Object... objects) {
        log(LOGGER, PreviousScanner.class, getCurrentBom(), format, objects);
    }
}
