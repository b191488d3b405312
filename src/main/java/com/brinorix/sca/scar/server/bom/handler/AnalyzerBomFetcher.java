/*
 * Gives analyzer code one entry point over several DAOs: the catalog id, files and snippets scoped
 * to one BOM, the component behind a file or snippet, vulnerabilities and all licenses. Most
 * methods hand the call straight to a single DAO. The file and snippet lookups combine two DAOs:
 * they first find candidates by hash or by name and version, then keep only those whose owning BOM
 * has the requested id.
 */
package com.brinorix.sca.scar.server.bom.handler;

import com.brinorix.sca.scar.server.bom.dao.BomDao;
import com.brinorix.sca.scar.server.bom.dao.CentralDao;
import com.brinorix.sca.scar.server.bom.dao.FileDao;
import com.brinorix.sca.scar.server.bom.dao.SnippetDao;
import com.brinorix.sca.scar.server.bom.domain.BomComponentVertex;
import com.brinorix.sca.scar.server.bom.domain.BomVertex;
import com.brinorix.sca.scar.server.bom.domain.FileVertex;
import com.brinorix.sca.scar.server.bom.domain.SnippetVertex;
import com.brinorix.sca.scar.server.component.dao.ComponentDao;
import com.brinorix.sca.scar.server.component.domain.ComponentVertex;
import com.brinorix.sca.scar.server.license.dao.LicenseDao;
import com.brinorix.sca.scar.server.license.domain.LicenseVertex;
import com.brinorix.sca.scar.server.vulnerability.dao.VulnerabilityDao;
import com.brinorix.sca.scar.server.vulnerability.domain.VulnerabilityVertex;
import com.brinorix.sca.util.java.Suppliers;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;

public class AnalyzerBomFetcher {
    private final CentralDao centralDao;
    private final BomDao bomDao;
    private final ComponentDao componentDao;
    private final FileDao fileDao;
    private final SnippetDao snippetDao;
    private final VulnerabilityDao vulnerabilityDao;
    private final LicenseDao licenseDao;


    public AnalyzerBomFetcher(final CentralDao centralDao, final BomDao bomDao, final ComponentDao componentDao,
                              final FileDao fileDao, final SnippetDao snippetDao,
                              final VulnerabilityDao vulnerabilityDao, final LicenseDao licenseDao) {
        this.centralDao = centralDao;
        this.bomDao = bomDao;
        this.componentDao = componentDao;
        this.fileDao = fileDao;
        this.snippetDao = snippetDao;
        this.vulnerabilityDao = vulnerabilityDao;
        this.licenseDao = licenseDao;
    }

    /**
     * Chains directly on the result of getCatalog, so a catalog must exist for this to return an
     * id.
     */
    public String getCatalogId() {
        return centralDao.getCatalog().getId();
    }

    /**
     * findBySha256 returns a collection that can hold files from several BOMs, so each candidate
     * is checked against its owning BOM and the first match wins. For example, with equal hashes
     * in BOMs a and b and bomId b, the file from b is returned. A candidate with no attached BOM
     * throws IllegalStateException instead of being skipped. findFirst stops at the first match,
     * so files after it are never checked.
     */
    public Optional<FileVertex> getFileFromSha256(final String sha256, final String bomId) {
        return this.fileDao.findBySha256(sha256).stream().filter(f -> bomDao.findByFile(f.getId())
                .orElseThrow(Suppliers.illegalState("no bom attached")).getId().equals(bomId)).findFirst();
    }

    /**
     * Filters the same way as the file lookup but matches candidates by name and version. A
     * snippet with no attached BOM also throws IllegalStateException when it is reached.
     */
    public Optional<SnippetVertex> getSnippetFromNameAndVersion(final String name, final String version,
                                                                final String bomId) {
        return this.snippetDao.findByNameAndVersion(name, version).stream()
                .filter(s -> bomDao.findBySnippet(s.getId()).orElseThrow(Suppliers.illegalState("no bom attached"))
                        .getId().equals(bomId))
                .findFirst();
    }

    /**
     * Delegates to the component DAO. An empty Optional means no component is linked to that file
     * id.
     */
    public Optional<ComponentVertex> getComponentFromFile(final String id) {
        return this.componentDao.findByFile(id);
    }

    public Optional<ComponentVertex> getComponentFromSnippet(final String id) {
        return this.componentDao.findBySnippet(id);
    }

    /**
     * Throws NoSuchElementException when the id is not found.
     */
    public BomComponentVertex getComponentWithLV(final String id) {
        return this.componentDao.findByIdWithLV(id).orElseThrow(NoSuchElementException::new);
    }

    /**
     * Looks up by the vulnerability's own identifier through findByVId, and returns empty when
     * none matches.
     */
    public Optional<VulnerabilityVertex> getVulnerability(final String id) {
        return this.vulnerabilityDao.findByVId(id);
    }

    public List<LicenseVertex> findAllLicenses() {
        return this.licenseDao.findAll();
    }
}
