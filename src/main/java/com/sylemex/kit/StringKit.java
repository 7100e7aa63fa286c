package com.sylemex.kit;

import org.bson.types.ObjectId;

public class StringKit {

    /**
     * The extension of the last path segment, e.g. "json" for "/user/list.json"; null when that
     * segment has no dot.
     */
    public static String fileExt(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int idx = name.lastIndexOf('.');
        if (idx < 0) {
            return null;
        }
        return name.substring(idx + 1);
    }

    /**
     * True for null, empty or whitespace-only strings.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * A new MongoDB ObjectId as 24 lowercase hex characters.
     */
    public static String objectId() {
        return new ObjectId().toHexString();
    }

}
