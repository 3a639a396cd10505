package com.app.devlib.util;

import org.json.JSONObject;

public class JsonUtils {

    /**
     * The int under key, or 0 when it is missing or null.
     */
    public static int validIntIsNull(JSONObject object, String key) {
        return object.isNull(key) ? 0 : object.optInt(key);
    }

    /**
     * The string under key, or "" when it is missing or null.
     */
    public static String validStringIsNull(JSONObject object, String key) {
        // Without isNull, optString would return the text "null" for a JSON null.
        return object.isNull(key) ? "" : object.optString(key);
    }
}
