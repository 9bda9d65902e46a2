/*
 * Drives a USB serial card reader and a sign/PIN pad for payment approval, store-info download and
 * key download. Each public request method sets a group of mode flags on the shared instance,
 * builds a framed command through EncMSRManager and writes it through UsbReceiver. Replies arrive
 * later in OnReceiveData, which reads those flags to choose the next command to send or to pass
 * the data on to ApprovalManager and the ReaderRequestEventListener. A request method must run
 * before its reply arrives, and each new request overwrites the flags and requestData left by the
 * previous one. Results are never returned directly; they come back only through listener
 * callbacks.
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
 * Acts both as the DeviceManager the app calls and as the ReaderReceiveEventListener that
 * UsbReceiver calls back. One instance therefore owns both directions of the serial exchange, and
 * the fields below carry the state from a request to the handling of its reply.
 */
public class MultiPadReaderManager extends DeviceManager implements ReaderReceiveEventListener {
    /**
     * Registered as a broadcast receiver in the constructor and unregistered in release. Every
     * open, write, close and reply delivery in this class goes through it.
     */
    private UsbReceiver mUsbReceiver;
    private EncMSRManager encMSRManager;
    private FTDriver mSerial;
    private Context mContext;
    /**
     * A private copy of the bytes given to ApprovalSearchRequest, kept so that
     * ApprovalRequestBySearch can send the same data again later. After that use it is passed to
     * FTDriverUtil.Dmemset.
     */
    private byte[] searchByteData;

    /**
     * Allocated fresh at 18 bytes by each SendTransaction and filled by the D2, BE and B5 replies,
     * then handed to ApprovalManager before every approval call. Before the first SendTransaction
     * it is null, so a card reply that copies into it throws and ends up in the catch of
     * OnReceiveData.
     */
    private byte[] maskedCardNo;
    /**
     * Last sequence number given to a command; getSeqNo keeps it in 1..99.
     */
    private int seqNO = 0;
    private ReaderRequestEventListener requestEventListener;
    private ApprovalManager approvalManager;
    /**
     * When true, OnReceiveData treats incoming packets as sign/PIN pad traffic instead of reader
     * replies. The sign pad methods set it, and the reader-side requests clear it so that their
     * replies take the reader branch.
     */
    private boolean signPinPadYn = false;

    /**
     * Only the value "sign" is tested; any other value makes the acknowledged init step send a PIN
     * request built from signPinRequestData.
     */
    private String signPinPadRequestType = "";
    /**
     * True while the next pad packet is expected to be the acknowledgement of the pad init
     * command, which decides whether OnReceiveData sends the real sign or PIN request.
     */
    private boolean responseAckCheckYn = false;
    /**
     * Chooses what a BC packet from the pad does: true starts a new signature request, false
     * closes the port. SignPadRequestCancel sets it from its argument.
     */
    private boolean signPinPadRequestYn = false;
    /**
     * Set only by StatusCheck and cleared by the download requests. The A0 and B0 reply cases use
     * it to choose between a status callback and the store-download path.
     */
    private boolean statusCheckYn = false;
    /**
     * Marks a cancel or disconnect in progress: a BC reply then only closes the port, and an
     * exception in OnReceiveData is not reported to the listener.
     */
    private boolean requestInitYn = false;
    /**
     * Set when SendTransaction starts with command 0xAC. The BC reply then continues the approval
     * (forwarding the packet or sending 0xC2) and clears the flag, so the continuation happens
     * only once.
     */
    private boolean initApprovalCheckYn = false;

    /**
     * The current request, reused and modified by the approval methods after SendTransaction; it
     * is replaced by every request method that takes a JSONObject.
     */
    private JSONObject requestData = null;
    private JSONObject signPinRequestData = null;
    /**
     * Amount shown on the sign pad; kept here because the pad request is sent only after the init
     * acknowledgement, and signPadReRequest reuses the last value.
     */
    private String signAmount = "0";

    /**
     * Sets up the serial driver and receiver and registers for USB attach, detach and permission
     * broadcasts. The registration stays active until release is called.
     */
    public MultiPadReaderManager(Context context) {
        mContext = context;
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mSerial = new FTDriver(context, usbManager);
        mUsbReceiver = new UsbReceiver(context, mSerial);
        mUsbReceiver.SetReaderReceiveEventListener(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The custom permission action is the one the PendingIntent below broadcasts, so the
        // receiver gets the result of the USB permission dialog.
        intentFilter.addAction("com.zallezo.appvpos.USB_PERMISSION");

        // On Android 13 and newer an export flag can be given; NOT_EXPORTED keeps other apps from
        // delivering the custom permission action to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mUsbReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mUsbReceiver, intentFilter);
        }
        // The intent is explicit to this package and mutable, because the system adds the device
        // and the granted result as extras when it answers a USB permission request.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.zallezo.appvpos.USB_PERMISSION").setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        mSerial.setPermissionIntent(pendingIntent);
        encMSRManager = new EncMSRManager();
        encMSRManager.SetTypeOfSR(true);
    }

    /**
     * Produces 1..99 in a cycle: starting from 0 the calls return 1, 2, ... 98, then 99 (98 is not
     * above 98, so it is incremented), and the next call sees 99 > 98 and returns 1. Every command
     * built in this class takes its number from here.
     */
    private int getSeqNo() {
        if (seqNO > 98) seqNO = 1;
        else seqNO++;

        return seqNO;
    }

    /**
     * Every callback in this class checks for null first, so with no listener set the results are
     * dropped silently.
     */
    @Override
    public void SetReaderRequestEventListener(ReaderRequestEventListener requestEventListener) {
        this.requestEventListener = requestEventListener;
    }

    @Override
    public JSONArray GetDeviceList() {
        return mSerial.GetDeviceList();
    }

    /**
     * Stores the serial number on the driver before reopening, so that OpenUsbSerial targets that
     * device. Any open port is closed first, and the return value is the result of the new open.
     */
    @Override
    public boolean ConnectDevice(String deviceInfo, String dev_serial_num) {
        mSerial.SetSerialNumber(dev_serial_num);
        if (mUsbReceiver.CheckConnected()) mUsbReceiver.CloseUsbSerial();
        return mUsbReceiver.OpenUsbSerial();
    }

    /**
     * Does not close the port itself. It sends 0xAC with requestInitYn set, and the BC case of
     * OnReceiveData then closes the port. If nothing is connected, nothing is sent and the flags
     * are left as they are.
     */
    @Override
    public void DisconnectDevice() {
        initApprovalCheckYn = false;
        if (mUsbReceiver.CheckConnected()) {
            requestInitYn = true;
            initApprovalCheckYn = false;
            byte[] buf = encMSRManager.MakeRequestToReader((byte)0xAC, getSeqNo(), "");
            mUsbReceiver.WriteDataToSerial(buf);
        }
    }

    /**
     * Closes the port without sending anything; used once a flow has received its final reply.
     */
    private void DisconnectDeviceOnly() {
        if (mUsbReceiver.CheckConnected()) mUsbReceiver.CloseUsbSerial();
    }

    /**
     * Clears the other mode flags and sets statusCheckYn, so that the later A0 or B0 reply calls
     * OnStatusCheck instead of starting a store download.
     */
    @Override
    public void StatusCheck() {
        initApprovalCheckYn = false;
        signPinPadYn = false;
        statusCheckYn = true;
        requestInitYn = false;
        byte[] buf = encMSRManager.MakeRequestToReader((byte)0xA0, getSeqNo(), "");

        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "isConnected " + mSerial.isConnected());
        LogcatManager.ShowLogcat(Log.DEBUG, "isConnected " + mSerial.isConnected());

