/*
 * Checks the version parser and the npm-style range parser: that versions sort by SemVer
 * precedence, that loose input is normalised or refused, and that ranges accept or refuse sample
 * versions.
 */
package com.brinorix.antepedia.tools.semverTool;

import com.brinorix.antepedia.tools.semverTool.expression.Range;
import com.brinorix.antepedia.tools.semverTool.expression.Version;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** The semver replacement: SemVer 2.0.0 parsing and precedence, npm ranges (NodeProcessor's onlyDirect check). */
class SemverTest {

    @Test
    void versionsParseAndOrderBySemverPrecedence() {
        // Ascending precedence: pre-releases sort before their release, numeric identifiers
        // compare as numbers (beta.2 before beta.11) and sort below alphanumeric ones (alpha.1
        // before alpha.beta).
        final List<String> ordered = List.of("1.0.0-alpha", "1.0.0-alpha.1", "1.0.0-alpha.beta", "1.0.0-beta", "1.0.0-beta.2",
                "1.0.0-beta.11", "1.0.0-rc.1", "1.0.0", "1.0.1", "1.10.0", "10.0.0");
        // The indices are a shuffle of 0 to 10, so sorting the parsed versions must give back the
        // list above exactly.
        assertThat(List.of(10, 0, 7, 3, 9, 1, 8, 6, 2, 5, 4).stream().map(i -> VersionParser.instance().parse(ordered.get(i)))
                .sorted().map(Version::toString).collect(Collectors.toList())).isEqualTo(ordered);
        // A leading v, surrounding spaces and build metadata are dropped, so this equals plain
        // 1.2.3.
        assertThat(Version.fromString(" v1.2.3+build.5 ")).isEqualTo(Version.fromString("1.2.3"));
        // Refused: too few or too many parts, non-numeric parts, a leading zero, an empty string
        // and an oversized major.
        for (String bad : List.of("1.2", "1.2.3.4", "5.3.20.RELEASE", "LGTM-3.45.12", "01.2.3", "", "9999999999.0.0")) {
            assertThatThrownBy(() -> VersionParser.instance().parse(bad)).as(bad).isInstanceOf(IllegalArgumentException.class);
        }
    }

    @Test
    void npmRangesAcceptAndRejectAsNpmDoes() {
        // range : accepted versions, then !rejected ones
        for (String line : List.of("^1.2.3: 1.2.3 1.9.9 !2.0.0 !1.3.0-beta !1.2.2", "^0.2.3: 0.2.9 !0.3.0", "^0.0.3: 0.0.3 !0.0.4",
                "^1.2.3-beta.2: 1.2.3-beta.4 1.2.3 !1.2.4-beta.1 !1.2.3-beta.1", "~1.2.3: 1.2.9 !1.3.0", "~0.2: 0.2.9 !0.3.0",
                "1.0.0 - 2.3: 1.0.0 2.3.9 !2.4.0 !0.9.9", "<1 || >=3: 0.9.0 3.0.0 !2.0.0", "*: 1.0.0 !1.0.0-rc.1", ": 5.0.0",
                "1.2.x: 1.2.7 !1.3.0", ">= 1.2.0 < 1.4: 1.3.5 !1.4.0", "2.0.1: 2.0.1 !2.0.2", ">1.2: 1.3.0 !1.2.9", "<=1.2: 1.2.9 !1.3.0")) {
            // The range text ends at the last colon, so ": 5.0.0" tests the empty range, which
            // accepts 5.0.0.
            final Range range = NpmStyleRangeParser.instance().parse(line.substring(0, line.lastIndexOf(':')));
            // The +2 skips the colon and its space; a leading ! marks a version the range must
            // refuse, e.g. ^1.2.3 refusing 1.3.0-beta.
            for (String v : line.substring(line.lastIndexOf(':') + 2).split(" ")) {
                assertThat(range.satisfyBy(Version.fromString(v.replace("!", "")))).as(line + " / " + v).isEqualTo(!v.startsWith("!"));
            }
        }
        // A null version never satisfies a range.
        assertThat(NpmStyleRangeParser.instance().parse("^1.0.0").satisfyBy(null)).isFalse();
        // Tags, file, git, alias and workspace specifiers are not ranges and must throw.
        for (String bad : List.of("latest", "file:../lib", "git+https://x/y.git", "npm:other@1.0.0", "workspace:*")) {
            assertThatThrownBy(() -> NpmStyleRangeParser.instance().parse(bad)).as(bad).isInstanceOf(IllegalArgumentException.class);
        }
    }
}
