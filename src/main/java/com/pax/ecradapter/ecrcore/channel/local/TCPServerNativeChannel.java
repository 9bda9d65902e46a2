/*
 * Listens on the configured port, waits for one client and gives that client's streams to the
 * inherited read and write methods. The listening socket stays open across disconnect, so each
 * later connect call blocks in accept for the next client on the same port. isConnected also
 * requires the listening socket to exist.
 */
package com.pax.ecradapter.ecrcore.channel.local;

import com.pax.ecradapter.ecrcore.ECRAdapterServer;
import com.pax.ecradapter.ecrcore.utils.LogUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;

/**
 * implementation of tcp server socket
 */

public class TCPServerNativeChannel extends TCPNativeChannel {
    private static final String TAG = "TCPServerNativeChannel";

    public TCPServerNativeChannel(ECRAdapterServer.Builder builder) {
        super(builder);
    }

    @Override
    public boolean connect() {
        try {
            // open the listening socket, then wait for a client
            if (serverSocket == null || serverSocket.isClosed()) {
                // ServerSocket(port) binds on all local addresses. If the port is already in use
                // this throws, and connect logs it and returns false.
                serverSocket = new ServerSocket(port);
                LogUtil.i(TAG,"socket success");
            }

            if (serverSocket != null) {
                // accept blocks the calling thread until a client arrives. The accepted socket
                // then gets keep-alive and the read timeout that read(len) relies on.
                clientSocket = serverSocket.accept();
                clientSocket.setKeepAlive(true);
                clientSocket.setSoTimeout(readTimeout);
                String ip = clientSocket.getInetAddress().getHostAddress();
                // This is the server's own port for the connection, not the client's; the logged
                // IP is the client's.
                int devicePort = clientSocket.getLocalPort();
                LogUtil.i(TAG, "A client connected. IP:" + ip + ", Port: " + devicePort);
                LogUtil.i(TAG, "server: receiving.............");
                if (ip != null) {
                    LogUtil.d(TAG, "server: connecting..." + ip + ":" + devicePort);
                }

                out = new DataOutputStream(clientSocket.getOutputStream());
                in = new DataInputStream(clientSocket.getInputStream());
                onConnect(null);
                return true;
            }
        } catch (IOException e) {
            LogUtil.e(e);
        }
        return false;
    }

    @Override
    public boolean disconnect() {
        if (clientSocket != null) {
            try {
                LogUtil.d(TAG, ">>>disconnect");
                synchronized (this) {
                    // Only the accepted client socket is closed here; serverSocket keeps
                    // listening. The fields are cleared in finally even if closing fails.
                    clientSocket.shutdownInput();
                    clientSocket.shutdownOutput();
                    clientSocket.close();
                    LogUtil.d(TAG, "socket closed");
                }
            } catch (Exception e) {
                LogUtil.e(e);
                return false;
            } finally {
                clientSocket = null;
                in = null;
                out = null;
                LogUtil.d(TAG, "close finally");
            }
            return true;
        }
        return true;
    }

    @Override
    public boolean isConnected() {
        return (serverSocket != null) && (clientSocket != null) && ! clientSocket.isClosed() &&
                clientSocket.isConnected() && in != null && out != null;
    }

    @Override
    public void reset() {

    }
}
