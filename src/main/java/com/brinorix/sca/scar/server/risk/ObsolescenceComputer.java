/*
 * Rates how far a set of current version strings lags behind a latest version and returns an
 * ObsolescenceLevel. compute returns UNKNOWN when there is no input, and OUTDATED when the latest
 * release itself is over 1800 days old. Otherwise it scores the semantic-version gap, and if
 * semver parsing throws it falls back to comparing release dates from the map. All methods are
 * static and keep no state.
 */
package com.brinorix.sca.scar.server.risk;

import com.brinorix.antepedia.tools.semverTool.VersionParser;
import com.brinorix.antepedia.tools.semverTool.expression.Version;
import com.brinorix.antepedia.tools.semverTool.internal.Parser;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ObsolescenceComputer {

    /**
     * Compute obsolescence level for given current version and latest version.
     * See {@link ObsolescenceLevel} for details on interpretation.
     * @param currentVersions List of all versions multiple version numbers could have
     *                        been found when ingesting the artifact
     *                        Examples: LGTM-3.45.12, 1.2.3 ... etc
     * @param latestVersion Semantic Version of latest version
     *                      Example: 3.5.12
     * @param allVersions Release dates (epoch milliseconds) of known versions, keyed by version
     *      NB: * See {@link Version} for details on supported values
     * @return Computed obsolescence level.
     */
    public static ObsolescenceLevel compute(final Set<String> currentVersions, final String latestVersion, final Map<String, Long> allVersions) {
        if (latestVersion == null || currentVersions.isEmpty()) {
            return ObsolescenceLevel.UNKNOWN;
        }

        // This age check runs before any comparison, so an old latest release yields OUTDATED
        // however close the current versions are.
        if (isOutdated(latestVersion, allVersions)) {
            return ObsolescenceLevel.OUTDATED;
        }

        try {
            return computeBySemver(currentVersions, latestVersion);
        } catch (Exception e) {
            try {
                return computeByDate(currentVersions, latestVersion, allVersions);
            } catch (Exception e2) {
                return ObsolescenceLevel.UNKNOWN;
            }
        }
    }

    private ObsolescenceComputer() {
        throw new AssertionError();
    }

    private static boolean isOutdated(final String latestVersion, final Map<String, Long> allVersions) {
        if (allVersions == null || !allVersions.containsKey(latestVersion)) {
            return false;
        }

        final Instant latestDate = Instant.ofEpochMilli(allVersions.get(latestVersion));
        final Instant now = Instant.now();

        // A latest date in the future gives a negative count, which is never outdated.
        final long days = latestDate.until(now, ChronoUnit.DAYS);

        return days > 1800;
    }

    private static ObsolescenceLevel computeBySemver(final Set<String> currentVersions, final String latestVersion) {
        Parser<Version> parser = VersionParser.instance();

        // Unparseable strings become null and are dropped, so the highest parseable version is
        // used; if none parse, IllegalArgumentException reaches the fallback in compute.
        final Version currentVersion = currentVersions.stream()
                .map(v -> getSemverWithoutExcept(parser ,v))
                .filter(Objects::nonNull)
                .max(Comparator.naturalOrder())
                .orElseThrow(IllegalArgumentException::new);

        final Version latest = parser.parse(latestVersion);
        int score = computeSemverDiff(currentVersion, latest);

        // For example, 1.2.3 against 2.0.0 scores 100, which is MEDIUM, and against 1.4.0 scores
        // 20, which is LOW.
        if (score >= 110) {
            return ObsolescenceLevel.HIGH;
        } else if (score >= 21) {
            return ObsolescenceLevel.MEDIUM;
        } else if (score >= 3) {
            return ObsolescenceLevel.LOW;
        } else {
            return ObsolescenceLevel.UPTODATE;
        }
    }

    private static Version getSemverWithoutExcept(Parser<Version> parser, String version) {
        try {
            return parser.parse(version);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Weights major, minor and patch gaps by 100, 10 and 1, counting only forward gaps, so a
     * current version ahead of latest scores 0.
     */
    private static int computeSemverDiff(Version currentVersion, Version latestVersion) {
        int score = 0;

        //major version
        score += 100 * Math.max(latestVersion.getMajor() - currentVersion.getMajor(), 0);

        //minor version: only scored when the latest major is not older than the current one
        score += latestVersion.getMajor() >= currentVersion.getMajor() ?
                10 * Math.max(latestVersion.getMinor() - currentVersion.getMinor() ,0)
                : 0;

        // Patch counts only when the latest minor is not below the current one; for example, 1.5.3
        // against 2.7.9 gives 100+20+6=126.
        score += latestVersion.getMajor() >= currentVersion.getMajor() &&
                latestVersion.getMinor() >= currentVersion.getMinor() ?
                Math.max(latestVersion.getPatch() - currentVersion.getPatch() ,0)
                : 0;

        return score;
    }

    private static ObsolescenceLevel computeByDate(final Set<String> currentVersions, final String latestVersion, final Map<String, Long> allVersions) {
        // Both the latest version and at least one current version need a release date.
        if (!allVersions.containsKey(latestVersion)
                || currentVersions.stream().noneMatch(allVersions::containsKey)) {
            return ObsolescenceLevel.UNKNOWN;
        }

        final Instant latestDate = Instant.ofEpochMilli(allVersions.get(latestVersion));
        // Takes the newest date among current versions that have one; the check above guarantees a
        // match.
        final Instant versionDate = Instant.ofEpochMilli(allVersions.entrySet().stream()
                .filter(e -> currentVersions.contains(e.getKey()))
                .max(Map.Entry.comparingByValue())
                .orElseThrow(IllegalStateException::new)
                .getValue());

        // This is negative when the current release is newer than the latest, which falls through
        // to UPTODATE.
        final long diffInDays = versionDate.until(latestDate, ChronoUnit.DAYS);

        // For example, 400 days gives MEDIUM.
        return diffInDays > (360 * 2) ? ObsolescenceLevel.HIGH
                : diffInDays > 360 ? ObsolescenceLevel.MEDIUM
                : diffInDays > 180 ? ObsolescenceLevel.LOW
                : ObsolescenceLevel.UPTODATE;
    }
}
