/*
 * Wraps one XMemcached client, built from a space-separated list of host:port servers. The
 * constructor fails at once when the client cannot be built. After that, get, set and remove each
 * catch the client's timeout, interrupt and memcached exceptions, log them together with the key,
 * and return normally, with get returning null.
 */
package com.eldatra.driver.cache;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.exception.MemcachedException;
import net.rubyeye.xmemcached.utils.AddrUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.TimeoutException;

/**
 * Cache on memcached servers, e.g. "127.0.0.1:11211 10.0.0.2:11211" (setting memcache).
 * Failures after the start are logged and read as a miss.
 */
public class Memcache implements ICache {

    private static final Logger log = LoggerFactory.getLogger(Memcache.class);

    private final MemcachedClient client;

    public Memcache(String serverList) {
        try {
            client = new XMemcachedClientBuilder(AddrUtil.getAddresses(serverList)).build();
        } catch (IOException e) {
            // The IOException is rethrown unchecked so the constructor needs no throws clause; the
            // server list is kept in the message.
            throw new UncheckedIOException("memcache " + serverList, e);
        }
    }

    @Override
    public void close() {
        try {
            client.shutdown();
        } catch (IOException e) {
            log.error("memcache close", e);
        }
    }

    @Override
    public String get(String key) {
        try {
            // The client returns null for a missing key, and the catch below also returns null, so
            // callers cannot tell a miss from a failure.
            return client.get(key);
        } catch (TimeoutException | InterruptedException | MemcachedException e) {
            log.error("memcache get " + key, e);
            return null;
        }
    }

    @Override
    public void set(String key, String value, int seconds) {
        try {
            // The expiry argument sits between the key and the value and is in seconds, the same
            // unit as the seconds overload of ICache.set.
            client.set(key, seconds, value);
        } catch (TimeoutException | InterruptedException | MemcachedException e) {
            log.error("memcache set " + key, e);
        }
    }

    @Override
    public void remove(String key) {
        try {
            client.delete(key);
        } catch (TimeoutException | InterruptedException | MemcachedException e) {
            log.error("memcache remove " + key, e);
        }
    }
}
