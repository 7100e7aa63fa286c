package com.eldatra;

import com.alibaba.fastjson.JSONObject;
import com.eldatra.domain.ZenAction;
import com.sylemex.kit.GsonKit;
import com.sylemex.mvc.http.Cookie;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The result of every call. toJSON() gives {"success", "message", "action", "data"} (nulls
 * kept); cookies are not in the JSON, Invoke sets them on the response.
 */
public class ZenResult {

    private boolean success;

    private String message;

    private String action = ZenAction.NORMAL.getValue();

    /**
     * A map (put), or whatever setData set: a list of rows, a row, a number, a string.
     */
    private Object data;

    private List<Cookie> cookies;

    private ZenResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static ZenResult success() {
        return new ZenResult(true, null);
    }

    public static ZenResult success(String message) {
        return new ZenResult(true, message);
    }

    public static ZenResult fail() {
        return new ZenResult(false, null);
    }

    public static ZenResult fail(String message) {
        return new ZenResult(false, message);
    }

    public static ZenResult error(String message) {
        return new ZenResult(false, message);
    }

    public static ZenResult error(Exception e) {
        return new ZenResult(false, e.getMessage() == null ? e.toString() : e.getMessage());
    }

    public static ZenResult noLogin() {
        return fail("请先登录").setAction(ZenAction.GOLOGIN);
    }

    public static ZenResult noPermision() {
        return fail("没有权限");
    }

    /**
     * Reads a result from the JSON that toJSON() writes.
     */
    public static ZenResult parse(String content) {
        JSONObject json = GsonKit.parse(content);
        ZenResult result = new ZenResult(json.getBooleanValue("success"), json.getString("message"));
        if (json.containsKey("action")) {
            result.action = json.getString("action");
        }
        result.data = json.get("data");
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public ZenResult setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getAction() {
        return action;
    }

    public ZenResult setAction(ZenAction action) {
        this.action = action.getValue();
        return this;
    }

    public Object getData() {
        return data;
    }

    public ZenResult setData(Object data) {
        this.data = data;
        return this;
    }

    /**
     * Puts a value into the data map, which is created on the first put.
     */
    @SuppressWarnings("unchecked")
    public ZenResult put(String key, Object value) {
        if (data == null) {
            data = new HashMap<String, Object>();
        }
        ((Map<String, Object>) data).put(key, value);
        return this;
    }

    /**
     * A value of the data map; null when data is not a map.
     */
    public Object get(String key) {
        return data instanceof Map ? ((Map<?, ?>) data).get(key) : null;
    }

    public ZenResult emptyArray() {
        data = new ArrayList<>();
        return this;
    }

    /**
     * True when there is no data, or it is an empty list or map.
     */
    public boolean isEmpty() {
        if (data instanceof Collection) {
            return ((Collection<?>) data).isEmpty();
        }
        if (data instanceof Map) {
            return ((Map<?, ?>) data).isEmpty();
        }
        return data == null;
    }

    @SuppressWarnings("unchecked")
    public List<Object> getList() {
        return data instanceof List ? (List<Object>) data : null;
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getListWidthMap() {
        return data instanceof List ? (List<Map<String, Object>>) data : null;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getMap() {
        return data instanceof Map ? (Map<String, Object>) data : null;
    }

    public List<Cookie> getCookies() {
        return cookies;
    }

    public ZenResult addCookie(Cookie cookie) {
        if (cookies == null) {
            cookies = new ArrayList<>();
        }
        cookies.add(cookie);
        return this;
    }

    public String toJSON() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("success", success);
        json.put("message", message);
        json.put("action", action);
        json.put("data", data);
        return GsonKit.stringifyWithNull(json);
    }
}
