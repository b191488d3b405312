package com.brinorix.sca.scar.server.cyclonedx.exporter;

import com.brinorix.sca.scar.server.component.model.ComponentVersionView;
import com.brinorix.sca.scar.server.component.model.ComponentView;
import com.brinorix.sca.scar.server.cyclonedx.domain.CdxLibraryProperty;
import com.brinorix.sca.scar.server.cyclonedx.utils.CdxPropertyUtils;
import com.brinorix.sca.scar.server.kpi.model.CounterView;
import com.brinorix.sca.scar.server.util.Fields;
import com.brinorix.sca.scar.server.util.Opt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.cyclonedx.model.Component;
import org.cyclonedx.model.ExternalReference;
import org.jetbrains.annotations.NotNull;

/**
 * Exports the contents of a {@link ComponentView} into the type {@link Component.Type#LIBRARY} of
 * the CycloneDX specifications.
 */
public class CdxLibraryExporter {

    /**
     * Shared separator for every joined list: versions, all versions, languages and topics.
     */
    private static final String SEPARATOR = ", ";

    private final CdxLicenseExporter cdxLicenseExporter;

    /**
     * Extracts a CycloneDX component of type {@link Component.Type#LIBRARY LIBRARY}.
     *
     * @param component The component to pack into a CycloneDX library.
     * @param isFullExport if true, the {@link CdxLibraryProperty} properties are added; if false,
     *                     only the basic fields are written.
     * @return The extracted component; its bom-ref is unique, to be the target of vulnerability affects.
     */
    public Component extractCdxComponent(@NotNull ComponentView component, boolean isFullExport) {
        Component cdxComponent = new Component();
        cdxComponent.setType(Component.Type.LIBRARY);

        // A CycloneDX component has one version: several detected versions are joined.
        String version = component.getVersions().stream().sorted().collect(Collectors.joining(SEPARATOR));

        // Same triple as files: name, version when there is one, and a UUID to avoid collisions.
        cdxComponent.setBomRef(String.format("%s%s@%s",
                component.getName(),
                Opt.ofBlankString(version).map(v -> "@" + v).orElse(""),
                UUID.randomUUID()));

        // The version is the sorted join in string order, so versions 1.2 and 1.10 give "1.10,
        // 1.2". With no versions the joined value is the empty string.
        Fields.field(component.getName(), cdxComponent::setName);
        Fields.field(version, cdxComponent::setVersion);
        Fields.field(component.getDescription(), cdxComponent::setDescription);
        Fields.field(component.getCopyright(), cdxComponent::setCopyright);

        // Blank references are dropped and the rest sorted, so output order does not follow the
        // source collection. Each one becomes an OTHER external reference.
        component.getReferences().stream().filter(StringUtils::isNotBlank).sorted().forEach(reference -> {
            ExternalReference externalReference = new ExternalReference();
            externalReference.setType(ExternalReference.Type.OTHER);
            externalReference.setUrl(reference);
            cdxComponent.addExternalReference(externalReference);
        });

        // The list is set before the full-export properties, so a basic export carries an empty
        // list rather than none.
        cdxComponent.setProperties(new ArrayList<>());
        if (isFullExport) {
            CdxPropertyUtils.cdxPropField(component.getCategory(), CdxLibraryProperty.CATEGORY, cdxComponent);
            CdxPropertyUtils.cdxPropField(component.getUpToDate(), CdxLibraryProperty.OBSOLESCENCE, cdxComponent);
            CdxPropertyUtils.cdxPropField(component.getScaId(), CdxLibraryProperty.SCA_ID, cdxComponent);
            CdxPropertyUtils.cdxPropField(component.getLatestVersion(), CdxLibraryProperty.LATEST_VERSION, cdxComponent);
            // All versions keep the collection's order, unlike the version field, which is sorted.
            CdxPropertyUtils.cdxPropField(allVersions(component.getAllVersions()), CdxLibraryProperty.ALL_VERSIONS, cdxComponent);
            CdxPropertyUtils.cdxPropField(component.getSource(), CdxLibraryProperty.SOURCE, cdxComponent);
            CdxPropertyUtils.cdxPropField(component.getRepository(), CdxLibraryProperty.REPOSITORY, cdxComponent);
            CdxPropertyUtils.cdxPropField(component.getRepositoryType(), CdxLibraryProperty.REPOSITORY_TYPE, cdxComponent);
            CdxPropertyUtils.cdxPropField(component.getPath(), CdxLibraryProperty.PATH, cdxComponent);
            // The file count is only written when a counter is present; the number is written as
            // text.
            Opt.ofNullable(component.getCounter()).map(CounterView::getFiles).map(Object::toString)
                    .ifPresent(count -> CdxPropertyUtils.cdxPropField(count, CdxLibraryProperty.FILE_COUNT, cdxComponent));
            // Languages and topics become one sorted, comma-separated value with blanks removed.
            CdxPropertyUtils.cdxPropField(join(component.getLanguages()), CdxLibraryProperty.LANGUAGES, cdxComponent);
            CdxPropertyUtils.cdxPropField(join(component.getTopics()), CdxLibraryProperty.TOPICS, cdxComponent);
            CdxPropertyUtils.cdxPropField(component.getDeclaredBy(), CdxLibraryProperty.DECLARED_BY, cdxComponent);
            CdxPropertyUtils.cdxPropField(component.getComments(), CdxLibraryProperty.COMMENTS, cdxComponent);
        }

        // Licenses are only set when the collection is present and not empty.
        Opt.ofEmptyCollection(component.getLicenses())
                .map(cdxLicenseExporter::extractCdxLicenses)
                .ifPresent(cdxComponent::setLicenseChoice);

        return cdxComponent;
    }

    /**
     * All known versions as "version:releaseEpochMillis" joined by ", "; a version without release
     * date is written alone.
     */
    private static String allVersions(Collection<ComponentVersionView> versions) {
        // Blank versions are skipped and order is kept. For example, 1.0 with release 1000 and 2.0
        // without release give "1.0:1000, 2.0".
        return versions.stream()
                .filter(v -> StringUtils.isNotBlank(v.getVersion()))
                .map(v -> v.getRelease() == null ? v.getVersion() : v.getVersion() + ":" + v.getRelease())
                .collect(Collectors.joining(SEPARATOR));
    }

    private static String join(Collection<String> values) {
        // Duplicates are kept, so "Java" twice gives "Java, Java".
        return values.stream().filter(StringUtils::isNotBlank).sorted().collect(Collectors.joining(SEPARATOR));
    }

    /**
     * The licence exporter is only called when the component has at least one licence.
     */
    public CdxLibraryExporter(CdxLicenseExporter cdxLicenseExporter) {
        this.cdxLicenseExporter = cdxLicenseExporter;
    }
}
