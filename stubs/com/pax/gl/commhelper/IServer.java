// Stand-in for the PAX GL comm helper (vendor library, not available): only what the ECR and PAX reader channels
// call; TCP runs on plain java.net sockets, Bluetooth LE on Android's BluetoothGatt, USB host on com.pax.usbhost.
package com.pax.gl.commhelper;

import android.bluetooth.BluetoothSocket;

import java.net.Socket;
import java.util.List;

public interface IServer {
    enum EServerError {ERROR_LISTENING, ERROR_ACCEPT}

    interface ITcpServerListener {
        void onStarted(List<String> ips, int port);

        void onPeerConnected(IComm comm, Socket socket);

        void onShuttingDown();

        void onStopped();

        void onError(EServerError error);
    }

    interface IBtServerListener {
        void onStarted();

        void onPeerConnected(IComm comm, BluetoothSocket socket);

        void onShuttingDown();

        void onStopped();

        void onError(EServerError error);
    }

    void start();

    void stop();
}
