package com.brinorix.sca.scar.server.component.handler;

import com.brinorix.sca.scar.server.bom.domain.BomComponentVertex;
import com.brinorix.sca.scar.server.bom.domain.FileVertex;
import com.brinorix.sca.scar.server.component.domain.ComponentVertex;
import com.brinorix.sca.scar.server.license.domain.LicenseVertex;
import com.brinorix.sca.scar.server.util.Opt;
import com.brinorix.sca.scar.server.util.StreamUtils;
import com.brinorix.sca.scar.server.vulnerability.domain.VulnerabilityVertex;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers for the merge and split operations on components.
 */
public final class OperationHandler {

    /**
     * Group key of the files that have no value for the split criterion.
     */
    public static final String NONE = "none";

    /**
     * Splits by file extension (text after the last dot of the name).
     */
    public static final Function<FileVertex, String> extensionMapper = f -> Opt.ofBlankString(StringUtils.substringAfterLast(f.getName(), "."))
            .map(String::toLowerCase)
            .orElse(NONE);

    /**
     * Splits by set of licenses, e.g. "Apache-2.0, MIT".
     */
    public static final Function<FileVertex, String> licenseMapper = f -> Opt.ofBlankString(f.getLicenses().stream()
                    .map(LicenseVertex::getSpdxId)
                    .filter(Objects::nonNull)
                    .distinct()
                    .sorted()
                    .collect(Collectors.joining(", ")))
            .orElse(NONE);

    /**
     * Splits by folder.
     */
    public static final Function<FileVertex, String> pathMapper = f -> Opt.ofBlankString(f.getPath()).orElse(NONE);

    /**
     * Splits by file version.
     */
    public static final Function<FileVertex, String> versionMapper = f -> Opt.ofBlankString(f.getVersion()).orElse(NONE);

    private OperationHandler() {
        throw new AssertionError();
    }

    /**
     * Names are joined in list order; an empty list gives "Merged from: " alone.
     */
    public static String createMergeComment(List<ComponentVertex> components) {
        return "Merged from: " + components.stream().map(ComponentVertex::getName).collect(Collectors.joining(", "));
    }

    public static String createSplitComment(ComponentVertex component) {
        return "Split from: " + component.getName();
    }

    public static <T> Predicate<T> distinct(Function<? super T, ?> extractor) {
        return StreamUtils.distinctByKey(extractor);
    }

    /**
     * The value shared by every component, or the default when they differ.
     */
    public static <T> T getUniqueOrDefault(List<ComponentVertex> components, Function<ComponentVertex, T> getter, T defaultValue) {
        final List<T> values = components.stream().map(getter).distinct().collect(Collectors.toList());
        // An empty list, differing values or one shared null value all give the default.
        return values.size() == 1 && values.get(0) != null ? values.get(0) : defaultValue;
    }

    public static Set<String> mergeSets(List<ComponentVertex> components, Function<ComponentVertex, Set<String>> getter) {
        // LinkedHashSet keeps the first-seen order across components; null sets are skipped.
        return components.stream().map(getter).filter(Objects::nonNull).flatMap(Collection::stream)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public static List<String> mergeLists(List<ComponentVertex> components, Function<ComponentVertex, List<String>> getter) {
        // Same as mergeSets but as a list: the first occurrence of each value wins and order is
        // kept.
        return components.stream().map(getter).filter(Objects::nonNull).flatMap(Collection::stream)
                .distinct().collect(Collectors.toList());
    }

    /**
     * The distinct copyrights of the components, one per line.
     */
    public static String mergeCopyright(List<ComponentVertex> components) {
        return components.stream().map(ComponentVertex::getCopyright).filter(StringUtils::isNotBlank)
                .distinct().collect(Collectors.joining("\n"));
    }

    /**
     * The components must be BOM components (loaded with their licenses).
     */
    public static List<LicenseVertex> mergeLicenses(List<ComponentVertex> components) {
        return components.stream().map(BomComponentVertex.class::cast)
                .flatMap(c -> c.getLicenses().stream())
                .filter(distinct(LicenseVertex::getSpdxId))
                .collect(Collectors.toList());
    }

    /**
     * The components must be BOM components (loaded with their vulnerabilities).
     */
    public static List<VulnerabilityVertex> mergeVulnerabilities(List<ComponentVertex> components) {
        // The first vulnerability seen for each getVId is kept; later duplicates from other
        // components are dropped.
        return components.stream().map(BomComponentVertex.class::cast)
                .flatMap(c -> c.getVulnerabilities().stream())
                .filter(distinct(VulnerabilityVertex::getVId))
                .collect(Collectors.toList());
    }

    /**
     * The deepest folder shared by the files, "/" when they share none.
     */
    public static String recomputePath(Collection<FileVertex> files) {
        // An empty collection gives an empty prefix, hence "/".
        final String common = StringUtils.getCommonPrefix(files.stream().map(FileVertex::getPath).toArray(String[]::new));
        // Cut after the last '/' so no partial name is kept: "/src/lib/" and "/src/libs/" share
        // "/src/lib", which becomes "/src/".
        return Opt.ofBlankString(common.substring(0, common.lastIndexOf('/') + 1)).orElse("/");
    }
}
