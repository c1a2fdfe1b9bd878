/*
 * Writes to android.util.Log under the tag CMCC_SSO, except for log(), which takes its own tag.
 * Every method checks the static flag first, and nothing here sets it back after disable().
 */
package com.cmcc.sso.util;

import android.util.Log;

/**
 * Log output of the component; a caller can switch it off for the rest of the process.
 */
public final class LogUtil {
    private static final String TAG = "CMCC_SSO";
    private static boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void disable() {
        enabled = false;
    }

    public static void info(String msg) {
        if (enabled) {
            // String.valueOf turns a null message into "null" before it is passed to Log.
            Log.i(TAG, String.valueOf(msg));
        }
    }

    public static void debug(String msg) {
        if (enabled) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void error(String msg) {
        if (enabled) {
            Log.e(TAG, String.valueOf(msg));
        }
    }

    public static void logWarn(String msg) {
        if (enabled) {
            Log.w(TAG, String.valueOf(msg));
        }
    }

    public static void log(String tag, String msg) {
        if (enabled) {
            Log.d(tag, String.valueOf(msg));
        }
    }
}
