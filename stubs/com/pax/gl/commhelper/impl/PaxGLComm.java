// Stand-in for the PAX GL comm helper (vendor library, not available): only what the ECR channels call; TCP runs on
// plain java.net sockets, Bluetooth and USB host report that no device is there.
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.IServer;

public class PaxGLComm {
    private static PaxGLComm sInstance;

    public static synchronized PaxGLComm getInstance(Context context) {
        if (sInstance == null) sInstance = new PaxGLComm();
        return sInstance;
    }

    public IComm createTcpClient(String host, int port) {
        return new TcpComm(host, port);
    }

    /**
     * @param timeout accept timeout in ms, how often the server checks that it was stopped
     */
    public IServer createTcpServer(int port, int timeout, IServer.ITcpServerListener listener) {
        return new TcpServer(port, timeout, listener);
    }

    /**
     * No Bluetooth here: the comm fails to connect.
     */
    public IComm createBt(String identifier) {
        return new TcpComm(null, 0);
    }

    /**
     * No Bluetooth here: the server reports that it cannot listen.
     */
    public IServer getBtServer(int timeout, IServer.IBtServerListener listener) {
        return new IServer() {
            @Override
            public void start() {
                listener.onError(EServerError.ERROR_LISTENING);
            }

            @Override
            public void stop() {
                listener.onStopped();
            }
        };
    }

    /**
     * No USB host device here.
     */
    public ICommUsbHost createUsbHost() {
        return null;
    }
}
