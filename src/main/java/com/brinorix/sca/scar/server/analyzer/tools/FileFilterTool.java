/*
 * Decides whether one file matches one filter line, given a kind of line and a regular expression.
 * The file path is first turned to '/' separators, then the kind picks what is matched: the name,
 * the extension, each folder segment, or each tail of the path that starts at a folder boundary.
 * Every test is a full match of the expression.
 */
package com.brinorix.sca.scar.server.analyzer.tools;

import com.brinorix.sca.scar.server.analyzer.scanner.options.FileFilter;

import java.io.File;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

/**
 * Matches one file against one filter line (see FileFilter.LineFilter).
 */
public final class FileFilterTool {

    /**
     * Utility holder; instantiation is refused, even through reflection.
     */
    private FileFilterTool() {
        throw new AssertionError();
    }

    /**
     * True when the file (its path relative to the scanned folder) matches the line. The pattern is
     * a regular expression, as a Pattern or as its text.
     */
    public static <V> boolean filter(final FileFilter.LineFilter type, final File file, final V pattern) {
        // A pattern given as text is compiled again on every call.
        final Pattern regex = pattern instanceof Pattern ? (Pattern) pattern : Pattern.compile(String.valueOf(pattern));
        final String path = FilenameUtils.separatorsToUnix(file.getPath());
        switch (type) {
            case NAME:
                return regex.matcher(file.getName()).matches();
            case EXTENSION:
                final String extension = FilenameUtils.getExtension(file.getName());
                // The extension comes without its dot, so both "js" and "\.js" match "a.min.js"; a
                // file with no extension never matches.
                return !extension.isEmpty()
                        && (regex.matcher(extension).matches() || regex.matcher("." + extension).matches());
            case FOLDER:
                final String[] segments = path.split("/");
                // The last segment is the file name and is skipped, as are empty segments from a
                // leading slash; "src/node_modules/x.js" tests "src" and "node_modules".
                for (int i = 0; i < segments.length - 1; i++) {
                    if (!segments[i].isEmpty() && regex.matcher(segments[i]).matches()) {
                        return true;
                    }
                }
                return false;
            case PATH:
                for (int i = 0; i < path.length(); i++) {
                    // A tail may start at index 0, at a slash or just after one, so "src/test/.*"
                    // matches "a/src/test/B.java" from index 2.
                    if ((i == 0 || path.charAt(i) == '/' || path.charAt(i - 1) == '/') && regex.matcher(path.substring(i)).matches()) {
                        return true;
                    }
                }
                return false;
            default:
                return false;
        }
    }
}
