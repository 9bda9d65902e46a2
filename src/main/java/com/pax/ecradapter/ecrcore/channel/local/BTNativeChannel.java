/*
 * Holds the Bluetooth plumbing shared by the client and server channels: configuration from the
 * builder, the adapter, socket and wrapped streams, and the IChannel read, write, disconnect and
 * connection checks on them. Subclasses override connect() to create mBluetoothSocket, then call
 * this class's connect() first to enable the adapter. Reads come in two forms: a non-blocking one
 * for polling that returns whatever is available, and a blocking one that waits for an exact
 * length.
 */
package com.pax.ecradapter.ecrcore.channel.local;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.pax.ecradapter.ecrcore.ECRAdapterServer;
import com.pax.ecradapter.ecrcore.channel.Channel;
import com.pax.ecradapter.ecrcore.utils.LogUtil;
import com.pax.ecradapter.ecrcore.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public abstract class BTNativeChannel extends Channel {

    private static final String TAG = "BTNativeChannel";

    /**
     * Used by both subclasses for the RFCOMM service record, so client and server must share this
     * value to find each other.
     */
    static final UUID SDP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    protected BluetoothAdapter mBluetoothAdapter;
    /**
     * 目标蓝牙设备，为null时不校验远程设备
     */
    protected BluetoothDevice mBluetoothDevice;
    protected BluetoothSocket mBluetoothSocket;
    protected DataOutputStream mOut;
    protected DataInputStream mIn;
    protected boolean isClient = false;
    private int maxBufferLength;
    private byte[] buffer;

    public BTNativeChannel(ECRAdapterServer.Builder builder) {
        // Must run before the buffer is allocated, because it sets maxBufferLength; reversed, the
        // buffer would have length 0.
        setBuilder(builder);
        // 初始化缓存
        buffer = new byte[maxBufferLength];
    }


    /**
     * 设置属性
     *
     * @param builder builder
     */
    public void setBuilder(ECRAdapterServer.Builder builder) {
        //连接超时
        this.connectTimeout = builder.getConnectTimeout();
        //读取超时
        this.readTimeout = builder.getReadTimeout();
        //写入超时
        this.writeTimeout = builder.getWriteTimeout();
        //数据请求间隔
        this.interval = builder.getInterval();
        //缓存的最大值
        this.maxBufferLength = builder.getMaxBufferLength();
        //服务回调
        this.mServerCallback = builder.getServerCallback();
        //蓝牙设备
        this.mBluetoothDevice = builder.getBluetoothDevice();
        //是否是双工模式
        this.isDuplex = builder.isDuplex();
        //是否是服务端模式
        this.isServer = builder.isServer();
    }

    @Override
    public boolean connect() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Only requests enabling; it does not wait for the adapter to be on, and always returns
        // true, leaving socket setup to the subclass.
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
        return true;
    }

    @Override
    public boolean disconnect() {
        return disconnectQuietly();
    }

    public boolean disconnectQuietly() {
        try {
            // The socket is closed first, then both streams; each reference is nulled so
            // isConnected and the read/write guards see the link as closed. If one close throws,
            // the later ones are skipped and false is returned.
            if (null != mBluetoothSocket) {
                mBluetoothSocket.close();
                mBluetoothSocket = null;
            }
            if (null != mIn) {
                mIn.close();
                mIn = null;
            }
            if (null != mOut) {
                mOut.close();
                mOut = null;
            }
            return true;
        } catch (IOException e) {
            LogUtil.e(e);
            return false;
        }
    }

    @Override
    public boolean isConnected() {
        // The adapter is fetched lazily so the check also works before connect() has run.
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        boolean connected = mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && (mBluetoothSocket != null && mBluetoothSocket.isConnected());
        if (mBluetoothDevice == null) {
            return connected;
        } else {
            // When a target device is set, a socket to any other remote device counts as not
            // connected.
            return connected && (mBluetoothSocket.getRemoteDevice().equals(mBluetoothDevice));
        }
    }

    @Override
    public Object read() {
        if (mIn != null) {
            try {
                if (buffer == null) {
                    buffer = new byte[maxBufferLength];
                }
                // Returning null when nothing is buffered keeps this read from blocking the
                // polling loop.
                if (mIn.available() == 0) {
                    return null;
                }
                int length = mIn.read(buffer);
                if (length > 0) {
                    // Only the bytes actually read are returned, e.g. 7 bytes into a 1024-byte
                    // buffer yields a 7-byte array.
                    return Arrays.copyOf(buffer, length);
                }
            } catch (IOException e) {
                onError(e);
            }
        }
        return null;
    }

    @Override
    public Object read(int readLength) {
        if (mIn == null) {
            return Utils.EMPTY_BYTE_ARRAY;
        }
        // readFully blocks until readLength bytes arrive; on an IOException the error is reported
        // and the buffer, possibly only partly filled, is still returned.
        byte[] buffer = new byte[readLength];
        try {
            mIn.readFully(buffer, 0, readLength);
            return buffer;
        } catch (IOException e) {
            onError(e);
        }
        return buffer;
    }

    @Override
    public boolean write(byte[] readWriteBuf) {
        if (mOut == null || readWriteBuf == null || readWriteBuf.length == 0) {
            return false;
        }
        try {
            // Flushing before and after the write sends any earlier pending output first.
            mOut.flush();
            mOut.write(readWriteBuf);
            mOut.flush();
        } catch (IOException e) {
            onError(e);
            return false;
        }
        return true;
    }

    @Override
    public void exceptionCaught(Throwable cause) {
        Log.e(TAG, "", cause);
    }

    /**
     * 重置操作
     */
    @Override
    public void reset() {
    }
}
