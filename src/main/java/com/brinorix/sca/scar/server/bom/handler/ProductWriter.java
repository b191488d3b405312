/*
 * Deletes a project that no longer has BOMs and a product that no longer has projects, within one
 * transaction. The project is checked and possibly deleted first, then the product's remaining
 * projects are counted. Any failure, including a missing id, is logged and rethrown wrapped, so
 * the transaction sees it.
 */
package com.brinorix.sca.scar.server.bom.handler;

import com.brinorix.sca.scar.server.bom.dao.ProductDao;
import com.brinorix.sca.scar.server.bom.dao.ProjectDao;
import com.brinorix.sca.scar.server.bom.domain.BomVertex;
import com.brinorix.sca.scar.server.bom.domain.ProductVertex;
import com.brinorix.sca.scar.server.bom.domain.ProjectVertex;
import com.brinorix.sca.util.java.exception.Exceptions;
import com.brinorix.sca.util.log.SCALoggerFactory;

import java.util.List;

import org.slf4j.Logger;

public class ProductWriter {
	private static final Logger LOGGER = SCALoggerFactory.getLogger(ProductWriter.class);
	private final ProductDao productDao;
	private final ProjectDao projectDao;

	public ProductWriter(ProductDao productDao, ProjectDao projectDao) {
		this.productDao = productDao;
		this.projectDao = projectDao;
	}

	public void cleanIfNecessary(String productId, String projectId) {
		projectDao.withTransaction(session -> {
			try {
				// Unknown project or product ids throw IllegalStateException, which the catch
				// below logs and wraps.
				ProjectVertex projectVertex = projectDao.findById(projectId, session).orElseThrow(IllegalStateException::new);
				ProductVertex productVertex = productDao.findById(productId, session)
						.orElseThrow(IllegalStateException::new);
	
				List<BomVertex> boms = projectDao.findBoms(projectVertex, session);
				// A count of zero or less can only mean an empty list; distinct does not change
				// whether the list is empty.
				if (boms.stream().distinct().count() <= 0) {
					projectDao.delete(projectVertex, session);
				}
	
				List<ProjectVertex> projects = productDao.findProjects(productVertex, session);
				if (projects.stream().distinct().count() <= 0) {
					productDao.delete(productVertex, session);
				}
			}catch(Throwable t) {
				LOGGER.error("fail to clean product and project");
				throw Exceptions.wrap(t);
			}
		});

	}
}
