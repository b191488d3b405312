/*
 * Holds the settings for one package scan: which ecosystem to parse, whether to look in the source
 * root or at a user-given path, that path, and two flags. A new instance starts as UNDEFINED and
 * ROOT with both flags false.
 */
package com.brinorix.sca.scar.server.analyzer.scanner.options;

public class PackageOption {

    public enum PackageType {
        UNDEFINED,
        MAVEN,
        NPM,
        YARN,
        NUGET
    }

    public enum PackageSearch {
        ROOT,
        SPEC
    }

    /**
     * UNDEFINED reaches the default branch of PackageScanner.scan, which throws
     * IllegalStateException, so the type must be set before scanning.
     */
    private PackageType type = PackageType.UNDEFINED;
    private PackageSearch search = PackageSearch.ROOT;
    /**
     * Used only with SPEC search, as a slash-separated path walked from the root node by
     * PackageScanner. If the path ends on a folder, the scanner looks for the type's default file
     * name inside it.
     */
    private String file;
    private boolean allowExternal = false;
    private boolean onlyDirect = false;

    public PackageType getType() {
        return type;
    }

    public void setType(PackageType type) {
        this.type = type;
    }

    public PackageSearch getSearch() {
        return search;
    }

    public void setSearch(PackageSearch search) {
        this.search = search;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public boolean isAllowExternal() {
        return allowExternal;
    }

    public void setAllowExternal(boolean allowExternal) {
        this.allowExternal = allowExternal;
    }

    public boolean isOnlyDirect() {
        return onlyDirect;
    }

    public void setOnlyDirect(boolean onlyDirect) {
        this.onlyDirect = onlyDirect;
    }
}
