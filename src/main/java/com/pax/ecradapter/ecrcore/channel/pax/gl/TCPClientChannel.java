/*
 * Connects to a TCP server through the GL comm helper, using the host and port taken from the
 * builder. Every connect closes the earlier comm, creates a new TCP comm and delegates to
 * GLCommChannel.connect. Reads and writes check the connection status first, returning empty or
 * zero-filled data or false when disconnected.
 */
package com.pax.ecradapter.ecrcore.channel.pax.gl;

import com.pax.ecradapter.ecrcore.ECRAdapterServer;
import com.pax.ecradapter.ecrcore.utils.LogUtil;
import com.pax.ecradapter.ecrcore.utils.Utils;

public class TCPClientChannel extends GLCommChannel {
    private String host;
    private int port;

    public TCPClientChannel(final ECRAdapterServer.Builder builder) {
        super(builder);
    }

    @Override
    public void setBuilder(ECRAdapterServer.Builder builder) {
        super.setBuilder(builder);
        isClient = true;
        // Expects a non-null builder; host and port have no initializers, so the values set during
        // the super constructor remain.
        host = builder.getHost();
        port = builder.getPort();
    }

    @Override
    public boolean connect() {
        // A new TCP comm is created on every connect; an earlier one is closed first.
        disconnect();
        comm = paxGLComm.createTcpClient(host, port);
        boolean isSuccess = super.connect();
        LogUtil.d(TAG, host + ":" + port);
        LogUtil.d(TAG, "isSuccess : " + isSuccess);
        return isSuccess;
    }

    @Override
    public Object read() {
        if (!isConnected()) {
            return Utils.EMPTY_BYTE_ARRAY;
        }
        return super.read();
    }

    @Override
    public Object read(int size) {
        if (!isConnected()) {
            // When not connected, returns a zero-filled array of the requested size.
            return new byte[size];
        }
        return super.read(size);
    }

    @Override
    public boolean write(byte[] data) {
        if (!isConnected()) {
            return false;
        }
        return super.write(data);
    }
}
