/*
 * Connection setup is a fixed chain of callbacks: connect, then service discovery, then enabling
 * TX notifications, and only the descriptor write result is reported as connected or disconnected.
 * Outgoing frames are split into chunks in one queue and sent one at a time, and each next chunk
 * starts from the write-complete callback. Incoming notifications collect in one buffer until a
 * whole frame is present. Scanning stops on a timer run on the main thread. The GATT handle, the
 * RX characteristic and the write state are shared between callers and GATT callbacks.
 */
package com.solvero.lib.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solvero.lib.Command;
import com.solvero.lib.POSHelper;
import com.solvero.lib.Setting;
import com.talrivel.blelib.BleInterface;

import java.util.ArrayDeque;
import java.util.UUID;

/**
 * The reader's BLE link: scan, GATT connection over the reader's UART service, chunked writes to its
 * RX characteristic, and reassembly of the frames it notifies on TX (STX, command, 2-byte length L,
 * data, ETX, LRC: L + 2 bytes in all). Connection changes go to ConnectionResultLinstener as
 * BluetoothProfile.STATE_CONNECTED / STATE_DISCONNECTED, whole frames to MessageResultLinstener.
 */
public class bleDevice {
    private static final String TAG = "bleDevice";

    /**
     * If the peer lacks UART_SERVICE, onServicesDiscovered disconnects; RX is written to and TX
     * notifies.
     */
    public static final UUID UART_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID UART_RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID UART_TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final long SCAN_PERIOD = 10000;
    /**
     * Bytes per characteristic write: a 45-byte frame goes out as 20, 20 and 5.
     */
    private static final int CHUNK_SIZE = 20;

    private final Context mContext;
    private final BleInterface.ResultLinstener mResultLinstener;
    private BleInterface.ScanResultLinstener mScanLinstener;
    /**
     * Main-looper handler, so the scan timeout runs on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private int mModelType;
    private boolean mScanning = false;
    /**
     * Counts result callbacks in the current scan and is reset on each start.
     */
    private int mScanIndex = 0;

    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mRx;
    /**
     * Chunks waiting to be sent; its lock also guards mWriting and the reset of mGatt and mRx.
     */
    private final ArrayDeque<byte[]> mWriteQueue = new ArrayDeque<>();
    /**
     * True while a chunk is in flight, so writeDevice does not start a second send chain.
     */
    private boolean mWriting = false;
    /**
     * Bytes received but not yet handed on as a frame, kept across notifications.
     */
    private byte[] mRecv = new byte[0];

    public bleDevice(Context appContext, BleInterface.ResultLinstener l) {
        mContext = appContext;
        mResultLinstener = l;
    }

    public void setBleModelType(int type) {
        mModelType = type;
    }

    public void VAN_CODE(int code) {
        Setting.VAN_CODE(code);
    }

