/*
 * Drives a C1IT BLE card reader through one bleDevice: each request method builds a command frame,
 * installs its listener and writes the frame, and the bleDevice callbacks publish connection state
 * and hand every received frame to the listener that is installed at that moment. All requests
 * share the single mListener slot, so a reply that arrives after a newer request goes to the newer
 * listener. A drop in connection ends a waiting request with OnError and clears the slot. The
 * single instance comes from getInstance.
 */
package com.zallezo.appvpos.device.ble;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.solvero.lib.Command;
import com.solvero.lib.POSHelper;
import com.solvero.lib.Setting;
import com.solvero.lib.ble.bleDevice;
import com.solvero.lib.util.DateUtil;
import com.talrivel.blelib.BleInterface;
import com.zallezo.appvpos.common.LogcatManager;
import com.zallezo.appvpos.listener.C1itResDataListener;

/**
 * C1IT BLE 리더기 연결과 요청 전문. 요청은 STX, 명령, 2바이트 길이(STX부터 데이터 끝까지), 데이터, ETX, LRC 로
 * 만들어 bleDevice 로 보내고, 리더기 응답 전문은 마지막 요청의 listener 로 돌려준다.
 */
public class C1itSdkManager {
    private static final byte CMD_GET_INFO = (byte) 0xA0;
    private static final byte CMD_KEY_SYNC = (byte) 0xA1;
    private static final byte CMD_KEY_USING = (byte) 0xA2;
    private static final byte CMD_TRADE = (byte) 0xA3;
    private static final byte CMD_VERIFY = (byte) 0xA5;
    private static final byte CMD_RESET = (byte) 0xAC;
    // VAN 구분 바이트 (KOVAN)
    private static final byte KEY_SYNC_VAN = 0x08;

    /**
     * Static and volatile so other threads can poll the connection state; it is written only by
     * the connection callback in the constructor.
     */
    public static volatile boolean IsReaderConnectedYn = false;

    private static C1itSdkManager instance = null;

    private final bleDevice mBleDevice;
    /**
     * The one listener slot shared by all requests. It is written by WriteDevice and the
     * disconnect path and read by the callbacks, and volatile makes each side see the latest
     * value.
     */
    private volatile C1itResDataListener mListener = null;

    private C1itSdkManager(Context context) {
        mBleDevice = new bleDevice(context, new BleInterface.ResultLinstener() {
            @Override
            public void ConnectionResultLinstener(int state) {
                // Any state other than STATE_CONNECTED counts as not connected, including
                // intermediate states, and so also ends a waiting request.
                IsReaderConnectedYn = state == BluetoothProfile.STATE_CONNECTED;
                LogcatManager.ShowLogcat(Log.DEBUG, "C1IT 연결 상태 [" + IsReaderConnectedYn + "]");

                // 응답을 기다리던 요청은 연결이 끊기면 오류로 끝난다
                C1itResDataListener l = mListener;
                if (!IsReaderConnectedYn && l != null) {
                    // The slot is cleared before OnError, so a repeated disconnect callback does
                    // not report the same request twice, and frames that arrive later are dropped.
                    mListener = null;
                    l.OnError("connect", "리더기 연결 끊김 리더기 확인 요망");
                }
            }

            @Override
            public void MessageResultLinstener(byte[] data) {
                LogcatManager.ShowLogcat(Log.DEBUG, "C1IT RECV [" + POSHelper.byteArrayToHex(data) + "]");
                // A local copy of the volatile field keeps the null check and the call on the same
                // listener while another thread may clear it.
                C1itResDataListener l = mListener;
                if (l != null) {
                    l.OnResult(data);
                }
            }
        });
        mBleDevice.setBleModelType(20);
        mBleDevice.VAN_CODE(Setting.KOVAN_CODE);
    }

    public static synchronized C1itSdkManager getInstance(Context ctx) {
        if (instance == null) {
            // The singleton keeps the application context rather than the caller's context,
            // because it outlives any one screen.
            instance = new C1itSdkManager(ctx.getApplicationContext());
        }
        return instance;
    }

