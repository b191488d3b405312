/*
 * Serves license operations on top of a LicenseDao: listing, counting, fetching, creating, editing
 * and deleting license vertices, plus listing the fixed license categories and properties. Read
 * paths turn vertices into light or full views through LicenseTransformer. Create and edit run
 * bean validation on the request first, then copy its fields onto a vertex with hydrate before
 * saving. Ids from callers are decoded with RequestUtils.decodeId before lookup, while not-found
 * and assigned exceptions carry the id as received.
 */
package com.brinorix.sca.scar.server.license.service;

import com.brinorix.sca.scar.server.core.dao.FindConfiguration;
import com.brinorix.sca.scar.server.core.model.request.GetRequest;
import com.brinorix.sca.scar.server.core.transformer.FindConfigurationTransformers;
import com.brinorix.sca.scar.server.license.dao.LicenseDao;
import com.brinorix.sca.scar.server.license.domain.LicenseCategory;
import com.brinorix.sca.scar.server.license.domain.LicenseProperty;
import com.brinorix.sca.scar.server.license.domain.LicenseVertex;
import com.brinorix.sca.scar.server.license.exception.DuplicateLicenseException;
import com.brinorix.sca.scar.server.license.exception.LicenseAssignedException;
import com.brinorix.sca.scar.server.license.exception.LicenseNotFoundException;
import com.brinorix.sca.scar.server.license.model.LicenseCategoryView;
import com.brinorix.sca.scar.server.license.model.LicensePropertyView;
import com.brinorix.sca.scar.server.license.model.LicenseView;
import com.brinorix.sca.scar.server.license.model.LightLicenseView;
import com.brinorix.sca.scar.server.license.model.request.LicenseCreateRequest;
import com.brinorix.sca.scar.server.license.model.request.LicenseEditRequest;
import com.brinorix.sca.scar.server.license.transformer.LicenseTransformer;
import com.brinorix.sca.scar.server.util.RequestUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.apache.commons.lang3.StringUtils;

public class LicenseService {

    private final LicenseDao licenseDao;

    public LicenseService(LicenseDao licenseDao) {
        this.licenseDao = licenseDao;
    }

    public Collection<LightLicenseView> getLicenses(GetRequest paginationRequest) {
        return getLicenses(paginationRequest, LicenseTransformer::fromLight);
    }

    public Collection<LicenseView> getLicensesWithDetails(GetRequest paginationRequest) {
        return getLicenses(paginationRequest, LicenseTransformer::fromFull);
    }

    /**
     * A null request falls back to a default FindConfiguration, and a null transformer falls back
     * to fromLight. That fallback's result is cast unchecked to T, which is why the warning is
     * suppressed; both public callers pass a transformer.
     */
    @SuppressWarnings("unchecked")
    private <T extends LightLicenseView> Collection<T> getLicenses(GetRequest paginationRequest, Function<LicenseVertex, T> transformer) {
        FindConfiguration findConfiguration = Optional.ofNullable(paginationRequest)
            .map(FindConfigurationTransformers::from)
            .orElseGet(FindConfiguration::new);

        // Without a transformer, the light view is used
        return licenseDao.findAll(findConfiguration).stream()
            .map(Optional.ofNullable(transformer)
                .orElse(lv -> (T) LicenseTransformer.fromLight(lv)))
            .collect(Collectors.toList());
    }

    public Long countLicenses() {
        return licenseDao.count();
    }

    public LicenseView getLicense(String id) {
        // Returns the full view with category, properties, URL and text. An id that decodes to no
        // vertex raises LicenseNotFoundException with the undecoded id.
        return licenseDao.findById(RequestUtils.decodeId(id))
            .map(LicenseTransformer::fromFull)
            .orElseThrow(() -> new LicenseNotFoundException(id));
    }

