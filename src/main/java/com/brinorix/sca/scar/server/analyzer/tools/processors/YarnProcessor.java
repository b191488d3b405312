/*
 * Scans a yarn lock file line by line and builds one snippet per version line, taking the package
 * name from the entry header on the line just before it, then optionally narrows the list to
 * direct dependencies.
 */
package com.brinorix.sca.scar.server.analyzer.tools.processors;

import com.brinorix.sca.scar.server.analyzer.scanner.options.PackageOption;
import com.brinorix.sca.scar.server.analyzer.structure.FileNode;
import com.brinorix.sca.scar.server.analyzer.structure.Snippet;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

public class YarnProcessor extends NodeProcessor {
    public YarnProcessor(String bomFolder, PackageOption options) {
        super(bomFolder, options);
    }

    @Override
    public List<Snippet> getSnippets(FileNode fileNode) {
        List<Snippet> result = new ArrayList<>();

        String lockFile = getBomFolder() + fileNode.getPath();
        // Carries the previous line across lambda calls, because a lambda cannot reassign a local
        // variable.
        AtomicReference<String> previousLine = new AtomicReference<>("");
        try (BufferedReader br = Files.newBufferedReader(Paths.get(lockFile))){
            br.lines().forEach(line -> {
                if (line.trim().startsWith("version")) {
                    String version = StringUtils.substringBetween(line, "\"");
                    // Example: the header "@babel/core@^7.0.0", "@babel/core@^7.1.0": loses its
                    // quotes, keeps the part before the first comma and is cut at the last @,
                    // giving @babel/core; the version line version "7.2.0" yields 7.2.0.
                    String name = StringUtils.substringBeforeLast(
                            StringUtils.remove(previousLine.get(), "\"").split(",")[0],
                            "@");
                    result.add(Snippet.builder()
                            .name(name)
                            .scaProject(name + ".npm")
                            .scaVersion(version)
                            .fromFile(fileNode)
                            .build()
                    );
                }

                // Updated after every line so that the next version line sees its own header.
                previousLine.set(line);
            });
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read yarn lock file or to parse it.");
        }

        if (getOptions().isOnlyDirect()) {
            filterDirect(result, fileNode);
        }

        return result;
    }

}
