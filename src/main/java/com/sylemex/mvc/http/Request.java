/*
 * Reads a fully aggregated Netty request once, in the constructor, into plain fields. The query
 * string is split from the path and cookies are decoded from the Cookie header. For URL-encoded or
 * multipart bodies, readForm decodes fields and files. Query and form values are collected per
 * name in one map and put into parameters only after both sources are read, so a name used in both
 * keeps every value.
 */
package com.sylemex.mvc.http;

import com.eldatra.ZenData;
import com.sylemex.mvc.multipart.FileItem;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpDataFactory;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;
import io.netty.util.AsciiString;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An HTTP request, read whole when it is built: path, method, headers, cookies, query and form
 * parameters, uploaded files.
 */
public class Request {

    /**
     * Form data is kept in memory, as the aggregated request already is.
     */
    private static final HttpDataFactory dataFactory = new DefaultHttpDataFactory(false, StandardCharsets.UTF_8);

    private final String uri;

    private final String method;

    private final HttpHeaders headers;

    private final Map<String, Cookie> cookies = new HashMap<>();

    private final ZenData parameters = new ZenData();

    private final Map<String, FileItem> fileItems = new HashMap<>();

    /**
     * Throws IOException when reading a form part fails.
     */
    public Request(FullHttpRequest request) throws IOException {
        // E.g. "/user/list.json?id=3" gives path "/user/list.json" and parameter id; escapes
        // decode as UTF-8.
        QueryStringDecoder queryDecoder = new QueryStringDecoder(request.uri(), StandardCharsets.UTF_8);
        this.uri = queryDecoder.path();
        this.method = request.method().name();
        this.headers = request.headers();

        String cookieHeader = headers.get(HttpHeaderNames.COOKIE);
        if (cookieHeader != null) {
            // LAX tolerates malformed cookie text; with a repeated name the later cookie replaces
            // the earlier.
            for (io.netty.handler.codec.http.cookie.Cookie cookie : ServerCookieDecoder.LAX.decode(cookieHeader)) {
                cookies.put(cookie.name(), new Cookie().name(cookie.name()).value(cookie.value()));
            }
        }

        // query and form values by name; a name given several times keeps all its values
        Map<String, List<String>> values = new LinkedHashMap<>();
        // Copied into modifiable lists because readForm appends to them; query values come first,
        // so ?tag=a with body tag=b gives [a, b].
        queryDecoder.parameters().forEach((name, list) -> values.put(name, new ArrayList<>(list)));
        // Other bodies, such as JSON, are not read into parameters.
        if (isForm(request)) {
            readForm(request, values);
        }
        values.forEach(parameters::put);
    }

    private static boolean isForm(FullHttpRequest request) {
        // Parameters such as charset or boundary are stripped, so "multipart/form-data;
        // boundary=x" still matches.
        CharSequence mimeType = HttpUtil.getMimeType(request);
        return mimeType != null
                && (AsciiString.contentEqualsIgnoreCase(mimeType, HttpHeaderValues.APPLICATION_X_WWW_FORM_URLENCODED)
                || AsciiString.contentEqualsIgnoreCase(mimeType, HttpHeaderValues.MULTIPART_FORM_DATA));
    }

    private void readForm(FullHttpRequest request, Map<String, List<String>> values) throws IOException {
        // UTF-8 applies to fields that declare no charset.
        HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(dataFactory, request, StandardCharsets.UTF_8);
        try {
            for (InterfaceHttpData data : decoder.getBodyHttpDatas()) {
                if (data instanceof FileUpload) {
                    FileUpload upload = (FileUpload) data;
                    FileItem item = new FileItem();
                    item.setName(upload.getName());
                    item.setFileName(upload.getFilename());
                    item.setContentType(upload.getContentType());
                    // The bytes already sit in memory because dataFactory never spills to disk.
                    item.setData(upload.get());
                    // A second file under the same field name replaces the first.
                    fileItems.put(upload.getName(), item);
                } else if (data instanceof Attribute) {
                    Attribute attribute = (Attribute) data;
                    // Repeated fields are appended in body order to the name's list.
                    values.computeIfAbsent(attribute.getName(), name -> new ArrayList<>()).add(attribute.getValue());
                }
            }
        } finally {
            // In finally, so the decoder's part data is released even when decoding throws.
            decoder.destroy();
        }
    }

    /**
     * The path, without the query string.
     */
    public String uri() {
        return uri;
    }

    /**
     * Upper case, e.g. "GET".
     */
    public String method() {
        return method;
    }

    /**
     * The header value (name in any case), or null.
     */
    public String header(String name) {
        return headers.get(name);
    }

    public Map<String, Cookie> cookies() {
        return cookies;
    }

    /**
     * The cookie's value, or null.
     */
    public String cookie(String name) {
        Cookie cookie = cookies.get(name);
        return cookie == null ? null : cookie.value();
    }

    /**
     * Query and form parameters; the values of a repeated name are joined with commas.
     */
    public ZenData parameters() {
        return parameters;
    }

    /**
     * Uploaded files by form field name.
     */
    public Map<String, FileItem> fileItems() {
        return fileItems;
    }

}
