/*
 * Small helpers around org.json that throw no checked exceptions and read missing values as empty.
 * object takes alternating keys and values, e.g. object("a", 1, "b", 2). put stores a Java null as
 * JSONObject.NULL. text and array return "" or a new empty array when the key is absent.
 */
package com.alvevel.app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Json {
    static JSONObject object(Object... pairs) {
        JSONObject value = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) put(value, pairs[i].toString(), pairs[i + 1]);
        return value;
    }

    static void put(JSONObject value, String key, Object item) {
        try { value.put(key, item == null ? JSONObject.NULL : item); }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
    }

    static String text(JSONObject value, String key) {
        // A JSON null returns "" here rather than the "null" that optString would give.
        return value == null || value.isNull(key) ? "" : value.optString(key, "");
    }

    static JSONArray array(JSONObject value, String key) {
        JSONArray found = value.optJSONArray(key);
        return found == null ? new JSONArray() : found;
    }
}
