/*
 * Mirrors the lifecycle of FragmentActivity instances into ActivityStack: creation pushes the
 * activity, destruction removes it, and the other callbacks do nothing.
 */
package com.pax.ecradapter.opensdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

/**
 * Must be registered on the Application for ActivityStack to hold anything; only activities
 * that are a FragmentActivity are tracked, other activities are ignored.
 */
public class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    public static final String TAG = "LifecycleCallbacks";

    /**
     * push appends, so the most recently created activity becomes ActivityStack.top, which
     * OpenSDKHelper and TransApiProxy use as the launching activity.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, "create: " + activity.getClass().getSimpleName());
        if (activity instanceof FragmentActivity) {
            ActivityStack.push((FragmentActivity) activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    /**
     * Removes the destroyed activity so ActivityStack.top never returns it. The check is by class,
     * so pop runs whenever any activity of this class is tracked, and pop then removes only this
     * exact instance.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(TAG, "destroy: " + activity.getClass().getSimpleName());
        if (!(activity instanceof FragmentActivity)) {
            return;
        }
        FragmentActivity a = (FragmentActivity) activity;
        if (ActivityStack.hasActivity(a)) {
            ActivityStack.pop(a);
        }
    }
}
