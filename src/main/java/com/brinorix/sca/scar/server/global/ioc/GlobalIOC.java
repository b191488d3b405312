package com.brinorix.sca.scar.server.global.ioc;

import com.brinorix.sca.scar.server.bom.dao.BomDao;
import com.brinorix.sca.scar.server.global.service.GlobalService;
import com.brinorix.sca.scar.server.license.dao.LicenseDao;
import com.brinorix.sca.scar.server.license.dao.LicensePolicyDao;
import com.brinorix.sca.scar.server.vulnerability.dao.VulnerabilityDao;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * IOC for the Global package.
 */
@Configuration
public class GlobalIOC {

    @Bean
    public GlobalService globalService(BomDao bomDao, LicenseDao licenseDao,
                                       LicensePolicyDao licensePolicyDao, VulnerabilityDao vulnerabilityDao) {
        return new GlobalService(bomDao, licenseDao, licensePolicyDao, vulnerabilityDao);
    }
}
