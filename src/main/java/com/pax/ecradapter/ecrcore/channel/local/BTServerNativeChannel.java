/*
 * Acts as the Bluetooth server side: it publishes an RFCOMM service record under SDP_UUID, waits
 * for one client, then closes the listener and wraps the accepted socket's streams for the shared
 * read/write code. Because the remote device comes from the accepted socket, mBluetoothDevice
 * stays whatever the builder supplied.
 */
package com.pax.ecradapter.ecrcore.channel.local;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;

import com.pax.ecradapter.ecrcore.ECRAdapterServer;
import com.pax.ecradapter.ecrcore.utils.LogUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BTServerNativeChannel extends BTNativeChannel {

    private static final String TAG = "BTServerNativeChannel";

    private BluetoothServerSocket mServerSocket;

    public BTServerNativeChannel(ECRAdapterServer.Builder builder) {
        super(builder);
        isClient = false;
    }

    @Override
    public boolean connect() {
        super.connect();
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            mServerSocket = mBluetoothAdapter
                    .listenUsingInsecureRfcommWithServiceRecord(TAG, SDP_UUID);
            //accept方法获取远程蓝牙地址，没法进行mBluetoothDevice的赋值
            mBluetoothSocket = mServerSocket.accept();
            if (mBluetoothSocket != null && mBluetoothSocket.isConnected()) {
                try {
                    // The listener is closed after one accepted connection, so a reconnect opens a
                    // fresh listener on the next connect().
                    mServerSocket.close();
                } catch (IOException e) {
                    LogUtil.e(e);
                }
                BluetoothDevice remoteDevice = mBluetoothSocket.getRemoteDevice();
                if (remoteDevice != null) {
                    LogUtil.d(TAG, "BT Address : " + remoteDevice.getAddress());
                }
                mOut = new DataOutputStream(mBluetoothSocket.getOutputStream());
                mIn = new DataInputStream(mBluetoothSocket.getInputStream());
                onConnect(null);
            }
            // True is returned once accept returns without an exception; the polling loop then
            // relies on isConnected to decide whether to read.
            return true;
        } catch (IOException e) {
            LogUtil.e(e);
            if (mServerSocket != null) {
                try {
                    mServerSocket.close();
                } catch (IOException ex) {
                    LogUtil.e(ex);
                }
            }
            // After an IOException the listener is closed and false is returned, which ends the
            // Channel polling worker.
            return false;
        }
    }
}
