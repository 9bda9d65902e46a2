/*
 * Minimal pipeline stage: incoming byte arrays are decoded with the default charset and passed
 * straight to the channel callback. Outgoing strings are sent unchanged, and other write objects
 * go to the next handler.
 */
package com.pax.ecradapter.ecrsdk.channelHandler;

import android.util.Log;

import com.pax.ecradapter.ecrcore.ECRAdapterServer;
import com.pax.ecradapter.ecrcore.channelHandler.ChannelHandler;

public class EasyHandler extends ChannelHandler {

	private static final String TAG = "EasyHandler";

	public EasyHandler(ECRAdapterServer.Builder builder) {
		super(builder);
	}

	@Override
	public void channelRead(Object obj) {
		// Reads that are not byte arrays are dropped, not forwarded.
		if(!(obj instanceof byte[])) return;
		byte[] dataByte = (byte[]) obj;
		String dataMsg = new String(dataByte);
		channel.callback(dataMsg);
	}

	@Override
	public void channelWrite(Object obj) {
		if(obj instanceof String) {
            String outMsg = (String) obj;
            channel.sendPackedData(outMsg);
		} else {
			fireNextChannelWrite(obj);
		}
	}

	@Override
	public void exceptionCaught(Throwable cause) {
		Log.e(TAG, "", cause);
	}
}
