/*
 * Turns strings into typed values. On empty or unparsable text each method returns null, or false
 * for booleans, instead of throwing. Every method first checks for null or empty text with Guava's
 * Strings.isNullOrEmpty.
 */
package com.eldatra.util;

import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 所有类型转换基类
 */
public class Converter {
    public static Date getDate(String value) {
        if (Strings.isNullOrEmpty(value)) {
            return null;
        }
        SimpleDateFormat shortDate = null;
        // Length picks the pattern: a ten-character day string uses yyyy-MM-dd, while twelve
        // characters or more must also carry the time. A parse failure falls through to null. A
        // new SimpleDateFormat is built on each call because instances are not thread-safe.
        if (value.length() < 12) {
            shortDate = new SimpleDateFormat("yyyy-MM-dd");
            try {
                return shortDate.parse(value);
            } catch (Exception ex) {}
        } else {
            SimpleDateFormat fullDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                return fullDate.parse(value);
            } catch (Exception ex) {}
        }
        return null;
    }

    public static Boolean getBoolean(String value) {
        if (Strings.isNullOrEmpty(value)) {
            return false;
        }
        // Matching ignores case, so "YES" or "On" give true.
        if (value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("y") || value.equalsIgnoreCase("true")
                || value.equalsIgnoreCase("on") || value.equalsIgnoreCase("1")) {
            return true;
        }
        if (value.equalsIgnoreCase("no") || value.equalsIgnoreCase("n") || value.equalsIgnoreCase("false")
                || value.equalsIgnoreCase("off") || value.equalsIgnoreCase("0")) {
            return false;
        }
        // Text in neither list, such as "maybe", also gives false.
        return false;
    }

    public static Character getCharacter(String value) {
        // Only the first character is returned; the rest of the string is dropped.
        return Strings.isNullOrEmpty(value) ? null : value.charAt(0);
    }

    public static Float getFloat(String value) {
        if (Strings.isNullOrEmpty(value)) {
            return null;
        }
        try {
            // A format error is swallowed, so "abc" gives null while "1.5" gives 1.5.
            return new Float(value);
        } catch (Exception ex) {}
        return null;

    }

    public static BigDecimal getDecimal(String value) {
        if (Strings.isNullOrEmpty(value)) {
            return null;
        }
        try {
            return new BigDecimal(value);
        } catch (Exception ex) {}
        return null;
    }

    public static Double getDouble(String value) {
        if (Strings.isNullOrEmpty(value)) {
            return null;
        }
        try {
            return new Double(value);
        } catch (Exception ex) {}
        return null;
    }
}
