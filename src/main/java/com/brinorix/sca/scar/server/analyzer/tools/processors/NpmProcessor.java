/*
 * Turns the top-level dependencies object of an npm lock file into one snippet per entry, using
 * that entry's version field, then optionally narrows the list to direct dependencies.
 */
package com.brinorix.sca.scar.server.analyzer.tools.processors;

import com.brinorix.sca.scar.server.analyzer.scanner.options.PackageOption;
import com.brinorix.sca.scar.server.analyzer.structure.FileNode;
import com.brinorix.sca.scar.server.analyzer.structure.Snippet;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NpmProcessor extends NodeProcessor {
    public NpmProcessor(String bomFolder, PackageOption options) {
        super(bomFolder, options);
    }

    @Override
    public List<Snippet> getSnippets(FileNode fileNode) {
        List<Snippet> result = new ArrayList<>();
        String lockFile = getBomFolder() + fileNode.getPath();

        try {
            JsonNode dependencies = getJsonMapper().readTree(new File(lockFile)).get("dependencies");

            // The name stays bare so that filterDirect can match it against package.json keys,
            // while scaProject gets the .npm suffix.
            dependencies.fieldNames().forEachRemaining(dependencyName ->
                    result.add(Snippet.builder()
                            .name(dependencyName)
                            .scaProject(dependencyName + ".npm")
                            .scaVersion(dependencies.get(dependencyName).get("version").asText())
                            .fromFile(fileNode)
                            .build()
                    )
            );

            if (getOptions().isOnlyDirect()) {
                filterDirect(result, fileNode);
            }
        } catch (Exception ignored) {
            // Any failure ends up as this one exception: a lock file with no dependencies object,
            // where get returns null, or an exception thrown from filterDirect.
            throw new IllegalStateException("Unable to read NPM json file or to parse it.");
        }

        return result;
    }
}
