/*
 * Keeps one Bluetooth link to a PAX reader through the PaxGLComm helper, sends request bytes and
 * rebuilds framed responses from what comes back. Callers connect with a serial number, call
 * Mainloop to start the receive thread, then write. write sets a deadline taken from shared
 * preferences. The loop polls non-blocking reads, builds frames that start with STX and whose
 * length comes from the next two bytes, and passes finished frames or a timeout to the listener
 * through the Handler. mStop, timeoutCheckYn and the deadline fields are shared between caller
 * threads and the receive thread.
 */
package com.zallezo.appvpos.device.paxreader;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.zallezo.appvpos.common.AppLogManager;
import com.zallezo.appvpos.common.LogcatManager;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.device.usbreader.usbmodule.FTDriverUtil;
import com.zallezo.appvpos.listener.ReaderReceiveEventListener;
import com.pax.ecradapter.ecrcore.utils.LogUtil;
import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.PaxGLComm;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BleClientChannel {
	private static BleClientChannel mInstance;
	protected static final String TAG = "BleClientManager";
	private final Context mContext;
	protected IComm comm;

	private ReaderReceiveEventListener readerReceiveEventListener;
	/**
	 * Created with no looper argument, so it binds to the looper of the thread that builds the
	 * channel, and listener callbacks run on that thread.
	 */
	private final Handler mHandler = new Handler();
    private byte[] sByte;
	/**
	 * Absolute deadline in wall-clock milliseconds; it only matters while timeoutCheckYn is true.
	 */
	private long requestExpireTime = 0;
	private long requestTimeout;
	private String serialNumber;
	private boolean timeoutCheckYn = false;
	/**
	 * Sends run one at a time, in the order write queued them, off the caller's thread.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	public BleClientChannel(Context context) {
		mContext = context.getApplicationContext();
	}

    /**
     * Reads reader_timeout in seconds from the ConfigInfo preferences and converts it to
     * milliseconds, so "15" gives 15000; a missing entry falls back to "20", and any parse or
     * lookup failure returns 20000.
     */
    private long getLatestTimeout() {
		SharedPrefManager SPM = null;
		long out = 0;
		try {
			SPM = SharedPrefManager.getInstance(mContext);
			String ConfigScanTimeout = SPM.GetString("ConfigInfo", "reader_timeout", "20");
			out = Long.parseLong(ConfigScanTimeout);
			out = out * 1000;
		} catch (Exception e) {
			return 20 * 1000;
		}
		return out;
	}

    /**
     * Later calls return the first instance and ignore their context argument.
     */
    public static synchronized BleClientChannel getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new BleClientChannel(context.getApplicationContext());
		}
		return mInstance;
	}

    public void SetReaderReceiveEventListener(ReaderReceiveEventListener listener) {
        readerReceiveEventListener = listener;
	}

	public void clearReaderReceiveEventListener() {
		readerReceiveEventListener = null;
	}

	/**
	 * The serial number is kept so a later bare connect() can reopen the same reader.
	 */
	public boolean ConnectDevice(String deviceName, String serialNumber) {
		this.serialNumber = serialNumber;
		return connect();
	}

    /**
     * Returns false until a serial number is set, keeps an existing link when it is connected, and
     * otherwise creates a new Bluetooth comm with a 10-second connect timeout; a connect failure
     * is logged and returns false.
     */
    public boolean connect() {
		if (serialNumber == null)
			return false;
		if (!isConnected()) {
			comm = PaxGLComm.getInstance(mContext).createBt(serialNumber);
            comm.setConnectTimeout(10000);
			try {
				comm.connect();
                return isConnected();
			} catch (CommException e) {
                LogUtil.e(TAG, e);
                return false;
			}
		} else {
            LogcatManager.ShowLogcat(Log.DEBUG, "[BleClientManager] openPAX Ble isConnected TRUE");
			return true;
		}
	}

    /**
     * Setting mStop first makes the receive loop leave after its current pass; the result is true
     * only when a comm exists and disconnect did not throw.
     */
    public boolean disconnect() {
		boolean state = false;
		if (comm != null) {
			try {
				mStop = true;

				comm.disconnect();
				state = true;
			} catch (Exception e) {
				state = false;
			}
		}
		return state;
	}

	public void reset() {
		mStop = true;
	}

    public boolean isConnected() {
        return (comm != null && IComm.EConnectStatus.CONNECTED == comm.getConnectStatus());
	}

	/**
	 * Returns null when the link is down or the read fails; the 10 ms sleep paces the receive
	 * loop, and any Throwable, an interrupt included, is swallowed.
	 */
	public byte[] readToByteArray() {
		byte[] receivedData = null;
		try {
			if (isConnected()) {
                receivedData = comm.recvNonBlocking();
			} else {
                Log.d("VPOS", "readToByteArray isConnected false");
			}
			Thread.sleep(10);
        } catch (CommException e) {
            Log.d("VPOS", "readToByteArray issuse Exception");
			e.printStackTrace();
        } catch (Throwable th) {
		}
		return receivedData;
	}

    /**
     * The deadline is set before the send is queued, so time spent waiting in the executor counts
     * toward the timeout; true means queued, not delivered, and send errors are only printed.
     */
    public boolean write(final byte[] data) {
		if (isConnected()) {
			this.timeoutCheckYn = true;
            requestTimeout = getLatestTimeout();
            requestExpireTime = requestTimeout + System.currentTimeMillis();

            executor.execute(() -> {
                try {
                    comm.send(data);
                } catch (CommException e) {
                    e.printStackTrace();
                }
            });
            return true;
        } else {
            if (readerReceiveEventListener != null)
                readerReceiveEventListener.OnError("connect", "리더기를 연결하여 주십시오.");
			return false;
		}
	}

    /**
     * Polled by the receive loop after each chunk; Mainloop clears it before starting a thread.
     */
    public boolean mStop = false;

	/**
	 * Buffers bytes until a whole frame is in, then posts a copy of that frame to the listener.
	 */
	private final Runnable mLoop = new Runnable() {
		public void run() {
			int LenCount = 0;
			byte[] LocalResBuf = new byte[1024];
			boolean STX_Flag = false;
			int RespLen = 0;
			byte[] tmpByte;
			while (true) {
				tmpByte = readToByteArray();

                // On timeout it cancels the pending receive, resets the comm and ends this thread,
                // so Mainloop must be called again before the next response can arrive.
                if (timeoutCheckYn && System.currentTimeMillis() >= requestExpireTime) {
                    AppLogManager.LogWrite(mContext, "BleClientChannel", "Runable RECV TIMEOUT [" + requestTimeout + "]");
                    LogcatManager.ShowLogcat(Log.DEBUG, "Runable RECV TIMEOUT [" + requestTimeout + "]");
                    comm.cancelRecv();
                    comm.reset();
                    mStop = true;
                    timeoutCheckYn = false;
					mHandler.post(new Runnable() {
                        public void run() {
                            if (readerReceiveEventListener != null)
                                readerReceiveEventListener.OnError("device_timeout", "리더기 데이터 수신 타임아웃");
                        }
                    });
                    return;
                }
                int rcvLen = (tmpByte == null) ? 0 : tmpByte.length;

                for (int j = 0; j < rcvLen; j++) {
                    // At 1024 buffered bytes the partial frame is dropped and the next byte starts
                    // a new frame.
                    if (LenCount >= LocalResBuf.length) {
                        LogcatManager.ShowLogcat(Log.DEBUG, "Device RESP overflow, Len = [" + RespLen + "]");
                        Arrays.fill(LocalResBuf, (byte) 0x00);
                        LenCount = 0;
                        RespLen = 0;
                        STX_Flag = false;
                    }
                    LenCount++;
                    LocalResBuf[LenCount - 1] = tmpByte[j];
                    // A 0x02 seen while no frame is open starts a frame and sits at index 0.
                    if (tmpByte[j] == 0x02 && STX_Flag == false) {
                        LogcatManager.ShowLogcat(Log.DEBUG, "Device STX Receved, STX_Flag = TRUE Set");
                        RespLen = 0;
                        STX_Flag = true;
                    } else if (LenCount > 0 && STX_Flag != true) {
                        Arrays.fill(LocalResBuf, (byte) 0x00);
                        LogcatManager.ShowLogcat(Log.DEBUG, "Device TX_ERR " + FTDriverUtil.byteArrayToHexString(tmpByte));
                        LenCount = 0;
                        RespLen = 0;
                    } else {
                        // Response length is known once STX and the two length bytes are in
                        if (RespLen == 0 && LenCount == 3) {
                            // Bytes 0x32 0xB1 after STX mark a fixed 6-byte frame that carries no
                            // length field.
                            if (LocalResBuf[1] == (byte) 0x32 && LocalResBuf[2] == (byte) 0xB1) {
                                LogcatManager.ShowLogcat(Log.DEBUG, "Device Received Sign Real Response");
                                RespLen = 6;
                            } else {
                                // Big-endian length plus 4 framing bytes: STX, 0x00, 0x10 gives 16
                                // + 4 = 20, so the frame completes when LenCount reaches 20.
                                RespLen = LocalResBuf[1] << 8;
                                RespLen |= LocalResBuf[2] & 0xff;
                                RespLen += 4;
                                LogcatManager.ShowLogcat(Log.DEBUG, "Device Received RESP Len = [" + RespLen + "]");
                            }
                        }
                        if (LenCount == RespLen) {
                            LogcatManager.ShowLogcat(Log.DEBUG, "Device Received Done");
                            // Clearing the deadline here lets the loop keep polling after a
                            // response without timing out.
                            timeoutCheckYn = false;
                            // The posted Runnable holds its own reference to this frame, so a
                            // second frame completing before the handler runs does not replace it.
                            sByte = new byte[RespLen];
                            for (int i = 0; i < RespLen; i++) {
                                sByte[i] = LocalResBuf[i];
                            }
                            final byte[] frame = sByte;

                            mHandler.post(new Runnable() {
                                public void run() {
                                    if (readerReceiveEventListener != null) {
                                        readerReceiveEventListener.OnReceiveData(frame);
                                    }
                                }
                            });

                            // The state is reset inside the byte loop, so a second frame later in
                            // the same chunk is still parsed.
                            FTDriverUtil.Dmemset(LocalResBuf);
                            LenCount = 0;
                            RespLen = 0;
                            STX_Flag = false;
                        }
                    }
                }
                // The stop flag is checked only after a whole chunk has been handled.
                if (mStop) break;

			}
			timeoutCheckYn = false;
			LogcatManager.ShowLogcat(Log.DEBUG, "Device attached while end");
		}
	};

    /**
     * Each call starts a new thread running the same loop.
     */
    public void Mainloop() {
        mStop = false;
        LogcatManager.ShowLogcat(Log.DEBUG, "Serial RECV Thread start : ");
		new Thread(mLoop).start();
	}

    /**
     * Queued frame and timeout posts are dropped along with the listener; the Bluetooth link is
     * left open.
     */
    public void release() {
        LogcatManager.ShowLogcat(Log.DEBUG, "[BleClientChannel] 자원 해제 및 스레드 종료");

        mStop = true;
		clearReaderReceiveEventListener();

		if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
		}
	}
}
