/*
 * Lets code start an activity and get its result through a callback instead of overriding
 * onActivityResult. Construction finds or attaches a headless RouterFragment on the given
 * activity. Each startActivityForResult call hands the intent and callback to that fragment, which
 * later invokes the callback.
 */
package com.pax.ecradapter.opensdk;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class ActivityResultHelper {

    public static final String TAG = "ActivityResultHelper";

    private RouterFragment mRouterFragment;

    private Context mContext;

    /**
     * Uses the activity on top of ActivityStack, so this form needs LifecycleCallbacks to have
     * recorded at least one FragmentActivity.
     */
    public static ActivityResultHelper init() {
        return init(ActivityStack.top());
    }

    public static ActivityResultHelper init(FragmentActivity activity) {
        return new ActivityResultHelper(activity);
    }

    private ActivityResultHelper(FragmentActivity activity) {
        this.mContext = activity;
        this.mRouterFragment = getRouterFragment(activity);
    }

    /**
     * Reusing the fragment stored under TAG lets repeated init calls on one activity share one
     * callback table. executePendingTransactions attaches a new fragment at once, because a
     * fragment that is not yet attached cannot start activities.
     */
    private RouterFragment getRouterFragment(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        RouterFragment fragment =
                (RouterFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = RouterFragment.newInstance();
            FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
            supportFragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
            supportFragmentManager.executePendingTransactions();
        }
        return fragment;
    }

    public void startActivityForResult(Class<?> target, Callback callback) {
        Intent intent = new Intent(mContext, target);
        startActivityForResult(intent, callback);
    }

    public void startActivityForResult(Intent intent, Callback callback) {
        mRouterFragment.startActivityForResult(intent, callback);
    }

    public interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }
}
