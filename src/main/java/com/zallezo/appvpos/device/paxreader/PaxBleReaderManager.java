/*
 * Drives a PAX Bluetooth LE card reader. Each public request stores its action name in
 * connectedAction and starts connectRunnable, which connects through BleClientChannel on a worker
 * thread; then, on the handler's thread, it runs the matching action method, which writes a packet
 * built by EncMSRManager. Replies arrive in OnReceiveData, which parses the packet and switches on
 * its command id. Depending on the id it answers the reader, passes the bytes to ApprovalManager,
 * or reports to the ReaderRequestEventListener. The flags statusCheckYn, requestInitYn and
 * initApprovalCheckYn, together with requestData and maskedCardNo, carry state from a request to
 * its replies. The Approval* methods rely on SendTransaction having built requestData and
 * approvalManager first.
 */
package com.zallezo.appvpos.device.paxreader;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.zallezo.appvpos.common.AppLogManager;
import com.zallezo.appvpos.common.ApprovalManager;
import com.zallezo.appvpos.common.ApprovalResult;
import com.zallezo.appvpos.common.LogcatManager;
import com.zallezo.appvpos.common.ProgressView;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.device.DeviceManager;
import com.zallezo.appvpos.device.usbreader.usbmodule.EncMSRManager;
import com.zallezo.appvpos.device.usbreader.usbmodule.FTDriverUtil;
import com.zallezo.appvpos.listener.ApprovalEventListener;
import com.zallezo.appvpos.listener.ReaderDeviceSearchEventListener;
import com.zallezo.appvpos.listener.ReaderReceiveEventListener;
import com.zallezo.appvpos.listener.ReaderRequestEventListener;
import com.zallezo.appvpos.printerformat.KovanReceiptVo;
import com.pax.gl.commhelper.IBtScanner;
import com.pax.gl.commhelper.impl.PaxGLComm;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts both as the reader-facing API and as the channel's receive listener, so outgoing requests
 * and incoming replies meet in the same instance state.
 */
public class PaxBleReaderManager extends DeviceManager implements ReaderReceiveEventListener {

    private Context mContext;

    /**
     * Obtained from BleClientChannel.getInstance and set to null by release(). Every later call
     * that writes or connects dereferences it.
     */
    private BleClientChannel bleClientChannel;

    /**
     * Receives every result and error this class produces. Each call site checks it for null, so a
     * manager without a listener still runs the reader protocol but reports nothing.
     */
    private ReaderRequestEventListener requestEventListener; //리더기 활용 이벤트 리스너
    /**
     * Starts at 0 and is only advanced through getSeqNo, which keeps it in the range 1 to 99.
     */
    private int seqNO = 0; //전문 시퀀스 번호

    private EncMSRManager encMSRManager;
    private ApprovalManager approvalManager;

    /**
     * Copy of the bytes given to ApprovalSearchRequest. It is kept so that ApprovalRequestBySearch
     * can reuse them after the caller's array is gone.
     */
    private byte[] searchByteData;
    /**
     * Replaced by a new 18-byte array at the start of each transaction. It is filled from the BE,
     * D2 or B5 reply and passed to ApprovalManager before every approval call.
     */
    private byte[] maskedCardNo;

    /**
     * True only after actionStatusCheck. It makes the B0 and A0 replies report through
     * OnStatusCheck instead of storing the device info and starting the store download.
     */
    private boolean statusCheckYn = false;
    /**
     * Set to true whenever a reset packet is written by DisconnectDevice, RequestCancel or a key
     * download error. A BC reply then only resets the channel, and the generic error in
     * OnReceiveData's catch is suppressed.
     */
    private boolean requestInitYn = false;
    /**
     * Marks that actionSendTransaction wrote a preparatory packet and expects a BC reply to
     * continue the transaction. Nearly every entry point clears it, so a stale BC reply cannot
     * trigger the follow-up.
     */
    private boolean initApprovalCheckYn = false;

    /**
     * Request JSON of the current StoreInfoDownload, KeyDownload or SendTransaction. The reply
     * handlers read tid, businessNumber, transCode, paymentType, totalAmount and requestDateTime
     * from it.
     */
    private JSONObject requestData = null;
    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that
     * constructs this manager. The worker thread in connectRunnable posts its UI work there.
     */
    private Handler mHandler = new Handler();

    private ReaderDeviceSearchEventListener deviceSearchEventListener;
    /**
     * Selects which action callAction runs once the connection succeeds. An empty or unknown value
     * makes the connection do nothing further.
     */
    private String connectedAction = "";

    /**
     * Filled by the scanner callbacks in GetDeviceList and handed to deviceSearchEventListener
     * when the scan finishes.
     */
    private JSONArray deviceListArray = new JSONArray();

    /**
     * Created on demand by showProgress(true) and dropped by showProgress(false), so each new show
     * builds a fresh view.
     */
    private ProgressView loadProgressView;

