/*
 * Runs a card reader over a USB serial link. Request methods build a frame with EncMSRManager,
 * open the port through UsbReceiver and write the frame. The reader's replies come back through
 * OnReceiveData, which switches on the command ID and then forwards bytes to the
 * ReaderRequestEventListener, hands them to an ApprovalManager, or writes the next frame. Store
 * info download, key download and transactions each build a new ApprovalManager whose listener
 * relays its results. The flags statusCheckYn, requestInitYn and initApprovalCheckYn, set by the
 * request methods, decide how B0 and BC replies are treated. maskedCardNo is filled from card-read
 * replies and handed to ApprovalManager with each approval.
 */
package com.zallezo.appvpos.device.usbreader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.zallezo.appvpos.common.AppLogManager;
import com.zallezo.appvpos.common.ApprovalManager;
import com.zallezo.appvpos.common.ApprovalResult;
import com.zallezo.appvpos.common.LogcatManager;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.device.DeviceManager;
import com.zallezo.appvpos.device.usbreader.usbmodule.EncMSRManager;
import com.zallezo.appvpos.device.usbreader.usbmodule.FTDriver;
import com.zallezo.appvpos.device.usbreader.usbmodule.FTDriverUtil;
import com.zallezo.appvpos.device.usbreader.usbmodule.UsbReceiver;
import com.zallezo.appvpos.listener.ApprovalEventListener;
import com.zallezo.appvpos.listener.ReaderReceiveEventListener;
import com.zallezo.appvpos.listener.ReaderRequestEventListener;
import com.zallezo.appvpos.printerformat.KovanReceiptVo;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * FTDI USB 시리얼 리더기 처리 Class
 */
public class NormalReaderManager extends DeviceManager implements ReaderReceiveEventListener {

    /**
     * Cleared by release(); the request methods use it for logging, toasts and preferences, so
     * none of them may run after release().
     */
    private Context mContext;
    /**
     * Driver for the serial device; the UsbReceiver built in the constructor wraps this same
     * instance, and ConnectDevice sets its serial number before reopening.
     */
    private FTDriver mSerial;
    /**
     * Source of reader replies and errors: it calls back OnReceiveData and OnError on this object,
     * and every frame is written through it.
     */
    private UsbReceiver mUsbReceiver;
    /**
     * Builds every outgoing frame from a command byte, a sequence number and an ASCII body; it is
     * also shared with each ApprovalManager built here.
     */
    private EncMSRManager encMSRManager;
    /**
     * Receives every result; each call site checks it for null, so running without a listener
     * drops results instead of failing.
     */
    private ReaderRequestEventListener requestEventListener;
    /**
     * Replaced by each StoreInfoDownload, KeyDownload and SendTransaction; the Approval* methods
     * and the B0, B1 and B2 reply handlers use whichever one was built last.
     */
    private ApprovalManager approvalManager;
    /**
     * Last sequence number handed out; getSeqNo keeps it in 1..99 after the first call.
     */
    private int seqNO = 0;
    /**
     * Set only by StatusCheck and cleared by the two download methods; while true, a B0 reply is
     * reported through OnStatusCheck instead of starting a store info download.
     */
    private boolean statusCheckYn = false;
    /**
     * True after an init frame is sent to end a session (DisconnectDevice, RequestCancel, key
     * download error). The BC reply then only closes the port, and parse exceptions are not
     * reported as errors.
     */
    private boolean requestInitYn = false;
    /**
     * True while a transaction waits for the BC reply to its init frame. That reply then sends the
     * transaction request, and every error path clears the flag so a late BC reply sends nothing.
     */
    private boolean initApprovalCheckYn = false;
    /**
     * Last request JSON, changed in place by put calls in the Approval* methods; it stays null
     * until StoreInfoDownload, KeyDownload or SendTransaction is given one.
     */
    private JSONObject requestData = null;
    /**
     * Allocated as 18 bytes by SendTransaction and filled by the D2, BE and B5 handlers, which
     * copy exactly 18 bytes; before SendTransaction runs it is null.
     */
    private byte[] maskedCardNo;
    /**
     * Copy of the data given to ApprovalSearchRequest, kept so ApprovalRequestBySearch can pass it
     * again; the approval methods hand it to FTDriverUtil.Dmemset after use.
     */
    private byte[] searchByteData;

    public NormalReaderManager(Context context) {
        this.mContext = context;

        // The UsbManager goes to FTDriver, which does the device-level work.
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

        mSerial = new FTDriver(mContext, usbManager);

        mUsbReceiver = new UsbReceiver(mContext, mSerial);
        // Registering this object is what routes parsed replies into OnReceiveData and failures
        // into OnError.
        mUsbReceiver.SetReaderReceiveEventListener(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // This action string must match the one in the PendingIntent below, or the permission
        // result broadcast would not reach mUsbReceiver.
        filter.addAction("com.zallezo.appvpos.USB_PERMISSION");

        // From Android 13, a dynamically registered receiver must declare whether it is exported.
        // Attach and detach broadcasts come from the system, and the permission result through this
        // app's own PendingIntent, so NOT_EXPORTED is enough.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.mContext.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.mContext.registerReceiver(mUsbReceiver, filter);
        }

        PendingIntent mPermissionIntent;
        // FLAG_MUTABLE lets the system add its result (EXTRA_PERMISSION_GRANTED); the package makes
        // the intent explicit, as Android 14 requires of a mutable PendingIntent.
        // FLAG_UPDATE_CURRENT reuses the same request code 0 each time a manager is built.
        int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.zallezo.appvpos.USB_PERMISSION").setPackage(context.getPackageName()), flag);
        mSerial.setPermissionIntent(mPermissionIntent);

        // One EncMSRManager frames every request for the life of this object.
        encMSRManager = new EncMSRManager();
        encMSRManager.SetTypeOfSR(false);
    }

    /**
     * Wraps after 99: the calls return 1, 2, … 98, 99, then 1 again, so 0 is never returned.
     */
    private int getSeqNo() {
        if (seqNO > 98) {
            seqNO = 1;
        } else {
            seqNO++;
        }
        return seqNO;
    }

    @Override
    public void SetReaderRequestEventListener(ReaderRequestEventListener eventListener) {
        this.requestEventListener = eventListener;
    }

    @Override
    public JSONArray GetDeviceList(){
        return mSerial.GetDeviceList();
    }

    @Override
    public boolean ConnectDevice(String ventorId, String productId){
        mSerial.SetSerialNumber(productId);
        if (mUsbReceiver.CheckConnected()) {
            mUsbReceiver.CloseUsbSerial();
        }
        return mUsbReceiver.OpenUsbSerial();
    }

    @Override
    public void DisconnectDevice(){
        initApprovalCheckYn = false;
        if (mUsbReceiver.CheckConnected()) {
            requestInitYn = true;
            initApprovalCheckYn = false;
            // 리더기 초기화 요청 (0xAC)
            byte[] sendData = encMSRManager.MakeRequestToReader((byte) -84, getSeqNo(), "");
            mUsbReceiver.WriteDataToSerial(sendData);
        }
    }

    /**
     * Closes the port without sending any frame; used when a reply ends a session.
     */
    private void DisconnectDeviceOnly(){
        if (mUsbReceiver.CheckConnected()) {
            mUsbReceiver.CloseUsbSerial();
        }
    }

