/*
 * Bridges the adapter's channel to the CommProtocol library for the client side of a semi-link
 * connection. The constructor wraps the inherited channel in an IProtoComm adapter and hands it to
 * the protocol object, which does its connection checks, writes, timed reads and resets through
 * that channel. Incoming data is pulled with extraRawData, which returns whatever the protocol's
 * recv yields, or null after logging a protocol error. Outgoing data goes through sendPackedData,
 * which handles one caller at a time and reports send errors to the channel instead of throwing.
 */
package com.pax.ecradapter.ecrsdk.channelPreHandler;

import com.pax.ecradapter.ecrcore.ECRAdapterServer;
import com.pax.ecradapter.ecrcore.channelPreHandler.ChannelPreHandler;
import com.pax.ecradapter.ecrcore.utils.LogUtil;

import pax.comm.protocol.api.CommProtocol;
import pax.comm.protocol.api.Debug;
import pax.comm.protocol.exception.EcrProtocolException;
import pax.comm.protocol.icomm.IProtoComm;

public class SemiLinkClientPreHandler extends ChannelPreHandler {
    private final static String TAG = "SemiLinkClientPreHandler";
    private final CommProtocol mProtocolHost;

    public SemiLinkClientPreHandler(ECRAdapterServer.Builder builder) {
        super(builder);

        Debug.setDebugLevel(builder.isDebug() ? Debug.EDebugLevel.DEBUG_LEVEL_ALL : Debug.EDebugLevel.DEBUG_LEVEL_NONE);
        mProtocolHost = new CommProtocol(new IProtoComm() {
            @Override
            public boolean isConnected() {
                // The inherited channel may be unset, so a null channel counts as disconnected.
                return channel != null && channel.isConnected();
            }

            @Override
            public void send(byte[] bytes) {
                // A missing channel or a false write result becomes EcrProtocolException -101, so
                // the protocol layer sees the failure as an exception rather than a return value.
                if (channel == null || !channel.write(bytes)) {
                    throw new EcrProtocolException(-101);
                }
            }

            @Override
            public byte[] recv(int timeout) {
                if (channel == null) {
                    throw new EcrProtocolException(-102);
                }
                return (byte[]) channel.read(timeout);
            }

            @Override
            public void reset() {
                if (channel != null) {
                    channel.reset();
                }
            }
        });
    }

    @Override
    public void init() {
    }

    @Override
    public Object extraRawData() {
        try {
            return mProtocolHost.recv();
        } catch (EcrProtocolException e) {
            LogUtil.d(TAG, "EcrProtocolException:" + e.getExceptionCode());
        }
        return null;
    }

    @Override
    public int sendPackedData(Object data) {
        if (data == null) {
            return -1;
        }

        // Locks on this handler so concurrent callers pass their data to the shared protocol
        // object one at a time.
        synchronized (this) {
            byte[] sendData = null;
            if (data instanceof byte[]) {
                sendData = (byte[]) data;
            } else if (data instanceof String) {
                // Strings are encoded with the platform default charset; objects that are neither
                // byte[] nor String are not sent, and the method still returns 0.
                sendData = ((String) data).getBytes();
            }
            if (sendData != null) {
                try {
                    mProtocolHost.send(sendData);
                } catch (EcrProtocolException e) {
                    String errMsg = "ProtocolException:" + e.getExceptionCode();
                    LogUtil.d(TAG, errMsg);
                    // Send failures are logged and reported through channel.onFailure with the
                    // error code text; the caller still gets 0, and only a null argument yields
                    // -1.
                    channel.onFailure(errMsg);
                }
            }

            return 0;
        }
    }
}
