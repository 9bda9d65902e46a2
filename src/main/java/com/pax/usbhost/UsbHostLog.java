/*
 * Gates the package's debug, warning and error log calls behind one static level, which defaults
 * to warnings and errors.
 */
package com.pax.usbhost;

import android.util.Log;

public class UsbHostLog {
    private static ELogLevel level = ELogLevel.LEVEL_W;

    public static void setDebugLevel(ELogLevel level) {
        UsbHostLog.level = level;
    }

    static void logDebug(String tag, String msg) {
        if (level == ELogLevel.LEVEL_ALL) {
            Log.d(tag, msg);
        }
    }

    static void logWarn(String tag, String msg) {
        if (level == ELogLevel.LEVEL_W || level == ELogLevel.LEVEL_ALL) {
            Log.w(tag, msg);
        }
    }

    static void logError(String tag, String msg) {
        if (level == ELogLevel.LEVEL_E || level == ELogLevel.LEVEL_W || level == ELogLevel.LEVEL_ALL) {
            Log.e(tag, msg);
        }
    }

    /**
     * LEVEL_ALL enables all three, LEVEL_W enables warnings and errors, LEVEL_E enables errors
     * only, and LEVEL_NONE enables nothing.
     */
    public enum ELogLevel {
        LEVEL_NONE,
        LEVEL_ALL,
        LEVEL_W,
        LEVEL_E
    }
}
