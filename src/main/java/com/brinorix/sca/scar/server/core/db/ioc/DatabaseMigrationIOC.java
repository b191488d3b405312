/*
 * Spring configuration that wires the database setup steps for the bom database, choosing between
 * two groups by the sca.scar.mode property. With mode UNINITIALIZED or no mode set, the seven
 * V1–V7 initializers are registered; with mode INITIALIZED, the three V1–V3 migrations and the
 * pruning launcher are registered instead. The migration launcher is registered in every mode and
 * receives the OrientDBMigration beans as a list, together with the embedded server root, the
 * status holder and the embedded server. Each step is built from the bom database of
 * OrientDBClientConfiguration plus the DAOs, handlers or resources it needs, which Spring injects
 * as method parameters.
 */
package com.brinorix.sca.scar.server.core.db.ioc;

import com.brinorix.sca.scar.server.bom.dao.BomDao;
import com.brinorix.sca.scar.server.bom.dao.CentralDao;
import com.brinorix.sca.scar.server.bom.dao.FolderDao;
import com.brinorix.sca.scar.server.bom.dao.ProductDao;
import com.brinorix.sca.scar.server.bom.dao.ProjectDao;
import com.brinorix.sca.scar.server.component.dao.ComponentDao;
import com.brinorix.sca.scar.server.core.component.ServerStatusHolder;
import com.brinorix.sca.scar.server.core.db.initialization.DatabaseInitializer;
import com.brinorix.sca.scar.server.core.db.initialization.V1_BomDbInitializer;
import com.brinorix.sca.scar.server.core.db.initialization.V2_CentralCatalogInitializer;
import com.brinorix.sca.scar.server.core.db.initialization.V3_LicenseInitializer;
import com.brinorix.sca.scar.server.core.db.initialization.V4_LicensePolicyInitializer;
import com.brinorix.sca.scar.server.core.db.initialization.V5_TablePreferencesInitializer;
import com.brinorix.sca.scar.server.core.db.initialization.V6_ReviewStepsInitializer;
import com.brinorix.sca.scar.server.core.db.initialization.V7_DefaultRoleInitializer;
import com.brinorix.sca.scar.server.core.db.migration.DatabaseMigration;
import com.brinorix.sca.scar.server.core.db.migration.V1_UpdateRoles;
import com.brinorix.sca.scar.server.core.db.migration.V2_RenameVulnerabilityField;
import com.brinorix.sca.scar.server.core.db.migration.V3_AddBomAvailability;
import com.brinorix.sca.scar.server.core.launcher.DatabaseMigrationLauncher;
import com.brinorix.sca.scar.server.core.launcher.DatabasePruningLauncher;
import com.brinorix.sca.scar.server.kpi.dao.KPIDao;
import com.brinorix.sca.scar.server.license.dao.LicenseDao;
import com.brinorix.sca.scar.server.license.dao.LicensePolicyDao;
import com.brinorix.sca.scar.server.orientdb.EmbeddedServer;
import com.brinorix.sca.scar.server.orientdb.RemoteDatabasePoolBuilder;
import com.brinorix.sca.scar.server.orientdb.configuration.EmbeddedServerConfiguration;
import com.brinorix.sca.scar.server.orientdb.configuration.OrientDBClientConfiguration;
import com.brinorix.sca.scar.server.orientdb.configuration.RemoteDatabase;
import com.brinorix.sca.scar.server.orientdb.structure.OrientDBMigration;
import com.brinorix.sca.scar.server.preference.handler.ReviewStepsHandler;
import com.brinorix.sca.scar.server.preference.handler.TablePreferencesHandler;
import com.brinorix.sca.scar.server.sam.handler.SamUsageStatsUpdater;
import com.brinorix.sca.scar.server.user.dao.UserDao;
import com.brinorix.sca.scar.server.user.dao.UserRoleDao;

import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
public class DatabaseMigrationIOC {

	/**
	 * Matches when sca.scar.mode is UNINITIALIZED or absent; any other value, including
	 * INITIALIZED, skips every bean in this class.
	 */
	@Configuration
	@ConditionalOnProperty(prefix="sca.scar", name="mode", havingValue= "UNINITIALIZED", matchIfMissing = true)
	public static class DatabaseInitializers {

		/**
		 * Supplies the database definitions; each bean below takes getDatabases().getBom() from
		 * it.
		 */
		private final OrientDBClientConfiguration clientConfiguration;

		public DatabaseInitializers(OrientDBClientConfiguration clientConfiguration) {
			this.clientConfiguration = clientConfiguration;
		}

		@Bean("bomInitializer")
		@Primary
		public DatabaseInitializer bomInitializer() {
			// The cast to RemoteDatabase throws ClassCastException at startup if the configured
			// bom database is of another type; every bean in this file relies on the same cast.
			return new V1_BomDbInitializer((RemoteDatabase) clientConfiguration.getDatabases().getBom());
		}

		@Bean("centralInitializer")
		public DatabaseInitializer centralInitializer(CentralDao centralDao, BomDao bomDao, FolderDao folderDao) {
			return new V2_CentralCatalogInitializer((RemoteDatabase) clientConfiguration.getDatabases().getBom(), centralDao, bomDao, folderDao);
		}

