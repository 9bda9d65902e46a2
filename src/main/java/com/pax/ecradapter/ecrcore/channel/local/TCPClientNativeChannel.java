/*
 * Connects out to a TCP server at the configured host and port and puts the socket's streams into
 * the fields of TCPNativeChannel, so the inherited read and write methods work only after connect
 * succeeds. disconnect tears the socket down and clears those fields, and isConnected then reports
 * false until the next connect.
 */
package com.pax.ecradapter.ecrcore.channel.local;

import com.pax.ecradapter.ecrcore.ECRAdapterServer;
import com.pax.ecradapter.ecrcore.utils.LogUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Implementation of client tcp socket
 */

public class TCPClientNativeChannel extends TCPNativeChannel {
    private static final String TAG = "TCPClientNativeChannel";

    public TCPClientNativeChannel(ECRAdapterServer.Builder builder) {
        super(builder);
    }

    @Override
    public boolean connect() {
        try {
            // create a socket connection to the server
            if (clientSocket == null || clientSocket.isClosed()) {
                clientSocket = new Socket(host, port);
                LogUtil.i(TAG,"socket success");
            }

            if (clientSocket != null) {
                // A read(len) call that waits longer than readTimeout milliseconds throws, and the
                // base class passes that to onError.
                clientSocket.setSoTimeout(readTimeout);
                LogUtil.d(TAG,"client: connecting..."+ host +":"+ port );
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
                LogUtil.d(TAG,">>>disconnect");
                synchronized (this) {
                    // Both halves are shut down before close. The finally block clears the socket
                    // and streams even when closing throws, so a false return still leaves the
                    // channel disconnected. With no socket the method returns true.
                    clientSocket.shutdownInput();
                    clientSocket.shutdownOutput();
                    clientSocket.close();
                    LogUtil.d(TAG,"socket closed");
                }
            } catch (Exception e) {
                LogUtil.e(e);
                return false;
            } finally {
                clientSocket = null;
                in = null;
                out = null;
                LogUtil.d(TAG,"close finally");
            }
            return true;
        }
        return true;
    }

    @Override
    public boolean isConnected() {
        return (clientSocket != null) && ! clientSocket.isClosed() &&
                clientSocket.isConnected() && in != null && out != null;
    }

    @Override
    public void reset() {

    }
}
