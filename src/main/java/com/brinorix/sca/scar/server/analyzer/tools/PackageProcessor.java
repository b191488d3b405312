package com.brinorix.sca.scar.server.analyzer.tools;

import com.brinorix.sca.scar.server.analyzer.scanner.options.PackageOption;
import com.brinorix.sca.scar.server.analyzer.structure.FileNode;
import com.brinorix.sca.scar.server.analyzer.structure.Snippet;

import java.util.List;

/**
 * Reads the dependencies declared in one package manager file of the scanned folder.
 */
public abstract class PackageProcessor {

    /**
     * Local folder of the scanned source; a node path appended to it gives the file on disk.
     */
    private final String bomFolder;
    private final PackageOption options;

    /**
     * Both arguments are stored as given; there is no null check here.
     */
    protected PackageProcessor(final String bomFolder, final PackageOption options) {
        this.bomFolder = bomFolder;
        this.options = options;
    }

    /**
     * The dependencies declared by the given file, each pointing back to the file that declares it.
     */
    public abstract List<Snippet> getSnippets(FileNode fileNode);

    protected String getBomFolder() {
        return bomFolder;
    }

    protected PackageOption getOptions() {
        return options;
    }
}
