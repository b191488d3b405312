/*
 * Deletes leftovers in three passes that run at start: orphaned BOMs, empty projects and products
 * with no project. The counts from all three passes are logged together and decide whether the SAM
 * usage statistics are sent again. Each pass uses its own DAO.
 */
package com.brinorix.sca.scar.server.core.launcher;

import com.brinorix.sca.scar.server.autoconfiguration.component.application.NoDestroyLauncher;
import com.brinorix.sca.scar.server.bom.dao.BomDao;
import com.brinorix.sca.scar.server.bom.dao.FolderDao;
import com.brinorix.sca.scar.server.bom.dao.ProductDao;
import com.brinorix.sca.scar.server.bom.dao.ProjectDao;
import com.brinorix.sca.scar.server.bom.domain.BomVertex;
import com.brinorix.sca.scar.server.bom.domain.ProductVertex;
import com.brinorix.sca.scar.server.bom.domain.ProjectVertex;
import com.brinorix.sca.scar.server.component.dao.ComponentDao;
import com.brinorix.sca.scar.server.kpi.dao.KPIDao;
import com.brinorix.sca.scar.server.sam.handler.SamUsageStatsUpdater;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.util.List;

import javax.annotation.Priority;

import org.slf4j.Logger;

/**
 * Removes what failed or interrupted work left behind: BOMs attached to no project (with their
 * components, folders and KPIs), projects without BOM and products without project. When something
 * was removed, the SAM usage statistics are sent again. Priority 120: after the migrations (110) and
 * the SAM connection (70), which links the account the statistics need.
 */
@Priority(120)
public class DatabasePruningLauncher extends NoDestroyLauncher {

	private static final Logger LOGGER = SCALoggerFactory.getLogger(DatabasePruningLauncher.class);

	private final BomDao bomDao;
	private final ProductDao productDao;
	private final ProjectDao projectDao;
	private final ComponentDao componentDao;
	private final FolderDao folderDao;
	private final KPIDao kpiDao;
	private final SamUsageStatsUpdater usageStatsUpdater;

	public DatabasePruningLauncher(BomDao bomDao, ProductDao productDao, ProjectDao projectDao,
	                               ComponentDao componentDao, FolderDao folderDao, KPIDao kpiDao,
	                               SamUsageStatsUpdater usageStatsUpdater) {
		this.bomDao = bomDao;
		this.productDao = productDao;
		this.projectDao = projectDao;
		this.componentDao = componentDao;
		this.folderDao = folderDao;
		this.kpiDao = kpiDao;
		this.usageStatsUpdater = usageStatsUpdater;
	}

	@Override
	public void launch() {
		final List<BomVertex> boms = bomDao.findOrphanedBoms();
		// Each orphaned BOM goes through deleteBom, which clears the data keyed by its id before
		// the vertex itself.
		boms.forEach(this::deleteBom);

		final List<ProjectVertex> projects = projectDao.findEmptyProjects();
		projects.forEach(projectDao::delete);

		// Products are checked only after the empty projects are gone, so a product whose only
		// projects were empty is deleted in this same start.
		int products = 0;
		for (final ProductVertex product : productDao.findAll()) {
			// findAll is evaluated once before the loop. Each product then gets its own query
			// session to look up its projects.
			if (productDao.query(session -> productDao.findProjects(product, session)).isEmpty()) {
				productDao.delete(product);
				products++;
			}
		}

		LOGGER.info("Pruned {} orphaned SBOM(s), {} empty project(s) and {} empty product(s)",
				boms.size(), projects.size(), products);
		// Zero removals skip the SAM update. For example, 0 BOMs + 0 projects + 1 product gives a
		// sum of 1, which sends the statistics.
		if (boms.size() + projects.size() + products > 0)
			usageStatsUpdater.updateSamUsageStats();
	}

	/**
	 * The BOM id is read first. Components, folders and KPIs are then removed by that id before
	 * the BOM vertex itself is deleted.
	 */
	private void deleteBom(final BomVertex bom) {
		final String bomId = bom.getId();
		componentDao.deleteFromBom(bomId);
		folderDao.deleteFromBom(bomId);
		kpiDao.deleteByBom(bomId);
		bomDao.delete(bom);
	}
}
