package com.zallezo.appvpos.common;

import android.util.Log;

/**
 * Logcat output, shown only in debug builds (Constants.IsDebug).
 */
public class LogcatManager {
    public static void ShowLogcat(int priority, String message) {
        // Nothing reaches Logcat unless Constants.IsDebug is true. Every entry is tagged
        // Constants.AppName.
        if (!Constants.IsDebug) return;
        // Called inside catch blocks with e.getMessage(), which may be null.
        Log.println(priority, Constants.AppName, message == null ? "null" : message);
    }
}
