package com.brinorix.sca.scar.server.analyzer.tools.processors;

import com.brinorix.sca.scar.server.analyzer.scanner.options.PackageOption;
import com.brinorix.sca.scar.server.analyzer.structure.FileNode;
import com.brinorix.sca.scar.server.analyzer.structure.Snippet;
import com.brinorix.sca.scar.server.analyzer.tools.PackageProcessor;
import com.brinorix.sca.util.java.Suppliers;

import java.io.File;
import java.io.FileReader;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.apache.maven.model.merge.ModelMerger;

/**
 * Turns a pom.xml into dependency snippets, following aggregator modules, parents and imported
 * BOMs.
 */
public class MavenProcessor extends PackageProcessor {

    private final static Pattern varPattern = Pattern.compile("\\$\\{([^}]+)}");
    private final String localRepository;

    public MavenProcessor(String bomFolder, PackageOption options, String localRepository) {
        super(bomFolder, options);
        this.localRepository = localRepository;
    }

    @Override
    public List<Snippet> getSnippets(FileNode fileNode) {
        List<Snippet> result = new ArrayList<>();

        Map<FileNode, Model> models = parseModel(fileNode, null);
        models.forEach((key, value) ->
            getDependencies(value).forEach(s -> {
                s.setFromFile(key);
                result.add(s);
            })
        );

        return result;
    }

    /**
     * Iterates on every modules defined in the pom file.
     * This method is calling getModel() to read the file and determine if it's
     * producing an artifact or pointing sub folder which is also a module.
     * @param fileNode
     * @param parent
     * @return a map with one or several entries of FileNode (POM files) linked
     *         to Maven Model (parsed from XML)
     */
    private Map<FileNode, Model> parseModel(FileNode fileNode, Model parent) {
        Map<FileNode, Model> result = new HashMap<>();

        Model model = getModel(getBomFolder()+fileNode.getPath(), fileNode, parent);
        if (model != null) {
            // An aggregator ("pom" packaging) produces no snippets itself. Each of its modules is
            // resolved against the file tree and parsed with this model as its parent.
            if (model.getPackaging().equals("pom")) {
                for (String module : model.getModules()) {
                    module = replaceVariables(module, model, getPomProperties(model));
                    // A module may name a folder, a folder with a trailing slash, or an explicit
                    // xml file. "core" and "core/" both become "core/pom.xml".
                    module = module + (module.endsWith(".xml") ? "" : module.endsWith("/") ? "pom.xml" : "/pom.xml");
                    String[] subs = module.split("/");
                    FileNode currentNode = fileNode.getParent();
                    // Walks the FileNode tree from the aggregator's folder. Empty segments from a
                    // leading slash are looked up as names and fail with "module url not found".
                    for (String sub : subs) {
                        if (!sub.equals(".") && !sub.equals("/")) {
                            if (sub.equals("..")) {
                                // A ".." past the tree root is rejected rather than leaving the
                                // tree.
                                currentNode = currentNode.getParent();
                                if (currentNode == null) {
                                    throw new IllegalStateException("submodule defined outside of bom folder");
                                }
                            } else {
                                currentNode = currentNode.getChildren().stream()
                                    .filter(f -> f.getName().equals(sub))
                                    .findFirst()
                                    .orElseThrow(Suppliers.illegalState("module url not found " + sub));
                            }
                        }
                    }

                    result.putAll(parseModel(currentNode, model));
                }
            } else {
                result.put(fileNode, model);
            }
        }

        return result;
    }

