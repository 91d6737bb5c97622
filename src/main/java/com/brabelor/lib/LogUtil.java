/*
 * Writes the SDK's log lines under the tag "AdSync". sDebug starts false, so d and i stay silent
 * until setDebug(true) is called.
 */
package com.brabelor.lib;

import android.util.Log;

/**
 * The SDK's log. Debug and info lines are written only in debug mode; errors always.
 */
public class LogUtil {
    private static final String TAG = "AdSync";
    private static boolean sDebug;

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static boolean isDebug() {
        return sDebug;
    }

    public static void d(String msg) {
        if (sDebug) Log.d(TAG, msg);
    }

    public static void i(String msg) {
        if (sDebug) Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
