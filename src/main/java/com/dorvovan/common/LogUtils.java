/*
 * SDK logging: "{}" placeholders filled from the arguments, written to android.util.Log under the
 * tag "OAF". Debug output is on until setDebugEnable(false).
 */
package com.dorvovan.common;

import android.util.Log;

import org.slf4j.helpers.MessageFormatter;

public class LogUtils {

    private static final String TAG = "OAF";
    private static boolean debugEnable = true;

    public static void setDebugEnable(boolean enable) {
        debugEnable = enable;
    }

    public static void debug(String format, Object... args) {
        if (debugEnable) {
            Log.d(TAG, format(format, args));
        }
    }

    public static void info(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    private static String format(String format, Object... args) {
        return MessageFormatter.arrayFormat(format, args).getMessage();
    }
}
