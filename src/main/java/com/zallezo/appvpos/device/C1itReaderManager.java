/*
 * Drives a Bluetooth card reader through a shared SDK singleton for one
 * ReaderRequestEventListener, covering status checks, integrity checks, store and key download,
 * card transactions and receipt printing. Each public request records a name in connectedAction,
 * sets a ten-second connect deadline, shows a progress dialog and starts a thread running
 * connectRunnable. That thread waits for the SDK's connected flag and then posts callAction, which
 * runs the matching private action method. Action methods arm receiveTimer and send one SDK
 * command with resDataListener, whose replies are parsed by command ID in OnReceiveData. Download
 * and approval work goes to a fresh ApprovalManager built from the shared requestData.
 */
package com.zallezo.appvpos.device;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.solvero.lib.POSHelper;
import com.talrivel.blelib.BleInterface;
import com.solvero.lib.ble.bleDevice;
import com.zallezo.appvpos.common.AppLogManager;
import com.zallezo.appvpos.common.ApprovalManager;
import com.zallezo.appvpos.common.ApprovalResult;
import com.zallezo.appvpos.common.LogcatManager;
import com.zallezo.appvpos.common.ProgressView;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.device.ble.C1itSdkManager;
import com.zallezo.appvpos.device.usbreader.usbmodule.EncMSRManager;
import com.zallezo.appvpos.device.usbreader.usbmodule.FTDriverUtil;
import com.zallezo.appvpos.listener.ApprovalEventListener;
import com.zallezo.appvpos.listener.C1itResDataListener;
import com.zallezo.appvpos.listener.ReaderDeviceSearchEventListener;
import com.zallezo.appvpos.listener.ReaderReceiveEventListener;
import com.zallezo.appvpos.listener.ReaderRequestEventListener;
import com.zallezo.appvpos.printerformat.KovanPrintDefine;
import com.zallezo.appvpos.printerformat.KovanPrintUtils;
import com.zallezo.appvpos.printerformat.KovanReceiptVo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reader packets arrive through OnReceiveData and errors through OnError, both from
 * ReaderReceiveEventListener; the rest of the class carries the DeviceManager request methods.
 */
public class C1itReaderManager extends DeviceManager implements ReaderReceiveEventListener
{
    private Context mContext = null;
    private EncMSRManager encMSRManager = null;

    private String deviceName = "";
    private String serialNumber = "";

    /**
     * Created lazily by showProgress(true) and set back to null on hide, so each show after a hide
     * builds a new ProgressView rather than reusing the old one.
     */
    private ProgressView loadProgressView = null;
    /**
     * Name of the action that callAction runs once the reader connects. OnReceiveData also reads
     * it to decide whether a B0 device-info reply belongs to a store download or a key download.
     */
    private String  connectedAction = "";

    private ReaderRequestEventListener      requestEventListener = null;
    private ApprovalManager                 approvalManager = null;

    /**
     * Error path of ReaderReceiveEventListener: the code and message are passed on unchanged to
     * the request listener, and dropped when no listener is set.
     */
    @Override
    public void OnError(String Code, String strMsg)
    {
        if (requestEventListener != null)
        {
            requestEventListener.OnError(Code, strMsg);
        }
    }

    /**
     * Connect wait window in milliseconds. Each request adds it to the current time, so
     * connectRunnable gives up 10000 ms, ten seconds, after the request started.
     */
    private final  int              connectCheckCount = 10000;
    /**
     * Absolute deadline read by connectRunnable on its worker thread. Each public request writes
     * it just before starting that thread, so the thread always sees the deadline of its own
     * request.
     */
    private long                    connectCheckExpireTime = 0;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this manager, so
     * connect results and callAction run on that thread.
     */
    private Handler mHandler = new Handler();