		@Bean("licenseInitializer")
		public DatabaseInitializer licenseInitializer(ApplicationContext context, LicenseDao licenseDao) {
			// Both JSON files are looked up on the classpath under defaults/; getResource returns
			// a Resource even for a missing file, so a missing file only shows up when the
			// initializer reads it.
			return new V3_LicenseInitializer(
					(RemoteDatabase) clientConfiguration.getDatabases().getBom(),
					licenseDao,
					context.getResource("classpath:defaults/licenses_1.0.0.json"),
					context.getResource("classpath:defaults/license-details_1.0.0.json"));
		}

		@Bean("licensePolicyInitializer")
		public DatabaseInitializer licensePolicyInitializer(ApplicationContext context,
															LicensePolicyDao licensePolicyDao,
															LicenseDao licenseDao,
															CentralDao centralDao,
															BomDao bomDao) {
			return new V4_LicensePolicyInitializer(
					(RemoteDatabase) clientConfiguration.getDatabases().getBom(),
					licensePolicyDao,
					licenseDao,
					centralDao,
					bomDao,
					context.getResource("classpath:defaults/license-policies_1.0.0.json")
			);
		}

		@Bean("tablePreferencesInitializer")
		public DatabaseInitializer tablePreferencesInitializer(ApplicationContext context, TablePreferencesHandler tablePreferencesHandler) {
			return new V5_TablePreferencesInitializer(
					(RemoteDatabase) clientConfiguration.getDatabases().getBom(),
					tablePreferencesHandler,
					context.getResource("classpath:defaults/table-preferences_1.0.0.json")
			);
		}

		/**
		 * The bean name comes from the annotation, not from the method name reviewStepCreation.
		 */
		@Bean("reviewStepsInitializer")
		public DatabaseInitializer reviewStepCreation(ReviewStepsHandler reviewStepsHandler) {
			return new V6_ReviewStepsInitializer(
					(RemoteDatabase) clientConfiguration.getDatabases().getBom(),
					reviewStepsHandler
			);
		}

		@Bean("defaultRoleInitializer")
		public DatabaseInitializer defaultRoleInitializer(UserRoleDao userRoleDao) {
			return new V7_DefaultRoleInitializer(
					(RemoteDatabase) clientConfiguration.getDatabases().getBom(),
					userRoleDao
			);
		}

	}

	/**
	 * Matches only when sca.scar.mode is INITIALIZED; a missing property does not match here, so
	 * this group and DatabaseInitializers are never active together.
	 */
	@Configuration
	@ConditionalOnProperty(prefix="sca.scar", name="mode", havingValue= "INITIALIZED")
	public static class DatabaseMigrations {
		private final OrientDBClientConfiguration clientConfiguration;

		public DatabaseMigrations(OrientDBClientConfiguration clientConfiguration) {
			this.clientConfiguration = clientConfiguration;
		}

		@Bean("ownerRoleUpdater")
		public DatabaseMigration ownerRoleUpdater(UserDao userDao, UserRoleDao userRoleDao) {
			return new V1_UpdateRoles((RemoteDatabase) clientConfiguration.getDatabases().getBom(), userDao, userRoleDao);
		}

		@Bean("renameVulnerabilityField")
		public DatabaseMigration renameVulnerabilityField() {
			return new V2_RenameVulnerabilityField((RemoteDatabase) clientConfiguration.getDatabases().getBom());
		}

		/**
		 * Needs BomDao in addition to the bom database, unlike the field-rename migration above.
		 */
		@Bean("addBomAvailability")
		public DatabaseMigration addBomAvailability(BomDao bomDao) {
			return new V3_AddBomAvailability((RemoteDatabase) clientConfiguration.getDatabases().getBom(), bomDao);
		}

	}

	/**
	 * Has no mode condition, so it is created in every mode; Spring fills the migrations list with
	 * every bean assignable to OrientDBMigration, so which initializers or migrations it receives
	 * depends on the active group and on their types.
	 */
	@Bean
	public DatabaseMigrationLauncher launcher(RemoteDatabasePoolBuilder bomDatabaseBuilder, EmbeddedServerConfiguration embeddedServerConfiguration, List<OrientDBMigration> migrations, ServerStatusHolder serverStatusHolder, EmbeddedServer embeddedServer) {
		return new DatabaseMigrationLauncher(bomDatabaseBuilder, embeddedServerConfiguration.getRoot(), migrations, serverStatusHolder, embeddedServer);
	}

	/**
	 * Created only in INITIALIZED mode, alongside the migrations; it gets the DAOs for boms,
	 * products, projects, components, folders and KPIs plus the usage-stats updater.
	 */
	@Bean
	@ConditionalOnProperty(prefix="sca.scar", name="mode", havingValue= "INITIALIZED")
	public DatabasePruningLauncher pruningLauncher(BomDao bomDao, ProductDao productDao, ProjectDao projectDao,
												   ComponentDao componentDao, FolderDao folderDao,
												   KPIDao kpiDao, SamUsageStatsUpdater usageStatsUpdater) {
		return new DatabasePruningLauncher(bomDao, productDao, projectDao, componentDao,
				folderDao, kpiDao, usageStatsUpdater);
	}
}
