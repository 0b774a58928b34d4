/*
 * Wraps one server reply as its raw text plus the parsed top-level object. It offers typed reads
 * of single keys: complex values go through a shared Gson instance, and simple values go through
 * JSONObject's opt accessors. None of the readers throws on a missing key.
 */
package qsbk.app.core.net.response;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

/**
 * A server reply: the raw text and the parsed object. Values are read from the top level of the
 * object; a missing key gives null, 0 or false.
 */
public class ApiResponse {
    /**
     * One Gson shared by every reply; Gson keeps no per-call state, so sharing is fine.
     */
    private static final Gson GSON = new Gson();

    public final String response;
    public final JSONObject parent;

    public ApiResponse(String response, JSONObject parent) {
        this.response = response;
        this.parent = parent;
    }

    /** The value under key (an object, or any JSON value) read as the type given. */
    public <T> T getResponse(String key, TypeToken<T> typeToken) {
        // opt gives Java null for an absent key and JSONObject.NULL for an explicit JSON null.
        // Both count as "no value".
        Object value = parent.opt(key);
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        // The value is turned back into JSON text and parsed by Gson into the requested type. For
        // example, {"count":5} with TypeToken<Integer> goes "5" → 5.
        return GSON.fromJson(value.toString(), typeToken.getType());
    }

    /** The array under key read as the list type given. */
    public <T> T getListResponse(String key, TypeToken<T> typeToken) {
        // Lists need no separate handling, because the type token already carries the list type.
        return getResponse(key, typeToken);
    }

    public String getSimpleDataStr(String key) {
        Object value = parent.opt(key);
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    public int getSimpleDataInt(String key) {
        // optInt returns 0 when the key is missing or its value cannot be read as a number, so 0
        // cannot be told apart from absent.
        return parent.optInt(key);
    }

    public long getSimpleDataLong(String key) {
        return parent.optLong(key);
    }

    public boolean getSimpleDataBoolean(String key) {
        return parent.optBoolean(key);
    }
}
