/*
 * Keeps parsed JSON objects in a process-wide concurrent map from string keys to soft references,
 * so the garbage collector may reclaim entries when memory runs low. getJson returns null both for
 * an unknown key and for an entry whose object was reclaimed. putJson writes only when a key has
 * no live object.
 */
package com.garlalin.doctor.cache;

import com.garlalin.doctor.tool.JSONObjectProxy;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

public class JsonCache {
    private static ConcurrentHashMap<String, SoftReference<JSONObjectProxy>> jsonCache = new ConcurrentHashMap<>();

    public JsonCache() {
    }

    /**
     * 清空json缓存
     */
    public static void clearAllJson() {
        jsonCache.clear();
    }

    /**
     * 判断缓存中是否已存在
     */
    public static boolean containsKey(String key) {
        return jsonCache.containsKey(key);
    }

    /**
     * 获取缓存中的json
     */
    public static JSONObjectProxy getJson(String key) {
        JSONObjectProxy proxy = null;
        if (jsonCache != null && jsonCache.containsKey(key)) {
            SoftReference<JSONObjectProxy> softJson = jsonCache.get(key);
            // The referent can already be cleared, so a present key can still yield null here.
            proxy = softJson.get();
            return proxy;
        } else {
            return proxy;
        }
    }

    /**
     * 将json放入到缓存中（已存在的key不覆盖）
     */
    public static void putJson(String key, JSONObjectProxy json) {
        if (jsonCache != null) {
            SoftReference<JSONObjectProxy> old = jsonCache.get(key);
            // A key whose object was collected counts as empty, so the new json replaces it.
            if (old == null || old.get() == null) {
                jsonCache.put(key, new SoftReference<>(json));
            }
        } else {
            jsonCache = new ConcurrentHashMap<>();
            jsonCache.put(key, new SoftReference<>(json));
        }
    }
}
