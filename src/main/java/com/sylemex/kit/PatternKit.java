/*
 * Regex checks on strings; each public method runs one precompiled pattern against the whole value
 * through matches.
 */
package com.sylemex.kit;

import java.util.regex.Pattern;

/**
 * Each check returns false for null.
 */
public class PatternKit {

    /**
     * Needs at least one digit, so "" and "12a" fail.
     */
    private static final Pattern NUMBER = Pattern.compile("\\d+");

    private static final Pattern NUMBER_OR_CHAR = Pattern.compile("[A-Za-z0-9]+");

    /**
     * A date such as 1990-01-31 or 1990-1-31.
     */
    private static final Pattern BIRTHDAY = Pattern.compile("\\d{4}-(0?[1-9]|1[0-2])-(0?[1-9]|[12]\\d|3[01])");

    /**
     * The 24-hex-character form that StringKit.objectId produces.
     */
    private static final Pattern OBJECT_ID = Pattern.compile("[0-9a-fA-F]{24}");

    /**
     * An 11-digit mainland China mobile number.
     */
    private static final Pattern PHONE = Pattern.compile("1[3-9]\\d{9}");

    public static boolean isNumber(String value) {
        return matches(NUMBER, value);
    }

    public static boolean isNumberOrChar(String value) {
        return matches(NUMBER_OR_CHAR, value);
    }

    public static boolean isBirthday(String value) {
        return matches(BIRTHDAY, value);
    }

    public static boolean isObjectId(String value) {
        return matches(OBJECT_ID, value);
    }

    public static boolean isPhone(String value) {
        return matches(PHONE, value);
    }

    private static boolean matches(Pattern pattern, String value) {
        // matches() requires the entire string to fit, not a substring.
        return value != null && pattern.matcher(value).matches();
    }

}
