/*
 * Full-screen dialog that lets the user pick local or overseas simple pay. Each option calls its
 * own click listener with a null view and then dismisses. The close control only dismisses and
 * makes no callback.
 */
package com.zallezo.appvpos.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.zallezo.appvpos.R;

public class SelectSimplePayDialog extends Dialog {
    public SelectSimplePayDialog(Context context, View.OnClickListener listener1, View.OnClickListener listener2) {
        super(context, R.style.transparentView);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select_simple_pay_dialog);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        findViewById(R.id.localSimplePayTextView).setOnClickListener(v -> {
            // A null listener leaves its option inert: the tap neither calls back nor closes the
            // dialog.
            if(listener1 != null) {
                listener1.onClick(null);
                dismiss();
            }
        });


        findViewById(R.id.overseasSimplePayTextView).setOnClickListener(v -> {
            if(listener2 != null) {
                listener2.onClick(null);
                dismiss();
            }
        });


        // Closing reports no choice to either listener.
        findViewById(R.id.closeLayout).setOnClickListener(v -> {
            dismiss();
        });
    }
}
