package com.zallezo.appvpos.common;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

/**
 * All settings I/O: string values in the SharedPreferences files ConfigInfo, StoreInfo and
 * LastAuthInfo.
 */
public class SharedPrefManager {
    private static SharedPrefManager instance = null;

    // Application context of the last usable context handed in.
    private Context appContext = null;
    // An activity handed in from a field initialiser, before it is attached; resolved on use.
    private Context pendingContext = null;

    private SharedPrefManager() {
    }

    /**
     * One instance per process. Each attached context handed in replaces appContext.
     */
    public static synchronized SharedPrefManager getInstance(Context context) {
        if (instance == null) {
            instance = new SharedPrefManager();
        }
        if (isAttached(context)) {
            instance.appContext = context.getApplicationContext();
            // A usable context clears any pending one, so an older activity is not resolved later.
            instance.pendingContext = null;
        } else if (context != null) {
            // getApplicationContext() on an activity before attach throws, so it is kept as is.
            instance.pendingContext = context;
        }
        return instance;
    }

    private static boolean isAttached(Context context) {
        if (context == null) return false;
        // A plain Context counts as attached; a wrapper counts once it has a base context.
        return !(context instanceof ContextWrapper) || ((ContextWrapper) context).getBaseContext() != null;
    }

    private synchronized SharedPreferences getPreferences(String file) {
        // The pending activity is resolved on the first read or write after it is attached.
        if (pendingContext != null && isAttached(pendingContext)) {
            appContext = pendingContext.getApplicationContext();
            pendingContext = null;
        }
        // Null until some attached context has been seen.
        return appContext == null ? null : appContext.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public String GetString(String file, String key, String defaultValue) {
        SharedPreferences preferences = getPreferences(file);
        // No usable context has been seen yet in this process: the caller's default applies.
        if (preferences == null) return defaultValue;
        return preferences.getString(key, defaultValue);
    }

    public void SetString(String file, String key, String value) {
        SharedPreferences preferences = getPreferences(file);
        // Without a context, the write is dropped silently.
        if (preferences == null) return;
        // commit() so that a read right after the write sees the value.
        preferences.edit().putString(key, value).commit();
    }
}
