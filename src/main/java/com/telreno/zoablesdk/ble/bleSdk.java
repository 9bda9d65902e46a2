/*
 * Connects to one reader over BLE and moves frames both ways. BleScan reports advertisements to
 * the scan listener and stops by itself. Connect opens a GATT link whose callbacks discover the
 * service, switch notifications on and then report ready to the connection listener. writeDevice
 * queues a frame as 20-byte pieces and sends one piece per write confirmation, and onReceive
 * gathers notification bytes into whole frames for the SDK handler. A frame written before service
 * discovery ends in HANDLER_MSGCODE_SENDING_FAIL, and a disconnect clears the queue and the
 * receive buffer.
 */
package com.telreno.zoablesdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talrivel.blelib.BleInterface;
import com.telreno.zoablesdk.Command;
import com.telreno.zoablesdk.ZoaSdk;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;

/**
 * BLE transport of the reader: scan, GATT connection, frames written to the reader's write
 * characteristic in 20-byte pieces, and reply frames put together from its notifications and
 * handed to the SDK handler (arg1 HANDLER_MSGCODE_RECVDATA, obj the frame).
 */
public class bleSdk {
    /**
     * The reader's service with its write and notify characteristics; the link is dropped when the
     * service is missing.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID WRITE_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID NOTIFY_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Standard descriptor through which notifications of the notify characteristic are switched
     * on.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * 20 bytes is the payload of one write at the default BLE MTU of 23.
     */
    private static final int CHUNK_SIZE = 20;
    private static final long SCAN_PERIOD = 5000;

    /**
     * Set by the constructor, so it is null until a transport has been built.
     */
    private static bleSdk mInstance;

    private final Context mCtx;
    private final bleSdkInterface.ConnectionListener mConnectionListener;
    private final Handler mHandler;
    private final Handler mScanHandler = new Handler(Looper.getMainLooper());
    private BleInterface.ScanResultLinstener mScanListener;
    private boolean mScanning = false;
    /**
     * Number for the next scan result; reset at each start and counting callbacks, not distinct
     * devices.
     */
    private int mScanIndex = 0;

    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private final ArrayDeque<byte[]> mSendQueue = new ArrayDeque<>();
    /**
     * True while a piece is in flight, so a new frame queues instead of starting a second write.
     */
    private boolean mWriting = false;
    /**
     * Bytes that do not yet form a whole frame, kept across notifications.
     */
    private final ByteArrayOutputStream mRecvBuffer = new ByteArrayOutputStream();

    public bleSdk(Context ctx, bleSdkInterface.ConnectionListener listener, Handler handler) {
        mCtx = ctx;
        mConnectionListener = listener;
        mHandler = handler;
        mInstance = this;
    }

    // the transport that ZoaSdk built
    public static bleSdk getInstance() {
        return mInstance;
    }

