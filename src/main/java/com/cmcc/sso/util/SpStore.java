/*
 * Reads and writes strings, longs and booleans in one private SharedPreferences file that every
 * caller reaches through its Context. Each write commits before it returns.
 */
package com.cmcc.sso.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The component's persistent key-value store over one SharedPreferences file.
 */
public final class SpStore {
    /**
     * This is the name of the preferences file. Values written under a different name would not be
     * read back here.
     */
    private static final String NAME = "cmcc_sso";

    /**
     * The SharedPreferences object is looked up again on every call, so callers hold no reference
     * to it.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // commit writes to disk before returning, unlike apply, so a read made right after this
        // call sees the new value.
        prefs(context).edit().putString(key, value).commit();
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }
}
