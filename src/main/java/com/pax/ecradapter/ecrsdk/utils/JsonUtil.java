/*
 * Converts between JSON text and objects through one shared Gson instance, which maps fields by
 * name.
 */
package com.pax.ecradapter.ecrsdk.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.pax.ecradapter.ecrcore.utils.LogUtil;

/**
 * JSON 与对象互转（按字段映射）
 */
public class JsonUtil {

    private static final Gson GSON = new Gson();

    /**
     * @return 空串或不是该类型的 JSON 时返回 null
     */
    public static <T> T jsonToBean(String json, Class<T> cls) {
        // Null or blank text returns null before Gson is called.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            // Syntax and type mismatches are logged at debug level and become null, so callers
            // must test for null.
            return GSON.fromJson(json, cls);
        } catch (JsonParseException e) {
            LogUtil.d("JsonUtil", "not " + cls.getSimpleName() + " json: " + e.getMessage());
            return null;
        }
    }

    public static String beanToJson(Object obj) {
        return GSON.toJson(obj);
    }
}
