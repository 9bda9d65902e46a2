/*
 * Reads single top-level keys from a JSON request; each getter parses the whole text again.
 */
package com.pax.ecradapter.ecrsdk.protocol.semilink.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * 解析 semi-link 请求 {"task": "sale", "data": {...}}：task 为指令类型，data 为交易数据
 */
public class SemiModelParseHelper {

    private static final SemiModelParseHelper INSTANCE = new SemiModelParseHelper();

    public static SemiModelParseHelper getInstance() {
        return INSTANCE;
    }

    public String getSemiTask(String raw) {
        JsonElement task = get(raw, "task");
        // For {"task":"sale"} this returns sale.
        return task == null ? null : task.getAsString();
    }

    /**
     * @return data 的 JSON 文本（字符串值原样返回），没有时为 null
     */
    public String getSemiData(String raw) {
        JsonElement data = get(raw, "data");
        if (data == null) return null;
        // A string value comes back without quotes and an object as its JSON text: "abc" gives
        // abc, and {"a":1} gives {"a":1}.
        return data.isJsonPrimitive() ? data.getAsString() : data.toString();
    }

    private static JsonElement get(String raw, String key) {
        try {
            JsonElement root = JsonParser.parseString(raw);
            // Malformed text, or a root that is not an object, such as an array, yields null.
            if (!root.isJsonObject()) return null;
            JsonElement value = ((JsonObject) root).get(key);
            // A key set to JSON null counts as missing.
            return value == null || value.isJsonNull() ? null : value;
        } catch (JsonParseException e) {
            return null;
        }
    }
}