    private Model getModel(String pomFileUrl, FileNode currentNode, Model parent) {
        Model model = readModel(pomFileUrl);

        if (model != null) {
            Map<String, String> props = getPomProperties(model);
            // A parent is looked up only when the caller passed none, so a module inside an
            // aggregator inherits from that aggregator, not from its declared parent.
            if (parent == null && model.getParent() != null) {
                String parentUrl = getParentFileUrl(model, currentNode, props);
                if (parentUrl != null) {
                    // Recursion stops at a parent that cannot be located. A parent chain that
                    // loops back on itself would recurse without end.
                    parent = getModel(parentUrl, currentNode, null);
                }
            }

            if (parent != null) {
                // the child model is updated in place
                mergeInto(model, parent);
                // new effective properties should be in place
                props = getPomProperties(model);
            }

            if (model.getDependencyManagement() != null
                    && !model.getDependencyManagement().getDependencies().isEmpty()) {
                List<Dependency> importedDependencies = model.getDependencyManagement().getDependencies().stream()
                    .filter(d -> d.getScope() != null && d.getType() != null &&
                            d.getScope().equals("import") && d.getType().equals("pom"))
                    .collect(Collectors.toList());

                for (Dependency d : importedDependencies) {
                    String depGroupId = replaceVariables(d.getGroupId(), model, props).replace('.', '/');
                    String depArtifactId = replaceVariables(d.getArtifactId(), model, props);
                    String depVersion = replaceVariables(d.getVersion(), model, props);

                    // Imported BOMs are resolved only from the local repository and only when
                    // external lookups are allowed. Otherwise their managed versions stay unknown.
                    if (getOptions().isAllowExternal() && StringUtils.isNotBlank(localRepository)) {
                        String pomDepFile = Paths.get(localRepository, depGroupId + "/" + depArtifactId + "/" + depVersion + "/" + depArtifactId + "-" + depVersion + ".pom").toString();
                        Model depModel = getModel(pomDepFile, currentNode, null);

                        if (depModel != null) {
                            // BOM properties never overwrite same-named properties of this model.
                            depModel.getProperties().forEach(model.getProperties()::putIfAbsent);
                            if (depModel.getDependencyManagement() != null) {
                                int pos = 0;
                                for (Dependency subDep : depModel.getDependencyManagement().getDependencies()) {
                                    // BOM-managed entries are inserted before the model's own, and
                                    // getDependencies keeps the last put per name, so a local entry
                                    // overrides a BOM one.
                                    model.getDependencyManagement().getDependencies().add(pos++, subDep);
                                }
                            }
                        }
                    }
                }
            }
        }

        return model;
    }

    /**
     * Reads a pom file from the path.
     * @param pomFileUrl
     * @return null if the Maven Model parsing fails.
     */
    private Model readModel(String pomFileUrl) {
        MavenXpp3Reader reader = new MavenXpp3Reader();
        Model model = null;

        try {
            File pomFile = new File(pomFileUrl);
            try (FileReader fileReader = new FileReader(pomFile)) {
                model = reader.read(fileReader);
            }
        } catch (Exception e) {
        }

        return model;
    }

    /**
     * Gets the expected file path of the pom's parent. Returns null if the
     * parent file couldn't be found.
     * @param fromModel
     * @param fromNode
     * @param props
     * @return expected file path of the pom's parent
     */
    private String getParentFileUrl(Model fromModel, FileNode fromNode, Map<String, String> props) {
        String parentGroupId = replaceVariables(fromModel.getParent().getGroupId(), fromModel, props).replace('.', '/');
        String parentArtifactId = replaceVariables(fromModel.getParent().getArtifactId(), fromModel, props);
        String parentVersion = replaceVariables(fromModel.getParent().getVersion(), fromModel, props);
        if (fromNode != null) {
            // relativePath is joined as given, with no separator inserted. It is accepted only if
            // the pom found there has the expected groupId and artifactId; the version is not
            // compared.
            String parentPomUrl = getBomFolder() + fromNode.getParent().getPath() + fromModel.getParent().getRelativePath();
            // Paths escaping the bom folder are allowed only when external access is enabled.
            if (!isInsideBomFolder(parentPomUrl) && !getOptions().isAllowExternal()) {
                parentPomUrl = null;
            }

            if (parentPomUrl != null) {
                Model model = readModel(parentPomUrl);

                // parentGroupId uses '/' separators, so compare in the same form
                if (model != null && model.getGroupId() != null
                        && model.getGroupId().replace('.', '/').equals(parentGroupId)
                        && model.getArtifactId().equals(parentArtifactId)) {
                    return parentPomUrl;
                }
            }
        }

        // Falls back to the standard local-repository layout, for example
        // "org/foo/bar/1.0/bar-1.0.pom".
        if (getOptions().isAllowExternal() && StringUtils.isNotBlank(localRepository)) {
            String parentPomUrl = Paths.get(localRepository, parentGroupId + "/" + parentArtifactId + "/" + parentVersion + "/" + parentArtifactId + "-" + parentVersion + ".pom").toString();
            if (new File(parentPomUrl).isFile()) {
                return parentPomUrl;
            }
        }

        return null;
    }

