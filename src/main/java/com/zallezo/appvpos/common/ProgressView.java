/*
 * A dialog holding only a spinner, taken down through Unload.
 */
package com.zallezo.appvpos.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

/**
 * Modal spinner shown while a reader or terminal request runs.
 */
public class ProgressView extends Dialog {
    public ProgressView(Context context) {
        super(context);
        setContentView(new ProgressBar(context));
        // Not cancelable, so back or an outside touch cannot close it mid-request; the transparent
        // window leaves only the spinner visible.
        setCancelable(false);
        if (getWindow() != null) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void Unload() {
        dismiss();
    }
}
