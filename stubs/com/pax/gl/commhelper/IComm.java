// Stand-in for the PAX GL comm helper (vendor library, not available): only what the ECR and PAX reader channels
// call; TCP runs on plain java.net sockets, Bluetooth LE on Android's BluetoothGatt, USB host on com.pax.usbhost.
package com.pax.gl.commhelper;

import com.pax.gl.commhelper.exception.CommException;

public interface IComm {
    enum EConnectStatus {CONNECTED, DISCONNECTED}

    void setConnectTimeout(int timeout);

    void setRecvTimeout(int timeout);

    void setSendTimeout(int timeout);

    void connect() throws CommException;

    void disconnect() throws CommException;

    void cancelRecv();

    void reset();

    EConnectStatus getConnectStatus();

    byte[] recvNonBlocking() throws CommException;

    byte[] recv(int len) throws CommException;

    void send(byte[] data) throws CommException;
}
