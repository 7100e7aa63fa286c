/*
 * Wraps one static cache backend chosen by init and stores every value as a string. Non-string
 * objects become JSON on write, and reads can parse that JSON back into a requested class. The
 * plain get, set and remove methods use that backend. The Unit methods use it only for local apps
 * and otherwise go straight to CacheMapper.I(). The WithClean variants read a value and then
 * delete it, so a second read finds nothing.
 */
package com.eldatra;

import com.sylemex.kit.GsonKit;
import com.sylemex.kit.StringKit;
import com.google.common.base.Strings;
import com.eldatra.driver.cache.CacheMapper;
import com.eldatra.driver.cache.GuavaCache;
import com.eldatra.driver.cache.ICache;
import com.eldatra.driver.cache.Memcache;

/**
 * 缓存类
 */
public class ZenCache {

    private static final Integer defaultTime = 120;

    private static ICache cache = null;

    /**
     * Once a backend exists, later calls keep it, except in no-setup mode, where each call
     * replaces it with a new GuavaCache. Local and no-setup apps use GuavaCache. Online apps use
     * Memcache when the memcache setting is present and GuavaCache otherwise. Every other mode
     * uses CacheMapper.I().
     */
    static void init(){
        if(cache != null && !ZenEnvironment.isNoSetup()) return;
        if(ZenEnvironment.isLocalApp() || ZenEnvironment.isNoSetup()){
            cache = new GuavaCache();
        } else if(ZenEnvironment.isOnline()){
            String memcacheConfig = ZenEnvironment.get("memcache");
            if(Strings.isNullOrEmpty(memcacheConfig)) cache = new GuavaCache();
            else cache = new Memcache(memcacheConfig);
        } else cache = CacheMapper.I();
    }

    /**
     * 关闭连接
     */
    public static void close(){
        cache.close();
    }

    /**
     * 读缓存
     *
     * @param cacheId
     *            缓存KEY值
     * @return 缓存结果
     */
    public static String get(String cacheId) {
        // A blank key returns null without touching the backend.
        if (StringKit.isBlank(cacheId))
            return null;
        return cache.get(cacheId);
    }

    public static <T> T get(String cacheId, Class<T> classOfT){
        String content = get(cacheId);
        // A missing or blank entry returns null instead of being parsed.
        if(StringKit.isBlank(content)) return null;
        return GsonKit.parse(content, classOfT);
    }

    /**
     * 统一业务处理模块唯一缓存,默认缓存30秒
     *
     * @param cacheId
     * @param data
     */
    public static void setToUnit(String cacheId, Object data){
        setToUnit(cacheId, data, 30);
    }

    /**
     * 统一业务处理模块唯一缓存
     *
     * @param cacheId
     * @param data
     */
    public static void setToUnit(String cacheId, Object data, int second){
        // Null data is ignored, so an existing entry is neither overwritten nor removed. Strings
        // are stored as they are, and other objects as JSON.
        if(data == null) return;
        String content;
        if(String.class.isInstance(data)) content = data.toString();
        else content = GsonKit.stringify(data);
        // Only local apps write to the backend chosen by init; all others write to
        // CacheMapper.I(), even if init picked Memcache or GuavaCache.
        if(ZenEnvironment.isLocalApp()) cache.set(cacheId, content, second);
        else CacheMapper.I().set(cacheId, content, second);
    }

    /**
     * 获取统一业务模块唯一缓存
     *
     * @param cacheId
     * @return
     */
    public static String getFromUnit(String cacheId){
        if(ZenEnvironment.isLocalApp()) return cache.get(cacheId);
        else return CacheMapper.I().get(cacheId);
    }

    /**
     * 获取统一业务模块唯一缓存
     *
     * @param cacheId
     * @return
     */
    public static String getFromUnitWithClean(String cacheId){
        String content = getFromUnit(cacheId);
        // Nothing is removed when the entry is missing.
        if(content == null) return null;
        if(ZenEnvironment.isLocalApp()) cache.remove(cacheId);
        else CacheMapper.I().remove(cacheId);
        return content;
    }

    /**
     * 获取统一业务模块唯一缓存
     *
     * @param cacheId
     * @param classOfT
     * @return
     */
    public static <T> T getFromUnit(String cacheId, Class<T> classOfT){
        String content = getFromUnit(cacheId);
        if(content == null) return null;
        return GsonKit.parse(content, classOfT);
    }

    /**
     * 获取统一业务模块唯一缓存
     *
     * @param cacheId
     * @param classOfT
     * @return
     */
    public static <T> T getFromUnitWithClean(String cacheId, Class<T> classOfT){
        String content = getFromUnitWithClean(cacheId);
        if(content == null) return null;
        return GsonKit.parse(content, classOfT);
    }

    /**
     * 设置缓存,默认缓存时间120分钟
     *
     * @param cacheId
     *            缓存KEY值
     * @param data
     *            缓存值
     */
    public static void set(String cacheId, Object data){
        set(cacheId, data, defaultTime);
    }

    /**
     * 设置缓存,指定缓存分钟
     *
     * @param cacheId
     *            缓存KEY值
     * @param minutes
     *            缓存分钟数
     * @param data
     *            缓存值
     */
    public static void set(String cacheId, Object data, Integer minutes) {
        if(data == null) return;
        String content;
        if(String.class.isInstance(data)) content = data.toString();
        else content = GsonKit.stringify(data);
        // The minutes value reaches the backend unchanged; set(cacheId, data) passes defaultTime,
        // which is 120.
        cache.set(cacheId, content, minutes);
    }

    /**
     * 设置缓存
     *
     * @param cacheId
     * @param content
     */
    public static void set(String cacheId, String content) {
        // Unlike the Object overloads, a null content is passed on to the backend rather than
        // ignored.
        cache.set(cacheId, content, defaultTime);
    }

    /**
     * 设置缓存
     *
     * @param cacheId
     * @param content
     * @param minutes
     */
    public static void set(String cacheId, String content, Integer minutes) {
        cache.set(cacheId, content, minutes);
    }

    /**
     * 删除缓存
     *
     * @param cacheId
     *            缓存值
     */
    public static void remove(String cacheId) {
        cache.remove(cacheId);
    }

    /**
     * 读取缓存同时删除
     *
     * @param cacheId
     * @return
     */
    public static String getWithClean(String cacheId){
        String content = get(cacheId);
        if(content == null) return null;
        // Removal happens only after a non-null read, and it uses the same backend as get.
        remove(cacheId);
        return content;
    }

    /**
     * 读取缓存同时删除
     *
     * @param cacheId
     * @return
     */
    public static <T> T getWithClean(String cacheId, Class<T> classOfT){
        String content = getWithClean(cacheId);
        if(content == null) return null;
        return GsonKit.parse(content, classOfT);
    }

}
