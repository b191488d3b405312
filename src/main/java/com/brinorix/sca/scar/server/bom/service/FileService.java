package com.brinorix.sca.scar.server.bom.service;

import com.brinorix.sca.scar.server.bom.dao.BomDao;
import com.brinorix.sca.scar.server.bom.dao.FileDao;
import com.brinorix.sca.scar.server.bom.domain.BomComponentVertex;
import com.brinorix.sca.scar.server.bom.domain.BomLicenseVertex;
import com.brinorix.sca.scar.server.bom.domain.BomVertex;
import com.brinorix.sca.scar.server.bom.domain.FileVertex;
import com.brinorix.sca.scar.server.bom.model.FileView;
import com.brinorix.sca.scar.server.bom.model.request.FileUpdateRequest;
import com.brinorix.sca.scar.server.bom.structure.BOMClassDefinition;
import com.brinorix.sca.scar.server.bom.transformer.Boms;
import com.brinorix.sca.scar.server.bom.transformer.Files;
import com.brinorix.sca.scar.server.component.dao.ComponentDao;
import com.brinorix.sca.scar.server.component.handler.ComponentTransforms;
import com.brinorix.sca.scar.server.kpi.handler.KPIComputer;
import com.brinorix.sca.scar.server.license.dao.LicenseDao;
import com.brinorix.sca.scar.server.license.domain.ComplianceLevel;
import com.brinorix.sca.scar.server.license.domain.LicenseVertex;
import com.brinorix.sca.scar.server.util.RequestUtils;
import com.brinorix.sca.util.java.Args;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class FileService {

    private final FileDao fileDao;

    private final BomDao bomDao;

    private final ComponentDao componentDao;

    private final LicenseDao licenseDao;

    private final KPIComputer kpiComputer;

    public FileService(FileDao fileDao,
                       BomDao bomDao,
                       ComponentDao componentDao,
                       LicenseDao licenseDao,
                       KPIComputer kpiComputer) {
        this.fileDao = fileDao;
        this.bomDao = bomDao;
        this.componentDao = componentDao;
        this.licenseDao = licenseDao;
        this.kpiComputer = kpiComputer;
    }

    // ------------------------------------------------------------------------
    //  Public ways
    // ------------------------------------------------------------------------

    public FileView getFile(String id,
                            boolean fullView) {
        // A file with no owning BOM is treated as an inconsistent state and throws
        // IllegalStateException rather than a not-found error.
        FileVertex fileVertex = this.fileDao.findByIdWithLicense(RequestUtils.decodeId(id)).orElseThrow(NoSuchElementException::new);
        BomVertex bomVertex = this.bomDao.findByFile(fileVertex.getId()).orElseThrow(IllegalStateException::new);
        Map<String, ComplianceLevel> mapping = this.licenseDao.findBomLicenses(bomVertex.getId())
                .stream()
                .collect(Collectors.toMap(LicenseVertex::getSpdxId, BomLicenseVertex::getComplianceLevel));
        // The full view also embeds the file's component and its BOM, reusing the same compliance
        // map. The short view carries only the file and the mapping.
        return fullView ?
                Files.from(
                        fileVertex,
                        mapping,
                        ComponentTransforms.from(
                                this.componentDao.findByFileWithLV(fileVertex.getId())
                                        .orElseThrow(IllegalStateException::new),
                                Boms.from(bomVertex),
                                mapping
                        )
                ) :
                Files.from(fileVertex, mapping);
    }

    public void updateFile(String id,
                           FileUpdateRequest request) {
        // Only the request itself must be non-null; each of its fields may be null and is
        // defaulted below.
        Args.notNull(request);
        FileVertex fileVertex = this.fileDao.findByIdWithLicense(RequestUtils.decodeId(id)).orElseThrow(NoSuchElementException::new);
        BomVertex bomVertex = this.bomDao.findByFile(fileVertex.getId()).orElseThrow(IllegalStateException::new);
        BomComponentVertex componentVertex = this.componentDao.findByFileWithLV(fileVertex.getId())
                .orElseThrow(NoSuchElementException::new);
        // A null license list means no licenses, so a file that had licenses is cleared.
        List<String> requestedLicenses = Objects.requireNonNullElse(request.getLicenses(), List.<String>of());
        // List equality is order-sensitive. Current [MIT, Apache-2.0] against requested
        // [Apache-2.0, MIT] counts as a change, so the edges are rewritten.
        boolean hasChangedLicenses = !fileVertex.getLicenses()
                .stream()
                .map(LicenseVertex::getSpdxId)
                .collect(Collectors.toList())
                .equals(requestedLicenses);

        if (hasChangedLicenses) {
            fileVertex.setLicenses(requestedLicenses.stream()
                                           .map(this.licenseDao::findBySpdxId)
                                           .filter(Optional::isPresent)
                                           .map(Optional::get)
                                           .collect(Collectors.toList()));
        }

        this.fileDao.withTransaction(session -> {
            fileVertex.setVersion(StringUtils.defaultString(request.getVersion()));
            fileVertex.setComments(StringUtils.defaultString(request.getComments()));
            fileVertex.setCopyright(StringUtils.defaultString(request.getCopyright()));
            bomVertex.setUpdated(Instant.now());
            this.fileDao.save(fileVertex, session);
            this.bomDao.save(bomVertex, session);

            if (hasChangedLicenses) {
                // All ELicense edges are removed and then rebuilt from the resolved list.
                this.fileDao.unlinkAll(fileVertex, BOMClassDefinition.E.ELicense, session);
                fileVertex.getLicenses().forEach(l -> this.fileDao.addLicense(fileVertex, l, session));

                // A null flag counts as false. Licenses are only added to the component, never
                // removed; e.g. component [MIT] with file now [GPL-3.0] gives component [MIT,
                // GPL-3.0].
                if (Boolean.TRUE.equals(request.getUpdateComponent())) {
                    Collection<String> componentLicenses = componentVertex.getLicenses()
                            .stream()
                            .map(LicenseVertex::getSpdxId)
                            .collect(Collectors.toList());
                    fileVertex.getLicenses()
                            .stream()
                            .filter(l -> !componentLicenses.contains(l.getSpdxId()))
                            .forEach(l -> this.componentDao.link(componentVertex, l, BOMClassDefinition.E.ELicense, session));
                }
            }
        });

        // Called only after the transaction block has returned, and only when the licenses
        // changed.
        if (hasChangedLicenses) {
            this.kpiComputer.computeBasicKPIBackground(bomVertex);
        }
    }

    public Collection<FileView> searchBySha256(String sha256, boolean onlyBoms) {
        // Each match is built with a null compliance map, plus its component and its BOM; the BOM
        // found by file is fetched again by id before being transformed. If one file lacks a
        // component or BOM, the whole search throws IllegalStateException. With onlyBoms, only
        // matches whose BOM view has a non-null version are kept.
        return this.fileDao.findBySha256(sha256)
                .stream()
                .map(f -> Files.from(
                        f,
                        null,
                        ComponentTransforms.from(
                                this.componentDao.findByFileWithLV(f.getId())
                                        .orElseThrow(IllegalStateException::new),
                                this.bomDao.findById(
                                        this.bomDao.findByFile(f.getId())
                                                .orElseThrow(IllegalStateException::new).getId()
                                ).map(Boms::from).orElseThrow(IllegalStateException::new)
                        )
                ))
                .filter(fv -> !onlyBoms || fv.getComponent().getBom().getVersion() != null)
                .collect(Collectors.toList());
    }

}
