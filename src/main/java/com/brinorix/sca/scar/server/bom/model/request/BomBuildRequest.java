/*
 * Request body for a BOM build: the target product, project and version, a license policy, where
 * the sources come from and how they are filtered, and which scanners run. Nested static classes
 * model the source, filter, line filter, scanner and package entry sections, and all of them are
 * plain mutable beans with no validation. Jersey declarative linking adds folder and file links to
 * NavigateResource.getItem when the source names a folder or file id.
 */
package com.brinorix.sca.scar.server.bom.model.request;

import com.brinorix.sca.scar.server.api.resource.NavigateResource;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Link;

import org.glassfish.jersey.linking.Binding;
import org.glassfish.jersey.linking.InjectLink;
import org.glassfish.jersey.linking.InjectLinks;

public class BomBuildRequest {

    private String product;
    private String project;
    private String version;

    private String licensePolicy;

    private SourceConfiguration source;
    private ScannersConfiguration scanners;

    /**
     * Each link is injected only when its condition holds. A source with only folderId gets just
     * the folder link, one with both ids gets both, and urlId never yields a link. Both links use
     * the same getItem method and bind itemId to their own id.
     */
    @InjectLinks({
            @InjectLink(rel= "folder", resource= NavigateResource.class, method= "getItem",condition = "${instance.source.folderId != null}", bindings={
                    @Binding(name= "itemId", value= "${instance.source.folderId}")
            }),
            @InjectLink(rel= "file", resource= NavigateResource.class, method= "getItem",condition = "${instance.source.fileId != null}", bindings={
                    @Binding(name= "itemId", value= "${instance.source.fileId}")
            })
    })
    private List<Link> links;

