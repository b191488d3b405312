/*
 * Turns stored products and projects into views, starting from encoded request ids. Listing goes
 * through one generic helper that receives three lookups (all, exact name, name search) and a
 * transform as functions, so products and a product's projects follow the same filter rules.
 * Single lookups decode the id and throw a not-found exception built from the raw id. A project's
 * saved build configuration is kept as a string and parsed back with the injected Jackson
 * ObjectMapper.
 */
package com.brinorix.sca.scar.server.bom.service;

import com.brinorix.sca.scar.server.analyzer.BomWizardConfiguration;
import com.brinorix.sca.scar.server.bom.dao.ProductDao;
import com.brinorix.sca.scar.server.bom.dao.ProjectDao;
import com.brinorix.sca.scar.server.bom.exception.ProductNotFoundException;
import com.brinorix.sca.scar.server.bom.exception.ProjectNotFoundException;
import com.brinorix.sca.scar.server.bom.model.NameFilter;
import com.brinorix.sca.scar.server.bom.model.ProductView;
import com.brinorix.sca.scar.server.bom.model.ProjectView;
import com.brinorix.sca.scar.server.bom.model.VersionView;
import com.brinorix.sca.scar.server.bom.model.request.BomBuildRequest;
import com.brinorix.sca.scar.server.bom.transformer.BomBuildTransformers;
import com.brinorix.sca.scar.server.bom.transformer.Products;
import com.brinorix.sca.scar.server.bom.transformer.VersionTransformers;
import com.brinorix.sca.scar.server.core.model.NamedView;
import com.brinorix.sca.scar.server.orientdb.domain.NamedVertex;
import com.brinorix.sca.scar.server.util.RequestUtils;
import com.brinorix.sca.util.java.Functions;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Service which manipulates product related views
 * <ul>
 *     <li>{@link ProductView}</li>
 *     <li>{@link ProjectView}</li>
 * </ul>
 *
 */
public class ProductService {


    private final ProductDao productDao;

    private final ProjectDao projectDao;

    /**
     * Used only to parse saved build configurations into BomWizardConfiguration objects.
     */
    private final ObjectMapper objectMapper;


    public ProductService(ProductDao productDao,
                          ProjectDao projectDao,
                          ObjectMapper objectMapper) {
        this.productDao = productDao;
        this.projectDao = projectDao;
        this.objectMapper = objectMapper;
    }

    // ------------------------------------------------------------------------
    //
    // Public ways
    //
    // ------------------------------------------------------------------------

    public Collection<ProductView> getProducts(NameFilter filter) {
        // Follows the rules of getElements: a null filter or a blank name lists all products.
        return getElements(
                filter,
                this.productDao::findAll,
                this.productDao::findByName,
                this.productDao::searchByName,
                Products::from
        );
    }


    public ProductView getProduct(String id) {
        return this.productDao.findById(RequestUtils.decodeId(id))
                .map(Products::from)
                .orElseThrow(() -> new ProductNotFoundException(id));
    }

    public Collection<ProjectView> getProjects(String productId,
                                               NameFilter filter) {
        // Decoded once and shared by the three lookups. The transform receives the original
        // encoded id, so the views carry it as given.
        String decodedProductId = RequestUtils.decodeId(productId);
        return getElements(
                filter,
                () -> this.projectDao.findAllByProduct(decodedProductId),
                name -> this.projectDao.findByProductAndName(decodedProductId, name),
                name -> this.projectDao.searchByProductAndName(decodedProductId, name),
                project -> Products.from(productId, project)
        );
    }

    public ProjectView getProject(String productId,
                                  String id) {
        // productId plays no part in the lookup; it is only copied onto the returned view.
        ProjectView view = getProject(id);
        view.setProductId(productId);
        return view;
    }

    public ProjectView getProject(String id) {
        return this.projectDao.findById(RequestUtils.decodeId(id))
                .map(Products::from)
                .orElseThrow(() -> new ProjectNotFoundException(id));
    }

    public BomBuildRequest getProjectLastBomBuildConfiguration(String id) {
        // Each stored string is parsed through Functions.evictThrowable, and null results are
        // dropped. The first remaining configuration becomes the request; if none remains,
        // NoSuchElementException is thrown.
        return this.projectDao.findBomBuildConfiguration(RequestUtils.decodeId(id))
                .stream()
                .map(Functions.evictThrowable(
                        (String s) -> objectMapper.readValue(s, BomWizardConfiguration.class),
                        "invalid configuration. Maybe it's an older serialized configuration"
                ))
                .map(Optional::ofNullable)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(BomBuildTransformers::from)
                .findFirst()
                .orElseThrow(NoSuchElementException::new);
    }

    public List<VersionView> getProjectVersions(String projectId) {
        // Keeps the order in which the store returns the versions.
        return this.projectDao.findAllVersionInfo(RequestUtils.decodeId(projectId))
                .stream()
                .map(VersionTransformers::from)
                .collect(Collectors.toList());
    }

    // ------------------------------------------------------------------------
    //
    // Private ways
    //
    // ------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private <MODEL extends NamedView, DOMAIN extends NamedVertex> List<MODEL> getElements(NameFilter filter,
                                                                                         Supplier<List<DOMAIN>> all,
                                                                                         Function<String, Optional<DOMAIN>> findByName,
                                                                                         Function<String, List<DOMAIN>> searchByName,
                                                                                         Function<DOMAIN, MODEL> transform) {
        // Without a filter, or with a blank or whitespace-only name, everything is listed. A
        // strict filter wraps the exact-name match in a one-element list, or uses an empty list;
        // otherwise the name search result is used. E.g. strict "core" returns at most the element
        // named "core", while non-strict returns whatever searchByName matches.
        List<DOMAIN> elements;
        if (filter == null || StringUtils.isBlank(filter.getName())) {
            elements = all.get();
        } else {
            String name = filter.getName();
            elements = filter.isStrict() ? findByName.apply(name).map(Arrays::asList).orElseGet(ArrayList::new) : searchByName.apply(name);
        }
        return elements.stream().map(transform).collect(Collectors.toList());
    }

}
