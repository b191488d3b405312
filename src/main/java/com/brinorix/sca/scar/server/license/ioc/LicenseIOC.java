/*
 * Spring configuration that builds the license beans: both DAOs on the injected ODatabasePool, and
 * the two services on top of them.
 */
package com.brinorix.sca.scar.server.license.ioc;

import com.brinorix.sca.scar.server.bom.dao.CentralDao;
import com.brinorix.sca.scar.server.kpi.handler.KPIComputer;
import com.brinorix.sca.scar.server.license.dao.LicenseDao;
import com.brinorix.sca.scar.server.license.dao.LicensePolicyDao;
import com.brinorix.sca.scar.server.license.service.LicensePolicyService;
import com.brinorix.sca.scar.server.license.service.LicenseService;
import com.orientechnologies.orient.core.db.ODatabasePool;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * IOC for the License package: license and license policy DAOs and services, on the shared pool.
 */
@Configuration
public class LicenseIOC {

    /**
     * Spring fills bean method parameters by type, so both DAOs get the same pool bean.
     */
    @Bean
    public LicenseDao licenseDao(ODatabasePool pool) {
        return new LicenseDao(pool);
    }

    @Bean
    public LicensePolicyDao licensePolicyDao(ODatabasePool pool) {
        return new LicensePolicyDao(pool);
    }

    @Bean
    public LicenseService licenseService(LicenseDao licenseDao) {
        return new LicenseService(licenseDao);
    }

    /**
     * licenseDao here is the singleton bean declared above, so both services share one LicenseDao;
     * CentralDao and KPIComputer must be provided as beans by other configuration.
     */
    @Bean
    public LicensePolicyService licensePolicyService(LicenseDao licenseDao, LicensePolicyDao licensePolicyDao,
                                                     CentralDao centralDao, KPIComputer kpiComputer) {
        return new LicensePolicyService(licenseDao, licensePolicyDao, centralDao, kpiComputer);
    }
}
