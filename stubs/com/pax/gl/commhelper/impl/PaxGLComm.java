// Stand-in for the PAX GL comm helper (vendor library, not available): only what the ECR and PAX reader channels
// call; TCP runs on plain java.net sockets, Bluetooth LE on Android's BluetoothGatt, the Bluetooth server on Android's
// BluetoothServerSocket, USB host on com.pax.usbhost.
package com.pax.gl.commhelper.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pax.gl.commhelper.IBtScanner;
import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.IServer;

public class PaxGLComm {
    private static PaxGLComm sInstance;
    private final Context context;

    private PaxGLComm(Context context) {
        this.context = context;
    }

    public static synchronized PaxGLComm getInstance(Context context) {
        if (sInstance == null) sInstance = new PaxGLComm(context.getApplicationContext());
        return sInstance;
    }

    public IComm createTcpClient(String host, int port) {
        return new TcpComm(host, port);
    }

    /**
     * @param timeout accept timeout in ms, how often the server checks that it was stopped
     */
    public IServer createTcpServer(int port, int timeout, IServer.ITcpServerListener listener) {
        return new TcpServer(port, timeout, listener);
    }

    /**
     * A Bluetooth LE link to the device with this MAC address.
     */
    public IComm createBt(String identifier) {
        return new BleComm(context, identifier);
    }

    /**
     * A classic Bluetooth (serial port profile) server; timeout in ms is how long one accept waits before the server
     * checks that it was stopped.
     */
    public IServer getBtServer(int timeout, IServer.IBtServerListener listener) {
        return new BtServer(timeout, listener);
    }

    public ICommUsbHost createUsbHost() {
        return new UsbHostComm(context);
    }

    /**
     * Scans for Bluetooth LE devices for the given seconds, then reports onFinished on the main thread. Null when
     * Bluetooth is off.
     */
    public IBtScanner getBleScanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) return null;
        return (listener, timeout) -> {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            ScanCallback callback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    BluetoothDevice device = result.getDevice();
                    listener.onDiscovered(new IBtScanner.IBtDevice() {
                        @Override
                        public String getName() {
                            return device.getName();
                        }

                        @Override
                        public String getIdentifier() {
                            return device.getAddress();
                        }
                    });
                }
            };
            scanner.startScan(callback);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                scanner.stopScan(callback);
                listener.onFinished();
            }, timeout * 1000L);
        };
    }
}
