package com.eldatra.util;

/**
 * Converts a value to a given type.
 */
public class ClassWrap {

    /**
     * A value of the type (or null) is returned as it is; any other value is converted from its
     * string form to a basic type or Date (ZenPrimitives.convert), else gives null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T toJavaObject(Object value, Class<T> clazz) {
        if (value == null || clazz.isInstance(value)) {
            return (T) value;
        }
        return (T) ZenPrimitives.convert(clazz, value.toString());
    }
}
