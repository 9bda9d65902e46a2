/*
 * Base channel for links carried by the GL comm helper, holding one IComm at a time. setBuilder
 * copies the timeouts, interval, callback and duplex/server flags into the inherited fields and
 * sets the helper's debug level. Client subclasses create comm and call connect. Server subclasses
 * receive a ready comm through onConnect(comm, id), which starts the channel with realStart. read,
 * write and connect route every CommException to onError instead of throwing.
 */
package com.pax.ecradapter.ecrcore.channel.pax.gl;

import android.util.Log;

import com.pax.ecradapter.ecrcore.ECRAdapterServer;
import com.pax.ecradapter.ecrcore.channel.Channel;
import com.pax.ecradapter.ecrcore.utils.LogUtil;
import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.GLCommDebug;
import com.pax.gl.commhelper.impl.PaxGLComm;

public class GLCommChannel extends Channel {
    protected final static String TAG = "GLCommChannel";
    protected IComm comm;
    protected PaxGLComm paxGLComm;
    /**
     * Defaults to client; server subclasses clear it in setBuilder.
     */
    protected boolean isClient = true;

    public GLCommChannel(final ECRAdapterServer.Builder builder) {
        // Subclass overrides of setBuilder run here, before the subclass's own field initializers.
        setBuilder(builder);
    }

    public void setBuilder(ECRAdapterServer.Builder builder) {
        if (null != builder) {
            paxGLComm = builder.getPaxGLComm();
            connectTimeout = builder.getConnectTimeout();
            readTimeout = builder.getReadTimeout();
            writeTimeout = builder.getWriteTimeout();
            interval = builder.getInterval();
            mServerCallback = builder.getServerCallback();
            isDuplex = builder.isDuplex();
            isServer = builder.isServer();

            // Debug builds log at error level in the helper; otherwise its logging is off.
            GLCommDebug.setDebugLevel(builder.isDebug() ? GLCommDebug.EDebugLevel.DEBUG_LEVEL_E
                    : GLCommDebug.EDebugLevel.DEBUG_LEVEL_NONE);
        }
    }

    @Override
    public void exceptionCaught(Throwable cause) {
        Log.e(TAG, "", cause);
    }

    @Override
    public boolean connect() {
        if (comm != null) {
            // The timeouts are applied to the comm before each connect, so builder values take
            // effect on every attempt.
            comm.setConnectTimeout(connectTimeout);
            comm.setRecvTimeout(readTimeout);
            comm.setSendTimeout(writeTimeout);
            boolean isSuccess = false;
            try {
                comm.connect();
                // The pre-handler is set up and onConnect fires only after comm.connect succeeds;
                // on CommException, onError is called and false returned.
                initChannelPreHandler();
                onConnect(null);
                isSuccess = true;
            } catch (CommException e) {
                LogUtil.e(TAG, e);
                onError(e);
            }
            return isSuccess;
        }
        return false;
    }

    @Override
    public boolean disconnect() {
        if (comm != null) {
            try {
                LogUtil.d(TAG, "thread id: " + Thread.currentThread().getId());
                // Cancels a pending receive before disconnecting, so a blocked read can return
                // first.
                comm.cancelRecv();
                comm.disconnect();
                // comm is cleared only after a successful disconnect; on failure it is kept and
                // false is returned.
                comm = null;
            } catch (CommException e) {
                LogUtil.d(TAG, "reset failed:" + e.getErrCode());
                return false;
            }
        }
        // A null comm counts as already disconnected.
        return true;
    }

    @Override
    public void reset() {
        if (comm != null) {
            comm.reset();
        }
    }

    @Override
    public boolean isConnected() {
        if (comm == null) {
            return false;
        }
        IComm.EConnectStatus connectStatus = comm.getConnectStatus();
        return connectStatus == IComm.EConnectStatus.CONNECTED;
    }

    @Override
    public Object read() {
        if (comm != null) {
            try {
                // Non-blocking receive; null is returned when there is no comm or the receive
                // throws.
                return comm.recvNonBlocking();
            } catch (CommException e) {
                onError(e);
            }
        }
        return null;
    }

    @Override
    public Object read(int size) {
        if (comm != null) {
            try {
                return comm.recv(size);
            } catch (CommException e) {
                onError(e);
            }
        }
        // With no comm or a failed receive, the result is a zero-filled array of the requested
        // size.
        return new byte[size];
    }

    @Override
    public boolean write(byte[] data) {
        // Null or empty data is not sent and gives false.
        if (comm != null && data != null && data.length != 0) {
            try {
                comm.send(data);
                return true;
            } catch (CommException e) {
                onError(e);
            }
        }
        return false;
    }

    protected void onConnect(final IComm comm, String id) {
        this.comm = comm;
        LogUtil.d(TAG, "Connect Success : " + id);
        // The comm is stored before realStart so that the started channel reads from it.
        realStart();
    }

    public void setComm(IComm comm) {
        // Sets the comm without starting the channel, unlike onConnect.
        this.comm = comm;
    }
}
