package com.zallezo.appvpos;

import androidx.appcompat.app.AppCompatActivity;

import com.zallezo.appvpos.common.ProgressView;

/**
 * Base of the app's screens. Holds the progress spinner that setting screens show while a reader
 * request runs.
 */
public class BaseActivity extends AppCompatActivity {
    private ProgressView loadProgressView = null;

    /**
     * Shows the spinner once, or hides it and drops it so the next show builds a new one.
     */
    public void ShowProgress(boolean isOpen) {
        if (isOpen) {
            if (loadProgressView == null) {
                loadProgressView = new ProgressView(this);
            }
            // Repeated opens reuse the one spinner and never show it twice.
            if (!loadProgressView.isShowing()) {
                loadProgressView.show();
            }
        } else {
            if (loadProgressView != null) {
                // Unload only when showing. A spinner dismissed elsewhere is still dropped below.
                if (loadProgressView.isShowing()) {
                    loadProgressView.Unload();
                }
                loadProgressView = null;
            }
        }
    }
}
