/*
 * Shared base for lock-file processors that cuts a list of resolved packages down to the direct
 * dependencies declared in the package.json next to the lock file. filterDirect finds that file,
 * and filterSnippets collects name-to-range entries from its three dependency sections. It keeps
 * the snippets whose name is declared and whose version satisfies the declared range, and
 * retainAll then trims the caller's list in place.
 */
package com.brinorix.sca.scar.server.analyzer.tools.processors;

import com.brinorix.antepedia.tools.semverTool.NpmStyleRangeParser;
import com.brinorix.antepedia.tools.semverTool.expression.Range;
import com.brinorix.antepedia.tools.semverTool.expression.Version;
import com.brinorix.antepedia.tools.semverTool.internal.Parser;
import com.brinorix.sca.scar.server.analyzer.scanner.options.PackageOption;
import com.brinorix.sca.scar.server.analyzer.structure.FileNode;
import com.brinorix.sca.scar.server.analyzer.structure.Snippet;
import com.brinorix.sca.scar.server.analyzer.tools.PackageProcessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class NodeProcessor extends PackageProcessor {
    private final ObjectMapper jsonMapper = new ObjectMapper();
    private final Parser<Range> rangeParser;

    public NodeProcessor(String bomFolder, PackageOption options) {
        super(bomFolder, options);
        this.rangeParser = NpmStyleRangeParser.instance();
    }

    /**
     * Maps each declared name to its range text, for example "lodash" to "^4.17.0"; returns an
     * empty map when the section is absent or null.
     */
    private Map<String, String> readDependencies(JsonNode node, final String fieldName) {
        Map<String, String> result = new HashMap<>();

        if (node.hasNonNull(fieldName)) {
            node.get(fieldName).fieldNames().forEachRemaining(name ->
                    result.put(name, node.get(fieldName).get(name).asText())
            );
        }

        return result;
    }

    private List<Snippet> filterSnippets(List<Snippet> allSnippets, FileNode mainPackageFile) throws IOException {
        String packageFile = getBomFolder() + mainPackageFile.getPath();
        JsonNode mainNode = getJsonMapper().readTree(new File(packageFile));
        // a package may be declared in several sections; the first declaration wins
        Map<String, String> deps = Stream.of("dependencies", "devDependencies", "peerDependencies")
                .map(d -> readDependencies(mainNode, d))
                .flatMap(map -> map.entrySet().stream())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (first, second) -> first));

        // A snippet survives only if its bare name is a key and its scaVersion satisfies the
        // parsed range, so a package that sits in the lock file at a version outside the declared
        // range is dropped.
        return allSnippets.stream()
                .filter(s -> deps.containsKey(s.getName()))
                .filter(s -> rangeParser.parse(deps.get(s.getName())).satisfyBy(Version.fromString(s.getScaVersion())))
                .collect(Collectors.toList());
    }

    protected ObjectMapper getJsonMapper() {
        return jsonMapper;
    }

    protected void filterDirect(List<Snippet> result, FileNode fileNode) {
        // Only a package.json in the same folder as the lock file counts; without one the list is
        // left unchanged.
        fileNode.getParent().getChildren().stream()
                .filter(f -> f.getName().equals("package.json"))
                .findFirst()
                .ifPresent(pj -> {
                    try {
                        result.retainAll(filterSnippets(result, pj));
                    } catch (IOException ignored) {
                        // A read or parse failure stops processing instead of returning an
                        // unfiltered list.
                        throw new IllegalStateException("Unable to read package.json or to parse it.");
                    }
                });
    }
}
