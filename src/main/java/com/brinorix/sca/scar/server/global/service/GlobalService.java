/*
 * Serves application-wide figures by querying DAOs directly. getGlobalKPIs packs four totals into
 * a GlobalKPIView. getLatestBoms asks BomDao for at most MAX_BOMS BOM records, ordered by the
 * column that the FieldSelector names, and converts each one into a BomView. Nothing is cached,
 * and every call goes back to the database.
 */
package com.brinorix.sca.scar.server.global.service;

import com.brinorix.sca.scar.server.bom.dao.BomDao;
import com.brinorix.sca.scar.server.bom.model.BomView;
import com.brinorix.sca.scar.server.bom.transformer.Boms;
import com.brinorix.sca.scar.server.global.model.FieldSelector;
import com.brinorix.sca.scar.server.global.model.GlobalKPIView;
import com.brinorix.sca.scar.server.license.dao.LicenseDao;
import com.brinorix.sca.scar.server.license.dao.LicensePolicyDao;
import com.brinorix.sca.scar.server.vulnerability.dao.VulnerabilityDao;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class GlobalService {

    /**
     * The row limit passed to findByDateLimit. A call returns at most this many BOMs.
     */
    private static final int MAX_BOMS = 5;

    private final BomDao bomDao;
    private final LicenseDao licenseDao;
    private final LicensePolicyDao licensePolicyDao;
    private final VulnerabilityDao vulnerabilityDao;

    public GlobalService(BomDao bomDao,
                         LicenseDao licenseDao,
                         LicensePolicyDao licensePolicyDao,
                         VulnerabilityDao vulnerabilityDao) {
        this.bomDao = bomDao;
        this.licenseDao = licenseDao;
        this.licensePolicyDao = licensePolicyDao;
        this.vulnerabilityDao = vulnerabilityDao;
    }

    public GlobalKPIView getGlobalKPIs() {
        // Only the BOM count arrives as an Optional. When it is empty, the total shows as 0, while
        // the other three counts are passed through unchanged.
        return new GlobalKPIView(bomDao.countAll().orElse(0L),
                licenseDao.count(),
                licensePolicyDao.count(),
                vulnerabilityDao.count());
    }

    public List<BomView> getLatestBoms(@NotNull FieldSelector fieldSelector) {
        // Each DAO record is mapped through Boms::from, and the list keeps the order the DAO
        // returned.
        return bomDao.findByDateLimit(fieldSelector.getField(), MAX_BOMS).stream()
                .map(Boms::from)
                .collect(Collectors.toList());
    }


}
