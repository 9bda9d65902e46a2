/*
 * Collects a card PIN either on an on-screen PinView or on an external reader, depending on
 * whether deviceType is reader. On screen, the PinView's completion dismisses the dialog, builds a
 * block from the PIN and masked card number with PinBlockMaker, and reports it through
 * PinpadEventListener.OnResultComplate. In reader mode, initReaderDevice builds a DeviceManager
 * from stored reader settings. Half a second later requestReaderPinPad connects, sends the request
 * from makeRequest and starts PIN entry, and the reader's PIN-complete or error callback ends the
 * dialog. Close and Cancel report failure as false, an empty block and 0, and onStop releases the
 * reader.
 */
package com.zallezo.appvpos.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.AppLogManager;
import com.zallezo.appvpos.common.ApprovalResult;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.PinBlockMaker;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.device.DeviceManager;
import com.zallezo.appvpos.device.paxreader.PaxReaderManager;
import com.zallezo.appvpos.device.usbreader.MultiPadReaderManager;
import com.zallezo.appvpos.listener.PinCompleteListener;
import com.zallezo.appvpos.listener.PinpadEventListener;
import com.zallezo.appvpos.listener.ReaderRequestEventListener;

import org.json.JSONException;
import org.json.JSONObject;

public class PinpadDialog extends Dialog implements DialogInterface.OnKeyListener {
    private RelativeLayout contentsLayout;
    private PinView pinView;
    private TextView pinTextViewMultiPad;
    /**
     * Exactly reader selects the external-device path; any other value shows the on-screen keypad.
     */
    private String deviceType = "";
    /**
     * Selects which JSON body makeRequest builds for the reader.
     */
    private String requestCommand = "";
    /**
     * Used both in the A4 reader request and when building the on-screen PIN block.
     */
    private String maskCardNum = "";
    /**
     * Stays null outside reader mode or for a reader type that gets no manager, and is set to null
     * again in onStop.
     */
    private DeviceManager deviceManager = null;
    private PinpadEventListener pinEventListener = null;

    private boolean pinCompleteYn = false;
    private PinBlockMaker pinBlockMaker = null;
    private final byte[] encPinBlock = new byte[16];

    public PinpadDialog(Context context, String deviceType, String requestCommand, String maskCardNum, PinpadEventListener pinEventListener) {
        super(context, R.style.transparentView);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pinpad_dialog);
        getWindow().setLayout(-1, -1);

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        pinTextViewMultiPad = findViewById(R.id.pinTextViewMulti);
        contentsLayout = findViewById(R.id.pinView);

