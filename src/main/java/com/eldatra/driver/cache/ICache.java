package com.eldatra.driver.cache;

/**
 * A store of string values with an expiry, behind ZenCache.
 */
public interface ICache {

    void close();

    String get(String key);

    /**
     * Keeps the value for the given seconds.
     */
    void set(String key, String value, int seconds);

    /**
     * Keeps the value for the given minutes.
     */
    default void set(String key, String value, Integer minutes) {
        set(key, value, minutes * 60);
    }

    void remove(String key);
}
