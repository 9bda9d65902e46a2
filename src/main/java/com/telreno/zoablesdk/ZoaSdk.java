/*
 * Exposes the card reader's operations to an app as one shared object that wraps a bleSdk
 * connection. Most operations store the caller's response listener in a single shared slot, then
 * build a frame with Command, seal it with makeLrcData and write it to the device. Received bytes
 * come back from bleSdk as messages to mHandler, which passes them to whichever listener was
 * stored last. Connection changes come through mConnectlistener and are reposted on the main
 * thread to the listener registered with BleConnectionListener. getInstance(Context) must run
 * before getInstance() so that a context is stored.
 */
package com.telreno.zoablesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.telreno.zoablesdk.Utils.Utils;
import com.telreno.zoablesdk.ble.bleSdk;
import com.telreno.zoablesdk.ble.bleSdkInterface;

public class ZoaSdk {
    public static final String SDK_VER = "KOV002";

    /**
     * Owns the BLE link; the constructor builds one per ZoaSdk.
     */
    private bleSdk mbleSdk;
    private bleSdkInterface.ConnectionListener mConnectlistener;
    /**
     * App-supplied connection callback set through BleConnectionListener; while it is null,
     * connection events are dropped.
     */
    private bleSdkInterface.ConnectionListener mResultConnectlistener;

    /**
     * The single response callback that all commands share; each command that takes a listener
     * replaces it.
     */
    private bleSdkInterface.ResDataListener mResDataListener;
    /**
     * Static, so every construction overwrites it and getInstance() reuses the latest value.
     */
    private static Context mCtx;
    private static ZoaSdk mInstance;


    /**
     * mHandler matches these codes against msg.arg1, not msg.what.
     */
    public final static int HANDLER_MSGCODE_RECVDATA = 65001;
    public final static int HANDLER_MSGCODE_SENDING_FAIL = 30001;


