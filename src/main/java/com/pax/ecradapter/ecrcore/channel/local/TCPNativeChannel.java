/*
 * Holds the socket state shared by the TCP client and server channels: settings copied from the
 * builder, the current client socket with its data streams, and a read buffer. Subclasses open the
 * socket and assign in and out. While those are unset, read and write return null, an empty array
 * or false. I/O failures go to onError rather than being thrown.
 */
package com.pax.ecradapter.ecrcore.channel.local;

import android.util.Log;

import com.pax.ecradapter.ecrcore.ECRAdapterServer;
import com.pax.ecradapter.ecrcore.channel.Channel;
import com.pax.ecradapter.ecrcore.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Base channel over a plain TCP socket
 */

public abstract class TCPNativeChannel extends Channel {
    private static final String TAG = "TCPNativeChannel";

    protected byte[] buffer;

    protected ServerSocket serverSocket;

    protected Socket clientSocket;

    protected String host; // ip or localhost

    protected int port; //ip port

    protected int maxBufferLength;

    protected DataInputStream in;

    protected DataOutputStream out; // stream write to the socket

    public TCPNativeChannel(ECRAdapterServer.Builder builder) {
        setBuilder(builder);
        // Must follow setBuilder, because maxBufferLength stays zero until the builder value is
        // copied in. The buffer length caps how many bytes one read() call can return.
        buffer = new byte[maxBufferLength];
    }

    public void setBuilder(ECRAdapterServer.Builder builder) {
        host = (builder.getHost());
        port = (builder.getPort());
        connectTimeout = (builder.getConnectTimeout());
        readTimeout = (builder.getReadTimeout());
        writeTimeout = (builder.getWriteTimeout());
        interval = (builder.getInterval());
        maxBufferLength = (builder.getMaxBufferLength());
        mServerCallback = (builder.getServerCallback());
        isDuplex = (builder.isDuplex());
        isServer = (builder.isServer());
    }

    @Override
    public void reset() {

    }

    @Override
    public Object read() {
        if (this.in != null) {
            if (buffer == null) {
                buffer = new byte[1024];
            }
            try {
                // Reads only what is already buffered, so the call does not block. With 3000 bytes
                // available and a 1024-byte buffer it returns 1024 bytes and leaves the rest for
                // the next call; with none available it returns null.
                int len = Math.min(in.available(), buffer.length);
                if (len == 0) {
                    return null;
                }
                int rn = in.read(buffer, 0, len);
                if (rn > 0) {
                    byte[] backs = new byte[rn];
                    System.arraycopy(buffer, 0, backs, 0, rn);
                    return backs;
                }
            } catch (IOException e) {
                onError(e);
            }
        }
        return null;
    }

    @Override
    public Object read(int len) {
        if (this.in == null) {
            return Utils.EMPTY_BYTE_ARRAY;
        }
        byte[] hold = new byte[len];
        try {
            // Blocks until exactly len bytes arrive. If the stream fails first, onError runs and
            // the array is still returned, with any unfilled bytes left at zero.
            this.in.readFully(hold, 0, len);
        } catch (IOException e) {
            onError(e);
        }
        return hold;
    }

    @Override
    public boolean write(byte[] data) {
        if (this.out == null || data == null || data.length == 0) {
            return false;
        }
        try {
            this.out.write(data);
            this.out.flush();
        } catch (IOException e) {
            onError(e);
            return false;
        }
        return true;
    }

    @Override
    public void exceptionCaught(Throwable t) {
        Log.e(TAG,"",t);
    }

}
