// Stand-in for the PAX GL comm helper (vendor library, not available): a classic Bluetooth comm on an accepted
// Android BluetoothSocket.
package com.pax.gl.commhelper.impl;

import android.bluetooth.BluetoothSocket;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.exception.CommException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

class BtComm implements IComm {
    private final BluetoothSocket socket;
    private int recvTimeout = 20000;

    BtComm(BluetoothSocket socket) {
        this.socket = socket;
    }

    @Override
    public void setConnectTimeout(int timeout) {
    }

    @Override
    public void setRecvTimeout(int timeout) {
        recvTimeout = timeout;
    }

    @Override
    public void setSendTimeout(int timeout) {
    }

    /**
     * An accepted socket is connected already.
     */
    @Override
    public void connect() {
    }

    @Override
    public void disconnect() {
        try {
            socket.close();
        } catch (IOException ignore) {
        }
    }

    @Override
    public void cancelRecv() {
    }

    @Override
    public void reset() {
        try {
            InputStream in = socket.getInputStream();
            in.skip(in.available());
        } catch (IOException ignore) {
        }
    }

    @Override
    public EConnectStatus getConnectStatus() {
        return socket.isConnected() ? EConnectStatus.CONNECTED : EConnectStatus.DISCONNECTED;
    }

    @Override
    public byte[] recvNonBlocking() throws CommException {
        try {
            InputStream in = socket.getInputStream();
            byte[] data = new byte[in.available()];
            int n = data.length == 0 ? 0 : in.read(data);
            return Arrays.copyOf(data, Math.max(n, 0));
        } catch (IOException e) {
            throw new CommException(3);
        }
    }

    /**
     * Waits up to the receive timeout (real time); gives fewer bytes when it runs out or the wait is interrupted.
     */
    @Override
    public byte[] recv(int len) throws CommException {
        byte[] data = new byte[len];
        int count = 0;
        long end = System.currentTimeMillis() + recvTimeout;
        try {
            InputStream in = socket.getInputStream();
            while (count < len && System.currentTimeMillis() < end) {
                if (in.available() == 0) {
                    Thread.sleep(10);
                    continue;
                }
                int n = in.read(data, count, Math.min(len - count, in.available()));
                if (n < 0) break;
                count += n;
            }
        } catch (IOException e) {
            throw new CommException(3);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return Arrays.copyOf(data, count);
    }

    @Override
    public void send(byte[] data) throws CommException {
        try {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            throw new CommException(2);
        }
    }
}