    /**
     * A no-arg constructor plus setters for every field let a deserializer fill the request field
     * by field. Unset fields stay null or false.
     */
    public BomBuildRequest() {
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

    /**
     * The link conditions read folderId and fileId through this object.
     */
    public void setSource(SourceConfiguration source) {
        this.source = source;
    }

    public void setScanners(ScannersConfiguration scanners) {
        this.scanners = scanners;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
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

    public SourceConfiguration getSource() {
        return source;
    }

    public ScannersConfiguration getScanners() {
        return scanners;
    }

    public List<Link> getLinks() {
        return links;
    }

    /**
     * Source section: a type string, three optional ids, free-form string options and two filter
     * sections. Only folderId and fileId feed the links of the enclosing request.
     */
    public static class SourceConfiguration {
        private String type;

        private String folderId;
        private String fileId;
        private String urlId;

        /**
         * A string-to-string map, with no fixed set of keys in this class.
         */
        private Map<String,String> options;

        /**
         * filters and exceptions share the FilterConfiguration shape but are separate fields, so
         * each can carry its own type and line list.
         */
        private FilterConfiguration filters;
        private FilterConfiguration exceptions;

        public void setType(String type) {
            this.type = type;
        }

        public void setFolderId(String folderId) {
            this.folderId = folderId;
        }

        public void setFileId(String fileId) {
            this.fileId = fileId;
        }

        public void setUrlId(String urlId) {
            this.urlId = urlId;
        }

        public void setOptions(Map<String, String> options) {
            this.options = options;
        }

        public void setFilters(FilterConfiguration filters) {
            this.filters = filters;
        }

        public void setExceptions(FilterConfiguration exceptions) {
            this.exceptions = exceptions;
        }

        public String getType() {
            return type;
        }

        public String getFolderId() {
            return folderId;
        }

        public String getFileId() {
            return fileId;
        }

        public String getUrlId() {
            return urlId;
        }

        public Map<String, String> getOptions() {
            return options;
        }

        public FilterConfiguration getFilters() {
            return filters;
        }

        public FilterConfiguration getExceptions() {
            return exceptions;
        }
    }

    /**
     * Filter section: a type string and an ordered list of key/value lines.
     */
    public static class FilterConfiguration{
        private String type;

        /**
         * This is null when absent. Because it is a List, it keeps the given order and allows
         * repeated keys, unlike a map.
         */
        private List<LineFilterConfiguration> lines;

        public FilterConfiguration() {
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setLines(List<LineFilterConfiguration> lines) {
            this.lines = lines;
        }

        public String getType() {
            return type;
        }

        public List<LineFilterConfiguration> getLines() {
            return lines;
        }
    }

    /**
     * One key/value pair of a filter. Neither part is checked or required here.
     */
    public static class LineFilterConfiguration{
        private String key;
        private String value;

        public void setKey(String key) {
            this.key = key;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Scanner section: an onlyPackage switch plus one configuration each for the package, catalog,
     * previous and SCA scanners.
     */
    public static class ScannersConfiguration {
        /**
         * A primitive boolean, so it defaults to false when never set.
         */
        private boolean onlyPackage;

        private PackageScannerConfiguration packages;
        /**
         * The catalog scanner needs only the enabled flag, so it uses the base
         * ScannerConfiguration directly.
         */
        private ScannerConfiguration catalog;
        private PreviousScannerConfiguration previous;
        private SCAScannerConfiguration sca;

        public void setOnlyPackage(boolean onlyPackage) {
            this.onlyPackage = onlyPackage;
        }

        public void setPackages(PackageScannerConfiguration packages) {
            this.packages = packages;
        }

        public void setCatalog(ScannerConfiguration catalog) {
            this.catalog = catalog;
        }

        public void setPrevious(PreviousScannerConfiguration previous) {
            this.previous = previous;
        }

        public void setSca(SCAScannerConfiguration sca) {
            this.sca = sca;
        }

        public boolean isOnlyPackage() {
            return onlyPackage;
        }

        public PackageScannerConfiguration getPackages() {
            return packages;
        }

        public ScannerConfiguration getCatalog() {
            return catalog;
        }

        public PreviousScannerConfiguration getPrevious() {
            return previous;
        }

        public SCAScannerConfiguration getSca() {
            return sca;
        }
    }

    /**
     * Base for every scanner section. It carries only the enabled flag, which defaults to false,
     * and subclasses add their own settings.
     */
    public static class ScannerConfiguration{
        private boolean enabled;

        public ScannerConfiguration() {
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * Package scanner: besides enabled, a list of entries, each naming a type, a search string, a
     * file and two switches.
     */
    public static class PackageScannerConfiguration extends ScannerConfiguration{
        private List<PackageEntryConfiguration> options;

        public PackageScannerConfiguration() {
        }

        public void setOptions(List<PackageEntryConfiguration> options) {
            this.options = options;
        }

        public List<PackageEntryConfiguration> getOptions() {
            return options;
        }
    }

    /**
     * Adds a previousId string to the enabled flag, and it stays null until set.
     */
    public static class PreviousScannerConfiguration extends ScannerConfiguration{

        private String previousId;

        public PreviousScannerConfiguration() {
        }

        public void setPreviousId(String previousId) {
            this.previousId = previousId;
        }

        public String getPreviousId() {
            return previousId;
        }
    }

    /**
     * Adds a level string to the enabled flag, and the values it accepts are not constrained here.
     */
    public static class SCAScannerConfiguration extends ScannerConfiguration{
        private String level;

        public SCAScannerConfiguration() {
        }

        public void setLevel(String level) {
            this.level = level;
        }

        public String getLevel() {
            return level;
        }
    }

    /**
     * One entry of the package scanner. allowExternal and onlyDirect are primitives, so they
     * default to false when omitted.
     */
    public static class PackageEntryConfiguration {
        private String type;
        private String search;
        private String file;

        private boolean allowExternal;
        private boolean onlyDirect;

        public PackageEntryConfiguration() {
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setSearch(String search) {
            this.search = search;
        }

        public void setFile(String file) {
            this.file = file;
        }

        public void setAllowExternal(boolean allowExternal) {
            this.allowExternal = allowExternal;
        }

        public void setOnlyDirect(boolean onlyDirect) {
            this.onlyDirect = onlyDirect;
        }

        public String getType() {
            return type;
        }

        public String getSearch() {
            return search;
        }

        public String getFile() {
            return file;
        }

        public boolean isAllowExternal() {
            return allowExternal;
        }

        public boolean isOnlyDirect() {
            return onlyDirect;
        }
    }

}
