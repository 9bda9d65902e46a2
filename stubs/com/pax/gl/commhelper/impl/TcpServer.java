// Stand-in for the PAX GL comm helper (vendor library, not available): TCP comm on plain java.net sockets.
package com.pax.gl.commhelper.impl;

import com.pax.gl.commhelper.IServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Collections;

class TcpServer implements IServer {
    private final int port;
    private final int timeout;
    private final ITcpServerListener listener;
    private volatile ServerSocket serverSocket;

    TcpServer(int port, int timeout, ITcpServerListener listener) {
        this.port = port;
        this.timeout = timeout;
        this.listener = listener;
    }

    @Override
    public void start() {
        final ServerSocket ss;
        try {
            ss = new ServerSocket(port);
            ss.setSoTimeout(timeout);
        } catch (IOException e) {
            listener.onError(EServerError.ERROR_LISTENING);
            return;
        }
        serverSocket = ss;
        Thread thread = new Thread(() -> {
            listener.onStarted(Collections.singletonList(ss.getInetAddress().getHostAddress()), ss.getLocalPort());
            while (serverSocket == ss) {
                try {
                    Socket socket = ss.accept();
                    listener.onPeerConnected(new TcpComm(socket), socket);
                } catch (SocketTimeoutException ignore) {
                    // check for stop
                } catch (IOException e) {
                    if (serverSocket == ss) listener.onError(EServerError.ERROR_ACCEPT);
                    break;
                }
            }
            listener.onStopped();
        }, "GLTcpServer");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void stop() {
        ServerSocket ss = serverSocket;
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
