// Stand-in for the PAX GL comm helper (vendor library, not available): the Bluetooth server, a classic Bluetooth
// (RFCOMM, serial port profile) server on Android's BluetoothServerSocket, as BTServerNativeChannel listens.
package com.pax.gl.commhelper.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.pax.gl.commhelper.IServer;

import java.io.IOException;
import java.util.UUID;

class BtServer implements IServer {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final int timeout;
    private final IBtServerListener listener;
    private volatile BluetoothServerSocket serverSocket;

    BtServer(int timeout, IBtServerListener listener) {
        this.timeout = timeout;
        this.listener = listener;
    }

    @Override
    public void start() {
        final BluetoothServerSocket ss;
        try {
            ss = BluetoothAdapter.getDefaultAdapter().listenUsingInsecureRfcommWithServiceRecord("GLBtServer", SERIAL_PORT);
        } catch (IOException | RuntimeException e) {
            listener.onError(EServerError.ERROR_LISTENING);
            return;
        }
        serverSocket = ss;
        Thread thread = new Thread(() -> {
            listener.onStarted();
            while (serverSocket == ss) {
                try {
                    BluetoothSocket socket = ss.accept(timeout);
                    listener.onPeerConnected(new BtComm(socket), socket);
                } catch (IOException e) {
                    // an accept timed out (check for stop), or the socket was closed by stop
                }
            }
            listener.onStopped();
        }, "GLBtServer");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void stop() {
        BluetoothServerSocket ss = serverSocket;
        serverSocket = null;
        if (ss != null) {
            listener.onShuttingDown();
            try {
                ss.close();
            } catch (IOException ignore) {
            }
        }
    }
}
