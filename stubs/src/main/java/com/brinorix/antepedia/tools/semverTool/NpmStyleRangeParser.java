/*
 * Replacement written for the SCAr project: stands in for the maker's semver library, which is not
 * available. Only the members SCAr calls are present.
 */
package com.brinorix.antepedia.tools.semverTool;

import com.brinorix.antepedia.tools.semverTool.expression.Range;
import com.brinorix.antepedia.tools.semverTool.expression.Range.Bound;
import com.brinorix.antepedia.tools.semverTool.expression.Range.Operator;
import com.brinorix.antepedia.tools.semverTool.expression.Version;
import com.brinorix.antepedia.tools.semverTool.internal.Parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses npm range expressions: "||" unions, space-separated comparators (&lt; &lt;= &gt; &gt;= =),
 * hyphen ranges "A - B", X-ranges ("*", "x", "", "1", "1.2.x"), tilde and caret ranges. Anything
 * else (tags, URLs, "file:", "npm:" aliases...) throws IllegalArgumentException.
 */
public final class NpmStyleRangeParser implements Parser<Range> {

    private static final NpmStyleRangeParser INSTANCE = new NpmStyleRangeParser();

    private static final String XR = "0|[1-9]\\d*|[xX*]";
    private static final String ID = "[0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*";
    /** A partial version with groups: major, minor, patch, prerelease. */
    private static final String PARTIAL = "[v=]?\\s*(" + XR + ")(?:\\.(" + XR + ")(?:\\.(" + XR + ")"
            + "(?:-(" + ID + "))?(?:\\+" + ID + ")?)?)?";
    /** The same without groups. */
    private static final String PARTIAL_NC = "[v=]?\\s*(?:" + XR + ")(?:\\.(?:" + XR + ")(?:\\.(?:" + XR + ")"
            + "(?:-" + ID + ")?(?:\\+" + ID + ")?)?)?";
    private static final Pattern COMPARATOR = Pattern.compile("^(<=|>=|<|>|=|~>|~|\\^)?" + PARTIAL + "$");
    private static final Pattern HYPHEN = Pattern.compile("^(" + PARTIAL_NC + ")\\s+-\\s+(" + PARTIAL_NC + ")$");
    private static final Pattern PARTIAL_ONLY = Pattern.compile("^" + PARTIAL + "$");

    private NpmStyleRangeParser() {
    }

    public static NpmStyleRangeParser instance() {
        return INSTANCE;
    }

    @Override
    public Range parse(final String text) {
        if (text == null) {
            throw new IllegalArgumentException("null range");
        }
        final List<List<Bound>> sets = new ArrayList<>();
        for (String part : text.split("\\|\\|", -1)) {
            sets.add(parseSet(part.trim()));
        }
        return new Range(sets);
    }

    private List<Bound> parseSet(final String set) {
        final List<Bound> bounds = new ArrayList<>();
        final Matcher hyphen = HYPHEN.matcher(set);
        if (hyphen.matches()) {
            hyphenBounds(partial(hyphen.group(1)), partial(hyphen.group(2)), bounds);
            return bounds;
        }
        final String joined = set.replaceAll("(<=|>=|<|>|=|~>|~|\\^)\\s+", "$1");
        if (joined.isEmpty()) {
            bounds.add(new Bound(Operator.GTE, v(0, 0, 0)));
            return bounds;
        }
        for (String token : joined.split("\\s+")) {
            final Matcher m = COMPARATOR.matcher(token);
            if (!m.matches()) {
                throw new IllegalArgumentException("invalid range: " + set);
            }
            final Integer[] p = {num(m.group(2)), num(m.group(3)), num(m.group(4))};
            comparatorBounds(m.group(1) == null ? "" : m.group(1), p, m.group(5), bounds);
        }
        return bounds;
    }

    private static Object[] partial(final String text) {
        final Matcher m = PARTIAL_ONLY.matcher(text);
        if (!m.matches()) {
            throw new IllegalArgumentException("invalid range: " + text);
        }
        return new Object[]{new Integer[]{num(m.group(1)), num(m.group(2)), num(m.group(3))}, m.group(4)};
    }

