package com.brinorix.sca.scar.server.analyzer.scanner.options;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A set of file filter lines, grouped by kind. Each line value is a glob ('*' any text, '?' one
 * character) kept as a regular expression; deregexize gives the glob back. A filter excludes the
 * matching files unless setInclude is called.
 */
public class FileFilter {

    public enum FilterType {
        INCLUDE,
        EXCLUDE
    }

    /**
     * What a line is matched against.
     */
    public enum LineFilter {
        /** The file name, e.g. "*.min.js". */
        NAME,
        /** The file extension, with or without its dot, e.g. "js". */
        EXTENSION,
        /** The name of any folder holding the file, e.g. "node_modules". */
        FOLDER,
        /** The end of the file path, from a folder boundary, e.g. "src/test/*". */
        PATH
    }

    /**
     * Characters escaped with a backslash. '*' and '?' are in this list but are handled before
     * this check.
     */
    private static final String REGEX_SPECIALS = "\\.[]{}()<>*+-=!?^$|";

    /**
     * A new filter excludes until setInclude is called.
     */
    private FilterType type = FilterType.EXCLUDE;
    private Map<LineFilter, List<Pattern>> lineFilters = new LinkedHashMap<>();

    public void setInclude() {
        this.type = FilterType.INCLUDE;
    }

    @JsonIgnore
    public boolean isInclude() {
        return FilterType.INCLUDE.equals(type);
    }

    @JsonIgnore
    public boolean isExclude() {
        return !isInclude();
    }

    /**
     * Adds a glob line under the given kind; a null value is ignored.
     */
    public void addLineFilter(final LineFilter lineFilter, final String value) {
        if (value != null) {
            // Each kind keeps its lines in the order they were added, and kinds keep the order
            // they first appeared.
            lineFilters.computeIfAbsent(lineFilter, k -> new ArrayList<>()).add(Pattern.compile(regexize(value)));
        }
    }

    /**
     * Example: "*.min.js" becomes ".*\.min\.js". Because '.' is always escaped, deregexize can
     * read an unescaped '.' as '?' and ".*" as '*'.
     */
    static String regexize(final String glob) {
        final StringBuilder sb = new StringBuilder();
        for (char c : glob.toCharArray()) {
            if (c == '*') {
                sb.append(".*");
            } else if (c == '?') {
                sb.append('.');
            } else if (REGEX_SPECIALS.indexOf(c) >= 0) {
                sb.append('\\').append(c);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Turns a regular expression made by this class back into its glob.
     */
    public static String deregexize(final String regex) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < regex.length(); i++) {
            final char c = regex.charAt(i);
            // For an escaped character the backslash is dropped, so "\." gives "." and not "?".
            if (c == '\\' && i + 1 < regex.length()) {
                sb.append(regex.charAt(++i));
            } else if (c == '.' && i + 1 < regex.length() && regex.charAt(i + 1) == '*') {
                sb.append('*');
                i++;
            } else if (c == '.') {
                sb.append('?');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public FilterType getType() {
        return type;
    }

    public void setType(final FilterType type) {
        this.type = type;
    }

    public Map<LineFilter, List<Pattern>> getLineFilters() {
        return lineFilters;
    }

    public void setLineFilters(final Map<LineFilter, List<Pattern>> lineFilters) {
        this.lineFilters = lineFilters;
    }
}
