/*
 * Runs a USB host channel to a card reader. setBuilder copies the timeouts and registers a
 * receiver for attach and detach broadcasts. connect picks the attached device whose identifier
 * matches the stored serial number, and Mainloop starts a background thread that polls read,
 * assembles frames and posts each complete frame to the listener through mHandler. write arms a
 * per-request deadline that the loop checks on every poll, so a missing reply ends the loop with a
 * device_timeout error. A detach is held back for two seconds before disconnect runs, and a
 * reattach inside that window cancels it.
 */
package com.zallezo.appvpos.device.paxreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zallezo.appvpos.common.AppLogManager;
import com.zallezo.appvpos.common.LogcatManager;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.device.usbreader.usbmodule.FTDriverUtil;
import com.zallezo.appvpos.listener.ReaderReceiveEventListener;
import com.pax.ecradapter.ecrcore.ECRAdapterServer;
import com.pax.ecradapter.ecrcore.channel.Channel;
import com.pax.ecradapter.ecrcore.utils.LogUtil;
import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.PaxGLComm;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsbClientChannel extends Channel {

    protected static final String TAG = "UsbClientChannel";
    /**
     * Supplies createUsbHost for both the device scan and connect; setBuilder must run before
     * either, or they fail on a null value.
     */
    protected PaxGLComm paxGLComm;
    /**
     * Holds the host built by the last successful device match in connect; isConnected, read,
     * write and the loop all go through it, and it stays null until a device matches.
     */
    protected IComm comm;

    private Context mContext;
    /**
     * Set to each eligible device as it is examined, so after a scan it holds the last eligible
     * device, and after connect it holds the matched device or the last one tried.
     */
    private ICommUsbHost.IUsbDeviceInfo mUsbDeviceInfo;
    private ReaderReceiveEventListener readerReceiveEventListener;

    private String paxUpperModel;
    private String  serialNumber;
    /**
     * Created on the thread that builds the channel and posts to that thread's looper; received
     * frames and timeout errors reach the listener there, not on the read thread.
     */
    private Handler mHandler = new Handler();
    private byte[] sByte;

    /**
     * Milliseconds allowed for a reply after write; the 20 s default is replaced by the stored
     * setting in setBuilder.
     */
    private int requestTimeout = 20 * 1000;
    private long requestExpireTime = 0;
    /**
     * Armed by write and disarmed when a full frame arrives, on timeout or when the loop ends, so
     * only the wait after a send is timed.
     */
    private boolean timeoutCheckYn = false;

    /**
     * Ends the read loop's do-while after its current pass; set by disconnect, release and the
     * timeout path, and cleared only by Mainloop.
     */
    public boolean mStop = false;


    /**
     * Lets the attach handler skip starting a second read thread while one is running, and lets
     * the delayed detach step report an error only when a loop was active.
     */
    private boolean mRunningMainLoop = false;
    private BroadcastReceiver mUsbReceiver;
    private Handler debounceHandler = new Handler();
    /**
     * Non-null only while a detach is waiting out its delay; both broadcast branches use it to
     * tell a pending detach from a fresh event.
     */
    private Runnable detachRunnable = null;
    private final long delayMillSecond = 2000;

    /**
     * Keeps initAndRegisterReceiver from registering twice and release from unregistering a
     * receiver that is not registered.
     */
    private boolean isReceiverRegistered = false;

    public void setBuilder(
            Context mContext,
            ECRAdapterServer.Builder builder
    ) {

        // Stores the application context, so the receiver, toasts and system services are tied to
        // the application rather than to the caller's context.
        this.mContext = mContext.getApplicationContext();

        this.paxGLComm = builder.getPaxGLComm();
        this.connectTimeout = builder.getConnectTimeout();
        this.readTimeout = builder.getReadTimeout();
        this.writeTimeout = builder.getWriteTimeout();
        this.interval = builder.getInterval();

        // The stored setting is in seconds: "20" gives 20 × 1000 = 20000 ms. A non-numeric value
        // makes parseInt throw out of setBuilder before the receiver is registered.
        String requestTimeoutString = SharedPrefManager.getInstance(this.mContext).GetString("ConfigInfo", "reader_timeout", "20");
        requestTimeout = Integer.parseInt(requestTimeoutString) * 1000;

        // USB 이벤트 리시버 등록
        initAndRegisterReceiver();
    }

    /**
     * The listener gets OnReceiveData for each frame and OnError with "connect" or
     * "device_timeout"; every call checks it for null, so clearing it just silences events.
     */
    public void SetReaderReceiveEventListener(ReaderReceiveEventListener readerReceiveEventListener){
        this.readerReceiveEventListener = readerReceiveEventListener;
    }

    public void clearReaderReceiveEventListener(){
        this.readerReceiveEventListener = null;
    }
    /**
     * connect compares this with the value GetDeviceList reports as serial_number for the same
     * device, so it should come from that list; it must be set before connect scans.
     */
    public void SetSerialNumber(String deviceSerialNumber) {
        this.serialNumber = deviceSerialNumber;
    }

    // USB 연결/해제 이벤트를 수신하고 디바운싱 로직을 처리하는 Receiver 초기화 및 등록
    private void initAndRegisterReceiver() {

        // Guard so repeated setBuilder calls register only one receiver.
        if (isReceiverRegistered) {
            return;
        }

        mUsbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d("VPOS", "UsbClientChannel Receiver 수신된 액션: " + action);
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    // A detach still pending means the cable came back within the delay: the
                    // scheduled disconnect is cancelled, the session is kept, and the listener is
                    // told to retry the request in progress.
                    if (detachRunnable != null) {
                        debounceHandler.removeCallbacks(detachRunnable);
                        detachRunnable = null;
                        Log.d("VPOS", "케이블 재연결 감지. 예약된 연결 해제 로직을 취소합니다.");
                        if (readerReceiveEventListener != null) {
                            readerReceiveEventListener.OnError("connect", "리더기 재연결됨. 다시 시도해주세요.");
                        }
                    } else {
                        Toast.makeText(mContext, "케이블 연결됨", Toast.LENGTH_SHORT).show();
                        Log.d("VPOS", "------------------케이블 연결됨~~~~~~~~~~~~~~~~~~~~~~~~");
                        // With no pending detach this is a real new attach: connect if needed, and
                        // when connect finds no match or fails, return without starting the read
                        // loop.
                        if (!isConnected()) {
                            boolean connectionStatus = connect();
                            if (!connectionStatus) {
                                LogcatManager.ShowLogcat(Log.DEBUG, "USB 연결 실패 또는 권한 없음");
                                return;
                            }
                            Toast.makeText(mContext, "케이블 재연결 완료", Toast.LENGTH_SHORT).show();
                        }
                        // Starts the read thread only when none is running, so repeated attach
                        // events don't create parallel readers on one comm.
                        if (!mRunningMainLoop) {
                            Mainloop();
                        }
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    // A second detach while one is already waiting is ignored, so only one
                    // disconnect is ever scheduled.
                    if (detachRunnable != null) {
                        Log.d("VPOS", "케이블 제거 감지가 이미 진행 중입니다. 중복된 요청을 무시합니다.");
                        return;
                    }
                    Log.d("VPOS", "케이블 제거 감지됨. " + delayMillSecond + "ms 후 연결 종료 로직 실행 예정.");
                    Toast.makeText(mContext, "케이블 연결 불안정 감지...", Toast.LENGTH_SHORT).show();

                    // After the delay: report the loss only if a loop was active, then disconnect,
                    // which sets mStop so the loop ends on its next pass, and clear the marker so
                    // later events are handled fresh.
                    detachRunnable = () -> {
                        if (mRunningMainLoop && readerReceiveEventListener != null) {
                            readerReceiveEventListener.OnError("connect", "리더기 연결 끊김 리더기 확인 요망");
                        }
                        disconnect();
                        detachRunnable = null;
                        Toast.makeText(mContext, "케이블 제거 완료", Toast.LENGTH_SHORT).show();
                        Log.d("VPOS", "케이블 제거 및 세션 정리 완료~~~~~~~~~~~~~~~~~~~~~~~~");
                    };

                    // Example: detach at t = 0 schedules this for t = 2000 ms; an attach at t =
                    // 1500 ms removes it in the branch above, so disconnect never runs.
                    debounceHandler.postDelayed(detachRunnable, delayMillSecond); // 2초 지연
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Context에 수신기 등록 (플래그는 Context.RECEIVER_NOT_EXPORTED 사용, 33 미만에서는 ContextCompat 사용)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(mContext, mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }

        isReceiverRegistered = true;
    }


    /**
     * Builds one JSON object per eligible device with device_name, serial_number, deviceName and
     * hasPermission; any failure while getting the host or device list just yields an empty or
     * partial array.
     */
    public JSONArray GetDeviceList() {
        JSONArray deviceArrayList = new JSONArray();
        try {
            //Check USB Device List
            ICommUsbHost commUsbHost = paxGLComm.createUsbHost();
            if (commUsbHost == null) {
                return deviceArrayList;
            }
            ArrayList<ICommUsbHost.IUsbDeviceInfo> peerDevices = commUsbHost.getPeerDevice();
            if (peerDevices == null || peerDevices.isEmpty()) {
                return deviceArrayList;
            }

            for (ICommUsbHost.IUsbDeviceInfo deviceInfo : peerDevices) {
                // Skips devices that are not flagged by isPaxDevice, have no UsbDevice, or have
                // device id 1007; connect applies the same filter, so both list the same
                // candidates.
                if (!deviceInfo.isPaxDevice() || deviceInfo.getDevice() == null || deviceInfo.getDevice().getDeviceId() == 1007) {
                    continue;
                }

                mUsbDeviceInfo = deviceInfo;
                UsbDevice usbDevice = deviceInfo.getDevice();

                try {
                    JSONObject deviceObj = new JSONObject();
                    deviceObj.put("device_name", usbDevice.getManufacturerName());

                    // Picks the identifier by the same three rules connect uses: the USB serial
                    // for "Q10A" under model "E700M", product name, product id and vendor id
                    // joined by underscores for "D135 Device" (for example "D135 Device_10_20" for
                    // ids 10 and 20), otherwise the device name.
                    if (paxUpperModel != null && paxUpperModel.equals("E700M") && usbDevice.getDeviceName().equals("Q10A")) {
                        deviceObj.put("serial_number", usbDevice.getSerialNumber());
                    } else if (usbDevice.getProductName() != null && usbDevice.getProductName().equals("D135 Device")) {
                        deviceObj.put("serial_number", String.format("%s_%s_%s", usbDevice.getProductName(), usbDevice.getProductId(), usbDevice.getVendorId()));
                    } else {
                        deviceObj.put("serial_number", usbDevice.getDeviceName());
                    }

                    deviceObj.put("deviceName", usbDevice.getDeviceName());

                    // Permission is reported rather than requested; without a UsbManager the entry
                    // shows false.
                    boolean isDevicePermission = false;
                    UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
                    if (manager != null) {
                        isDevicePermission = manager.hasPermission(usbDevice);
                    }
                    deviceObj.put("hasPermission", isDevicePermission);
                    deviceArrayList.put(deviceObj);
                } catch (Exception e) {
                    LogcatManager.ShowLogcat(Log.DEBUG, "GetDeviceList Exception = " + e.getMessage());
                }
            }
        } catch (Exception e) {
            return deviceArrayList;
        }

        return deviceArrayList;
    }

    @Override
    public boolean connect() {

        boolean connected = false;

        // When comm already reports CONNECTED, no scan is done and true is returned.
        if (!isConnected()) {
            connected = false;
            mUsbDeviceInfo = null;
            try {

                UsbDevice PAXUsbDevice = null;
                ICommUsbHost commUsbHost = paxGLComm.createUsbHost();
                if (commUsbHost != null) {
                    ArrayList<ICommUsbHost.IUsbDeviceInfo> peerDevices = commUsbHost.getPeerDevice();
                    if(peerDevices==null || peerDevices.isEmpty()) {
                        return connected;
                    }

                    int nSize = peerDevices.size();
                    int i;
                    // Takes the first eligible device whose identifier, built by the rule matching
                    // its type, equals serialNumber.
                    for (i = 0; i < nSize; i++) {
                        ICommUsbHost.IUsbDeviceInfo deviceInfo = peerDevices.get(i);
                        if (!deviceInfo.isPaxDevice() || deviceInfo.getDevice() == null || deviceInfo.getDevice().getDeviceId() == 1007) {
                            continue;
                        }

                        mUsbDeviceInfo = deviceInfo;
                        UsbDevice usbDevice = deviceInfo.getDevice();
                        if (paxUpperModel != null && paxUpperModel.equals("E700M") && usbDevice.getDeviceName().equals("Q10A")) {
                            if (serialNumber.equals(usbDevice.getSerialNumber())) {
                                PAXUsbDevice = usbDevice;
                                break;
                            }
                        } else if (usbDevice.getProductName() != null && usbDevice.getProductName().equals("D135 Device")) {
                            if (serialNumber.equals(String.format("%s_%s_%s", usbDevice.getProductName(), usbDevice.getProductId(), usbDevice.getVendorId()))) {
                                PAXUsbDevice = usbDevice;
                                break;
                            }
                        } else {
                            if (serialNumber.equals(usbDevice.getDeviceName())) {
                                PAXUsbDevice = usbDevice;
                                break;
                            }
                        }
                    }

                    // With no matching device, false is returned and comm is left as it was.
                    if (PAXUsbDevice == null) {
                        return connected;
                    }

                    //set device
                    commUsbHost.setUsbDevice(PAXUsbDevice, null, 0);
                    //set param
                    commUsbHost.setConnectTimeout(connectTimeout);
                    commUsbHost.setRecvTimeout(readTimeout);
                    commUsbHost.setSendTimeout(writeTimeout);
                    this.comm = commUsbHost;
                }

            } catch (Exception e) {
                LogcatManager.ShowLogcat(Log.DEBUG, "Connect Exception = " + e.getMessage());
                return connected;

            }

            // The link itself is opened here; a CommException is logged and gives false, although
            // comm keeps the configured host.
            if(this.comm != null) {
                try {
                    this.comm.connect();
                    connected = true;
                } catch (CommException e) {
                    LogUtil.e(TAG, e);
                    connected = false;
                }
            }

        } else {
            LogcatManager.ShowLogcat(Log.DEBUG,"[UsbClientChannel] openPAXUsb isConnected TRUE");
            connected = true;
        }

        return connected;
    }

    @Override
    public boolean disconnect() {
        boolean disconnected = false;

        if(this.comm != null) {
            try {
                // mStop is set before the link closes so the read loop exits after its current
                // pass; the result is false when comm is null or disconnect throws.
                mStop = true;
                this.comm.disconnect();
                disconnected = true;
            } catch (Exception e) {
                disconnected = false;
            }
        }
        return disconnected;
    }

    @Override
    public void reset() {

    }

    @Override
    public boolean isConnected() {
        boolean connected = false;

        if (this.comm != null) {
            // Only the CONNECTED status counts; any other status or a null comm gives false.
            connected = IComm.EConnectStatus.CONNECTED == this.comm.getConnectStatus();
        }

        return connected;
    }

    @Override
    public byte[] read() {
        byte[] buffer;
        try {
            // Does not wait for data; a CommException is turned into null, which the loop treats
            // as nothing received.
            buffer = this.comm.recvNonBlocking();
        } catch (CommException e) {
            e.printStackTrace();
            buffer = null;
        }
        return buffer;
    }

    @Override
    public Object read(int length) {
        // Not used by the frame loop; it always returns null.
        return null;
    }

    @Override
    public boolean write(byte[] buf) {
        boolean sendSuccess = false;
        try {
            // The deadline is armed before send, so the timeout covers the whole wait for the
            // reply; when not connected, the user gets a toast, the listener gets a "connect"
            // error, and false is returned.
            if(this.isConnected()) {
                timeoutCheckYn = true;
                requestExpireTime = System.currentTimeMillis() + requestTimeout;
                this.comm.send(buf);
                sendSuccess = true;
            }else{
                Toast.makeText(mContext, "리더기를 연결하여 주십시오.", Toast.LENGTH_SHORT).show();

                if(this.readerReceiveEventListener != null) {
                    this.readerReceiveEventListener.OnError("connect", "리더기를 연결하여 주십시오.");
                }
            }
        } catch (CommException unused) {
            sendSuccess = false;
        }
        return sendSuccess;
    }

    @Override
    public void exceptionCaught(Throwable cause) {

    }

    // 리더기로부터 데이터를 비동기적으로 수신하며, STX/길이를 기반으로 데이터 프레임을 조립
    private Runnable mLoop = new Runnable(){
        @Override
        public void run(){

            // Frame buffer of 1024 bytes; datalength counts bytes held and len is the expected
            // frame size, 0 until it is known.
            byte[] data = new byte[1024];
            int datalength = 0;
            byte[] readBytes;

            int len = 0;
            boolean ACK_Flag = false;

            do{
                readBytes = read();

                // Checked on every poll, even when nothing arrived: once the deadline passes, the
                // pending receive is cancelled, comm is reset, the loop ends, and the error is
                // posted to the handler thread.
                if(timeoutCheckYn && System.currentTimeMillis() >= requestExpireTime) {
                    AppLogManager.LogWrite(mContext, TAG, "USB RECV TIMEOUT");
                    comm.cancelRecv();
                    comm.reset();

                    mStop = true;
                    timeoutCheckYn = false;
                    mRunningMainLoop = false;

                    mHandler.post(() -> {
                        if(readerReceiveEventListener != null) {
                            readerReceiveEventListener.OnError("device_timeout", "리더기 데이터 수신 타임아웃");
                        }
                    });
                    return;
                }

                if (readBytes != null) {
                    for (byte b : readBytes) {
                        // A frame that would pass 1024 bytes is dropped whole; the byte that
                        // overflowed becomes the first byte of a new attempt.
                        if (datalength >= data.length) {
                            LogcatManager.ShowLogcat(3, "Device RX buffer overflow, frame discarded");
                            Arrays.fill(data, (byte) 0x0);
                            datalength = 0;
                            len = 0;
                            ACK_Flag = false;
                        }
                        data[datalength++] = b;

                        // Outside a frame, other bytes are discarded as they arrive, so datalength
                        // is 0 before the byte is stored and the start byte 2 always lands in
                        // data[0]. Inside a frame a byte 2 is ordinary data.
                        if (b == (byte) 2 && !ACK_Flag) {
                            LogcatManager.ShowLogcat(3, "Device STX Receved, STX_Flag = TRUE Set");
                            len = 0;
                            ACK_Flag = true;
                        } else if (datalength > 0 && !ACK_Flag) {
                            Arrays.fill(data, (byte) 0x0);
                            LogcatManager.ShowLogcat(3, "Device TX_ERR " + FTDriverUtil.byteArrayToHexString(readBytes));
                            datalength = 0;
                            len = 0;
                        } else {
                            // Once three bytes are held, data[1] and data[2] give a big-endian
                            // length. Example: 0x00, 0x10 gives 16 + 4 = 20 bytes in the whole
                            // frame. The pair 0x32, 0xB1 instead fixes the frame at 6 bytes.
                            if (len == 0 && datalength == 3) {
                                if (data[1] == 0x32 && data[2] == (byte) 0xB1) {
                                    len = 6;
                                    LogcatManager.ShowLogcat(3, "Device Received Sign Real Response");
                                } else {
                                    len = 0x0;
                                    len |= data[1];
                                    len <<= 8;
                                    len |= (int) data[2] & 0xFF;
                                    len += 4;
                                    LogcatManager.ShowLogcat(3, "Device Received RESP Len = [" + len + "]");
                                }
                            }
                            // When the frame is complete, its len bytes are copied out, posted to
                            // the listener, and all frame state is reset, which also disarms the
                            // timeout for this request.
                            if (datalength == len) {
                                LogcatManager.ShowLogcat(3, "Device Received Done");

                                final int fileLength = len;
                                final byte[] fileContent = new byte[fileLength];
                                System.arraycopy(data, 0, fileContent, 0, fileLength);
                                // sByte keeps the latest frame; each callback delivers its own
                                // copy, so frames finishing before the handler runs stay distinct.
                                sByte = fileContent;
                                mHandler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                if(readerReceiveEventListener != null){
                                                    readerReceiveEventListener.OnReceiveData(fileContent);
                                        }
                                            }
                                        }
                                );
                                FTDriverUtil.Dmemset(data);
                                timeoutCheckYn = false;
                                datalength = 0;
                                len = 0;
                                ACK_Flag = false;
                            }
                        }
                    }
                }
            }while(!mStop);

            // A normal exit, after mStop was set, clears both flags so the next attach can start a
            // new loop.
            timeoutCheckYn = false;
            mRunningMainLoop = false;
            LogcatManager.ShowLogcat(3, "Device attached while end");

        }
    };

    /**
     * mStop is cleared first, or a stop left by an earlier disconnect would end the new thread
     * after its first pass. Every call starts another thread, so callers check mRunningMainLoop.
     */
    public void Mainloop(){
        mStop = false;
        mRunningMainLoop = true;
        LogcatManager.ShowLogcat(3,"Serial RECV Thread start : ");
        new Thread(mLoop).start();
    }

    /**
     * The value "E700M" turns on the USB-serial rule for devices named "Q10A" in both
     * GetDeviceList and connect.
     */
    public void setUpperModel(String paxUpperModel) {
        this.paxUpperModel = paxUpperModel;
    }

    /**
     * Stops the loop after its current poll, unregisters the receiver, and drops any pending
     * detach and queued listener posts. comm is not closed here; disconnect is a separate call.
     */
    public void release(){
        LogcatManager.ShowLogcat(3, "[UsbClientChannel] 자원 해제 및 스레드 종료");

        mStop = true;
        mRunningMainLoop = false;

        if (mContext != null && mUsbReceiver != null && isReceiverRegistered) {
            try {
                // The registered flag is cleared only when unregistering succeeds, so a failed
                // attempt can be retried by a later release.
                mContext.unregisterReceiver(mUsbReceiver);
                isReceiverRegistered = false;
                Log.d("VPOS", "UsbClientChannel Receiver 해제 완료");
            } catch (Exception e) {
                Log.e("VPOS", "Receiver 해제 실패: " + e.getMessage());
            }
        }


        if(debounceHandler!= null) {
            // Removing the pending detach step means a disconnect scheduled before release never
            // runs afterwards.
            debounceHandler.removeCallbacksAndMessages(null);
        }

        clearReaderReceiveEventListener();

        // Posts already queued, such as a frame or a timeout error, are discarded, so nothing
        // reaches a listener after release.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }
}
