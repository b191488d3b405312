/*
 * Computes a BOM's KPI vertex and saves it, either synchronously or as a task on a shared
 * executor. Each run loads the BOM's KPI vertex, or creates and links an empty one, and overwrites
 * some KPI values from DAO counts and AggregatedDataFetcher results. It then saves the vertex.
 * Listeners receive a ComputeEvent before each step and Event.finish at the end. The policy-edit
 * and vulnerability-edit paths repeat this for every BOM linked to the edited entity, refreshing a
 * single aggregate on each. The background wrappers return the executor's String for the task and
 * turn a ConcurrencyConflictException into a warning.
 */
package com.brinorix.sca.scar.server.kpi.handler;

import com.brinorix.sca.scar.server.bom.dao.BomDao;
import com.brinorix.sca.scar.server.bom.dao.FileDao;
import com.brinorix.sca.scar.server.bom.dao.SnippetDao;
import com.brinorix.sca.scar.server.bom.domain.BomVertex;
import com.brinorix.sca.scar.server.component.dao.ComponentDao;
import com.brinorix.sca.scar.server.kpi.dao.KPIDao;
import com.brinorix.sca.scar.server.kpi.domain.BomBaseKPI;
import com.brinorix.sca.scar.server.kpi.domain.KPI;
import com.brinorix.sca.scar.server.kpi.domain.KPIVertex;
import com.brinorix.sca.scar.server.license.dao.LicenseDao;
import com.brinorix.sca.scar.server.license.dao.LicensePolicyDao;
import com.brinorix.sca.scar.server.orientdb.exception.ConcurrencyConflictException;
import com.brinorix.sca.scar.server.util.event.Event;
import com.brinorix.sca.scar.server.util.event.EventListener;
import com.brinorix.sca.scar.server.util.task.TaskExecutor;
import com.brinorix.sca.scar.server.util.task.TaskRunnable;
import com.brinorix.sca.scar.server.vulnerability.dao.VulnerabilityDao;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;

public class KPIComputer {

    private static final Logger LOGGER = SCALoggerFactory.getLogger(KPIComputer.class);

    private final KPIDao kpiDao;
    private final BomDao bomDao;
    private final ComponentDao componentDao;
    private final FileDao fileDao;
    private final SnippetDao snippetDao;
    private final LicenseDao licenseDao;
    private final LicensePolicyDao licensePolicyDao;
    private final VulnerabilityDao vulnerabilityDao;
    private final AggregatedDataFetcher dataFetcher;
    /**
     * One executor runs all four kinds of background task, and each task is built with a
     * BomBaseKPI supplier.
     */
    private final TaskExecutor<BomBaseKPI> bomBaseKPIExecutor;

    public KPIComputer(KPIDao kpiDao,
                       AggregatedDataFetcher dataFetcher,
                       BomDao bomDao,
                       ComponentDao componentDao,
                       FileDao fileDao,
                       SnippetDao snippetDao,
                       LicenseDao licenseDao,
                       LicensePolicyDao licensePolicyDao,
                       VulnerabilityDao vulnerabilityDao,
                       TaskExecutor<BomBaseKPI> bomBaseKPIExecutor) {
        this.kpiDao = kpiDao;
        this.dataFetcher = dataFetcher;
        this.bomDao = bomDao;
        this.componentDao = componentDao;
        this.fileDao = fileDao;
        this.snippetDao = snippetDao;
        this.licenseDao = licenseDao;
        this.licensePolicyDao = licensePolicyDao;
        this.vulnerabilityDao = vulnerabilityDao;
        this.bomBaseKPIExecutor = bomBaseKPIExecutor;
    }

    /**
     * Only ConcurrencyConflictException is caught. In that case the KPI vertex keeps its last
     * saved state, while other exceptions reach the executor. The listeners array is captured by
     * the task, not copied.
     */
    public String computeBasicKPIBackground(BomVertex bomVertex, EventListener... listeners) {
        return bomBaseKPIExecutor.execute(new TaskRunnable<>(BomBaseKPI::new) {
            @Override
            public void run() {
                try {
                    computeBasicKPI(bomVertex, listeners);
                } catch (ConcurrencyConflictException e) {
                    LOGGER.warn("ConcurrencyConflictException ignored when attempting to recompute basic KPIs.");
                }
            }
        });
    }

    /**
     * Same wrapper as computeBasicKPIBackground, but it refreshes only the compliance aggregate
     * for a single BOM.
     */
    public String computeLicenseKPIBackground(BomVertex bomVertex, EventListener... listeners) {
        return bomBaseKPIExecutor.execute(new TaskRunnable<>(BomBaseKPI::new) {
            @Override
            public void run() {
                try {
                    computeKPIAfterPolicyChange(bomVertex, listeners);
                } catch (ConcurrencyConflictException e) {
                    LOGGER.warn("ConcurrencyConflictException ignored when attempting to recompute License KPIs.");
                }
            }
        });
    }

