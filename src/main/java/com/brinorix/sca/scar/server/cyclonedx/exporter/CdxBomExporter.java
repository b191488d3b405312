package com.brinorix.sca.scar.server.cyclonedx.exporter;

import com.brinorix.sca.scar.server.bom.domain.BomExportConfiguration;
import com.brinorix.sca.scar.server.bom.domain.BomExportData;
import com.brinorix.sca.scar.server.bom.handler.BomExporterEvents;
import com.brinorix.sca.scar.server.component.model.ComponentView;
import com.brinorix.sca.scar.server.util.Opt;
import com.brinorix.sca.scar.server.vulnerability.domain.VulnerabilityVertex;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.cyclonedx.model.Bom;
import org.cyclonedx.model.Component;
import org.cyclonedx.model.vulnerability.Vulnerability;
import org.jetbrains.annotations.NotNull;

/**
 * Main entry point for exporting {@link Bom CycloneDx BOMs}.
 */
public class CdxBomExporter {

    private final CdxMetadataExporter cdxMetadataExporter;
    private final CdxLibraryExporter cdxLibraryExporter;
    private final CdxFileExporter cdxFileExporter;
    private final CdxVulnerabilityExporter cdxVulnerabilityExporter;
    //the function returns nullable vulnerability in it's Optional
    private final Function<String, Optional<VulnerabilityVertex>> vulnerabilityLookup;

    /**
     * Extracts a CycloneDX {@link Bom BOM} from the export context.
     *
     * @param context Source data with the configuration and components.
     * @return The CycloneDX {@link Bom BOM}.
     */
    public Bom extractCdxBom(@NotNull CdxExportContext context) {
        BomExportConfiguration config = context.getConfiguration();
        Bom cdxBom = new Bom();
        // The metadata is always exported first, in order to be able to assign a reference to components (to "qualify" them).
        cdxBom.setMetadata(cdxMetadataExporter.extractMetadata(context));
        // Generating a serial number.
        cdxBom.setSerialNumber("urn:uuid:" + UUID.randomUUID());
        // The list starts empty so the lookup and the adds below can work on it without a null
        // check.
        cdxBom.setVulnerabilities(new ArrayList<>());

        // With no components, or components not exported, the BOM keeps metadata and an empty
        // vulnerability list but no component list, and no start event is sent.
        Opt.ofEmptyCollection(context.getComponents())
                // If the component extraction by themselves (as components) is not configured, nothing is extracted.
                .filter(_components -> config.isExportComponents())
                .ifPresent(components -> {
                    // The start event carries the total that the progress events count towards, so
                    // it must go before any component is extracted.
                    this.notifyStart(context);

                    List<Component> cdxComponents = components.stream()
                            // All components of interest are filtered (e.g. set in the BOM export configuration).
                            .filter(component -> config.getExportCategories().stream().anyMatch(component.getCategory()::equalsIgnoreCase))
                            .map(component -> extractComponent(component, cdxBom, context))
                            .collect(Collectors.toList());
                    cdxBom.setComponents(cdxComponents);
                });

        return cdxBom;
    }

    /**
     * Extracts a CycloneDX {@link org.cyclonedx.model.Component component} from a {@link ComponentView component view}.
     */
    private Component extractComponent(ComponentView component, Bom cdxBom, CdxExportContext context) {
        notifyProgress(context);

        // Only the FULL export data setting adds the extra properties to libraries and files.
        boolean isFullExport = BomExportData.FULL.equals(context.getConfiguration().getExportData());
        boolean exportFiles = context.getConfiguration().isExportFiles();

        // The new CycloneDx component is assigned a reference (first part of the triple), and properties depending on the export mode.
        Component cdxComponent = cdxLibraryExporter.extractCdxComponent(component, isFullExport);

        // Extracting vulnerabilities:
        // - If the vulnerability has already been extracted, the current component is added as 'affected component'.
        // - Otherwise, the vulnerability is extracted in add to the BOM.
        if (CollectionUtils.isNotEmpty(component.getVulnerabilities())) {
            // Each vulnerability appears once in the BOM; later components sharing its id only add
            // an affect entry pointing at their own reference.
            component.getVulnerabilities()
                    .forEach(vulnerability -> findExistingVulnerability(vulnerability.getVulId(), cdxBom)
                            // The vulnerability has already been extract for another component, so only the ref to the component is added.
                            .ifPresentOrElse(existing -> {
                                Vulnerability.Affect  affectedComponent = new Vulnerability.Affect();
                                affectedComponent.setRef(cdxComponent.getBomRef());
                                existing.getAffects().add(affectedComponent);
                            }, () -> { // The vulnerability has never been extracted, so a new extraction is produced.
                                // Use the vulnerability lookup to find the vulnerability details.
                                VulnerabilityVertex vertex = vulnerabilityLookup.apply(vulnerability.getVulId()).orElse(null);
                                Vulnerability cdxVulnerability = cdxVulnerabilityExporter.extractVulnerability(vulnerability, vertex, cdxComponent.getBomRef());
                                cdxBom.getVulnerabilities().add(cdxVulnerability);
                            })
                    );
        }

        if (exportFiles) {
            component.getFiles().forEach(file -> {
                // One progress event per file, matching the file count included in the start
                // total.
                context.notify(BomExporterEvents.exportComponentOrFile());
                cdxComponent.addComponent(cdxFileExporter.extractCdxFile(file, isFullExport));
            });
        }

        return cdxComponent;
    }

    /**
     * Attempts to find an existing vulnerability in a CycloneDX {@link Bom}.
     */
    private Optional<Vulnerability> findExistingVulnerability(String vulId, @NotNull Bom cdxBom)
    {
        // Linear search by id, so cost grows with the number of vulnerabilities already in the
        // BOM.
        return Opt.ofEmptyCollection(cdxBom.getVulnerabilities())
                .flatMap(vs -> vs.stream().filter(existing -> existing.getId().equals(vulId))
                        .findFirst());
    }

    private void notifyStart(@NotNull CdxExportContext context) {
        if (context.getConfiguration().isExportFiles()) {
            // When files are exported the total is files plus components, since each of both sends
            // one progress event.
            context.notify(BomExporterEvents.exportComponentsAndFiles(context.getFileCount() + context.getComponentCount()));
        } else {
            context.notify(BomExporterEvents.exportCycloneDxComponents(context.getComponentCount()));
        }
    }

    private void notifyProgress(@NotNull CdxExportContext context) {
        // Must use the same export files choice as the start event so the event kinds match the
        // announced total.
        if (context.getConfiguration().isExportFiles()) {
            context.notify(BomExporterEvents.exportComponentOrFile());
        } else {
            context.notify(BomExporterEvents.exportComponent());
        }
    }

    public CdxBomExporter(
            CdxMetadataExporter cdxMetadataExporter,
            CdxLibraryExporter cdxLibraryExporter,
            CdxFileExporter cdxFileExporter,
            CdxVulnerabilityExporter cdxVulnerabilityExporter,
            Function<String, Optional<VulnerabilityVertex>> vulnerabilityLookup) {
        this.cdxMetadataExporter = cdxMetadataExporter;
        this.cdxLibraryExporter = cdxLibraryExporter;
        this.cdxFileExporter = cdxFileExporter;
        this.cdxVulnerabilityExporter = cdxVulnerabilityExporter;
        this.vulnerabilityLookup = vulnerabilityLookup;
    }

}
