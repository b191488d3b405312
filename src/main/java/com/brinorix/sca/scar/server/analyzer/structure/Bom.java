/*
 * Holds one analysis result: identifying strings, a root FileNode tree, the categories that own
 * components, and project-wide vulnerabilities. With @Builder.Default, builder-made objects still
 * start with empty lists and -1 timestamps.
 */
package com.brinorix.sca.scar.server.analyzer.structure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@Getter
@Setter
@Builder
@ToString
@EqualsAndHashCode
@FieldDefaults(level = AccessLevel.PRIVATE)
public class Bom {

    /**
     * The builder cannot set this final initialized field, so each instance draws its own random
     * UUID. Because equals includes it, two separately built Boms with identical content compare
     * unequal in practice.
     */
    final UUID uuid = UUID.randomUUID();
    String product;
    String project;
    String version;
    @Builder.Default
    long creationTimestamp = -1;
    @Builder.Default
    long updateTimestamp = -1;
    String licensePolicy;
    String sourcePath;
    String localSourcePath;
    FileNode rootNode;
    long numberOfFiles;
    @Builder.Default
    List<Category> categories = new ArrayList<>();
    @Builder.Default
    List<Vulnerability> vulnerabilities = new ArrayList<>();

    /**
     * Blanks the name and drops the parent so the given node acts as the tree root; a null
     * argument fails at the first setName call.
     */
    public void setRootNode(final FileNode rootNode) {
        this.rootNode = rootNode;
        this.rootNode.setName("");
        this.rootNode.setParent(null);
    }

    /**
     * Throws IllegalStateException when no category has the type; if several match, findAny
     * decides which one is returned.
     */
    public Category getCategory(final DefaultCategory type) {
        return categories
                .stream()
                .filter(c -> c.getType().equals(type))
                .findAny()
                .orElseThrow(IllegalStateException::new);
    }

    public void addCategory(final Category category) {
        getCategories().add(category);
    }

    public List<Component> getComponentsFromSource(final BomSource source) {
        return categories
                .stream()
                .map(Category::getComponents)
                .flatMap(Collection::stream)
                .filter(c -> c.getSource().equals(source))
                .collect(Collectors.toList());
    }

    public void addVulnerability(final Vulnerability vulnerability) {
        getVulnerabilities().add(vulnerability);
    }
}
