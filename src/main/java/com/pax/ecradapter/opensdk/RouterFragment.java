/*
 * Headless fragment that starts activities for results and routes each result back to the callback
 * registered under its request code. Codes are random and stay in mCallbacks only until their
 * result arrives.
 */
package com.pax.ecradapter.opensdk;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;

import java.security.SecureRandom;

public class RouterFragment extends Fragment {

    private SparseArray<ActivityResultHelper.Callback> mCallbacks = new SparseArray<>();

    private SecureRandom mCodeGenerator = new SecureRandom();

    public static RouterFragment newInstance() {
        return new RouterFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mCallbacks across configuration changes such as rotation,
        // so a result that arrives after the activity is recreated still finds its callback.
        setRetainInstance(true);
    }

    public void startActivityForResult(Intent intent, ActivityResultHelper.Callback callback) {
        int code = makeRequestCode();
        mCallbacks.put(code, callback);
        startActivityForResult(intent, code);
    }

    // picks a random free request code, giving up after 10 attempts
    private int makeRequestCode() {
        int requestCode;
        int tryCount = 0;
        do {
            // nextInt(65535) yields 0 to 65534, which fits within the 16 bits the support library
            // allows for fragment request codes.
            requestCode = mCodeGenerator.nextInt(65535);
            tryCount++;
        } while (mCallbacks.indexOfKey(requestCode) >= 0 && tryCount < 10);
        return requestCode;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The entry is removed before the callback runs, so each callback fires at most once. A
        // code with no entry is ignored.
        ActivityResultHelper.Callback callback = mCallbacks.get(requestCode);
        mCallbacks.remove(requestCode);
        if (callback != null) {
            callback.onActivityResult(resultCode, data);
        }

    }
}
