/*
 * Holds an ordered string-to-string map in two parallel arrays, keys and values, whose first size
 * slots are in use. Every value is stored as a string, and the typed getters convert it on read.
 * put overwrites an existing key or appends a new one, growing the arrays first, and remove shifts
 * later entries left so the used slots stay contiguous. The static parse and create methods build
 * instances from JSON, maps or a single pair. getInstance copies entries into the same-named
 * fields of a new object through getValueByType.
 */
package com.eldatra;

import com.sylemex.kit.DateKit;
import com.sylemex.kit.GsonKit;
import com.google.common.base.Strings;
import com.eldatra.util.ClassWrap;
import com.eldatra.util.Converter;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 参数保存属性
 *
 */
public class ZenData implements Serializable {

    private static final long serialVersionUID = 137287009023733036L;

    // 默认容量
    private static final int DEFAULT_CAPACITY = 10;

    // 最大数组容量
    private static final int MAX_ARRAY_SIZE = 100;

    /**
     * Key whose presence and value isEmptyPrimary checks.
     */
    private static final String primaryKey = "_id";

    // 保存值
    private String[] values;

    // 保存KEY
    private String[] keys;

    // 参数长度
    private int size = 0;

    public ZenData() {
        values = new String[DEFAULT_CAPACITY];
        keys = new String[DEFAULT_CAPACITY];
    }

    /**
     * Entries are copied through put in the source's order, so the copy has its own arrays.
     */
    public ZenData(ZenData data) {
        values = new String[DEFAULT_CAPACITY];
        keys = new String[DEFAULT_CAPACITY];
        for (String key : data.getKeys()) {
            put(key, data.get(key));
        }
    }

    public static ZenData parse(String content){
        Map<String, Object> parseData = GsonKit.parseMap(content);
        ZenData data = new ZenData();
        for (String key : parseData.keySet()){
            // Each parsed value is stored through its toString form.
            data.put(key, parseData.get(key).toString());
        }
        return data;
    }

    public static ZenData parse(Object data){
        if(data instanceof Map){
            ZenData result = new ZenData();
            // Map entries with null values are skipped; any other object is turned into JSON and
            // read by the string parse above.
            Map<String, Object> params = (Map)data;
            for (String key : params.keySet()){
                Object value = params.get(key);
                if(value != null) result.put(key, value.toString());
            }
            return result;
        }
        return parse(GsonKit.stringify(data));
    }

    public String toJSON(){
        // A HashMap is used, so the JSON does not keep insertion order.
        Map<String, String> data = new HashMap<>();
        for(int i=0;i<size;++i) data.put(keys[i], values[i]);
        return GsonKit.stringify(data);
    }

    /**
     * 创建参数映射
     *
     * @param key
     * @param val
     * @return
     */
    public static ZenData create(String key, String val) {
        ZenData data = new ZenData();
        return data.put(key, val);
    }

    /**
     * 创建参数映射
     *
     * @param key
     * @param val
     * @return
     */
    public static ZenData create(String key, Object val){
        // toString is called directly on val, so a null val throws NullPointerException.
        return create(key, val.toString());
    }

    /**
     * 扩容方法
     */
    private void grow() {
        // Runs when one slot is left. At size 9 of length 10 the arrays become 19, and at 18 of 19
        // they become 28. Once size + 10 exceeds 100, the arrays double instead.
        int newCapacity = size + DEFAULT_CAPACITY;
        if (newCapacity > MAX_ARRAY_SIZE)
            newCapacity = size * 2;
        values = Arrays.copyOf(values, newCapacity);
        keys = Arrays.copyOf(keys, newCapacity);
    }

    /**
     * 获取参数集合的大小
     *
     * @return
     */
    public int size() {
        return size;
    }

    public boolean isEmpty(){
        return size == 0;
    }

    /**
     * 判断某个属性是否为空字符串
     *
     * @return 空字符串返回true，反之返回false
     */
    public boolean isEmpty(String key){
        return Strings.isNullOrEmpty(get(key));
    }

    public boolean isEmptyPrimary(){
        // Returns true when _id is absent or its value is null or empty.
        if(this.contains(primaryKey) && !Strings.isNullOrEmpty(this.get(primaryKey))) return false;
        return true;
    }

    /**
     * 判断参数集合是否包含某个KEY
     *
     * @param key
     * @return
     */
    public boolean contains(String key) {
        for (int i = 0; i < size; i++) {
            if (keys[i].equals(key))
                return true;
        }
        return false;
    }