    private static void hyphenBounds(final Object[] from, final Object[] to, final List<Bound> bounds) {
        final Integer[] f = (Integer[]) from[0];
        final Integer[] t = (Integer[]) to[0];
        if (f[0] == null) {
            bounds.add(new Bound(Operator.GTE, v(0, 0, 0)));
        } else if (f[1] == null) {
            bounds.add(new Bound(Operator.GTE, v(f[0], 0, 0)));
        } else if (f[2] == null) {
            bounds.add(new Bound(Operator.GTE, v(f[0], f[1], 0)));
        } else {
            bounds.add(new Bound(Operator.GTE, v(f[0], f[1], f[2], (String) from[1])));
        }
        if (t[0] == null) {
            return;
        } else if (t[1] == null) {
            bounds.add(new Bound(Operator.LT, v0(t[0] + 1, 0, 0)));
        } else if (t[2] == null) {
            bounds.add(new Bound(Operator.LT, v0(t[0], t[1] + 1, 0)));
        } else {
            bounds.add(new Bound(Operator.LTE, v(t[0], t[1], t[2], (String) to[1])));
        }
    }

    private static void comparatorBounds(String op, final Integer[] p, final String pre, final List<Bound> bounds) {
        final Integer major = p[0];
        final Integer minor = p[1];
        final Integer patch = p[2];
        if ("~".equals(op) || "~>".equals(op)) {
            if (major == null) {
                bounds.add(new Bound(Operator.GTE, v(0, 0, 0)));
            } else if (minor == null) {
                range(bounds, v(major, 0, 0), v0(major + 1, 0, 0));
            } else {
                range(bounds, v(major, minor, patch == null ? 0 : patch, pre), v0(major, minor + 1, 0));
            }
            return;
        }
        if ("^".equals(op)) {
            if (major == null) {
                bounds.add(new Bound(Operator.GTE, v(0, 0, 0)));
            } else if (minor == null) {
                range(bounds, v(major, 0, 0), v0(major + 1, 0, 0));
            } else if (patch == null) {
                range(bounds, v(major, minor, 0), major == 0 ? v0(0, minor + 1, 0) : v0(major + 1, 0, 0));
            } else {
                final Version low = v(major, minor, patch, pre);
                if (major != 0) {
                    range(bounds, low, v0(major + 1, 0, 0));
                } else if (minor != 0) {
                    range(bounds, low, v0(0, minor + 1, 0));
                } else {
                    range(bounds, low, v0(0, 0, patch + 1));
                }
            }
            return;
        }
        final boolean anyX = major == null || minor == null || patch == null;
        if ("=".equals(op) && anyX) {
            op = "";
        }
        if (major == null) {
            // "*" with an operator: "<*" and ">*" match nothing, the others everything
            bounds.add("<".equals(op) || ">".equals(op)
                    ? new Bound(Operator.LT, v0(0, 0, 0))
                    : new Bound(Operator.GTE, v(0, 0, 0)));
            return;
        }
        if (!anyX) {
            bounds.add(new Bound(operator(op), v(major, minor, patch, pre)));
            return;
        }
        final int mi = minor == null ? 0 : minor;
        switch (op) {
            case ">":
                bounds.add(new Bound(Operator.GTE, minor == null ? v(major + 1, 0, 0) : v(major, mi + 1, 0)));
                break;
            case ">=":
                bounds.add(new Bound(Operator.GTE, v(major, mi, 0)));
                break;
            case "<":
                bounds.add(new Bound(Operator.LT, v0(major, mi, 0)));
                break;
            case "<=":
                bounds.add(new Bound(Operator.LT, minor == null ? v0(major + 1, 0, 0) : v0(major, mi + 1, 0)));
                break;
            default:
                range(bounds, v(major, mi, 0), minor == null ? v0(major + 1, 0, 0) : v0(major, mi + 1, 0));
        }
    }

    private static Operator operator(final String op) {
        switch (op) {
            case "<": return Operator.LT;
            case "<=": return Operator.LTE;
            case ">": return Operator.GT;
            case ">=": return Operator.GTE;
            default: return Operator.EQ;
        }
    }

    private static void range(final List<Bound> bounds, final Version low, final Version high) {
        bounds.add(new Bound(Operator.GTE, low));
        bounds.add(new Bound(Operator.LT, high));
    }

    private static Integer num(final String s) {
        if (s == null || "x".equalsIgnoreCase(s) || "*".equals(s)) {
            return null;
        }
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("invalid range number: " + s, e);
        }
    }

    private static Version v(final int major, final int minor, final int patch) {
        return new Version(major, minor, patch, null, null);
    }

    private static Version v(final int major, final int minor, final int patch, final String pre) {
        return new Version(major, minor, patch, pre == null ? null : Arrays.asList(pre.split("\\.")), null);
    }

    /**
     * The lowest version of that MAJOR.MINOR.PATCH ("-0"), used as an exclusive upper bound.
     */
    private static Version v0(final int major, final int minor, final int patch) {
        return v(major, minor, patch, "0");
    }
}
