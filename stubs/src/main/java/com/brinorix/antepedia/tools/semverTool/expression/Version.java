/*
 * Replacement written for the SCAr project: stands in for the maker's semver library, which is not
 * available. Only the members SCAr calls are present.
 */
package com.brinorix.antepedia.tools.semverTool.expression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A SemVer 2.0.0 version: MAJOR.MINOR.PATCH[-prerelease][+build]. A leading "v" or "=" and
 * surrounding blanks are accepted. Ordering follows SemVer precedence (build metadata ignored), and
 * equals agrees with it.
 */
public final class Version implements Comparable<Version> {

    private static final String NUM = "0|[1-9]\\d*";
    private static final String PRE_ID = "(?:" + NUM + "|\\d*[a-zA-Z-][0-9a-zA-Z-]*)";
    private static final Pattern SEMVER = Pattern.compile(
            "^[v=]?\\s*(" + NUM + ")\\.(" + NUM + ")\\.(" + NUM + ")"
                    + "(?:-(" + PRE_ID + "(?:\\." + PRE_ID + ")*))?"
                    + "(?:\\+([0-9a-zA-Z-]+(?:\\.[0-9a-zA-Z-]+)*))?$");

    private final int major;
    private final int minor;
    private final int patch;
    private final List<String> prerelease;
    private final String build;

    public Version(final int major, final int minor, final int patch, final List<String> prerelease, final String build) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.prerelease = prerelease == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(prerelease));
        this.build = build;
    }

    /**
     * Parses a version; anything that is not a SemVer version throws IllegalArgumentException.
     */
    public static Version fromString(final String text) {
        if (text == null) {
            throw new IllegalArgumentException("null version");
        }
        final Matcher m = SEMVER.matcher(text.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("invalid version: " + text);
        }
        try {
            return new Version(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
                    m.group(4) == null ? null : Arrays.asList(m.group(4).split("\\.")), m.group(5));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("invalid version: " + text, e);
        }
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPatch() {
        return patch;
    }

    public List<String> getPrerelease() {
        return prerelease;
    }

    public boolean isPrerelease() {
        return !prerelease.isEmpty();
    }

    /**
     * True when major, minor and patch are the same as the other's.
     */
    public boolean sameCore(final Version other) {
        return major == other.major && minor == other.minor && patch == other.patch;
    }

    @Override
    public int compareTo(final Version o) {
        int c = Integer.compare(major, o.major);
        if (c == 0) c = Integer.compare(minor, o.minor);
        if (c == 0) c = Integer.compare(patch, o.patch);
        if (c != 0) return c;
        if (prerelease.isEmpty() || o.prerelease.isEmpty()) {
            return Boolean.compare(prerelease.isEmpty(), o.prerelease.isEmpty());
        }
        for (int i = 0; i < Math.min(prerelease.size(), o.prerelease.size()); i++) {
            c = compareIdentifiers(prerelease.get(i), o.prerelease.get(i));
            if (c != 0) return c;
        }
        return Integer.compare(prerelease.size(), o.prerelease.size());
    }

    private static int compareIdentifiers(final String a, final String b) {
        final boolean an = a.chars().allMatch(Character::isDigit);
        final boolean bn = b.chars().allMatch(Character::isDigit);
        if (an && bn) {
            // no leading zeros, so the longer number is the bigger one
            return a.length() != b.length() ? Integer.compare(a.length(), b.length()) : a.compareTo(b);
        }
        if (an != bn) {
            return an ? -1 : 1;
        }
        return a.compareTo(b);
    }

    @Override
    public boolean equals(final Object o) {
        return this == o || (o instanceof Version && compareTo((Version) o) == 0);
    }

    @Override
    public int hashCode() {
        return Objects.hash(major, minor, patch, prerelease);
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch
                + (prerelease.isEmpty() ? "" : "-" + String.join(".", prerelease))
                + (build == null ? "" : "+" + build);
    }
}
