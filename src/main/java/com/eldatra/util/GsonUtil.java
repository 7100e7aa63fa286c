/*
 * Thin wrappers around one shared Gson instance for JSON parsing and serialising. The parse
 * methods return null for null or empty input, while parseMap returns an empty map instead.
 * stringify passes strings through unchanged and serialises anything else.
 */
package com.eldatra.util;

import com.google.common.base.Strings;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GsonUtil {
	
	/**
	 * Gson instances are thread-safe, so this single instance serves every call.
	 */
	private static final Gson gson = new Gson();
	
	public static <T> T parse(String json, Class<T> clazz) {
		if (Strings.isNullOrEmpty(json)) {
			return null;
		}
		return gson.fromJson(json, clazz);
	}
	
	public static List<Object> parseList(String json){
		if (Strings.isNullOrEmpty(json)) {
			return null;
		}
		// Untyped elements follow Gson's defaults, e.g. JSON numbers become Double.
		return gson.fromJson(json, new TypeToken<List<Object>>() {}.getType());
	}
	
	public static Gson instance(){
		return gson;
	}
	
	public static List<HashMap<String,Object>> parseListMap(String json){
		if (Strings.isNullOrEmpty(json)) {
			return null;
		}
		return gson.fromJson(json, new TypeToken<List<HashMap<String,Object>>>() {}.getType());
	}
	
	public static Map<String,Object> parseMap(String jsonStr){
		Map<String,Object> paramMap = new HashMap<String,Object>();
		if (!Strings.isNullOrEmpty(jsonStr)) {
			Type typeOfT = new TypeToken<Map<String,Object>>() {}.getType();
			// The empty default is replaced only when there is text to parse.
			paramMap = gson.fromJson(jsonStr, typeOfT);
		}
		return paramMap;
	}
	
	public static String stringify(Object object){
		// Strings are returned as is, not quoted, so "a" yields a rather than "\"a\"".
		if(object instanceof String){
			return (String) object;
		}
		return gson.toJson(object);
	}


}
