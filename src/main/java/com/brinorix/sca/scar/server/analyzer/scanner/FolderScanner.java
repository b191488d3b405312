/*
 * Uses the declared source path directly as the local path for later scanners, with no copy and no
 * file events.
 */
package com.brinorix.sca.scar.server.analyzer.scanner;

import com.brinorix.sca.scar.server.analyzer.BomWizardConfiguration;
import com.brinorix.sca.scar.server.analyzer.structure.Bom;

public class FolderScanner extends Scanner {

    private final Bom scanning;

    public FolderScanner(final Bom scanning, final BomWizardConfiguration configuration) {
        super(null, configuration);
        this.scanning = scanning;
    }

    @Override
    public void scan() {
        scanning.setLocalSourcePath(scanning.getSourcePath());
    }
}
