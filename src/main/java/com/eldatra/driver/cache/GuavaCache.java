/*
 * Holds entries in an unbounded Guava cache that has no expiry of its own. Each Entry carries its
 * deadline in epoch milliseconds, and only get checks it, so an expired entry stays in memory
 * until it is read, removed or cleared by close.
 */
package com.eldatra.driver.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

/**
 * In-process cache. Each entry keeps its own expiry time and is dropped when read after it.
 */
public class GuavaCache implements ICache {

    private final Cache<String, Entry> cache = CacheBuilder.newBuilder().build();

    @Override
    public void close() {
        cache.invalidateAll();
    }

    @Override
    public String get(String key) {
        Entry entry = cache.getIfPresent(key);
        if (entry == null) {
            return null;
        }
        // Only a deadline strictly before now counts as expired, so an entry is still returned
        // during its last millisecond.
        if (entry.expireAt < System.currentTimeMillis()) {
            cache.invalidate(key);
            return null;
        }
        return entry.value;
    }

    @Override
    public void set(String key, String value, int seconds) {
        // seconds * 1000L is computed as a long, so large second counts do not overflow int; for
        // example, 30 seconds adds 30000 ms.
        cache.put(key, new Entry(value, System.currentTimeMillis() + seconds * 1000L));
    }

    @Override
    public void remove(String key) {
        cache.invalidate(key);
    }

    private static class Entry {
        private final String value;
        private final long expireAt;

        private Entry(String value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }
    }
}