    public void setOnScanListener(BleInterface.ScanResultLinstener l) {
        mScanLinstener = l;
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (mScanLinstener != null) {
                String localName = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
                mScanLinstener.onResult(mScanIndex++, result.getDevice(), result.getRssi(), localName);
            }
        }
    };

    private final Runnable mStopScan = new Runnable() {
        @Override
        public void run() {
            // Makes stopping idempotent, so onScanFinished is reported once per scan.
            if (!mScanning) return;
            mScanning = false;
            BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(mScanCallback);
            if (mScanLinstener != null) mScanLinstener.onScanFinished();
        }
    };

    /** Scans for SCAN_PERIOD ms (or until called with false), then reports onScanFinished. */
    public void scanLeDevice(boolean enable) {
        if (enable) {
            // A second start during a scan is ignored and does not extend the timeout.
            if (mScanning) return;
            mScanning = true;
            mScanIndex = 0;
            mHandler.postDelayed(mStopScan, SCAN_PERIOD);
            BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().startScan(mScanCallback);
        } else {
            // Cancel the pending timeout first, or it could stop a scan started later.
            mHandler.removeCallbacks(mStopScan);
            mStopScan.run();
        }
    }

    public boolean connect(String address) {
        Log.d(TAG, "connect " + address + " model=" + mModelType + " van=" + Setting.getVanCode());
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // autoConnect is false and the transport is LE; a non-null handle only means the attempt
        // started, and the outcome arrives through the callbacks.
        mGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        return mGatt != null;
    }

    public void disconnect() {
        // The state callback that follows closes the handle and clears the state.
        if (mGatt != null) mGatt.disconnect();
    }

    /** Queues the frame in CHUNK_SIZE pieces; false when no link is open. */
    public boolean writeDevice(byte[] data) {
        // mRx is set only in onServicesDiscovered, so writes before service discovery return
        // false.
        if (mGatt == null || mRx == null) return false;
        synchronized (mWriteQueue) {
            // Empty data queues nothing but still returns true.
            for (int i = 0; i < data.length; i += CHUNK_SIZE) {
                mWriteQueue.add(POSHelper.getBytesBuffer(data, i, Math.min(CHUNK_SIZE, data.length - i)));
            }
            // Starts sending only when idle; otherwise onCharacteristicWrite continues the queue.
            if (!mWriting) writeNext();
        }
        return true;
    }

    private void writeNext() {
        synchronized (mWriteQueue) {
            byte[] chunk = mWriteQueue.poll();
            // mWriting becomes false when the queue is empty or the link is gone, so the next
            // writeDevice starts sending again.
            mWriting = chunk != null && mGatt != null;
            if (!mWriting) return;
            mRx.setValue(chunk);
            mGatt.writeCharacteristic(mRx);
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Connected is not reported yet; that waits for the descriptor write.
                gatt.discoverServices();
                return;
            }
            // Every other new state closes the handle and drops queued chunks and any partial
            // frame.
            gatt.close();
            synchronized (mWriteQueue) {
                mGatt = null;
                mRx = null;
                mWriteQueue.clear();
                mWriting = false;
            }
            mRecv = new byte[0];
            mResultLinstener.ConnectionResultLinstener(BluetoothProfile.STATE_DISCONNECTED);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(UART_SERVICE);
            if (service == null) {
                Log.d(TAG, "UART service not found");
                gatt.disconnect();
                return;
            }
            BluetoothGattCharacteristic tx = service.getCharacteristic(UART_TX);
            mRx = service.getCharacteristic(UART_RX);
            // Notifications need both the local enable and the descriptor write to the peer.
            gatt.setCharacteristicNotification(tx, true);
            BluetoothGattDescriptor cccd = tx.getDescriptor(CCCD);
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(cccd);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mResultLinstener.ConnectionResultLinstener(status == BluetoothGatt.GATT_SUCCESS
                    ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Sends the next chunk whatever the status of this one.
            writeNext();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            byte[] buf = new byte[mRecv.length + value.length];
            System.arraycopy(mRecv, 0, buf, 0, mRecv.length);
            System.arraycopy(value, 0, buf, mRecv.length, value.length);
            // A notification may hold part of a frame or several frames, so it is appended and
            // every whole frame is cut out.
            mRecv = buf;
            // A frame is STX, cmd, 2-byte length L and runs L + 2 bytes (ETX and LRC after the data)
            while (mRecv.length > 0) {
                // With STX first and at least 4 bytes, total is L + 2: L = 10 needs 12 bytes, so 8
                // buffered bytes wait, and 15 give one frame and leave 3 to check next. Data that
                // does not start with STX is passed on whole.
                int total = mRecv[0] != Command.STX ? mRecv.length
                        : mRecv.length < 4 ? -1 : POSHelper.byte2Int(POSHelper.getBytesBuffer(mRecv, 2, 2)) + 2;
                // Too few bytes: return and keep them for the next notification.
                if (total < 0 || total > mRecv.length) return;
                byte[] frame = POSHelper.getBytesBuffer(mRecv, 0, total);
                mRecv = POSHelper.getBytesBuffer(mRecv, total, mRecv.length - total);
                mResultLinstener.MessageResultLinstener(frame);
            }
        }
    };
}
