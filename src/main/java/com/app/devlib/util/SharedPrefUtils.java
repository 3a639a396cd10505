/*
 * Reads and writes typed values in the private preference file named config. Each method opens the
 * file through the given context, so any context of the app reaches the same file.
 */
package com.app.devlib.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefUtils {
    private static final String NAME = "config";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String obtainData(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static boolean obtainBooleanData(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static long obtainLongData(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    /**
     * Saves a String or a Boolean.
     */
    public static void saveData(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // Anything that is not a Boolean is stored as its toString text, so an Integer 5 reads
            // back as "5" through obtainData. A null value stores null, which removes the key.
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply writes to disk in the background, but reads in this process see the new value at
        // once.
        editor.apply();
    }

    public static void saveLongData(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }
}
