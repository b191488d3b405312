/*
 * Holds the id and version pairs read from a packages.config XML file. parsePackagesConfigModel
 * builds a new model, reads the file through FileUtils and adds one Package per package element,
 * then wraps the model in an Optional. Package is a plain mutable pair, and the list is exposed
 * directly through the getter and setter.
 */
package com.brinorix.sca.scar.server.analyzer.tools.processors.nugetprocessor.model;

import com.brinorix.sca.scar.server.analyzer.tools.processors.nugetprocessor.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PackagesConfigModel {

    public static final String PACKAGES_FILE_NAME = "packages.config";
    public static final String PACKAGE_TAG = "package";
    public static final String ID_ATTRIBUTE = "id";
    public static final String VERSION_ATTRIBUTE = "version";

    private List<Package> packages;

    public PackagesConfigModel() {
        packages = new ArrayList<>();
    }

    public void addPackage(String include, String version) {
        packages.add(new Package(include, version));
    }

    public List<Package> getPackages() {
        return packages;
    }

    public void setPackages(List<Package> packages) {
        this.packages = packages;
    }

    /**
     * The path must exist exactly as given before the XML is read, so a file that exists only
     * under another letter case gives an empty result here. A parsed document with no package
     * elements still yields a present model with an empty list; a missing or unparseable file
     * yields empty.
     */
    public static Optional<PackagesConfigModel> parsePackagesConfigModel(String packagesConfigFileUrl) {

        PackagesConfigModel pcModel = new PackagesConfigModel();

        File inputFile = new File(packagesConfigFileUrl);
        if (inputFile.exists()) {
            Optional<Document> document = FileUtils.readXmlFileWithIgnoreCase(packagesConfigFileUrl);
            if (document.isPresent()) {
                NodeList references = document.get().getElementsByTagName(PACKAGE_TAG);
                for (int i = 0; i < references.getLength(); i++) {
                    Node packageNode = references.item(i);
                    // getElementsByTagName returns only elements, so the cast holds; it searches
                    // the whole tree and matches the tag name case-sensitively.
                    org.w3c.dom.Element eElement = (org.w3c.dom.Element) packageNode;
                    // getAttribute returns an empty string rather than null when the attribute is
                    // absent, so id or version may be empty.
                    String id = eElement.getAttribute(ID_ATTRIBUTE);
                    String version = eElement.getAttribute(VERSION_ATTRIBUTE);
                    pcModel.addPackage(id, version);
                }
                return Optional.of(pcModel);
            }
        }
        return Optional.empty();
    }

    public static class Package {

        private String id;
        private String version;

        public Package(String id, String version) {
            this.id = id;
            this.version = version;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getId() {
            return id;
        }

        public String getVersion() {
            return version;
        }
    }

}
