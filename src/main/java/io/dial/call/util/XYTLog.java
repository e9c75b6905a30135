/*
 * Thin wrapper over android.util.Log: d logs under the fixed tag "XYTLog", while i and e take the
 * caller's tag.
 */
package io.dial.call.util;

import android.util.Log;

/**
 * 日志
 */
public class XYTLog {
    private final static String TAG = "XYTLog";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
