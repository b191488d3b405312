package com.brinorix.sca.scar.server.cyclonedx.exporter;

import com.brinorix.sca.scar.server.bom.domain.BomExportConfiguration;
import com.brinorix.sca.scar.server.bom.handler.BomExporterEvents;
import com.brinorix.sca.scar.server.component.model.ComponentView;
import com.brinorix.sca.scar.server.util.event.Event;

import java.time.Instant;
import java.util.List;
import java.util.Set;

/**
 * The export context, containing source data as well as the BOM configuration.
 */
public class CdxExportContext {

    // The general BOM exporter configuration.
    private BomExportConfiguration configuration;
    // Original source data.
    private String scarVersion;
    private String product;
    private String project;
    private String version;
    private String licensePolicy;
    private Instant created;
    private String sourcePath;
    private String reviewStep;

    // Component include in the BOM.
    private List<ComponentView> components;

    // Pre-processed info.
    private Set<String> validSpdxIds;
    /**
     * When files are exported, CdxBomExporter announces fileCount + componentCount steps; for
     * example, 3 components and 10 files give 13, matching one progress event per component and
     * one per file. Otherwise it announces only componentCount.
     */
    private long fileCount;
    private long componentCount;

    /**
     * Events go to the configuration, so one must be set before any notify call; with a null
     * configuration this throws NullPointerException.
     */
    public void notify(Event<BomExporterEvents.BomExporterVisitor> event) {
        configuration.notify(event);
    }

    public CdxExportContext(
            BomExportConfiguration configuration,
            String scarVersion,
            String product,
            String project,
            String version,
            String licensePolicy,
            Instant created,
            String sourcePath,
            String reviewStep,
            List<ComponentView> components,
            Set<String> validSpdxIds,
            long fileCount,
            long componentCount) {
        this.configuration = configuration;
        this.scarVersion = scarVersion;
        this.product = product;
        this.project = project;
        this.version = version;
        this.licensePolicy = licensePolicy;
        this.created = created;
        this.sourcePath = sourcePath;
        this.reviewStep = reviewStep;
        this.components = components;
        this.validSpdxIds = validSpdxIds;
        this.fileCount = fileCount;
        this.componentCount = componentCount;
    }

    public BomExportConfiguration getConfiguration() {
        return configuration;
    }

    public String getScarVersion() {
        return scarVersion;
    }

    public String getProduct() {
        return product;
    }

    public String getProject() {
        return project;
    }

    public String getVersion() {
        return version;
    }

    public String getLicensePolicy() {
        return licensePolicy;
    }

    public Instant getCreated() {
        return created;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public String getReviewStep() {
        return reviewStep;
    }

    public List<ComponentView> getComponents() {
        return components;
    }

    public Set<String> getValidSpdxIds() {
        return validSpdxIds;
    }

    public long getFileCount() {
        return fileCount;
    }

    public long getComponentCount() {
        return componentCount;
    }

    /**
     * Replacing the configuration also changes where notify sends its events from then on.
     */
    public void setConfiguration(BomExportConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setScarVersion(String scarVersion) {
        this.scarVersion = scarVersion;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setLicensePolicy(String licensePolicy) {
        this.licensePolicy = licensePolicy;
    }

    public void setCreated(Instant created) {
        this.created = created;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public void setReviewStep(String reviewStep) {
        this.reviewStep = reviewStep;
    }

    public void setComponents(List<ComponentView> components) {
        this.components = components;
    }

    public void setValidSpdxIds(Set<String> validSpdxIds) {
        this.validSpdxIds = validSpdxIds;
    }

    public void setFileCount(long fileCount) {
        this.fileCount = fileCount;
    }

    public void setComponentCount(long componentCount) {
        this.componentCount = componentCount;
    }
}
