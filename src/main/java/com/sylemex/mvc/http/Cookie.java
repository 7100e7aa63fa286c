/*
 * Holds one cookie's attributes; Request fills only name and value from the Cookie header.
 */
package com.sylemex.mvc.http;

/**
 * A cookie with fluent accessors; setters return this. Its path is "/". maxAge is in seconds;
 * unset (Long.MIN_VALUE) it is a session cookie.
 */
public class Cookie {

    /**
     * Request uses it as the key of its cookie map.
     */
    private String name;

    private String value;

    private String domain;

    /**
     * No setter exists, so every cookie keeps this path.
     */
    private String path = "/";

    private long maxAge = Long.MIN_VALUE;

    private boolean httpOnly;

    public String name() {
        return name;
    }

    public Cookie name(String name) {
        this.name = name;
        return this;
    }

    public String value() {
        return value;
    }

    public Cookie value(String value) {
        this.value = value;
        return this;
    }

    public String domain() {
        return domain;
    }

    public Cookie domain(String domain) {
        this.domain = domain;
        return this;
    }

    public String path() {
        return path;
    }

    public long maxAge() {
        return maxAge;
    }

    public Cookie maxAge(long maxAge) {
        this.maxAge = maxAge;
        return this;
    }

    public boolean httpOnly() {
        return httpOnly;
    }

    public Cookie httpOnly(boolean httpOnly) {
        this.httpOnly = httpOnly;
        return this;
    }

}
