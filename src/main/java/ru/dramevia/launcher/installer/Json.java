/*
 * Small Gson helpers for reading installer metadata. The parse methods accept only a top-level
 * object or array and throw IllegalArgumentException for any other kind. The getters treat a
 * missing key, a JSON null and a null object alike, returning null or the default. requireStr
 * turns that null into an error that names the key.
 */
package ru.dramevia.launcher.installer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Мелкие помощники Gson для метаданных установщика. {@code str}/{@code obj}/{@code arr} принимают
 * {@code null} вместо объекта и дают {@code null} для отсутствующего ключа или JSON null.
 */
public final class Json {

    private Json() {
    }

    public static JsonObject parseObject(String json) {
        // Malformed text makes Gson throw its own parse exception before the type check is
        // reached.
        JsonElement el = JsonParser.parseString(json);
        if (!el.isJsonObject()) {
            throw new IllegalArgumentException("Ожидался JSON-объект");
        }
        return el.getAsJsonObject();
    }

    public static JsonArray parseArray(String json) {
        JsonElement el = JsonParser.parseString(json);
        if (!el.isJsonArray()) {
            throw new IllegalArgumentException("Ожидался JSON-массив");
        }
        return el.getAsJsonArray();
    }

    private static JsonElement get(JsonObject o, String key) {
        JsonElement el = o == null ? null : o.get(key);
        // An explicit JSON null is folded into "absent", so callers never receive a JsonNull.
        return el == null || el.isJsonNull() ? null : el;
    }

    public static String str(JsonObject o, String key) {
        JsonElement el = get(o, key);
        // A number or boolean comes back as its text form. An object makes Gson throw instead of
        // returning null.
        return el == null ? null : el.getAsString();
    }

    public static String requireStr(JsonObject o, String key) {
        String v = str(o, key);
        if (v == null) {
            throw new IllegalArgumentException("Нет обязательного поля «" + key + "»");
        }
        return v;
    }

    public static JsonObject obj(JsonObject o, String key) {
        JsonElement el = get(o, key);
        // A value of the wrong type, such as a string where an object is expected, gives null
        // rather than an exception. This differs from str and lng.
        return el != null && el.isJsonObject() ? el.getAsJsonObject() : null;
    }

    public static JsonArray arr(JsonObject o, String key) {
        JsonElement el = get(o, key);
        return el != null && el.isJsonArray() ? el.getAsJsonArray() : null;
    }

    public static long lng(JsonObject o, String key, long def) {
        JsonElement el = get(o, key);
        // Missing or null gives def. A numeric string such as "12" is converted by Gson to 12. A
        // non-numeric value throws.
        return el == null ? def : el.getAsLong();
    }
}
