package com.brinorix.sca.scar.server.core.dao;

/**
 * A page of results: at most {@code limit} rows, skipping the first {@code startAt} ones.
 */
public class PaginationConfiguration {

    private final Integer limit;
    private final Integer startAt;

    /**
     * The int parameters are boxed, so getLimit and getStartAt never return null.
     */
    public PaginationConfiguration(int limit, int startAt) {
        this.limit = limit;
        this.startAt = startAt;
    }

    public Integer getLimit() {
        return limit;
    }

    public Integer getStartAt() {
        return startAt;
    }
}