    /**
     * 根据下标获取key的名称
     *
     * @param index
     *            下标
     * @return
     */
    public String getKey(int index) {
        // Only indexes below size hold live entries.
        return keys[index];
    }

    /**
     * 根据下标获取参数值
     *
     * @param index
     *            下标
     * @return
     */
    public String getValue(int index) {
        return values[index];
    }

    /**
     * 根据KEY获取参数值
     *
     * @param key
     * @return
     */
    public String get(String key) {
        // A null or empty key gives null; otherwise the value of the first matching slot is
        // returned, and that value may itself be null.
        if (Strings.isNullOrEmpty(key))
            return null;
        for (int i = 0; i < size; i++) {
            if (keys[i] != null && key.equals(keys[i]))
                return values[i];
        }
        return null;
    }

    public String get(String key, String defVal) {
        String result = get(key);
        return result == null ? defVal : result;
    }

    public String[] getParameters(String key){
        String value = get(key);
        // The value must be JSON array text; a missing or empty value gives null rather than an
        // empty array.
        return Strings.isNullOrEmpty(value) ? null : GsonKit.parse(value, String[].class);
    }

    public List<String> getStringList(String key){
        String value = get(key);
        return Strings.isNullOrEmpty(value) ? null :GsonKit.parseList(value, String.class);
    }

    public String[] getValues() {
        String[] result = new String[size];
        // Returns a new array of exactly size entries, so changing it does not affect this object.
        System.arraycopy(values, 0, result, 0, size);
        return result;
    }

    public String[] getKeys() {
        String[] result = new String[size];
        System.arraycopy(keys, 0, result, 0, size);
        return result;
    }

    public Integer getInt(String key){
        return getInt(key, 0);
    }

    public Integer getInt(String key, Integer defaultVal) {
        String value = get(key);
        // A missing or empty value gives the default, which is 0 for getInt(key); a non-numeric
        // value throws NumberFormatException.
        if (Strings.isNullOrEmpty(value))
            return defaultVal;
        return Integer.parseInt(value);
    }

    public Double getDouble(String key){
        return Converter.getDouble(get(key));
    }

    public BigDecimal getDecimal(String key){
        return Converter.getDecimal(get(key));
    }

    public Float getFloat(String key){
        return Converter.getFloat(get(key));
    }

    public Character getCharacter(String key){
        return Converter.getCharacter(get(key));
    }

    public Boolean getBoolean(String key){
        return Converter.getBoolean(get(key));
    }

    public Long getLong(String key){
        // Unlike getInt, the one-argument form defaults to null.
        return getLong(key, null);
    }

    public Long getLong(String key, Long defaultVal) {
        String value = get(key);
        if (Strings.isNullOrEmpty(value))
            return defaultVal;
        return Long.parseLong(value);
    }

    public Date getDate(String key){
        return Converter.getDate(get(key));
    }

    public Long getTime(String key){
        return DateKit.toDate(get(key));
    }

    /**
     * 写入一个键值对
     *
     * @param key
     * @param value
     * @return
     */
    public ZenData put(String key, String value) {
        // Growth is checked before the duplicate check, so an update can also enlarge the arrays.
        // Keeping one slot spare lets remove read keys[i + 1] at the last live index.
        if (keys.length - 1 == size)
            grow();
        int index = indexOf(key);
        if(index > -1){
            values[index] = value;
            return this;
        }
        // New keys go at the end, so entries keep their insertion order.
        keys[size] = key;
        values[size] = value;
        size++;
        return this;
    }

    public ZenData getByNamespace(String key) {
        ZenData data = new ZenData();
        // Only keys under the prefix and its separator: with key "user", "user.name" becomes
        // "name", and "username" is left out.
        int keyLength = key.length() + 1;
        for (int i = 0; i < this.size; i++) {
            String current = keys[i];
            if (current.indexOf(key + ".") == 0) {
                current = current.substring(keyLength);
                data.put(current, values[i]);
            }
        }
        return data;
    }

    /**
     * Uses the same prefix filter as getByNamespace, but returns a JSON object string built from a
     * HashMap, so order is lost.
     */
    public String getMapByNamespace(String key) {
        Map<String, String> hashMap = new HashMap<>();
        int keyLength = key.length() + 1;
        for (int i = 0; i < this.size; i++) {
            String current = keys[i];
            if (current.indexOf(key + ".") == 0) {
                current = current.substring(keyLength);
                hashMap.put(current, values[i]);
            }
        }
        return GsonKit.stringify(hashMap);
    }

