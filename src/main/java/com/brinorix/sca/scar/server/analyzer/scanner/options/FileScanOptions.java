package com.brinorix.sca.scar.server.analyzer.scanner.options;

/**
 * Options of the file scanner. Files matching the filters are included or excluded (as the filter
 * says), except those that also match the exceptions.
 */
public class FileScanOptions extends ScanOptions {

    /**
     * Either one may be null; the has* checks cover that.
     */
    private FileFilter filters;
    private FileFilter exceptions;

    /**
     * True when filters are set and hold at least one line.
     */
    public boolean hasFilters() {
        // A filter with no lines counts as absent.
        return filters != null && !filters.getLineFilters().isEmpty();
    }

    /**
     * True when exceptions are set and hold at least one line.
     */
    public boolean hasExceptions() {
        return exceptions != null && !exceptions.getLineFilters().isEmpty();
    }

    public FileFilter getFilters() {
        return filters;
    }

    public void setFilters(final FileFilter filters) {
        this.filters = filters;
    }

    public FileFilter getExceptions() {
        return exceptions;
    }

    public void setExceptions(final FileFilter exceptions) {
        this.exceptions = exceptions;
    }
}
