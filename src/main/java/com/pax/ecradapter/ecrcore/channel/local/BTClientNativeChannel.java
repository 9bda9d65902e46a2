/*
 * Connects as a Bluetooth client to a target device known either from the builder or by matching
 * an address against the adapter's bonded devices. Once the RFCOMM socket is open, it wraps the
 * socket streams for the shared read and write code in BTNativeChannel and reports the connection
 * through onConnect.
 */
package com.pax.ecradapter.ecrcore.channel.local;

import android.bluetooth.BluetoothDevice;

import com.pax.ecradapter.ecrcore.ECRAdapterServer;
import com.pax.ecradapter.ecrcore.utils.LogUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Set;

public class BTClientNativeChannel extends BTNativeChannel {

    private static final String TAG = "BTClientNativeChannel";
    /**
     * 客户端根据蓝牙mac地址查找已配对设备
     */
    private String mBluetoothIdentifier;

    public BTClientNativeChannel(ECRAdapterServer.Builder builder) {
        super(builder);
        isClient = true;
        // The builder's device wins; its address is kept for lookup, otherwise the builder's
        // identifier string is used as the address.
        if (builder != null) {
            BluetoothDevice bluetoothDevice = builder.getBluetoothDevice();
            if (bluetoothDevice != null) {
                mBluetoothIdentifier = bluetoothDevice.getAddress();
            } else {
                mBluetoothIdentifier = builder.getBluetoothIdentifier();
            }
        }
    }

    @Override
    public boolean connect() {
        // The parent call only gets the default adapter and enables it; its result is ignored
        // here.
        super.connect();

        // The bonded-device search runs only when no device was given; a match is stored, so
        // isConnected will also check the remote device against it.
        if ((this.mBluetoothDevice == null) && mBluetoothIdentifier != null) {
            Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
            if (devices.size() > 0) {
                for (BluetoothDevice device : devices) {
                    String btAddr = device.getAddress();
                    // Matching is an exact, case-sensitive string comparison against the device
                    // address.
                    if (btAddr.equals(mBluetoothIdentifier)) {
                        mBluetoothDevice = device;
                        break;
                    }
                }
            }
        }

        if (this.mBluetoothDevice != null) {
            try {
                // The client and server classes share SDP_UUID, so both ends agree on the service
                // record.
                mBluetoothSocket = mBluetoothDevice.createInsecureRfcommSocketToServiceRecord(SDP_UUID);
                if (!mBluetoothSocket.isConnected()) {
                    mBluetoothSocket.connect();
                }

                BluetoothDevice remoteDevice = mBluetoothSocket.getRemoteDevice();
                if (remoteDevice != null) {
                    LogUtil.d(TAG, "BT Address : " + remoteDevice.getAddress());
                }
                mOut = new DataOutputStream(mBluetoothSocket.getOutputStream());
                mIn = new DataInputStream(mBluetoothSocket.getInputStream());
                //连接成功回调
                onConnect(null);
                // Success needs a device and an open socket; with no device found the method falls
                // through to false, which ends the Channel polling worker.
                return true;
            } catch (IOException e) {
                LogUtil.e(e);
                return false;
            }
        }
        return false;
    }
}
