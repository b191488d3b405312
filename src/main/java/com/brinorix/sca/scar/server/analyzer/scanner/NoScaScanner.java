/*
 * Turns the imported framework snippets in the "Not Scanned" component into local components,
 * creating or reusing one per snippet name and project and adding the snippet's version to it.
 * When a local scanner also ran, the remaining unscanned files are moved to a "Not Found"
 * component. Nothing is done if the Bom has no "Not Scanned" component.
 */
package com.brinorix.sca.scar.server.analyzer.scanner;

import com.brinorix.sca.scar.server.analyzer.BomWizardConfiguration;
import com.brinorix.sca.scar.server.analyzer.structure.Bom;
import com.brinorix.sca.scar.server.analyzer.structure.BomSource;
import com.brinorix.sca.scar.server.analyzer.structure.Component;
import com.brinorix.sca.scar.server.analyzer.structure.DefaultCategory;
import com.brinorix.sca.scar.server.analyzer.structure.FileElement;
import com.brinorix.sca.scar.server.analyzer.structure.Snippet;

import java.util.ArrayList;
import java.util.List;

public class NoScaScanner extends Scanner {

    private final Bom currentBom;

    /**
     * When it is true, files are moved.
     */
    private final boolean hasLocalScanner;

    public NoScaScanner(final Bom currentBom, final boolean hasLocalScanner, final BomWizardConfiguration configuration) {
        super(null, configuration);
        this.currentBom = currentBom;
        this.hasLocalScanner = hasLocalScanner;
    }

    @Override
    public void scan() {
        final Component notScanned = currentBom.getCategory(DefaultCategory.UNDEFINED).getComponent("Not Scanned", BomSource.LOCAL);
        if (notScanned != null) {
            // A copy is iterated so the loop does not depend on how move changes the component's
            // own list.
            final List<Snippet> snippets = new ArrayList<>(notScanned.getSnippets());
            snippets.forEach(s -> {
                // Snippets with the same name and project share one component, which then gathers
                // each of their versions.
                final Component newComponent = currentBom.getCategory(DefaultCategory.UNDEFINED).getOrCreateComponent(s.getName(), s.getScaProject(), BomSource.LOCAL, false);
                newComponent.setSource(BomSource.LOCAL);
                s.move(newComponent);
                // A snippet without a version moves without adding one.
                if (s.getScaVersion() != null) {
                    newComponent.addVersion(s.getScaVersion());
                }
            });

            if(hasLocalScanner) {
                final Component notFoundComponent = currentBom.getCategory(DefaultCategory.UNDEFINED).getOrCreateComponent("Not Found", null, null, false);
                notFoundComponent.setSource(BomSource.LOCAL);
                // The files left in "Not Scanned" are copied first and then all moved, which
                // leaves that component with no files.
                final List<FileElement> files = new ArrayList<>(currentBom.getCategory(DefaultCategory.UNDEFINED).getComponent("Not Scanned", BomSource.LOCAL).getFiles());
                files.forEach(f -> f.move(notFoundComponent));
            }
        }
    }
}
