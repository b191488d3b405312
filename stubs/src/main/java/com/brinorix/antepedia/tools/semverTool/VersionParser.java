/*
 * Replacement written for the SCAr project: stands in for the maker's semver library, which is not
 * available. Only the members SCAr calls are present.
 */
package com.brinorix.antepedia.tools.semverTool;

import com.brinorix.antepedia.tools.semverTool.expression.Version;
import com.brinorix.antepedia.tools.semverTool.internal.Parser;

/**
 * Parses SemVer 2.0.0 versions, as Version.fromString does.
 */
public final class VersionParser implements Parser<Version> {

    private static final VersionParser INSTANCE = new VersionParser();

    private VersionParser() {
    }

    public static VersionParser instance() {
        return INSTANCE;
    }

    @Override
    public Version parse(final String text) {
        return Version.fromString(text);
    }
}
