package com.eldatra.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ZenPrimitives {

	private static final Map<Class<?>, Class<?>> PRIMITIVE_TO_WRAPPER_TYPE = new HashMap<Class<?>, Class<?>>();
	static {
		PRIMITIVE_TO_WRAPPER_TYPE.put(boolean.class, Boolean.class);
		PRIMITIVE_TO_WRAPPER_TYPE.put(byte.class, Byte.class);
		PRIMITIVE_TO_WRAPPER_TYPE.put(char.class, Character.class);
		PRIMITIVE_TO_WRAPPER_TYPE.put(double.class, Double.class);
		PRIMITIVE_TO_WRAPPER_TYPE.put(float.class, Float.class);
		PRIMITIVE_TO_WRAPPER_TYPE.put(int.class, Integer.class);
		PRIMITIVE_TO_WRAPPER_TYPE.put(long.class, Long.class);
		PRIMITIVE_TO_WRAPPER_TYPE.put(short.class, Short.class);
		PRIMITIVE_TO_WRAPPER_TYPE.put(void.class, Void.class);
	}
	
	// 基本类型对应的默认值集合
	private static final int DEFAULT_INT_VAL = 0;
	private static final boolean DEFAULT_BOOL_VAL = false;
	private static final long DEFAULT_LONG_VAL = 0L;
	private static final short DEFAULT_SHORT_VAL = 0;
	private static final float DEFAULT_FLOAT_VAL = 0.0f;
	private static final double DEFAULT_DOUBLE_VAL = 0.0;
	private static final byte DEFAULT_BYTE_VAL = 0;
	private static final char DEFAULT_CHAR_VAL = '\u0000';
	private static final Map<Class, Object> PRIMITIVE_TO_DEFAULT_VAL = new HashMap<Class, Object>();
	
	static {

		PRIMITIVE_TO_DEFAULT_VAL.put(int.class, DEFAULT_INT_VAL);
		PRIMITIVE_TO_DEFAULT_VAL.put(boolean.class, DEFAULT_BOOL_VAL);
		PRIMITIVE_TO_DEFAULT_VAL.put(long.class, DEFAULT_LONG_VAL);
		PRIMITIVE_TO_DEFAULT_VAL.put(short.class, DEFAULT_SHORT_VAL);
		PRIMITIVE_TO_DEFAULT_VAL.put(float.class, DEFAULT_FLOAT_VAL);
		PRIMITIVE_TO_DEFAULT_VAL.put(double.class, DEFAULT_DOUBLE_VAL);
		PRIMITIVE_TO_DEFAULT_VAL.put(byte.class, DEFAULT_BYTE_VAL);
		PRIMITIVE_TO_DEFAULT_VAL.put(char.class, DEFAULT_CHAR_VAL);

	}
	
	/**
	 * 判断是否为基本类型及包装类型
	 * 
	 * @param clz
	 * @return
	 */
	public static boolean isBasicType(Class<?> clz) {
		return isPrimitiveType(clz) || isWrapPrimitiveType(clz);
	}
	
	
	/**
	 * 判断是否为基本类型
	 * 
	 * @param clz
	 * @return
	 */
	public static boolean isPrimitiveType(Class<?> clz) {
		return PRIMITIVE_TO_WRAPPER_TYPE.containsKey(clz);
	}

	/**
	 * 判断是否为基本类型的包装类型
	 * 
	 * @param clz
	 * @return
	 */
	public static boolean isWrapPrimitiveType(Class<?> clz) {
		return PRIMITIVE_TO_WRAPPER_TYPE.containsValue(clz);
	}
	
	/**
	 * 获取基本类型对应的默认值
	 * 
	 * @param clz
	 * @return
	 */
	public static Object getPrimitiveDefaultVal(Class<?> clz){
		
		if(PRIMITIVE_TO_WRAPPER_TYPE.containsKey(clz)){
			return PRIMITIVE_TO_DEFAULT_VAL.get(clz);
		} else {
			throw new IllegalArgumentException("Illegal primitive type:" + clz.getName());
		}
	}
	
	/**
	 * 获取基本类型及包装类型对应的默认值
	 * 
	 * @param clz
	 * @return
	 */
	public static Object getBasicDefaultVal(Class<?> clz){
		
		if(isPrimitiveType(clz)){
			return getPrimitiveDefaultVal(clz);
		} else if(isWrapPrimitiveType(clz)){
			return null;
		} else {
			throw new IllegalArgumentException("Illegal basic class:" + clz.getName());
		}
	}
	
	/**
	 * 将字符串转换为基本类型与包装类型
	 * 
	 * @param clz
	 * @param valStr
	 * @return
	 */
	public static Object convert(Class<?> clz, String valStr) {
		Object target = null;

		if (clz == Byte.class || clz == byte.class) {
			target = Byte.valueOf(valStr);
		} else if (clz == Short.class || clz == short.class) {
			target = Short.valueOf(valStr);
		} else if (clz == Integer.class || clz == int.class) {
			target = Integer.valueOf(valStr);
		} else if (clz == Boolean.class || clz == boolean.class) {
			target = Boolean.valueOf(valStr);
		} else if (clz == Character.class || clz == String.class || clz == char.class) {
			target = clz == String.class ? valStr : valStr.charAt(0);
		} else if (clz == Float.class || clz == float.class) {
			target = Float.valueOf(valStr);
		} else if (clz == Double.class || clz == double.class) {
			target = Double.valueOf(valStr);
		} else if (clz == Long.class || clz == long.class) {
			target = Long.valueOf(valStr);
		} else if (clz == Date.class) {
			target = Converter.getDate(valStr);
		}

		return target;
	}
	
}
