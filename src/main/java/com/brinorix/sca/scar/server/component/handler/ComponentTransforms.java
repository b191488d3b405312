/*
 * Turns component vertices into view models and dependency records into DependencyView. Every
 * public vertex mapping builds a bare view with id, encoded id and name through a create overload,
 * then the private from copies the vertex's scalar and collection properties onto it. Licenses and
 * vulnerabilities are added last, and only when the vertex is a BomComponentVertex; compliance
 * levels come from the caller's map or an empty one. The FullComponentView variants rely on from
 * and addLicensesAndVulnerabilities returning the very view they received.
 */
package com.brinorix.sca.scar.server.component.handler;

import com.brinorix.sca.scar.server.bom.domain.BomComponentVertex;
import com.brinorix.sca.scar.server.bom.model.BomView;
import com.brinorix.sca.scar.server.component.domain.ComponentVertex;
import com.brinorix.sca.scar.server.component.model.ComponentVersionView;
import com.brinorix.sca.scar.server.component.model.ComponentView;
import com.brinorix.sca.scar.server.component.model.DependencyView;
import com.brinorix.sca.scar.server.component.model.FullComponentView;
import com.brinorix.sca.scar.server.kpi.model.CounterView;
import com.brinorix.sca.scar.server.license.domain.ComplianceLevel;
import com.brinorix.sca.scar.server.license.transformer.LicenseTransformer;
import com.brinorix.sca.scar.server.sam.domain.data.ScaDependency;
import com.brinorix.sca.scar.server.sam.domain.data.ScaDependencyVersion;
import com.brinorix.sca.scar.server.util.VertexUtils;
import com.brinorix.sca.scar.server.vulnerability.transformer.VulnerabilityTransformer;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public final class ComponentTransforms {

    /**
     * The vertex type is already BomComponentVertex here, so licenses and vulnerabilities are
     * added without an instanceof check.
     */
    public static ComponentView from(BomComponentVertex vertex, String bomId, Map<String, ComplianceLevel> complianceLevelMap) {
        // Properties are copied first; licenses and vulnerabilities are appended to the same view
        // afterwards.
        final ComponentView cv = ComponentTransforms.from(vertex, create(vertex, bomId));
        vertex.getLicenses()
                .stream()
                .map(lv -> LicenseTransformer.fromLight(lv, complianceLevelMap))
                .forEach(cv::addLicense);
        vertex.getVulnerabilities()
                .stream()
                .map(VulnerabilityTransformer::fromLight)
                .forEach(cv::addVulnerability);
        return cv;
    }

    public static ComponentView from(ComponentVertex vertex) {
        final ComponentView cv = ComponentTransforms.from(vertex, create(vertex));
        // No compliance map is available, so an empty one is passed; a vertex that is a
        // BomComponentVertex at runtime still gets its licenses.
        return addLicensesAndVulnerabilities(cv, vertex, new HashMap<>());
    }

    public static FullComponentView from(ComponentVertex vertex, BomView bomView) {
        // Delegates with an empty compliance-level map.
        return ComponentTransforms.from(vertex, bomView, new HashMap<>());
    }

    public static FullComponentView from(ComponentVertex vertex, BomView bomView, Map<String, ComplianceLevel> complianceLevelMap) {
        // The cast holds because from returns the same object that create(vertex, bomView) built
        // as a FullComponentView; the same holds for the second cast.
        final FullComponentView fcv = (FullComponentView) ComponentTransforms.from(vertex, create(vertex, bomView));
        return (FullComponentView) addLicensesAndVulnerabilities(fcv, vertex, complianceLevelMap);
    }

    /**
     * A null dependency yields an empty DependencyView rather than null.
     */
    public static DependencyView to(ScaDependency scaDependency) {
        final DependencyView dependencyView = new DependencyView();

        Optional.ofNullable(scaDependency)
                .ifPresent(dependency -> {
                    dependencyView.setName(dependency.getProjectName());
                    dependencyView.setOptional(dependency.isOptional());
                    dependencyView.setType(dependency.getType());
                    // The version is the name of the first matching version the stream yields;
                    // with no matches it falls back to the semver expression, e.g. an empty list
                    // and "^1.2" give "^1.2".
                    dependencyView.setVersion(dependency.getMatchingVersions()
                            .stream()
                            .findFirst()
                            .map(ScaDependencyVersion::getName)
                            .orElseGet(dependency::getSemverExpression)
                    );
                });

        return dependencyView;
    }

    /**
     * Blocks instantiation, even through reflection, since only static methods are meant to be
     * used.
     */
    private ComponentTransforms() {
        throw new AssertionError();
    }

    private static ComponentView addLicensesAndVulnerabilities(ComponentView cv, ComponentVertex vertex, Map<String, ComplianceLevel> complianceLevelMap) {
        // A plain ComponentVertex fails the filter, so its view gets no licenses.
        Optional.of(vertex)
                .filter(BomComponentVertex.class::isInstance)
                .map(BomComponentVertex.class::cast)
                .map(BomComponentVertex::getLicenses)
                .ifPresent(ll -> ll.stream()
                        .map(lv -> LicenseTransformer.fromLight(lv, complianceLevelMap))
                        .forEach(cv::addLicense)
                );

        // Same filter as above; only BomComponentVertex instances contribute vulnerabilities.
        Optional.of(vertex)
                .filter(BomComponentVertex.class::isInstance)
                .map(BomComponentVertex.class::cast)
                .map(BomComponentVertex::getVulnerabilities)
                .ifPresent(lv -> lv.stream()
                        .map(VulnerabilityTransformer::fromLight)
                        .forEach(cv::addVulnerability)
                );
        return cv;
    }

    private static ComponentView from(ComponentVertex vertex, ComponentView cv) {
        final Optional<ComponentVertex> oVertex = Optional.ofNullable(vertex);
        // Acts only as a null check, throwing before any field is read; the returned value is
        // discarded.
        oVertex.orElseThrow(IllegalArgumentException::new);

        // If a getter returns null, map yields empty and the view's field stays untouched.
        oVertex.map(ComponentVertex::getSource).ifPresent(cv::setSource);
        oVertex.map(ComponentVertex::getScaId).ifPresent(cv::setScaId);
        oVertex.map(ComponentVertex::getCategory).ifPresent(cv::setCategory);
        // Collections are added element by element through the view's add methods.
        vertex.getVersions().forEach(cv::addVersion);
        vertex.getReferences().forEach(cv::addReference);
        // Each map entry becomes one ComponentVersionView, in the map's iteration order.
        cv.setAllVersions(vertex.getAllVersions()
                .entrySet()
                .stream()
                .map(e -> ComponentVersionView.newInstance(e.getKey(), e.getValue()))
                .collect(Collectors.toList()));
        // Both counts default to 0 when not stored, so the counter is always built.
        cv.setCounter(CounterView.builder().files(vertex.countFiles()).snippets(vertex.countSnippets()).build());
        vertex.getTopics().forEach(cv::addTopic);
        vertex.getLanguages().forEach(cv::addLanguage);
        // lastVersion on the vertex maps to latestVersion on the view, and repoType to
        // repositoryType.
        oVertex.map(ComponentVertex::getLastVersion).ifPresent(cv::setLatestVersion);
        oVertex.map(ComponentVertex::getPath).ifPresent(cv::setPath);
        oVertex.map(ComponentVertex::getRepository).ifPresent(cv::setRepository);
        oVertex.map(ComponentVertex::getRepoType).ifPresent(cv::setRepositoryType);
        oVertex.map(ComponentVertex::getDescription).ifPresent(cv::setDescription);
        oVertex.map(ComponentVertex::getComments).ifPresent(cv::setComments);
        oVertex.map(ComponentVertex::getUpToDate).ifPresent(cv::setUpToDate);
        oVertex.map(ComponentVertex::isModified).ifPresent(cv::setModified);
        oVertex.map(ComponentVertex::getCopyright).ifPresent(cv::setCopyright);

        return cv;
    }

    private static ComponentView create(ComponentVertex componentVertex) {
        // The encoded id from VertexUtils is passed alongside the raw vertex id.
        return new ComponentView(componentVertex.getId(), VertexUtils.encodeId(componentVertex), componentVertex.getName());
    }

    private static ComponentView create(ComponentVertex componentVertex, String bomId) {
        return new ComponentView(componentVertex.getId(), VertexUtils.encodeId(componentVertex), componentVertex.getName(), bomId);
    }

    private static FullComponentView create(ComponentVertex componentVertex, BomView bomView) {
        return new FullComponentView(componentVertex.getId(), VertexUtils.encodeId(componentVertex), componentVertex.getName(), bomView);
    }
}
