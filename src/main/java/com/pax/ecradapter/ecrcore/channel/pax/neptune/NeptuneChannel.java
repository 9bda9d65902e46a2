/*
 * Drives a UART-style link obtained from the device abstraction layer; the builder supplies the
 * layer, port attributes, timeouts and callbacks. connect() builds a UartParam from the port and
 * attributes, opens the comm, applies the three timeouts and connects it. An optional ICommChooser
 * replaces the plain connect step and may return a different comm, which then becomes the
 * channel's link. After a successful connect, the pre-handler is set up and onConnect fires.
 * Communication errors go to onError and leave comm null, which disconnect, reset, isConnected,
 * read and write all check before acting.
 */
package com.pax.ecradapter.ecrcore.channel.pax.neptune;

import android.util.Log;

import com.pax.dal.IComm;
import com.pax.dal.IDAL;
import com.pax.dal.entity.EUartPort;
import com.pax.dal.entity.UartParam;
import com.pax.dal.exceptions.CommException;
import com.pax.ecradapter.ecrcore.ECRAdapterServer;
import com.pax.ecradapter.ecrcore.channel.Channel;
import com.pax.ecradapter.ecrcore.utils.LogUtil;
import com.pax.ecradapter.ecrcore.utils.Utils;

public class NeptuneChannel extends Channel {
    protected IComm comm;
    protected boolean isClient = false; //标识是否是client

    private static final String TAG = "NeptuneCommChannel";
    /**
     * Stays null when the builder-only constructor is used, and connect then puts a null port into
     * the UartParam.
     */
    private EUartPort port;
	private IDAL dal;
    private String attr;
    private ICommChooser iCommChooser;

    public NeptuneChannel(ECRAdapterServer.Builder builder) {
        // Reads all settings from the builder; the port and chooser are assigned afterwards by the
        // longer constructors.
        setBuilder(builder);
    }

    public NeptuneChannel(EUartPort port, ECRAdapterServer.Builder builder) {
        this(builder);
        this.port = port;
    }

    public NeptuneChannel(EUartPort port, ICommChooser iCommChooser, ECRAdapterServer.Builder builder) {
        this(builder);
        this.port = port;
        this.iCommChooser = iCommChooser;
    }

    public void setBuilder(ECRAdapterServer.Builder builder) {
        this.dal = builder.getDal();
        this.attr = builder.getAttr();
        this.connectTimeout = builder.getConnectTimeout();
        this.readTimeout = builder.getReadTimeout();
        this.writeTimeout = builder.getWriteTimeout();
        this.interval = builder.getInterval();
        this.mServerCallback = builder.getServerCallback();
        this.isDuplex = builder.isDuplex();
        this.isServer = builder.isServer();
    }

    @Override
    public boolean connect() {
        UartParam param = new UartParam();
        param.setAttr(attr);
        param.setPort(port);
        try {
            comm = dal.getCommManager().getUartComm(param);
            comm.setConnectTimeout(connectTimeout);
            comm.setRecvTimeout(readTimeout);
            comm.setSendTimeout(writeTimeout);
            //  串口连接需要 comChooser进行获取comm，取决于串口COM1，COM2，连接的设备的不同；
            if (iCommChooser != null){
                // The chooser connects the comm itself, and the comm it returns replaces the one
                // built above, so a chooser that builds a new comm has to apply the timeouts to it
                // too, as SerialServerChannel's does.
                comm = iCommChooser.getComm(comm, dal, param, connectTimeout, readTimeout, writeTimeout);
            } else {
                comm.connect();
            }
            initChannelPreHandler();
            onConnect(null);
            return true;
        } catch (CommException e) {
            onError(e);
            comm = null;
        }
        return false;
    }

    @Override
    public boolean disconnect() {
        if (comm != null) {
            try {
				LogUtil.e(TAG, "thread id: " + Thread.currentThread().getId());
                // Receiving is cancelled before disconnecting, and comm is nulled only when both
                // calls succeed; on failure the error goes to onError and the old comm is kept.
                comm.cancelRecv();
                comm.disconnect();
                comm = null;
            } catch (CommException e) {
                onError(e);
                return false;
            }
        }
        return true;
    }

    @Override
    public void reset() {
        if (comm != null){
            comm.reset();
        }
    }

    @Override
    public boolean isConnected() {
        return comm != null && comm.getConnectStatus() == IComm.EConnectStatus.CONNECTED;
    }

    @Override
    public Object read() {
        if (comm != null) {
            try {
                // Returns whatever the non-blocking receive gives; on error the result is null
                // rather than an empty array.
                return comm.recvNonBlocking();
            } catch (CommException e) {
                onError(e);
            }
        }
        return null;
    }

    @Override
    public Object read(int expectedLen) {
        byte[] results = Utils.EMPTY_BYTE_ARRAY;
        if (comm != null) {
            try {
                results = comm.recv(expectedLen);
            } catch (CommException e) {
                return results;
            }
            // A short read counts as nothing: asking for 8 bytes and getting 5 yields an empty
            // array, so callers see either the full length or zero bytes. On a CommException the
            // empty array is returned without calling onError.
            if (results.length != expectedLen) {
                results = Utils.EMPTY_BYTE_ARRAY;
            }
        }
        return results;
    }

    @Override
    public boolean write(byte[] data) {
        // Null or empty data is refused with false and never sent.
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

    @Override
    public void exceptionCaught(Throwable cause) {
        Log.e(TAG, "", cause);
    }


    /**
     * Hook for connecting or replacing the comm during connect. It receives the comm already
     * configured with the timeouts, plus the layer, parameters and timeouts needed to build
     * another one.
     */
    public interface ICommChooser {
        IComm getComm(IComm comm, IDAL dal, UartParam param, int connectTimeout, int readTimeout, int writeTimeout);
    }
}
