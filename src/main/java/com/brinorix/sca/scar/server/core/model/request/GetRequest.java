/*
 * Collects paging and sorting options from the query parameters p, l, s and sd. Page and limit
 * default to -1, the sort list to empty and the direction to ascending. getLinkedSort turns the
 * sort entries into ordered views, which FindConfigurationTransformers then sorts into a sort
 * configuration.
 */
package com.brinorix.sca.scar.server.core.model.request;

import com.brinorix.sca.scar.server.core.model.SortedView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.QueryParam;

public class GetRequest {


    /**
     * -- GETTER --
     *  Return the current page.
     *
     */
    @QueryParam("p")
    private int page = -1;

    /**
     * -- GETTER --
     *  Return the limit.
     *
     */
    @QueryParam("l")
    private int limit = -1;

    /**
     * -- GETTER --
     *  Return the content to sort.
     *
     */
    @QueryParam("s")
    private List<String> sort = Collections.emptyList();

    /**
     * -- GETTER --
     *  Return sort direction.
     *
     */
    @QueryParam("sd")
    private SortDirection sortDirection = SortDirection.ascend;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public List<String> getSort() {
        return sort;
    }

    public void setSort(List<String> sort) {
        // A null list becomes an empty one, so getSort does not return null after this call.
        this.sort = Optional.ofNullable(sort).orElseGet(Collections::emptyList);
    }

    public SortDirection getSortDirection() {
        return sortDirection;
    }

    public void setSortDirection(SortDirection sortDirection) {
        this.sortDirection = sortDirection;
    }

    public Collection<SortedView<String>> getLinkedSort() {
        Collection<String> oSort = Optional.ofNullable(sort).orElseGet(ArrayList::new);
        // If any entry contains a semicolon, every entry is split on it: ["2;name", "1;date",
        // "size"] gives (2,name), (1,date), (0,size), and "a;b;c" gives (0,a). Without any
        // semicolons, each entry gets order 0. A non-numeric prefix makes Integer.valueOf throw
        // NumberFormatException.
        return Optional.of(oSort).filter(s -> s.stream().anyMatch(v -> v.contains(";")))
                .map(s -> s.stream().map(v -> v.split(";")).map(va -> (va.length == 1 || va.length > 2) ? new SortedView<String>(0, va[0]) : new SortedView<String>(Integer.valueOf(va[0]), va[1])).collect(Collectors.toList()))
                .orElseGet(() -> oSort.stream().map(v -> new SortedView<String>(0, v)).collect(Collectors.toList()));
    }

    public enum SortDirection {
        ascend,
        descend
    }

}
