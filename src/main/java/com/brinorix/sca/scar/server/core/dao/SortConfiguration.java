package com.brinorix.sca.scar.server.core.dao;

import java.util.Collection;

/**
 * Fields to sort on, in order, and the direction applied to all of them.
 */
public class SortConfiguration {

    private final Collection<String> sort;
    /**
     * Defaults to false, so sorting is descending unless setAscend(true) is called.
     */
    private boolean ascend;

    public SortConfiguration(Collection<String> sort) {
        this.sort = sort;
    }

    public Collection<String> getSort() {
        return sort;
    }

    public boolean isAscend() {
        return ascend;
    }

    public void setAscend(boolean ascend) {
        this.ascend = ascend;
    }
}
