/*
 * Extracts package references from a .NET project file with a csproj, fsproj or vbproj extension.
 * hasProjFileExtension decides whether a file name qualifies. parseProjFileModel reads the XML
 * through FileUtils, walks every PackageReference element and adds an include and version pair to
 * a new model. A version comes either from the Version attribute or from text embedded in the
 * Include value, which the parser splits apart.
 */
package com.brinorix.sca.scar.server.analyzer.tools.processors.nugetprocessor.model;

import com.brinorix.sca.scar.server.analyzer.tools.processors.nugetprocessor.util.FileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProjFileModel {

    public static final String PROJ_FILE_EXTENSIONS[] = {".csproj", ".fsproj", ".vbproj"};
    private static final String PACKAGE_REFERENCE_TAG = "PackageReference";
    private static final String INCLUDE_ATTRIBUTE = "Include";
    private static final String VERSION_ATTRIBUTE = "Version";
    /**
     * Marker that finds a version written inside the Include value, as in an assembly-style name.
     */
    private static final String INCLUDE_VERSION_ATTRIBUTE = "Version=";
    private List<PackageReference> packageReferences;

    public ProjFileModel() {
        this.setPackageReferences(new ArrayList<>());
    }

    /**
     * Uses contains rather than an end-of-name match, so a name such as app.csproj.user also
     * qualifies.
     */
    public static boolean hasProjFileExtension(String name) {
        for (String extension : PROJ_FILE_EXTENSIONS) {
            if (name.contains(extension)) {
                return true;
            }
        }
        return false;
    }

    public void addPackageReference(String include, String version) {
        packageReferences.add(new PackageReference(include, version));
    }

    public List<PackageReference> getPackageReferences() {
        return packageReferences;
    }

    public void setPackageReferences(List<PackageReference> packageReferences) {
        this.packageReferences = packageReferences;
    }

    /**
     * No existence check is done first, so the case-insensitive lookup in FileUtils can find the
     * file. A parsed document with no PackageReference elements still returns a present, empty
     * model; only an unreadable file returns empty.
     */
    public static Optional<ProjFileModel> parseProjFileModel(String projFileUrl) {

        ProjFileModel projFileModel = new ProjFileModel();

        Optional<Document> document = FileUtils.readXmlFileWithIgnoreCase(projFileUrl);
        if (document.isPresent()) {
            NodeList references = document.get().getElementsByTagName(PACKAGE_REFERENCE_TAG);

            if (references.getLength() > 0) {
                for (int i = 0; i < references.getLength(); i++) {
                    Node refNode = references.item(i);
                    org.w3c.dom.Element refElement = (org.w3c.dom.Element) refNode;
                    String include = refElement.getAttribute(INCLUDE_ATTRIBUTE);
                    String version = refElement.getAttribute(VERSION_ATTRIBUTE);
                    // Example: Include="Foo, Version=1.2.3, Culture=neutral" splits on the marker
                    // into "Foo, " and "1.2.3, Culture=neutral". Commas are stripped and the name
                    // is trimmed to Foo. With no Version attribute, the text before the next comma
                    // gives 1.2.3. An explicit Version attribute takes precedence over the
                    // embedded one.
                    if (include.contains(INCLUDE_VERSION_ATTRIBUTE)) {
                        String[] splitInclude = include.split(INCLUDE_VERSION_ATTRIBUTE);
                        include = splitInclude[0].replace(",", "").trim();
                        if (StringUtils.isEmpty(version)) {
                            if (splitInclude[1].contains(",")) {
                                version = splitInclude[1].trim().split(",")[0];
                            } else {
                                version = splitInclude[1].trim();
                            }
                        }
                    }
                    projFileModel.addPackageReference(include, version);
                }
            }
            return Optional.of(projFileModel);
        }
        return Optional.empty();
    }

    public static class PackageReference {

        private String include;
        private String version;

        public PackageReference(String include, String version) {
            this.include = include;
            this.version = version;
        }

        public void setInclude(String include) {
            this.include = include;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getInclude() {
            return include;
        }

        public String getVersion() {
            return version;
        }
    }

}
