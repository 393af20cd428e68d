package com.beltatra.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The app's date texts; relative times and the "yyyy-MM-dd HH:mm:ss" form come from the moments
 * library's DateUtil.
 */
public final class DateUtil extends com.dalvinor.momentslibrary.utils.DateUtil {
    private DateUtil() {
    }

    /**
     * Parses "yyyy-MM-dd"; null for an empty or other text.
     */
    public static Date parseDate(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * "MM-dd HH:mm".
     */
    public static String formatTime(Date date) {
        return new SimpleDateFormat("MM-dd HH:mm").format(date);
    }
}
