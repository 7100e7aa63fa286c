package com.eldatra;

import com.sylemex.mvc.http.Cookie;

import java.util.Map;

/**
 * The request's cookies, handed to controller methods that take a ZenCookie.
 */
public class ZenCookie {

    private final Map<String, Cookie> cookies;

    public ZenCookie(Map<String, Cookie> cookies) {
        this.cookies = cookies;
    }

    /**
     * The value of the named cookie, or null when the request has none of that name.
     */
    public String get(String name) {
        Cookie cookie = cookies.get(name);
        return cookie == null ? null : cookie.value();
    }
}