    /**
     * 写入一个键值对
     *
     * @param key
     * @param value
     * @return
     */
    public ZenData put(String key, List<String> value) {
        // A one-element list is stored as its element, a longer list as one comma-joined string,
        // and an empty list stores nothing.
        if(value.size() == 1) put(key, value.get(0));
        if(value.size() > 1) put(key, String.join(",", value));
        return this;
    }

    /**
     * 写入一个键值对，会自动类型适配
     *
     * @param key
     * @param value
     * @return
     */
    public ZenData put(String key, Object value) {
        // Null is ignored here, so an existing value stays; put(String, String) would store the
        // null instead.
        if(value == null) return this;
        return put(key, value.toString());
    }

    /**
     * 根据KEY获取下标
     *
     * @param key
     * @return
     */
    private int indexOf(String key) {
        for (int i = 0; i < size; i++) {
            // key must be non-null, because equals is called on it.
            if (key.equals(keys[i]))
                return i;
        }
        return -1;
    }

    /**
     * 根据key从参数集合中删除某个属性
     *
     * @param key
     */
    public void remove(String key) {
        if (!contains(key))
            return;
        int index = indexOf(key);
        // Each later entry is copied one slot left; the old last slot keeps a stale copy, which
        // reads bounded by size ignore.
        for (int i = index; i < size; i++) {
            keys[i] = keys[i + 1];
            values[i] = values[i + 1];
        }
        size--;
    }

    /**
     * 用参数集合中的同名属性填充并创建指定类型的实例
     *
     * @param classOfT
     * @param <T>
     * @return
     */
    public <T> T getInstance(Class<T> classOfT){
        // Uses the first public constructor without parameters. When none exists, the last
        // constructor is tried, and its failure, like any other exception, is printed and turns
        // into null.
        Constructor<T>[] ctors = (Constructor<T>[]) classOfT.getConstructors();
        Constructor<T> ctor = null;
        for (Constructor<T> candidate : ctors) {
            ctor = candidate;
            if (ctor.getGenericParameterTypes().length == 0)
                break;
        }
        if(ctor == null) return null;
        try {
            ctor.setAccessible(true);
            Object instance = ctor.newInstance();
            Class des = classOfT;
            // Walks from classOfT up to Object so inherited fields are filled too; a field name
            // shared with a superclass is set at each level.
            while(!des.getName().equals("java.lang.Object")){
                Field[] fields = des.getDeclaredFields();
                setFields(fields, instance);
                des = des.getSuperclass();
            }
            return ClassWrap.toJavaObject(instance, classOfT);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void setFields(Field[] fieldsDes, Object desc){
        // Only fields whose name equals a key are filled. For example, key "age" with an empty
        // value still sets an int age field to 0, because getInt defaults to 0, while a long field
        // stays unset, because getLong defaults to null.
        String[] names = getKeys();
        for (Field field :fieldsDes){
            for (String name :names){
                if(field.getName().equals(name)){
                    try {
                        field.setAccessible(true);
                        Class type = field.getType();
                        Object value = getValueByType(type, name);
                        // A null conversion leaves the field's current value, and access failures
                        // are ignored so the remaining fields are still filled.
                        if(value != null) field.set(desc, value);
                        break;
                    } catch (IllegalAccessException ex){

                    }
                }
            }
        }
    }

    public Object getValueByType(Class t, String name) {
        if(String.class.equals(t)) return get(name);
        if(Integer.class.equals(t) || int.class.equals(t)) return getInt(name);
        if(Long.class.equals(t) || long.class.equals(t)) return getLong(name);
        if(BigDecimal.class.equals(t)) return getDecimal(name);
        if(Boolean.class.equals(t) || boolean.class.equals(t)) return getBoolean(name);
        if(Date.class.equals(t)) return getDate(name);
        if(Character.class.equals(t) || char.class.equals(t))
            return getCharacter(name);
        if(Float.class.equals(t) || float.class.equals(t)) return getFloat(name);
        if(Double.class.equals(t) || double.class.equals(t)) return getDouble(name);
        // Any other field type yields null, so fields of that type are never filled.
        return null;
    }

    /**
     * 清除所有的属性
     *
     */
    public void clear() {
        // Slots are nulled, but the arrays keep their grown length.
        for (int i = 0; i < size; i++) {
            keys[i] = null;
            values[i] = null;
        }
        size = 0;
    }

}