    private boolean isInsideBomFolder(String path) {
        try {
            // Both paths are normalized so that ".." segments cannot make a path outside the
            // folder look like a prefix match.
            Path base = Paths.get(getBomFolder()).toAbsolutePath().normalize();
            return Paths.get(path).toAbsolutePath().normalize().startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * {@code merge} parameter is hardcoded to false.
     * The values of {@code parent} are merged into {@code current}.
     * @param current
     * @param parent
     */
    private void mergeInto(Model current, Model parent) {
        ModelMerger merger = new ModelMerger();
        // Modules are not inherited from the parent.
        List<String> modules = new ArrayList<>(current.getModules());
        // Passing false means values already set in the child are not overwritten by the parent.
        merger.merge(current, parent, false, null);
        current.setModules(modules);
    }

    /**
     * Builds a map with the property defined by the pom and its parents.
     * The map handles all the variable defined inside the values of these
     * properties.
     * WARNING: this method doesn't return properties from all POM sources (parent,
     * dependencyManagement).
     * WARNING (2): only iterates over the property of the specified Model,
     * it doesn't call getter/setter of Model objects associated properties like
     * parent and dependencies.
     * @param model
     * @return a Map with string couple.
     */
    private Map<String, String> getPomProperties(Model model) {
        HashMap<String, String> vars = new HashMap<>();
        // Assumes every property key and value is a String. Any other type raises
        // ClassCastException.
        model.getProperties().forEach((k, v) -> vars.put((String) k, (String) v));

        int hashCode;
        // Expands nested references until a pass changes nothing. For example a=${b}, b=1 becomes
        // a=1. Unknown keys become "", so every pass removes at least one placeholder, and a
        // self-referencing property is the only way to loop.
        do {
            hashCode = vars.hashCode();
            vars.keySet().stream()
                .filter(k -> vars.get(k).contains("$"))
                .forEach(k -> vars.put(k, replaceVariables(vars.get(k), model, vars)));
        } while (vars.hashCode() != hashCode);

        return vars;
    }

    /**
     * Replaces all variables in the input string with the values found in
     * props and in the model.
     * @param input
     * @param model
     * @param props
     * @return input string with replaced variables
     */
    private String replaceVariables(String input, Model model, Map<String, String> props) {
        String result = input;

        if (result != null && result.contains("$")) {
            String replacement;
            Matcher varMatcher = varPattern.matcher(input);
            while (varMatcher.find()) {
                String key = varMatcher.group(1);
                // Pom properties take precedence over the built-in project.* values.
                replacement = props.get(key);

                if (replacement == null) {
                    if (key.startsWith("project.") || key.startsWith("version") || key.startsWith("pom")) {
                        switch (key) {
                        case "version":
                        case "project.version":
                        case "pom.version":
                            replacement = model.getVersion();
                            break;
                        case "project.artifactId":
                            replacement = model.getArtifactId();
                            break;
                        case "project.groupId":
                            replacement = model.getGroupId();
                            break;
                        case "project.name":
                        case "pom.name":
                            replacement = model.getName();
                            break;
                        case "project.organization.name":
                            replacement = model.getOrganization() != null ? model.getOrganization().getName() : null;
                            break;
                        }
                    }

                    // just in case
                    if (replacement == null) {
                        replacement = "";
                    }
                }

                // This replaces every occurrence of the placeholder, and later matches of the same
                // placeholder are then no-ops.
                result = result.replace(varMatcher.group(0), replacement);
            }
        }

        return result;
    }

    /**
     * Reads the {@code dependencies} section of the POM model passed as input.
     * It does so after calling the model's getters in order to resolve the
     * possible property placeholders.
     * Also reads the {@code dependencies} of the {@code profiles} which are
     * active by default.
     *
     * @param model
     * @return Set of {@link Snippet}
     */
    private Set<Snippet> getDependencies(Model model) {
        Set<Snippet> result = new HashSet<>();
        Map<String, String> properties = getPomProperties(model);
        Map<String, String> managedDependencies = new HashMap<>();

        if (model.getDependencyManagement() != null) {
            // Last entry wins for duplicate groupId:artifactId keys.
            model.getDependencyManagement().getDependencies().forEach(dependency -> {
                String name = replaceVariables(dependency.getGroupId() + ":" + dependency.getArtifactId(),
                        model, properties);
                String version = replaceVariables(dependency.getVersion(), model, properties);
                managedDependencies.put(name, version);
            });
        }

        model.getDependencies().forEach(dependency ->
                result.add(createDependency(dependency, managedDependencies, model, properties))
        );

        model.getProfiles().stream()
                .filter(p -> p.getActivation() != null && p.getActivation().isActiveByDefault())
                .forEach(p -> p.getDependencies().forEach(dependency ->
                                result.add(createDependency(dependency, managedDependencies, model, properties))
                        )
                );

        return result;
    }

    private Snippet createDependency(Dependency dependency, Map<String, String> managedDependencies,
                                    Model model, Map<String, String> properties) {
        String name = replaceVariables(dependency.getGroupId() + ":" + dependency.getArtifactId(),
                model,
                properties);
        String version = replaceVariables(dependency.getVersion(), model, properties);
        // A managed version fills in only when the dependency declares no version at all.
        if (version == null && managedDependencies.containsKey(name)) {
            version = managedDependencies.get(name);
        }

        return Snippet.builder()
                .name(name)
                .scaProject(name)
                .scaVersion(version)
                .build();
    }
}
