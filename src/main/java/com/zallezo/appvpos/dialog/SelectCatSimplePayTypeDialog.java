/*
 * Full-screen dialog that offers three simple-pay choices and a close button. Each choice sends a
 * fixed code ("app", "zero" or "kakao") to the OnSelectType callback and then dismisses. Close
 * calls the click listener with a null view and then dismisses.
 */
package com.zallezo.appvpos.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.zallezo.appvpos.R;

public class SelectCatSimplePayTypeDialog extends Dialog {
    public SelectCatSimplePayTypeDialog(Context context, OnSelectType selectType, View.OnClickListener listener) {
        super(context, R.style.transparentView);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select_cat_simple_pay_type_dialog);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        findViewById(R.id.appCardTextView).setOnClickListener(v -> {
            // Dismissal sits inside the null check, so without a callback the choice buttons leave
            // the dialog open.
            if(selectType != null) {
                selectType.onSelected("app");
                dismiss();
            }
        });

        findViewById(R.id.zeroPayTextView).setOnClickListener(v -> {
            if(selectType != null) {
                selectType.onSelected("zero");
                dismiss();
            }
        });

        findViewById(R.id.kakaoPayTextView).setOnClickListener(v -> {
            if(selectType != null) {
                selectType.onSelected("kakao");
                dismiss();
            }
        });

        findViewById(R.id.closeTextView).setOnClickListener(v -> {
            // In the same way, a null listener makes the close button do nothing.
            if(listener != null) {
                listener.onClick(null);
                dismiss();
            }
        });
    }

    /**
     * Receives one of the three type codes set on the buttons above.
     */
    public interface OnSelectType {
        void onSelected(String type);
    }
}
