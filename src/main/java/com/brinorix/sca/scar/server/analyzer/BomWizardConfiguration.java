/*
 * Mutable settings object for one BOM creation run. It holds the identification fields, where the
 * sources are and how to read them, which extra scanners to enable along with their option
 * objects, and an optional event listener. BomCreator reads the getters to choose scanners and
 * calls notify to forward its events. The listener is marked @JsonIgnore, so Jackson skips it when
 * reading or writing the other properties.
 */
package com.brinorix.sca.scar.server.analyzer;

import com.brinorix.sca.scar.server.analyzer.scanner.options.FileScanOptions;
import com.brinorix.sca.scar.server.analyzer.scanner.options.PackageScanOptions;
import com.brinorix.sca.scar.server.analyzer.scanner.options.PreviousScanOptions;
import com.brinorix.sca.scar.server.analyzer.scanner.options.ScaScanOptions;
import com.brinorix.sca.scar.server.util.event.Event;
import com.brinorix.sca.scar.server.util.event.EventListener;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public class BomWizardConfiguration {

    // Global information
    private String product;
    private String project;
    private String version;
    private String sourcePath;
    /**
     * Defaults to FILE, so an unset type selects the folder and file scanners. If it is set to
     * null, no source scanner matches, and every sourceNot filter in BomCreator passes.
     */
    private SourceType sourceType = SourceType.FILE;
    /**
     * May stay null; getSourceOptions then hands out an empty map.
     */
    private Map<String, String> sourceOptions;

    private String licensePolicy;
    /**
     * All four flags start false, both here and in the constructor, so every extra scanner is
     * opt-in.
     */
    private boolean onlyPackage;
    // Catalog
    private boolean useCatalog = false;
    // Previous
    private boolean usePrevious = false;
    // SCA
    private boolean useSca = false;
    // Package
    private boolean usePackage = false;

    /**
     * These option objects get no defaults and stay null until set.
     */
    private FileScanOptions fileOptions;
    private PreviousScanOptions previousOptions;
    private ScaScanOptions scaOptions;
    private PackageScanOptions packageOptions;

    // Transient usage
    @JsonIgnore
    private EventListener listener;

    /**
     * When no map was set, a new empty HashMap is returned on each call, so entries put into it
     * are lost. When a map was set, the stored map itself is returned and changes made through it
     * persist.
     */
    public Map<String, String> getSourceOptions() {
        if(sourceOptions == null) return new HashMap<>();
        else return sourceOptions;
    }

    /**
     * A null argument is ignored, so a listener once set cannot be cleared through this method.
     */
    public void setListener(EventListener listener) {
        Optional.ofNullable(listener).ifPresent(l -> this.listener = l);
    }

    /**
     * Drops null events and does nothing while no listener is set. Otherwise it calls listener.on
     * directly, on the caller's thread, before returning.
     */
    public <EVENT extends Event<? extends Event.EventVisitor>> void notify(EVENT event) {
        Optional.ofNullable(event)
                .filter(e -> Optional.ofNullable(listener).isPresent())
                .ifPresent(e -> listener.on(e));
    }

    // Getters
    public String getProduct() {
        return product;
    }

    public String getProject() {
        return project;
    }

    public String getVersion() {
        return version;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    public String getLicensePolicy() {
        return licensePolicy;
    }

    public boolean isOnlyPackage() {
        return onlyPackage;
    }

    public boolean isUseCatalog() {
        return useCatalog;
    }

    public boolean isUsePrevious() {
        return usePrevious;
    }

    public boolean isUseSca() {
        return useSca;
    }

    public boolean isUsePackage() {
        return usePackage;
    }

    public FileScanOptions getFileOptions() {
        return fileOptions;
    }

    public PreviousScanOptions getPreviousOptions() {
        return previousOptions;
    }

    public ScaScanOptions getScaOptions() {
        return scaOptions;
    }

    public PackageScanOptions getPackageOptions() {
        return packageOptions;
    }

    public EventListener getListener() {
        return listener;
    }

    // Setters
    public void setProduct(String product) {
        this.product = product;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public void setSourceType(SourceType sourceType) {
        this.sourceType = sourceType;
    }

    public void setSourceOptions(Map<String, String> sourceOptions) {
        this.sourceOptions = sourceOptions;
    }

    public void setLicensePolicy(String licensePolicy) {
        this.licensePolicy = licensePolicy;
    }

    public void setOnlyPackage(boolean onlyPackage) {
        this.onlyPackage = onlyPackage;
    }

    public void setUseCatalog(boolean useCatalog) {
        this.useCatalog = useCatalog;
    }

    public void setUsePrevious(boolean usePrevious) {
        this.usePrevious = usePrevious;
    }

    public void setUseSca(boolean useSca) {
        this.useSca = useSca;
    }

    public void setUsePackage(boolean usePackage) {
        this.usePackage = usePackage;
    }

    public void setFileOptions(FileScanOptions fileOptions) {
        this.fileOptions = fileOptions;
    }

    public void setPreviousOptions(PreviousScanOptions previousOptions) {
        this.previousOptions = previousOptions;
    }

    public void setScaOptions(ScaScanOptions scaOptions) {
        this.scaOptions = scaOptions;
    }

    public void setPackageOptions(PackageScanOptions packageOptions) {
        this.packageOptions = packageOptions;
    }

    public enum SourceType {
        FILE, GIT, ARCHIVE, HLCSV, CYCLONE_DX;

        /**
         * Yields every constant in declaration order: FILE, GIT, ARCHIVE, HLCSV, CYCLONE_DX.
         */
        public static Stream<SourceType> stream() {
            return Stream.of(SourceType.values());
        }

    }

    /**
     * Repeats the field defaults for the flags. sourceType keeps its FILE initializer, and the
     * strings, options and listener stay null.
     */
    public BomWizardConfiguration() {
        // Default values
        useCatalog = false;
        usePrevious = false;
        usePackage = false;
        onlyPackage = false;
    }

}
