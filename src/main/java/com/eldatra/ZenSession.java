package com.eldatra;

/**
 * Values kept for one visitor (a session cookie id, or the user id) in ZenCache.
 */
public class ZenSession {

    private final String id;

    public ZenSession(String id) {
        this.id = id;
    }

    public String get(String key) {
        return ZenCache.get(cacheId(key));
    }

    /**
     * Strings are kept as they are, other values as JSON, for ZenCache's default time.
     */
    public void set(String key, Object value) {
        ZenCache.set(cacheId(key), value);
    }

    private String cacheId(String key) {
        return "session-" + id + "-" + key;
    }
}
