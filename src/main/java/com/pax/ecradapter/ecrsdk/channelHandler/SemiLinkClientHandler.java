/*
 * Client side of a request-response exchange: a write sends the data, then polls channel.listen
 * until it returns true or the timeout passes, and reports a timeout through onFailure. Non-empty
 * reads, as bytes or text, go straight to the channel callback and are not forwarded.
 */
package com.pax.ecradapter.ecrsdk.channelHandler;

import android.text.TextUtils;
import android.util.Log;

import com.pax.ecradapter.ecrcore.ECRAdapterServer;
import com.pax.ecradapter.ecrcore.channelHandler.ChannelHandler;

public class SemiLinkClientHandler extends ChannelHandler {

    private static final String TAG = "SemiLinkClientHandler";

    /**
     * Default wait of 300000 ms (5 minutes), replaceable through the constructor or setTimeOut.
     */
    private long mTimeOut = 5 * 60 * 1000;

    public SemiLinkClientHandler(ECRAdapterServer.Builder builder) {
        super(builder);
    }

    public SemiLinkClientHandler(ECRAdapterServer.Builder builder, long timeout) {
        super(builder);
        mTimeOut = timeout;
    }


    public void setTimeOut(long mTimeOut) {
        this.mTimeOut = mTimeOut;
    }

    @Override
    public void channelRead(Object obj) {
        byte[] dataByte;
        String dataMsg = null;
        if (obj instanceof byte[]) {
            dataByte = (byte[]) obj;
            if (dataByte.length <= 0) {
                return;
            }
            dataMsg = new String(dataByte);
        } else if (obj instanceof String) {
            dataMsg = (String) obj;
            if (TextUtils.isEmpty(dataMsg)) {
                return;
            }
        }
        if (dataMsg != null) {
            channel.callback(dataMsg);
        }
    }

    @Override
    public void channelWrite(Object obj) {
        channel.sendPackedData(obj);
        // Wall-clock deadline in milliseconds; with the default, a write at time t waits until t +
        // 300000. listen is called back to back with no pause, so the writing thread is blocked
        // for up to mTimeOut.
        long enough = System.currentTimeMillis() + mTimeOut;
        while (System.currentTimeMillis() < enough) {
            if (channel.listen()) return;
        }
        // Reached only when listen never returned true before the deadline.
        channel.onFailure("Time Out : " + mTimeOut + "ms");

    }

    @Override
    public void exceptionCaught(Throwable cause) {
        Log.e(TAG, "", cause);
    }


}
