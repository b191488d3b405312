package com.brinorix.sca.scar.server.core.dao;

/**
 * Optional sort and pagination settings of a find query; both may be null.
 */
public class FindConfiguration {

    /**
     * Both default to null and neither is required, so callers check each before use.
     */
    private SortConfiguration sort;
    private PaginationConfiguration pagination;

    public SortConfiguration getSort() {
        return sort;
    }

    public void setSort(SortConfiguration sort) {
        this.sort = sort;
    }

    public PaginationConfiguration getPagination() {
        return pagination;
    }

    public void setPagination(PaginationConfiguration pagination) {
        this.pagination = pagination;
    }
}
