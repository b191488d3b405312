/*
 * Reads the dependencies object of a project.json file into name and version pairs.
 * parseProjectJsonModel parses the file with Jackson, iterates the object's fields in document
 * order and adds one Dependency per field. The model is returned only when the file exists,
 * parses, and has a top-level dependencies key.
 */
package com.brinorix.sca.scar.server.analyzer.tools.processors.nugetprocessor.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ProjectJsonModel {

    public static final String X_PROJ_FILE_EXTENSION = ".xproj";
    public static final String PACKAGES_FILE_NAME = "project.json";
    private static final String DEPENDENCIES_ATTRIBUTE = "dependencies";

    private List<Dependency> dependencies;

    public ProjectJsonModel() {
        dependencies = new ArrayList<>();
    }

    public void addPackage(String name, String version) {
        dependencies.add(new Dependency(name, version));
    }

    public static Optional<ProjectJsonModel> parseProjectJsonModel(String projectJsonFileUrl) {

        ProjectJsonModel pjModel = new ProjectJsonModel();

        try {
            File inputFile = new File(projectJsonFileUrl);
            if (inputFile.exists()) {
                // getJsonMapper builds a new ObjectMapper on every call. get returns null when the
                // top-level key is absent, and that case falls through to an empty result.
                JsonNode dependencies = getJsonMapper().readTree(new File(projectJsonFileUrl)).get(DEPENDENCIES_ATTRIBUTE);
                if (dependencies != null) {
                    Iterator<Map.Entry<String, JsonNode>> it = dependencies.fields();
                    while (it.hasNext()) {
                        Map.Entry<String, JsonNode> elt = it.next();
                        String name = elt.getKey();
                        // asText gives the text of a string value such as "1.0.0". For an object
                        // value, as in "Foo": {"version": "1.0.0"}, it gives an empty string, so
                        // such entries get an empty version.
                        String version = elt.getValue().asText();
                        pjModel.addPackage(name, version);
                    }
                    return Optional.of(pjModel);
                }
            }
        } catch (IOException e) {
            return Optional.empty();
        }
        return Optional.empty();
    }

    private static ObjectMapper getJsonMapper() {
        return new ObjectMapper();
    }

    public List<Dependency> getDependencies() {
        return dependencies;
    }

    public void setDependencies(List<Dependency> packages) {
        this.dependencies = packages;
    }

    public static class Dependency {
        private String name;
        private String version;

        public Dependency(String name, String version) {
            this.name = name;
            this.version = version;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }
    }

}