        // Close cancels the pending reader request only when one can exist, then dismisses and
        // reports a cancelled result with an empty block and length 0.
        findViewById(R.id.closeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogManager.LogWrite(context, context.getClass().getSimpleName(), "닫기 버튼 클릭");

                if (deviceType.equals("reader") && deviceManager != null) {
                    deviceManager.SignPadRequestCancel(false);
                }

                dismiss();

                if (pinEventListener != null) pinEventListener.OnResultComplate(false, "", 0);
            }
        });

        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogManager.LogWrite(context, context.getClass().getSimpleName(), "취소 버튼 클릭");

                // Both branches dismiss and report the same cancelled result; only the reader
                // branch also cancels the device request.
                if (deviceType.equals("reader")) {
                    if (deviceManager != null)
                        deviceManager.SignPadRequestCancel(false);
                    dismiss();
                    if (pinEventListener != null)
                        pinEventListener.OnResultComplate(false, "", 0);
                } else {
                    dismiss();
                    if (pinEventListener != null)
                        pinEventListener.OnResultComplate(false, "", 0);
                }
            }
        });

        this.deviceType = deviceType;
        this.requestCommand = requestCommand;
        this.maskCardNum = maskCardNum;
        this.pinEventListener = pinEventListener;

        pinBlockMaker = new PinBlockMaker(context);

        // 멀티패드 타입일 때
        if (deviceType.equals("reader")) {
            // In reader mode the PinView is created but never added to the layout, so the listener
            // set below has a target while the keypad stays hidden.
            if (pinView == null) {
                pinView = new PinView(context);
            }
            pinView.setVisibility(View.GONE);
            pinTextViewMultiPad.setVisibility(View.VISIBLE);

            initReaderDevice();

            // PIN entry on the reader starts 500 ms after construction, on this thread's Looper,
            // so the constructor must run on a thread that has one, such as the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestReaderPinPad();
                }
            }, 500);
        }
        // 일반적인 타입일 때 (화면에 패드 표시)
        else {
            pinTextViewMultiPad.setVisibility(View.GONE);

            // pinView is still null during construction, so a new keypad is always added into
            // contentsLayout.
            if(pinView == null) {
                pinView = new PinView(context);
                contentsLayout.addView(pinView);
            }
            else
                pinView.setVisibility(View.VISIBLE);
        }

        // For any stored hardware type other than NOMAL, the light status bar, immersive sticky
        // and hidden navigation flags are added to the flags already set.
        if (!Constants.HardwareType.getByCode(SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "hard_ware_type", "normal")).equals(Constants.HardwareType.NOMAL))
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        pinView.setOnPinCompleteListener(new PinCompleteListener() {
            @Override
            public void onComplete(String pin) {
                // The dialog is dismissed before the listener runs, which in turn runs onStop.
                dismiss();

                if (pinEventListener != null) {
                    // The block is built from the typed PIN and the masked card number, and its
                    // length is both logged and passed as the third argument.
                    String encPin = pinBlockMaker.makePinBlock(pin, maskCardNum);
                    AppLogManager.LogWrite(context, context.getClass().getSimpleName(), "PIN Block length : " + encPin.length());

                    pinEventListener.OnResultComplate(true, encPin, encPin.length());
                }
            }
        });
    }

    /**
     * Only a KOVAN reader with the MULTI_PAD detail type and a PAX reader get a manager. Every
     * other combination leaves deviceManager null, which requestReaderPinPad reports as a
     * connection failure.
     */
    private void initReaderDevice() {
        String readerType = SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "reader_type", "");
        String readerDetailType = SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "reader_detail_type", "");

        Constants.ReaderType rType = Constants.ReaderType.getByCode(readerType);
        Constants.ReaderDetailType rDType = Constants.ReaderDetailType.getByCode(readerDetailType);

        deviceManager = null;

        if (rType.equals(Constants.ReaderType.KOVAN)) {
            if (rDType.equals(Constants.ReaderDetailType.MULTI_PAD)) {
                deviceManager = new MultiPadReaderManager(getContext());
            }
        } else if (rType.equals(Constants.ReaderType.PAX)) {
            deviceManager = new PaxReaderManager(getContext());
        } else if (rType.equals(Constants.ReaderType.C1IT)) {

        } else if (rType.equals(Constants.ReaderType.TELRENO)) {

        } else if (rType.equals(Constants.ReaderType.PAX_BLE)) {

        }

        if (deviceManager != null) {
            // Of these callbacks only OnReceivePinComplete and OnError act; the rest are empty.
            deviceManager.SetReaderRequestEventListener(new ReaderRequestEventListener() {
                @Override
                public void OnApprovalSearchResult(String result) {

                }

                @Override
                public void OnApprovalResult(JSONObject jsonObject, ApprovalResult approvalResult) {

                }

                @Override
                public void OnMpmResult(JSONObject jsonObject, ApprovalResult approvalResult) {

                }

                @Override
                public void OnReceiveSignComplete() {

                }

                @Override
                public void OnReceivePinLive(String password) {

                }

                @Override
                public void OnReceivePinComplete(String data) {
                    // The reader's data is forwarded unchanged, without PinBlockMaker, and in
                    // reader mode the device request is cancelled before the dialog closes.
                    if (deviceType.equals("reader")) {
                        deviceManager.SignPadRequestCancel(false);
                        dismiss();
                        if (pinEventListener != null) {
                            pinEventListener.OnResultComplate(true, data, data.length());
                        }
                    } else {
                        dismiss();
                        if (pinEventListener != null) {
                            pinEventListener.OnResultComplate(true, data, data.length());
                        }
                    }
                }

                @Override
                public void OnReceiveSignRealtimeData(int x, int y) {

                }

                @Override
                public void OnReadData(byte[] data) {

                }

                @Override
                public void OnError(String errorCode, String errorMessage) {
                    // Unlike the other exits, here the listener hears the error before the dialog
                    // is dismissed.
                    if (pinEventListener != null) {
                        pinEventListener.OnError(errorCode, errorMessage);
                    }

                    dismiss();
                }

                @Override
                public void OnStatusCheck(boolean result, String versionFirm) {

                }

                @Override
                public void OnKeyDownloadResult(boolean result, String msg) {

                }

                @Override
                public void onReceiveSelectAppeal(String cardType, String companyCode) {

                }

                @Override
                public void onReceiveNeedPinBlock(String drvNumber) {

                }

                @Override
                public void OnStoreInfoDownloadResult(boolean result, String data) {

                }

                @Override
                public void OnIntegrityResult(boolean result) {

                }
            });
        }
    }

    /**
     * Device name and serial come from stored settings. On a missing manager or a failed
     * connection, an error CommonDialog is shown, this dialog stays open and the listener is not
     * called.
     */
    private void requestReaderPinPad() {
        if (deviceManager == null) {
            new CommonDialog(getContext(), "리더기 연결에 실패하였습니다.", "error", "확인", null).show();
            return;
        }

        String deviceName = SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "reader_serial_name", "");
        String serialNumber = SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "reader_serial_number", "");
        if (deviceManager.ConnectDevice(deviceName, serialNumber)) {
            JSONObject req = makeRequest(requestCommand, maskCardNum);
            // The request body is handed to the manager before SignPadRequest starts PIN entry.
            deviceManager.SetSignPinRequest(req);
            deviceManager.SignPadRequest("0", "pin");
        } else {
            new CommonDialog(getContext(), "리더기 연결에 실패하였습니다.", "error", "확인", null).show();
        }
    }

    /**
     * Builds the reader request for a command. A3 and A7 set a display status and a maximum input
     * length of 13. A4 adds the card number, working key settings and a PIN length of 4 to 6. A5
     * sends only the command ID, and any other command yields an empty object. A JSONException
     * returns null instead.
     */
    public JSONObject makeRequest(String command, String cardNumber) {
        JSONObject jsonObject = new JSONObject();

        try {
            if (command.equals("A3") || command.equals("A7")) {
                jsonObject.put("commandID", command);
                jsonObject.put("display_status", "1");
                jsonObject.put("maxInputLen", "13");
            } else if (command.equals("A4")) {
                jsonObject.put("commandID", command);
                jsonObject.put("cardNumber", cardNumber);
                jsonObject.put("workingKeyIndex", "11");
                jsonObject.put("workingKey", "156325BDB74F7CD8");
                jsonObject.put("minPasswdLength", "04");
                jsonObject.put("maxPasswdLength", "06");
            } else if (command.equals("A5")) {
                jsonObject.put("commandID", command);
            }
        } catch (JSONException exception) {
            return null;
        }

        return jsonObject;
    }

    /**
     * Runs on dismissal: when a manager exists it releases the reader and detaches the event
     * listener, then clears the field.
     */
    @Override
    protected void onStop() {
        if (deviceManager != null) {
            deviceManager.release();
            deviceManager.SetReaderRequestEventListener(null);
            deviceManager = null;
        }

        super.onStop();
    }

    /**
     * Back is ignored; the dialog ends only through Close, Cancel, a PIN result or a reader error.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Always returns false, so key events are never consumed here.
     */
    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        return false;
    }
}
