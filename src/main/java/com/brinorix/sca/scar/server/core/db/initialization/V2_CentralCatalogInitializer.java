/*
 * Creates the central record and the catalog on first run. When no central vertex exists it saves
 * one, saves a BOM flagged as catalog, saves a root folder named "/" and links it as the catalog's
 * root, then records the catalog on the central vertex. All work goes through the DAOs; the
 * session argument is not used.
 */
package com.brinorix.sca.scar.server.core.db.initialization;

import com.brinorix.sca.scar.server.bom.dao.BomDao;
import com.brinorix.sca.scar.server.bom.dao.CentralDao;
import com.brinorix.sca.scar.server.bom.dao.FolderDao;
import com.brinorix.sca.scar.server.bom.domain.BomVertex;
import com.brinorix.sca.scar.server.bom.domain.CentralVertex;
import com.brinorix.sca.scar.server.bom.domain.FolderVertex;
import com.brinorix.sca.scar.server.orientdb.configuration.RemoteDatabase;
import com.brinorix.sca.util.log.SCALoggerFactory;
import com.orientechnologies.orient.core.db.ODatabaseSession;

import java.util.Collection;

import org.slf4j.Logger;

/**
 * System database default data setup, running the first time the DB is created by the migration tool.
 */
public class V2_CentralCatalogInitializer extends DatabaseInitializer {

    private static final Logger LOGGER = SCALoggerFactory.getLogger(V2_CentralCatalogInitializer.class);
    private final CentralDao centralDao;
    private final BomDao bomDao;
    private final FolderDao folderDao;

    public V2_CentralCatalogInitializer(final RemoteDatabase database, final CentralDao centralDao, final BomDao bomDao,
                                        final FolderDao folderDao) {

        super(database);
        this.centralDao = centralDao;
        this.bomDao = bomDao;
        this.folderDao = folderDao;
    }

    @Override
    public boolean useSession() {

        //Session not attached: handlers used
        return false;
    }

    @Override
    public void run(final ODatabaseSession session) {

        final Collection<CentralVertex> central = centralDao.findAll();
        // Any existing central vertex skips the whole block, so a central without a catalog is
        // left as it is.
        if (central.isEmpty()) {
            final CentralVertex centralVertex = new CentralVertex();
            centralDao.save(centralVertex);

            final BomVertex catalogVertex = new BomVertex();
            catalogVertex.setCatalog(true);
            bomDao.save(catalogVertex);

            // The folder returned by save, not the unsaved instance, is the one linked as root.
            final FolderVertex catalogRoot = folderDao.save(new FolderVertex("/"));
            bomDao.addRoot(catalogVertex, catalogRoot);

            // The catalog is attached to the central vertex last, once it already has its root
            // folder.
            centralDao.setCatalog(catalogVertex);
            LOGGER.info("Initialized Catalog");
        } else
            LOGGER.info("Catalog already exists");
    }
}
