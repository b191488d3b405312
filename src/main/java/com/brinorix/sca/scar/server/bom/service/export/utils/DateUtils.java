package com.brinorix.sca.scar.server.bom.service.export.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateUtils {

    /**
     * 24-hour clock to the minute, with no seconds and no time zone.
     */
    public static final String DATE_PATTERN = "yyyy-MM-dd HH:mm";

    /**
     * Formats the date in the server time zone; a new formatter is used on each call since
     * SimpleDateFormat is not thread-safe.
     */
    public static String formatDateWithPattern(Date date) {
        return new SimpleDateFormat(DATE_PATTERN).format(date);
    }

    private DateUtils() {
        throw new AssertionError();
    }
}
