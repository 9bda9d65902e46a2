/*
 * Drives a Bluetooth card reader and printer through the telreno and talrivel SDKs. It scans for
 * readers, checks pairing, and runs status, integrity, store-info download, key download, card
 * trade and receipt print requests. Most requests share one pattern: the public method records a
 * pending action name, then starts a background wait for the reader connection. Once connected,
 * the matching private action arms a receive timer and sends a command. Replies come through
 * resDataListener into OnReceiveData, which dispatches on the command ID, hands packets to
 * ApprovalManager and reports outcomes to the ReaderRequestEventListener. Shared mutable fields
 * carry state from one step to the next, so requests are expected to run one at a time.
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

import com.talrivel.blelib.BleInterface;
import com.zallezo.appvpos.common.AppLogManager;
import com.zallezo.appvpos.common.ApprovalManager;
import com.zallezo.appvpos.common.ApprovalResult;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.LogcatManager;
import com.zallezo.appvpos.common.ProgressView;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.common.UtilManager;
import com.zallezo.appvpos.device.ble.ZoaSdkManager;
import com.zallezo.appvpos.device.usbreader.usbmodule.EncMSRManager;
import com.zallezo.appvpos.device.usbreader.usbmodule.FTDriverUtil;
import com.zallezo.appvpos.listener.ApprovalEventListener;
import com.zallezo.appvpos.listener.ReaderDeviceSearchEventListener;
import com.zallezo.appvpos.listener.ReaderReceiveEventListener;
import com.zallezo.appvpos.listener.ReaderRequestEventListener;
import com.zallezo.appvpos.printerformat.KovanEncodingUtils;
import com.zallezo.appvpos.printerformat.KovanPrintDefine;
import com.zallezo.appvpos.printerformat.KovanPrintUtils;
import com.zallezo.appvpos.printerformat.KovanReceiptVo;
import com.telreno.zoablesdk.Utils.ByteArray;
import com.telreno.zoablesdk.Utils.Printer;
import com.telreno.zoablesdk.ZoaSdk;
import com.telreno.zoablesdk.ble.bleSdk;
import com.telreno.zoablesdk.ble.bleSdkInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the DeviceManager operations for this reader model and also receives its parsed
 * replies as a ReaderReceiveEventListener. Sign-pad, PIN, AID, barcode and sign-with-PIN requests
 * are left empty here.
 */
public class ZoaReaderManager extends DeviceManager implements ReaderReceiveEventListener {

    private ReaderRequestEventListener requestEventListener;
    private Context mContext;
    /**
     * Holds a copy of the device-info packet taken during key download. It is passed again with
     * each later key-download step and handed to Dmemset when key download fails.
     */
    private byte[] readerStatusInfo;
    /**
     * Copy of the search packet kept by ApprovalSearchRequest, so that ApprovalRequestBySearch can
     * send it together with the second packet.
     */
    private byte[] searchByteData;
    /**
     * Allocated as 18 bytes by SendTransaction and filled from a successful B3 reply. It is then
     * given to ApprovalManager before each approval call.
     */
    private byte[] maskedCardNo;
    private KovanReceiptVo printVo;
    /**
     * Raw receipt bytes saved by ReceiptPrint(byte[]) until the connection wait finishes and
     * actionReceiptPrint runs.
     */
    private byte[] receiptPrintData;

    private ApprovalManager approvalManager;
    private ReaderDeviceSearchEventListener deviceSearchEventListener;
    private EncMSRManager encMSRManager;
    private ProgressView loadProgressView;

    /**
     * Milliseconds each receive timer waits for a reader reply before reporting device_timeout.
     * The constructors replace this default from preferences.
     */
    private int requestTimeout = 20000;
    /**
     * Only one receive timer exists at a time. Every action cancels the previous one before
     * scheduling a new one, and any incoming packet cancels it.
     */
    private Timer receiveTimer = new Timer();
    private JSONArray deviceListArray = new JSONArray();
    /**
     * Set by actionStatusCheck and cleared by the store and key download actions. It decides
     * whether a B0 device-info reply is reported as a status check or used for a download.
     */
    private boolean statusCheckYn = false;
    /**
     * Set true just before a device reset. While it is true, exceptions raised in OnReceiveData
     * are logged but not reported as errors, so replies arriving around a reset or cancel stay
     * silent. Each new action sets it back to false.
     */
    private boolean requestInitYn = false;
    private boolean initApprovalCheckYn = false;

