/*
 * Turns one NuGet manifest file into a list of package snippets. getSnippets picks a parser by
 * file name: a name with a .csproj, .fsproj or .vbproj extension, packages.config, or
 * project.json. It reads that file from the BOM folder and maps each parsed name and version pair
 * through createSnippet. A snippet equal to one already collected is dropped. A parser that
 * returns empty, or a name that matches no case, gives an empty list.
 */
package com.brinorix.sca.scar.server.analyzer.tools.processors.nugetprocessor;

import com.brinorix.sca.scar.server.analyzer.scanner.options.PackageOption;
import com.brinorix.sca.scar.server.analyzer.structure.FileNode;
import com.brinorix.sca.scar.server.analyzer.structure.Snippet;
import com.brinorix.sca.scar.server.analyzer.tools.PackageProcessor;
import com.brinorix.sca.scar.server.analyzer.tools.processors.nugetprocessor.model.PackagesConfigModel;
import com.brinorix.sca.scar.server.analyzer.tools.processors.nugetprocessor.model.ProjFileModel;
import com.brinorix.sca.scar.server.analyzer.tools.processors.nugetprocessor.model.ProjectJsonModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FilenameUtils;

public class NuGetProcessor extends PackageProcessor {
    /**
     * Suffix added to each package name to form the SCA project id, so Foo.Bar becomes
     * Foo.Bar.NET.
     */
    private static final String NUGET_PACKAGE_EXTENSION = ".NET";

    public NuGetProcessor(String bomFolder, PackageOption options) {
        super(bomFolder, options);
    }

    @Override
    public List<Snippet> getSnippets(FileNode fileNode) {
        List<Snippet> snippets = new ArrayList<>();
        // The node path is appended to the BOM folder with no separator in between, so any joining
        // separator must come from one of the two strings; separators are then converted to the
        // host system's.
        String path = FilenameUtils.separatorsToSystem(getBomFolder() + fileNode.getPath());
        // The project-file test runs first and matches an extension anywhere in the name, so it is
        // checked before the two fixed file names.
        if (ProjFileModel.hasProjFileExtension(fileNode.getName())) {
            Optional<ProjFileModel> projFileModel = ProjFileModel.parseProjFileModel(path);
            if (projFileModel.isPresent())
                for (ProjFileModel.PackageReference pr : projFileModel.get().getPackageReferences()) {
                    Snippet snippet = createSnippet(pr.getInclude(), pr.getVersion(), fileNode);
                    // Keeps first-seen order while skipping a snippet equal to one already added;
                    // the comparison relies on Snippet's equals.
                    if (!snippets.contains(snippet))
                        snippets.add(snippet);
                }
        } else if (PackagesConfigModel.PACKAGES_FILE_NAME.equals(fileNode.getName())) {
            Optional<PackagesConfigModel> pcModel = PackagesConfigModel.parsePackagesConfigModel(path);
            if (pcModel.isPresent())
                for (PackagesConfigModel.Package p : pcModel.get().getPackages()) {
                    Snippet snippet = createSnippet(p.getId(), p.getVersion(), fileNode);
                    if (!snippets.contains(snippet))
                        snippets.add(snippet);
                }
        } else if (ProjectJsonModel.PACKAGES_FILE_NAME.equals(fileNode.getName())) {
            Optional<ProjectJsonModel> pjModel = ProjectJsonModel.parseProjectJsonModel(path);
            if (pjModel.isPresent()) {
                for (ProjectJsonModel.Dependency d : pjModel.get().getDependencies()) {
                    Snippet snippet = createSnippet(d.getName(), d.getVersion(), fileNode);
                    if (!snippets.contains(snippet))
                        snippets.add(snippet);
                }
            }
        }
        return snippets;
    }

    /**
     * The display name and the SCA project both come from the same package name, and the version
     * is passed through unchanged, so it can be empty when the manifest gave none.
     */
    private Snippet createSnippet(String name, String version, FileNode fromFile) {
        return Snippet.builder()
                .name(name)
                .scaProject(name + NUGET_PACKAGE_EXTENSION)
                .scaVersion(version)
                .fromFile(fromFile)
                .build();
    }
}