    /** 연결 요청만 한다. 연결 완료는 IsReaderConnectedYn 으로 알 수 있다. */
    public boolean ConnectDevice(String deviceName, String macAddress) {
        LogcatManager.ShowLogcat(Log.DEBUG, "C1IT 연결 요청 [" + deviceName + "] [" + macAddress + "]");
        // Returns only whether bleDevice accepted the connect request; IsReaderConnectedYn becomes
        // true later, in ConnectionResultLinstener.
        return mBleDevice.connect(macAddress);
    }

    public void DisconnectDevice() {
        mBleDevice.disconnect();
    }

    public void DeviceReset() {
        // Reset takes no listener of its own. Its reply goes to whatever listener the previous
        // request installed, or is dropped if the slot is null.
        send(CMD_RESET, new byte[0], mListener);
    }

    public void DeviceInfo(C1itResDataListener l) {
        // The payload is the text of DateUtil.date() encoded with the platform default charset.
        send(CMD_GET_INFO, DateUtil.date().getBytes(), l);
    }

    public void DeviceVerify(C1itResDataListener l) {
        send(CMD_VERIFY, new byte[0], l);
    }

    /** 요청시각, VAN 구분, Base64 로 받은 키 3개를 풀어서 보낸다. */
    public void DeviceKeySync(String dateTime, String key1, String key2, String key3, C1itResDataListener l) {
        byte[] date = dateTime.getBytes();
        // Invalid Base64 in any key throws here, before a frame is built or sent.
        byte[] k1 = Base64.decode(key1, Base64.NO_WRAP);
        byte[] k2 = Base64.decode(key2, Base64.NO_WRAP);
        byte[] k3 = Base64.decode(key3, Base64.NO_WRAP);

        // Layout is date, one VAN byte, key1, key2, key3. For example, a 14-byte date and three
        // 16-byte keys give 14 + 1 + 48 = 63 data bytes and a 67-byte frame before ETX and LRC.
        byte[] data = new byte[date.length + 1 + k1.length + k2.length + k3.length];
        System.arraycopy(date, 0, data, 0, date.length);
        data[date.length] = KEY_SYNC_VAN;
        System.arraycopy(k1, 0, data, date.length + 1, k1.length);
        System.arraycopy(k2, 0, data, date.length + 1 + k1.length, k2.length);
        System.arraycopy(k3, 0, data, date.length + 1 + k1.length + k2.length, k3.length);

        send(CMD_KEY_SYNC, data, l);
    }

    public void DeviceKeyUsing(String transData, C1itResDataListener l) {
        send(CMD_KEY_USING, transData.getBytes(), l);
    }

    public void DeviceTrade(String tradeData, C1itResDataListener l) {
        send(CMD_TRADE, tradeData.getBytes(), l);
    }

    /** 이미 만들어진 전문(STX … ETX, LRC)을 그대로 보낸다. */
    public void WriteDevice(byte[] frame, C1itResDataListener l) {
        // The listener is installed before the write, so a reply that arrives quickly is already
        // routed to the caller.
        mListener = l;
        LogcatManager.ShowLogcat(Log.DEBUG, "C1IT SEND [" + POSHelper.byteArrayToHex(frame) + "]");

        // When the write fails the caller gets OnError with code "connect", and the listener stays
        // installed.
        if (!mBleDevice.writeDevice(frame) && l != null) {
            l.OnError("connect", "리더기를 연결하여 주십시오.");
        }
    }

    private void send(byte cmd, byte[] data, C1itResDataListener l) {
        // The header is four bytes (STX, command, two length bytes), followed by the data.
        byte[] packet = new byte[4 + data.length];
        // The length covers STX through the data end. An empty-payload DeviceVerify frame encodes
        // 4, and 63 data bytes encode 67.
        byte[] len = POSHelper.intTo2ByteArray(packet.length);

        packet[0] = Command.STX;
        packet[1] = cmd;
        packet[2] = len[0];
        packet[3] = len[1];
        System.arraycopy(data, 0, packet, 4, data.length);

        // Command.makeLrcData gets the frame up to the data end, and what it returns is what gets
        // written.
        WriteDevice(Command.makeLrcData(packet), l);
    }
}
