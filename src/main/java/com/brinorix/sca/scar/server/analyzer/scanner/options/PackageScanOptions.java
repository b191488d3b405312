package com.brinorix.sca.scar.server.analyzer.scanner.options;

import java.util.ArrayList;
import java.util.List;

/**
 * Options of the package scanner: one entry per package manager file to parse.
 */
public class PackageScanOptions extends ScanOptions {

    /**
     * Starts empty so addPackageOption works on a fresh bean. setPackageOptions replaces the list
     * itself.
     */
    private List<PackageOption> packageOptions = new ArrayList<>();

    public void addPackageOption(final PackageOption packageOption) {
        packageOptions.add(packageOption);
    }

    public List<PackageOption> getPackageOptions() {
        return packageOptions;
    }

    public void setPackageOptions(final List<PackageOption> packageOptions) {
        this.packageOptions = packageOptions;
    }
}
