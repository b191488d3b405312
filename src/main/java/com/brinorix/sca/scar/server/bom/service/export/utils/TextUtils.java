package com.brinorix.sca.scar.server.bom.service.export.utils;

import org.apache.commons.lang3.StringUtils;

public class TextUtils {

    /**
     * Header cells take a third of the page: about this many characters of an 11 pt proportional
     * font such as Calibri fit on one line.
     */
    private static final int HEADER_MAX_LENGTH = 38;

    /**
     * Cuts the text to what fits on one line of a header cell, ending it with "..." when cut. The
     * limit is sized for the proportional fonts the export uses.
     */
    public String limitedHeaderText(String text, String font) {
        // Null is treated as "". The result is at most 38 characters with the "...": a
        // 50-character text gives 35 characters plus "...". The font argument does not change the
        // limit.
        return StringUtils.abbreviate(StringUtils.defaultString(text), HEADER_MAX_LENGTH);
    }

    /**
     * Cuts a word into pieces of at most maxLength characters, each preceded by a space, so the
     * result can be appended to a space-separated text.
     */
    public String splitByLengthAndConcatWithSpaces(String word, int maxLength) {
        StringBuilder builder = new StringBuilder();
        // maxLength must be positive: with 0, i never advances. Example: ("abcdefg", 3) gives "
        // abc def g". An empty word gives "".
        for (int i = 0; i < word.length(); i += maxLength) {
            builder.append(' ').append(word, i, Math.min(word.length(), i + maxLength));
        }
        return builder.toString();
    }

    /**
     * True when the text has at least one letter and no lower-case letter, e.g. a heading such as
     * "TERMS AND CONDITIONS".
     */
    public boolean isStringUpperCase(String text) {
        // Null and texts without letters such as "123" give false. "A1 B" gives true, since digits
        // and spaces are ignored.
        return text != null
                && text.chars().anyMatch(Character::isLetter)
                && text.chars().noneMatch(Character::isLowerCase);
    }
}
