package com.sylemex.kit;

import com.eldatra.util.Converter;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Times are epoch milliseconds.
 */
public class DateKit {

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Parses "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss" (as Converter.getDate does); null when the value
     * is empty or does not parse.
     */
    public static Long toDate(String value) {
        Date date = Converter.getDate(value);
        return date == null ? null : date.getTime();
    }

    /**
     * Formats as "yyyy-MM-dd HH:mm:ss".
     */
    public static String toString(Long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    /**
     * Formats as "yyyy-MM-dd".
     */
    public static String toShortString(Long time) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
    }

}
