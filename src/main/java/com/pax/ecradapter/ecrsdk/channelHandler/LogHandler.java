/*
 * Logs every read and write to logcat and, through SdcardLogUtils, to a log file, using the text
 * from ECRUtils.ObjectToBcdStr; the last flag is false for reads and true for writes. Reads are
 * then forwarded to the next handler, while writes stop here.
 */
package com.pax.ecradapter.ecrsdk.channelHandler;

import android.util.Log;

import com.pax.ecradapter.ecrcore.ECRAdapterServer;
import com.pax.ecradapter.ecrcore.channelHandler.ChannelHandler;
import com.pax.ecradapter.ecrcore.utils.ECRUtils;
import com.pax.ecradapter.ecrcore.utils.LogUtil;
import com.pax.ecradapter.ecrsdk.utils.SdcardLogUtils;

public class LogHandler extends ChannelHandler {

	private static final String TAG = "LogHandler";

	public LogHandler(ECRAdapterServer.Builder builder) {
		super(builder);
	}

	@Override
	public void channelRead(Object obj) {
		// When the conversion returns null, nothing is logged, but the object is still forwarded.
		String dataMsg = ECRUtils.ObjectToBcdStr(obj);
		if (dataMsg != null) {
			SdcardLogUtils.saveLog(true, true, dataMsg, dataMsg.length(), false);
			LogUtil.d(TAG, Thread.currentThread().getId() + ": " + "read data :" + dataMsg);
		}
		fireNextChannelRead(obj);
	}

	@Override
	public void channelWrite(Object obj) {
		// Writes end in this handler, because fireNextChannelWrite is not called.
		String dataMsg = ECRUtils.ObjectToBcdStr(obj);
		if (dataMsg != null) {
			SdcardLogUtils.saveLog(true, true, dataMsg, dataMsg.length(), true);
			LogUtil.d(TAG, Thread.currentThread().getId() + ": " + "write data :" + dataMsg);
		}
	}

	@Override
	public void exceptionCaught(Throwable cause) {
		Log.e(TAG, "", cause);
	}


}
