package com.brinorix.sca.scar.server.application.configuration;

/**
 * The shared thread pool (sca.scar.threadPoolAsync): number of threads and thread name prefix.
 */
public class ThreadPoolAsyncProperties {

    /**
     * Boxed, so it stays null when sca.scar.threadPoolAsync.count is not set.
     */
    private Integer count;
    private String name;

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
