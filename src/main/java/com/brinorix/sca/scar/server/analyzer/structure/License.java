package com.brinorix.sca.scar.server.analyzer.structure;

import java.util.Objects;

/**
 * A license found for a component or a file, known only by its SPDX id. Two licenses with the
 * same id are equal.
 */
public class License {

    /**
     * Final and never changed, so the hash stays fixed while the license sits in a set.
     */
    private final String spdxId;

    public License(final String spdxId) {
        this.spdxId = spdxId;
    }

    public String getSpdxId() {
        return spdxId;
    }

    @Override
    public boolean equals(final Object o) {
        // Two null ids count as equal, which matches hashCode.
        return this == o || (o instanceof License && Objects.equals(spdxId, ((License) o).spdxId));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(spdxId);
    }

    @Override
    public String toString() {
        return "License(" + spdxId + ")";
    }
}
