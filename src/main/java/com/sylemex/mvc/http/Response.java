/*
 * Collects what a handler answers: a status, ordered headers, cookies, a content type and a body,
 * with each setter returning the same Response so calls chain. text and html each set both the
 * type and the body, so whichever runs last wins. redirect only changes the status and the
 * Location header and leaves any body in place.
 */
package com.sylemex.mvc.http;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a request answers, written out by the server once the handler returns. Status 200 unless
 * set.
 */
public class Response {

    private static final String JSON_TYPE = "application/json;charset=UTF-8";

    private static final String HTML_TYPE = "text/html;charset=UTF-8";

    private int status = 200;

    /**
     * Insertion-ordered, so headers are written in the order they were first set. Setting a name
     * again replaces its value instead of adding a second header.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();

    private final List<Cookie> cookies = new ArrayList<>();

    private String contentType;

    private String body;

    public int status() {
        return status;
    }

    public Response status(int status) {
        this.status = status;
        return this;
    }

    public Map<String, String> headers() {
        return headers;
    }

    public Response header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public List<Cookie> cookies() {
        return cookies;
    }

    public Response cookie(Cookie cookie) {
        cookies.add(cookie);
        return this;
    }

    public Response cookie(String name, String value) {
        return cookie(new Cookie().name(name).value(value));
    }

    public String contentType() {
        return contentType;
    }

    public String body() {
        return body;
    }

    /**
     * A JSON (or JSONP) body.
     */
    public Response text(String text) {
        this.contentType = JSON_TYPE;
        this.body = text;
        return this;
    }

    /**
     * An HTML page.
     */
    public Response html(String html) {
        this.contentType = HTML_TYPE;
        this.body = html;
        return this;
    }

    /**
     * A 302 to the url.
     */
    public Response redirect(String url) {
        this.status = 302;
        // Goes through the same map as header, so any Location set earlier is overwritten.
        headers.put("Location", url);
        return this;
    }

}