    public void setOnScanResultListener(BleInterface.ScanResultLinstener listener) {
        mScanListener = listener;
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String localName = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
            if (mScanListener != null) mScanListener.onResult(mScanIndex++, result.getDevice(), result.getRssi(), localName);
        }
    };

    private final Runnable mStopScan = () -> BleScan(false);

    /**
     * true starts a scan that stops by itself after SCAN_PERIOD; false stops it. Each stop ends
     * with onScanFinished.
     */
    public void BleScan(boolean enable) {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (enable) {
            // Removing the pending stop first makes a restart run a full new period instead of
            // being cut short by the earlier stop.
            mScanHandler.removeCallbacks(mStopScan);
            mScanIndex = 0;
            // The scan counts as running even without a scanner (Bluetooth off), so it still ends
            // with onScanFinished after the period.
            mScanning = true;
            mScanHandler.postDelayed(mStopScan, SCAN_PERIOD);
            if (scanner != null) scanner.startScan(mScanCallback);
        } else if (mScanning) {
            mScanning = false;
            mScanHandler.removeCallbacks(mStopScan);
            if (scanner != null) scanner.stopScan(mScanCallback);
            if (mScanListener != null) mScanListener.onScanFinished();
        }
    }

    /**
     * The VAN code is the one the reader writes into its key frames (Command.VAN_CODE).
     */
    public void Connect(String address, String vanCode) {
        // parseInt throws on a non-numeric code before the old link is touched; the cast keeps the
        // low 8 bits, so "300" becomes 44.
        Command.VAN_CODE = (byte) Integer.parseInt(vanCode);
        // Closing the old link and clearing the queue keeps pieces of an earlier frame from
        // reaching the new reader.
        if (mGatt != null) mGatt.close();
        mGatt = null;
        mWriteCharacteristic = null;
        synchronized (mSendQueue) {
            mSendQueue.clear();
            mWriting = false;
        }
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // autoConnect false makes one direct attempt; TRANSPORT_LE keeps a dual-mode device on LE.
        mGatt = device.connectGatt(mCtx, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    // the disconnection is reported through onConnectionStateChange
    public void DisConnect() {
        if (mGatt != null) mGatt.disconnect();
    }

    public void writeDevice(byte[] data) {
        synchronized (mSendQueue) {
            // For a 45-byte frame i takes 0, 20 and 40, giving pieces of 20, 20 and 5 bytes; an
            // empty array adds nothing.
            for (int i = 0; i < data.length; i += CHUNK_SIZE) {
                mSendQueue.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + CHUNK_SIZE)));
            }
            // With a write in flight the pieces wait, and onCharacteristicWrite sends them in
            // order.
            if (!mWriting) writeNext();
        }
    }

    private void writeNext() {
        synchronized (mSendQueue) {
            byte[] chunk = mSendQueue.poll();
            // An empty queue clears mWriting, so the next writeDevice starts writing again.
            mWriting = chunk != null;
            if (chunk == null) return;
            BluetoothGatt gatt = mGatt;
            BluetoothGattCharacteristic characteristic = mWriteCharacteristic;
            boolean sent = false;
            if (gatt != null && characteristic != null) {
                characteristic.setValue(chunk);
                sent = gatt.writeCharacteristic(characteristic);
            }
            // No link, no write characteristic yet or a refused write drops the whole queue, later
            // frames included, and reports the failure once.
            if (!sent) {
                mSendQueue.clear();
                mWriting = false;
                Message msg = mHandler.obtainMessage();
                msg.arg1 = ZoaSdk.HANDLER_MSGCODE_SENDING_FAIL;
                mHandler.sendMessage(msg);
            }
        }
    }

    // Gathers notifications until a whole frame (length field + ETX + LRC) is there.
    private void onReceive(byte[] value) {
        synchronized (mRecvBuffer) {
            mRecvBuffer.write(value, 0, value.length);
            byte[] buf = mRecvBuffer.toByteArray();
            int start = 0;
            while (buf.length - start >= 4) {
                // Big-endian length at bytes 2..3; the frame taken is len + 2 bytes from STX, so
                // len 10 gives 12 bytes.
                int len = ((buf[start + 2] & 0xFF) << 8) | (buf[start + 3] & 0xFF);
                // A byte that is not STX, or a length below the 4-byte header, is skipped one at a
                // time until a frame start lines up.
                if (buf[start] != Command.STX || len < 4) {
                    start++;
                    continue;
                }
                // With len 10 and 8 bytes so far the frame waits; when 4 more arrive the 12 bytes
                // are posted.
                if (buf.length - start < len + 2) break;
                Message msg = mHandler.obtainMessage();
                msg.arg1 = ZoaSdk.HANDLER_MSGCODE_RECVDATA;
                msg.obj = Arrays.copyOfRange(buf, start, start + len + 2);
                mHandler.sendMessage(msg);
                start += len + 2;
            }
            // Skipped bytes and posted frames are dropped; a partial frame or a tail under 4 bytes
            // waits for the next notification.
            mRecvBuffer.reset();
            mRecvBuffer.write(buf, start, buf.length - start);
        }
    }

    private void onDisconnected(BluetoothGatt gatt) {
        gatt.close();
        // mGatt is cleared only when it still refers to this link.
        if (mGatt == gatt) mGatt = null;
        mWriteCharacteristic = null;
        synchronized (mSendQueue) {
            mSendQueue.clear();
            mWriting = false;
        }
        // Leftover bytes are discarded so they are not joined to frames of the next link.
        mRecvBuffer.reset();
        mConnectionListener.onState(false);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                mGatt = gatt;
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                onDisconnected(gatt);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                // The disconnect comes back through onConnectionStateChange to onDisconnected,
                // which reports false.
                gatt.disconnect();
                return;
            }
            // Set here, so writes are possible once discovery ends, before notifications are on.
            mWriteCharacteristic = service.getCharacteristic(WRITE_UUID);
            BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
            gatt.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor cccd = notify.getDescriptor(CCCD_UUID);
            // Without the descriptor there is nothing to write and the link is reported ready at
            // once.
            if (cccd == null) {
                mConnectionListener.onState(true);
            } else {
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(cccd);
            }
        }

        // ready once the reader sends its notifications
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mConnectionListener.onState(status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Each confirmation, whatever its status, sends the next queued piece.
            writeNext();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onReceive(characteristic.getValue());
        }
    };
}
