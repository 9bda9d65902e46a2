/*
 * Registration form for agency code, installer and phone number. Its request button is enabled
 * only while all three trimmed fields are non-empty. A click with a terminal ID sends the values
 * through RegistMacClient.register and handles the result on the main thread. On success a
 * CommonDialog's confirm dismisses this dialog and passes the fields and returned MAC address to
 * OnRequestListener. A failed result or error shows a toast and keeps the form open, and pending
 * requests sit in a CompositeDisposable that onStop clears.
 */
package com.zallezo.appvpos.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.RegistMacClient;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.functions.Consumer;

public class RegistUser extends Dialog {
    private final EditText agencyCodeEditText;
    private final EditText installerEditText;
    private final EditText phoneNumberEditText;
    private final TextView requestButton;
    private final String terminalID;
    private final CompositeDisposable disposables = new CompositeDisposable();

    public RegistUser(Context context, String terminalID, OnRequestListener requestListener) {
        super(context, R.style.transparentView);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A null ID becomes empty and a blank one trims to empty; either way the click handler
        // refuses to send.
        this.terminalID = terminalID == null ? "" : terminalID.trim();
        setContentView(R.layout.regist_user_dialog);
        getWindow().setLayout(-1, -1);

        agencyCodeEditText = findViewById(R.id.agencyCodeEditText);
        installerEditText = findViewById(R.id.installerEditText);
        phoneNumberEditText = findViewById(R.id.phoneNumberEditText);
        requestButton = findViewById(R.id.requestButton);

        // One watcher serves all three fields, so any edit recomputes the button state.
        TextWatcher fieldWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateRequestButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        agencyCodeEditText.addTextChangedListener(fieldWatcher);
        installerEditText.addTextChangedListener(fieldWatcher);
        phoneNumberEditText.addTextChangedListener(fieldWatcher);
        // Sets the starting state to match whatever the fields hold at creation.
        updateRequestButtonState();

        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentTerminalId = RegistUser.this.terminalID;
                // The ID is checked at click time, not in the button state, so the button can be
                // enabled and still stop here with a toast.
                if (currentTerminalId.isEmpty()) {
                    Toast.makeText(context, "단말기 ID가 없습니다.", Toast.LENGTH_LONG).show();
                    return;
                }

                // Each click starts its own request; it is added to disposables so that clearing
                // them in onStop disposes it and drops its result.
                disposables.add(
                        RegistMacClient.register(context, currentTerminalId, getAgencyCode(), getInstaller(), getPhoneNumber())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Consumer<RegistMacClient.Result>() {
                                    @Override
                                    public void accept(RegistMacClient.Result result) {
                                        if (result.isSuccess()) {
                                            new CommonDialog(context, result.message, "", "확인", new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // This dialog is dismissed before the listener runs;
                                                    // the fields are read again at that moment, trimmed
                                                    // as in the getters.
                                                    dismiss();
                                                    if (requestListener != null) {
                                                        requestListener.onRequest(
                                                                getAgencyCode(),
                                                                getInstaller(),
                                                                getPhoneNumber(),
                                                                result.macAddr
                                                        );
                                                    }
                                                }
                                            }).show();
                                        } else {
                                            // A failed result shows its own message and leaves the
                                            // form open for another try.
                                            Toast.makeText(context, result.message, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) {
                                        // Any error signalled by the stream shows one generic
                                        // message.
                                        Toast.makeText(context, "등록 요청에 실패했습니다.", Toast.LENGTH_LONG).show();
                                    }
                                })
                );
            }
        });

        findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Example: agency A1, an installer of two spaces and phone 0101 trims the installer to empty,
     * so the button is disabled with the grey background.
     */
    private void updateRequestButtonState() {
        boolean enabled = !getAgencyCode().isEmpty()
                && !getInstaller().isEmpty()
                && !getPhoneNumber().isEmpty();
        requestButton.setEnabled(enabled);
        requestButton.setBackgroundResource(enabled ? R.drawable.btn_color_00549c : R.drawable.btn_color_cacdd2);
    }

    public String getAgencyCode() {
        return agencyCodeEditText.getText().toString().trim();
    }

    public String getInstaller() {
        return installerEditText.getText().toString().trim();
    }

    public String getTerminalID() {
        return terminalID;
    }

    public String getPhoneNumber() {
        return phoneNumberEditText.getText().toString().trim();
    }

    public void Unload() {
        this.dismiss();
    }

    /**
     * clear rather than dispose keeps the container usable if the dialog is shown again.
     */
    @Override
    protected void onStop() {
        disposables.clear();
        super.onStop();
    }

    /**
     * Back is ignored; the form closes through the close button, Unload or a confirmed success.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Receives the trimmed field values and the MAC address from the successful result.
     */
    public interface OnRequestListener {
        void onRequest(String agencyCode, String installer, String phoneNumber, String macAddr);
    }
}
