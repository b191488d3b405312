package com.brinorix.sca.scar.server.core.db.migration;

import com.brinorix.sca.scar.server.bom.dao.BomDao;
import com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition;
import com.brinorix.sca.scar.server.orientdb.configuration.RemoteDatabase;
import com.brinorix.sca.util.log.SCALoggerFactory;
import com.orientechnologies.orient.core.db.ODatabaseSession;

import org.slf4j.Logger;

/**
 * BOMs saved before the availability flag existed are complete ones: they are marked available, so
 * that the queries filtering on it still find them.
 */
public class V3_AddBomAvailability extends DatabaseMigration {

	private static final Logger LOGGER = SCALoggerFactory.getLogger(V3_AddBomAvailability.class);

	private final BomDao bomDao;

	public V3_AddBomAvailability(final RemoteDatabase database, final BomDao bomDao) {

		super(database);
		this.bomDao = bomDao;
	}

	@Override
	public boolean useSession() {

		//Session not attached: DAO used
		return false;
	}

	@Override
	public void run(final ODatabaseSession session) {

		final String field = BomDao.Fields.AVAILABLE.getName();
		// IS NULL limits the update to BOMs never set, so running at each start leaves explicit
		// false values alone.
		final String sql = String.format("UPDATE %s SET %s = ? WHERE %s IS NULL", BOMClassDefinition.V.VBom.name(), field, field);
		// The true argument binds to the '?' placeholder; the result set is closed at once as
		// nothing is read from it.
		bomDao.execute(s -> s.command(sql, true).close());
		LOGGER.info("Checked the availability of the SBOMs");
	}
}
