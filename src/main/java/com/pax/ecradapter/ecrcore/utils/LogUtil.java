/*
 * Logs under a shared tag; debug and info output depends on a process-wide flag, and error output
 * never does.
 */
package com.pax.ecradapter.ecrcore.utils;

import android.util.Log;

/**
 * 日志工具：d/i 只在调试模式输出，e 总是输出
 */
public class LogUtil {

    private static final String TAG = "ECRAdapter";
    /**
     * volatile, so a setIsDebug call on one thread is seen by loggers on other threads.
     */
    private static volatile boolean isDebug = false;

    public static void setIsDebug(boolean debug) {
        isDebug = debug;
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        // String.valueOf logs a null message as the text null.
        if (isDebug) Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (isDebug) Log.i(tag, String.valueOf(msg));
    }

    public static void e(Throwable t) {
        // The message is empty; the stack trace carries the detail.
        Log.e(TAG, "", t);
    }

    public static void e(String tag, Throwable t) {
        Log.e(tag, "", t);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }
}
