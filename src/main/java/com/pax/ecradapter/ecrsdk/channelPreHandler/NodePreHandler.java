/*
 * Passes channel bytes through without framing. extraRawData returns each non-empty read chunk
 * unchanged. sendPackedData appends the configured delimiter, or a LineDelimiter when the builder
 * gives none, and writes straight to the channel.
 */
package com.pax.ecradapter.ecrsdk.channelPreHandler;

import com.pax.ecradapter.ecrcore.ECRAdapterServer;
import com.pax.ecradapter.ecrcore.channelPreHandler.ChannelPreHandler;
import com.pax.ecradapter.ecrcore.delimiter.BaseDelimiter;
import com.pax.ecradapter.ecrcore.delimiter.LineDelimiter;
import com.pax.ecradapter.ecrcore.utils.ECRUtils;
import com.pax.ecradapter.ecrcore.utils.LogUtil;
import com.pax.ecradapter.ecrsdk.utils.SdcardLogUtils;

public class NodePreHandler extends ChannelPreHandler {
    private static final String TAG = "NodePreHandler";
    private byte[] buffer;
    private boolean isWrite = false;
    private int maxBufferLength;
    private BaseDelimiter delimiter;
    /**
     * Turns on size logging for each read and write through LogUtil and SdcardLogUtils.
     */
    private final boolean isDebug;

    public NodePreHandler(ECRAdapterServer.Builder builder) {
        super(builder);
        this.buffer = new byte[maxBufferLength];
        isDebug = builder.isDebug();
    }

    /**
     * Performs a single one-byte read at start-up and only logs any failure.
     */
    @Override
    public void init() {
        try {
            channel.read(1);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Falls back to a LineDelimiter so sendPackedData always has delimiter bytes to append.
     */
    @Override
    public void setBuilder(ECRAdapterServer.Builder builder) {
        super.setBuilder(builder);
        maxBufferLength = builder.getMaxBufferLength();
        delimiter = builder.getDelimiter();
        if (delimiter == null) {
            delimiter = new LineDelimiter();
        }
    }

    /**
     * Returns null when the channel is disconnected, the read yields nothing or an exception
     * occurs. Otherwise the chunk is returned as read, with no delimiter handling, and is also
     * kept in buffer.
     */
    @Override
    public Object extraRawData() {
        try {
            if (!channel.isConnected()) return null;
            buffer = (byte[]) channel.read();
            if(buffer == null) return null;
            int availableNum = buffer.length;
            if (availableNum > 0) {
                if (isDebug) {
                    LogUtil.d(TAG, Thread.currentThread().getId() + ": read xxx data : " + availableNum);
                    SdcardLogUtils.saveLog(isDebug, false, "", availableNum, false);
                }
                return buffer;
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return null;
    }

    /**
     * Converts byte[] or String input using the platform charset, appends the delimiter bytes and
     * writes synchronously. It returns -1 for null input or a failed write, and 0 once the write
     * succeeds.
     */
    @Override
    public int sendPackedData(Object data) {
        try {
            if (data == null) return -1;
            byte[] sendData = null;
            if (data instanceof byte[]) {
                sendData = (byte[]) data;
            } else if (data instanceof String) {
                sendData = ((String) data).getBytes();
            }
            BaseDelimiter delimiter = this.delimiter;
            if (delimiter != null) {
                sendData = ECRUtils.byteMerger(sendData, delimiter.getDelimiterBytes());
            }
            if (sendData == null) return -1;
            isWrite = true;
            if (isDebug) {
                SdcardLogUtils.saveLog(isDebug, false, "", sendData.length, true);
            }
            if (!channel.write(sendData)) return -1;
        } finally {
            isWrite = false;
        }
        return 0;
    }
}
