/*
 * Full-screen dialog that asks for a password before an action goes ahead. The confirm button is
 * enabled only while the field is non-empty. A click compares the typed text with the value stored
 * under ConfigInfo/logfile_password and calls either the confirm or the error listener. Neither
 * path dismisses the dialog, so the caller decides when to close it; Cancel dismisses it and Back
 * does nothing.
 */
package com.zallezo.appvpos.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.SharedPrefManager;

public class PasswordDialog extends Dialog {
    private EditText passwordEditText;
    private TextView confirmButton;

    public PasswordDialog(Context context, View.OnClickListener confirmClickListener, View.OnClickListener errorClickListener) {
        super(context);
        setContentView(R.layout.password_dialog);
        // -1 is MATCH_PARENT for both width and height, so the dialog covers the whole window.
        getWindow().setLayout(-1, -1);

        passwordEditText = findViewById(R.id.passwordEditText);

        // This watcher uses confirmButton, which is assigned further down; that order works
        // because onTextChanged fires only on later edits, after the constructor has finished.
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(passwordEditText.getText().toString().length() == 0) {
                    confirmButton.setEnabled(false);
                    confirmButton.setBackgroundResource(R.drawable.bg_popup);
                }
                else {
                    confirmButton.setEnabled(true);
                    confirmButton.setBackgroundResource(R.drawable.btn_color_00549c);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        confirmButton = findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an exact match with the stored password reaches the confirm listener;
                // anything else, including surrounding spaces, goes to the error listener.
                if(!passwordEditText.getText().toString().equals(SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "logfile_password", "910115"))) {
                    // Both listeners receive a null View, so their handlers must not use the
                    // argument.
                    if(errorClickListener != null) errorClickListener.onClick(null);
                }
                else {
                    if(confirmClickListener != null) confirmClickListener.onClick(null);
                }
            }
        });

        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void Unload() {
        this.dismiss();
    }

    /**
     * Back is swallowed; the dialog closes only through Cancel, Unload or the caller dismissing
     * it.
     */
    @Override
    public void onBackPressed() {

    }


}
