/*
 * Starts a basic KPI recompute for one BOM: it decodes the incoming id, loads the BOM through
 * BomDao, and hands it to KPIComputer.computeBasicKPIBackground with a listener that turns
 * progress events into log lines. The service keeps no state of its own beyond its two
 * collaborators.
 */
package com.brinorix.sca.scar.server.kpi.service;

import com.brinorix.sca.scar.server.bom.dao.BomDao;
import com.brinorix.sca.scar.server.bom.domain.BomVertex;
import com.brinorix.sca.scar.server.bom.exception.BomNotFoundException;
import com.brinorix.sca.scar.server.kpi.handler.KPIComputer;
import com.brinorix.sca.scar.server.util.RequestUtils;
import com.brinorix.sca.scar.server.util.event.Event;
import com.brinorix.sca.scar.server.util.event.EventListener;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.util.Optional;

import org.slf4j.Logger;

public class RecomputeService {
    private final KPIComputer computer;
    private final BomDao bomDao;

    public RecomputeService(KPIComputer computer, BomDao bomDao) {
        this.computer = computer;
        this.bomDao = bomDao;
    }

    /**
     * Fails with BomNotFoundException, carrying the id as received rather than the decoded one,
     * when no BOM matches. Otherwise it returns the String produced by the computer unchanged.
     */
    public String recomputeBasicKpi(String bomId) {
        BomVertex bom = bomDao.findById(RequestUtils.decodeId(bomId)).orElseThrow(() -> new BomNotFoundException(bomId));
        return this.computer.computeBasicKPIBackground(bom, LoggerEventListener.instance);
    }

    /**
     * Stateless, so the single shared instance can serve every recompute call.
     */
    private static class LoggerEventListener implements EventListener {
        private static final Logger LOGGER = SCALoggerFactory.getLogger(LoggerEventListener.class);
        private static final LoggerEventListener instance = new LoggerEventListener();

        @Override
        public void on(Event event) {
            // Each check is independent rather than an else-chain, so an event matching several
            // listed types logs once per match, and an event matching none logs nothing.
            Optional.of(event).filter(KPIComputer.Events.ComponentsCountComputeEvent.class::isInstance).ifPresent(e -> LOGGER.info("Computing components count"));
            Optional.of(event).filter(KPIComputer.Events.FilesCountComputeEvent.class::isInstance).ifPresent(e -> LOGGER.info("Computing files count"));
            Optional.of(event).filter(KPIComputer.Events.LicensesCountComputeEvent.class::isInstance).ifPresent(e -> LOGGER.info("Computing licenses count"));
            Optional.of(event).filter(KPIComputer.Events.BomAggregatedComputeEvent.class::isInstance).ifPresent(e -> LOGGER.info("Computing Bom aggregated data"));
            Optional.of(event).filter(KPIComputer.Events.ComponentAggregatedComputeEvent.class::isInstance).ifPresent(e -> LOGGER.info("Computing components aggregated data"));
            Optional.of(event).filter(KPIComputer.Events.FileAggregatedComputeEvent.class::isInstance).ifPresent(e -> LOGGER.info("Computing files aggregated data"));
            Optional.of(event).filter(Event.Finish.class::isInstance).ifPresent(e -> LOGGER.info("Finish Computing"));
        }
    }
}