    /**
     * mHandler is a field initializer, so it already exists when this body passes it to bleSdk.
     */
    public ZoaSdk(Context context){
        mCtx = context;

        mConnectlistener = new bleSdkInterface.ConnectionListener() {
            @Override
            public void onState(boolean state) {
                if(state){
                    // Reposts to the main thread so the app callback runs there, whatever thread
                    // bleSdk reports from.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // BLE 연결 이벤트 전달
                        if(mResultConnectlistener != null) mResultConnectlistener.onState(true);
                    });
                }else {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // BLE 연결 해재 이벤트 전달
                        if(mResultConnectlistener != null) mResultConnectlistener.onState(false);
                    });
                }
            }
        };

        mbleSdk = new bleSdk(mCtx, mConnectlistener, mHandler);
    }

    /**
     * Uses the stored static context; if no context was ever given, a ZoaSdk is built with null.
     */
    public static ZoaSdk getInstance(){
        if(mInstance == null) {
            mInstance = new ZoaSdk(mCtx);
        }
        return mInstance;
    }

    /**
     * The context is used only when the instance is first created; later calls return the existing
     * instance unchanged.
     */
    public static ZoaSdk getInstance(Context ctx) {
        if(mInstance == null) mInstance = new ZoaSdk(ctx);
        return mInstance;
    }

    public Context getContext() { return mCtx; }

    /**
     *
     * @param listener OnState : true 연결 완료, false : 연결 해재 또는 연결 실패
     */
    public void BleConnectionListener(bleSdkInterface.ConnectionListener listener) {
        mResultConnectlistener = listener;
    }

    /**
     * true means only that a connection was requested; the outcome arrives later through the
     * listener set by BleConnectionListener.
     */
    public boolean Zoa_Device_Connect(String address, String vanCode) {

        if(TextUtils.isEmpty(vanCode)) return false;

        mbleSdk.Connect(address, vanCode);

        return true;
    }

    public void Zoa_Device_Disconnect() {
        mbleSdk.DisConnect();
    }

    public void Zoa_KOV_Device_Reset() {
        // Leaves the response listener as it was, so any reply goes to the listener from the
        // previous command.
        byte[] sendbytes = Command.makeLrcData(Command.ReaderInit());
        mbleSdk.writeDevice(sendbytes);
    }

    public void Zoa_KOV_Device_Key_Public(String siv, byte[] pki, bleSdkInterface.ResDataListener listener) {
        // A reply is handed to whichever listener is current when it arrives, so each command
        // should get its reply before the next one replaces the listener.
        setResDataLinstener(listener);

        byte[] sendbytes = Command.makeLrcData(Command.Publickey(siv, pki));
        mbleSdk.writeDevice(sendbytes);
    }

    public void Zoa_KOV_Device_Info(bleSdkInterface.ResDataListener listener) {
        setResDataLinstener(listener);

        byte[] sendbytes = Command.makeLrcData(Command.GetSystemInfo());
        mbleSdk.writeDevice(sendbytes);
    }

    public void Zoa_KOV_Device_Key_Sync(String enckey, String keyhash, String enckey2,  bleSdkInterface.ResDataListener listener) {
        setResDataLinstener(listener);

        byte[] sendbytes = Command.makeLrcData(Command.KeySync(enckey, keyhash, enckey2));
        mbleSdk.writeDevice(sendbytes);
    }

    public void Zoa_KOV_Device_Key_Using(String traceid1, String tmk, String traceid2, bleSdkInterface.ResDataListener listener) {
        setResDataLinstener(listener);
        byte[] sendbytes = Command.makeLrcData(Command.KeyDownload(traceid1, tmk, traceid2));
        mbleSdk.writeDevice(sendbytes);
    }

    public void Zoa_KOV_Device_Trade(String amount, String tip, String installMonth, String buyerInfo, bleSdkInterface.ResDataListener listener) {
        setResDataLinstener(listener);
        // buyerInfo goes through Utils.StringFillValue with width 10 and '0' before Command.Trade
        // joins it into the fixed 26-byte payload.
        buyerInfo = Utils.StringFillValue(buyerInfo, 10, "0");

        byte[] sendbytes = Command.makeLrcData(Command.Trade(amount, tip, installMonth, buyerInfo));
        mbleSdk.writeDevice(sendbytes);
    }

    public void Zoa_KOV_Device_IC_Complete(String resIcScript, bleSdkInterface.ResDataListener listener) {
        setResDataLinstener(listener);

        byte[] sendbytes = Command.makeLrcData(Command.ICComplete(resIcScript));
        mbleSdk.writeDevice(sendbytes);
    }

    public void Zoa_KOV_Device_Verify(bleSdkInterface.ResDataListener listener) {
        setResDataLinstener(listener);
        byte[] sendbytes = Command.makeLrcData(Command.ReaderIntegrityCheck());
        mbleSdk.writeDevice(sendbytes);
    }

    public void Zoa_Device_Firm_Update_Ready(String firmwareVersion, int firmwarelen, bleSdkInterface.ResDataListener listener) {
        setResDataLinstener(listener);
        byte[] sendbytes = Command.makeLrcData(Command.FirmwareReady(firmwareVersion, firmwarelen));
        mbleSdk.writeDevice(sendbytes);
    }

    public void Zoa_Device_Firm_Update_Push(int partSeq, int partCount, byte[] partData, bleSdkInterface.ResDataListener listener) {
        setResDataLinstener(listener);
        byte[] sendbytes = Command.makeLrcData(Command.FirmwarePush(partSeq, partCount, partData));
        mbleSdk.writeDevice(sendbytes);
    }

    public void Zoa_Device_Battery(bleSdkInterface.ResDataListener listener) {
        setResDataLinstener(listener);
        byte[] sendbytes = Command.makeLrcData(Command.DeviceBattery());
        mbleSdk.writeDevice(sendbytes);
    }

    public void Zoa_Device_Power_Off(bleSdkInterface.ResDataListener listener) {
        setResDataLinstener(listener);
        byte[] sendbytes = Command.makeLrcData(Command.DevicePowerOff());
        mbleSdk.writeDevice(sendbytes);
    }

    public void Zoa_Device_Serial(String serial, bleSdkInterface.ResDataListener listener) {
        setResDataLinstener(listener);
        byte[] sendbytes = Command.makeLrcData(Command.SerialPush(serial));
        mbleSdk.writeDevice(sendbytes);
    }

    public void Zoa_Device_Test_IC(bleSdkInterface.ResDataListener listener) {
        setResDataLinstener(listener);

        // IC 테스트 커맨드 전송
        byte[] sendbytes = Command.makeLrcData(Command.TestICCard());
        mbleSdk.writeDevice(sendbytes);
    }

    public void Zoa_Device_Test_MSR(bleSdkInterface.ResDataListener listener) {
        setResDataLinstener(listener);
        // MSR 테스트 커맨드 전송
        byte[] sendbytes = Command.makeLrcData(Command.TestMsr());
        mbleSdk.writeDevice(sendbytes);
    }

    public void __Printer(String printStr, bleSdkInterface.ResDataListener listener){
       setResDataLinstener(listener);
       byte[] sendbytes = Command.makeLrcData(Command.Printer(printStr));
       mbleSdk.writeDevice(sendbytes);
    }

    public void __Printer_Bmp(byte[] data_arr, bleSdkInterface.ResDataListener listener){
        setResDataLinstener(listener);
        byte[] sendbytes = Command.makeLrcData(Command.Printer_Bmp(data_arr));
        mbleSdk.writeDevice(sendbytes);
    }

    /**
     * Created with no Looper argument, so it binds to the looper of the thread that constructs
     * ZoaSdk, and that thread must have one.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1)
            {
                case HANDLER_MSGCODE_SENDING_FAIL:
                    break;
                case HANDLER_MSGCODE_RECVDATA:
                    // Raw frame bytes from bleSdk, passed on as received without Command.make
                    // parsing.
                    byte[] rxbuff = (byte[])msg.obj;

                    if(mResDataListener != null) mResDataListener.OnResult(rxbuff);

                    break;
            }
        }
    };

    /**
     * Most command methods also call this, so a listener set here lasts only until the next such
     * command.
     */
    public void setResDataLinstener(bleSdkInterface.ResDataListener listener) { mResDataListener = listener; }
}
