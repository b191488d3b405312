package com.brinorix.sca.scar.server.component.ioc;

import com.brinorix.sca.scar.server.bom.dao.BomDao;
import com.brinorix.sca.scar.server.bom.dao.FileDao;
import com.brinorix.sca.scar.server.bom.dao.SnippetDao;
import com.brinorix.sca.scar.server.component.dao.ComponentDao;
import com.brinorix.sca.scar.server.component.service.ComponentEditService;
import com.brinorix.sca.scar.server.component.service.ComponentReadService;
import com.brinorix.sca.scar.server.kpi.handler.KPIComputer;
import com.brinorix.sca.scar.server.license.dao.LicenseDao;
import com.brinorix.sca.scar.server.preference.handler.BomPreferencesHandler;
import com.brinorix.sca.scar.server.sam.requester.ScaDataApiRequester;
import com.brinorix.sca.scar.server.vulnerability.dao.VulnerabilityDao;
import com.orientechnologies.orient.core.db.ODatabasePool;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * IOC for Component package
 */
@Configuration
public class ComponentIOC {

    /**
     * build an {@link ComponentDao} instance
     *
     * @param pool The OrientDB connection pool
     * @return {@link ComponentDao} instance
     */
    @Bean
    public ComponentDao componentDao(ODatabasePool pool) {
        // The same pool instance is shared by every bean that takes an ODatabasePool, so this DAO
        // opens its sessions from the common pool.
        return new ComponentDao(pool);
    }

    /**
     * build an {@link ComponentReadService} instance
     *
     * @param componentDao The {@link ComponentDao} instance
     * @param dataAPI The SCA Data API
     * @return {@link ComponentReadService} instance
     */
    @Bean
    public ComponentReadService componentReadService(ComponentDao componentDao, ScaDataApiRequester dataAPI) {
        // The read service declares a DataApiRequester parameter, so passing the
        // ScaDataApiRequester bean here only compiles while that class is assignable to
        // DataApiRequester.
        return new ComponentReadService(componentDao, dataAPI);
    }

    /**
     * build an {@link ComponentEditService} instance
     *
     * @param componentDao {@link ComponentDao}
     * @param bomDao {@link BomDao}
     * @param licenseDao {@link LicenseDao}
     * @param vulnerabilityDao {@link VulnerabilityDao}
     * @param fileDao {@link FileDao}
     * @param snippetDao {@link SnippetDao}
     * @param kpiComputer {@link KPIComputer}
     * @param bomPreferencesHandler {@link BomPreferencesHandler}
     * @return {@link ComponentEditService} instance
     */
    @Bean
    public ComponentEditService componentService(ComponentDao componentDao, BomDao bomDao, LicenseDao licenseDao, VulnerabilityDao vulnerabilityDao,
            FileDao fileDao, SnippetDao snippetDao, KPIComputer kpiComputer, BomPreferencesHandler bomPreferencesHandler) {
        // The bean name is componentService, not componentEditService, so any lookup or qualifier
        // by name must use this method name.
        return new ComponentEditService(componentDao, bomDao, licenseDao, vulnerabilityDao, fileDao, snippetDao, kpiComputer, bomPreferencesHandler);
    }
}