    /**
     * Update the license kpi for all boms that are linked to a license policy, following a policy edit.
     *
     * @param policyId        The policy id.
     * @param policyListeners Event listeners.
     * @return the id of the background task.
     */
    public String computeAllBomsLicenseKPIBackground(String policyId, EventListener... policyListeners) {
        return bomBaseKPIExecutor.execute(new TaskRunnable<>(BomBaseKPI::new) {
            @Override
            public void run() {
                try {
                    computeKPIAfterPolicyEdit(policyId, policyListeners);
                } catch (ConcurrencyConflictException e) {
                    LOGGER.warn("ConcurrencyConflictException ignored when attempting to recompute License KPIs.");
                }
            }
        });
    }

    /**
     * Fans out over every BOM linked to the vulnerability, as computeKPIAfterVulnerabilityEdit
     * does.
     */
    public String computeLinkedBomsVulnerabilityKPIBackground(String vulnerabilityId, EventListener... listeners) {
        return bomBaseKPIExecutor.execute(new TaskRunnable<>(BomBaseKPI::new) {
            @Override
            public void run() {
                try {
                    computeKPIAfterVulnerabilityEdit(vulnerabilityId, listeners);
                } catch (ConcurrencyConflictException e) {
                    LOGGER.warn("ConcurrencyConflictException ignored when attempting to recompute Vulnerability KPIs.");
                }
            }
        });
    }


    /**
     * Each event goes out before the value it announces is computed, and files and snippets share
     * FilesCountComputeEvent. The vertex is saved once at the end. If a DAO throws midway, nothing
     * is saved, though createBasicKPI may already have stored and linked an empty vertex. Finish
     * is sent only after the save, and the return value is the result of kpiDao.save, not the
     * working copy.
     */
    public KPIVertex computeBasicKPI(BomVertex bomVertex, EventListener... listeners) {
        notify(new Events.StartComputeEvent(), listeners);
        // orElseGet creates and links a vertex only when findByBom finds none, so repeat runs
        // reuse the same vertex.
        KPIVertex vertex = kpiDao.findByBom(bomVertex.getId()).orElseGet(() -> createBasicKPI(bomVertex));
        notify(new Events.ComponentsCountComputeEvent(), listeners);
        vertex.addKPI(KPI.components, componentDao.countByBom(bomVertex.getId()));

        notify(new Events.FilesCountComputeEvent(), listeners);
        vertex.addKPI(KPI.files, fileDao.countByBom(bomVertex.getId()));
        vertex.addKPI(KPI.snippets, snippetDao.countByBom(bomVertex.getId()));

        notify(new Events.LicensesCountComputeEvent(), listeners);
        vertex.addKPI(KPI.licenses, licenseDao.countByBom(bomVertex.getId()));

        notify(new Events.VulnerabilitiesCountComputeEvent(), listeners);
        vertex.addKPI(KPI.vulnerabilities, vulnerabilityDao.countByBom(bomVertex.getId()));

        notify(new Events.BomAggregatedComputeEvent(), listeners);
        // Each result from the fetcher is passed to vertex.addAggregatedKPI, which applies it to
        // the vertex before it is saved.
        dataFetcher.computeBomAggregatedKpis(bomVertex.getId()).forEach(vertex::addAggregatedKPI);

        notify(new Events.ComponentAggregatedComputeEvent(), listeners);
        dataFetcher.computeComponentAggregatedKpis(bomVertex.getId()).forEach(vertex::addAggregatedKPI);

        notify(new Events.FileAggregatedComputeEvent(), listeners);
        dataFetcher.computeFileAggregatedKpis(bomVertex.getId()).forEach(vertex::addAggregatedKPI);

        KPIVertex kpiVertex = kpiDao.save(vertex);
        notify(Event.finish(getClass()), listeners);
        return kpiVertex;
    }


    /**
     * Recomputes only components_byCompliances and leaves the other KPIs as stored. If the BOM had
     * no KPI vertex, the new one holds just this aggregate. Both the start and license events fire
     * before the lookup.
     */
    public void computeKPIAfterPolicyChange(BomVertex bomVertex, EventListener... listeners) {
        notify(new Events.StartComputeEvent(), listeners);
        notify(new Events.LicensesCountComputeEvent(), listeners);
        KPIVertex vertex = kpiDao.findByBom(bomVertex.getId()).orElseGet(() -> createBasicKPI(bomVertex));
        vertex.addAggregatedKPI(KPI.components_byCompliances, dataFetcher.computeLicenseKPIForPolicyChange(bomVertex.getId()));
        kpiDao.save(vertex);
        notify(Event.finish(getClass()), listeners);
    }

