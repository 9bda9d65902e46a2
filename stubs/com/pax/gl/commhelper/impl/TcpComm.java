// Stand-in for the PAX GL comm helper (vendor library, not available): TCP comm on plain java.net sockets.
package com.pax.gl.commhelper.impl;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.exception.CommException;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

class TcpComm implements IComm {
    private final String host;
    private final int port;
    private volatile Socket socket;
    private int connectTimeout = 20000;
    private int recvTimeout = 20000;

    /**
     * A null host has no peer: connect() fails.
     */
    TcpComm(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * An accepted, already connected socket.
     */
    TcpComm(Socket socket) {
        this(null, 0);
        this.socket = socket;
    }

    @Override
    public void setConnectTimeout(int timeout) {
        connectTimeout = timeout;
    }

    @Override
    public void setRecvTimeout(int timeout) {
        recvTimeout = timeout;
    }

    @Override
    public void setSendTimeout(int timeout) {
    }

    @Override
    public void connect() throws CommException {
        if (getConnectStatus() == EConnectStatus.CONNECTED) return;
        if (host == null) throw new CommException(1);
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(host, port), connectTimeout);
            socket = s;
        } catch (IOException e) {
            throw new CommException(1);
        }
    }

    @Override
    public void disconnect() {
        Socket s = socket;
        socket = null;
        try {
            if (s != null) s.close();
        } catch (IOException ignore) {
        }
    }

    @Override
    public void cancelRecv() {
    }

    @Override
    public void reset() {
        try {
            InputStream in = stream();
            in.skip(in.available());
        } catch (IOException ignore) {
        }
    }

    @Override
    public EConnectStatus getConnectStatus() {
        Socket s = socket;
        return s != null && s.isConnected() && !s.isClosed() ? EConnectStatus.CONNECTED : EConnectStatus.DISCONNECTED;
    }

    @Override
    public byte[] recvNonBlocking() throws CommException {
        try {
            InputStream in = stream();
            byte[] data = new byte[in.available()];
            int n = data.length == 0 ? 0 : in.read(data);
            return Arrays.copyOf(data, Math.max(n, 0));
        } catch (IOException e) {
            throw new CommException(3);
        }
    }

    /**
     * Waits up to the receive timeout; gives fewer bytes when it runs out.
     */
    @Override
    public byte[] recv(int len) throws CommException {
        byte[] data = new byte[len];
        int count = 0;
        try {
            InputStream in = stream();
            socket.setSoTimeout(Math.max(recvTimeout, 1));
            int n;
            while (count < len && (n = in.read(data, count, len - count)) > 0) count += n;
        } catch (SocketTimeoutException e) {
            // fewer bytes
        } catch (IOException e) {
            throw new CommException(3);
        }
        return Arrays.copyOf(data, count);
    }

    @Override
    public void send(byte[] data) throws CommException {
        Socket s = socket;
        if (s == null) throw new CommException(2);
        try {
            s.getOutputStream().write(data);
            s.getOutputStream().flush();
        } catch (IOException e) {
            throw new CommException(2);
        }
    }

    private InputStream stream() throws IOException {
        if (socket == null) throw new IOException("not connected");
        return socket.getInputStream();
    }
}
