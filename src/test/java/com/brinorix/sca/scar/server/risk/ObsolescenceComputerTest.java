/*
 * Calls ObsolescenceComputer.compute directly with sets of current versions, a latest version and
 * maps of release dates, and checks the level it returns.
 */
package com.brinorix.sca.scar.server.risk;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static com.brinorix.sca.scar.server.risk.ObsolescenceComputer.compute;
import static com.brinorix.sca.scar.server.risk.ObsolescenceLevel.*;
import static org.assertj.core.api.Assertions.assertThat;

/**
 * Obsolescence from versions: semver distance first, release dates when a version is not semver, OUTDATED
 * when the latest release is older than 1800 days, UNKNOWN without data.
 */
class ObsolescenceComputerTest {

    /**
     * Epoch milliseconds at the given age, at 86,400,000 ms per day; for example, 10 days gives
     * 864,000,000 ms before now.
     */
    private static long daysAgo(final long days) {
        return System.currentTimeMillis() - days * 86_400_000L;
    }

    @Test
    void semverDistanceGivesTheLevel() {
        // Patch gap 3 to 5 is UPTODATE and 3 to 9 is LOW; a minor gap of two is MEDIUM and a major
        // gap is HIGH. A null date map and an empty one behave alike here.
        assertThat(compute(Set.of("1.2.3"), "1.2.5", null)).isEqualTo(UPTODATE);
        assertThat(compute(Set.of("1.2.3"), "1.2.9", Map.of())).isEqualTo(LOW);
        assertThat(compute(Set.of("1.2.3"), "1.4.5", null)).isEqualTo(MEDIUM);
        assertThat(compute(Set.of("1.2.3"), "3.0.0", null)).isEqualTo(HIGH);
        // the highest parsable current version counts
        assertThat(compute(Set.of("1.0.0", "3.0.0", "3.0.0.RELEASE"), "3.0.1", null)).isEqualTo(UPTODATE);
    }

    @Test
    void releaseDatesAreTheFallbackAndOldReleasesAreOutdated() {
        // Non-semver names with dates; old is 2000 days ago, which is past the 1800-day limit.
        final Map<String, Long> dates = Map.of("5.3.RELEASE", daysAgo(800), "6.0.RELEASE", daysAgo(10), "6.0.M1", daysAgo(200),
                "old", daysAgo(2000));
        // Dates 800 and 10 days ago give HIGH, while the M1 release 200 days ago against the same
        // latest gives LOW.
        assertThat(compute(Set.of("5.3.RELEASE"), "6.0.RELEASE", dates)).isEqualTo(HIGH);
        assertThat(compute(Set.of("6.0.M1"), "6.0.RELEASE", dates)).isEqualTo(LOW);
        // The current version has no date, so there is nothing to compare.
        assertThat(compute(Set.of("nodate"), "6.0.RELEASE", dates)).isEqualTo(UNKNOWN);
        assertThat(compute(Set.of("1.0.0"), "old", dates)).isEqualTo(OUTDATED);
        assertThat(compute(Set.of(), "1.0.0", dates)).isEqualTo(UNKNOWN);
        // Neither version is semver and there are no dates, so the result is UNKNOWN.
        assertThat(compute(Set.of("x"), "y", null)).isEqualTo(UNKNOWN);
    }
}