    public LightLicenseView createLicense(LicenseCreateRequest request) {
        // Validation comes first, so a request that breaks its constraints fails with
        // ConstraintViolationException before any DAO call.
        validate(request);

        licenseDao.findBySpdxId(request.getSpdxId()).ifPresent(l -> {
            throw new DuplicateLicenseException(request.getSpdxId());
        });

        LicenseVertex newVertex = hydrate(request, new LicenseVertex(request.getSpdxId()));
        // The vertex returned by save replaces the local one, so the view is built from what the
        // DAO returns.
        newVertex = licenseDao.save(newVertex);

        return LicenseTransformer.fromLight(newVertex);
    }

    public void editLicense(String id, LicenseEditRequest request) {
        validate(request);

        LicenseVertex vertex = licenseDao.findById(RequestUtils.decodeId(id))
            .orElseThrow(() -> new LicenseNotFoundException(id));

        hydrate(request, vertex);

        licenseDao.save(vertex);
    }

    public void deleteLicense(String id) {
        LicenseVertex vertex = licenseDao.findById(RequestUtils.decodeId(id))
            .orElseThrow(() -> new LicenseNotFoundException(id));

        // A single element-to-license edge is enough to block deletion; how many there are does
        // not matter.
        boolean isAssignedToExistingPolicy = licenseDao.findElementToLicenseEdges(vertex.getId()).stream()
            .findAny()
            .isPresent();

        if (isAssignedToExistingPolicy) {
            throw new LicenseAssignedException(id);
        }

        licenseDao.delete(vertex);
    }

    /**
     * Built from the enum alone, without touching the DAO.
     */
    public Collection<LicenseCategoryView> getLicenseCategories() {
        return LicenseCategory.stream()
            .map(LicenseTransformer::from)
            .collect(Collectors.toList());
    }

    public Collection<LicensePropertyView> getLicenseProperties() {
        return LicenseProperty.stream()
            .map(LicenseTransformer::from)
            .collect(Collectors.toList());
    }

    /**
     * A null request resets title, description, category, URL and text to empty strings and
     * properties to an empty set. Category and property names go through valueOf, so a name that
     * matches no constant throws IllegalArgumentException. name() then stores the exact constant
     * name. Properties are collected into a set, so a name given twice is stored once.
     */
    private static LicenseVertex hydrate(LicenseEditRequest request, LicenseVertex vertex) {
        Optional<LicenseEditRequest> oRequest = Optional.ofNullable(request);

        vertex.setTitle(oRequest.map(LicenseEditRequest::getTitle).orElse(StringUtils.EMPTY));
        vertex.setDescription(oRequest.map(LicenseEditRequest::getDescription).orElse(StringUtils.EMPTY));
        vertex.setCategory(oRequest.map(LicenseEditRequest::getCategory)
            .map(LicenseCategory::valueOf)
            .map(Enum::name)
            .orElse(StringUtils.EMPTY));
        vertex.setProperties(oRequest.map(LicenseEditRequest::getProperties).orElseGet(ArrayList::new)
            .stream()
            .map(LicenseProperty::valueOf)
            .map(Enum::name)
            .collect(Collectors.toSet()));
        vertex.setUrl(oRequest.map(LicenseEditRequest::getUrl).orElse(StringUtils.EMPTY));
        vertex.setText(oRequest.map(LicenseEditRequest::getText).orElse(StringUtils.EMPTY));

        return vertex;
    }

    /**
     * Every violation found is thrown together in one ConstraintViolationException; an empty set
     * lets the call return normally. Each call builds a fresh ValidatorFactory, closed by
     * try-with-resources.
     */
    private void validate(Object request) {
        Validator validator;

        try (ValidatorFactory factory = Validation.buildDefaultValidatorFactory()) {
            validator = factory.getValidator();
        }

        Set<ConstraintViolation<Object>> violations = validator.validate(request);

        if (!violations.isEmpty()) {
            throw new ConstraintViolationException(violations);
        }
    }

}