        // The same steps are used by every request method: open the port (which may already be
        // open), call Mainloop, then write. The result comes back through OnReceiveData, not from
        // this call.
        if (mUsbReceiver.OpenUsbSerial()) {
            mUsbReceiver.Mainloop();
            mUsbReceiver.WriteDataToSerial(buf);
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "SERIAL SEND byte [" + buf.length + "]");
            LogcatManager.ShowLogcat(Log.DEBUG, "SERIAL SEND byte [" + buf.length + "][" +  FTDriverUtil.byteArrayToHexString(buf) + "]");
        } else {
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "FTDriver no connection");
            LogcatManager.ShowLogcat(Log.DEBUG, "FTDriver no connection");
            // The Toast shows on the calling thread, so this method has to run on a thread that
            // has a Looper, like every request method here that can fail to open.
            Toast.makeText(mContext, "FTDriver no connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends 0xA7 with empty data. statusCheckYn is not touched, so a status check left pending can
     * still affect the A0 and B0 replies. Success or failure is reported later through
     * OnIntegrityResult from the B7 reply case.
     */
    @Override
    public void CheckIntegrity() {
        initApprovalCheckYn = false;
        signPinPadYn = false;
        requestInitYn = false;
        byte[] buf = encMSRManager.MakeRequestToReader((byte)0xA7, getSeqNo(), "");
        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "isConnected " + mSerial.isConnected());
        LogcatManager.ShowLogcat(Log.DEBUG, "isConnected " + mSerial.isConnected());

        if (mUsbReceiver.OpenUsbSerial()) {
            mUsbReceiver.Mainloop();
            mUsbReceiver.WriteDataToSerial(buf);
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(),"SERIAL SEND byte [" + buf.length + "]");
            LogcatManager.ShowLogcat(Log.DEBUG, "SERIAL SEND byte [" + buf.length + "][" +  FTDriverUtil.byteArrayToHexString(buf) + "]");
        } else {
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "FTDriver no connection");
            LogcatManager.ShowLogcat(Log.DEBUG, "FTDriver no connection");
            Toast.makeText(mContext, "FTDriver no connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Validates tid and businessNumber, then sends 0xA0 with statusCheckYn false. The B0 reply
     * then saves the reader's serial, model and version and passes the packet to ApprovalManager
     * as "storedown".
     */
    @Override
    public void StoreInfoDownload(JSONObject objData) { 
        initApprovalCheckYn = false;
        signPinPadYn = false;
        statusCheckYn = false;
        requestInitYn = false;
        // Assigned before the null check, so a null argument also clears the previous request.
        requestData = objData;
        String tid, business_number;

        // Checked in order: null request, empty tid, empty businessNumber. The first failure is
        // reported through OnError, and no command is sent.
        if (objData == null) {
            if (requestEventListener != null) {
                requestEventListener.OnError("param_error", "요청데이터 오류");
            }
            return;
        }

        tid = requestData.optString("tid");
        business_number = requestData.optString("businessNumber");

        if (tid.length() == 0) {
            if (requestEventListener != null) {
                requestEventListener.OnError("tid_error", "TID 오류");
            }
            return;
        }

        if (business_number.length() == 0) {
            if (requestEventListener != null) {
                requestEventListener.OnError("business_error", "사업자번호 오류");
            }
            return;
        }

        // A new ApprovalManager is created for each request, and each one gets its own listener,
        // so only the callbacks relevant to this flow do anything.
        approvalManager = new ApprovalManager(mContext, requestData, encMSRManager);

        approvalManager.SetApprovalEventListener(new ApprovalEventListener() {
            @Override
            public void OnError(String string) {
                approvalManager.InitMemory();
                // On error the device serial, name and version saved by the B0 reply are cleared,
                // so a failed download leaves no half-registered device.
                SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_serial_number", "");
                SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_name", "");
                SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_version", "");

                if (requestEventListener != null) requestEventListener.OnStoreInfoDownloadResult(false, string);
            }

            @Override
            public void OnStoreDownResult(boolean result, String message) {
                // InitMemory runs whether the result is success or failure; the saved device keys
                // are cleared only on failure.
                approvalManager.InitMemory();
                if (!result) {
                    SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_serial_number", "");
                    SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_name", "");
                    SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_version", "");
                }
                if (requestEventListener != null) requestEventListener.OnStoreInfoDownloadResult(result, message);
            }

            @Override public void OnApprovalSearchResult(String message) {}
            @Override public void OnApprovalResult(ApprovalResult result) {}
            @Override public void OnApprovalMpmResult(ApprovalResult result) {}
            @Override public void OnKeyDownResult(boolean result, String workingKey, String dataKey, String message) {}
        });

        // Sends 0xA0 with empty data after the listener is in place, because the reply handler
        // calls this ApprovalManager.
        byte[] buf = encMSRManager.MakeRequestToReader((byte)0xA0, getSeqNo(), "");
        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "isConnected " + mSerial.isConnected());
        LogcatManager.ShowLogcat(Log.DEBUG, "isConnected " + mSerial.isConnected());
        if (mUsbReceiver.OpenUsbSerial()) {
            mUsbReceiver.Mainloop();
            mUsbReceiver.WriteDataToSerial(buf);
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "SERIAL SEND byte [" + buf.length + "]");
            LogcatManager.ShowLogcat(Log.DEBUG, "SERIAL SEND byte [" + buf.length + "][" +  FTDriverUtil.byteArrayToHexString(buf) + "]");
        } else {
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "FTDriver no connection");
            LogcatManager.ShowLogcat(Log.DEBUG, "FTDriver no connection");
            Toast.makeText(mContext, "FTDriver no connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs a chain of exchanges: 0xA1 with "01" is sent here. The B1 reply goes to ApprovalManager
     * as "keydown", its OnKeyDownResult sends 0xA2 or 0xA3, the B2 and B3 replies continue the
     * chain, and the DA reply reports the final result and closes the port.
     */
    @Override
    public void KeyDownload(JSONObject objData) {
        initApprovalCheckYn = false;
        signPinPadYn = false;
        statusCheckYn = false;
        requestInitYn = false;
        requestData = objData;
        String tid, business_number;

        if (objData == null) {
            if (requestEventListener != null) {
                requestEventListener.OnError("param_error", "요청데이터 오류");
            }
            return;
        }

        tid = requestData.optString("tid");
        business_number = requestData.optString("businessNumber");

        if (tid.length() == 0) {
            if (requestEventListener != null) {
                requestEventListener.OnError("tid_error", "TID 오류");
            }
            return;
        }

        if (business_number.length() == 0) {
            if (requestEventListener != null) {
                requestEventListener.OnError("business_error", "사업자번호 오류");
            }
            return;
        }

        // Validation and listener setup follow the same order as StoreInfoDownload; this flow uses
        // only OnError and OnKeyDownResult.
        approvalManager = new ApprovalManager(mContext, requestData, encMSRManager);
        approvalManager.SetApprovalEventListener(new ApprovalEventListener() {
            @Override
            public void OnError(String string) {
                approvalManager.InitMemory();
                // On error, 0xAC is sent with requestInitYn set, so the reply that follows only
                // closes the port, and the failure is reported right away.
                requestInitYn = true;
                initApprovalCheckYn = false;
                byte[] buf = encMSRManager.MakeRequestToReader((byte)0xAC, getSeqNo(), "");
                mUsbReceiver.WriteDataToSerial(buf);

                if (requestEventListener != null) requestEventListener.OnKeyDownloadResult(false, string);
            }

            @Override
            public void OnKeyDownResult(boolean result, String workingKey, String dataKey, String message) {
                approvalManager.InitMemory();
                // A working key of "B1" sends 0xA2 and "B2" sends 0xA3, each carrying dataKey. A
                // false result, or any other key, sends nothing and calls no requestEventListener
                // callback here.
                if (result) {
                    if (workingKey.equals("B1")) {
                        byte[] buf = encMSRManager.MakeRequestToReader((byte) 0xA2, getSeqNo(), dataKey);
                        mUsbReceiver.WriteDataToSerial(buf);
                    } else if (workingKey.equals("B2")) {
                        byte[] buf = encMSRManager.MakeRequestToReader((byte) 0xA3, getSeqNo(), dataKey);
                        mUsbReceiver.WriteDataToSerial(buf);
                    }
                }
            }

            @Override public void OnStoreDownResult(boolean result, String message) {}
            @Override public void OnApprovalSearchResult(String message) {}
            @Override public void OnApprovalResult(ApprovalResult result) {}
            @Override public void OnApprovalMpmResult(ApprovalResult result) {}
        });

        byte[] buf = encMSRManager.MakeRequestToReader((byte)0xA1, getSeqNo(), "01");
        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "isConnected " + mSerial.isConnected());
        LogcatManager.ShowLogcat(Log.DEBUG, "isConnected " + mSerial.isConnected());
        if (mUsbReceiver.OpenUsbSerial()) {
            mUsbReceiver.Mainloop();
            mUsbReceiver.WriteDataToSerial(buf);
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(),"SERIAL SEND byte [" + buf.length + "]");
            LogcatManager.ShowLogcat(Log.DEBUG, "SERIAL SEND byte [" + buf.length + "][" +  FTDriverUtil.byteArrayToHexString(buf) + "]");
        } else {
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "FTDriver no connection");
            LogcatManager.ShowLogcat(Log.DEBUG, "FTDriver no connection");
            Toast.makeText(mContext, "FTDriver no connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the text sent with 0xAE and 0xC2: "01", a category digit, "0", the total amount
     * zero-padded to 9 digits, requestDateTime as given, and 10 spaces. For example, transCode
     * "S0" with totalAmount 15000 gives "0110000015000" followed by the date-time and the spaces.
     */
    private String buildTransactionRequestBody() {
        String categoryCode = "2";
        // Category "1" covers only these eight transCodes; every other code, including a missing
        // one (optString returns ""), gets "2".
        if (requestData.optString("transCode").equals("S0")
                || requestData.optString("transCode").equals("41")
                || requestData.optString("transCode").equals("10")
                || requestData.optString("transCode").equals("Z0")
                || requestData.optString("transCode").equals("B0")
                || requestData.optString("transCode").equals("BC")
                || requestData.optString("transCode").equals("BA")
                || requestData.optString("transCode").equals("M0")) {
            categoryCode = "1";
        } else {
            categoryCode = "2";
        }

        // %09d pads without truncating, so an amount above 999999999 makes the field longer than 9
        // digits and shifts the fields after it.
        return "01" + categoryCode + "0" + String.format("%09d", requestData.optLong("totalAmount")) + requestData.optString("requestDateTime") + "          ";
    }

    /**
     * Starts an approval. It resets the masked card buffer, fills defaults, creates the
     * ApprovalManager and its listener, and then either sends a first reader command or, for
     * QR-style payment types, only signals OnReadData.
     */
    @Override
    public void SendTransaction(JSONObject objData) {
        initApprovalCheckYn = false;
        signPinPadYn = false;
        requestInitYn = false;
        // Each transaction gets a new 18-byte buffer, so masked numbers from a previous card do
        // not carry over.
        maskedCardNo = new byte[18];

        requestData = objData;
        if (objData == null) {
            if (requestEventListener != null) {
                requestEventListener.OnError("param_error", "요청데이터 오류");
            }
            return;
        }

        // Missing optional fields get defaults so that ApprovalManager finds every key. Exceptions
        // from put are swallowed, and a failed put leaves the field missing.
        try {
            requestData.put("requestType", "approval");

            if (!requestData.has("inputData")) requestData.put("inputData", "");
            if (!requestData.has("simplePayInfo")) requestData.put("simplePayInfo", "");
            if (!requestData.has("discountAmount")) requestData.put("discountAmount", 0);
        } catch (Exception e) {}

        // This listener handles the whole approval; ApprovalSearchRequest and the ApprovalRequest*
        // methods later rely on this approvalManager and on requestData.
        approvalManager = new ApprovalManager(mContext, requestData, encMSRManager);
        approvalManager.SetApprovalEventListener(new ApprovalEventListener() {
            @Override
            public void OnError(String string) {
                approvalManager.InitMemory();
                if (requestEventListener != null) requestEventListener.OnError("approval_error", string);
            }

            @Override
            public void OnApprovalResult(ApprovalResult result) {
                approvalManager.InitMemory();
                if (requestEventListener != null) requestEventListener.OnApprovalResult(requestData, result);
            }

            // A search result does not call InitMemory, unlike the final results, because
            // ApprovalRequestBySearch still needs the same manager afterwards.
            @Override
            public void OnApprovalSearchResult(String message) {
                if (requestEventListener != null) requestEventListener.OnApprovalSearchResult(message);
            }

            @Override
            public void OnApprovalMpmResult(ApprovalResult result) {
                approvalManager.InitMemory();
                if (requestEventListener != null) requestEventListener.OnMpmResult(requestData, result);
            }

            @Override public void OnKeyDownResult(boolean result, String workingKey, String dataKey, String message) {}
            @Override public void OnStoreDownResult(boolean result, String message) {}
        });

        byte[] buf;
        // transCodes 41 and 42 are split by inputData. With no inputData, 0xAE is sent together
        // with the transaction text. With inputData, the flow takes the 0xAC path, and the BC
        // reply then forwards the packet as read data.
        if (requestData.optString("transCode").equals("41") || requestData.optString("transCode").equals("42")) {
            if (requestData.optString("inputData").length() == 0) {
                buf = encMSRManager.MakeRequestToReader((byte) 0xAE, getSeqNo(), buildTransactionRequestBody());
            } else {
                // requestInitYn stays false so that the BC reply continues the approval instead of
                // closing the port.
                requestInitYn = false;
                initApprovalCheckYn = true;
                buf = encMSRManager.MakeRequestToReader((byte) 0xAC, getSeqNo(), "");
            }
        } else if (requestData.optString("paymentType").equals("simplePay")
                || requestData.optString("paymentType").equals("zeroPay")
                || requestData.optString("paymentType").equals("kakaoPay")
                || requestData.optString("paymentType").equals("harexPay")
                || requestData.optString("paymentType").equals("aliPay")
                || requestData.optString("paymentType").equals("weChatPay")
                || requestData.optString("paymentType").equals("MPM")
                || requestData.optString("paymentType").equals("tossPay")) {
            // These payment types send nothing to the reader. A one-byte zero array through
            // OnReadData tells the listener to continue without reader data.
            if (requestEventListener != null) requestEventListener.OnReadData(new byte[1]);
            return;
        } else {
            // All remaining types send 0xAC first. The BC case in OnReceiveData then either
            // forwards the packet (simplePay, zeroPay, kakaoPay) or sends 0xC2 with the
            // transaction text.
            initApprovalCheckYn = true;
            buf = encMSRManager.MakeRequestToReader((byte)0xAC, getSeqNo(), "");
        }

        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "isConnected " + mSerial.isConnected());
        LogcatManager.ShowLogcat(Log.DEBUG, "isConnected " + mSerial.isConnected());
        if (mUsbReceiver.OpenUsbSerial()) {
            mUsbReceiver.Mainloop();
            mUsbReceiver.WriteDataToSerial(buf);
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(),"SERIAL SEND byte [" + buf.length + "]");
            LogcatManager.ShowLogcat(Log.DEBUG, "SERIAL SEND byte [" + buf.length + "][" +  FTDriverUtil.byteArrayToHexString(buf) + "]");
        } else {
            // Cleared when the port cannot be opened, so a later BC packet does not continue this
            // approval.
            initApprovalCheckYn = false;
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "FTDriver no connection");
            LogcatManager.ShowLogcat(Log.DEBUG, "FTDriver no connection");
            Toast.makeText(mContext, "FTDriver no connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requires a prior SendTransaction: requestData and approvalManager are used without null
     * checks, and a null bytes array throws when its length is read.
     */
    @Override
    public void ApprovalSearchRequest(byte[] bytes) {
        try {
            requestData.put("requestType", "search");
            requestData.put("discountAmount", 0);
        } catch (Exception e) {}
        // Kept as a separate copy because the caller's array may be cleared or reused before
        // ApprovalRequestBySearch sends the same data.
        searchByteData = new byte[bytes.length];
        for (int i=0 ; i<bytes.length ; i++) {
            searchByteData[i] = bytes[i];
        }

        // The masked number filled from the card reply has to be set before each ApprovalProcess
        // call.
        approvalManager.SetMaskedCardNum(maskedCardNo);
        approvalManager.ApprovalProcess("approval", bytes);
    }

    /**
     * Continues an approval after a search: the chosen group code becomes transCode, and the
     * stored searchByteData is sent with the signature data.
     */
    @Override
    public void ApprovalRequestBySearch(String groupCode, String inputData, String simplePayInfo, long pointAmount, byte[] sign, int signLast) {
        try {
            requestData.put("transCode", groupCode);
            requestData.put("requestType", "approval");

            // An empty inputData keeps the value already in requestData, while simplePayInfo and
            // discountAmount are always overwritten.
            if (inputData.length() > 0) requestData.put("inputData", inputData);
            requestData.put("simplePayInfo", simplePayInfo);
            requestData.put("discountAmount", pointAmount);
        } catch (Exception e) {}
        approvalManager.SetMaskedCardNum(maskedCardNo);
        approvalManager.ApprovalProcess("approval", searchByteData, sign, signLast);
        // Passed to Dmemset only after ApprovalProcess has been given it, so that call still gets
        // the data.
        if (searchByteData != null) FTDriverUtil.Dmemset(searchByteData);
    }

    /**
     * The caller's bytes and any stored search data go to FTDriverUtil.Dmemset after
     * ApprovalProcess, so callers must not expect the array to keep its content after this call.
     */
    @Override
    public void ApprovalRequest(byte[] bytes) {
        try {
            requestData.put("requestType", "approval");
        } catch (Exception e) {}
        approvalManager.SetMaskedCardNum(maskedCardNo);
        approvalManager.ApprovalProcess("approval", bytes);
        if (searchByteData != null) FTDriverUtil.Dmemset(searchByteData);
        FTDriverUtil.Dmemset(bytes);
    }

    /**
     * Same as ApprovalRequest, with signature bytes and signLast added; the card bytes passed in
     * go to Dmemset afterwards.
     */
    @Override
    public void ApprovalRequestBySign(byte[] bytes, byte[] sign, int signLast) {
        try {
            requestData.put("requestType", "approval");
        } catch (Exception e) {}
        approvalManager.SetMaskedCardNum(maskedCardNo);
        approvalManager.ApprovalProcess("approval", bytes, sign, signLast);
        if (searchByteData != null) FTDriverUtil.Dmemset(searchByteData);
        FTDriverUtil.Dmemset(bytes);
    }

    /**
     * Same as ApprovalRequestBySign, with the PIN block string passed through to ApprovalProcess.
     */
    @Override
    public void ApprovalRequestBySignWithPinBlock(byte[] bytes, byte[] sign, int signLast, String pinBlock) {
        try {
            requestData.put("requestType", "approval");
        } catch (Exception e) {}
        approvalManager.SetMaskedCardNum(maskedCardNo);
        approvalManager.ApprovalProcess("approval", bytes, sign, signLast, pinBlock);
        if (searchByteData != null) FTDriverUtil.Dmemset(searchByteData);
        FTDriverUtil.Dmemset(bytes);
    }

    /**
     * Sends 0xC8 with the same text layout as buildTransactionRequestBody but a shorter category
     * list; the D8 reply case later extracts the barcode.
     */
    @Override
    public void BarcodeRequest(JSONObject objData) {
        signPinPadYn = false;
        requestInitYn = false;
        requestData = objData;
        if (objData == null) {
            if (requestEventListener != null) {
                requestEventListener.OnError("param_error", "요청데이터 오류");
            }
            return;
        }

        // Only transCodes 10, Z0, B0 and BA get "1" here; S0, 41, BC and M0, which count as "1" in
        // buildTransactionRequestBody, get "2".
        String categoryCode = "2";

        if (requestData.optString("transCode").equals("10") || requestData.optString("transCode").equals("Z0")
                || requestData.optString("transCode").equals("B0") || requestData.optString("transCode").equals("BA")) {
            categoryCode = "1";
        } else {
            categoryCode = "2";
        }

        // Example: transCode "10" with totalAmount 5000 gives "0110000005000", then the date-time
        // and 10 spaces.
        String sendText = "01" + categoryCode + "0" + String.format("%09d", requestData.optLong("totalAmount"))
                + requestData.optString("requestDateTime") + "          ";

        byte[] buf = encMSRManager.MakeRequestToReader((byte)0xC8, getSeqNo(), sendText);
        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "isConnected " + mSerial.isConnected());
        LogcatManager.ShowLogcat(Log.DEBUG, "isConnected " + mSerial.isConnected());
        if (mUsbReceiver.OpenUsbSerial()) {
            mUsbReceiver.Mainloop();
            mUsbReceiver.WriteDataToSerial(buf);
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(),"SERIAL SEND byte [" + buf.length + "]");
            LogcatManager.ShowLogcat(Log.DEBUG, "SERIAL SEND byte [" + buf.length + "][" +  FTDriverUtil.byteArrayToHexString(buf) + "]");
        } else {
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "FTDriver no connection");
            LogcatManager.ShowLogcat(Log.DEBUG, "FTDriver no connection");
            Toast.makeText(mContext, "FTDriver no connection", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * First step of a pad request. Only the init command is sent here; when OnReceiveData sees the
     * 06 acknowledgement (responseAckCheckYn is true), it sends the real request using type and
     * amount.
     */
    @Override
    public void SignPadRequest(String amount, String type) {
        signPinPadYn = true;
        responseAckCheckYn = true;
        signPinPadRequestType = type;
        requestInitYn = false;
        signPinPadRequestYn = false;

        // Stored because the sign pad request carrying the amount is built only after the
        // acknowledgement arrives.
        signAmount = amount;

        byte[] sendBuf = encMSRManager.MakeRequestToSignPadInit();

        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "isConnected " + mSerial.isConnected());
        LogcatManager.ShowLogcat(Log.DEBUG, "isConnected " + mSerial.isConnected());
        if (mUsbReceiver.OpenUsbSerial()) {
            mUsbReceiver.Mainloop();
            mUsbReceiver.WriteDataToSerial(sendBuf);
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(),"SERIAL SEND byte [" + sendBuf.length + "]");
            LogcatManager.ShowLogcat(Log.DEBUG, "SERIAL SEND byte [" + sendBuf.length + "][" +  FTDriverUtil.byteArrayToHexString(sendBuf) + "]");
        } else {
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "FTDriver no connection");
            LogcatManager.ShowLogcat(Log.DEBUG, "FTDriver no connection");
            Toast.makeText(mContext, "FTDriver no connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts a new signature request with the last signAmount when a BC packet arrives after a
     * cancel that asked for it. Mainloop is not called, because the port is already in use.
     */
    private void signPadReRequest() {
        signPinPadYn = true;
        responseAckCheckYn = true;
        signPinPadRequestType = "sign";
        requestInitYn = false;
        signPinPadRequestYn = false;

        byte[] sendBuf = encMSRManager.MakeRequestToSignPadInit();
        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "isConnected " + mSerial.isConnected());
        LogcatManager.ShowLogcat(Log.DEBUG, "isConnected " + mSerial.isConnected());
        if (mUsbReceiver.OpenUsbSerial()) {
            mUsbReceiver.WriteDataToSerial(sendBuf);
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "SERIAL SEND byte [" + sendBuf.length + "]");
            LogcatManager.ShowLogcat(Log.DEBUG, "SERIAL SEND byte [" + sendBuf.length + "][" +  FTDriverUtil.byteArrayToHexString(sendBuf) + "]");
        } else {
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "FTDriver no connection");
            LogcatManager.ShowLogcat(Log.DEBUG, "FTDriver no connection");
            Toast.makeText(mContext, "FTDriver no connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the pad cancel command with responseAckCheckYn false, so the reply goes to the pad
     * command switch. With bCallback true, a BC reply starts a new signature request; otherwise BC
     * closes the port.
     */
    @Override
    public void SignPadRequestCancel(boolean bCallback) {
        signPinPadYn = true;
        responseAckCheckYn = false;
        signPinPadRequestType = "sign";
        requestInitYn = false;

        signPinPadRequestYn = bCallback;

        byte[] sendBuf = encMSRManager.MakeRequestToSignPadReqeustCancel();
        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "isConnected " + mSerial.isConnected());
        LogcatManager.ShowLogcat(Log.DEBUG, "isConnected " + mSerial.isConnected());
        if (mUsbReceiver.OpenUsbSerial()) {
            mUsbReceiver.WriteDataToSerial(sendBuf);
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "SERIAL SEND byte [" + sendBuf.length + "]");
            LogcatManager.ShowLogcat(Log.DEBUG, "SERIAL SEND byte [" + sendBuf.length + "][" +  FTDriverUtil.byteArrayToHexString(sendBuf) + "]");
        } else {
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "FTDriver no connection");
            LogcatManager.ShowLogcat(Log.DEBUG, "FTDriver no connection");
            Toast.makeText(mContext, "FTDriver no connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the pad completion command; the reply goes to the pad command switch, and a B2 there
     * closes the port before OnReceiveSignComplete is called.
     */
    @Override
    public void SignPadRequestComplete() {
        signPinPadYn = true;
        responseAckCheckYn = false;
        signPinPadRequestType = "sign";
        requestInitYn = false;
        signPinPadRequestYn = false;

        byte[] sendBuf = encMSRManager.MakeRequestToSignPadReqeustComplete();
        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "isConnected " + mSerial.isConnected());
        LogcatManager.ShowLogcat(Log.DEBUG, "isConnected " + mSerial.isConnected());
        if (mUsbReceiver.OpenUsbSerial()) {
            mUsbReceiver.WriteDataToSerial(sendBuf);
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "SERIAL SEND byte [" + sendBuf.length + "]");
            LogcatManager.ShowLogcat(Log.DEBUG, "SERIAL SEND byte [" + sendBuf.length + "][" +  FTDriverUtil.byteArrayToHexString(sendBuf) + "]");
        } else {
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "FTDriver no connection");
            LogcatManager.ShowLogcat(Log.DEBUG, "FTDriver no connection");
            Toast.makeText(mContext, "FTDriver no connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cancels like DisconnectDevice: 0xAC is sent with requestInitYn set, so the BC reply only
     * closes the port and later exceptions are not reported. Nothing is sent when the port is not
     * connected.
     */
    @Override
    public void RequestCancel() {
        initApprovalCheckYn = false;
        signPinPadYn = false;
        if (mUsbReceiver.CheckConnected()) {
            requestInitYn = true;
            initApprovalCheckYn = false;
            byte[] buf = encMSRManager.MakeRequestToReader((byte)0xAC, getSeqNo(), "");
            mUsbReceiver.WriteDataToSerial(buf);
        }
    }

    /**
     * Called by UsbReceiver on transport errors. Clearing initApprovalCheckYn stops a later BC
     * packet from continuing an approval.
     */
    @Override
    public void OnError(String errorCode, String errorMsg) {
        initApprovalCheckYn = false;
        if (requestEventListener != null) requestEventListener.OnError(errorCode, errorMsg);
    }

    /**
     * Parses one packet from the buffer and sends it either to the pad handler or to the reader
     * handler, according to signPinPadYn. Any exception, such as an index past the end of a short
     * packet, is caught at the bottom and reported as a generic error.
     */
    @Override
    public void OnReceiveData(byte[] bytes) {
        int i;
        String sLog;

        try {
            byte r_cmd1, r_cmd2;
            byte[] cardSvcCode = new byte[3];

            // Leading zero bytes are skipped. The first non-zero byte starts parsing, and the
            // break at the end means only one packet per call is handled; a buffer of all zeros
            // does nothing.
            for (i=0 ; i<bytes.length ; i++) {
                if (bytes[i] != 0) {
                    boolean reNewCheck = false;
                    // A check length of 3 with more than 4 bytes present is parsed again from
                    // offset 3, and that longer length is then read with parsePacketLen instead of
                    // parsePacket.
                    int packet_chk_len = FTDriverUtil.parsePacketCheckLen(bytes);
                    if (packet_chk_len == 3 && bytes.length > 4) {
                        packet_chk_len = FTDriverUtil.parsePacketCheckLenContinue(bytes, 3);
                        reNewCheck = true;
                    }

                    // Sized from the parsed length, and every fixed offset used below (for example
                    // 9, 25, 43, 50 to 54) must fall inside it, or the catch handles it.
                    byte[] receiveMsg = new byte[packet_chk_len];

                    if (reNewCheck) FTDriverUtil.parsePacketLen(bytes, receiveMsg, receiveMsg.length);
                    else FTDriverUtil.parsePacket(bytes, receiveMsg);

                    r_cmd1 = receiveMsg[1];
                    r_cmd2 = receiveMsg[2];

                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "SERIAL RECV byte [" + receiveMsg.length + "]");
                    LogcatManager.ShowLogcat(Log.DEBUG, "SERIAL RECV byte [" + receiveMsg.length + "] [" + FTDriverUtil.byteArrayToHexString(receiveMsg) + "]");

                    // Pad traffic: either the acknowledgement of the init command or a pad command
                    // reply, chosen by responseAckCheckYn.
                    if (signPinPadYn) {
                        if (responseAckCheckYn) {
                            // Byte 3 is formatted as two hex digits, so 0x06 gives "06", which
                            // counts as the acknowledgement; any other value reports error 5008.
                            String ackCheck = String.format("%02X", receiveMsg[3] & 0xFF);

                            // responseAckCheckYn is cleared before sending, so the pad's next
                            // packet goes to the command switch and is not treated as another
                            // acknowledgement.
                            if (ackCheck.equals("06")) {
                                if (signPinPadRequestType.equals("sign")) {
                                    // 전자서명 단말기 SEND
                                    responseAckCheckYn = false;
                                    byte[] buf = encMSRManager.MakeRequestToSignPad(signAmount);
                                    mUsbReceiver.WriteDataToSerial(buf);
                                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "SERIAL SEND byte [" + buf.length + "]");
                                    LogcatManager.ShowLogcat(Log.DEBUG, "SERIAL SEND byte [" + buf.length + "][" +  FTDriverUtil.byteArrayToHexString(buf) + "]");
                                } else {
                                    // PIN PAD 단말기 SEND
                                    responseAckCheckYn = false;
                                    byte[] buf = encMSRManager.makeRequestPinToPinPad(signPinRequestData);
                                    // The PIN request is written without the write timeout used
                                    // for the other commands.
                                    mUsbReceiver.WriteDataToSerialNoTimeout(buf);
                                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "SERIAL SEND byte [" + buf.length + "]");
                                    LogcatManager.ShowLogcat(Log.DEBUG, "SERIAL SEND byte [" + buf.length + "][" +  FTDriverUtil.byteArrayToHexString(buf) + "]");
                                }
                            } else {
                                AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "서명패드 초기화 실패");
                                LogcatManager.ShowLogcat(Log.DEBUG, "서명패드 초기화 실패");
                                if (requestEventListener != null) requestEventListener.OnError("5008", "서명패드 초기화 실패");
                            }
                        } else {
                            // Packets whose bytes 1 and 2 are 0x32 and 0xB1 carry the command at
                            // byte 2; all other pad packets carry it at byte 4.
                            String cmd_1 = String.format("%02X", receiveMsg[1] & 0xFF), cmd_2, receive;
                            if (cmd_1.equals("32") && String.format("%02X", receiveMsg[2] & 0xFF).equals("B1")) {
                                cmd_2 = String.format("%02X", receiveMsg[2] & 0xFF);
                            } else {
                                cmd_2 = String.format("%02X", receiveMsg[4] & 0xFF);
                            }

                            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "수신된 CommandID = [" + cmd_2 + "]");
                            LogcatManager.ShowLogcat(Log.DEBUG, "수신된 CommandID = [" + cmd_2 + "]");
                            switch (cmd_2) {
                                case "B1": // 서명데이터
                                    // Bytes 3 and 4 both equal to 0xEE signal an error, reported
                                    // as (-99, -99). Otherwise each byte becomes 0..255; for
                                    // example 0x1A and 0x05 give 26 and 5.
                                    if ((receiveMsg[3] & 0xFF) == 0xEE && (receiveMsg[4] & 0xFF) == 0xEE) {
                                        // 오류
                                        if (requestEventListener != null) requestEventListener.OnReceiveSignRealtimeData(-99, -99);
                                    } else {
                                        cmd_2 = String.format("%02X", receiveMsg[3] & 0xFF);
                                        receive = String.format("%02X", receiveMsg[4] & 0xFF);
                                        if (requestEventListener != null) requestEventListener.OnReceiveSignRealtimeData(Integer.parseInt(cmd_2, 16), Integer.parseInt(receive, 16));
                                    }
                                    break;
                                case "B2":
                                    if (requestEventListener != null) {
                                        // The port is closed before the completion callback, so
                                        // the listener may start a new request from inside that
                                        // callback.
                                        DisconnectDeviceOnly();
                                        requestEventListener.OnReceiveSignComplete();
                                    }
                                    break;
                                case "B5":
                                    if (requestEventListener != null) requestEventListener.OnReceiveSignComplete();
                                    break;
                                case "B7":
                                    if (requestEventListener != null) requestEventListener.OnReceiveSignComplete();
                                    break;
                                case "B3": // Pin Pad Encrypt
                                    if (requestEventListener != null) {
                                        // The length is two ASCII digits at bytes 5 and 6; for
                                        // example '1' and '6' give 16, so 16 bytes are copied from
                                        // offset 7. Non-digit characters make parseInt throw into
                                        // the catch.
                                        cmd_2 = String.format("%c%c", (char)receiveMsg[5], (char)receiveMsg[6]);
                                        int len = Integer.parseInt(cmd_2);
                                        byte[] pinEncrypt = new byte[len];
                                        System.arraycopy(receiveMsg, 7, pinEncrypt, 0, pinEncrypt.length);

                                        receive = new String(pinEncrypt);
                                        DisconnectDeviceOnly();
                                        requestEventListener.OnReceivePinComplete(receive);
                                    }
                                    break;
                                case "B4":
                                    if (requestEventListener != null) {
                                        // A fixed 16 bytes starting at offset 9, with no length
                                        // field; the port stays open, unlike in B3.
                                        byte[] pinDecrypt = new byte[16];
                                        System.arraycopy(receiveMsg, 9, pinDecrypt, 0, 16);
                                        receive = new String(pinDecrypt);
                                        requestEventListener.OnReceivePinComplete(receive);
                                    }
                                    break;
                                // BC after a cancel: a new signature request when
                                // signPinPadRequestYn was set, otherwise the port is closed.
                                case "BC":
                                    if (signPinPadRequestYn) signPadReRequest();
                                    else DisconnectDeviceOnly();
                                    break;
                            }
                        }
                    } else {
                        // Reader replies put the command at byte 4 and a two-character response
                        // code at bytes 7 and 8, where "00" is the success case in every branch
                        // below.
                        String cmd_2 = String.format("%02X", receiveMsg[4] & 0xFF);
                        String receive = String.format("%c%c", receiveMsg[7], receiveMsg[8]);

                        // Takes the 32 bytes ending 11 bytes before the end of the packet. A
                        // packet shorter than 43 bytes gives a negative start, and copyOfRange
                        // then throws into the catch.
                        byte[] devInfoData = Arrays.copyOfRange(receiveMsg, packet_chk_len - 43, packet_chk_len - 11);
                        // Spaces are dropped, and a slash is appended after the 15th byte: z
                        // starts at 1 and reaches 16 after 15 increments.
                        int z=1;
                        StringBuilder sb = new StringBuilder();
                        for (byte b : devInfoData) {
                            char c = (char) b;
                            if (c != ' ') sb.append(c);
                            if (++z == 16) sb.append("/");
                        }
                        sLog = sb.toString();

                        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "수신된 CommandID = [" + cmd_2 + "], 응답 코드 = [" +  receive + "], 식별번호/버전 = [" + sLog + "]");
                        LogcatManager.ShowLogcat(Log.DEBUG, "수신된 CommandID = [" + cmd_2 + "], 응답 코드 = [" +  receive + "], 식별번호/버전 = [" + sLog + "]");

                        switch (cmd_2) {
                            case "A0": // 상태 확인
                                // Only a status check reports this reply, and it reports failure;
                                // in other modes it is ignored.
                                if (statusCheckYn) {
                                    if (requestEventListener != null) requestEventListener.OnStatusCheck(false, "");
                                }
                                break;
                            case "B0": // 이름 / 버전 / S/N
                                // On success the model (bytes 10 to 25), version (26 to 41) and
                                // serial (42 to 51) are read as characters. Model and version are
                                // trimmed; the 10-character serial is not.
                                if (receive.equals("00")) {
                                    sLog = "";
                                    for (i=10 ; i<26 ; i++) sLog += String.format("%c", receiveMsg[i]);
                                    String DEVICE_MODEL = sLog.trim();
                                    sLog = "";
                                    for (i=26 ; i<42 ; i++) sLog += String.format("%c", receiveMsg[i]);
                                    String VERSION = sLog.trim();

                                    receive = "";
                                    for (i=42 ; i<52 ; i++) receive += String.format("%c", receiveMsg[i]);

                                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "리더기에서 가져온 이름[" + DEVICE_MODEL + "]");
                                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "리더기에서 가져온 버전[" + VERSION + "]");
                                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "리더기에서 가져온 SN[" + receive + "]");
                                    LogcatManager.ShowLogcat(Log.DEBUG, "리더기에서 가져온 이름[" + DEVICE_MODEL + "]");
                                    LogcatManager.ShowLogcat(Log.DEBUG, "리더기에서 가져온 버전[" + VERSION + "]");
                                    LogcatManager.ShowLogcat(Log.DEBUG, "리더기에서 가져온 SN[" + receive + "]");

                                    // In a status check the serial goes to OnStatusCheck.
                                    // Otherwise this is a store download: the tid, business number
                                    // and device details are saved before the packet goes to
                                    // ApprovalManager.
                                    if (statusCheckYn) {
                                        if (requestEventListener != null) requestEventListener.OnStatusCheck(true, receive);
                                    } else {
                                        SharedPrefManager.getInstance(mContext).SetString("StoreInfo", "store_tid", requestData.optString("tid"));
                                        SharedPrefManager.getInstance(mContext).SetString("StoreInfo", "store_business_number", requestData.optString("businessNumber"));
                                        SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_serial_number", receive);
                                        SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_name", DEVICE_MODEL);
                                        SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_version", VERSION);

                                        // approvalManager was created by StoreInfoDownload; the
                                        // result comes back through that listener's
                                        // OnStoreDownResult or OnError.
                                        approvalManager.ApprovalProcess("storedown", receiveMsg);
                                    }
                                } else {
                                    // ERROR
                                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "리더기 동작 오류 : [" + cmd_2 + "] [" +  receive + "] 다시 시도 해주세요");
                                    LogcatManager.ShowLogcat(Log.DEBUG, "리더기 동작 오류 : [" + cmd_2 + "] [" +  receive + "] 다시 시도 해주세요");
                                    if (requestEventListener != null) {
                                        if (statusCheckYn) requestEventListener.OnStatusCheck(false, "");
                                        else requestEventListener.OnStoreInfoDownloadResult(false, "리더기 동작 오류\n다시 시도 해주세요");
                                    }
                                }
                                break;
                            case "B1": // 리더기 공개키 요청
                                // On success the packet goes to the ApprovalManager created by
                                // KeyDownload, whose OnKeyDownResult sends the next key command.
                                // Any other code ends the key download and closes the port.
                                if (receive.equals("00")) approvalManager.ApprovalProcess("keydown", receiveMsg);
                                else {
                                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[재시도요청] [" + cmd_2 + "] [" +  receive + "] [" + FTDriverUtil.getError(receive) + "] ");
                                    LogcatManager.ShowLogcat(Log.DEBUG, "[재시도요청] [" + cmd_2 + "] [" +  receive + "] [" + FTDriverUtil.getError(receive) + "] ");
                                    if (requestEventListener != null) requestEventListener.OnKeyDownloadResult(false, "[" + FTDriverUtil.getError(receive) + "] [" +  receive + "]");
                                    DisconnectDeviceOnly();
                                }
                                break;
                            case "B2":
                                // "00" continues the key download, "10" ends it as a reader key
                                // error, and any other code ends it as an operation error; both
                                // failures close the port.
                                if (receive.equals("00")) {
                                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "SERIAL B2 Resp SUCCESS = [" +  receive + "]");
                                    LogcatManager.ShowLogcat(Log.DEBUG, "SERIAL B2 Resp SUCCESS = [" +  receive + "]");
                                    approvalManager.ApprovalProcess("keydown", receiveMsg);
                                } else if (receive.equals("10")) {
                                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "SERIAL B2 Resp ERR = [" +  receive + "]");
                                    LogcatManager.ShowLogcat(Log.DEBUG, "SERIAL B2 Resp ERR = [" +  receive + "]");
                                    if (requestEventListener != null) requestEventListener.OnKeyDownloadResult(false,  "[리더기 공개키 오류]");
                                    DisconnectDeviceOnly();
                                } else {
                                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[재시도요청] [" + cmd_2 + "] [" +  receive + "] [" + FTDriverUtil.getError(receive) + "] ");
                                    LogcatManager.ShowLogcat(Log.DEBUG, "[재시도요청] [" + cmd_2 + "] [" +  receive + "] [" + FTDriverUtil.getError(receive) + "] ");
                                    if (requestEventListener != null) requestEventListener.OnKeyDownloadResult(false, "리더기 동작 오류 : [" + cmd_2 + "] [" +  receive + "]");
                                    DisconnectDeviceOnly();
                                }
                                break;
                            case "B3":
                                if (receive.equals("00")) {
                                    // On success the next step of the key download is sent right
                                    // away: 0xCA with "4" padded by spaces to 11 characters.
                                    byte[] buf = encMSRManager.MakeRequestToReader((byte)0xCA, getSeqNo(), "4          ");
                                    mUsbReceiver.WriteDataToSerial(buf);
                                } else {
                                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[재시도요청] [" + cmd_2 + "] [" +  receive + "] [" + FTDriverUtil.getError(receive) + "] ");
                                    LogcatManager.ShowLogcat(Log.DEBUG, "[재시도요청] [" + cmd_2 + "] [" +  receive + "] [" + FTDriverUtil.getError(receive) + "] ");
                                    if (requestEventListener != null) requestEventListener.OnKeyDownloadResult(false, "리더기 동작 오류 : [" + cmd_2 + "] [" +  receive + "]");
                                    DisconnectDeviceOnly();
                                }
                                break;
                            case "D2":
                                // On success byte 9 chooses the layout. With 0x32 (ASCII '2'), the
                                // masked number comes from offset 25 and the service code from 43.
                                // Otherwise the masked number comes from offset 23, unless byte 9
                                // is 0x36.
                                if (receive.equals("00")) {
                                    if (receiveMsg[9] == 0x32) {
                                        // IC Card
                                        System.arraycopy(receiveMsg, 25, maskedCardNo, 0, 18);
                                        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");
                                        LogcatManager.ShowLogcat(Log.DEBUG, "Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");
                                        System.arraycopy(receiveMsg, 43, cardSvcCode, 0, 3);
                                        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "Card Service Code [" + FTDriverUtil.byteArrayToHexString(cardSvcCode) + "]");
                                        LogcatManager.ShowLogcat(Log.DEBUG, "Card Service Code [" + FTDriverUtil.byteArrayToHexString(cardSvcCode) + "]");
                                        // A service code starting with '2' or '6' is refused with
                                        // the message that the IC card must be inserted, and no
                                        // card data goes to the listener.
                                        if (cardSvcCode[0] == 0x32 || cardSvcCode[0] == 0x36) {
                                            // IC 우선 거래
                                            if (requestEventListener != null) requestEventListener.OnError("ic_error", "[IC 우선 거래 ] IC카드를 삽입 해 주세요.");
                                        } else {
                                            byte[] readBuf = new byte[packet_chk_len];
                                            System.arraycopy(receiveMsg, 0, readBuf, 0, packet_chk_len);
                                            if (requestEventListener != null) requestEventListener.OnReadData(readBuf);
                                        }
                                    } else {
                                        // When byte 9 is 0x36, maskedCardNo keeps whatever it
                                        // already held, but the packet is still forwarded.
                                        if (receiveMsg[9] != 0x36) {
                                            System.arraycopy(receiveMsg, 23, maskedCardNo, 0, 18);
                                            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");
                                            LogcatManager.ShowLogcat(Log.DEBUG, "Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");
                                        }
                                        byte[] readBuf = new byte[packet_chk_len];
                                        System.arraycopy(receiveMsg, 0, readBuf, 0, packet_chk_len);
                                        if (requestEventListener != null) requestEventListener.OnReadData(readBuf);
                                    }
                                } else if (receive.equals("14")) {
                                    // IC카드 강제로 분리 됨
                                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[재시도요청] [" + cmd_2 + "] [" +  receive + "] [" + FTDriverUtil.getError(receive) + "] ");
                                    LogcatManager.ShowLogcat(Log.DEBUG, "[재시도요청] [" + cmd_2 + "] [" +  receive + "] [" + FTDriverUtil.getError(receive) + "] ");
                                    if (requestEventListener != null) requestEventListener.OnError("5002", "IC카드 강제로 분리 됨");
                                } else if (receive.equals("06")) {
                                    // IC카드 인식불가
                                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[재시도요청] [" + cmd_2 + "] [" +  receive + "] [" + FTDriverUtil.getError(receive) + "] ");
                                    LogcatManager.ShowLogcat(Log.DEBUG, "[재시도요청] [" + cmd_2 + "] [" +  receive + "] [" + FTDriverUtil.getError(receive) + "] ");
                                    if (requestEventListener != null) requestEventListener.OnError("5003", "IC 카드 인식불가");
                                } else if (receive.equals("08")) {
                                    // IC카드 삽입 되어 있음
                                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[재시도요청] [" + cmd_2 + "] [" +  receive + "] [" + FTDriverUtil.getError(receive) + "] ");
                                    LogcatManager.ShowLogcat(Log.DEBUG, "[재시도요청] [" + cmd_2 + "] [" +  receive + "] [" + FTDriverUtil.getError(receive) + "] ");
                                    if (requestEventListener != null) requestEventListener.OnError("5004", "IC 카드 삽입 되어 있음");
                                } else if (receive.equals("09")) {
                                    // 상황에 맞지 않는 요청
                                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[재시도요청] [" + cmd_2 + "] [" +  receive + "] [" + FTDriverUtil.getError(receive) + "] ");
                                    LogcatManager.ShowLogcat(Log.DEBUG, "[재시도요청] [" + cmd_2 + "] [" +  receive + "] [" + FTDriverUtil.getError(receive) + "] ");
                                    if (requestEventListener != null) requestEventListener.OnError("5005", "상황에 맞지 않는 요청 ");
                                } else if (receive.equals("07")) {
                                    // IC카드 처리 진행 중 오류 발생 (Fallback Code Return)
                                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "FALLBACK Code Return");
                                    LogcatManager.ShowLogcat(Log.DEBUG, "FALLBACK Code Return");
                                    // Code 07 is a fallback. If the fb_yn setting is "1", only a
                                    // retry error is reported. Otherwise 0xA5 is sent with the
                                    // transaction text and the listener is asked to have the card
                                    // read again after removing it.
                                    if ("1".equals(SharedPrefManager.getInstance(mContext).GetString("ConfigInfo", "fb_yn", "0"))) {
                                        if (requestEventListener != null) requestEventListener.OnError("5019", "IC 카드 인식 오류, 재시도 요청");
                                    } else {
                                        // The category here is "1" only for S0 and 41, a narrower
                                        // list than in buildTransactionRequestBody; for example
                                        // transCode "10" gets "2" here but "1" there.
                                        String buildText = "01" + (requestData.optString("transCode").equals("S0")
                                                || requestData.optString("transCode").equals("41") ? "1" : "2") + "0"
                                                + String.format("%09d", requestData.optLong("totalAmount"))
                                                + requestData.optString("requestDateTime") + "          ";
                                        byte[] buf = encMSRManager.MakeRequestToReader((byte)0xA5, getSeqNo(), buildText);
                                        mUsbReceiver.WriteDataToSerial(buf);

                                        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "SERIAL SEND byte [" + buf.length + "] ");
                                        LogcatManager.ShowLogcat(Log.DEBUG, "SERIAL SEND byte [" + buf.length + "][" +  FTDriverUtil.byteArrayToHexString(buf) + "]");
                                        if (requestEventListener != null) requestEventListener.OnError("fallback", "[IC 카드 오류] IC 카드를 제거 후 리더기에 읽혀 주세요.");
                                    }
                                } else {
                                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[재시도요청] [" + cmd_2 + "] [" +  receive + "] [" + FTDriverUtil.getError(receive) + "] ");
                                    LogcatManager.ShowLogcat(Log.DEBUG, "[재시도요청] [" + cmd_2 + "] [" +  receive + "] [" + FTDriverUtil.getError(receive) + "] ");
                                    if (requestEventListener != null) requestEventListener.OnError("5008", "기타 오류");
                                }
                                break;
                            case "D8":
                                if (receive.equals("00")) {
                                    // The barcode length is four ASCII digits at bytes 50 to 53;
                                    // for example "0012" copies 12 bytes from offset 54. Digits
                                    // pointing past the packet end throw into the catch.
                                    cmd_2 = String.format("%c%c%c%c",
                                            (char)receiveMsg[50],
                                            (char)receiveMsg[51],
                                            (char)receiveMsg[52],
                                            (char)receiveMsg[53]);
                                    int lentght = Integer.parseInt(cmd_2);
                                    byte[] barcode_data = new byte[lentght];
                                    System.arraycopy(receiveMsg, 54, barcode_data, 0, lentght);

                                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "Barcode [" + FTDriverUtil.byteArrayToHexString(barcode_data) + "]");
                                    LogcatManager.ShowLogcat(Log.DEBUG, "Barcode [" + FTDriverUtil.byteArrayToHexString(barcode_data) + "]");
                                    if (requestEventListener != null) requestEventListener.OnReadData(barcode_data);
                                } else {
                                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[재시도요청] [" + cmd_2 + "] [" +  receive + "] [" + FTDriverUtil.getError(receive) + "] ");
                                    LogcatManager.ShowLogcat(Log.DEBUG, "[재시도요청] [" + cmd_2 + "] [" +  receive + "] [" + FTDriverUtil.getError(receive) + "] ");
                                    if (requestEventListener != null) requestEventListener.OnError("5008", "기타 오류");
                                }
                                break;
                            // Final step of the key download: success or failure goes to
                            // OnKeyDownloadResult, and the port is closed in both cases.
                            case "DA":
                                if (receive.equals("00")) {
                                    if (requestEventListener != null) requestEventListener.OnKeyDownloadResult(true, "");
                                } else {
                                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[재시도요청] [" + cmd_2 + "] [" +  receive + "] [" + FTDriverUtil.getError(receive) + "] ");
                                    LogcatManager.ShowLogcat(Log.DEBUG, "[재시도요청] [" + cmd_2 + "] [" +  receive + "] [" + FTDriverUtil.getError(receive) + "] ");
                                    if (requestEventListener != null) requestEventListener.OnKeyDownloadResult(false, "리더기 동작 오류 : [" + cmd_2 + "] [" +  receive + "]");
                                }
                                DisconnectDeviceOnly();
                                break;
                            // The BC reply continues whatever sent 0xAC. For a cancel or
                            // disconnect (requestInitYn) it only closes the port. Otherwise it
                            // continues an approval marked by initApprovalCheckYn.
                            case "BC":
                                if (requestInitYn) DisconnectDeviceOnly();
                                else {
                                    if (receive.equals("00")) {
                                        // With transCode 41 or 42 and an approval pending, the
                                        // packet itself is forwarded, which is the inputData path
                                        // of SendTransaction.
                                        if (!((requestData.optString("transCode").equals("41") || requestData.optString("transCode").equals("42")) && initApprovalCheckYn)) {
                                            // For simplePay, zeroPay and kakaoPay the packet is
                                            // forwarded instead of sending a card-read command;
                                            // the other types fall through to 0xC2 below.
                                            if ((requestData.optString("paymentType").equals("simplePay") || requestData.optString("paymentType").equals("zeroPay") || requestData.optString("paymentType").equals("kakaoPay")) && initApprovalCheckYn) {
                                                initApprovalCheckYn = false;
                                                byte[] readBuf = new byte[packet_chk_len];
                                                for (i=0 ; i<packet_chk_len ; i++) {
                                                    readBuf[i] = receiveMsg[i];
                                                }

                                                if (requestEventListener != null) requestEventListener.OnReadData(readBuf);
                                            } else if (initApprovalCheckYn) {
                                                // Cleared before sending so that a repeated BC
                                                // packet cannot start a second 0xC2 for the same
                                                // approval.
                                                initApprovalCheckYn = false;
                                                String buildText = buildTransactionRequestBody();
                                                byte[] buf = encMSRManager.MakeRequestToReader((byte)0xC2, getSeqNo(), buildText);
                                                mUsbReceiver.WriteDataToSerial(buf);
                                            }
                                        } else {
                                            initApprovalCheckYn = false;
                                            byte[] readBuf = new byte[packet_chk_len];
                                            for (i=0 ; i<packet_chk_len ; i++) {
                                                readBuf[i] = receiveMsg[i];
                                            }

                                            if (requestEventListener != null) requestEventListener.OnReadData(readBuf);
                                        }
                                    } else {
                                        initApprovalCheckYn = false;
                                        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[재시도요청] [" + cmd_2 + "] [" +  receive + "] [" + FTDriverUtil.getError(receive) + "] ");
                                        LogcatManager.ShowLogcat(Log.DEBUG, "[재시도요청] [" + cmd_2 + "] [" +  receive + "] [" + FTDriverUtil.getError(receive) + "] ");
                                        // Any non-"00" code ends the approval; the empty error
                                        // code sets this apart from the numbered errors.
                                        if (requestEventListener != null) requestEventListener.OnError("", "다시 시도해주세요.");
                                    }
                                }
                                break;
                            case "BE":
                                if (receive.equals("00")) {
                                    // Card data in the same layout as D2: with byte 9 equal to
                                    // 0x32 the masked number comes from offset 25, otherwise from
                                    // offset 23. Unlike D2, no service code is checked and the
                                    // packet is always forwarded.
                                    if (receiveMsg[9] == 0x32) {
                                        // IC Card
                                        System.arraycopy(receiveMsg, 25, maskedCardNo, 0, 18);
                                        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");
                                        LogcatManager.ShowLogcat(Log.DEBUG, "Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");
                                        System.arraycopy(receiveMsg, 43, cardSvcCode, 0, 3);
                                        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "Card Service Code [" + FTDriverUtil.byteArrayToHexString(cardSvcCode) + "]");
                                        LogcatManager.ShowLogcat(Log.DEBUG, "Card Service Code [" + FTDriverUtil.byteArrayToHexString(cardSvcCode) + "]");
                                        byte[] readBuf = new byte[packet_chk_len];
                                        for (i=0 ; i<packet_chk_len ; i++) {
                                            readBuf[i] = receiveMsg[i];
                                        }
                                        if (requestEventListener != null) requestEventListener.OnReadData(readBuf);
                                    } else {
                                        // Magnetic
                                        System.arraycopy(receiveMsg, 23, maskedCardNo, 0, 18);
                                        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");
                                        LogcatManager.ShowLogcat(Log.DEBUG, "Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");
                                        byte[] readBuf = new byte[packet_chk_len];
                                        for (i=0 ; i<packet_chk_len ; i++) {
                                            readBuf[i] = receiveMsg[i];
                                        }
                                        if (requestEventListener != null) requestEventListener.OnReadData(readBuf);
                                    }
                                } else {
                                    // KO
                                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[재시도요청] [" + cmd_2 + "] [" +  receive + "] [" + FTDriverUtil.getError(receive) + "] ");
                                    LogcatManager.ShowLogcat(Log.DEBUG, "[재시도요청] [" + cmd_2 + "] [" +  receive + "] [" + FTDriverUtil.getError(receive) + "] ");
                                    if (requestEventListener != null) requestEventListener.OnError("5008", "기타 오류");
                                }
                                break;
                            case "B5":
                                if (receive.equals("00")) {
                                    // Only the 0x32 layout is forwarded; a successful reply with
                                    // any other byte 9 fills nothing and calls no callback.
                                    if (receiveMsg[9] == 0x32) {
                                        // IC Card
                                        System.arraycopy(receiveMsg, 25, maskedCardNo, 0, 18);
                                        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");
                                        LogcatManager.ShowLogcat(Log.DEBUG, "Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");
                                        System.arraycopy(receiveMsg, 43, cardSvcCode, 0, 3);
                                        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "Card Service Code [" + FTDriverUtil.byteArrayToHexString(cardSvcCode) + "]");
                                        LogcatManager.ShowLogcat(Log.DEBUG, "Card Service Code [" + FTDriverUtil.byteArrayToHexString(cardSvcCode) + "]");
                                        byte[] readBuf = new byte[packet_chk_len];
                                        for (i=0 ; i<packet_chk_len ; i++) {
                                            readBuf[i] = receiveMsg[i];
                                        }
                                        if (requestEventListener != null) requestEventListener.OnReadData(readBuf);
                                    }
                                } else if (receive.equals("09")) {
                                    // 상황에 맞지 않는 요청
                                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "IC 카드 삽입됨");
                                    LogcatManager.ShowLogcat(Log.DEBUG, "[동작 오류] 다른 카드로 결제 진행해 주세요.");
                                    if (requestEventListener != null) requestEventListener.OnError("5005", "상황에 맞지 않는 요청 ");
                                } else {
                                    // KO
                                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[재시도요청] [" + cmd_2 + "] [" +  receive + "] [" + FTDriverUtil.getError(receive) + "] ");
                                    LogcatManager.ShowLogcat(Log.DEBUG, "[재시도요청] [" + cmd_2 + "] [" +  receive + "] [" + FTDriverUtil.getError(receive) + "] ");
                                    if (requestEventListener != null) requestEventListener.OnError("5008", "기타 오류");
                                }
                                break;
                            // Reports the result of the request sent by CheckIntegrity.
                            case "B7": // 무결성 검사
                                if (receive.equals("00")) {
                                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "무결성 검사 성공");
                                    LogcatManager.ShowLogcat(Log.DEBUG, "무결성 검사 성공");
                                    if (requestEventListener != null) requestEventListener.OnIntegrityResult(true);
                                } else {
                                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "무결성 검사 오류");
                                    LogcatManager.ShowLogcat(Log.DEBUG, "무결성 검사 오류");
                                    if (requestEventListener != null) requestEventListener.OnIntegrityResult(false);
                                }
                                break;
                            case "16": // Multi AID Response
                                AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "Multi AID Response");
                                LogcatManager.ShowLogcat(Log.DEBUG,"Multi AID Response");
                                // The reader is waiting for the user to pick an application on its
                                // screen, so UsbReceiver's timeout check is turned off, and the
                                // "SYN" error code tells the listener to prompt the user.
                                mUsbReceiver.setTimeoutCheckYn(false);
                                if (requestEventListener != null) requestEventListener.OnError("SYN", "[AID 선택] 리더기 화면에 카드를 선택 해 주세요.");
                                break;
                        }
                    }

                    // 메모리 초기화
                    FTDriverUtil.Dmemset(receiveMsg);
                    // Both the parsed packet and the raw buffer go to FTDriverUtil.Dmemset once
                    // handled, since they can hold card data.
                    FTDriverUtil.Dmemset(bytes);
                    // Leaves the scan after the first packet; any later packet in the same buffer
                    // is not processed.
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure in parsing or handling ends a pending approval. The error is not
            // reported while a cancel or disconnect is in progress, since a malformed final packet
            // then is not a user-facing failure.
            initApprovalCheckYn = false;
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), e.getMessage());
            LogcatManager.ShowLogcat(Log.ERROR, e.getMessage());
            if (requestEventListener != null && !requestInitYn) requestEventListener.OnError("error", "기타 오류");
        }
    }

    @Override
    public void sendSelectedAID(int aid) {}

    @Override
    public void sendPinBlock(String pinBlock) {
    }

    /**
     * A null argument keeps the previous data; the stored object is read when the pad acknowledges
     * init in PIN mode.
     */
    @Override
    public void SetSignPinRequest(JSONObject objData) {
        if (objData != null) signPinRequestData = objData;
    }

    @Override
    public void ReceiptPrint(KovanReceiptVo receiptVo, boolean flag, boolean bLog, boolean isMpos) {}

    @Override
    public void ReceiptPrint(byte[] msg) {}

    /**
     * Unregisters and releases the receiver and drops the context; afterwards the instance cannot
     * be used, because the request methods use both without null checks.
     */
    @Override
    public void release() {
        initApprovalCheckYn = false;
        if(mUsbReceiver != null && mContext != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; it is caught so that release still frees the receiver.
                mContext.unregisterReceiver(mUsbReceiver);
            }catch(IllegalArgumentException e) {
                e.printStackTrace();
            }
            if(mUsbReceiver != null) {
                mUsbReceiver.release();
                mUsbReceiver = null;
            }
        }
        // Dropping the context here keeps it from being held by this instance after release.
        mContext = null;
    }
}
