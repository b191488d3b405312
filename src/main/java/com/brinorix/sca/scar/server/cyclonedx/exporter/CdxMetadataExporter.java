package com.brinorix.sca.scar.server.cyclonedx.exporter;

import com.brinorix.sca.scar.server.cyclonedx.domain.CdxMetadataProperty;
import com.brinorix.sca.scar.server.util.Fields;
import com.brinorix.sca.scar.server.util.Opt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.cyclonedx.model.Component;
import org.cyclonedx.model.Metadata;
import org.cyclonedx.model.Property;
import org.cyclonedx.model.metadata.ToolInformation;
import org.jetbrains.annotations.NotNull;

/**
 * Exports the BOM's own data into the CycloneDX {@link Metadata}: the time of the scan, the tool,
 * the described application (product, project and version) and the SCAr properties.
 */
public class CdxMetadataExporter {

    /**
     * Written as the tool component's name in every exported metadata.
     */
    static final String TOOL_NAME = "SCAr";

    public Metadata extractMetadata(@NotNull CdxExportContext context) {
        Metadata metadata = new Metadata();
        // A null creation time leaves the timestamp unset. Otherwise the value is converted with
        // Date.from, since the model stores a Date.
        Opt.ofNullable(context.getCreated()).map(Date::from).ifPresent(metadata::setTimestamp);

        // The CycloneDX 1.5 form of the tools: a list of components.
        Component tool = new Component();
        tool.setType(Component.Type.APPLICATION);
        tool.setName(TOOL_NAME);
        Fields.field(context.getScarVersion(), tool::setVersion);
        ToolInformation toolInformation = new ToolInformation();
        // The single tool is copied into a new ArrayList, which unlike singletonList still accepts
        // further components.
        toolInformation.setComponents(new ArrayList<>(Collections.singletonList(tool)));
        metadata.setToolChoice(toolInformation);

        // The described application: the project of the product, in the BOM's version.
        Component application = new Component();
        application.setType(Component.Type.APPLICATION);
        // The product is written as the group, the project as the name and the BOM version as the
        // version. For example, product P, project Q and version 1 give group P, name Q, version
        // 1.
        Fields.field(context.getProduct(), application::setGroup);
        Fields.field(context.getProject(), application::setName);
        Fields.field(context.getVersion(), application::setVersion);
        metadata.setComponent(application);

        // A blank review step or source path adds no property, so the property list may stay
        // empty.
        addProperty(metadata, CdxMetadataProperty.REVIEW_STEP, context.getReviewStep());
        addProperty(metadata, CdxMetadataProperty.SOURCE_PATH, context.getSourcePath());
        return metadata;
    }

    /**
     * Adds the property only when the value is not blank.
     */
    private static void addProperty(Metadata metadata, CdxMetadataProperty type, String value) {
        Opt.ofBlankString(value).ifPresent(v -> {
            Property property = new Property();
            property.setName(type.getPropName());
            property.setValue(v);
            metadata.addProperty(property);
        });
    }
}
