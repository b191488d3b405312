/*
 * Builds a FindConfiguration from a GetRequest: sort fields ordered by their linked order plus a
 * direction flag, and pagination only when the limit is positive. A null request gives an empty
 * configuration.
 */
package com.brinorix.sca.scar.server.core.transformer;

import com.brinorix.sca.scar.server.core.dao.FindConfiguration;
import com.brinorix.sca.scar.server.core.dao.PaginationConfiguration;
import com.brinorix.sca.scar.server.core.dao.SortConfiguration;
import com.brinorix.sca.scar.server.core.model.SortedView;
import com.brinorix.sca.scar.server.core.model.request.GetRequest;
import com.brinorix.sca.util.java.Functions;
import com.brinorix.sca.util.java.Predicates;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.Optional;
import java.util.stream.Collectors;

public final class FindConfigurationTransformers {
    /**
     * Throws so that this static utility class cannot be instantiated, even through reflection.
     */
    private FindConfigurationTransformers() {
        throw new AssertionError();
    }

    public static FindConfiguration from(GetRequest getRequest) {
        FindConfiguration findConfiguration = new FindConfiguration();

        Optional<GetRequest> gr = Optional.ofNullable(getRequest);
        // Views are sorted stably by order, so equal orders keep their request order. An empty
        // field list sets no sort. The ascend flag is true only for SortDirection.ascend, so a
        // null direction gives false.
        gr.map(GetRequest::getLinkedSort).map(ls -> ls.stream().sorted(Comparator.comparing(SortedView::getOrder)).map(SortedView::getView).collect(Collectors.toCollection(LinkedList::new))).filter(Predicates.notEmptyCollection()).map(SortConfiguration::new)
                .map(Functions.peek(sc -> sc.setAscend(GetRequest.SortDirection.ascend.equals(getRequest.getSortDirection()))))
                .ifPresent(findConfiguration::setSort);

        gr.filter(r -> r.getLimit() > 0).map(FindConfigurationTransformers::paginationFrom).ifPresent(findConfiguration::setPagination);

        return findConfiguration;
    }

    public static PaginationConfiguration paginationFrom(GetRequest request) {
        // Pages count from 1: page 3 with limit 20 gives (3 - 1) * 20 = 40 as the second argument,
        // while page 0 or the default -1 gives 0.
        return Optional.of(request).map(GetRequest::getPage).filter(p -> p > 0)
                .map(p -> new PaginationConfiguration(request.getLimit(), (p - 1) * request.getLimit()))
                .orElseGet(() -> new PaginationConfiguration(request.getLimit(), 0));
    }

}
