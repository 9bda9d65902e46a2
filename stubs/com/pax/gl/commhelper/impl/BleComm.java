// Stand-in for the PAX GL comm helper (vendor library, not available): its Bluetooth LE comm on Android's
// BluetoothGatt. The peer offers SERVICE with WRITE (the comm writes to it in 20-byte chunks) and NOTIFY (the
// peer's data, buffered until read).
package com.pax.gl.commhelper.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.exception.CommException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class BleComm implements IComm {
    public static final UUID SERVICE = UUID.fromString("5a1d0001-7c3e-4f2b-9d61-0b8e4c2a7f10");
    public static final UUID WRITE = UUID.fromString("5a1d0002-7c3e-4f2b-9d61-0b8e4c2a7f10");
    public static final UUID NOTIFY = UUID.fromString("5a1d0003-7c3e-4f2b-9d61-0b8e4c2a7f10");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int CHUNK = 20;

    private final Context context;
    private final String address;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final Semaphore written = new Semaphore(0);
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCharacteristic writeChar;
    private volatile boolean connected;
    private volatile boolean receiving;
    private CountDownLatch ready;
    private int connectTimeout = 20000;
    private int recvTimeout = 20000;
    private int sendTimeout = 20000;

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else {
                connected = false;
                ready.countDown();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE);
            BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(NOTIFY);
            if (notify == null || !g.setCharacteristicNotification(notify, true)) {
                ready.countDown();
                return;
            }
            writeChar = service.getCharacteristic(WRITE);
            BluetoothGattDescriptor cccd = notify.getDescriptor(CCCD);
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(cccd);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            connected = status == BluetoothGatt.GATT_SUCCESS && writeChar != null;
            ready.countDown();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            written.release();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            synchronized (received) {
                received.writeBytes(value);
                received.notifyAll();
            }
        }
    };

    BleComm(Context context, String address) {
        this.context = context;
        this.address = address;
    }

    @Override
    public void setConnectTimeout(int timeout) {
        connectTimeout = timeout;
    }

    @Override
    public void setRecvTimeout(int timeout) {
        recvTimeout = timeout;
    }

    @Override
    public void setSendTimeout(int timeout) {
        sendTimeout = timeout;
    }

    /**
     * Blocks until the link is up with notifications on, or the connect timeout passes.
     */
    @Override
    public void connect() throws CommException {
        if (connected) return;
        try {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            ready = new CountDownLatch(1);
            gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
            if (!ready.await(connectTimeout, TimeUnit.MILLISECONDS) || !connected) {
                disconnect();
                throw new CommException(1);
            }
        } catch (RuntimeException | InterruptedException e) {
            disconnect();
            throw new CommException(1);
        }
    }

    @Override
    public void disconnect() {
        connected = false;
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
    }

    @Override
    public void cancelRecv() {
        receiving = false;
    }

    @Override
    public void reset() {
        synchronized (received) {
            received.reset();
        }
    }

    @Override
    public EConnectStatus getConnectStatus() {
        return connected ? EConnectStatus.CONNECTED : EConnectStatus.DISCONNECTED;
    }

    @Override
    public byte[] recvNonBlocking() throws CommException {
        if (!connected) throw new CommException(3);
        synchronized (received) {
            byte[] data = received.toByteArray();
            received.reset();
            return data;
        }
    }

    /**
     * Waits up to the receive timeout; gives fewer bytes when it runs out.
     */
    @Override
    public byte[] recv(int len) throws CommException {
        long deadline = System.currentTimeMillis() + recvTimeout;
        receiving = true;
        synchronized (received) {
            try {
                while (received.size() < len && System.currentTimeMillis() < deadline) {
                    if (!receiving) throw new CommException(5);
                    if (!connected) throw new CommException(3);
                    received.wait(50);
                }
            } catch (InterruptedException e) {
                throw new CommException(3);
            }
            byte[] all = received.toByteArray();
            received.reset();
            received.write(all, Math.min(len, all.length), Math.max(all.length - len, 0));
            return Arrays.copyOf(all, Math.min(len, all.length));
        }
    }

    @Override
    public void send(byte[] data) throws CommException {
        for (int i = 0; i < data.length; i += CHUNK) {
            BluetoothGatt g = gatt;
            if (!connected || g == null) throw new CommException(2);
            writeChar.setValue(Arrays.copyOfRange(data, i, Math.min(i + CHUNK, data.length)));
            try {
                if (!g.writeCharacteristic(writeChar) || !written.tryAcquire(sendTimeout, TimeUnit.MILLISECONDS)) {
                    throw new CommException(2);
                }
            } catch (InterruptedException e) {
                throw new CommException(2);
            }
        }
    }
}
