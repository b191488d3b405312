package com.brinorix.sca.scar.server.license.transformer;

import com.brinorix.sca.scar.server.bom.domain.BomLicenseVertex;
import com.brinorix.sca.scar.server.license.domain.ComplianceLevel;
import com.brinorix.sca.scar.server.license.domain.LicenseCategory;
import com.brinorix.sca.scar.server.license.domain.LicenseProperty;
import com.brinorix.sca.scar.server.license.domain.LicenseVertex;
import com.brinorix.sca.scar.server.license.model.LicenseCategoryView;
import com.brinorix.sca.scar.server.license.model.LicensePropertyView;
import com.brinorix.sca.scar.server.license.model.LicenseView;
import com.brinorix.sca.scar.server.license.model.LightLicenseView;
import com.brinorix.sca.scar.server.util.VertexUtils;

import java.util.Map;
import java.util.Optional;

public final class LicenseTransformer {

    private LicenseTransformer() {
        throw new AssertionError();
    }

    public static LightLicenseView fromLight(LicenseVertex lv, Map<String, ComplianceLevel> complianceLevelMap) {
        return new LightLicenseView(lv.getId(), VertexUtils.encodeId(lv), lv.getSpdxId(), lv.getTitle(), lv.getDescription(),
            Optional.ofNullable(complianceLevelMap.get(lv.getSpdxId())).orElse(ComplianceLevel.UNKNOWN).name());
    }

    /**
     * A compliance level is present only when the vertex is a BomLicenseVertex or a subclass of
     * it. Any other LicenseVertex gets null.
     */
    public static LightLicenseView fromLight(LicenseVertex vertex) {
        return new LightLicenseView(vertex.getId(), VertexUtils.encodeId(vertex), vertex.getSpdxId(), vertex.getTitle(), vertex.getDescription(),
            Optional.of(vertex)
                .filter(v -> BomLicenseVertex.class.isAssignableFrom(v.getClass()))
                .map(BomLicenseVertex.class::cast)
                .map(blv -> blv.getComplianceLevel().name())
                .orElse(null));
    }

    public static LicenseView fromFull(LicenseVertex vertex) {
        LicenseView view = new LicenseView(vertex.getId(), VertexUtils.encodeId(vertex), vertex.getSpdxId(), vertex.getTitle(), vertex.getDescription(),
            Optional.of(vertex)
                .filter(v -> BomLicenseVertex.class.isAssignableFrom(v.getClass()))
                .map(BomLicenseVertex.class::cast)
                .map(blv -> blv.getComplianceLevel().name())
                .orElse(null));

        // The stored category must be the exact name of a LicenseCategory constant, or valueOf
        // throws IllegalArgumentException. hydrate in LicenseService stores names in that form.
        view.setCategory(from(LicenseCategory.valueOf(vertex.getCategory())));
        // Each stored property name is resolved the same way, in the iteration order of the
        // vertex's collection.
        vertex.getProperties()
            .forEach(p -> view.addProperty(from(LicenseProperty.valueOf(p))));
        view.setUrl(vertex.getUrl());
        view.setText(vertex.getText());

        return view;
    }

    /**
     * The view carries the constant name with the category's title and level.
     */
    public static LicenseCategoryView from(LicenseCategory category) {
        return new LicenseCategoryView(category.name(), category.getTitle(), category.getLevel());
    }

    /**
     * The view carries the constant name, the name of its group and its title.
     */
    public static LicensePropertyView from(LicenseProperty property) {
        return new LicensePropertyView(property.name(), property.getGroup().name(), property.getTitle());
    }

}