    @Override
    public void StatusCheck(){
        initApprovalCheckYn = false;
        statusCheckYn = true;
        requestInitYn = false;

        // 리더기 상태 요청 (0xA0)
        byte[] sendData = encMSRManager.MakeRequestToReader((byte) -96, getSeqNo(), "");

        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "isConnected " + mSerial.isConnected());
        LogcatManager.ShowLogcat(Log.DEBUG, "isConnected " + mSerial.isConnected());
        // Every request method follows this order: open the port, call Mainloop, then write. On a
        // failed open, only a log entry and a toast are produced and the listener gets no
        // callback.
        if (mUsbReceiver.OpenUsbSerial()) {
            mUsbReceiver.Mainloop();
            mUsbReceiver.WriteDataToSerial(sendData);
            AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "SERIAL SEND byte [" + sendData.length + "]");
            LogcatManager.ShowLogcat(Log.DEBUG, "SERIAL SEND byte [" + sendData.length + "]" + "[" + FTDriverUtil.byteArrayToHexString(sendData) + "]");
        } else {
            AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "FTDriver no connection");
            LogcatManager.ShowLogcat(Log.DEBUG, "FTDriver no connection");

            Toast.makeText(mContext, "FTDriver no connection", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void CheckIntegrity(){
        initApprovalCheckYn = false;
        requestInitYn = false;

        // 무결성 검사 요청 (0xA7)
        byte[] sendData = encMSRManager.MakeRequestToReader((byte) -89, getSeqNo(), "");

        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "isConnected " + mSerial.isConnected());
        LogcatManager.ShowLogcat(Log.DEBUG, "isConnected " + mSerial.isConnected());
        if (mUsbReceiver.OpenUsbSerial()) {
            mUsbReceiver.Mainloop();
            mUsbReceiver.WriteDataToSerial(sendData);
            AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "SERIAL SEND byte [" + sendData.length + "]");
            LogcatManager.ShowLogcat(Log.DEBUG, "SERIAL SEND byte [" + sendData.length + "]" + "[" + FTDriverUtil.byteArrayToHexString(sendData) + "]");
        } else {
            AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "FTDriver no connection");
            LogcatManager.ShowLogcat(Log.DEBUG, "FTDriver no connection");

            Toast.makeText(mContext, "FTDriver no connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 가맹점 정보 다운로드
     */
    @Override
    public void StoreInfoDownload(JSONObject jsonObject) {
        // Clearing statusCheckYn is what sends the later B0 reply down the store-download path,
        // which saves settings and calls ApprovalManager with "storedown".
        initApprovalCheckYn = false;
        statusCheckYn = false;
        requestInitYn = false;

        requestData = jsonObject;
        if (requestData == null) {
            if (requestEventListener != null) {
                requestEventListener.OnError("param_error", "요청데이터 오류");
            }
            return;
        }

        // optString returns "" for a missing key, so a missing value and an empty value fail the
        // same length checks below.
        String sTid = requestData.optString("tid");
        String sBusiness_number = requestData.optString("businessNumber");

        if (sTid.length() == 0) {
            if (requestEventListener != null) {
                requestEventListener.OnError("tid_error", "TID 오류");
            }
            return;
        }

        if (sBusiness_number.length() == 0) {
            if (requestEventListener != null) {
                requestEventListener.OnError("business_error", "사업자번호 오류");
            }
            return;
        }

        // The listener below only handles OnStoreDownResult and OnError; the other callbacks are
        // empty because this manager is used only for the store download.
        approvalManager = new ApprovalManager(mContext, requestData, encMSRManager);
        approvalManager.SetApprovalEventListener(new ApprovalEventListener() {
            @Override
            public void OnStoreDownResult(boolean bResult, String sStatus) {
                // Runs on every result, success or failure, before the outcome reaches the
                // listener.
                approvalManager.InitMemory();
                if (!bResult) {
                    // The B0 handler saves the serial number, name and version before the download
                    // starts, so a failed download clears them to empty strings.
                    SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_serial_number", "");
                    SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_name", "");
                    SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_version", "");
                }

                if (requestEventListener != null) {
                    requestEventListener.OnStoreInfoDownloadResult(bResult, sStatus);
                }
            }

            @Override
            public void OnApprovalResult(ApprovalResult result) {

            }

            @Override
            public void OnApprovalSearchResult(String result) {

            }

            @Override
            public void OnApprovalMpmResult(ApprovalResult result) {

            }

            @Override
            public void OnKeyDownResult(boolean bResult, String sStatus, String sKey, String sZone) {

            }

            @Override
            public void OnError(String sStatus) {
                // An error reaches the listener as a failed store download, not through OnError,
                // after the same three device settings are cleared.
                approvalManager.InitMemory();
                SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_serial_number", "");
                SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_name", "");
                SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_version", "");
                if (requestEventListener != null) {
                    requestEventListener.OnStoreInfoDownloadResult(false, sStatus);
                }
            }
        });

        // Same status request as StatusCheck; with statusCheckYn false, the B0 reply saves tid,
        // business number and device data, then passes the reply to ApprovalManager as
        // "storedown".
        byte[] sendData = encMSRManager.MakeRequestToReader((byte) -96, getSeqNo(), "");
        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "isConnected " + mSerial.isConnected());
        LogcatManager.ShowLogcat(Log.DEBUG, "isConnected " + mSerial.isConnected());
        if (mUsbReceiver.OpenUsbSerial()) {
            mUsbReceiver.Mainloop();
            mUsbReceiver.WriteDataToSerial(sendData);
            AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "SERIAL SEND byte [" + sendData.length + "] ");
            LogcatManager.ShowLogcat(Log.DEBUG, "SERIAL SEND byte [" + sendData.length + "]" + "[" + FTDriverUtil.byteArrayToHexString(sendData) + "]");
        } else {
            AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "FTDriver no connection");
            LogcatManager.ShowLogcat(Log.DEBUG, "FTDriver no connection");

            Toast.makeText(mContext, "FTDriver no connection", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void KeyDownload(JSONObject jsonObject) {
        // The request and validation steps match StoreInfoDownload. The exchange runs in stages:
        // the B1 reply goes to ApprovalManager as "keydown", OnKeyDownResult sends the key it
        // returns, B2 and B3 replies move the exchange on, and the DA reply ends it.
        initApprovalCheckYn = false;
        statusCheckYn = false;
        requestInitYn = false;

        requestData = jsonObject;
        if (requestData == null) {
            if (requestEventListener != null) {
                requestEventListener.OnError("param_error", "요청데이터 오류");
            }
            return;
        }

        String sTid = requestData.optString("tid");
        String sBusiness_number = requestData.optString("businessNumber");

        if (sTid.length() == 0) {
            if (requestEventListener != null) {
                requestEventListener.OnError("tid_error", "TID 오류");
            }
            return;
        }

        if (sBusiness_number.length() == 0) {
            if (requestEventListener != null) {
                requestEventListener.OnError("business_error", "사업자번호 오류");
            }
            return;
        }

        // Only OnKeyDownResult and OnError do anything in this listener.
        approvalManager = new ApprovalManager(mContext, requestData, encMSRManager);
        approvalManager.SetApprovalEventListener(new ApprovalEventListener() {
            @Override
            public void OnStoreDownResult(boolean bResult, String sStatus) {

            }

            @Override
            public void OnApprovalResult(ApprovalResult result) {

            }

            @Override
            public void OnApprovalSearchResult(String result) {

            }

            @Override
            public void OnApprovalMpmResult(ApprovalResult result) {

            }

            @Override
            public void OnKeyDownResult(boolean bResult, String sStatus, String sKey, String sZone) {
                // Runs before any frame is sent. A failed result, or a status other than "B1" or
                // "B2", sends nothing and does not notify the listener.
                approvalManager.InitMemory();
                if (bResult) {
                    byte[] sendData;
                    if (sStatus.equals("B1")) {
                        // Status "B1" sends sKey with command byte -94, and status "B2" sends it
                        // with -93; the reply code for either comes back through OnReceiveData.
                        sendData = encMSRManager.MakeRequestToReader((byte) -94, getSeqNo(), sKey);
                        mUsbReceiver.WriteDataToSerial(sendData);
                    } else if (sStatus.equals("B2")) {
                        sendData = encMSRManager.MakeRequestToReader((byte) -93, getSeqNo(), sKey);
                        mUsbReceiver.WriteDataToSerial(sendData);
                    }
                }
            }

            @Override
            public void OnError(String sStatus) {
                approvalManager.InitMemory();

                // requestInitYn is set before the init frame is written so that its BC reply only
                // closes the port; the listener is told of the failure right away, without waiting
                // for that reply.
                requestInitYn = true;
                initApprovalCheckYn = false;
                byte[] sendData = encMSRManager.MakeRequestToReader((byte) -84, getSeqNo(), "");
                mUsbReceiver.WriteDataToSerial(sendData);

                if (requestEventListener != null) {
                    requestEventListener.OnKeyDownloadResult(false, sStatus);
                }
            }
        });

        // 키 다운로드 요청 (0xA1)
        byte[] sendData = encMSRManager.MakeRequestToReader((byte) -95, getSeqNo(), "01");
        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "isConnected " + mSerial.isConnected());
        LogcatManager.ShowLogcat(Log.DEBUG, "isConnected " + mSerial.isConnected());
        if (mUsbReceiver.OpenUsbSerial()) {
            mUsbReceiver.Mainloop();
            mUsbReceiver.WriteDataToSerial(sendData);
            AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "SERIAL SEND byte [" + sendData.length + "]");
            LogcatManager.ShowLogcat(Log.DEBUG, "SERIAL SEND byte [" + sendData.length + "]" + "[" + FTDriverUtil.byteArrayToHexString(sendData) + "]");
        } else {
            AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "FTDriver no connection");
            LogcatManager.ShowLogcat(Log.DEBUG, "FTDriver no connection");

            Toast.makeText(mContext, "FTDriver no connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This reader has no barcode, PIN-setting or sign pad path, so these interface methods do
     * nothing.
     */
    @Override
    public void BarcodeRequest(JSONObject jsonObject) {
    }

    @Override
    public void SetSignPinRequest(JSONObject jsonObject) {
    }

    @Override
    public void SignPadRequest(String sBackImage, String sMemo) {
    }

    @Override
    public void SignPadRequestCancel(boolean bPrint) {
    }

    @Override
    public void SignPadRequestComplete() {

    }

    /**
     * Builds the ASCII body: "01", then "1" for the listed transCodes or "2" for any other, then
     * "0", the total amount padded to nine digits, requestDateTime, and ten spaces. For
     * totalAmount 15000 the amount field is "000015000"; a missing amount gives "000000000", and
     * -5 gives "-00000005". With a 14-character requestDateTime the body is 2+1+1+9+14+10 = 37
     * characters. requestData must be non-null.
     */
    private String buildTransactionRequestBody() {
        String cardNoTransDv = requestData.optString("transCode").equals("S0") ||
                requestData.optString("transCode").equals("41") ||
                requestData.optString("transCode").equals("10") ||
                requestData.optString("transCode").equals("Z0") ||
                requestData.optString("transCode").equals("B0") ||
                requestData.optString("transCode").equals("BC") ||
                requestData.optString("transCode").equals("BA") ||
                requestData.optString("transCode").equals("M0") ? "1" : "2";
        String totalAmount = String.format("%09d", requestData.optLong("totalAmount"));
        String requestDateTime = requestData.optString("requestDateTime");
        String cashDeviceId = "          ";
        return "01" + cardNoTransDv + "0" + totalAmount + requestDateTime + cashDeviceId;
    }

    /**
     * 결재 정보 REQ
     */
    @Override
    public void SendTransaction(JSONObject jsonObject) {
        // Errors from here on reach the listener through the ApprovalManager callbacks, mapped to
        // "approval_error".
        initApprovalCheckYn = false;
        requestInitYn = false;
        // Allocated before the null check, so each transaction starts with a new 18-byte buffer
        // for the card read handlers to fill.
        maskedCardNo = new byte[18];

        requestData = jsonObject;
        if (requestData == null) {
            if (requestEventListener != null) {
                requestEventListener.OnError("param_error", "요청데이터 오류");
            }
            return;
        }

        // JSONObject.put declares JSONException, so the defaults are set inside a try; an
        // exception leaves whichever keys were already added.
        try {
            requestData.put("requestType", "approval");
            // has() is checked first so that values the caller supplied are kept, while missing
            // keys get an empty string or 0.
            if (!requestData.has("inputData")) {
                requestData.put("inputData", "");
            }
            if (!requestData.has("simplePayInfo")) {
                requestData.put("simplePayInfo", "");
            }
            if (!requestData.has("discountAmount")) {
                requestData.put("discountAmount", 0);
            }
        } catch (Exception e) {
        }

        approvalManager = new ApprovalManager(mContext, requestData, encMSRManager);
        approvalManager.SetApprovalEventListener(new ApprovalEventListener() {
            @Override
            public void OnStoreDownResult(boolean bResult, String sStatus) {
            }

            @Override
            public void OnApprovalResult(ApprovalResult result) {
                // Runs before the listener is told of the approval, on the same manager this
                // method created.
                approvalManager.InitMemory();
                if (requestEventListener != null) {
                    requestEventListener.OnApprovalResult(requestData, result);
                }
            }

            // Search results are forwarded without calling InitMemory, unlike the approval and MPM
            // results.
            @Override
            public void OnApprovalSearchResult(String result) {
                if (requestEventListener != null) {
                    requestEventListener.OnApprovalSearchResult(result);
                }
            }

            @Override
            public void OnApprovalMpmResult(ApprovalResult result) {
                approvalManager.InitMemory();
                if (requestEventListener != null) {
                    requestEventListener.OnMpmResult(requestData, result);
                }
            }

            @Override
            public void OnKeyDownResult(boolean bResult, String sStatus, String sKey, String sZone) {

            }

            @Override
            public void OnError(String sStatus) {
                approvalManager.InitMemory();
                if (requestEventListener != null) {
                    requestEventListener.OnError("approval_error", sStatus);
                }
            }
        });

        byte[] sendData;
        // Three ways to start: transCodes other than 41 and 42 either skip the reader (simple-pay
        // types) or send an init frame first. 41 and 42 send the transaction request (-82)
        // directly when inputData is empty, or init first when inputData is not empty.
        if (!requestData.optString("transCode").equals("41") && !requestData.optString("transCode").equals("42")) {
            if (requestData.optString("paymentType").equals("simplePay") || requestData.optString("paymentType").equals("zeroPay") ||
                    requestData.optString("paymentType").equals("kakaoPay") || requestData.optString("paymentType").equals("harexPay")
                    || requestData.optString("paymentType").equals("aliPay") || requestData.optString("paymentType").equals("weChatPay")
                    || requestData.optString("paymentType").equals("MPM") || requestData.optString("paymentType").equals("tossPay"))
            {
                // Simple-pay types never open the port: the listener gets a one-byte zero array
                // through OnReadData, and the method returns before any frame is built.
                byte[] bytes = new byte[1];
                if (requestEventListener != null) {
                    requestEventListener.OnReadData(bytes);
                }
                return;
            } else {
                // With this flag set, the BC reply to the init frame builds the transaction body
                // and sends it with command byte -62.
                initApprovalCheckYn = true;
                sendData = encMSRManager.MakeRequestToReader((byte) -84, getSeqNo(), "");
            }
        } else {
            if (requestData.optString("inputData").length() == 0) {
                // For 41 or 42 with no inputData, no init round trip is needed, and the reply
                // comes back as a reader command instead of BC.
                String transInfo = buildTransactionRequestBody();
                sendData = encMSRManager.MakeRequestToReader((byte) -82, getSeqNo(), transInfo);
            } else {
                initApprovalCheckYn = true;
                sendData = encMSRManager.MakeRequestToReader((byte) -84, getSeqNo(), "");
            }
        }
        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "isConnected " + mSerial.isConnected());
        LogcatManager.ShowLogcat(Log.DEBUG, "isConnected " + mSerial.isConnected());
        if (mUsbReceiver.OpenUsbSerial()) {
            mUsbReceiver.Mainloop();
            mUsbReceiver.WriteDataToSerial(sendData);
            AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "SERIAL SEND byte [" + sendData.length + "]");
            LogcatManager.ShowLogcat(Log.DEBUG, "SERIAL SEND byte [" + sendData.length + "]" + "[" + FTDriverUtil.byteArrayToHexString(sendData) + "]");
        } else {
            // No BC reply can come when the port did not open, so the flag is cleared here to keep
            // a later BC reply from sending a transaction.
            initApprovalCheckYn = false;
            AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "FTDriver no connection");
            LogcatManager.ShowLogcat(Log.DEBUG, "FTDriver no connection");
            Toast.makeText(mContext, "FTDriver no connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     *  조회 요청 (requestType = search)
     */
    @Override
    public void ApprovalSearchRequest(byte[] searchData){
        try {
            requestData.put("requestType", "search");
        } catch (Exception e){}

        // The element-by-element copy keeps this data for a later ApprovalRequestBySearch even if
        // the caller's array is changed after this call.
        searchByteData = new byte[searchData.length];
        for (int i = 0; i < searchData.length; i++) {
            searchByteData[i] = searchData[i];
        }
        // maskedCardNo is the buffer filled by the last card read reply; it is still all zero when
        // no such reply arrived.
        approvalManager.SetMaskedCardNum(maskedCardNo);
        approvalManager.ApprovalProcess("approval", searchData);
    }
    
    /**
     * 간편결제 인증 후 결제를 위한 단말기 정보 전송 요청
     */
    @Override
    public void ApprovalRequestBySearch(String sPosEmvPayDv, String act, String pin, long discountAmount, byte[] emvBuf, int emvbufSize){
        // transCode is overwritten with the value passed in, and inputData changes only when act
        // is non-empty; otherwise the value set earlier (at least the "" default) is kept.
        try {
            requestData.put("transCode", sPosEmvPayDv);
            requestData.put("requestType", "approval");
            if (act.length() > 0)
            {
                requestData.put("inputData", act);
            } 
            
            requestData.put("simplePayInfo", pin);
            
        } catch (Exception e){}
        approvalManager.SetMaskedCardNum(maskedCardNo);
        // Sends the search data saved by ApprovalSearchRequest; if that method never ran,
        // searchByteData is null here and only the null check below skips Dmemset.
        approvalManager.ApprovalProcess("approval", searchByteData, emvBuf, emvbufSize);
        if (searchByteData != null)
        {
            FTDriverUtil.Dmemset(searchByteData);
        }
    }

    /**
     * 결재 정보
     */
    @Override
    public void ApprovalRequest(byte[] readData) {
        // readData is the buffer the listener got through OnReadData.
        try {
            requestData.put("requestType", "approval");
        } catch (Exception e){}
        approvalManager.SetMaskedCardNum(maskedCardNo);
        approvalManager.ApprovalProcess("approval", readData);
        if (searchByteData != null)
        {
            FTDriverUtil.Dmemset(searchByteData);
        }
        // The caller's own array goes to Dmemset, so whatever that call does to it is visible to
        // the caller after this returns.
        FTDriverUtil.Dmemset(readData);
    }

    /**
     * 서명전송
     */
    @Override
    public void ApprovalRequestBySign(byte[] emvBuf, byte[] signBuf, int signSize){
        try {
            requestData.put("requestType", "approval");
        } catch (Exception e){}

        // Only emvBuf and the saved search data are handed to Dmemset afterwards; signBuf is left
        // as given.
        approvalManager.SetMaskedCardNum(maskedCardNo);
        approvalManager.ApprovalProcess("approval", emvBuf, signBuf, signSize);
        if (searchByteData != null)
        {
            FTDriverUtil.Dmemset(searchByteData);
        }
        FTDriverUtil.Dmemset(emvBuf);
    }

    @Override
    public void ApprovalRequestBySignWithPinBlock(byte[] emvBuf, byte[] signBuf, int signSize, String pinBlock){
        try {
            requestData.put("requestType", "approval");
        } catch (Exception e){}

        // Same as ApprovalRequestBySign, except that the PIN block string is also passed to
        // ApprovalProcess.
        approvalManager.SetMaskedCardNum(maskedCardNo);
        approvalManager.ApprovalProcess("approval", emvBuf, signBuf, signSize, pinBlock);
        if (searchByteData != null)
        {
            FTDriverUtil.Dmemset(searchByteData);
        }
        FTDriverUtil.Dmemset(emvBuf);
    }
    /**
     * 결재취소 프로세스
     */
    @Override
    public void RequestCancel() {
        initApprovalCheckYn = false;
        if (mUsbReceiver.CheckConnected()) {
            requestInitYn = true;
            initApprovalCheckYn = false;
            byte[] sendData = encMSRManager.MakeRequestToReader((byte) -84, getSeqNo(), "");
            mUsbReceiver.WriteDataToSerial(sendData);
        }
    }

    /**
     * Event Listener
     */
    @Override
    public void OnError(String errStatus, String errCode) {
        initApprovalCheckYn = false;
        if (requestEventListener != null) {
            requestEventListener.OnError(errStatus, errCode);
        }
    }

    /**
     * 리더기 결과값 Return 분기 처리
     */
    @Override
    public void OnReceiveData(byte[] readData) {
        try {
            String cmdID;
            String respCode;
            byte[] serviceCode = new byte[3];
            // The payload length comes first so AppData can be sized before parsePacket fills it.
            int length = FTDriverUtil.parsePacketCheckLen(readData);
            byte[] AppData = new byte[length];
            FTDriverUtil.parsePacket(readData, AppData);

            AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "SERIAL RECV byte [" + length + "]");
            LogcatManager.ShowLogcat(Log.DEBUG, "SERIAL RECV byte [" + length + "]");

            // Masking with 0xFF gives 0..255, so a command byte of -80 formats as "B0", matching
            // the case labels.
            cmdID = String.format("%02X", AppData[3] & 0xFF);
            // The code is read as two ASCII characters; "00" is the success value for every case
            // below.
            respCode = String.format("%c%c", AppData[6], AppData[7]);
            // These 32 bytes, from length-43 up to length-11, are used only for the log line.
            // Spaces are dropped, and dot reaches 16 after the fifteenth byte, so "/" follows the
            // first fifteen bytes. A payload shorter than 43 bytes gives a negative start index
            // and an exception.
            byte[] b = Arrays.copyOfRange(AppData, length - 43, length - 11);
            StringBuilder buffer = new StringBuilder();
            int dot = 1;
            for (byte smList : b) {
                char value = (char) smList;
                if (value != ' ') {
                    buffer.append(value);
                }
                dot++;
                if (dot == 16) {
                    buffer.append("/");
                }
            }
            String serialNumber = buffer.toString();

            AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "수신된 CommandID = [" + cmdID + "], 응답 코드 = [" + respCode + "], 식별번호/버전 = [" + serialNumber + "]");
            LogcatManager.ShowLogcat(Log.DEBUG, "수신된 CommandID = [" + cmdID + "], 응답 코드 = [" + respCode + "], 식별번호/버전 = [" + serialNumber + "]");
            // A command ID with no case gets no handling, but its buffers are still handed to
            // Dmemset below.
            switch (cmdID) {
                case "A0":
                    // An A0 command ID is reported only while a status check is pending, and then
                    // always as a failure.
                    if (statusCheckYn) {
                        if (requestEventListener != null) {
                            requestEventListener.OnStatusCheck(false, "");
                        }
                    }
                    break;
                // 리더기 상태 응답 (이름/버전/SN)
                case "B0":
                    if (respCode.equals("00")) {
                        // Fixed ASCII fields: name at bytes 9-24 and version at 25-40, both
                        // trimmed, and serial number at 41-50, not trimmed.
                        String moduleName = "";
                        for (int i = 9; i < 25; i++) {
                            moduleName += String.format("%c", AppData[i]);
                        }
                        moduleName = moduleName.trim();

                        String version = "";
                        for (int i = 25; i < 41; i++) {
                            version += String.format("%c", AppData[i]);
                        }
                        version = version.trim();

                        String sn = "";
                        for (int i = 41; i < 51; i++) {
                            sn += String.format("%c", AppData[i]);
                        }

                        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "리더기에서 가져온 이름[" + moduleName + "]");
                        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "리더기에서 가져온 버전[" + version + "]");
                        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "리더기에서 가져온 SN[" + sn + "]");
                        LogcatManager.ShowLogcat(Log.DEBUG, "리더기에서 가져온 이름[" + moduleName + "]");
                        LogcatManager.ShowLogcat(Log.DEBUG, "리더기에서 가져온 버전[" + version + "]");
                        LogcatManager.ShowLogcat(Log.DEBUG, "리더기에서 가져온 SN[" + sn + "]");

                        if (statusCheckYn) {
                            if (requestEventListener != null) {
                                requestEventListener.OnStatusCheck(true, sn);
                            }
                        } else {
                            // The settings are written before the store download begins, which is
                            // why the download listener clears the device ones on failure.
                            SharedPrefManager.getInstance(mContext).SetString("StoreInfo", "store_tid", requestData.optString("tid"));
                            SharedPrefManager.getInstance(mContext).SetString("StoreInfo", "store_business_number", requestData.optString("businessNumber"));
                            SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_serial_number", sn);
                            SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_name", moduleName);
                            SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_version", version);

                            // The whole payload is passed on; the ApprovalManager built by
                            // StoreInfoDownload reports through OnStoreDownResult or OnError.
                            approvalManager.ApprovalProcess("storedown", AppData);
                        }
                    } else {
                        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "리더기 동작 오류 : [" + cmdID + "] [" + respCode + "] 다시 시도 해주세요");
                        LogcatManager.ShowLogcat(Log.DEBUG, "리더기 동작 오류 : [" + cmdID + "] [" + respCode + "] 다시 시도 해주세요");
                        if (requestEventListener != null) {
                            if (statusCheckYn) {
                                requestEventListener.OnStatusCheck(false, "");
                            } else {
                                requestEventListener.OnStoreInfoDownloadResult(false, "리더기 동작 오류\n다시 시도 해주세요");
                            }
                        }
                    }
                    break;
                // 키 다운로드 요청 응답
                case "B1":
                    if (respCode.equals("00")) {
                        // On success the reply goes to ApprovalManager, whose OnKeyDownResult
                        // sends the key frame chosen by its status.
                        approvalManager.ApprovalProcess("keydown", AppData);
                    } else {
                        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "[재시도요청] [" + cmdID + "] [" + respCode + "] [" + FTDriverUtil.getError(respCode) + "] ");
                        LogcatManager.ShowLogcat(Log.DEBUG, "[재시도요청] [" + cmdID + "] [" + respCode + "] [" + FTDriverUtil.getError(respCode) + "] ");
                        if (requestEventListener != null) {
                            requestEventListener.OnKeyDownloadResult(false, "[" + FTDriverUtil.getError(respCode) + "] [" + respCode + "]");
                        }
                        // A failed stage closes the port directly, without the init frame the
                        // error listener sends.
                        DisconnectDeviceOnly();
                    }
                    break;
                // 키 다운로드 완료 응답
                case "DA":
                    if (respCode.equals("00")) {
                        if (requestEventListener != null) {
                            requestEventListener.OnKeyDownloadResult(true, "");
                        }
                    } else {
                        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "[재시도요청] [" + cmdID + "] [" + respCode + "] [" + FTDriverUtil.getError(respCode) + "] ");
                        LogcatManager.ShowLogcat(Log.DEBUG, "[재시도요청] [" + cmdID + "] [" + respCode + "] [" + FTDriverUtil.getError(respCode) + "] ");
                        if (requestEventListener != null) {
                            requestEventListener.OnKeyDownloadResult(false, "리더기 동작 오류 : [" + cmdID + "] [" + respCode + "]");
                        }
                    }
                    // The port is closed after this reply whatever its code, ending the key
                    // download session.
                    DisconnectDeviceOnly();
                    break;
                case "B2":
                    if (respCode.equals("00")) {

                        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "SERIAL B2 Resp SUCCESS = [" + respCode + "]");
                        LogcatManager.ShowLogcat(Log.DEBUG, "SERIAL B2 Resp SUCCESS = [" + respCode + "]");
                        approvalManager.ApprovalProcess("keydown", AppData);
                    } else if (respCode.equals("10")) {
                        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "SERIAL B2 Resp ERR = [" + respCode + "]");
                        LogcatManager.ShowLogcat(Log.DEBUG, "SERIAL B2 Resp ERR = [" + respCode + "]");
                        // Code "10" has its own message; any other failure uses the generic
                        // message built from the command ID and code.
                        if (requestEventListener != null) {
                            requestEventListener.OnKeyDownloadResult(false, "[리더기 공개키 오류]");
                        }

                        DisconnectDeviceOnly();
                    } else {
                        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "[재시도요청] [" + cmdID + "] [" + respCode + "] [" + FTDriverUtil.getError(respCode) + "] ");
                        LogcatManager.ShowLogcat(Log.DEBUG, "[재시도요청] [" + cmdID + "] [" + respCode + "] [" + FTDriverUtil.getError(respCode) + "] ");
                        if (requestEventListener != null) {
                            requestEventListener.OnKeyDownloadResult(false, "리더기 동작 오류 : [" + cmdID + "] [" + respCode + "]");
                        }

                        DisconnectDeviceOnly();
                    }
                    break;
                case "B3":
                    if (respCode.equals("00")) {
                        // The 400 ms pause blocks whichever thread delivered this reply, before
                        // the -54 frame with body "4" and ten spaces is written; an interrupt
                        // lands in the catch below.
                        Thread.sleep(400);
                        byte[] sendData = encMSRManager.MakeRequestToReader((byte) -54, getSeqNo(), "4          ");
                        mUsbReceiver.WriteDataToSerial(sendData);
                    } else {
                        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "[재시도요청] [" + cmdID + "] [" + respCode + "] [" + FTDriverUtil.getError(respCode) + "] ");
                        LogcatManager.ShowLogcat(Log.DEBUG, "[재시도요청] [" + cmdID + "] [" + respCode + "] [" + FTDriverUtil.getError(respCode) + "] ");
                        if (requestEventListener != null) {
                            requestEventListener.OnKeyDownloadResult(false, "리더기 동작 오류 : [" + cmdID + "] [" + respCode + "]");
                        }
                        DisconnectDeviceOnly();
                    }
                    break;
                // 무결성 검사 응답
                case "B7":
                    if (respCode.equals("00")) {
                        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "무결성 검사 성공");
                        LogcatManager.ShowLogcat(Log.DEBUG, "무결성 검사 성공");

                        if (requestEventListener != null) {
                            requestEventListener.OnIntegrityResult(true);
                        }
                    } else {
                        AppLogManager.LogWrite(mContext, String.valueOf(this.getClass()), "무결성 검사 오류");
                        LogcatManager.ShowLogcat(Log.DEBUG, "무결성 검사 오류");

                        if (requestEventListener != null) {
                            requestEventListener.OnIntegrityResult(false);
                        }
                    }
                    break;
                // 리더기 초기화 응답
                case "BC":
                    if (requestInitYn) {
                        DisconnectDeviceOnly();
                    } else if (respCode.equals("00")) {
                        // Because && binds before ||, this reads (transCode is neither 41 nor 42)
                        // || flag not set, and the inner test reads (paymentType is none of the
                        // three) || flag not set. With the flag clear, both pass and the check at
                        // 831 sends nothing.
                        if (!requestData.optString("transCode").equals("41") && !requestData.optString("transCode").equals("42") || !initApprovalCheckYn) {
                            if (!requestData.optString("paymentType").equals("simplePay") 
                            &&  !requestData.optString("paymentType").equals("zeroPay") && !requestData.optString("paymentType").equals("kakaoPay") || !initApprovalCheckYn) {
                                // For example, transCode "S0" with a card paymentType and the flag
                                // set gives a -62 frame with the transaction body. The flag is
                                // cleared first, so a repeated BC reply sends no second request.
                                if (initApprovalCheckYn) {
                                    initApprovalCheckYn = false;
                                    String transInfo = buildTransactionRequestBody();
                                    byte[] sendData = encMSRManager.MakeRequestToReader((byte) -62, getSeqNo(), transInfo);
                                    mUsbReceiver.WriteDataToSerial(sendData);
                                }
                            } else {
                                // Reached only with the flag set for one of the three listed
                                // paymentTypes: the reply bytes are copied and handed over without
                                // closing the port.
                                initApprovalCheckYn = false;
                                byte[] bytes = new byte[length];
                                for (int i = 0; i < length; i++) {
                                    bytes[i] = AppData[i];
                                }

                                if (requestEventListener != null) {
                                    requestEventListener.OnReadData(bytes);
                                }
                            }
                        } else {
                            // Reached for transCode 41 or 42 with the flag set, that is, when
                            // SendTransaction had non-empty inputData: the reply bytes go to the
                            // listener and the port is closed.
                            initApprovalCheckYn = false;

                            byte[] bytes = new byte[length];
                            for (int i = 0; i < length; i++) {
                                bytes[i] = AppData[i];
                            }

                            if (requestEventListener != null) {
                                requestEventListener.OnReadData(bytes);
                            }
                            DisconnectDeviceOnly();
                        }
                    } else {
                        initApprovalCheckYn = false;
                        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "[재시도요청] [" + cmdID + "] [" + respCode + "] [" + FTDriverUtil.getError(respCode) + "] ");
                        LogcatManager.ShowLogcat(Log.DEBUG, "[재시도요청] [" + cmdID + "] [" + respCode + "] [" + FTDriverUtil.getError(respCode) + "] ");
                        if (requestEventListener != null) {
                            requestEventListener.OnError("", "다시 시도해주세요.");
                        }
                    }
                    break;
                // AID 선택 요청
                case "D6":
                    if (respCode.equals("00")) {
                        String aidList = "";
                        // Byte 9 is an ASCII digit, 48..57 for '0'..'9', giving the count. For
                        // '2', aidCount is 2 and bytes 10..41 are added after the digit, so
                        // aidList holds 1 + 2*16 = 33 characters.
                        int aidCount = AppData[9];
                        if (aidCount >= 48 && aidCount <= 57) {
                            aidCount -= 48;
                            System.out.println("직접 변환된 숫자 Int 값: " + aidCount);
                            aidList = "" + String.format("%c", AppData[9]);
                            for (int i = 10; i < aidCount * 16 + 10; i++) {
                                aidList += String.format("%c", AppData[i]);
                            }
                        } else {
                            // For a non-digit count the error is reported, aidList stays empty,
                            // and the code below still runs.
                            AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "직접 변환된 숫자 오류");
                            LogcatManager.ShowLogcat(Log.DEBUG, "[재시도요청] [" + cmdID + "] [" + respCode + "] [" + FTDriverUtil.getError(respCode) + "] ");
                            if (requestEventListener != null) {
                                requestEventListener.OnError("5008","기타 오류");
                            }
                        }
                        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "AID List[" + aidList + "]");
                        LogcatManager.ShowLogcat(Log.DEBUG, "AID List[" + aidList + "]");
                        // The timeout check is switched off before the listener is asked to pick
                        // an AID, so the wait for that choice is not timed.
                        mUsbReceiver.setTimeoutCheckYn(false);
                        if (requestEventListener != null) {
                            requestEventListener.onReceiveSelectAppeal("AID", aidList);
                        }
                    }else {
                        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "[재시도요청] [" + cmdID + "] [" + respCode + "] [" + FTDriverUtil.getError(respCode) + "] ");
                        LogcatManager.ShowLogcat(Log.DEBUG, "[재시도요청] [" + cmdID + "] [" + respCode + "] [" + FTDriverUtil.getError(respCode) + "] ");
                        if (requestEventListener != null) {
                            requestEventListener.OnError("5008","기타 오류");
                        }
                    }
                    break;
                // PIN 입력 요청
                case "D0":
                    if (respCode.equals("00")) {
                        // Byte 8 is read as a one-character transaction type and passed on with
                        // the PIN request, after the timeout check is switched off as in the D6
                        // case.
                        String transactionType = String.format("%c", AppData[8]);
                        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "거래구분 [" + transactionType + "]");
                        LogcatManager.ShowLogcat(Log.DEBUG, "거래구분 [" + transactionType + "]");
                        mUsbReceiver.setTimeoutCheckYn(false);
                        if (requestEventListener != null) {
                            requestEventListener.onReceiveNeedPinBlock(transactionType);
                        }
                    }else {
                        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "[재시도요청] [" + cmdID + "] [" + respCode + "] [" + FTDriverUtil.getError(respCode) + "] ");
                        LogcatManager.ShowLogcat(Log.DEBUG, "[재시도요청] [" + cmdID + "] [" + respCode + "] [" + FTDriverUtil.getError(respCode) + "] ");
                        if (requestEventListener != null) {
                            requestEventListener.OnError("5008","기타 오류");
                        }
                    }
                    break;
                // 카드 읽기 응답
                case "D2":

                    if (respCode.equals("00")) {
                        // Payload layout depends on byte 8: when it is 0x32, the 18-byte masked
                        // number is at 24..41 and the three-byte service code at 42..44; otherwise
                        // the masked number is at 22..39 and there is no service-code check.
                        if (AppData[8] == 0x32) {
                            System.arraycopy(AppData, 24, maskedCardNo, 0, 18);

                            AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");
                            LogcatManager.ShowLogcat(Log.DEBUG, "Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");
                            System.arraycopy(AppData, 42, serviceCode, 0, 3);

                            AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "Card Service Code [" + FTDriverUtil.byteArrayToHexString(serviceCode) + "]");
                            LogcatManager.ShowLogcat(Log.DEBUG, "Card Service Code [" + FTDriverUtil.byteArrayToHexString(serviceCode) + "]");

                            // When the service code starts with 0x32 or 0x36, the card data is not
                            // forwarded and the listener gets the IC-first error instead.
                            if ((serviceCode[0] == 0x32) || (serviceCode[0] == 0x36)) {
                                if (requestEventListener != null) {
                                    requestEventListener.OnError("ic_error", "[IC 우선 거래 ] IC카드를 삽입 해 주세요.");
                                }
                            } else {
                                // A copy of the payload is forwarded so that the later Dmemset of
                                // AppData does not touch the bytes the listener holds.
                                byte[] bytes = new byte[length];
                                for (int i = 0; i < length; i++) {
                                    bytes[i] = AppData[i];
                                }

                                if (requestEventListener != null) {
                                    requestEventListener.OnReadData(bytes);
                                }
                            }
                        } else {
                            System.arraycopy(AppData, 22, maskedCardNo, 0, 18);

                            AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");
                            LogcatManager.ShowLogcat(Log.DEBUG, "Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");

                            byte[] bytes = new byte[length];
                            for (int i = 0; i < length; i++) {
                                bytes[i] = AppData[i];
                            }

                            if (requestEventListener != null) {
                                requestEventListener.OnReadData(bytes);
                            }
                        }
                    } else if (respCode.equals("07")) {
                        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "FALLBACK Code Return");
                        LogcatManager.ShowLogcat(Log.DEBUG, "FALLBACK Code Return");
                        // With fb_yn set to "1" the listener only gets a retry error. Any other
                        // value, including the default "0" when the key is missing, sends a -91
                        // frame and then reports "fallback" to the listener.
                        if ("1".equals(SharedPrefManager.getInstance(mContext).GetString("ConfigInfo", "fb_yn", "0"))) {
                            if (requestEventListener != null) {

                                requestEventListener.OnError("5019", "IC 카드 인식 오류, 재시도 요청");
                            }
                        } else {
                            // This body matches buildTransactionRequestBody except for the second
                            // character, which is "1" only for transCodes S0 and 41, not for the
                            // longer list used there.
                            String balanceCheckYn = requestData.optString("transCode").equals("S0") ||
                                    requestData.optString("transCode").equals("41") ? "1" : "2";

                            String totalAmount = String.format("%09d", requestData.optLong("totalAmount"));
                            String requestDateTime = requestData.optString("requestDateTime");
                            String cashDeviceId = "          ";

                            String body = "01" + balanceCheckYn + "0" + totalAmount + requestDateTime + cashDeviceId;
                            byte[] sendData = encMSRManager.MakeRequestToReader((byte) -91, getSeqNo(), body);
                            mUsbReceiver.WriteDataToSerial(sendData);

                            AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "SERIAL SEND byte [" + sendData.length + "]");
                            LogcatManager.ShowLogcat(Log.DEBUG, "SERIAL SEND byte [" + sendData.length + "]" + "[" + FTDriverUtil.byteArrayToHexString(sendData) + "]");

                            if (requestEventListener != null) {
                                requestEventListener.OnError("fallback", "[IC 카드 오류] IC 카드를 제거 후 리더기에 읽혀 주세요.");
                            }
                        }
                    } else if (respCode.equals("06")) {
                        // The codes 06, 14, 08 and 09 each map to their own listener code and
                        // message; any other code gets 5008.
                        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "[재시도요청] [" + cmdID + "] [" + respCode + "] [" + FTDriverUtil.getError(respCode) + "] ");
                        LogcatManager.ShowLogcat(Log.DEBUG, "[재시도요청] [" + cmdID + "] [" + respCode + "] [" + FTDriverUtil.getError(respCode) + "] ");

                        if (requestEventListener != null) {
                            requestEventListener.OnError("5003", "IC 카드 인식불가");
                        }
                    } else if (respCode.equals("14")) {
                        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "[재시도요청] [" + cmdID + "] [" + respCode + "] [" + FTDriverUtil.getError(respCode) + "] ");
                        LogcatManager.ShowLogcat(Log.DEBUG, "[재시도요청] [" + cmdID + "] [" + respCode + "] [" + FTDriverUtil.getError(respCode) + "] ");

                        if (requestEventListener != null) {
                            requestEventListener.OnError("5002", "IC카드 강제로 분리 됨");
                        }
                    } else if (respCode.equals("08")) {

                        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "[재시도요청] [" + cmdID + "] [" + respCode + "] [" + FTDriverUtil.getError(respCode) + "] ");
                        LogcatManager.ShowLogcat(Log.DEBUG, "[재시도요청] [" + cmdID + "] [" + respCode + "] [" + FTDriverUtil.getError(respCode) + "] ");

                        if (requestEventListener != null) {
                            requestEventListener.OnError("5004", "IC 카드 삽입 되어 있음");
                        }

                    } else if (respCode.equals("09")) {

                        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "[재시도요청] [" + cmdID + "] [" + respCode + "] [" + FTDriverUtil.getError(respCode) + "] ");
                        LogcatManager.ShowLogcat(Log.DEBUG, "[재시도요청] [" + cmdID + "] [" + respCode + "] [" + FTDriverUtil.getError(respCode) + "] ");

                        if (requestEventListener != null) {
                            requestEventListener.OnError("5005", "상황에 맞지 않는 요청 ");
                        }

                    } else {
                        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "[재시도요청] [" + cmdID + "] [" + respCode + "] [" + FTDriverUtil.getError(respCode) + "] ");
                        LogcatManager.ShowLogcat(Log.DEBUG, "[재시도요청] [" + cmdID + "] [" + respCode + "] [" + FTDriverUtil.getError(respCode) + "] ");

                        if (requestEventListener != null) {
                            requestEventListener.OnError("5008", "기타 오류");
                        }

                    }
                    break;
                case "BE":
                    // Same offsets as D2: 24..41 for the masked number when byte 8 is 0x32, 22..39
                    // otherwise. Unlike D2, the service code is only logged and never blocks
                    // forwarding.
                    if (respCode.equals("00")) {
                        if (AppData[8] == 0x32) {
                            System.arraycopy(AppData, 24, maskedCardNo, 0, 18);

                            AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");
                            LogcatManager.ShowLogcat(Log.DEBUG, "Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");
                            System.arraycopy(AppData, 42, serviceCode, 0, 3);

                            AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "Card Service Code [" + FTDriverUtil.byteArrayToHexString(serviceCode) + "]");
                            LogcatManager.ShowLogcat(Log.DEBUG, "Card Service Code [" + FTDriverUtil.byteArrayToHexString(serviceCode) + "]");

                            byte[] bytes = new byte[length];
                            for (int i = 0; i < length; i++) {
                                bytes[i] = AppData[i];
                            }

                            if (requestEventListener != null) {
                                requestEventListener.OnReadData(bytes);
                            }
                        } else {
                            System.arraycopy(AppData, 22, maskedCardNo, 0, 18);

                            AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");
                            LogcatManager.ShowLogcat(Log.DEBUG, "Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");

                            byte[] bytes = new byte[length];
                            for (int i = 0; i < length; i++) {
                                bytes[i] = AppData[i];
                            }

                            if (requestEventListener != null) {
                                requestEventListener.OnReadData(bytes);
                            }
                        }
                    } else {
                        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "[재시도요청] [" + cmdID + "] [" + respCode + "] [" + FTDriverUtil.getError(respCode) + "] ");
                        LogcatManager.ShowLogcat(Log.DEBUG, "[재시도요청] [" + cmdID + "] [" + respCode + "] [" + FTDriverUtil.getError(respCode) + "] ");

                        if (requestEventListener != null) {
                            requestEventListener.OnError("5008", "기타 오류");
                        }
                    }
                    break;
                case "B5":
                    if (respCode.equals("00")) {
                        // With code "00", data is forwarded only when byte 8 is 0x32; any other
                        // data type forwards nothing and reports nothing.
                        if (AppData[8] == 0x32) {
                            System.arraycopy(AppData, 24, maskedCardNo, 0, 18);

                            AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");
                            LogcatManager.ShowLogcat(Log.DEBUG, "Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");
                            System.arraycopy(AppData, 42, serviceCode, 0, 3);

                            AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "Card Service Code [" + FTDriverUtil.byteArrayToHexString(serviceCode) + "]");
                            LogcatManager.ShowLogcat(Log.DEBUG, "Card Service Code [" + FTDriverUtil.byteArrayToHexString(serviceCode) + "]");

                            byte[] bytes = new byte[length];
                            for (int i = 0; i < length; i++) {
                                bytes[i] = AppData[i];
                            }

                            if (requestEventListener != null) {
                                requestEventListener.OnReadData(bytes);
                            }
                        }
                    } else if (respCode.equals("09")) {
                        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "IC 카드 삽입됨");
                        LogcatManager.ShowLogcat(Log.DEBUG, "[동작 오류] 다른 카드로 결제 진행해 주세요.");

                        if (requestEventListener != null) {
                            requestEventListener.OnError("5005", "상황에 맞지 않는 요청 ");
                        }
                    } else {
                        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "[재시도요청] [" + cmdID + "] [" + respCode + "] [" + FTDriverUtil.getError(respCode) + "] ");
                        LogcatManager.ShowLogcat(Log.DEBUG, "[재시도요청] [" + cmdID + "] [" + respCode + "] [" + FTDriverUtil.getError(respCode) + "] ");

                        if (requestEventListener != null) {
                            requestEventListener.OnError("5008", "기타 오류");
                        }
                    }
                    break;
            }
            // Reached only when no exception was thrown; both the parsed payload and the raw
            // packet go to Dmemset.
            FTDriverUtil.Dmemset(AppData);
            FTDriverUtil.Dmemset(readData);
        } catch (Exception e) {
            // Any exception clears the transaction flag. The error is not reported while
            // requestInitYn is set, so a failure during cancel or disconnect stays silent apart
            // from the log.
            initApprovalCheckYn = false;
            AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), e.getMessage());
            LogcatManager.ShowLogcat(Log.ERROR, e.getMessage());
            if (requestEventListener != null) {
                if (!requestInitYn) {
                    requestEventListener.OnError("error", "기타 오류");
                }
            }
        }
    }

    @Override
    public void release() {
        // After this the object is not usable: the receiver and context are gone, and request
        // methods would hit null references.
        initApprovalCheckYn = false;
        if (mUsbReceiver != null && mContext != null) {
            try {
                // Context.unregisterReceiver throws IllegalArgumentException for a receiver that
                // is not registered, such as on a second release; that exception is only printed.
                mContext.unregisterReceiver(mUsbReceiver);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }

            if (mUsbReceiver != null) {
                mUsbReceiver.release();
                mUsbReceiver = null;
            }
        }

        mContext = null;
    }
   /*
    * 프린터 요청
    */
    @Override
    public void ReceiptPrint(KovanReceiptVo recVo, boolean normalPrint, boolean macPrint, boolean qrPrint){
    }
    @Override
    public void ReceiptPrint(byte[] respData){
    }

    @Override
    public void sendSelectedAID(int index) {
        // Body is "  01 " followed by the index in decimal; index 2 gives "  01 2". Unlike the
        // request methods that start a session, this one does not call Mainloop before writing.
        requestInitYn = false;

        String selectedReq = "  01 " + String.format("%d",  index);

        byte[] sendData = encMSRManager.MakeRequestToReader((byte) -58, getSeqNo(), selectedReq);
        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "isConnected " + mSerial.isConnected());
        LogcatManager.ShowLogcat(Log.DEBUG, "isConnected " + mSerial.isConnected());
        if (mUsbReceiver.OpenUsbSerial()) {
            mUsbReceiver.WriteDataToSerial(sendData);
            AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "SERIAL SEND byte [" + sendData.length + "]");
            LogcatManager.ShowLogcat(Log.DEBUG, "SERIAL SEND byte [" + sendData.length + "]" + "[" + FTDriverUtil.byteArrayToHexString(sendData) + "]");
        } else {
            AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "FTDriver no connection");
            LogcatManager.ShowLogcat(Log.DEBUG, "FTDriver no connection");
            Toast.makeText(mContext, "FTDriver no connection", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void sendPinBlock(String pinBlock) {
        requestInitYn = false;
        
        String pinBlockReq = "  01 " + pinBlock;

        byte[] sendData = encMSRManager.MakeRequestToReader((byte) -64, getSeqNo(), pinBlockReq);
        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "isConnected " + mSerial.isConnected());
        LogcatManager.ShowLogcat(Log.DEBUG, "isConnected " + mSerial.isConnected());
        if (mUsbReceiver.OpenUsbSerial()) {
            mUsbReceiver.WriteDataToSerial(sendData);
            AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "SERIAL SEND byte [" + sendData.length + "]");
            // PIN 블록이 포함되므로 길이만 기록
            LogcatManager.ShowLogcat(Log.DEBUG, "SERIAL SEND byte [" + sendData.length + "]");
        } else {
            AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "FTDriver no connection");
            LogcatManager.ShowLogcat(Log.DEBUG, "FTDriver no connection");
            Toast.makeText(mContext, "FTDriver no connection", Toast.LENGTH_SHORT).show();
        }
    }
}
