package com.brinorix.sca.scar.server.analyzer.tools;

import com.brinorix.sca.scar.server.analyzer.structure.Component;
import com.brinorix.sca.scar.server.analyzer.structure.FileElement;
import com.brinorix.sca.scar.server.analyzer.structure.FileNode;
import com.brinorix.sca.scar.server.sam.domain.data.ScaProject;

import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Tests used by the COMMON_DETECT level of the SCA scanner. A component for which one of them is
 * true is a weak match: its files are moved into the shared "Found in SCA" component.
 */
public final class ScaFilters {

    /**
     * A project whose git repository has fewer stars than this is seldom the real origin of a file.
     */
    static final int MIN_GIT_STARS = 10;

    /**
     * File names found in almost every project: a match on them alone says little.
     */
    private static final Set<String> COMMON_NAMES = Set.of(
            "license", "license.txt", "license.md", "licence", "licence.txt", "licence.md", "copying",
            "notice", "notice.txt", "notice.md", "authors", "contributors", "readme", "readme.txt",
            "readme.md", "changelog", "changelog.md", "changes", "history.md", "makefile",
            ".gitignore", ".gitattributes", ".editorconfig", ".npmignore", ".travis.yml", ".eslintrc",
            ".eslintrc.json", ".prettierrc", "index.js", "index.ts", "index.html", "main.js",
            "package.json", "tsconfig.json", "setup.py", "setup.cfg", "__init__.py", "pom.xml",
            "build.gradle", "gradlew", "gradlew.bat", "mvnw", "mvnw.cmd", "favicon.ico");

    /**
     * Folders holding tests, samples or documentation rather than the component itself.
     */
    private static final Pattern COMMON_FOLDERS = Pattern.compile(
            "(?i).*/(tests?|__tests__|spec|examples?|samples?|docs?|demo|\\.github)/.*");

    /**
     * This class has only static helpers, and the constructor always throws.
     */
    private ScaFilters() {
        throw new AssertionError();
    }

    /**
     * True when the project's repository is known to have fewer than MIN_GIT_STARS stars.
     */
    public static boolean filterGitStars(final Component component, final ScaProject project) {
        // An unknown star count (no project, or null stars) never marks the component as weak.
        return project != null && project.getStars() != null && project.getStars() < MIN_GIT_STARS;
    }

    /**
     * True when the component was matched on a single file.
     */
    public static boolean filterOneFile(final Component component, final ScaProject project) {
        // Exactly one file. A component with no files does not match this test.
        return component.getFiles().size() == 1;
    }

    /**
     * True when every matched file is a common file (LICENSE, README, index.js...) or lies in a
     * test, sample or documentation folder.
     */
    public static boolean filterCommonPaths(final Component component, final ScaProject project) {
        // A component with no files is not common. Files without a node are dropped before the
        // test.
        return !component.getFiles().isEmpty() && component.getFiles().stream()
                .map(FileElement::getFileNode)
                .filter(Objects::nonNull)
                .allMatch(ScaFilters::isCommon);
    }

    private static boolean isCommon(final FileNode node) {
        // Locale.ROOT keeps lowercasing the same in every locale, for example "README" under a
        // Turkish default locale. A null name becomes "null", which is not in the set. getPath
        // starts with "/", so a top-level "/test/a.js" matches. The folder must sit above the
        // file, so a file named "test" does not match.
        return COMMON_NAMES.contains(String.valueOf(node.getName()).toLowerCase(Locale.ROOT))
                || COMMON_FOLDERS.matcher(node.getPath()).matches();
    }
}