    /**
     * Run on a new Thread by every public request that needs the reader. Only the connect call
     * happens off the handler thread; both outcomes are posted back through mHandler.
     */
    private final Runnable connectRunnable = new Runnable() {
        public void run() {
            // On success the posted task hides the progress view and then calls callAction. The
            // action's packet is therefore written from the handler's thread, after connect has
            // returned true.
            if (PaxBleReaderManager.this.bleClientChannel.connect()){
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                        //디바이스와 연결에 성공하면
                        callAction();
                    }
                });
            }else{
                // On failure the listener receives OnError("device_timeout", ...). The log lines
                // and the Toast also run only inside the listener null check.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        //디바이스와 연결에 실패하면
                        showProgress(false);
                        if(requestEventListener!=null){
                            requestEventListener.OnError("device_timeout", "리더기 연결 실패");
                            AppLogManager.LogWrite(mContext,this.getClass().getSimpleName(),"bleClientManager no connection");
                            LogcatManager.ShowLogcat(Log.DEBUG,"bleClientManager no connection");
                            Toast.makeText(mContext, "bleClientManager no connection", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    };

    /**
     * Registers this manager as the channel's receive listener, so the channel delivers reader
     * replies to OnReceiveData and channel errors to OnError. The channel is looked up with the
     * application context, while mContext stays the caller's context for the progress view and
     * Toasts.
     */
    public PaxBleReaderManager(Context context){
        mContext = context;

        bleClientChannel = BleClientChannel.getInstance(mContext.getApplicationContext());
        bleClientChannel.SetReaderReceiveEventListener(this);

        encMSRManager = new EncMSRManager();
        encMSRManager.SetTypeOfSR(true);
    }

    /**
     * Same setup as the other constructor, and it also keeps the listener that GetDeviceList
     * reports scan results to.
     */
    public PaxBleReaderManager(Context context, ReaderDeviceSearchEventListener listener){
        mContext = context;
        deviceSearchEventListener = listener;

        bleClientChannel = BleClientChannel.getInstance(mContext.getApplicationContext());
        bleClientChannel.SetReaderReceiveEventListener(this);

        encMSRManager = new EncMSRManager();
        encMSRManager.SetTypeOfSR(true);

    }

    /**
     * Must be set before a request for its outcome to be seen, because every result path checks
     * this field for null and skips the report when it is unset.
     */
    public void SetReaderRequestEventListener(ReaderRequestEventListener listener){
        requestEventListener = listener;
    }

    /**
     * Starts an asynchronous BLE scan and shows the progress view. The returned array is a new
     * JSONArray that nothing here ever fills. The discovered devices are delivered later through
     * deviceSearchEventListener.OnResult when the scanner calls onFinished.
     */
    public JSONArray GetDeviceList(){
        JSONArray deviceList = new JSONArray();

        IBtScanner btScanner = PaxGLComm.getInstance(mContext.getApplicationContext()).getBleScanner();

        // Each scan starts from an empty list, so devices from an earlier scan are not reported
        // again.
        deviceListArray = null;
        deviceListArray = new JSONArray();

        // If the scanner is null, no scan starts. The progress view below is still shown, and no
        // onFinished will hide it.
        if(btScanner!=null) {
            btScanner.start(new IBtScanner.IBtScannerListener() {
                @Override
                public void onDiscovered(IBtScanner.IBtDevice btDevice) {
                    // On Android 12 and later, without the BLUETOOTH_CONNECT permission, each
                    // discovered device is ignored, so the scan finishes with an empty list.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }

                    // Devices that report no name are skipped before the name filter.
                    if (null == btDevice.getName()) {
                        return;
                    }

                    String deviceName = btDevice.getName();
                     // Only names containing "D135" are collected. A device counts as a duplicate
                     // only when both its name and its identifier match an entry already in the
                     // list. A device seen again with the same pair, for example twice during the
                     // scan, is added once.
                     if (deviceName.contains("D135")) {
                         String deviceSN = btDevice.getIdentifier();

                        boolean isDuplicate = false;
                         for (int i = 0; i < deviceListArray.length(); ++i) {
                             if (deviceListArray.optJSONObject(i).optString("device_name").equals(deviceName)) {
                                 if (deviceListArray.optJSONObject(i).optString("serial_number").equals(deviceSN)) {
                                     isDuplicate = true;
                                     break;
                                 }
                             }
                         }

                         if (isDuplicate) {
                             return;
                         }

                         try {
                             JSONObject data = new JSONObject();
                             data.put("device_name", deviceName);
                             data.put("serial_number", deviceSN);

                             deviceListArray.put(data);
                         } catch (Exception ex) {
                             LogcatManager.ShowLogcat(Log.DEBUG, "GetDeviceList Exception = " + ex.getMessage());
                         }
                    }
                }

                // Hides the progress view shown at the end of GetDeviceList and hands over the
                // whole accumulated list, which may be empty.
                @Override
                public void onFinished() {
                    showProgress(false);
                    if (deviceSearchEventListener != null) {
                        deviceSearchEventListener.OnResult(deviceListArray);
                    }
                }
            }, 5);
        }

        // Runs right after the scan has been started, and the view stays up until onFinished or
        // another showProgress(false).
        showProgress(true);

        return deviceList;
    }

    /**
     * Produces sequence numbers 1, 2, ... 99 and then wraps to 1. From 99 the check seqNO > 98
     * resets it, so the first call after a fresh instance returns 1 and the call after 99 returns
     * 1 again.
     */
    private int getSeqNo(){
        if(seqNO>98){
            seqNO = 1;
        }else{
            seqNO++;
        }

        return seqNO;
    }

    /**
     * Shows the view only if it is not already showing, so repeated calls do not stack dialogs.
     * Hiding calls Unload only when the view is visible and always drops the reference.
     */
    private void showProgress(boolean visible){
        if(visible){
            if(loadProgressView==null){
                loadProgressView = new ProgressView(mContext);
            }
            if(!loadProgressView.isShowing()){
                loadProgressView.show();
            }
        }else{
            if(loadProgressView!=null){
                if(loadProgressView.isShowing()){
                    loadProgressView.Unload();
                }
                loadProgressView = null;
            }
        }
    }

    /**
     * Returns false without touching the channel when checkPair rejects the serial. Otherwise it
     * returns the channel's own result for the name and serial pair.
     */
    public boolean ConnectDevice(String deviceName, String deviceserial) {
        boolean result = false;
        //리더기 연결
        if(checkPair(deviceserial)) {
            result = bleClientChannel.ConnectDevice(deviceName, deviceserial);
        }

        return result;
    }

    /**
     * Does nothing when the channel is not connected. Otherwise it writes the 0xAC packet with
     * requestInitYn set, so the reader's BC reply ends in ResetDevice.
     */
    public void DisconnectDevice() {
        initApprovalCheckYn = false;
        if(bleClientChannel.isConnected()) {
            //리셋
            requestInitYn = true;
            initApprovalCheckYn = false;

            byte[] packetArray = encMSRManager.MakeRequestToReader((byte)0xAC, getSeqNo(),"");

            bleClientChannel.write(packetArray);
        }
    }

    /**
     * Clears the pending transaction follow-up before resetting the channel, so a later BC reply
     * cannot send the 0xC2 request.
     */
    public void ResetDevice(){
        initApprovalCheckYn = false;
        bleClientChannel.reset();
    }

    /**
     * Called only from connectRunnable after a successful connect. It runs the action method whose
     * name was stored by the public request.
     */
    private void callAction(){
        switch (connectedAction){
            case "StatusCheck":
                actionStatusCheck();
                break;
            case "CheckIntegrity":
                actionCheckIntegrity();
                break;
            case "StoreInfoDownload":
                actionStoreInfoDownload();
                break;
            case "KeyDownload":
                actionKeyDownload();
                break;
            case "SendTransaction":
                actionSendTransaction();
                break;
        }
    }

    /**
     * Clears any pending transaction follow-up, records the action and connects in the background.
     * The result comes later through OnStatusCheck.
     */
    public void StatusCheck() {
        initApprovalCheckYn = false;
        connectedAction = "StatusCheck";
        showProgress(true);
        new Thread(connectRunnable).start();
    }

    /**
     * Sets statusCheckYn before writing, so the B0 or A0 reply is reported as a status check
     * instead of starting a store download.
     */
    private void actionStatusCheck(){
        statusCheckYn = true;
        requestInitYn = false;

        byte[] packetArray = encMSRManager.MakeRequestToReader((byte)0xA0, getSeqNo(),"");

        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "isConnected " + bleClientChannel.isConnected());
        LogcatManager.ShowLogcat(Log.DEBUG, "isConnected " + bleClientChannel.isConnected());

        // Mainloop is called on the channel before each action's first write.
        bleClientChannel.Mainloop();
        bleClientChannel.write(packetArray);

        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "SERIAL SEND byte [" + packetArray.length + "]");
        LogcatManager.ShowLogcat(Log.DEBUG, "SERIAL SEND byte [" + packetArray.length + "]" + "[" + FTDriverUtil.byteArrayToHexString(packetArray) + "]");
    }

    /**
     * The outcome is reported later by the B7 branch of OnReceiveData through
     * OnIntegrityResult(true or false).
     */
    public void CheckIntegrity() {
        initApprovalCheckYn = false;
        connectedAction = "CheckIntegrity";
        showProgress(true);
        new Thread(connectRunnable).start();
    }

    /**
     * Leaves statusCheckYn unchanged; only requestInitYn is cleared before the 0xA7 packet is
     * written.
     */
    private void actionCheckIntegrity(){
        requestInitYn = false;

        byte[] packetArray = encMSRManager.MakeRequestToReader((byte)0xA7, getSeqNo(),"");
        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "isConnected " + bleClientChannel.isConnected());
        LogcatManager.ShowLogcat(Log.DEBUG, "isConnected " + bleClientChannel.isConnected());

        bleClientChannel.Mainloop();
        bleClientChannel.write(packetArray);

        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "SERIAL SEND byte ["+packetArray.length+"]");
        LogcatManager.ShowLogcat(Log.DEBUG, "SERIAL SEND byte ["+packetArray.length+"]" + "["+ FTDriverUtil.byteArrayToHexString(packetArray) +"]");
    }

    /**
     * Validates before connecting. A null request, an empty tid or an empty businessNumber each
     * produce one OnError and return without touching the reader.
     */
    public void StoreInfoDownload(JSONObject dataInfo) {
        initApprovalCheckYn = false;
        requestData = dataInfo;

        if(requestData==null){
            if(requestEventListener!=null) {
                requestEventListener.OnError("param_error", "요청데이터 오류");
            }
            return;
        }

        // optString returns an empty string for a missing key, so a missing tid fails the same
        // length check as an empty one.
        String tag = requestData.optString("tid");
        String businessNumber = requestData.optString("businessNumber");

        if(tag.length()==0){
            if(requestEventListener!=null) {
                requestEventListener.OnError("tid_error", "TID 오류");
            }
            return;
        }

        if(businessNumber.length()==0){
            if(requestEventListener!=null) {
                requestEventListener.OnError("business_error", "사업자번호 오류");
            }
            return;
        }

        connectedAction = "StoreInfoDownload";
        showProgress(true);
        new Thread(connectRunnable).start();
    }

    /**
     * Builds the ApprovalManager before writing 0xA0. The B0 reply then stores the device info and
     * calls approvalManager.ApprovalProcess("storedown", ...), whose outcome arrives at the
     * listener set here.
     */
    private void actionStoreInfoDownload(){
        statusCheckYn = false;
        requestInitYn = false;

        // Built from the current requestData and the shared encMSRManager. It replaces any earlier
        // approvalManager, so a store download discards a transaction still in progress.
        approvalManager = new ApprovalManager(mContext, requestData, encMSRManager);
        approvalManager.SetApprovalEventListener(new ApprovalEventListener() {
            @Override
            public void OnError(String msg) {
                // Any error clears the stored device serial number, name and version, so a failed
                // download leaves no half-recorded device.
                approvalManager.InitMemory();

                //리더기 정보 초기화
                SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_serial_number", "");
                SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_name", "");
                SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_version", "");

                if(requestEventListener!=null){
                    requestEventListener.OnStoreInfoDownloadResult(false, msg);
                }
            }

            @Override
            public void OnApprovalResult(ApprovalResult result) {

            }

            @Override
            public void OnApprovalSearchResult(String msg) {

            }

            @Override
            public void OnStoreDownResult(boolean result, String msg) {
                approvalManager.InitMemory();

                 // The device fields written by the B0 branch are erased again only when the
                 // server reports failure. On success they stay as written.
                 if(!result){
                     //리더기 정보 초기화
                     SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_serial_number", "");
                     SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_name", "");
                     SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_version", "");
                 }

                if(requestEventListener!=null){
                    requestEventListener.OnStoreInfoDownloadResult(result, msg);
                }
            }

            @Override
            public void OnKeyDownResult(boolean result, String transCode, String deviceKey, String msg) {

            }

            @Override
            public void OnApprovalMpmResult(ApprovalResult result) {

            }
        });

        // Writes the same 0xA0 packet as actionStatusCheck. The statusCheckYn value set above is
        // what makes the B0 reply take the store path.
        byte[] packetArray = encMSRManager.MakeRequestToReader((byte)0xA0, getSeqNo(),"");
        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "isConnected " + bleClientChannel.isConnected());
        LogcatManager.ShowLogcat(Log.DEBUG, "isConnected " + bleClientChannel.isConnected());

        bleClientChannel.Mainloop();
        bleClientChannel.write(packetArray);

        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "SERIAL SEND byte ["+packetArray.length+"]");
        LogcatManager.ShowLogcat(Log.DEBUG, "SERIAL SEND byte ["+packetArray.length+"]" + "["+ FTDriverUtil.byteArrayToHexString(packetArray) +"]");
    }

    /**
     * Uses the same validation as StoreInfoDownload: a null request, an empty tid or an empty
     * businessNumber is reported through OnError without connecting.
     */
    public void KeyDownload(JSONObject dataInfo) {
        initApprovalCheckYn = false;
        requestData = dataInfo;

        if(requestData==null){
            if(requestEventListener!=null) {
                requestEventListener.OnError("param_error", "요청데이터 오류");
            }
            return;
        }

        String tag = requestData.optString("tid");
        String businessNumber = requestData.optString("businessNumber");

        if(tag.length()==0){
            if(requestEventListener!=null) {
                requestEventListener.OnError("tid_error", "TID 오류");
            }
            return;
        }

        if(businessNumber.length()==0){
            if(requestEventListener!=null) {
                requestEventListener.OnError("business_error", "사업자번호 오류");
            }
            return;
        }

        connectedAction = "KeyDownload";
        showProgress(true);
        new Thread(connectRunnable).start();
    }

    /**
     * Starts a key exchange. The 0xA1 packet carries "01". A successful B1 or B2 reply passes the
     * packet to ApprovalProcess("keydown"). OnKeyDownResult then writes the returned key to the
     * reader, and the final outcome is reported by the DA branch of OnReceiveData.
     */
    private void actionKeyDownload(){
        statusCheckYn = false;
        requestInitYn = false;

        approvalManager = new ApprovalManager(mContext, requestData, encMSRManager);
        approvalManager.SetApprovalEventListener(new ApprovalEventListener() {
            @Override
            public void OnError(String msg) {
                // On error the reader is reset with 0xAC. requestInitYn makes its BC reply end in
                // ResetDevice, and the caller gets OnKeyDownloadResult(false).
                approvalManager.InitMemory();

                //리셋
                requestInitYn = true;

                initApprovalCheckYn = false;

                byte[] packetArray = encMSRManager.MakeRequestToReader((byte)0xAC, getSeqNo(),"");
                bleClientChannel.write(packetArray);

                if(requestEventListener!=null){
                    requestEventListener.OnKeyDownloadResult(false, msg);
                }
            }

            @Override
            public void OnApprovalResult(ApprovalResult result) {

            }

            @Override
            public void OnApprovalSearchResult(String msg) {

            }

            @Override
            public void OnStoreDownResult(boolean result, String msg) {

            }

            // Only a successful result writes anything. transCode B1 selects packet 0xA2 and B2
            // selects 0xA3, both carrying the key. Any other code, or a failed result, sends
            // nothing, and no result is reported from this callback.
            @Override
            public void OnKeyDownResult(boolean result, String transCode, String key, String msg) {
                approvalManager.InitMemory();

                if(result){
                    if(transCode.equals("B1")) {
                        byte[] packetArray = encMSRManager.MakeRequestToReader((byte)0xA2, getSeqNo(),key);
                        bleClientChannel.write(packetArray);
                    }else if(transCode.equals("B2")){
                        byte[] packetArray = encMSRManager.MakeRequestToReader((byte)0xA3, getSeqNo(),key);
                        bleClientChannel.write(packetArray);
                    }
                }
            }

            @Override
            public void OnApprovalMpmResult(ApprovalResult result) {

            }
        });

        // statusCheckYn was cleared above, so a B0 reply arriving during key download takes the
        // store path, not the status path.
        byte[] packetArray = encMSRManager.MakeRequestToReader((byte)0xA1, getSeqNo(),"01");
        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "isConnected " + bleClientChannel.isConnected());
        LogcatManager.ShowLogcat(Log.DEBUG, "isConnected " + bleClientChannel.isConnected());

        bleClientChannel.Mainloop();
        bleClientChannel.write(packetArray);

        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "SERIAL SEND byte ["+packetArray.length+"]");
        LogcatManager.ShowLogcat(Log.DEBUG, "SERIAL SEND byte ["+packetArray.length+"]" + "["+ FTDriverUtil.byteArrayToHexString(packetArray) +"]");
    }

    /**
     * Prepares requestData and a new ApprovalManager before deciding whether the reader is needed
     * at all. For transCode 41/42 with inputData, or for the listed app payment types, the caller
     * is signalled through OnReadData and no connection is made. Every other case connects and
     * runs actionSendTransaction.
     */
    public void SendTransaction(JSONObject dataInfo) {
        initApprovalCheckYn = false;
        requestData = dataInfo;

        if(requestData==null){
            if(requestEventListener!=null) {
                requestEventListener.OnError("param_error", "요청데이터 오류");
            }
            return;
        }

        // Forces requestType to "approval" and adds empty defaults only for keys the caller
        // omitted. Caller-supplied inputData, simplePayInfo or discountAmount are kept.
        // requestData is the caller's object, so these keys are added to it.
        try {
            requestData.put("requestType", "approval");

            if (!requestData.has("inputData")) {
                requestData.put("inputData", "");
            }
            if (!requestData.has("simplePayInfo")) {
                requestData.put("simplePayInfo", "");
            }
            if (!requestData.has("discountAmount")) {
                requestData.put("discountAmount", 0);
            }
        }catch (Exception ex){}

        // The listener set here receives every approval result for this transaction. OnError,
        // OnApprovalResult and OnApprovalMpmResult each call InitMemory first;
        // OnApprovalSearchResult only forwards the message.
        approvalManager = new ApprovalManager(mContext, requestData, encMSRManager);
        approvalManager.SetApprovalEventListener(new ApprovalEventListener() {
            @Override
            public void OnError(String msg) {
                approvalManager.InitMemory();

                if(requestEventListener!=null){
                    requestEventListener.OnError("approval_error", msg);
                }
            }

            @Override
            public void OnApprovalResult(ApprovalResult result) {
                approvalManager.InitMemory();

                if(requestEventListener!=null){
                    requestEventListener.OnApprovalResult(requestData, result);
                }
            }

            @Override
            public void OnApprovalSearchResult(String msg) {
                if(requestEventListener!=null) {
                    requestEventListener.OnApprovalSearchResult(msg);
                }
            }

            @Override
            public void OnStoreDownResult(boolean result, String msg) {

            }

            @Override
            public void OnKeyDownResult(boolean result, String transCode, String key, String msg) {

            }

            @Override
            public void OnApprovalMpmResult(ApprovalResult result) {
                approvalManager.InitMemory();

                if(requestEventListener!=null){
                    requestEventListener.OnMpmResult(requestData, result);
                }
            }
        });

        // With transCode 41 or 42 and a non-empty inputData, there is nothing to read from the
        // card. A one-element zero byte array goes to OnReadData so the caller moves on to the
        // approval calls.
        if(requestData.optString("transCode").equals("41") || requestData.optString("transCode").equals("42")) {
            if(requestData.optString("inputData").length()>0){
                if(requestEventListener!=null){
                    byte[] tmp = new byte[1];
                    requestEventListener.OnReadData(tmp);
                }
                return;
            }
        }
        else if(requestData.optString("paymentType").equals("simplePay") || requestData.optString("paymentType").equals("zeroPay")
                    || requestData.optString("paymentType").equals("kakaoPay") || requestData.optString("paymentType").equals("harexPay")
                        || requestData.optString("paymentType").equals("aliPay") || requestData.optString("paymentType").equals("weChatPay")
                            || requestData.optString("paymentType").equals("MPM") || requestData.optString("paymentType").equals("tossPay")) {
            // Each payment type in the list above also skips the reader and gets the same one-byte
            // OnReadData signal.
            if(requestEventListener!=null){
                byte[] tmp = new byte[1];
                requestEventListener.OnReadData(tmp);
            }
            return;
        }

        // Reached only for card transactions that need the reader. The progress view stays up
        // until connectRunnable posts its result.
        connectedAction = "SendTransaction";
        showProgress(true);
        new Thread(connectRunnable).start();
    }

    /**
     * Runs after connecting. For 41/42 without inputData it writes the 0xAE request directly.
     * Otherwise it writes 0xAC with initApprovalCheckYn set, so the BC reply in OnReceiveData
     * either forwards that reply or sends the 0xC2 request built from requestData.
     */
    private void actionSendTransaction(){
        requestInitYn = false;
        byte[] packetArray;
        // A fresh buffer per transaction, so a card number from an earlier sale is never passed to
        // SetMaskedCardNum for this one.
        maskedCardNo = new byte[18];

        if(requestData.optString("transCode").equals("41") || requestData.optString("transCode").equals("42")) {
            if(requestData.optString("inputData").length()==0){
                String inputBody = buildTransactionRequestBody();

                // The body carries the amount and request time in the layout described at
                // buildTransactionRequestBody, and no BC follow-up is armed.
                packetArray = encMSRManager.MakeRequestToReader((byte)0xAE, getSeqNo(), inputBody);
            }
            else{
                requestInitYn = false;
                initApprovalCheckYn = true;

                // Sets initApprovalCheckYn so the BC reply to this 0xAC is forwarded to OnReadData
                // by the 41/42 condition in OnReceiveData.
                packetArray = encMSRManager.MakeRequestToReader((byte)0xAC, getSeqNo(),"");
            }
        }
        else{
            // Covers every non-41/42 transaction. If the BC reply matches neither forwarding
            // condition, the follow-up 0xC2 request is written instead.
            initApprovalCheckYn = true;
            packetArray = encMSRManager.MakeRequestToReader((byte)0xAC, getSeqNo(),"");
        }

        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "isConnected " + bleClientChannel.isConnected());
        LogcatManager.ShowLogcat(Log.DEBUG, "isConnected " + bleClientChannel.isConnected());

        bleClientChannel.Mainloop();
        bleClientChannel.write(packetArray);

        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "SERIAL SEND byte ["+packetArray.length+"]");
        LogcatManager.ShowLogcat(Log.DEBUG, "SERIAL SEND byte ["+packetArray.length+"]" + "["+ FTDriverUtil.byteArrayToHexString(packetArray) +"]");
    }

    /**
     * Stores requestType "search" in requestData but passes "approval" to ApprovalProcess. The
     * bytes are copied into searchByteData for a later ApprovalRequestBySearch, and the caller's
     * array is not handed to Dmemset here. Requires approvalManager and requestData from
     * SendTransaction.
     */
    public void ApprovalSearchRequest(byte[] yuid) {
        try {
            requestData.put("requestType", "search");
        }catch (Exception ex){}

        // An element-by-element copy, so searchByteData stays independent of the caller's array.
        searchByteData = new byte[yuid.length];
        for(int i=0; i<yuid.length; i++){
            searchByteData[i] = yuid[i];
        }

        approvalManager.SetMaskedCardNum(maskedCardNo);
        approvalManager.ApprovalProcess("approval", yuid);
    }

    /**
     * Overwrites transCode, requestType and simplePayInfo in requestData, and replaces inputData
     * only when yuid is non-empty. It then approves with the bytes saved by ApprovalSearchRequest,
     * so that call must come first; otherwise searchByteData is null here.
     */
    public void ApprovalRequestBySearch(String transCode, String yuid, String tranAmount, long retryCnt, byte[] passwordByte, int signPinFlag) {
        try {
            requestData.put("transCode", transCode);
            requestData.put("requestType", "approval");

            if (yuid.length() > 0) {
                requestData.put("inputData", yuid);
            }

            requestData.put("simplePayInfo", tranAmount);
        } catch (Exception ex) {}

        // The masked card number captured from the reader's card reply goes to the approval before
        // it is processed.
        approvalManager.SetMaskedCardNum(maskedCardNo);
        approvalManager.ApprovalProcess("approval", searchByteData, passwordByte, signPinFlag);

        if(searchByteData!=null){
            FTDriverUtil.Dmemset(searchByteData);
        }
    }

    /**
     * Approves with the given bytes, then hands searchByteData and the caller's yuid to
     * FTDriverUtil.Dmemset. The caller should not rely on the array's contents after this call.
     */
    public void ApprovalRequest(byte[] yuid) {
        try {
            requestData.put("requestType", "approval");
        }catch (Exception ex){}

        approvalManager.SetMaskedCardNum(maskedCardNo);
        approvalManager.ApprovalProcess("approval", yuid);

        if(searchByteData!=null){
            FTDriverUtil.Dmemset(searchByteData);
        }

        FTDriverUtil.Dmemset(yuid);
    }

    /**
     * Same sequence as ApprovalRequest, but it also forwards passwordByte and signPinFlag to
     * ApprovalProcess. passwordByte is not passed to Dmemset here.
     */
    public void ApprovalRequestBySign(byte[] yuid, byte[] passwordByte, int signPinFlag) {
        try {
            requestData.put("requestType", "approval");
        }catch (Exception ex){}

        approvalManager.SetMaskedCardNum(maskedCardNo);
        approvalManager.ApprovalProcess("approval", yuid, passwordByte, signPinFlag);

        if(searchByteData!=null){
            FTDriverUtil.Dmemset(searchByteData);
        }

        FTDriverUtil.Dmemset(yuid);
    }

    /**
     * Adds pinBlock to the sign approval call. recvData and any saved searchByteData go to Dmemset
     * afterwards, just as in ApprovalRequest.
     */
    @Override
    public void ApprovalRequestBySignWithPinBlock(byte[] recvData, byte[] passwordByte, int signPinFlag, String pinBlock) {
        try {
            requestData.put("requestType", "approval");
        }catch (Exception ex){}

        approvalManager.SetMaskedCardNum(maskedCardNo);
        approvalManager.ApprovalProcess("approval", recvData, passwordByte, signPinFlag, pinBlock);

        if(searchByteData!=null){
            FTDriverUtil.Dmemset(searchByteData);
        }

        FTDriverUtil.Dmemset(recvData);
    }

    /**
     * Does the same as DisconnectDevice: if connected, it writes 0xAC with requestInitYn set, so
     * the BC reply only resets the channel. Nothing is sent when the channel is not connected.
     */
    public void RequestCancel() {
        initApprovalCheckYn = false;

        if(bleClientChannel.isConnected()) {
            //리셋
            requestInitYn = true;
            initApprovalCheckYn = false;

            byte[] packetArray = encMSRManager.MakeRequestToReader((byte)0xAC, getSeqNo(),"");
            bleClientChannel.write(packetArray);
        }
    }

    /**
     * Channel errors clear the pending transaction follow-up and are passed through unchanged to
     * the request listener.
     */
    @Override
    public void OnError(String errCode, String errMessage) {
        initApprovalCheckYn = false;

        if(requestEventListener!=null){
            requestEventListener.OnError(errCode,errMessage);
        }
    }

    /**
     * Handles at most one reply per call. The loop only looks for a non-zero byte, and then the
     * whole readBuff is parsed from its start. An all-zero buffer is ignored. Any exception,
     * including one from a packet too short for the fixed offsets below, lands in the catch at the
     * end.
     */
    @Override
    public void OnReceiveData(byte[] readBuff) {
        try {
            String cmdID;
            String respCode;

            byte[] cardServiceCode = new byte[3];

            int readLen = 0;

            boolean isCheck = false;
            for(int i=0; i<readBuff.length; i++)
            {
                // readBuff[i] is used only as a non-zero test. The parse calls below always read
                // readBuff from index 0, and the method returns after the first match.
                if (readBuff[i] != 00) {
                    readLen = FTDriverUtil.parsePacketCheckLen(readBuff);
                    // When the first length check yields 3 and more than four bytes arrived, the
                    // length is read again from offset 3 and the packet is extracted with that
                    // explicit length. Otherwise parsePacket sizes it itself.
                    if (readLen == 3 && readBuff.length > 4) {
                        isCheck = true;
                        readLen = FTDriverUtil.parsePacketCheckLenContinue(readBuff, 3);
                    }

                    byte[] readResponse = new byte[readLen];
                    if (isCheck) {
                        FTDriverUtil.parsePacketLen(readBuff, readResponse, readLen);
                    } else {
                        FTDriverUtil.parsePacket(readBuff, readResponse);
                    }

                    char stls = (char)readResponse[1];
                    char etls = (char)readResponse[2];

                    AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "SERIAL RECV byte ["+ readLen +"]");

                    LogcatManager.ShowLogcat(Log.DEBUG, "SERIAL RECV byte ["+ readLen +"] " + "["+ FTDriverUtil.byteArrayToHexString(readResponse)+"]");

                    // The command id is byte 4 shown as two uppercase hex digits. For example,
                    // 0xB0 becomes "B0", which selects a case of the switch below.
                    cmdID = String.format("%02X", (int)(readResponse[4]&0xFF));
                    // The response code is bytes 7 and 8 read as characters. For example, the
                    // bytes '0','0' give "00", which every branch treats as success.
                    respCode = String.format("%c%c", readResponse[7], readResponse[8]);

                    int authLen = 32;

                    byte[] authBytes;

                    // The 32 logged bytes end 11 bytes before the packet end. For readLen 100 they
                    // span indexes 57 to 88. For readLen below 43 the start is negative and
                    // copyOfRange throws, so the packet is handled by the catch block.
                    int authStartOffset = readLen-43;

                    authBytes = Arrays.copyOfRange(readResponse, authStartOffset, authStartOffset + authLen);

                    StringBuilder authBuilder = new StringBuilder();

                    // Spaces are dropped, and a "/" is appended after the 15th byte. temp starts
                    // at 1 and reaches 16 only after fifteen increments, so it splits the logged
                    // text into two parts.
                    int temp = 1;
                    for (byte authByte : authBytes) {
                        if(((char) authByte) != ' ')
                            authBuilder.append((char) authByte);
                        temp++;
                        if(temp == 16)
                            authBuilder.append("/");
                    }

                    String authInfo = authBuilder.toString();

                    AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "수신된 CommandID = ["+ cmdID+"], 응답 코드 = [" + respCode + "], 식별번호/버전 = ["+ authInfo+"]");
                    LogcatManager.ShowLogcat(Log.DEBUG, "수신된 CommandID = ["+ cmdID+"], 응답 코드 = [" + respCode + "], 식별번호/버전 = ["+ authInfo+"]");

                    String name = "";
                    String version = "";
                    String serialNum = "";

                    // Each case covers one reply command. Unknown ids fall to default and are only
                    // logged. In every case the buffers are passed to Dmemset afterwards.
                    switch (cmdID){
                        // Reports the final key download outcome. "00" is success; any other code
                        // reports failure with the command id and response code in the message.
                        case "DA":
                            if(respCode.equals("00")){
                                if(requestEventListener!=null){
                                    requestEventListener.OnKeyDownloadResult(true,"");
                                }
                            }else{
                                AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "["+"재시도요청"+"] ["+cmdID+"] ["+respCode+"] ["+ FTDriverUtil.getError(respCode)+"] ");
                                LogcatManager.ShowLogcat(Log.DEBUG, "["+"재시도요청"+"] ["+cmdID+"] ["+respCode+"] ["+ FTDriverUtil.getError(respCode)+"] ");

                                if(requestEventListener!=null){
                                    requestEventListener.OnKeyDownloadResult(false,"리더기 동작 오류 : [" + cmdID + "] ["+ respCode + "]");
                                }
                            }

                            break;
                        // With requestInitYn set, this reply only triggers ResetDevice and the
                        // response code is ignored. Otherwise "00" continues a transaction only if
                        // initApprovalCheckYn is set, and any other code clears the flag and asks
                        // the caller to retry.
                        case "BC":
                            if(requestInitYn){
                                ResetDevice();
                            }else {
                                if(respCode.equals("00")){
                                    // Forwards the reply when transCode is 41/42, or paymentType
                                    // is simplePay, zeroPay or kakaoPay, and the transaction
                                    // follow-up is armed. The flag is cleared first, so a second
                                    // BC reply does nothing.
                                    if(((requestData.optString("transCode").equals("41") || requestData.optString("transCode").equals("42")) && initApprovalCheckYn)
                                            || ((requestData.optString("paymentType").equals("simplePay") || requestData.optString("paymentType").equals("zeroPay") || requestData.optString("paymentType").equals("kakaoPay"))
                                                && initApprovalCheckYn)){
                                        initApprovalCheckYn = false;

                                        // Listeners get a copy because readResponse is handed to
                                        // Dmemset once the switch ends.
                                        byte[] tmpData = new byte[readLen];
                                        for(int j=0; j<readLen; j++){
                                            tmpData[j] = readResponse[j];
                                        }

                                        if(requestEventListener!=null){
                                            requestEventListener.OnReadData(tmpData);
                                        }
                                    }else{
                                        // Every other armed transaction continues by writing 0xC2
                                        // with the same body layout as
                                        // buildTransactionRequestBody. Without the flag, a
                                        // successful BC reply is ignored.
                                        if(initApprovalCheckYn){
                                            initApprovalCheckYn = false;
                                            byte[] packetArray = encMSRManager.MakeRequestToReader((byte)0xC2, getSeqNo(),buildTransactionRequestBody());
                                            bleClientChannel.write(packetArray);
                                        }
                                    }
                                }else{
                                    initApprovalCheckYn = false;

                                    AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "["+"재시도요청"+"] ["+cmdID+"] ["+respCode+"] ["+ FTDriverUtil.getError(respCode)+"] ");
                                    LogcatManager.ShowLogcat(Log.DEBUG, "["+"재시도요청"+"] ["+cmdID+"] ["+respCode+"] ["+ FTDriverUtil.getError(respCode)+"] ");

                                    if(requestEventListener!=null){
                                        requestEventListener.OnError("","다시 시도해주세요.");
                                    }
                                }
                            }

                            break;
                        // On "00" the fixed text fields are read: name from bytes 10-25, version
                        // from 26-41 and serial from 42-51. Name and version are trimmed; the
                        // serial is kept as read, padding included.
                        case "B0":
                            if(respCode.equals("00")){
                                for(int j=10; j<26; j++){
                                    name = name + String.format("%c", readResponse[j]);
                                }
                                name = name.trim();

                                for(int j=26; j<42; j++){
                                    version = version + String.format("%c", readResponse[j]);
                                }
                                version = version.trim();

                                for(int j=42; j<52; j++){
                                    serialNum = serialNum + String.format("%c", readResponse[j]);
                                }

                                AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "리더기에서 가져온 이름[" + name + "]");
                                AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "리더기에서 가져온 버전[" + version + "]");
                                AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "리더기에서 가져온 SN[" + serialNum + "]");
                                LogcatManager.ShowLogcat(Log.DEBUG, "리더기에서 가져온 이름[" + name + "]");
                                LogcatManager.ShowLogcat(Log.DEBUG, "리더기에서 가져온 버전[" + version + "]");
                                LogcatManager.ShowLogcat(Log.DEBUG, "리더기에서 가져온 SN[" + serialNum + "]");

                                // After StatusCheck, the serial is returned to the caller.
                                // Otherwise the tid, business number and device fields are saved
                                // to preferences before the store download starts. A later server
                                // failure erases the device fields again through the listener set
                                // in actionStoreInfoDownload.
                                if(statusCheckYn){
                                    if(requestEventListener!=null){
                                        requestEventListener.OnStatusCheck(true, serialNum);
                                    }
                                }else{
                                    SharedPrefManager.getInstance(mContext).SetString("StoreInfo", "store_tid", requestData.optString("tid"));
                                    SharedPrefManager.getInstance(mContext).SetString("StoreInfo", "store_business_number", requestData.optString("businessNumber"));
                                    SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_serial_number", serialNum);
                                    SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_name", name);
                                    SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_version", version);

                                    // Passes the whole reply to the approval manager created by
                                    // actionStoreInfoDownload, so that action must have run. A B0
                                    // reply after CheckIntegrity or SendTransaction would reach
                                    // this call with the manager of that flow.
                                    approvalManager.ApprovalProcess("storedown", readResponse);
                                }
                            }else{
                                AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "리더기 동작 오류 : [" + cmdID + "] [" + respCode + "] 다시 시도 해주세요");
                                LogcatManager.ShowLogcat(Log.DEBUG, "리더기 동작 오류 : [" + cmdID + "] [" + respCode + "] 다시 시도 해주세요");

                                if(requestEventListener!=null){
                                    if(statusCheckYn){
                                        requestEventListener.OnStatusCheck(false, "");
                                    }else{
                                        // A failure outside a status check is reported as a failed
                                        // store download, even when the reply arrives during key
                                        // download.
                                        requestEventListener.OnStoreInfoDownloadResult(false, "리더기 동작 오류\n다시 시도 해주세요");
                                    }
                                }
                            }

                            break;
                        // A successful reply passes the packet to ApprovalProcess("keydown"),
                        // whose OnKeyDownResult writes the key packet. A failure ends the key
                        // download with the text from FTDriverUtil.getError and the code.
                        case "B1":
                            if(respCode.equals("00")){
                                approvalManager.ApprovalProcess("keydown",readResponse);
                            }else{
                                AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "["+"재시도요청"+"] ["+cmdID+"] ["+respCode+"] ["+ FTDriverUtil.getError(respCode)+"] ");
                                LogcatManager.ShowLogcat(Log.DEBUG, "["+"재시도요청"+"] ["+cmdID+"] ["+respCode+"] ["+ FTDriverUtil.getError(respCode)+"] ");

                                if(requestEventListener!=null){
                                    requestEventListener.OnKeyDownloadResult(false,"["+FTDriverUtil.getError(respCode)+"] ["+respCode+"]");
                                }
                            }

                            break;
                        // Success continues the key exchange the same way as B1. Response code
                        // "10" gets its own failure message; every other code reports the generic
                        // reader error.
                        case "B2":
                            if(respCode.equals("00")){
                                AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "SERIAL B2 Resp SUCCESS = [" + respCode + "]");
                                LogcatManager.ShowLogcat(Log.DEBUG, "SERIAL B2 Resp SUCCESS = [" + respCode + "]");

                                approvalManager.ApprovalProcess("keydown",readResponse);
                            }
                            else {
                                if(respCode.equals("10")) {
                                    AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "SERIAL B2 Resp ERR = [" + respCode + "]");
                                    LogcatManager.ShowLogcat(Log.DEBUG, "SERIAL B2 Resp ERR = [" + respCode + "]");

                                    if (requestEventListener != null) {
                                        requestEventListener.OnKeyDownloadResult(false, "[리더기 공개키 오류]");
                                    }
                                }else {
                                    AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "["+"재시도요청"+"] ["+cmdID+"] ["+respCode+"] ["+ FTDriverUtil.getError(respCode)+"] ");
                                    LogcatManager.ShowLogcat(Log.DEBUG, "["+"재시도요청"+"] ["+cmdID+"] ["+respCode+"] ["+ FTDriverUtil.getError(respCode)+"] ");

                                    if (requestEventListener != null) {
                                        requestEventListener.OnKeyDownloadResult(false, "리더기 동작 오류 : [" + cmdID + "] [" + respCode + "]");
                                    }
                                }
                            }

                            break;
                        // On success the reader is sent 0xCA with "4" followed by ten spaces, and
                        // no result is reported here. Failure ends the key download with an error.
                        case "B3":
                            if(respCode.equals("00")){
                                byte[] packetArray = encMSRManager.MakeRequestToReader((byte)0xCA, getSeqNo(), "4          ");
                                bleClientChannel.write(packetArray);
                            }else{
                                AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "["+"재시도요청"+"] ["+cmdID+"] ["+respCode+"] ["+ FTDriverUtil.getError(respCode)+"] ");
                                LogcatManager.ShowLogcat(Log.DEBUG, "["+"재시도요청"+"] ["+cmdID+"] ["+respCode+"] ["+ FTDriverUtil.getError(respCode)+"] ");
                                
                                if(requestEventListener!=null){
                                    requestEventListener.OnKeyDownloadResult(false,"리더기 동작 오류 : [" + cmdID + "] ["+ respCode + "]");
                                }
                            }

                            break;
                        // Only a pending status check reacts, by reporting failure with an empty
                        // serial. Outside a status check this reply is ignored.
                        case "A0":
                            if(statusCheckYn){
                                serialNum = "";
                                if(requestEventListener!=null){
                                    requestEventListener.OnStatusCheck(false, serialNum);
                                }
                            }

                            break;

                        // On success the masked card number is copied from an offset that depends
                        // on byte 9 of the reply. When byte 9 is '2' the copy starts at 25, and
                        // three service code bytes at 43 are logged. Otherwise it starts at 23.
                        // Either way, a copy of the reply goes to OnReadData.
                        case "BE":
                            if(respCode.equals("00")){

                                if (readResponse[9] == '2') {
                                    System.arraycopy(readResponse, 25, maskedCardNo, 0, 18);

                                    AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");
                                    LogcatManager.ShowLogcat(Log.DEBUG, "Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");

                                    System.arraycopy(readResponse, 43, cardServiceCode, 0, 3);

                                    AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "Card Service Code [" + FTDriverUtil.byteArrayToHexString(cardServiceCode) + "]");
                                    LogcatManager.ShowLogcat(Log.DEBUG, "Card Service Code [" + FTDriverUtil.byteArrayToHexString(cardServiceCode) + "]");

                                    byte[] tmpData = new byte[readLen];
                                    for(int j=0; j<readLen; j++){
                                        tmpData[j] = readResponse[j];
                                    }

                                    if(requestEventListener!=null){
                                        requestEventListener.OnReadData(tmpData);
                                    }

                                } else {
                                    System.arraycopy(readResponse, 23, maskedCardNo, 0, 18);

                                    AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");
                                    LogcatManager.ShowLogcat(Log.DEBUG, "Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");

                                    byte[] tmpData = new byte[readLen];
                                    for(int j=0; j<readLen; j++){
                                        tmpData[j] = readResponse[j];
                                    }

                                    if(requestEventListener!=null){
                                        requestEventListener.OnReadData(tmpData);
                                    }
                                }
                            }else{
                                AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "["+"재시도요청"+"] ["+cmdID+"] ["+respCode+"] ["+ FTDriverUtil.getError(respCode)+"] ");
                                LogcatManager.ShowLogcat(Log.DEBUG, "["+"재시도요청"+"] ["+cmdID+"] ["+respCode+"] ["+ FTDriverUtil.getError(respCode)+"] ");

                                if(requestEventListener!=null){
                                    requestEventListener.OnError("5008","기타 오류");
                                }
                            }

                            break;
                        // The "00" handling matches BE except that, when byte 9 is '2', a service
                        // code starting with '2' or '6' is refused with ic_error instead of being
                        // forwarded. Other response codes map to distinct error codes, with a
                        // separate fallback path for "07".
                        case "D2":
                            if (respCode.equals("00")) {

                                if (readResponse[9] == '2') {
                                    System.arraycopy(readResponse, 25, maskedCardNo, 0, 18);

                                    AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");
                                    LogcatManager.ShowLogcat(Log.DEBUG, "Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");

                                    System.arraycopy(readResponse, 43, cardServiceCode, 0, 3);

                                    AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "Card Service Code [" + FTDriverUtil.byteArrayToHexString(cardServiceCode) + "]");
                                    LogcatManager.ShowLogcat(Log.DEBUG, "Card Service Code [" + FTDriverUtil.byteArrayToHexString(cardServiceCode) + "]");

                                    // Only the first of the three service code bytes decides this
                                    // branch.
                                    if (cardServiceCode[0] == '2' || cardServiceCode[0] == '6') {
                                        if(requestEventListener!=null){
                                            requestEventListener.OnError("ic_error","[IC 우선 거래 ] IC카드를 삽입 해 주세요.");
                                        }
                                    } else {
                                        byte[] tmpData = new byte[readLen];
                                        for(int j=0; j<readLen; j++){
                                            tmpData[j] = readResponse[j];
                                        }

                                        if(requestEventListener!=null){
                                            requestEventListener.OnReadData(tmpData);
                                        }
                                    }

                                } else {
                                    System.arraycopy(readResponse, 23, maskedCardNo, 0, 18);

                                    AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");
                                    LogcatManager.ShowLogcat(Log.DEBUG, "Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");

                                    byte[] tmpData = new byte[readLen];
                                    for(int j=0; j<readLen; j++){
                                        tmpData[j] = readResponse[j];
                                    }

                                    if(requestEventListener!=null){
                                        requestEventListener.OnReadData(tmpData);
                                    }
                                }

                            } else if (respCode.equals("07")) {
                                // The ConfigInfo setting fb_yn decides the reaction. "1" reports
                                // error 5019. Any other value, or a missing one, which defaults to
                                // "0", writes a 0xA5 request and then reports "fallback" to the
                                // caller.
                                AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "FALLBACK Code Return");
                                LogcatManager.ShowLogcat(Log.DEBUG, "FALLBACK Code Return");

                                if("1".equals(SharedPrefManager.getInstance(mContext).GetString("ConfigInfo", "fb_yn", "0"))){
                                    if(requestEventListener!=null){
                                        requestEventListener.OnError("5019", "IC 카드 인식 오류, 재시도 요청");
                                    }
                                }else{
                                    String issuedCardYn = "1";
                                    String discountType = "";
                                    String amount;
                                    String inputDateTime = "";

                                    // Unlike buildTransactionRequestBody, only S0 and 41 give type
                                    // "1" here. All other codes, including 10, Z0 and M0, give
                                    // "2".
                                    if (requestData.optString("transCode").equals("S0") || requestData.optString("transCode").equals("41")) {
                                        issuedCardYn = "1";
                                    } else {
                                        issuedCardYn = "2";
                                    }

                                    discountType = "0";

                                    amount = String.format("%09d", requestData.optLong("totalAmount"));

                                    inputDateTime = requestData.optString("requestDateTime");

                                    // The layout is "01", type, discount "0", a nine-digit amount,
                                    // the request time and ten spaces. For example, a totalAmount
                                    // of 5000 yields "000005000" in the amount field.
                                    String inputBody = "01" + issuedCardYn + discountType + amount + inputDateTime + "          ";

                                    byte[] packetArray = encMSRManager.MakeRequestToReader((byte)0xA5, getSeqNo(), inputBody);
                                    bleClientChannel.write(packetArray);

                                    AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "SERIAL SEND byte [" + packetArray.length + "]");
                                    LogcatManager.ShowLogcat(Log.DEBUG, "SERIAL SEND byte [" + packetArray.length + "]" + "[" + FTDriverUtil.byteArrayToHexString(packetArray) + "]");

                                    if(requestEventListener!=null){
                                        requestEventListener.OnError("fallback","[IC 카드 오류] IC 카드를 제거 후 리더기에 읽혀 주세요.");
                                    }
                                }
                            } else if (respCode.equals("06")) {
                                AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "["+"재시도요청"+"] ["+cmdID+"] ["+respCode+"] ["+ FTDriverUtil.getError(respCode)+"] ");
                                LogcatManager.ShowLogcat(Log.DEBUG, "["+"재시도요청"+"] ["+cmdID+"] ["+respCode+"] ["+ FTDriverUtil.getError(respCode)+"] ");

                                if(requestEventListener!=null){
                                    requestEventListener.OnError("5003","IC 카드 인식불가");
                                }

                            } else if (respCode.equals("14")) {   //카드 분리
                                AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "["+"재시도요청"+"] ["+cmdID+"] ["+respCode+"] ["+ FTDriverUtil.getError(respCode)+"] ");
                                LogcatManager.ShowLogcat(Log.DEBUG, "["+"재시도요청"+"] ["+cmdID+"] ["+respCode+"] ["+ FTDriverUtil.getError(respCode)+"] ");

                                if(requestEventListener!=null){
                                    requestEventListener.OnError("5002","IC카드 강제로 분리 됨");
                                }

                            } else if (respCode.equals("08")) { //카드 삽입
                                AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "["+"재시도요청"+"] ["+cmdID+"] ["+respCode+"] ["+ FTDriverUtil.getError(respCode)+"] ");
                                LogcatManager.ShowLogcat(Log.DEBUG, "["+"재시도요청"+"] ["+cmdID+"] ["+respCode+"] ["+ FTDriverUtil.getError(respCode)+"] ");

                                if(requestEventListener!=null){
                                    requestEventListener.OnError("5004","IC 카드 삽입 되어 있음");
                                }

                            } else if (respCode.equals("09")) {
                                AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "["+"재시도요청"+"] ["+cmdID+"] ["+respCode+"] ["+ FTDriverUtil.getError(respCode)+"] ");
                                LogcatManager.ShowLogcat(Log.DEBUG, "["+"재시도요청"+"] ["+cmdID+"] ["+respCode+"] ["+ FTDriverUtil.getError(respCode)+"] ");

                                if(requestEventListener!=null){
                                    requestEventListener.OnError("5005","상황에 맞지 않는 요청 ");
                                }

                            } else {
                                AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "["+"재시도요청"+"] ["+cmdID+"] ["+respCode+"] ["+ FTDriverUtil.getError(respCode)+"] ");
                                LogcatManager.ShowLogcat(Log.DEBUG, "["+"재시도요청"+"] ["+cmdID+"] ["+respCode+"] ["+ FTDriverUtil.getError(respCode)+"] ");

                                if(requestEventListener!=null){
                                    requestEventListener.OnError("5008","기타 오류");
                                }
                            }
                            break;
                        // Only "00" with byte 9 equal to '2' copies the card data and forwards the
                        // reply. "00" with any other byte 9 sends nothing to the caller. Code "09"
                        // and every other code report errors.
                        case "B5":
                            if (respCode.equals("00")) {

                                if (readResponse[9] == '2') {
                                    System.arraycopy(readResponse, 25, maskedCardNo, 0, 18);

                                    AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");
                                    LogcatManager.ShowLogcat(Log.DEBUG, "Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");

                                    System.arraycopy(readResponse, 43, cardServiceCode, 0, 3);

                                    AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "Card Service Code [" + FTDriverUtil.byteArrayToHexString(cardServiceCode) + "]");
                                    LogcatManager.ShowLogcat(Log.DEBUG, "Card Service Code [" + FTDriverUtil.byteArrayToHexString(cardServiceCode) + "]");

                                    byte[] tmpData = new byte[readLen];
                                    for(int j=0; j<readLen; j++){
                                        tmpData[j] = readResponse[j];
                                    }

                                    if(requestEventListener!=null){
                                        requestEventListener.OnReadData(tmpData);
                                    }
                                }
                            } else if (respCode.equals("09")) {
                                AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "IC 카드 삽입됨");
                                LogcatManager.ShowLogcat(Log.DEBUG, "[동작 오류] 다른 카드로 결제 진행해 주세요.");

                                if(requestEventListener!=null){
                                    requestEventListener.OnError("5005","상황에 맞지 않는 요청 ");
                                }

                            } else {
                                AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "["+"재시도요청"+"] ["+cmdID+"] ["+respCode+"] ["+ FTDriverUtil.getError(respCode)+"] ");
                                LogcatManager.ShowLogcat(Log.DEBUG, "["+"재시도요청"+"] ["+cmdID+"] ["+respCode+"] ["+ FTDriverUtil.getError(respCode)+"] ");

                                if(requestEventListener!=null){
                                    requestEventListener.OnError("5008","기타 오류");
                                }
                            }

                            break;
                        // Reports the integrity check result, with "00" as the only passing code.
                        case "B7":
                            if(respCode.equals("00")){
                                AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "무결성 검사 성공");
                                LogcatManager.ShowLogcat(Log.DEBUG, "무결성 검사 성공");

                                if(requestEventListener!=null){
                                    requestEventListener.OnIntegrityResult(true);
                                }
                            }
                            else {
                                AppLogManager.LogWrite(mContext, String.valueOf(getClass()), "무결성 검사 오류");
                                LogcatManager.ShowLogcat(Log.DEBUG, "무결성 검사 오류");

                                if(requestEventListener!=null){
                                    requestEventListener.OnIntegrityResult(false);
                                }
                            }

                            break;

                        default:
                            break;
                    }

                    // Runs after every handled case, so nothing read from the reply should be kept
                    // by reference past this point. Branches that need the data afterwards pass
                    // copies.
                    FTDriverUtil.Dmemset(readResponse);
                    FTDriverUtil.Dmemset(readBuff);
                    return;
                }
            }
        }catch (Exception ex){
            // Any parse or handling failure cancels a pending transaction follow-up. The generic
            // error is not sent while a reset is in progress, so a malformed reply to the reset
            // packet is silent.
            initApprovalCheckYn = false;
            AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), ex.getMessage());
            LogcatManager.ShowLogcat(Log.ERROR, ex.getMessage());

            if(requestEventListener!=null){
                if(!requestInitYn) {
                    requestEventListener.OnError("error", "기타 오류");
                }
            }
        }
    }

    /**
     * Builds the request body from requestData: "01", a type digit, discount "0", totalAmount
     * formatted as nine zero-padded digits, requestDateTime, and ten spaces. For example,
     * transCode "S0" with totalAmount 12000 gives "0110000012000" followed by the time and the
     * spaces.
     */
    private String buildTransactionRequestBody() {
        // Eight listed transCodes give type "1". Any other code, including a missing transCode,
        // which optString returns as an empty string, gives "2".
        String transactionType = requestData.optString("transCode").equals("S0")
                || requestData.optString("transCode").equals("41")
                || requestData.optString("transCode").equals("10")
                || requestData.optString("transCode").equals("Z0")
                || requestData.optString("transCode").equals("B0")
                || requestData.optString("transCode").equals("BC")
                || requestData.optString("transCode").equals("BA")
                || requestData.optString("transCode").equals("M0")
                ? "1"
                : "2";
        String discountCode = "0";
        // optLong gives 0 for a missing amount, producing "000000000". %09d pads but never
        // truncates, so an amount above 999999999 makes the field longer than nine characters.
        String amount = String.format("%09d", requestData.optLong("totalAmount"));
        String requestDateTime = requestData.optString("requestDateTime");

        return "01" + transactionType + discountCode + amount + requestDateTime + "          ";
    }

    /**
     * Releases the channel and drops the reference. Methods that use bleClientChannel must not be
     * called on this instance afterwards.
     */
    public void release() {
        initApprovalCheckYn = false;

        if(bleClientChannel!=null){
            bleClientChannel.release();
            bleClientChannel = null;
        }
    }

    /**
     * These request methods have empty bodies, so calling them on this reader has no effect and
     * produces no callback.
     */
    public void BarcodeRequest(JSONObject requestData){}
    public void ReceiptPrint(byte[] printData){}
    public void ReceiptPrint(KovanReceiptVo receiptVo, boolean isUnionPay, boolean isNoPaperReceipt, boolean isPaxDevice){}
    public void SignPadRequest(String title, String amountStr){}
    public void SignPadRequestCancel(boolean isCancelAll){}
    public void SignPadRequestComplete(){}
    public void SetSignPinRequest(JSONObject cmdSet){}
    public void sendPinBlock(String pinData){}
    public void sendSelectedAID(int appIndex){}
}
