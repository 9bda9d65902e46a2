/*
 * Puts a ProgressDialog panel inside a non-cancelable AlertDialog and forwards calls for title
 * text, progress, the cancel button and visibility to that panel. Both objects are built once in
 * the constructor, and dismiss does nothing when the dialog is not showing.
 */
package com.zallezo.catTCPLinker.DialogManager;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import java.util.Objects;

public class ProgressDialogWrapper {

    private final AlertDialog dialog;
    private final ProgressDialog layout;

    public ProgressDialogWrapper(Context context) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        // The back key and outside touches do not close it; only dismiss() does.
        dialogBuilder.setCancelable(false);

        layout = new ProgressDialog(context);

        dialog = dialogBuilder.create();
        dialog.setView(layout);
        // A transparent window background lets only the panel's own rounded drawable show.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(0));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void setCancelClickListener(View.OnClickListener listener) {
        layout.getButton().setOnClickListener(listener);
    }

    public void setProgress(int progress){
        layout.getProgressBar().setProgress(progress);
    }

    public void setText(String text) {
        layout.getText().setText(text);
    }

    public void hideCancelButton() {
        // INVISIBLE keeps the button's space, so the panel does not change size.
        layout.getButton().setVisibility(View.INVISIBLE);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
