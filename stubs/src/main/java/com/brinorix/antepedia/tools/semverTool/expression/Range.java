/*
 * Replacement written for the SCAr project: stands in for the maker's semver library, which is not
 * available. Only the members SCAr calls are present.
 */
package com.brinorix.antepedia.tools.semverTool.expression;

import java.util.ArrayList;
import java.util.List;

/**
 * A version range: a union of comparator sets, each set being an intersection of bounds, as in
 * npm. A prerelease version satisfies a set only when a bound of the set is a prerelease of the
 * same MAJOR.MINOR.PATCH.
 */
public final class Range {

    public enum Operator {
        LT, LTE, GT, GTE, EQ
    }

    /**
     * One comparator, e.g. "&gt;=1.2.3".
     */
    public static final class Bound {
        private final Operator operator;
        private final Version version;

        public Bound(final Operator operator, final Version version) {
            this.operator = operator;
            this.version = version;
        }

        boolean test(final Version v) {
            final int c = v.compareTo(version);
            switch (operator) {
                case LT: return c < 0;
                case LTE: return c <= 0;
                case GT: return c > 0;
                case GTE: return c >= 0;
                default: return c == 0;
            }
        }

        @Override
        public String toString() {
            final String[] ops = {"<", "<=", ">", ">=", "="};
            return ops[operator.ordinal()] + version;
        }
    }

    private final List<List<Bound>> sets;

    public Range(final List<List<Bound>> sets) {
        this.sets = new ArrayList<>(sets);
    }

    /**
     * True when the version is in the range; false for null.
     */
    public boolean satisfyBy(final Version version) {
        if (version == null) {
            return false;
        }
        return sets.stream().anyMatch(set -> set.stream().allMatch(b -> b.test(version))
                && (!version.isPrerelease()
                || set.stream().anyMatch(b -> b.version.isPrerelease() && b.version.sameCore(version))));
    }

    @Override
    public String toString() {
        final List<String> parts = new ArrayList<>();
        sets.forEach(set -> parts.add(set.stream().map(Bound::toString).reduce((a, b) -> a + " " + b).orElse("")));
        return String.join(" || ", parts);
    }
}
