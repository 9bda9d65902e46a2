/*
 * Wraps the ZoaSdk singleton for a ZOA BLE reader: each device method forwards its arguments and
 * listener unchanged to the matching ZoaSdk call. The only state kept here is the static
 * IsReaderConnectedYn flag, which ZoaSdk updates through the connection listener registered in the
 * constructor. The ZoaSdk instance is created with the context from the first getInstance call.
 */
package com.zallezo.appvpos.device.ble;

import android.content.Context;
import android.util.Log;

import com.telreno.zoablesdk.Command;
import com.telreno.zoablesdk.ZoaSdk;
import com.telreno.zoablesdk.ble.bleSdkInterface;
import com.zallezo.appvpos.common.LogcatManager;

/**
 * ZOA(TELRENO) BLE 리더기 연결과 명령 전송. ZoaSdk 를 감싸며, 응답 프레임은 각 요청의 listener 로 그대로 전달된다.
 */
public class ZoaSdkManager {
    // 다른 스레드가 연결 여부를 기다리며 읽는다 (ZoaReaderManager.connectRunnable)
    public static volatile boolean IsReaderConnectedYn = false;

    private static ZoaSdkManager instance;
    private final ZoaSdk zoaSdk;

    private ZoaSdkManager(Context context) {
        // The listener is registered once, here, so the flag follows the SDK for the lifetime of
        // this singleton.
        zoaSdk = ZoaSdk.getInstance(context);
        zoaSdk.BleConnectionListener(new bleSdkInterface.ConnectionListener() {
            @Override
            public void onState(boolean state) {
                // Written from the SDK's connection callback. Volatile lets a thread that polls
                // the flag see the change without locking.
                IsReaderConnectedYn = state;
                LogcatManager.ShowLogcat(Log.DEBUG, "ZOA 리더기 " + (state ? "연결" : "연결 해제"));
            }
        });
    }

    public static synchronized ZoaSdkManager getInstance(Context context) {
        // Later calls ignore their context argument; only the first one reaches
        // ZoaSdk.getInstance.
        if (instance == null) instance = new ZoaSdkManager(context);
        return instance;
    }

    // VAN 코드는 키 동기화 프레임에 들어가는 Command.VAN_CODE 를 그대로 쓴다
    public boolean ConnectDevice(String deviceName, String macAddress) {
        LogcatManager.ShowLogcat(Log.DEBUG, "ZOA 리더기 연결 요청 [" + deviceName + "] [" + macAddress + "]");
        // The result only says whether the SDK accepted the connect request; the actual connection
        // is reported later through onState.
        return zoaSdk.Zoa_Device_Connect(macAddress, String.valueOf(Command.VAN_CODE));
    }

    public void DisconnectDevice() {
        zoaSdk.Zoa_Device_Disconnect();
    }

    public void DeviceReset() {
        // The reset call takes no listener, so any reply to it is not passed back through this
        // class.
        zoaSdk.Zoa_KOV_Device_Reset();
    }

    public void DeviceInfo(bleSdkInterface.ResDataListener listener) {
        zoaSdk.Zoa_KOV_Device_Info(listener);
    }

    public void DeviceVerify(bleSdkInterface.ResDataListener listener) {
        zoaSdk.Zoa_KOV_Device_Verify(listener);
    }

    public void DeviceKeySync(String member, String route, String crc, bleSdkInterface.ResDataListener listener) {
        zoaSdk.Zoa_KOV_Device_Key_Sync(member, route, crc, listener);
    }

    public void DeviceKeyUsing(String id, String vector, String check, bleSdkInterface.ResDataListener listener) {
        zoaSdk.Zoa_KOV_Device_Key_Using(id, vector, check, listener);
    }

    // 거래 프레임의 26 byte: 읽기방식(I/M) 1, 거래구분(S/V) 1, 요청일시 14, 금액 10
    public void DeviceTrade(String readType, String transType, String requestDateTime, String amount, bleSdkInterface.ResDataListener listener) {
        zoaSdk.Zoa_KOV_Device_Trade(readType, transType, requestDateTime, amount, listener);
    }

    // 서명 이미지 출력 (UtilManager.GetSignImageDataByZoa 로 변환한 데이터)
    public void WriteDeviceSignResponse(byte[] signData, bleSdkInterface.ResDataListener listener) {
        zoaSdk.__Printer_Bmp(signData, listener);
    }
}
