/*
 * Thin static wrappers over android.util.Log at debug, info, warn and error levels. logException
 * writes an exception's full stack trace as one error entry tagged STACK_TRACE.
 */
package com.ralvevan.coresdk.utils;

import android.util.Log;

public class SdkLogger {

    public static void logException(Exception e) {
        error("STACK_TRACE", Log.getStackTraceString(e));
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }
}
