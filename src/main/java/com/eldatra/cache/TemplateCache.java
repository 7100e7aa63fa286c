package com.eldatra.cache;

import com.eldatra.executor.EnjoyExecutor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Template contents in process, by template id.
 */
public class TemplateCache {

    private static final Map<String, String> templates = new ConcurrentHashMap<>();

    public static String get(String key) {
        return templates.get(key);
    }

    public static void set(String key, String content) {
        templates.put(key, content);
    }

    /**
     * Also drops the template engine's copy, so the next page request reads the template again.
     */
    public static void remove(String key) {
        templates.remove(key);
        EnjoyExecutor.removeCache(key);
    }
}