    /**
     * The reader_timeout preference is stored in seconds. The default "20" gives 20 * 1000 = 20000
     * ms. A non-numeric value makes Integer.parseInt throw out of the constructor.
     */
    public ZoaReaderManager(Context context) {
        this.mContext = context;
        encMSRManager = new EncMSRManager();
        encMSRManager.SetTypeOfSR(false);
        requestTimeout = Integer.parseInt(SharedPrefManager.getInstance(mContext).GetString("ConfigInfo","reader_timeout","20")) * 1000;
    }
    /**
     * Same setup as the other constructor, but it also keeps the listener that GetDeviceList
     * reports scan results to.
     */
    public ZoaReaderManager(Context context, ReaderDeviceSearchEventListener deviceSearchEventListener) {
        this.mContext = context;
        this.deviceSearchEventListener = deviceSearchEventListener;
        encMSRManager = new EncMSRManager();
        encMSRManager.SetTypeOfSR(false);
        requestTimeout = Integer.parseInt(SharedPrefManager.getInstance(mContext).GetString("ConfigInfo","reader_timeout","20")) * 1000;
    }
    /**
     * Creates the progress view lazily and shows it only if it is not already showing. Hiding also
     * drops the reference, so the next show builds a fresh view.
     */
    private void showProgress(boolean show) {
        if(show) {
            if (loadProgressView == null) loadProgressView = new ProgressView(mContext);
            if (!loadProgressView.isShowing()) loadProgressView.show();
        } else {
            if (loadProgressView != null) {
                if (loadProgressView.isShowing()) loadProgressView.Unload();
                loadProgressView = null;
            }
        }
    }
    @Override
    public void SetReaderRequestEventListener(ReaderRequestEventListener requestEventListener) {
        this.requestEventListener = requestEventListener;
    }
    /**
     * Starts an asynchronous BLE scan and returns an empty array at once. The real list reaches
     * deviceSearchEventListener.OnResult when the scan finishes. Nothing is scanned if
     * ZoaSdk.getInstance returns null.
     */
    @Override
    public JSONArray GetDeviceList() {
        JSONArray result = new JSONArray();
        if(ZoaSdk.getInstance(mContext.getApplicationContext()) != null) {
            final bleSdk mBle = bleSdk.getInstance();
            // The shared list is replaced for each scan, so results from an earlier scan are not
            // merged into this one.
            deviceListArray = null;
            deviceListArray = new JSONArray();
            mBle.setOnScanResultListener(new BleInterface.ScanResultLinstener() {
                @Override
                public void onResult(int type, BluetoothDevice device, int reserved, String txPower) {

                    // From API level 31 the device name can only be read with BLUETOOTH_CONNECT
                    // granted. Without it, every scan result is dropped and the final list stays
                    // empty.
                    if( Build.VERSION.SDK_INT >= 31 ){
                        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return ;
                        }
                    }
                    // Unnamed devices are skipped because the name filter below needs a non-null
                    // string.
                    if(device.getName() == null) return;

                    String deviceName = device.getName();
                    // Only devices whose name contains "TP" or "DS" are listed. The loop then
                    // treats an entry as a duplicate when both its name and its address match,
                    // because the scanner can report the same device many times.
                    if(deviceName.contains("TP") || deviceName.contains("DS")) {
                        boolean chk = false;
                        String deviceAddr = device.getAddress();
                        for (int i = 0; i < deviceListArray.length(); i++) {
                            JSONObject item = deviceListArray.optJSONObject(i);
                            if(item.optString("device_name").equals(deviceName) &&
                                    item.optString("serial_number").equals(deviceAddr)) {
                                chk =true;
                                break;
                            }
                        }
                        if(!chk) {
                            try {
                                JSONObject scanJson = new JSONObject();
                                scanJson.put("device_name",deviceName);
                                scanJson.put("serial_number",deviceAddr);
                                // hasPermission records whether checkPair accepts this address.
                                // ConnectDevice uses the same check before it will connect.
                                scanJson.put("hasPermission",checkPair(scanJson.optString("serial_number")));
                                deviceListArray.put(scanJson);
                            } catch (Exception e) {
                            }
                        }
                    }
                }

                @Override
                public void onScanFinished() {
                    // The scan callback closes the progress view shown when the scan began, then
                    // hands over the accumulated list.
                    showProgress(false);
                    if(deviceSearchEventListener!=null) deviceSearchEventListener.OnResult(deviceListArray);
                }

            });
            showProgress(true);
            mBle.BleScan(true);
        }
        return result;
    }

    /**
     * Connects through ZoaSdkManager only when checkPair accepts the address. Otherwise it returns
     * false without trying.
     */
    @Override
    public boolean ConnectDevice(String deviceName, String deviceAddr) {
        boolean result = false;
        if(checkPair(deviceAddr)) {
            result = ZoaSdkManager.getInstance(mContext.getApplicationContext()).ConnectDevice(deviceName,deviceAddr);
        }
        return result;
    }

    /**
     * Stops any pending receive timeout, then resets the reader only if ZoaSdkManager reports it
     * connected.
     */
    @Override
    public void DisconnectDevice() {
        if (receiveTimer != null) {
            receiveTimer.cancel();
            receiveTimer = null;
        }
        if(ZoaSdkManager.IsReaderConnectedYn) {
            // Flags the reset so any failure while handling the reset's replies does not reach the
            // listener as an error.
            requestInitYn = true;
            initApprovalCheckYn = false;
            ZoaSdkManager.getInstance(mContext.getApplicationContext()).DeviceReset();
        }
    }

    /**
     * Absolute time in milliseconds at which the connection wait in connectRunnable gives up. Each
     * request sets it to now plus connectCheckTimeout.
     */
    private long connectCheckExpireTime = 0;
    private final int connectCheckTimeout = 10000;
    /**
     * Name of the action to run once the reader is connected. OnReceiveData also reads it to tell
     * a store-info download from a key download.
     */
    private String connectedAction = "";

    /**
     * Runs on mHandler after the connection wait succeeds. An empty or unrecognised action name
     * matches no case and does nothing.
     */
    private void callAction() {
        switch(connectedAction) {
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
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds this object. Posted
     * results therefore run there and not on the waiting thread.
     */
    private Handler mHandler = new Handler();

    // Waits until the reader is connected, then runs the pending action; reports a timeout once the check expires
    private Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            // Checks the expiry before each test of the connected flag and loops with no pause.
            // For example, a request made at time T fails at T + 10000 ms if the flag never turns
            // true.
            do {
                if(System.currentTimeMillis() >= connectCheckExpireTime) {
                    AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"BLE CONNECT TIMEOUT");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showProgress(false);
                            if(requestEventListener != null) requestEventListener.OnError("device_timeout","리더기 연결 실패");
                        }
                    });
                    return;
                }
            } while(!ZoaSdkManager.IsReaderConnectedYn);
            // UI work and the action itself are posted back to mHandler, because this loop runs on
            // the background thread started by the request method.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showProgress(false);
                    callAction();
                }
            });
        }
    };

    /**
     * Like the other request methods, this only records the action and starts a new waiting
     * thread. Calling it again before the wait ends starts a second thread and overwrites the
     * pending action.
     */
    @Override
    public void StatusCheck() {
        connectedAction = "StatusCheck";
        connectCheckExpireTime = System.currentTimeMillis() + connectCheckTimeout;
        showProgress(true);
        new Thread(connectRunnable).start();
    }
    private void actionStatusCheck() {
        // Setting the flag makes the coming B0 reply go to OnStatusCheck instead of a download
        // path.
        statusCheckYn = true;
        requestInitYn = false;

        // The timer task reports device_timeout on the main looper if no packet arrives within
        // requestTimeout. OnReceiveData cancels it as soon as any packet arrives.
        if(receiveTimer!=null) {
            receiveTimer.cancel();
            receiveTimer = null;
        }
        receiveTimer = new Timer();
        receiveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This clears the shared field from the timer thread, so a later action has to
                // create a new Timer rather than reuse this one.
                receiveTimer.cancel();
                receiveTimer = null;
                if(requestEventListener != null) new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        requestEventListener.OnError("device_timeout","리더기 데이터 수신 타임아웃");
                    }
                });
            }
        },requestTimeout);
        // Asks for device info. The reply arrives as command B0 through resDataListener.
        ZoaSdkManager.getInstance(mContext.getApplicationContext()).DeviceInfo(resDataListener);
    }
    @Override
    public void CheckIntegrity() {
        connectedAction = "CheckIntegrity";
        connectCheckExpireTime = System.currentTimeMillis() + connectCheckTimeout;
        showProgress(true);
        new Thread(connectRunnable).start();
    }
    /**
     * Arms the receive timer, then requests device verification. The reply is handled as command
     * B5 in OnReceiveData.
     */
    private void actionCheckIntegrity() {
        requestInitYn = false;
        if(receiveTimer!=null) {
            receiveTimer.cancel();
            receiveTimer = null;
        }
        receiveTimer = new Timer();
        receiveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                receiveTimer.cancel();
                receiveTimer = null;
                if(requestEventListener != null) new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        requestEventListener.OnError("device_timeout","리더기 데이터 수신 타임아웃");
                    }
                });
            }
        },requestTimeout);
        ZoaSdkManager.getInstance(mContext.getApplicationContext()).DeviceVerify(resDataListener);
    }
    /**
     * Request JSON shared by the download and transaction flows. Setters later write into this
     * same object, so the caller's object is changed as well.
     */
    private JSONObject requestData = null;
    @Override
    public void StoreInfoDownload(JSONObject requestInfo) {
        this.requestData = requestInfo;
        // Validation failures are reported right away and start no connection wait. Missing keys
        // read as empty strings through optString, so an absent tid gives tid_error.
        if(requestInfo == null) {
            if(requestEventListener != null) requestEventListener.OnError("param_error","요청데이터 오류");
        } else {
            String tid = requestData.optString("tid");
            String businessNumber = requestData.optString("businessNumber");
            if(tid.length() == 0) {
                if(requestEventListener != null) requestEventListener.OnError("tid_error","TID 오류");
            } else if(businessNumber.length() == 0) {
                if(requestEventListener != null) requestEventListener.OnError("business_error","사업자번호 오류");
            } else {
                connectedAction = "StoreInfoDownload";
                connectCheckExpireTime = System.currentTimeMillis() + connectCheckTimeout;
                showProgress(true);
                new Thread(connectRunnable).start();
            }
        }
    }
    private void actionStoreInfoDownload() {
        statusCheckYn = false;
        requestInitYn = false;

        // This flow gets a new ApprovalManager, built from the saved request. The B0 reply later
        // drives it with the "storedown" step.
        approvalManager = new ApprovalManager(mContext,requestData, encMSRManager);
        approvalManager.SetApprovalEventListener(new ApprovalEventListener() {
            @Override
            public void OnApprovalResult(ApprovalResult approvalResult) { }
            @Override
            public void OnApprovalMpmResult(ApprovalResult approvalResult) { }
            @Override
            public void OnApprovalSearchResult(String result) { }
            @Override
            public void OnKeyDownResult(boolean result, String processCode, String message, String message2) { }
            // Device name, serial and version were written to preferences when B0 arrived. A
            // failed store download clears them again, so no half-registered reader is left.
            @Override
            public void OnStoreDownResult(boolean result, String message) {
                approvalManager.InitMemory();
                if(!result) {
                    SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_serial_number", "");
                    SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_name", "");
                    SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_version", "");
                }
                if(requestEventListener != null) requestEventListener.OnStoreInfoDownloadResult(result,message);
            }
            @Override
            public void OnError(String message) {
                // Any approval error also clears the device preferences and reports a failed
                // download instead of a general error.
                approvalManager.InitMemory();
                SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_serial_number", "");
                SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_name", "");
                SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_version", "");
                if(requestEventListener != null) requestEventListener.OnStoreInfoDownloadResult(false,message);
            }
        });
        if(receiveTimer!=null) {
            receiveTimer.cancel();
            receiveTimer = null;
        }
        receiveTimer = new Timer();
        receiveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                receiveTimer.cancel();
                receiveTimer = null;
                if(requestEventListener != null) new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        requestEventListener.OnError("device_timeout","리더기 데이터 수신 타임아웃");
                    }
                });
            }
        },requestTimeout);
        // Requests device info. When the B0 reply arrives, connectedAction equals
        // "StoreInfoDownload", so the B0 branch saves the store and device data and starts the
        // storedown step.
        ZoaSdkManager.getInstance(mContext.getApplicationContext()).DeviceInfo(resDataListener);
    }

    @Override
    public void KeyDownload(JSONObject requestInfo) {
        this.requestData = requestInfo;
        if(requestInfo == null) {
            if(requestEventListener != null) requestEventListener.OnError("param_error","요청데이터 오류");
        } else {
            String tid = requestData.optString("tid");
            String businessNumber = requestData.optString("businessNumber");
            if(tid.length() == 0) {
                if(requestEventListener != null) requestEventListener.OnError("tid_error","TID 오류");
            } else if(businessNumber.length() == 0) {
                if(requestEventListener != null) requestEventListener.OnError("business_error","사업자번호 오류");
            } else {
                // The validation rules are the same as for StoreInfoDownload. Only the pending
                // action name differs.
                connectedAction = "KeyDownload";
                connectCheckExpireTime = System.currentTimeMillis() + connectCheckTimeout;
                showProgress(true);
                new Thread(connectRunnable).start();
            }
        }
    }
    /**
     * Key download is a chain of steps. DeviceInfo returns B0, which starts keydown. Process code
     * B1 sends DeviceKeySync, whose B1 reply runs keydown again. Process code B2 sends
     * DeviceKeyUsing, whose B2 reply gives the final result.
     */
    private void actionKeyDownload() {
        statusCheckYn = false;
        requestInitYn = false;

        approvalManager = new ApprovalManager(mContext,requestData, encMSRManager);
        approvalManager.SetApprovalEventListener(new ApprovalEventListener() {
            @Override
            public void OnApprovalResult(ApprovalResult approvalResult) { }
            @Override
            public void OnApprovalMpmResult(ApprovalResult approvalResult) { }
            @Override
            public void OnApprovalSearchResult(String result) { }
            @Override
            public void OnStoreDownResult(boolean result, String message) { }
            @Override
            public void OnKeyDownResult(boolean result, String processCode, String message, String msgCode) {
                approvalManager.InitMemory();
                if(result) {
                    if(processCode.equals("B1")) {
                        // Fixed offsets split the message. Characters 3 to 46 form the first
                        // 44-character field, characters 47 to 90 the second 44-character field,
                        // and everything from 91 on the last field. A message shorter than 91
                        // characters would make substring throw.
                        String member = message.substring(3,47);
                        String route = message.substring(47,91);
                        String crc = message.substring(91);
                        ZoaSdkManager.getInstance(mContext.getApplicationContext()).DeviceKeySync(member,route,crc,resDataListener);
                    } else if(processCode.equals("B2")) {
                        // The first field is the four characters at 3 to 6, and the last field is
                        // the final 12 characters. For a 40-character message, the middle field is
                        // characters 7 to 27 and the check field is characters 28 to 39.
                        String id = message.substring(3,7);
                        String vector = message.substring(7,message.length()-12);
                        String check = message.substring(message.length()-12);
                        ZoaSdkManager.getInstance(mContext.getApplicationContext()).DeviceKeyUsing(id,vector,check,resDataListener);
                    }
                }
            }
            @Override
            public void OnError(String message) {
                approvalManager.InitMemory();
                // Clears the saved device-info copy, flags the reset so its replies raise no
                // error, and resets the reader before reporting failure.
                if(readerStatusInfo != null) FTDriverUtil.Dmemset(readerStatusInfo);
                requestInitYn = true;
                initApprovalCheckYn = false;
                ZoaSdkManager.getInstance(mContext.getApplicationContext()).DeviceReset();
                if(requestEventListener != null) requestEventListener.OnKeyDownloadResult(false, message);
            }
        });
        if(receiveTimer!=null) {
            receiveTimer.cancel();
            receiveTimer = null;
        }
        receiveTimer = new Timer();
        receiveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                receiveTimer.cancel();
                receiveTimer = null;
                if(requestEventListener != null) new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        requestEventListener.OnError("device_timeout","리더기 데이터 수신 타임아웃");
                    }
                });
            }
        },requestTimeout);
        ZoaSdkManager.getInstance(mContext.getApplicationContext()).DeviceInfo(resDataListener);
    }

    /**
     * Fills in default fields, then either answers at once without the reader or waits for the
     * connection and starts a card trade. A null request gives param_error.
     */
    @Override
    public void SendTransaction(JSONObject requestInfo) {
        this.requestData = requestInfo;
        if(this.requestData != null) {
            try {
                // Defaults are added only for missing keys, so values the caller supplied stay as
                // they are. requestType is always forced to "approval".
                requestData.put("requestType","approval");
                if(!requestData.has("inputData")) requestData.put("inputData","");
                if(!requestData.has("simplePayInfo")) requestData.put("simplePayInfo","");
                if(!requestData.has("discountAmount")) requestData.put("discountAmount",0);
            } catch(Exception e) {

            }
            requestInitYn = false;
            // A fresh 18-byte buffer is allocated for each transaction. The B3 branch of
            // OnReceiveData copies into it and needs it to exist.
            maskedCardNo = new byte[18];
            approvalManager = new ApprovalManager(mContext, requestData, encMSRManager);
            approvalManager.SetApprovalEventListener(new ApprovalEventListener() {
                @Override
                public void OnApprovalResult(ApprovalResult approvalResult) {
                    approvalManager.InitMemory();
                    if(requestEventListener != null) requestEventListener.OnApprovalResult(requestData,approvalResult);
                }

                @Override
                public void OnApprovalMpmResult(ApprovalResult approvalResult) {
                    approvalManager.InitMemory();
                    if(requestEventListener != null) requestEventListener.OnMpmResult(requestData,approvalResult);
                }

                @Override
                public void OnApprovalSearchResult(String result) {
                    if(requestEventListener != null) requestEventListener.OnApprovalSearchResult(result);
                }

                @Override
                public void OnKeyDownResult(boolean result, String processCode, String message, String msgCode) { }

                @Override
                public void OnStoreDownResult(boolean result, String message) { }

                @Override
                public void OnError(String message) {
                    approvalManager.InitMemory();
                    if(requestEventListener != null) requestEventListener.OnError("approval_error",message);
                }
            });
            // Transaction codes 41 and 42 with inputData already present skip the reader. A
            // one-byte placeholder goes to OnReadData so the caller can move on to approval.
            if(this.requestData.optString("transCode").equals("41") ||
                    this.requestData.optString("transCode").equals("42")) {
                if(this.requestData.optString("inputData").length() > 0) {
                    if(requestEventListener != null) requestEventListener.OnReadData(new byte[1]);
                    return;
                }
            } else if(this.requestData.optString("paymentType").equals("simplePay") ||
                    this.requestData.optString("paymentType").equals("zeroPay") ||
                    this.requestData.optString("paymentType").equals("kakaoPay") ||
                    this.requestData.optString("paymentType").equals("harexPay") ||
                    this.requestData.optString("paymentType").equals("aliPay") ||
                    this.requestData.optString("paymentType").equals("weChatPay") ||
                    this.requestData.optString("paymentType").equals("MPM") ||
                    this.requestData.optString("paymentType").equals("tossPay")) {
                // The listed payment types never touch the reader and receive the same one-byte
                // placeholder.
                if(requestEventListener != null) requestEventListener.OnReadData(new byte[1]);
                return;
            }
            connectedAction = "SendTransaction";
            connectCheckExpireTime = System.currentTimeMillis() + connectCheckTimeout;
            showProgress(true);
            new Thread(connectRunnable).start();
        } else {
            if(requestEventListener != null) requestEventListener.OnError("param_error","요청데이터 오류");
        }
    }
    /**
     * Chooses the trade and read types from the request. For example, transCode 42 with empty
     * inputData gives type "V" and read type "M", while transCode S0 gives "S" and "I".
     */
    private void actionSendTransaction() {
        String cardTransType = "";
        if(requestData.optString("transCode").equals("S0") ||
                requestData.optString("transCode").equals("41") ||
                requestData.optString("transCode").equals("10") ||
                requestData.optString("transCode").equals("Z0") ||
                requestData.optString("transCode").equals("B0") ||
                requestData.optString("transCode").equals("BC") ||
                requestData.optString("transCode").equals("BA") ||
                requestData.optString("transCode").equals("M0") ) {
            cardTransType = "S";
        } else cardTransType = "V";

        String readType = "";
        if(requestData.optString("transCode").equals("41") ||
                requestData.optString("transCode").equals("42")) {
            if(requestData.optString("inputData").length() == 0) {
                readType = "M";
            } else readType = "I";
        } else readType = "I";

        if(receiveTimer!=null) {
            receiveTimer.cancel();
            receiveTimer = null;
        }
        receiveTimer = new Timer();
        receiveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                receiveTimer.cancel();
                receiveTimer = null;
                if(requestEventListener != null) new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        requestEventListener.OnError("device_timeout","리더기 데이터 수신 타임아웃");
                    }
                });
            }
        },requestTimeout);

        // The reader is reset right before the trade command. The trade is therefore sent after a
        // reset no matter what the reader was doing.
        ZoaSdkManager.getInstance(mContext.getApplicationContext()).DeviceReset();
        // The amount is a '0' followed by nine zero-padded digits. For example, totalAmount 15000
        // becomes "0000015000". An amount of more than nine digits makes the field longer than ten
        // characters.
        ZoaSdkManager.getInstance(mContext.getApplicationContext()).DeviceTrade(
                readType,
                cardTransType,
                requestData.optString("requestDateTime"),
                String.format("0%09d",requestData.optLong("totalAmount")),
                resDataListener);
    }

    @Override
    public void SignPadRequest(String mode, String option_bitmap_mode) {}
    @Override
    public void SignPadRequestComplete() {}
    @Override
    public void SignPadRequestCancel(boolean sign_close) {}

    /**
     * Needs a prior SendTransaction, because requestData and approvalManager are used directly.
     * The packet is copied so ApprovalRequestBySearch can send it again after this call.
     */
    @Override
    public void ApprovalSearchRequest(byte[] searchData) {
        try {requestData.put("requestType","search");} catch (Exception e) { }
        // Copied element by element so the saved search packet does not share the caller's array.
        searchByteData = new byte[searchData.length];
        for(int i=0;i<searchData.length;i++) searchByteData[i] = searchData[i];
        approvalManager.SetMaskedCardNum(maskedCardNo);
        approvalManager.ApprovalProcessByZoaReader("approval", searchData);
    }

    /**
     * Updates the shared request with the chosen transaction. inputData is replaced only when the
     * new value is non-empty. The approval call then receives the saved search packet together
     * with the new packet.
     */
    @Override
    public void ApprovalRequestBySearch(String transCode, String inputData, String simplePayInfo, long financeCode, byte[] searchData, int pngIndex) {
        try {
            requestData.put("transCode", transCode);
            requestData.put("requestType", "approval");
            if(inputData.length() > 0) requestData.put("inputData", inputData);
            requestData.put("simplePayInfo", simplePayInfo);
        } catch (Exception e) { }
        approvalManager.SetMaskedCardNum(maskedCardNo);
        approvalManager.ApprovalProcessByZoaReader("approval", this.searchByteData, searchData, pngIndex);
        // The saved search copy goes to Dmemset once the approval call returns.
        if(searchByteData != null) FTDriverUtil.Dmemset(searchByteData);
    }

    /**
     * Sends a direct approval for the card data, then passes both the saved search copy and the
     * caller's approval array to Dmemset.
     */
    @Override
    public void ApprovalRequest(byte[] approvalData) {
        try {requestData.put("requestType","approval");} catch (Exception e) { }
        approvalManager.SetMaskedCardNum(maskedCardNo);
        approvalManager.ApprovalProcessByZoaReader("approval", approvalData);
        if(searchByteData != null) FTDriverUtil.Dmemset(searchByteData);
        FTDriverUtil.Dmemset(approvalData);
    }

    @Override
    public void ApprovalRequestBySign(byte[] approvalData, byte[] secureData, int pngIndex) {
        try {requestData.put("requestType","approval");} catch (Exception e) { }
        approvalManager.SetMaskedCardNum(maskedCardNo);
        approvalManager.ApprovalProcessByZoaReader("approval", approvalData, secureData, pngIndex);
        if(searchByteData != null) FTDriverUtil.Dmemset(searchByteData);
        FTDriverUtil.Dmemset(approvalData);
    }


    @Override
    public void ApprovalRequestBySignWithPinBlock(byte[] approvalData, byte[] secureData, int pngIndex, String pinData) {}

    @Override
    public void SetSignPinRequest(JSONObject requestInfo) {}

    /**
     * Same cancel sequence as DisconnectDevice. It stops the timeout and, only while connected,
     * resets the reader with the reset flag set.
     */
    @Override
    public void RequestCancel() {
        if (receiveTimer != null) {
            receiveTimer.cancel();
            receiveTimer = null;
        }
        if(ZoaSdkManager.IsReaderConnectedYn) {
            requestInitYn = true;
            initApprovalCheckYn = false;
            ZoaSdkManager.getInstance(mContext.getApplicationContext()).DeviceReset();
        }
    }

    @Override
    public void sendSelectedAID(int selectedAID) {

    }

    @Override
    public void sendPinBlock(String pinBlock) {}

    @Override
    public void BarcodeRequest(JSONObject requestInfo) {}

    /**
     * Keeps the raw receipt bytes for actionReceiptPrint, which runs after the connection wait.
     */
    @Override
    public void ReceiptPrint(byte[] printData) {
        receiptPrintData = printData;
        connectedAction = "ReceiptPrint";
        connectCheckExpireTime = System.currentTimeMillis() + connectCheckTimeout;
        showProgress(true);
        new Thread(connectRunnable).start();
    }
    private void actionReceiptPrint() {
        if(receiveTimer!=null) {
            receiveTimer.cancel();
            receiveTimer = null;
        }
        receiveTimer = new Timer();
        receiveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                receiveTimer.cancel();
                receiveTimer = null;
                if(requestEventListener != null) new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        requestEventListener.OnError("device_timeout","리더기 데이터 수신 타임아웃");
                    }
                });
            }
        },requestTimeout);
        Printer printer = new Printer();
        try {
            // The bytes are decoded as EUC-KR text. If decoding throws, no column is added and
            // only the line feeds are printed.
            printer.AddColumn(new String(receiptPrintData, "euc-kr"));
        } catch (Exception e) { }
        printer.LineFeed(4);
        showProgress(true);
        // The print callback cancels the timeout, hides the progress view and passes the printer's
        // raw reply to OnReadData without checking it.
        printer.Print(result -> {
            if(receiveTimer!=null) {
                receiveTimer.cancel();
                receiveTimer = null;
            }
            showProgress(false);
            if(requestEventListener != null) requestEventListener.OnReadData(result);
        });
    }
    /**
     * Builds a queue of receipt copies in a fixed order: customer, store, card. For example,
     * customer and card selected gives ["customer","card"] and two print passes. With nothing
     * selected the queue is ["none"], which prints once with user type NONE.
     */
    @Override
    public void ReceiptPrint(KovanReceiptVo printVo, boolean isCustomer, boolean isStore, boolean isCard) {
        this.printVo = printVo;
        printList.clear();
        if(isCustomer) printList.add("customer");
        if(isStore) printList.add("store");
        if(isCard) printList.add("card");
        if(printList.size() == 0) printList.add("none");

        connectedAction = "ReceiptPrintSign";
        connectCheckExpireTime = System.currentTimeMillis() + connectCheckTimeout;
        showProgress(true);
        new Thread(connectRunnable).start();
    }
    /**
     * Queue of copies still to print. actionReceiptPrintSign prints its head and removes it after
     * a successful reply.
     */
    private List<String> printList = new ArrayList<>();
    private boolean signPrintYn = false;
    /**
     * Guards against more than one print callback per pass. Only the first reply is handled, so a
     * duplicate cannot remove a second queue entry or start an extra pass.
     */
    private boolean normalPrintResponseYn = false;
    private boolean signPrintResponseYn = false;
    /**
     * Prints the copy at the head of printList, then calls itself for the next copy until the
     * queue is empty. It expects printList to have at least one entry, which
     * ReceiptPrint(KovanReceiptVo, ...) guarantees.
     */
    private void actionReceiptPrintSign() {
        if(receiveTimer!=null) {
            receiveTimer.cancel();
            receiveTimer = null;
        }
        receiveTimer = new Timer();
        receiveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                receiveTimer.cancel();
                receiveTimer = null;
                if(requestEventListener != null) new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        requestEventListener.OnError("device_timeout","리더기 데이터 수신 타임아웃");
                    }
                });
            }
        },requestTimeout);

        showProgress(true);
        Printer printer = new Printer();

        // The head of the queue sets the receipt's user type before the receipt bytes are
        // generated, so each pass prints the matching copy.
        if(printList.get(0).equals("customer")) {
            printVo.setUserType(KovanPrintDefine.USER_TYPE.CUSTOMER);
        } else if(printList.get(0).equals("store")) {
            printVo.setUserType(KovanPrintDefine.USER_TYPE.STORE);
        } else if(printList.get(0).equals("card")) {
            printVo.setUserType(KovanPrintDefine.USER_TYPE.CARD);
        } else printVo.setUserType(KovanPrintDefine.USER_TYPE.NONE);
        byte[] printData = KovanPrintUtils.PrintReceiptByZoa(42,printVo);

        try {
            printer.AddColumn(new String(printData, "euc-kr"));
        } catch (Exception e) { }

        // A non-empty Base64 signature is decoded and added to the same print job after the text.
        if(printVo.getSignData() != null && !printVo.getSignData().equals("") && !printVo.getSignData().isEmpty()) {
            signPrintYn = false;
            printer.AddSign(KovanEncodingUtils.getBase64DecodeByte(printVo.getSignData()));
        }
        printer.LineFeed(1);
        normalPrintResponseYn = false;
        printer.Print(result -> {
            if(receiveTimer!=null) {
                receiveTimer.cancel();
                receiveTimer = null;
            }
            // A failure code from checkPrintResult stops the queue and reports the raw reply. The
            // remaining copies are left in printList.
            if(!normalPrintResponseYn) {
                normalPrintResponseYn = true;
                if(!checkPrintResult(result)) {
                    showProgress(false);
                    if(requestEventListener != null) try {
                        requestEventListener.OnReadData(result);
                    } catch (Exception e) {
                    }
                } else {
                    // The printed copy is removed before the next pass is chosen, so the recursive
                    // call prints the following copy.
                    printList.remove(0); //출력 완료된 거 삭제

                    if(signPrintYn) {
                        callSignPrint();
                    } else {
                        if(printList.size() > 0) {
                            // Waits two seconds between copies before rebuilding and sending the
                            // next print job.
                            try { Thread.sleep(2000); } catch (InterruptedException ignored) { }
                            actionReceiptPrintSign();
                        } else {
                            showProgress(false);
                            if (requestEventListener != null) try {
                                requestEventListener.OnReadData(result);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends the decoded signature image to the reader as a separate write, with its own receive
     * timeout. On success it continues with any copies left in printList.
     */
    private void callSignPrint() {
        if(receiveTimer!=null) {
            receiveTimer.cancel();
            receiveTimer = null;
        }
        receiveTimer = new Timer();
        receiveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                receiveTimer.cancel();
                receiveTimer = null;
                if(requestEventListener != null) new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        requestEventListener.OnError("device_timeout","리더기 데이터 수신 타임아웃");
                    }
                });
            }
        },requestTimeout);

        showProgress(true);
        // The signature image is converted from the Base64 sign data of the current receipt, so
        // printVo must still hold that receipt.
        byte[] signData = UtilManager.GetSignImageDataByZoa(KovanEncodingUtils.getBase64DecodeByte(printVo.getSignData()));
        signPrintResponseYn = false;
        Log.e("PrintTest","서명출력");
        ZoaSdkManager.getInstance(mContext.getApplicationContext()).WriteDeviceSignResponse(signData,new bleSdkInterface.ResDataListener() {
            @Override
            public void OnResult(byte[] data) {
                if(receiveTimer!=null) {
                    receiveTimer.cancel();
                    receiveTimer = null;
                }
                // Only the first reply to this write is handled, the same guard as
                // normalPrintResponseYn.
                if(!signPrintResponseYn) {
                    signPrintResponseYn = true;
                    if(!checkPrintResult(data)) {
                        Log.e("PrintTest","서명실패응답");
                        showProgress(false);
                        if(requestEventListener != null) try {
                            requestEventListener.OnReadData(data);
                        } catch (Exception e) { }
                    } else {
                        Log.e("PrintTest","서명정상응답");
                        if(printList.size() > 0) {
                            try { Thread.sleep(2000); } catch (InterruptedException ignored) { }
                            actionReceiptPrintSign();
                        } else {
                            showProgress(false);
                            if (requestEventListener != null) try {
                                requestEventListener.OnReadData(data);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        });

    }
    /**
     * Decodes the range that ByteArray.indexRangeData(4,5) returns as a string. The codes P0, P1,
     * P2 and P3 mean failure, and any other value counts as success.
     */
    private boolean checkPrintResult(byte[] data) {
        ByteArray readerData = new ByteArray(data);
        String resCode = new String(readerData.indexRangeData(4,5));
        boolean result = true;
        switch(resCode) {
            case "P0" :
                result = false;
                break;
            case "P1" :
                result = false;
                break;
            case "P2" :
                result = false;
                break;
            case "P3" :
                result = false;
                break;
        }
        return result;
    }
    /**
     * Errors raised by the receive side are forwarded to the request listener unchanged.
     */
    @Override
    public void OnError(String errCode, String errMsg) {
        if(requestEventListener != null) requestEventListener.OnError(errCode,errMsg);
    }

    /**
     * Every reader command sends its reply to this one callback, which passes it on to
     * OnReceiveData.
     */
    private bleSdkInterface.ResDataListener resDataListener = new bleSdkInterface.ResDataListener() {
        @Override
        public void OnResult(byte[] data) {
            OnReceiveData(data);
        }
    };
    /**
     * Single entry point for reader replies. It cancels the receive timeout, cuts the packet to
     * its stated length and dispatches on the command ID at offset 1. Unknown IDs are ignored, and
     * exceptions are logged and reported as a generic error unless a reset is in progress.
     */
    @Override
    public void OnReceiveData(byte[] data) {
        if(receiveTimer!=null) {
            receiveTimer.cancel();
            receiveTimer = null;
        }
        try {
            // Bytes 2 and 3 form a big-endian length, and one is added. For example, 0x00 and 0x3C
            // give hex "003C", which is 60, so 61 bytes are kept.
            int bytesLen = Integer.parseInt(String.format("%02X",data[2] & 0xFF) + String.format("%02X",data[3] & 0xFF), 16) + 1;
            byte[] packetData = new byte[bytesLen];
            FTDriverUtil.parsePacketLen(data,packetData,bytesLen);
            AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"SERIAL RECV byte [" + bytesLen + "]");
            LogcatManager.ShowLogcat(Log.DEBUG,"SERIAL RECV byte [" + bytesLen + "] [" + FTDriverUtil.byteArrayToHexString(packetData) + "]");

            // The command ID is the byte at offset 1 written as two upper-case hex digits, such as
            // "B0".
            String commandID = String.format("%02X",packetData[1] & 0xFF);
            AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"수신된 CommandID = [" + commandID + "]");
            LogcatManager.ShowLogcat(Log.DEBUG,"수신된 CommandID = [" + commandID + "]");

            switch(commandID) {
                case "B0" :
                    String deviceName = "";
                    // The device info is read from fixed fields. Bytes 4 to 19 hold the name and
                    // bytes 20 to 31 hold the serial. Bytes 33 to 36 hold the version, and byte 32
                    // is skipped. The name and version are trimmed but the serial is not.
                    for(int i=4;i<20;i++) {
                        deviceName += String.format("%c",packetData[i]);
                    }
                    deviceName = deviceName.trim();
                    String serialNum = "";
                    for(int i=20;i<32;i++) {
                        serialNum += String.format("%c",packetData[i]);
                    }
                    String verName = "";
                    for(int i=33;i<37;i++) {
                        verName += String.format("%c",packetData[i]);
                    }
                    verName = verName.trim();
                    AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"리더기에서 가져온 이름[" + deviceName + "]");
                    AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"리더기에서 가져온 버전[" + verName + "]");
                    AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"리더기에서 가져온 SN[" + serialNum + "]");
                    LogcatManager.ShowLogcat(Log.DEBUG,"리더기에서 가져온 이름[" + deviceName + "]");
                    LogcatManager.ShowLogcat(Log.DEBUG,"리더기에서 가져온 버전[" + verName + "]");
                    LogcatManager.ShowLogcat(Log.DEBUG,"리더기에서 가져온 SN[" + serialNum + "]");
                    // The same B0 reply serves three requests. The status flag picks the status
                    // check. Otherwise the pending action picks between store download and key
                    // download, and any other action ignores it.
                    if(statusCheckYn) {
                        if(requestEventListener != null) requestEventListener.OnStatusCheck(true,serialNum);
                    } else {
                        // The store and device identity are saved before the storedown step.
                        // OnStoreDownResult clears the device fields again if that step fails.
                        if (connectedAction.equals("StoreInfoDownload")) {
                            SharedPrefManager.getInstance(mContext).SetString("StoreInfo", "store_tid", requestData.optString("tid"));
                            SharedPrefManager.getInstance(mContext).SetString("StoreInfo", "store_business_number", requestData.optString("businessNumber"));
                            SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_serial_number", serialNum);
                            SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_name", deviceName);
                            SharedPrefManager.getInstance(mContext).SetString("ConfigInfo", "device_version", verName);
                            approvalManager.ApprovalProcessByZoaReader("storedown", packetData);
                        } else if (connectedAction.equals("KeyDownload")) {
                            // Keeps a full copy of the device-info packet, because the packet
                            // itself goes to Dmemset at the end of this method while the copy is
                            // needed for later key-download steps.
                            readerStatusInfo = new byte[bytesLen];
                            for(int i=0;i<bytesLen;i++) { readerStatusInfo[i] = packetData[i]; }
                            approvalManager.ApprovalProcessByZoaReaderKeyDownload("keydown", packetData, readerStatusInfo);
                        }
                    }
                    break;
                case "B1" :
                    // The reply to DeviceKeySync is fed back into the key-download process
                    // together with the device info stored at the B0 step.
                    approvalManager.ApprovalProcessByZoaReaderKeyDownload("keydown", packetData, readerStatusInfo);
                    break;
                case "B2" :
                    // Byte 4 read as a character decides the final key-download result. "0" means
                    // success, and any other value is reported with the code in the message.
                    String resultCode = String.format("%c",packetData[4]);
                    if(resultCode.equals("0")) {
                        if(requestEventListener != null) requestEventListener.OnKeyDownloadResult(true, "");
                    } else {
                        AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"[재시도요청] [" + commandID + "] [" + resultCode + "] [" + FTDriverUtil.getError(resultCode)+ "] ");
                        LogcatManager.ShowLogcat(Log.DEBUG,"[재시도요청] [" + commandID + "] [" + resultCode + "] [" + FTDriverUtil.getError(resultCode)+ "] ");
                        if(requestEventListener != null) requestEventListener.OnKeyDownloadResult(false, "리더기 동작 오류 : [" + commandID + "] [" + resultCode + "]");
                    }
                    break;
                case "B3" :
                    // Byte 4 as two hex digits is the card-read result. Only "00" is treated as
                    // success. Any other value is logged and reported as error 5008.
                    String readerCode = String.format("%02X",packetData[4] & 0xFF);
                    if(readerCode.equals("00")) {
                        // Copies 18 bytes starting at offset 14 into the buffer SendTransaction
                        // allocated. Without that buffer, or with a packet shorter than 32 bytes,
                        // the copy throws and the catch block reports the generic error.
                        System.arraycopy(packetData,14,maskedCardNo,0,18);
                        AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");
                        LogcatManager.ShowLogcat(Log.DEBUG,"Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");
                        byte[] rData = new byte[bytesLen];
                        for(int i=0;i<bytesLen;i++) rData[i] = packetData[i];
                        if(requestEventListener != null) requestEventListener.OnReadData(rData);
                        // Debug builds also request device verification after each successful
                        // read.
                        if(Constants.IsDebug) ZoaSdkManager.getInstance(mContext.getApplicationContext()).DeviceVerify(resDataListener);
                    } else {
                        AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"[재시도요청] [" + commandID + "] [" + readerCode + "] [" + FTDriverUtil.getError(readerCode)+ "] ");
                        LogcatManager.ShowLogcat(Log.DEBUG,"[재시도요청] [" + commandID + "] [" + readerCode + "] [" + FTDriverUtil.getError(readerCode)+ "] ");
                        if(requestEventListener != null) requestEventListener.OnError("5008","기타 오류");
                    }
                    break;
                case "B5" : //무결검사응답
                    String resultString = String.format("%c",packetData[4]);
                    if(resultString.equals("0")) {
                        AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"무결성 검사 성공");
                        LogcatManager.ShowLogcat(Log.DEBUG,"무결성 검사 성공");
                        if(requestEventListener != null) requestEventListener.OnIntegrityResult(true);
                    } else {
                        AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"무결성 검사 오류");
                        LogcatManager.ShowLogcat(Log.DEBUG,"무결성 검사 오류");
                        if(requestEventListener != null) requestEventListener.OnIntegrityResult(false);
                    }
                    break;
                // Re-arms the receive timeout, because a follow-up reply is still expected.
                case "BA" : { //IC카드 인식 오류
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
                            if (requestEventListener != null)
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        requestEventListener.OnError("device_timeout", "리더기 데이터 수신 타임아웃");
                                    }
                                });
                        }
                    }, requestTimeout);
                    // When the fb_yn preference is "1", only the 5019 retry error is reported.
                    // Otherwise the trade is sent again with read type "M".
                    if ("1".equals(SharedPrefManager.getInstance(mContext).GetString("ConfigInfo", "fb_yn", "0"))) {
                        if (requestEventListener != null)
                            requestEventListener.OnError("5019", "IC 카드 인식 오류, 재시도 요청");
                    } else {
                        String transType = "";
                        // This transaction-code list matches the one in actionSendTransaction.
                        if (requestData.optString("transCode").equals("S0") ||
                                requestData.optString("transCode").equals("41") ||
                                requestData.optString("transCode").equals("10") ||
                                requestData.optString("transCode").equals("Z0") ||
                                requestData.optString("transCode").equals("B0") ||
                                requestData.optString("transCode").equals("BC") ||
                                requestData.optString("transCode").equals("BA") ||
                                requestData.optString("transCode").equals("M0")) {
                            transType = "S";
                        } else transType = "V";
                        // Unlike actionSendTransaction, this resend forces read type "M" and sends
                        // no reset first. It uses the request's original date and amount.
                        ZoaSdkManager.getInstance(mContext.getApplicationContext()).DeviceTrade(
                                "M",
                                transType,
                                requestData.optString("requestDateTime"),
                                String.format("0%09d", requestData.optLong("totalAmount")),
                                resDataListener);
                        // The "fallback" error code tells the caller that the trade was resent and
                        // that it should prompt for the card again.
                        if (requestEventListener != null)
                            requestEventListener.OnError("fallback", "[IC 카드 오류] IC 카드를 제거 후 리더기에 읽혀 주세요.");
                    }
                } break;
                case "BB" : //리더기오류
                    // Byte 4 as two hex digits picks the error code. "61" gives 5006 and "60"
                    // gives 5003. Every other value, including those listed, keeps the default
                    // 5008 with the same message.
                    String gradeString = String.format("%02X",packetData[4] & 0xFF);
                    String message = "";
                    String errCode = "5008";
                    if(gradeString.equals("61")) {
                        message = "IC카드 우선결제 처리 오류";
                        errCode = "5006";
                    } else if(gradeString.equals("60")) {
                        message = "IC 카드 인식불가";
                        errCode = "5003";
                    } else if(gradeString.equals("62") ||
                            gradeString.equals("63") ||
                            gradeString.equals("64") ||
                            gradeString.equals("66") ||
                            gradeString.equals("67") ||
                            gradeString.equals("69")) {
                        message = "기타 오류";
                    } else {
                        message = "기타 오류";
                    }
                    AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"[리더기오류] [" + commandID + "] [" + gradeString + "] ");
                    LogcatManager.ShowLogcat(Log.DEBUG,"[리더기오류] [" + commandID + "] [" + gradeString + "] ");
                    if(requestEventListener != null) requestEventListener.OnError(errCode,message);
                    break;
            }
            // Both the trimmed packet and the raw input go to Dmemset after dispatch. Data the
            // listeners keep must therefore be copied first, as the B3 branch does with rData.
            FTDriverUtil.Dmemset(packetData);
            FTDriverUtil.Dmemset(data);
        } catch(Exception e) {
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), e.getMessage());
            LogcatManager.ShowLogcat(Log.ERROR, e.getMessage());
            // Errors are suppressed while requestInitYn is set by a reset or cancel, so failures
            // from replies arriving during a reset do not surface.
            if (requestEventListener != null && !requestInitYn) requestEventListener.OnError("error", "기타 오류");
        }
    }

    /**
     * Only clears the listener. Pending timers and callbacks check it for null, so they stop
     * reporting, but the reader connection and any running timer are left as they are.
     */
    @Override
    public void release() {
        requestEventListener = null;
    }

}
