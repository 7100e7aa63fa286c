/*
 * Keeps API definition JSON in one process-wide concurrent map; set, get and remove all build the
 * same key from app, type and name, so an entry is found only with all three matching.
 */
package com.eldatra.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * API definitions (JSON) in process, by app, type and name.
 */
public class ApiCache {

    private static final Map<String, String> apis = new ConcurrentHashMap<>();

    public static void set(String app, String name, String type, String content) {
        apis.put(key(app, name, type), content);
    }

    public static String get(String app, String name, String type) {
        return apis.get(key(app, name, type));
    }

    public static void remove(String app, String name, String type) {
        apis.remove(key(app, name, type));
    }

    /**
     * Type comes before name in the key although the arguments pass name first: app "notes", name
     * "list", type "query" gives "notes/query/list".
     */
    private static String key(String app, String name, String type) {
        return app + "/" + type + "/" + name;
    }
}
