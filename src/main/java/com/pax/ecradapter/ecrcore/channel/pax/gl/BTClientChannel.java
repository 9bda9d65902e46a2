/*
 * Connects to a Bluetooth peer as a client through the GL comm helper, addressed by the device's
 * MAC address or by a plain identifier from the builder. connect turns the adapter on if needed,
 * drops any earlier comm, creates a new Bluetooth comm and lets GLCommChannel.connect apply
 * timeouts and notify listeners. Reads and writes check the connection status before delegating to
 * the base class.
 */
package com.pax.ecradapter.ecrcore.channel.pax.gl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.pax.ecradapter.ecrcore.ECRAdapterServer;
import com.pax.ecradapter.ecrcore.utils.LogUtil;
import com.pax.ecradapter.ecrcore.utils.Utils;

public class BTClientChannel extends GLCommChannel {
    private String bluetoothIdentifier;
    private BluetoothAdapter mBluetoothAdapter;
    public BTClientChannel(final ECRAdapterServer.Builder builder) {
        super(builder);
    }

    @Override
    public void setBuilder(ECRAdapterServer.Builder builder){
        // Runs from the GLCommChannel constructor; bluetoothIdentifier has no initializer, so the
        // value set here survives the subclass's field initialization.
        super.setBuilder(builder);
        isClient = true;
        if(null != builder){
            final BluetoothDevice bluetoothDevice = builder.getBluetoothDevice();
            if (bluetoothDevice != null) {
                bluetoothIdentifier = bluetoothDevice.getAddress();
            } else {
                // Used only when the builder holds no BluetoothDevice; it may be null, in which
                // case connect does nothing.
                bluetoothIdentifier = builder.getBluetoothIdentifier();
            }
        }
    }

    @Override
    public boolean connect() {
        boolean isSuccess = false;
        if (bluetoothIdentifier != null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            }
            // Closes any previous comm so that only the newly created one stays open.
            disconnect();
            comm = paxGLComm.createBt(bluetoothIdentifier);
            isSuccess = super.connect();
            LogUtil.d(TAG, "bluetoothIdentifier : " + bluetoothIdentifier);
            LogUtil.d(TAG, "isSuccess : " + isSuccess);
        }
        return isSuccess;
    }

    @Override
    public Object read() {
        if (!isConnected()) {
            // When not connected, returns Utils.EMPTY_BYTE_ARRAY without touching the comm.
            return Utils.EMPTY_BYTE_ARRAY;
        }
        return super.read();
    }

    @Override
    public Object read(int length) {
        if (!isConnected()) {
            // When not connected, returns a zero-filled array of the requested size; for example,
            // read(4) gives {0,0,0,0}.
            return new byte[length];
        }
        return super.read(length);
    }

    @Override
    public boolean write(byte[] data) {
        if (!isConnected()) {
            return false;
        }
        return super.write(data);
    }
}
