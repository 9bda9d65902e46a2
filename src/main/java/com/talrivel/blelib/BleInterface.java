/*
 * Nested callback interfaces that a BLE client implements to receive connection results, incoming
 * message bytes, per-device scan results and a scan-finished signal.
 */
package com.talrivel.blelib;

import android.bluetooth.BluetoothDevice;

public class BleInterface {

    //연결시 결과값 리스너 인터페이스
    public interface ResultLinstener {
        public void ConnectionResultLinstener(int result);
        public void MessageResultLinstener(byte[] result);

    }

    //스캔시 결과값 리스너 인터페이스
    public interface ScanResultLinstener {
        public void onResult(int index, BluetoothDevice device, int rssi, String localName);
        public void onScanFinished();
    }

}
