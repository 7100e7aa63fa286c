/*
 * Static wrappers over fastjson that parse JSON text into typed objects, typed lists, maps or a
 * JSONObject, and serialize objects back to text. Blank input is handled differently per method:
 * most parse methods return null for null or empty text, parseMap returns an empty HashMap, and
 * parseListMap passes the text straight to fastjson.
 */
package com.sylemex.kit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GsonKit {

    public static <T> T parse(String json, Class<T> clazz) {
        if (Strings.isNullOrEmpty(json)) {
            return null;
        }
        return JSON.parseObject(json, clazz);
    }

    public static <T> List<T> parseList(String json, Class<T> clazz) {
        if (Strings.isNullOrEmpty(json)) {
            return null;
        }
        return JSON.parseArray(json, clazz);
    }

    public static List<Map<String, Object>> parseListMap(String json) {
        // The anonymous TypeReference subclass keeps the full List<Map<String, Object>> generic
        // type available at runtime so fastjson can see it.
        return JSON.parseObject(json, new TypeReference<List<Map<String, Object>>>(){});
    }

    public static List<Object> parseList(String json) {
        if (Strings.isNullOrEmpty(json)) {
            return null;
        }
        return JSON.parseArray(json);
    }

    public static JSONObject parse(String jsonStr) {
        if (Strings.isNullOrEmpty(jsonStr)) {
            return null;
        }
        return JSON.parseObject(jsonStr);
    }

    public static Map<String, Object> parseMap(String jsonStr) {
        if (Strings.isNullOrEmpty(jsonStr)) {
            // An empty map instead of null lets callers such as HttpKit's AsMap methods read
            // entries without a null check when no body came back.
            return new HashMap<>();
        }
        return JSON.parseObject(jsonStr, new TypeReference<Map<String, Object>>(){});
    }

    public static String stringify(Object object) {
        return JSON.toJSONString(object);
    }

    /**
     * Serializes the object, keeping map entries whose value is null.
     */
    public static String stringifyWithNull(Object object) {
        return JSON.toJSONString(object, SerializerFeature.WriteMapNullValue);
    }

}
