/*
 * Stores boolean flags in one private preferences file held in a static field.
 */
package com.belnotra.unzip.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** Flags kept in one preferences file. */
public class SPUtils {

    private static SharedPreferences preferences;

    /**
     * Must run before getBooleanData or setBooleanData, which both read the static field set here.
     */
    public static void initSharedPreferences(Context context) {
        preferences = context.getSharedPreferences("unzip", Context.MODE_PRIVATE);
    }

    /** False when the key is unset. */
    public static boolean getBooleanData(String key) {
        return preferences.getBoolean(key, false);
    }

    public static void setBooleanData(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