    /**
     * Each linked BOM is saved on its own. An exception partway through leaves earlier BOMs
     * updated and stops the rest, and no finish event is sent. With no linked BOMs, listeners get
     * only the start, license and finish events.
     */
    public void computeKPIAfterPolicyEdit(String policyId, EventListener... policyListeners) {
        notify(new Events.StartComputeEvent(), policyListeners);
        notify(new Events.LicensesCountComputeEvent(), policyListeners);
        licensePolicyDao.findLinkedBoms(policyId).forEach(bom -> {
            KPIVertex vertex = kpiDao.findByBom(bom.getId()).orElseGet(() -> createBasicKPI(bom));
            vertex.addAggregatedKPI(KPI.components_byCompliances,
                    dataFetcher.computeLicenseKPIForPolicyChange(bom.getId()));
            kpiDao.save(vertex);
        });
        notify(Event.finish(getClass()), policyListeners);
    }

    /**
     * Mirrors computeKPIAfterPolicyEdit, but for KPI.components_ByVulnerabilities on each BOM
     * linked to the vulnerability.
     */
    public void computeKPIAfterVulnerabilityEdit(String vulnerabilityId, EventListener... listeners) {
        notify(new Events.StartComputeEvent(), listeners);
        notify(new Events.VulnerabilitiesCountComputeEvent(), listeners);
        vulnerabilityDao.findLinkedBoms(vulnerabilityId).forEach(bom -> {
            KPIVertex vertex = kpiDao.findByBom(bom.getId()).orElseGet(() -> createBasicKPI(bom));
            vertex.addAggregatedKPI(KPI.components_ByVulnerabilities,
                    dataFetcher.computeVulnerabilityKPIForVulnerabilityChange(bom.getId()));
            kpiDao.save(vertex);
        });
        notify(Event.finish(getClass()), listeners);
    }


    /**
     * The empty vertex is saved and linked to the BOM through one session supplied by
     * bomDao.getWithTransaction. The link is what lets KPIDao.findByBom find this vertex on later
     * runs.
     */
    private KPIVertex createBasicKPI(BomVertex bomVertex) {
        return bomDao.getWithTransaction(session -> {
            KPIVertex saved = kpiDao.save(new KPIVertex(), session);
            bomDao.addKPI(bomVertex, saved, session);
            return saved;
        });
    }

    /**
     * A null listeners array counts as no listeners. Listeners are called in array order on the
     * calling thread, and an exception from one aborts the computation that is sending the event.
     */
    private <EVENT extends Event<?>> void notify(EVENT event, EventListener... listeners) {
        Optional.ofNullable(listeners)
                .map(Stream::of)
                .orElseGet(Stream::empty)
                .forEach(l -> l.on(event));
    }

    /**
     * Progress events use a visitor pattern. Each accept calls visitor.visit(this), and the
     * compiler picks the overload from the static type. A new event class therefore needs a
     * matching visit method in ComputeEventVisitor.
     */
    public static class Events {

        public interface ComputeEventVisitor extends Event.EventVisitor {

            void visit(StartComputeEvent event);

            void visit(ComponentsCountComputeEvent event);

            void visit(FilesCountComputeEvent event);

            void visit(LicensesCountComputeEvent event);

            void visit(VulnerabilitiesCountComputeEvent event);

            void visit(BomAggregatedComputeEvent event);

            void visit(ComponentAggregatedComputeEvent event);

            void visit(FileAggregatedComputeEvent event);
        }

        /**
         * Binds Event to ComputeEventVisitor, so any listener visitor can handle every step of a
         * computation.
         */
        public abstract static class ComputeEvent extends Event<ComputeEventVisitor> {
        }

        public static class StartComputeEvent extends ComputeEvent {
            @Override
            public void accept(ComputeEventVisitor visitor) {
                visitor.visit(this);
            }
        }

        public static class ComponentsCountComputeEvent extends ComputeEvent {
            @Override
            public void accept(ComputeEventVisitor visitor) {
                visitor.visit(this);
            }
        }

        public static class FilesCountComputeEvent extends ComputeEvent {
            @Override
            public void accept(ComputeEventVisitor visitor) {
                visitor.visit(this);
            }
        }


        public static class LicensesCountComputeEvent extends ComputeEvent {
            @Override
            public void accept(ComputeEventVisitor visitor) {
                visitor.visit(this);
            }
        }

        public static class VulnerabilitiesCountComputeEvent extends ComputeEvent {
            @Override
            public void accept(ComputeEventVisitor visitor) {
                visitor.visit(this);
            }
        }

        public static class BomAggregatedComputeEvent extends ComputeEvent {
            @Override
            public void accept(ComputeEventVisitor visitor) {
                visitor.visit(this);
            }
        }

        public static class ComponentAggregatedComputeEvent extends ComputeEvent {
            @Override
            public void accept(ComputeEventVisitor visitor) {
                visitor.visit(this);
            }
        }

        /**
         * Sent just before the file-level aggregates are fetched, which is the last step before
         * the save in computeBasicKPI.
         */
        public static class FileAggregatedComputeEvent extends ComputeEvent {
            @Override
            public void accept(ComputeEventVisitor visitor) {
                visitor.visit(this);
            }
        }

    }

}
