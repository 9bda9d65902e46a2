/*
 * Adapts the adapter's channel to the UnitedProtocol library for the server side of a semi-link
 * connection. The constructor sets the library's debug level from the builder's debug flag. It
 * then obtains a UnitedProtocol instance sized by a file buffer and a general buffer and registers
 * a listener. Through that listener the library checks the connection, writes, reads with a
 * timeout and resets the inherited channel. extraRawData reads one payload through recvPureData
 * and returns null after logging a ProtocolException. sendPackedData serializes callers and hands
 * send errors to channel.onError.
 */
package com.pax.ecradapter.ecrsdk.channelPreHandler;

import com.pax.ecradapter.ecrcore.ECRAdapterServer;
import com.pax.ecradapter.ecrcore.channelPreHandler.ChannelPreHandler;
import com.pax.ecradapter.ecrcore.utils.LogUtil;
import com.pax.slave.unitedprotocollibrary.ICommListener;
import com.pax.slave.unitedprotocollibrary.api.LogDebugHelper;
import com.pax.slave.unitedprotocollibrary.api.UnitedProtocol;
import com.pax.slave.unitedprotocollibrary.exception.ProtocolException;

public class SemiLinkServerPreHandler extends ChannelPreHandler {
    private final static String TAG = "SemiLinkServerPreHandler";
    private final UnitedProtocol unitedProtocol;

    public SemiLinkServerPreHandler(ECRAdapterServer.Builder builder) {
        // Defaults to a 2048000-byte file buffer and an 8192-byte buffer.
        this(builder, 2048000, 8192);
    }

    public SemiLinkServerPreHandler(ECRAdapterServer.Builder builder,
                                    int fileBufferSize,
                                    int bufferSize) {
        super(builder);

        LogDebugHelper.setDebugLevel(builder.isDebug() ? LogDebugHelper.EDebugLevel.DEBUG_LEVEL_ALL : LogDebugHelper.EDebugLevel.DEBUG_LEVEL_NONE);
        unitedProtocol = UnitedProtocol.getInstance(fileBufferSize, bufferSize);
        unitedProtocol.registerCommListener(new ICommListener() {
            @Override
            public boolean isConnected() {
                return channel != null && channel.isConnected();
            }

            @Override
            public void send(byte[] bytes) {
                // A null channel or a rejected write is raised as ProtocolException -101, and a
                // read with no channel raises -102, so the library sees transport problems as
                // exceptions.
                if (channel == null || !channel.write(bytes)) {
                    throw new ProtocolException(-101);
                }
            }

            @Override
            public byte[] recv(int timeout) {
                if (channel == null) {
                    throw new ProtocolException(-102);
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
    public Object extraRawData() {
        try {
            return unitedProtocol.recvPureData();
        } catch (ProtocolException e) {
            LogUtil.d(TAG, "ProtocolException:" + e.getExceptionCode());
        }
        return null;
    }

    @Override
    public int sendPackedData(Object data) {
        if (data == null) {
            return -1;
        }

        // Callers are serialized on this handler, so their data reaches the protocol one send at a
        // time.
        synchronized (this) {
            byte[] sendData = null;
            if (data instanceof byte[]) {
                sendData = (byte[]) data;
            } else if (data instanceof String) {
                // String data uses the platform default charset; other types are not sent, and the
                // method still returns 0.
                sendData = ((String) data).getBytes();
            }
            if (sendData != null) {
                try {
                    unitedProtocol.sendData(sendData);
                } catch (ProtocolException e) {
                    LogUtil.d(TAG, "ProtocolException:" + e.getExceptionCode());
                    // Unlike a null argument, which yields -1, a failed send is passed to onError
                    // together with the exception itself, and the method still returns 0.
                    channel.onError(e);
                }
            }

            return 0;
        }
    }

    @Override
    public void init() {
    }
}