    // Waits on a worker thread until the reader is connected or the connect window expires
    private Runnable connectRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Polls without pausing. The loop ends only at one of the two breaks below, and each
            // break comes after posting exactly one result to mHandler.
            for (; ; ) {
                long time = System.currentTimeMillis();

                // The deadline is checked before the connected flag, so when both hold on the same
                // pass the request is reported as a timeout and callAction does not run.
                if (time >= connectCheckExpireTime) {
                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "BLE CONNECT TIMEOUT");

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            // The dialog shown by the public request is hidden before
                            // device_timeout is reported, so it does not stay on screen over the
                            // error.
                            showProgress(false);

                            if(requestEventListener!=null)
                            {
                                requestEventListener.OnError("device_timeout", "리더기 연결 실패");
                            }
                        }
                    });

                    break;
                }

                // IsReaderConnectedYn is a static flag on the SDK manager. This runnable only
                // reads it and starts no connection itself, so a reader that is not already
                // connecting always ends in a timeout.
                if (C1itSdkManager.IsReaderConnectedYn) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showProgress(false);

                            // Runs on mHandler's thread, so the action methods, their timers and
                            // their SDK calls start from there and not from the polling thread.
                            callAction();
                        }
                    });

                    break;
                }
            }
        }
    };

    /**
     * Shows or hides the shared progress dialog. Showing twice is harmless because a view that is
     * already visible is left as it is, and hiding when nothing exists does nothing.
     */
    private void showProgress(boolean bShow)
    {
        if(bShow)
        {
            if (loadProgressView == null) {
                loadProgressView = new ProgressView(mContext);
            }

            if (!loadProgressView.isShowing()) {
                loadProgressView.show();
            }
        }
        else
        {
            if (loadProgressView != null) {
                if (loadProgressView.isShowing()) {
                    loadProgressView.Unload();
                }
                // Dropping the reference means the next show creates a fresh ProgressView.
                loadProgressView = null;
            }
        }
    }

    /**
     * Only one request listener is kept, and a new call replaces the previous one. Passing null
     * silences every callback, because each call site checks for null first.
     */
    @Override
    public void SetReaderRequestEventListener(ReaderRequestEventListener listener)
    {
        requestEventListener = listener;
    }

    /**
     * Receive timeout in milliseconds used by every receiveTimer. The 30000 here is always
     * replaced in both constructors by the stored reader_timeout setting.
     */
    private     int                         requestTimeout = 1000*30;
    /**
     * One-shot timer for the outstanding reader command. Each action cancels and replaces it, any
     * reply reaching OnReceiveData cancels it, and if it fires first the listener gets
     * device_timeout on the main looper.
     */
    private     Timer                       receiveTimer = new Timer();
    /**
     * Scan results built up by GetDeviceList, one object per distinct name and address pair, and
     * delivered to the search listener when the scan finishes.
     */
    private     JSONArray                   deviceListArray = new JSONArray();
    /**
     * True only for a status check. It tells OnReceiveData to answer a B0 reply with OnStatusCheck
     * instead of store or key download processing; the store and key download actions set it back
     * to false.
     */
    private     boolean                     statusCheckYn = false;

    /**
     * Set to true when the reader is reset by DisconnectDevice, RequestCancel or a key download
     * error, and back to false by the status, integrity, download and transaction requests. While
     * it is true, OnReceiveData reports no generic error for packets it fails to parse.
     */
    private     boolean                     requestInitYn = false;
    private     boolean                     initApprovalCheckYn = false;

    /**
     * Request JSON shared by the download and transaction flows. The later approval calls and
     * OnReceiveData read and modify this same object rather than a copy.
     */
    private     JSONObject                  requestData = null;
    private     ReaderDeviceSearchEventListener deviceSearchEventListener = null;

    /**
     * Timestamp saved when the B1 key step is sent, in yyyyMMddHHmmss form, and reused unchanged
     * to build the B2 key-using message.
     */
    private     String                      requestDateTime = "";
    /**
     * Copy of the card data given to ApprovalSearchRequest, kept so ApprovalRequestBySearch can
     * run the approval with it later.
     */
    private     byte[]                      searchByteData = null;
    /**
     * 18-byte masked card number. SendTransaction allocates it, a successful B3 reply fills it,
     * and it is passed to ApprovalManager before each approval call.
     */
    private     byte[]                      maskedCardNo;

    /**
     * Receipt model for the formatted print flow. It is reused for every copy, and only its user
     * type changes between copies.
     */
    private     KovanReceiptVo              printVo = null;

    /**
     * Pending copy names, in print order. actionReceiptPrintSign prints the head entry and removes
     * it only after the reader confirms that copy.
     */
    private     List<String>                printList = new ArrayList<>();
    /**
     * Raw bytes given to ReceiptPrint(byte[]) and wrapped into a reader packet by
     * actionReceiptPrint.
     */
    private     byte[]                      receiptPrintData = null;

    /**
     * Builds a manager without a device search listener, so GetDeviceList scan results have
     * nowhere to go from an instance made this way.
     */
    public C1itReaderManager(Context context)
    {
        mContext = context;
        encMSRManager = new EncMSRManager();
        encMSRManager.SetTypeOfSR(false);

        // The timeout setting is stored as seconds: the default "20" becomes 20 * 1000 = 20000 ms.
        // A stored value that is not an integer makes Integer.parseInt throw, and the constructor
        // fails.
        String readerTimeout = SharedPrefManager.getInstance(mContext).GetString("ConfigInfo", "reader_timeout", "20");

        requestTimeout = Integer.parseInt(readerTimeout)*1000;

        Log.d("VPOS-D", "Reader Timeout Set=[" + requestTimeout + "]");
    }

    /**
     * Listener handed to every SDK command except printing. Both callbacks are re-posted to the
     * main looper, so OnReceiveData and the error callbacks to the request listener run on the
     * main thread.
     */
    private C1itResDataListener resDataListener = new C1itResDataListener()
    {
        @Override
        public void OnResult(byte[] Data)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    OnReceiveData(Data);
                }
            });

        }

        @Override
        public void OnError(String Code, String strMsg)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    if(requestEventListener!=null)
                    {
                        requestEventListener.OnError(Code, strMsg);
                    }
                }
            });
        }

    };

    /**
     * Same setup as the one-argument constructor, plus the listener that receives the
     * GetDeviceList scan results.
     */
    public C1itReaderManager(Context context, ReaderDeviceSearchEventListener searchEventListener)
    {
        mContext = context;

        deviceSearchEventListener = searchEventListener;

        encMSRManager = new EncMSRManager();
        encMSRManager.SetTypeOfSR(false);

        String readerTimeout = SharedPrefManager.getInstance(mContext).GetString("ConfigInfo", "reader_timeout", "20");

        requestTimeout = Integer.parseInt(readerTimeout)*1000;

        Log.d("VPOS-D", "Reader Timeout Set=[" + requestTimeout + "]");
    }

    /**
     * Starts a Bluetooth LE scan and returns at once with a new, empty array. The real list
     * arrives later through deviceSearchEventListener.OnResult when the scan finishes.
     */
    @Override
    public JSONArray GetDeviceList()
    {
        JSONArray   resultData = new JSONArray();

        BleInterface.ResultLinstener resultLinstener = new BleInterface.ResultLinstener() {
            @Override
            public void ConnectionResultLinstener(int nConnectionState)
            {

            }

            @Override
            public void MessageResultLinstener(byte[] Data)
            {

            }
        };

        // A separate bleDevice is made for the scan alone. Its connection and message callbacks
        // above are left empty because only scan results are used.
        bleDevice bleDevice = new bleDevice(mContext.getApplicationContext(), resultLinstener);
        bleDevice.setBleModelType(20);
        bleDevice.VAN_CODE(4002);

        // Replaced rather than cleared, so a list handed to an earlier search listener is not
        // changed by this scan.
        deviceListArray = null;
        deviceListArray = new JSONArray();

        bleDevice.setOnScanListener(new BleInterface.ScanResultLinstener() {
            @Override
            public void onResult(int responseCode, BluetoothDevice device, int rssi, String scanRecord)
            {
                String deviceName = "";

                String deviceAddr = "";
                boolean hasPermission = false;

                // From Android 12 (API level S), reading a device's name needs BLUETOOTH_CONNECT.
                // Without that permission every scan result is dropped here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                {
                    if (ActivityCompat.checkSelfPermission(mContext,
                            Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                    {
                        return;
                    }
                }

                // Devices that advertise no name are skipped, which also keeps the contains check
                // below from running on null.
                if(device.getName() == null) {
                    return;
                }

                deviceName = device.getName();

                // Only devices whose name contains the filter text are listed; every other nearby
                // device is ignored.
                if(deviceName.contains("KOV")==false){
                    return;
                }

                deviceAddr = device.getAddress();

                boolean result = true;

                // Linear duplicate check: a scan reports the same device many times, and an entry
                // is added only when no existing one has both the same name and the same address.
                for(int jp=0; jp<deviceListArray.length(); jp++)
                {
                    JSONObject deviceObj = deviceListArray.optJSONObject(jp);

                    if(deviceObj.optString("device_name").equals(deviceName)==true
                            && deviceObj.optString("serial_number").equals(deviceAddr)==true)
                    {
                        result = false;
                        break;
                    }
                }

                if(result==true)
                {
                    try {
                        JSONObject recoveryData = new JSONObject();

                        recoveryData.put("device_name", deviceName);
                        // The Bluetooth address is stored under serial_number, and ConnectDevice
                        // later receives it back as its serialNumber argument.
                        recoveryData.put("serial_number", deviceAddr);

                        // checkPair sets the hasPermission flag that the search listener sees for
                        // this address.
                        hasPermission = checkPair(deviceAddr);

                        recoveryData.put("hasPermission", hasPermission);

                        deviceListArray.put(recoveryData);
                    }
                    catch (Exception e)
                    {

                    }
                }
            }

            @Override
            public void onScanFinished()
            {
                // The dialog shown before scanLeDevice is hidden here, when the scan completes,
                // and not when GetDeviceList returns.
                showProgress(false);

                if(deviceSearchEventListener!=null)
                {
                    deviceSearchEventListener.OnResult(deviceListArray);
                }
            }
        });

        showProgress(true);

        bleDevice.scanLeDevice(true);

        return resultData;
    }

    /**
     * Connects through the SDK singleton only when checkPair accepts the address; otherwise it
     * returns false without trying. On the connecting path the result is whatever the SDK's
     * ConnectDevice returns.
     */
    @Override
    public boolean ConnectDevice(String deviceName, String serialNumber)
    {
        boolean result = false;

        if(checkPair(serialNumber)==true)
        {
            result = C1itSdkManager.getInstance(mContext.getApplicationContext()).ConnectDevice(deviceName, serialNumber);
        }

        return result;
    }

    /**
     * Stops any pending receive timeout. If the reader is connected, it marks a reset in progress
     * and resets the reader.
     */
    @Override
    public void DisconnectDevice()
    {
        if(receiveTimer!=null)
        {
            receiveTimer.cancel();
            receiveTimer = null;
        }

        if(C1itSdkManager.IsReaderConnectedYn==true)
        {
            // Set before DeviceReset, so any packet that fails to parse in OnReceiveData after the
            // reset is not reported as a generic error.
            requestInitYn = true;
            initApprovalCheckYn = false;

            C1itSdkManager.getInstance(mContext.getApplicationContext()).DeviceReset();
        }
    }

    /**
     * Maps connectedAction to its action method. Any other value, including the empty initial one,
     * does nothing, and the progress dialog has already been hidden by then.
     */
    private void callAction()
    {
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
            case "ReceiptPrint":
                actionReceiptPrint();

                break;
            case "ReceiptPrintSign":
                actionReceiptPrintSign();

                break;

            default:
                break;
        }
    }

    /**
     * Every public request follows this pattern: name the action, set the deadline, show progress,
     * then start the wait thread. The fields are written before Thread.start, which makes them
     * visible to the new thread.
     */
    @Override
    public void StatusCheck()
    {
        connectedAction = "StatusCheck";
        connectCheckExpireTime = System.currentTimeMillis() + connectCheckCount;

        showProgress(true);

        Thread connectThread = new Thread(connectRunnable);
        connectThread.start();
    }

    /**
     * Asks the reader for device info. The B0 reply is turned into OnStatusCheck with the reader's
     * serial number because statusCheckYn is set first.
     */
    private void actionStatusCheck()
    {
        statusCheckYn = true;
        requestInitYn = false;

        if(receiveTimer != null)
        {
            receiveTimer.cancel();
            receiveTimer = null;
        }

        receiveTimer = new Timer();
        // If no reply arrives within requestTimeout, the task clears the timer and posts
        // device_timeout to the listener on the main looper. Any exception the listener throws
        // here is swallowed.
        receiveTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                receiveTimer.cancel();
                receiveTimer = null;

                if(requestEventListener!=null)
                {
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try {
                                requestEventListener.OnError("device_timeout", "리더기 데이터 수신 타임아웃");
                            }
                            catch (Exception e)
                            {

                            }
                        }
                    });
                }
            }
        }, requestTimeout);

        // The command is sent after the timer is armed, so even an immediate reply finds a timer
        // to cancel in OnReceiveData.
        C1itSdkManager.getInstance(mContext.getApplicationContext()).DeviceInfo(resDataListener);
    }

    @Override
    public void CheckIntegrity()
    {
        connectedAction = "CheckIntegrity";
        connectCheckExpireTime = System.currentTimeMillis() + connectCheckCount;

        showProgress(true);

        Thread connectThread = new Thread(connectRunnable);
        connectThread.start();
    }

    /**
     * Runs the reader's integrity check. The reader answers with command B5, whose status
     * character decides OnIntegrityResult.
     */
    private void actionCheckIntegrity()
    {
        requestInitYn = false;

        // encMSRManager is called with command byte 0xA5 and empty data before the SDK's
        // DeviceVerify is sent.
        encMSRManager.MakeRequestToReaderByC1it((byte) 0xA5, "");

        if(receiveTimer != null)
        {
            receiveTimer.cancel();
            receiveTimer = null;
        }

        receiveTimer = new Timer();
        receiveTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                receiveTimer.cancel();
                receiveTimer = null;

                if(requestEventListener!=null)
                {
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            requestEventListener.OnError("device_timeout", "리더기 데이터 수신 타임아웃");
                        }
                    });
                }
            }
        }, requestTimeout);

        C1itSdkManager.getInstance(mContext.getApplicationContext()).DeviceVerify(resDataListener);
    }

    /**
     * Validates before any connection attempt. A null object gives param_error, and an empty or
     * missing tid or businessNumber gives its own error and stops without showing progress, since
     * optString returns an empty string for an absent key.
     */
    @Override
    public void StoreInfoDownload(JSONObject jsonObject)
    {
        requestData = jsonObject;

        if(requestData==null)
        {
            if(requestEventListener!=null)
            {
                requestEventListener.OnError("param_error","요청데이터 오류");
            }
        }
        else
        {
            String tid = requestData.optString("tid");
            String businessNumber = requestData.optString("businessNumber");

            if(tid.length()==0)
            {
                if(requestEventListener!=null)
                {
                    requestEventListener.OnError("tid_error","TID 오류");
                }

                return;
            }

            if(businessNumber.length()==0)
            {
                if(requestEventListener!=null)
                {
                    requestEventListener.OnError("business_error","사업자번호 오류");
                }

                return;
            }

            connectedAction = "StoreInfoDownload";
            connectCheckExpireTime = System.currentTimeMillis() + connectCheckCount;

            showProgress(true);

            Thread connectThread = new Thread(connectRunnable);
            connectThread.start();
        }
    }

    /**
     * Store download starts by reading device info. The B0 reply saves tid, business number and
     * the reader's serial number, name and version in preferences, then hands the packet to
     * ApprovalManager for the storedown step.
     */
    private void actionStoreInfoDownload()
    {
        statusCheckYn = false;
        requestInitYn = false;

        // A new ApprovalManager is made for each request, so the listener below belongs only to
        // this store download.
        approvalManager = new ApprovalManager(mContext, requestData, encMSRManager);
        approvalManager.SetApprovalEventListener(new ApprovalEventListener()
        {
            @Override
            public void OnApprovalResult(ApprovalResult approvalResult)
            {

            }

            @Override
            public void OnApprovalSearchResult(String jsonStr)
            {

            }

            @Override
            public void OnApprovalMpmResult(ApprovalResult approvalResult)
            {

            }

            // An error, like a failed store download below, clears the saved device serial number,
            // name and version that OnReceiveData wrote when the B0 reply arrived.
            @Override
            public void OnError(String strMsg)
            {
                approvalManager.InitMemory();

                SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_serial_number", "");
                SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_name", "");
                SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_version", "");

                if(requestEventListener!=null)
                {
                    requestEventListener.OnStoreInfoDownloadResult(false, strMsg);
                }
            }

            @Override
            public void OnKeyDownResult(boolean bResult, String msgCode, String msgData, String Dummy)
            {

            }

            @Override
            public void OnStoreDownResult(boolean bResult, String strMsg)
            {
                // InitMemory is called on every outcome before the listener is told.
                approvalManager.InitMemory();

                if(bResult==false)
                {
                    SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_serial_number", "");
                    SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_name", "");
                    SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_version", "");
                }

                if(requestEventListener!=null)
                {
                    requestEventListener.OnStoreInfoDownloadResult(bResult, strMsg);
                }
            }
        });

        if(receiveTimer != null)
        {
            receiveTimer.cancel();
            receiveTimer = null;
        }

        receiveTimer = new Timer();
        receiveTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                receiveTimer.cancel();
                receiveTimer = null;

                if(requestEventListener!=null)
                {
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            requestEventListener.OnError("device_timeout", "리더기 데이터 수신 타임아웃");
                        }
                    });
                }
            }
        }, requestTimeout);

        C1itSdkManager.getInstance(mContext.getApplicationContext()).DeviceInfo(resDataListener);
    }

    @Override
    public void KeyDownload(JSONObject jsonObject)
    {
        // Same validation as StoreInfoDownload: null, empty tid or empty businessNumber each end
        // the request before any connection attempt.
        requestData = jsonObject;

        if(requestData==null)
        {
            if(requestEventListener!=null)
            {
                requestEventListener.OnError("param_error","요청데이터 오류");
            }
        }
        else
        {
            String tid = requestData.optString("tid");
            String businessNumber = requestData.optString("businessNumber");

            if(tid.length()==0)
            {
                if(requestEventListener!=null)
                {
                    requestEventListener.OnError("tid_error","TID 오류");
                }

                return;
            }

            if(businessNumber.length()==0)
            {
                if(requestEventListener!=null)
                {
                    requestEventListener.OnError("business_error","사업자번호 오류");
                }

                return;
            }

            connectedAction = "KeyDownload";
            connectCheckExpireTime = System.currentTimeMillis() + connectCheckCount;

            showProgress(true);

            Thread connectThread = new Thread(connectRunnable);
            connectThread.start();
        }
    }

    /**
     * Copy of the B0 device-info packet from the key download. It is passed again with the B1
     * reply and handed to Dmemset if the key download fails.
     */
    private byte[]      readerStatusInfo = null;

    /**
     * Key download runs in steps. DeviceInfo gives B0, which ApprovalManager turns into
     * OnKeyDownResult with code B1; the reader's B1 reply goes back to ApprovalManager, which
     * answers with code B2; the reader's B2 reply ends the flow with OnKeyDownloadResult.
     */
    private void actionKeyDownload()
    {
        statusCheckYn = false;
        requestInitYn = false;

        approvalManager = new ApprovalManager(mContext, requestData, encMSRManager);
        approvalManager.SetApprovalEventListener(new ApprovalEventListener()
        {
            @Override
            public void OnApprovalResult(ApprovalResult approvalResult)
            {

            }

            @Override
            public void OnApprovalSearchResult(String jsonStr)
            {

            }

            @Override
            public void OnApprovalMpmResult(ApprovalResult approvalResult)
            {

            }

            @Override
            public void OnError(String strMsg)
            {
                // A failed key download resets the reader, with requestInitYn set first so parse
                // failures after the reset stay silent, and only then reports failure.
                approvalManager.InitMemory();

                if (readerStatusInfo != null)
                {
                    FTDriverUtil.Dmemset(readerStatusInfo);
                }

                requestInitYn = true;
                initApprovalCheckYn = false;

                C1itSdkManager.getInstance(mContext.getApplicationContext()).DeviceReset();

                if(requestEventListener!=null)
                {
                    requestEventListener.OnKeyDownloadResult(false, strMsg);
                }
            }

            @Override
            public void OnKeyDownResult(boolean bResult, String msgCode, String msgData, String Dummy)
            {
                approvalManager.InitMemory();

                if(bResult==true)
                {
                    // B1 must come before B2 because the B2 branch reuses the requestDateTime
                    // saved here.
                    if(msgCode.equals("B1"))
                    {
                        SimpleDateFormat curDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

                        Calendar cal = Calendar.getInstance();
                        Date date = cal.getTime();
                        requestDateTime = curDateFormat.format(date);

                        // msgData is split at fixed offsets after a three-character prefix: key1
                        // and key2 are 44 characters each (3 to 47 and 47 to 91), and key3 is the
                        // rest. A msgData shorter than 91 characters makes substring throw.
                        String key1 = msgData.substring(3, 47);
                        String key2 = msgData.substring(47, 91);
                        String key3 = msgData.substring(91);

                        C1itSdkManager.getInstance(mContext.getApplicationContext()).DeviceKeySync(requestDateTime, key1, key2, key3, resDataListener);
                    }
                    else if(msgCode.equals("B2"))
                    {
                        // kvc1 is the four characters at 3 to 7, kvc3 the last 12, and kvc2
                        // everything between. For a 30-character msgData, kvc2 is substring(7,
                        // 18), 11 characters.
                        String kvc1 = msgData.substring(3, 7);
                        String kvc2 = msgData.substring(7, msgData.length()-12);
                        String kvc3 = msgData.substring(msgData.length()-12);

                        // Prefixed with the same 14-character timestamp that was sent with
                        // DeviceKeySync.
                        String transData = requestDateTime + kvc1 + kvc2 + kvc3;

                        C1itSdkManager.getInstance(mContext.getApplicationContext()).DeviceKeyUsing(transData, resDataListener);
                    }
                }
            }

            @Override
            public void OnStoreDownResult(boolean bResult, String strMsg)
            {

            }
        });

        if(receiveTimer != null)
        {
            receiveTimer.cancel();
            receiveTimer = null;
        }

        receiveTimer = new Timer();
        receiveTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                receiveTimer.cancel();
                receiveTimer = null;

                if(requestEventListener!=null)
                {
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            requestEventListener.OnError("device_timeout", "리더기 데이터 수신 타임아웃");
                        }
                    });
                }
            }
        }, requestTimeout);

        C1itSdkManager.getInstance(mContext.getApplicationContext()).DeviceInfo(resDataListener);
    }

    @Override
    public void SendTransaction(JSONObject jsonObject)
    {
        // Fills defaults for the optional fields and builds the ApprovalManager for the approval.
        // It then either answers at once without the reader or waits for the reader like the other
        // actions.
        requestData = jsonObject;

        if(requestData==null)
        {
            if(requestEventListener!=null)
            {
                requestEventListener.OnError("param_error","요청데이터 오류");
            }
        }
        else {
            try {
                // requestType starts as approval here. ApprovalSearchRequest later switches it to
                // search, and the other approval calls set it back.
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
            }
            catch (Exception e){

            }

            requestInitYn = false;

            // Allocated fresh for each transaction, so a successful B3 reply has an 18-byte target
            // for the masked number.
            maskedCardNo = new byte[18];

            approvalManager = new ApprovalManager(mContext, requestData, encMSRManager);
            approvalManager.SetApprovalEventListener(new ApprovalEventListener() {
                @Override
                public void OnApprovalResult(ApprovalResult approvalResult) {
                    approvalManager.InitMemory();

                    if (requestEventListener != null) {
                        requestEventListener.OnApprovalResult(requestData, approvalResult);
                    }
                }

                @Override
                public void OnApprovalSearchResult(String jsonStr) {
                    if (requestEventListener != null) {
                        requestEventListener.OnApprovalSearchResult(jsonStr);
                    }
                }

                @Override
                public void OnApprovalMpmResult(ApprovalResult approvalResult) {
                    approvalManager.InitMemory();

                    if (requestEventListener != null) {
                        requestEventListener.OnMpmResult(requestData, approvalResult);
                    }
                }

                @Override
                public void OnError(String strMsg) {
                    approvalManager.InitMemory();

                    if (requestEventListener != null) {
                        requestEventListener.OnError("approval_error", strMsg);
                    }
                }

                @Override
                public void OnKeyDownResult(boolean bResult, String msgCode, String msgData, String Dummy) {

                }

                @Override
                public void OnStoreDownResult(boolean bResult, String strMsg) {

                }
            });

            String tradeCode = requestData.optString("transCode");
            String inputData = requestData.optString("inputData");
            String simplePay = requestData.optString("paymentType");

            // For trade codes 41 and 42 with card data already in inputData, the reader is
            // skipped: a one-byte placeholder goes to OnReadData and the caller goes on to
            // approval. With empty inputData these codes fall through to a reader read.
            if(tradeCode.equals("41") || tradeCode.equals("42"))
            {
                if(inputData.length()>0)
                {
                    if(requestEventListener!=null)
                    {
                        requestEventListener.OnReadData(new byte[1]);
                    }

                    return;
                }
            }
            else if(simplePay.equals("simplePay") || simplePay.equals("zeroPay") || simplePay.equals("kakaoPay")
                    || simplePay.equals("harexPay") || simplePay.equals("aliPay") || simplePay.equals("weChatPay")
                    || simplePay.equals("MPM") || simplePay.equals("tossPay"))
            {
                // The listed payment types never touch the card reader and get the same one-byte
                // placeholder. This branch is checked only when the trade code is neither 41 nor
                // 42.
                if(requestEventListener!=null)
                {
                    requestEventListener.OnReadData(new byte[1]);
                }

                return;
            }

            // Every other request waits for the reader and then runs actionSendTransaction.
            connectedAction = "SendTransaction";
            connectCheckExpireTime = System.currentTimeMillis() + connectCheckCount;

            showProgress(true);

            Thread connectThread = new Thread(connectRunnable);
            connectThread.start();
        }
    }

    /**
     * Builds the trade command from four parts in fixed order: read type, transaction kind,
     * request time and a nine-digit amount.
     */
    private void actionSendTransaction()
    {
        // Kind S for the listed trade codes and V for all others, including a missing transCode.
        String transTy = "V";

        String tradeCode = requestData.optString("transCode");

        if(tradeCode.equals("S0") || tradeCode.equals("41") || tradeCode.equals("10") || tradeCode.equals("Z0")
                || tradeCode.equals("B0") || tradeCode.equals("BC") || tradeCode.equals("BA") || tradeCode.equals("M0"))
        {
            transTy = "S";
        }

        String cardReadType = "I";

        if(tradeCode.equals("41") || tradeCode.equals("42"))
        {
            String inputData = requestData.optString("inputData");

            if(inputData.length()==0)
            {
                cardReadType = "M";
            }
        }

        if(receiveTimer != null)
        {
            receiveTimer.cancel();
            receiveTimer = null;
        }

        receiveTimer = new Timer();
        receiveTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                receiveTimer.cancel();
                receiveTimer = null;

                if(requestEventListener!=null)
                {
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            requestEventListener.OnError("device_timeout", "리더기 데이터 수신 타임아웃");
                        }
                    });
                }
            }
        }, requestTimeout);

        // The amount is zero-padded to nine digits: totalAmount 15000 gives 000015000, and a
        // missing amount gives 000000000 because optLong defaults to 0. An amount with more than
        // nine digits is written in full, which makes the message longer.
        String requestDataStr = cardReadType + transTy + requestData.optString("requestDateTime") + String.format("%09d", requestData.optLong("totalAmount"));

        C1itSdkManager.getInstance(mContext.getApplicationContext()).DeviceTrade(requestDataStr, resDataListener);
    }

    /**
     * Must follow SendTransaction, which sets requestData, maskedCardNo and approvalManager. Marks
     * the request as a search, keeps a copy of the card data for ApprovalRequestBySearch, and
     * starts ApprovalManager's process with it.
     */
    @Override
    public void ApprovalSearchRequest(byte[] data)
    {
        try {
            requestData.put("requestType", "search");
        }
        catch (Exception e)
        {

        }

        // Copied element by element, so later changes to the caller's array do not reach the saved
        // card data.
        searchByteData = new byte[data.length];

        for(int ip=0; ip<data.length; ip++)
        {
            searchByteData[ip] = data[ip];
        }

        approvalManager.SetMaskedCardNum(maskedCardNo);
        approvalManager.ApprovalProcessByC1Reader("approval", data);
    }

    /**
     * Second step after a search: updates transCode, requestType and simplePayInfo, and sets
     * inputData only when it is non-empty so an earlier value is kept. It then runs the approval
     * with the card data saved by ApprovalSearchRequest.
     */
    @Override
    public void ApprovalRequestBySearch(String transCode, String inputData, String simplePayInfo, long discountAmount, byte[] pinData, int keyPadType)
    {
        try {
            requestData.put("transCode", transCode);
            requestData.put("requestType", "approval");

            if(inputData.length()>0)
            {
                requestData.put("inputData", inputData);
            }

            requestData.put("simplePayInfo", simplePayInfo);
        }
        catch (Exception e)
        {

        }

        approvalManager.SetMaskedCardNum(maskedCardNo);
        approvalManager.ApprovalProcessByC1Reader("approval", searchByteData, pinData, keyPadType);

        // The saved search data is handed to Dmemset only after the approval call has returned.
        if(searchByteData!=null)
        {
            FTDriverUtil.Dmemset(searchByteData);
        }
    }

    /**
     * Runs the approval on card data read by the reader. Afterwards both the saved search copy and
     * the given array are passed to Dmemset.
     */
    @Override
    public void ApprovalRequest(byte[] data)
    {
        try {
            requestData.put("requestType", "approval");
        }
        catch (Exception e)
        {

        }

        approvalManager.SetMaskedCardNum(maskedCardNo);
        approvalManager.ApprovalProcessByC1Reader("approval", data);

        if(searchByteData!=null)
        {
            FTDriverUtil.Dmemset(searchByteData);
        }

        FTDriverUtil.Dmemset(data);
    }

    /**
     * Same steps as ApprovalRequest, with the signature image and its image type passed on to
     * ApprovalManager.
     */
    @Override
    public void ApprovalRequestBySign(byte[] data, byte[] signData, int imageType)
    {
        try {
            requestData.put("requestType", "approval");
        }
        catch (Exception e)
        {

        }

        approvalManager.SetMaskedCardNum(maskedCardNo);
        approvalManager.ApprovalProcessByC1Reader("approval", data, signData, imageType);

        if(searchByteData!=null)
        {
            FTDriverUtil.Dmemset(searchByteData);
        }

        FTDriverUtil.Dmemset(data);
    }

    @Override
    public void ApprovalRequestBySignWithPinBlock(byte[] responseMessage, byte[] signImage, int signImgSize, String pinBlock) {

    }

    @Override
    public void SignPadRequest(String transCode, String inputData)
    {

    }

    @Override
    public void SignPadRequestCancel(boolean bUserRequest)
    {

    }

    @Override
    public void SignPadRequestComplete()
    {

    }

    @Override
    public void BarcodeRequest(JSONObject jsonObject)
    {

    }

    @Override
    public void SetSignPinRequest(JSONObject jsonObject)
    {

    }

    /**
     * Same steps as DisconnectDevice: the pending timeout is cancelled so it cannot fire after the
     * cancel, and a connected reader is reset with requestInitYn set first.
     */
    @Override
    public void RequestCancel()
    {
        if(receiveTimer!=null)
        {
            receiveTimer.cancel();
            receiveTimer = null;
        }

        if(C1itSdkManager.IsReaderConnectedYn==true)
        {
            requestInitYn = true;
            initApprovalCheckYn = false;

            C1itSdkManager.getInstance(mContext.getApplicationContext()).DeviceReset();
        }
    }

    /**
     * Prints bytes that are already formatted: they are stored for actionReceiptPrint, and the
     * request waits for the reader like the others.
     */
    @Override
    public void ReceiptPrint(byte[] printData)
    {
        this.receiptPrintData = printData;

        connectedAction = "ReceiptPrint";
        connectCheckExpireTime = System.currentTimeMillis() + connectCheckCount;

        showProgress(true);

        Thread connectThread = new Thread(connectRunnable);
        connectThread.start();
    }

    /**
     * Wraps receiptPrintData in a reader packet and writes it with its own listener, so the reply
     * goes straight to OnReadData and not through OnReceiveData.
     */
    private void actionReceiptPrint()
    {
        if (receiveTimer != null) {
            receiveTimer.cancel();
            receiveTimer = null;
        }

        receiveTimer = new Timer();
        receiveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                receiveTimer.cancel();
                receiveTimer = null;

                if (requestEventListener != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            requestEventListener.OnError("device_timeout", "리더기 데이터 수신 타임아웃");
                        }
                    });
                }
            }
        }, requestTimeout);

        // Packet: STX, command 0xC6, 2-byte length, print data, ETX, LRC
        int dataLength = receiptPrintData.length;
        byte[] byteData = new byte[dataLength + 4];
        // The length field counts STX, the command, the two length bytes and the data, but not ETX
        // or LRC. For 100 data bytes the field encodes 104 and the final packet is 106 bytes.
        byte[] byteTemp = POSHelper.intTo2ByteArray(byteData.length);

        byteData[0] = 0x02;
        byteData[1] = (byte) 0xC6;

        byteData[2] = byteTemp[0];
        byteData[3] = byteTemp[1];

        System.arraycopy(receiptPrintData, 0, byteData, 4, receiptPrintData.length);

        byteTemp = new byte[byteData.length + 1];

        System.arraycopy(byteData, 0, byteTemp, 0, byteData.length);

        byteTemp[byteTemp.length - 1] = 0x03;

        byteData = new byte[byteTemp.length + 1];

        System.arraycopy(byteTemp, 0, byteData, 0, byteTemp.length);

        // The LRC is computed over every byte before it, STX through ETX.
        byteData[byteData.length - 1] = POSHelper.makeLRC(byteTemp);

        showProgress(true);

        C1itSdkManager.getInstance(mContext.getApplicationContext()).WriteDevice(byteData, new C1itResDataListener()
        {
            @Override
            public void OnResult(byte[] Data)
            {
                // The reply callback cancels the timeout itself, since this path does not pass
                // through OnReceiveData.
                if (receiveTimer != null)
                {
                    receiveTimer.cancel();
                    receiveTimer = null;
                }

                showProgress(false);

                if (requestEventListener != null)
                {
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                               requestEventListener.OnReadData(Data);
                            }
                            catch (Exception e)
                            {

                            }
                        }
                    });
                }
            }

            @Override
            public void OnError(String Code, String strMsg)
            {
                if (receiveTimer != null)
                {
                    receiveTimer.cancel();
                    receiveTimer = null;
                }

                showProgress(false);

                if (requestEventListener != null)
                {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            requestEventListener.OnError(Code, strMsg);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void ReceiptPrint(KovanReceiptVo printData, boolean bCustomer, boolean bStore, boolean bCard)
    {
        // Keeps the model for every copy; the print list below is rebuilt from the three flags on
        // each call.
        printVo = printData;

        // The list is rebuilt on each call in the order customer, store, card. If all three flags
        // are false, a single "none" copy is printed.
        printList.clear();

        if (bCustomer == true)
        {
            printList.add("customer");
        }

        if (bStore == true)
        {
            printList.add("store");
        }

        if (bCard == true)
        {
            printList.add("card");
        }

        if (printList.size() == 0)
        {
            printList.add("none");
        }

        connectedAction = "ReceiptPrintSign";
        connectCheckExpireTime = System.currentTimeMillis() + connectCheckCount;

        showProgress(true);

        Thread connectThread = new Thread(connectRunnable);
        connectThread.start();
    }

    /**
     * Sends the copy at the head of printList, arming a new timeout for each copy.
     */
    private void actionReceiptPrintSign()
    {
        if (receiveTimer != null)
        {
            receiveTimer.cancel();
            receiveTimer = null;
        }

        receiveTimer = new Timer();
        receiveTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                receiveTimer.cancel();
                receiveTimer = null;

                if (requestEventListener != null)
                {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            requestEventListener.OnError("device_timeout", "리더기 데이터 수신 타임아웃");
                        }
                    });
                }
            }
        }, requestTimeout);

        showProgress(true);

        // ReceiptPrint leaves at least one entry in printList.
        String printType = printList.get(0);

        // The head entry picks the user type on the shared printVo. The entry none, or any other
        // text, selects NONE.
        if (printType.equals("customer"))
        {
            printVo.setUserType(KovanPrintDefine.USER_TYPE.CUSTOMER);
        }
        else if (printType.equals("store"))
        {
            printVo.setUserType(KovanPrintDefine.USER_TYPE.STORE);
        }
        else if (printType.equals("card"))
        {
            printVo.setUserType(KovanPrintDefine.USER_TYPE.CARD);
        }
        else
        {
            printVo.setUserType(KovanPrintDefine.USER_TYPE.NONE);
        }

        byte[] printData = KovanPrintUtils.PrintReceiptByC1it(48, printVo);

        // Packet: STX, command 0xC6, 2-byte length, print data, ETX, LRC
        int dataLength = printData.length;
        byte[] byteData = new byte[dataLength + 4];
        byte[] byteTemp = POSHelper.intTo2ByteArray(byteData.length);

        byteData[0] = 0x02;
        byteData[1] = (byte) 0xC6;

        byteData[2] = byteTemp[0];
        byteData[3] = byteTemp[1];

        System.arraycopy(printData, 0, byteData, 4, printData.length);

        byteTemp = new byte[byteData.length + 1];

        System.arraycopy(byteData, 0, byteTemp, 0, byteData.length);

        byteTemp[byteTemp.length - 1] = 0x03;

        byteData = new byte[byteTemp.length + 1];

        System.arraycopy(byteTemp, 0, byteData, 0, byteTemp.length);

        byteData[byteData.length - 1] = POSHelper.makeLRC(byteTemp);

        showProgress(true);

        C1itSdkManager.getInstance(mContext.getApplicationContext()).WriteDevice(byteData, new C1itResDataListener()
        {
            @Override
            public void OnResult(byte[] Data)
            {
                if (receiveTimer != null)
                {
                    receiveTimer.cancel();
                    receiveTimer = null;
                }

                // A reply that arrives after the list has emptied only hides the dialog.
                if (printList.size() == 0)
                {
                    showProgress(false);

                    return;
                }

                // Only a confirmed copy is removed. With customer and store, the first confirmed
                // reply removes customer and sends store, and the second one empties the list and
                // reports to the listener.
                if (checkPrintResult(Data) == true)
                {
                    printList.remove(0);

                    if (printList.size() > 0)
                    {
                        try {
                            // Pauses two seconds on the thread that delivered the reply before the
                            // next copy is sent.
                            Thread.sleep(2000);
                        }
                        catch (InterruptedException e)
                        {

                        }

                        actionReceiptPrintSign();
                    } else
                    {
                        showProgress(false);

                        if (requestEventListener != null)
                        {
                            new Handler(Looper.getMainLooper()).post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    requestEventListener.OnReadData(Data);
                                }
                            });
                        }
                    }
                }
                else
                {
                    // On an unconfirmed reply the remaining copies are not sent. The raw reply
                    // goes to OnReadData so the caller can judge it, and printList keeps its
                    // entries.
                    showProgress(false);

                    if (requestEventListener != null)
                    {
                        new Handler(Looper.getMainLooper()).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                requestEventListener.OnReadData(Data);
                            }
                        });
                    }
                }
            }

            @Override
            public void OnError(String Code, String strMsg)
            {
                if (receiveTimer != null)
                {
                    receiveTimer.cancel();
                    receiveTimer = null;
                }

                showProgress(false);

                if (requestEventListener != null)
                {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            requestEventListener.OnError(Code, strMsg);
                        }
                    });
                }
            }
        });
    }

    /**
     * A print reply is confirmed when byte 1 echoes the print command 0xC6 and byte 4 is 0x30, the
     * character '0'. The reply must hold at least five bytes.
     */
    private boolean checkPrintResult(byte[] Data)
    {
        boolean bResult = false;

        if (Data[1] == (byte) 0xC6)
        {
            if (Data[4] == 0x30)
            {
                bResult = true;
            }
        }

        return bResult;
    }

    /**
     * Parses one reader packet posted to the main looper by resDataListener: it cuts the packet to
     * its declared length, reads the command ID from byte 1 and branches on it. Command IDs
     * without a case are logged and otherwise ignored.
     */
    @Override
    public void OnReceiveData(byte[] Data)
    {
        int packetLength = 0;

        if(receiveTimer != null)
        {
            receiveTimer.cancel();
            receiveTimer = null;
        }

        String cmcmdID = "";

        try
        {
            // Bytes 2-3 hold the big-endian packet length
            String chh = String.format("%02X", Data[2] & 0xFF);
            String cll = String.format("%02X", Data[3] & 0xFF);

            String s = chh + cll;

            // One is added to the decoded value: length bytes 0x00 0x25 give 37, so temp holds 38
            // bytes.
            packetLength = Integer.parseInt(s, 16) + 1;

            byte[] temp = new byte[packetLength];
            FTDriverUtil.parsePacketLen(Data, temp, temp.length);

            String hexString = FTDriverUtil.byteArrayToHexString(temp);

            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "SERIAL RECV byte [" + temp.length + "]");
            LogcatManager.ShowLogcat(Log.DEBUG, "SERIAL RECV byte [" + temp.length + "] [" + hexString + "]");

            // Byte 1 is formatted as two uppercase hex digits, so 0xB0 matches the case label B0.
            cmcmdID = String.format("%02X", temp[1] & 0xFF);

            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "수신된 CommandID = [" + cmcmdID + "]");

            LogcatManager.ShowLogcat(Log.DEBUG, "수신된 CommandID = [" + cmcmdID + "]");

            String serialNumber = "";
            String deviceName = "";
            String version = "";

            switch (cmcmdID)
            {
                // Device-info reply: bytes 4 to 19 hold the name, 20 to 31 the serial number and
                // 33 to 36 the version, each byte read as one character. Name and version are
                // trimmed, the serial number is not, and byte 32 is skipped.
                case "B0":
                {
                    int idx = 4;

                    for (int ip = idx; ip < 20; ip++)
                    {
                        deviceName += String.format("%c", temp[ip]);
                    }

                    deviceName = deviceName.trim();

                    for (int ip = 20; ip < 32; ip++)
                    {
                        serialNumber += String.format("%c", temp[ip]);
                    }

                    for (int ip = 33; ip < 37; ip++)
                    {
                        version += String.format("%c", temp[ip]);
                    }

                    version = version.trim();

                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "리더기에서 가져온 이름[" + deviceName + "]");
                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "리더기에서 가져온 버전[" + version + "]");
                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "리더기에서 가져온 SN[" + serialNumber + "]");

                    LogcatManager.ShowLogcat(Log.DEBUG, "리더기에서 가져온 이름[" + deviceName + "]");
                    LogcatManager.ShowLogcat(Log.DEBUG, "리더기에서 가져온 버전[" + version + "]");
                    LogcatManager.ShowLogcat(Log.DEBUG, "리더기에서 가져온 SN[" + serialNumber + "]");

                    // statusCheckYn decides whether this reply answers a status check. Otherwise
                    // connectedAction picks store download or key download, and for any other
                    // action the reply is only logged.
                    if (statusCheckYn == true)
                    {
                        if (requestEventListener != null)
                        {
                            requestEventListener.OnStatusCheck(true, serialNumber);
                        }
                    }
                    else
                    {
                        if (connectedAction.equals("StoreInfoDownload") == true)
                        {
                            SharedPrefManager.getInstance(mContext).SetString("StoreInfo", "store_tid", requestData.optString("tid"));
                            SharedPrefManager.getInstance(mContext).SetString("StoreInfo", "store_business_number", requestData.optString("businessNumber"));

                            SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_serial_number", serialNumber);
                            SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_name", deviceName);
                            SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_version", version);

                            approvalManager.ApprovalProcessByC1Reader("storedown", temp);
                        }
                        else if (connectedAction.equals("KeyDownload") == true)
                        {
                            // A separate copy is kept so the B1 step still has this packet after
                            // temp is passed to Dmemset at the end of this method.
                            readerStatusInfo = new byte[packetLength];

                            for (int ip = 0; ip < readerStatusInfo.length; ip++)
                            {
                                readerStatusInfo[ip] = temp[ip];
                            }

                            approvalManager.ApprovalProcessByC1ReaderKeyDownload("keydown", temp, readerStatusInfo);
                        }
                    }

                    break;
                }
                // Reader's answer to DeviceKeySync, passed on to ApprovalManager together with the
                // B0 packet saved earlier.
                case "B1":
                {
                    approvalManager.ApprovalProcessByC1ReaderKeyDownload("keydown", temp, readerStatusInfo);

                    break;
                }
                // The key-using reply ends the key download: character '0' at byte 4 means
                // success. Any other value is reported as a failure, with the command and code in
                // the message.
                case "B2":
                {
                    String strResCode = String.format("%c", temp[4]);

                    if (strResCode.equals("0") == true) {
                        if (requestEventListener != null) {
                            requestEventListener.OnKeyDownloadResult(true, "");
                        }
                    }
                    else
                    {
                        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[재시도요청] [" + cmcmdID + "] [" + strResCode + "] [" + FTDriverUtil.getError(strResCode) + "] ");
                        LogcatManager.ShowLogcat(Log.DEBUG, "[재시도요청] [" + cmcmdID + "] [" + strResCode + "] [" + FTDriverUtil.getError(strResCode) + "] ");

                        if (requestEventListener != null)
                        {
                            requestEventListener.OnKeyDownloadResult(false, "리더기 동작 오류 : [" + cmcmdID + "] [" + strResCode + "]");
                        }
                    }

                    break;
                }
                // Reader error reply: byte 4, read as two hex digits, selects the code. 61 gives
                // 5006, 60 gives 5003, and every other value, listed or not, gives 5008.
                case "BB":
                {
                    String strResCode = String.format("%02X", temp[4] & 0xFF);

                    String strMsg = "";
                    String strErrorCode = "";

                    if (strResCode.equals("61") == true)
                    {
                        strErrorCode = "5006";
                        strMsg = "IC카드 우선결제 처리 오류";
                    }
                    else if (strResCode.equals("60") == true)
                    {
                        strErrorCode = "5003";
                        strMsg = "IC 카드 인식불가";
                    }
                    else if (strResCode.equals("62") == true || strResCode.equals("63") == true || strResCode.equals("64") == true || strResCode.equals("66") == true || strResCode.equals("67") == true || strResCode.equals("69") == true)
                    {
                        strErrorCode = "5008";
                        strMsg = "기타 오류";
                    }
                    else
                    {
                        strErrorCode = "5008";
                        strMsg = "기타 오류";
                    }

                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[리더기오류] [" + cmcmdID + "] [" + strResCode + "] ");
                    LogcatManager.ShowLogcat(Log.DEBUG, "[리더기오류] [" + cmcmdID + "] [" + strResCode + "] ");

                    if (requestEventListener != null) {
                        requestEventListener.OnError(strErrorCode, strMsg);
                    }

                    break;
                }
                // Card read reply. Packets longer than 20 bytes are judged by status byte 20.
                // Shorter ones are treated as an error packet with the code at byte 4, mapped the
                // same way as for BB.
                case "B3":
                {
                    if (packetLength > 20)
                    {
                        String sre = String.format("%02X", temp[20] & 0xFF);

                        if (sre.equals("00") == true)
                        {
                            // On success the 18 bytes from offset 28 fill maskedCardNo, so the
                            // packet must hold at least 46 bytes, and maskedCardNo must already
                            // exist from SendTransaction.
                            System.arraycopy(temp, 28, maskedCardNo, 0, 18);

                            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");
                            LogcatManager.ShowLogcat(Log.DEBUG, "Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");

                            // A separate copy goes to the listener because temp is passed to
                            // Dmemset once the switch ends.
                            byte[] dataTemp = new byte[packetLength];

                            for (int ip = 0; ip < dataTemp.length; ip++)
                            {
                                dataTemp[ip] = temp[ip];
                            }

                            if (requestEventListener != null)
                            {
                                requestEventListener.OnReadData(dataTemp);
                            }
                        }
                        else
                        {
                            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[재시도요청] [" + cmcmdID + "] [" + sre + "] [" + FTDriverUtil.getError(sre) + "] ");
                            LogcatManager.ShowLogcat(Log.DEBUG, "[재시도요청] [" + cmcmdID + "] [" + sre + "] [" + FTDriverUtil.getError(sre) + "] ");

                            if (requestEventListener != null) {
                                requestEventListener.OnError("5008", "기타 오류");
                            }
                        }
                    }
                    else
                    {
                        String strResCode = String.format("%02X", temp[4] & 0xFF);

                        String strMsg = "";
                        String strErrorCode = "";

                        if (strResCode.equals("61") == true)
                        {
                            strErrorCode = "5006";
                            strMsg = "IC카드 우선결제 처리 오류";
                        }
                        else if (strResCode.equals("60") == true)
                        {
                            strErrorCode = "5003";
                            strMsg = "IC 카드 인식불가";
                        }
                        else if (strResCode.equals("62") == true || strResCode.equals("63") == true || strResCode.equals("64") == true || strResCode.equals("66") == true || strResCode.equals("67") == true || strResCode.equals("69") == true)
                        {
                            strErrorCode = "5008";
                            strMsg = "기타 오류";
                        } else
                        {
                            strErrorCode = "5008";
                            strMsg = "기타 오류";
                        }

                        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[리더기오류] [" + cmcmdID + "] [" + strResCode + "] ");
                        LogcatManager.ShowLogcat(Log.DEBUG, "[리더기오류] [" + cmcmdID + "] [" + strResCode + "] ");

                        if (requestEventListener != null)
                        {
                            requestEventListener.OnError(strErrorCode, strMsg);
                        }
                    }

                    break;
                }
                // IC read failure. The timeout is armed again because the fallback path expects
                // another card-read reply.
                case "BA":
                {
                    if (receiveTimer != null)
                    {
                        receiveTimer.cancel();
                        receiveTimer = null;
                    }

                    receiveTimer = new Timer();
                    receiveTimer.schedule(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            receiveTimer.cancel();
                            receiveTimer = null;

                            if (requestEventListener != null)
                            {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        requestEventListener.OnError("device_timeout", "리더기 데이터 수신 타임아웃");
                                    }
                                });
                            }
                        }
                    }, requestTimeout);

                    String fallbackYn = SharedPrefManager.getInstance(mContext).GetString("ConfigInfo", "fb_yn", "0");

                    // With fb_yn set to 1, the caller is asked to retry with code 5019 and no new
                    // read is sent. Any other value, including the default 0, starts a
                    // magnetic-stripe read.
                    if ("1".equals(fallbackYn) == true) {
                        String errorMsg = "IC 카드 인식 오류, 재시도 요청";

                        if (requestEventListener != null) {
                            requestEventListener.OnError("5019", errorMsg);
                        }
                    } else {
                        // Fallback: request a magnetic stripe read
                        String tradeCode = requestData.optString("transCode");

                        String transTy = "V";

                        // This list of "S" codes matches the one in actionSendTransaction.
                        if (tradeCode.equals("S0") || tradeCode.equals("41") || tradeCode.equals("10") || tradeCode.equals("Z0") || tradeCode.equals("B0")
                                || tradeCode.equals("BC") || tradeCode.equals("BA") || tradeCode.equals("M0")) {
                            transTy = "S";
                        }

                        String readType = "M";
                        // Built the same way as in actionSendTransaction but with read type M, for
                        // example M, then S, then the request time, then 000015000 for an amount
                        // of 15000.
                        String transData = readType + transTy + requestData.optString("requestDateTime") + String.format("%09d", requestData.optLong("totalAmount"));

                        // The new read is sent before the listener hears about the fallback, so
                        // the reader is already waiting when the listener is told.
                        C1itSdkManager.getInstance(mContext.getApplicationContext()).DeviceTrade(transData, resDataListener);

                        String errorMsg = "[IC 카드 오류] IC 카드를 제거 후 리더기에 읽혀 주세요.";

                        if (requestEventListener != null) {
                            requestEventListener.OnError("fallback", errorMsg);
                        }
                    }

                    break;
                }
                // Integrity reply: character '0' at byte 4 means the check passed, and any other
                // value reports failure.
                case "B5":
                {
                    String strResCode = String.format("%c", temp[4]);

                    if (strResCode.equals("0") == true)
                    {
                        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "무결성 검사 성공");
                        LogcatManager.ShowLogcat(Log.DEBUG, "무결성 검사 성공");

                        if (requestEventListener != null)
                        {
                            requestEventListener.OnIntegrityResult(true);
                        }
                    } else
                    {
                        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "무결성 검사 오류");

                        LogcatManager.ShowLogcat(Log.DEBUG, "무결성 검사 오류");

                        if (requestEventListener != null) {
                            requestEventListener.OnIntegrityResult(false);
                        }
                    }

                    break;
                }
            }

            // Reached only when the switch finishes without throwing; a packet that throws goes
            // straight to the catch.
            FTDriverUtil.Dmemset(temp);
            FTDriverUtil.Dmemset(Data);
        }
        catch (Exception e)
        {
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), e.getMessage());
            LogcatManager.ShowLogcat(Log.ERROR, e.getMessage());

            // Parse errors are reported as a generic error only when no reset is in progress.
            // After DisconnectDevice, RequestCancel or a key download failure they are only
            // logged.
            if (requestEventListener != null && !requestInitYn)
            {
                requestEventListener.OnError("error", "기타 오류");
            }
        }
    }

    @Override
    public void release() {

    }

    @Override
    public void sendSelectedAID(int nIndex){

    }

    @Override
    public void sendPinBlock(String data){

    }
}
