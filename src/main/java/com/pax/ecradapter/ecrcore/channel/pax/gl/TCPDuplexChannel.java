/*
 * Joins a listening TCP server channel and an outgoing TCP client channel into one duplex channel.
 * Writes go out through the server side, while reads and the polling loop use the client side.
 * start() launches the server, waits 1.5 seconds, then runs the client loop on the calling thread.
 * Each peer that connects to the server arrives through onConnect, which hands the peer's comm to
 * the server channel and, on a background thread, reconnects the server side and restarts the
 * client loop. The flags mReset, mHasStartedServer and mHasStartedClient are shared between these
 * threads and stop an old client loop when a new peer arrives.
 */
package com.pax.ecradapter.ecrcore.channel.pax.gl;

import android.os.SystemClock;
import android.util.Log;

import com.pax.ecradapter.ecrcore.ECRAdapterServer;
import com.pax.ecradapter.ecrcore.utils.ThreadPoolManager;
import com.pax.gl.commhelper.IComm;

public class TCPDuplexChannel extends GLCommChannel {
	private static final String TAG = "TCPDuplexChannel";
	TCPServerChannel mTcpServerChannel;
	private TCPClientChannel mTcpClientChannel;
	/**
	 * Set when a further server connection arrives. Both loops in startTCPClientConnection exit on
	 * it, isConnected reports false while it is set, and the loop's finally block clears it.
	 */
	boolean mReset = false;
	boolean mHasStartedServer = false;
	/**
	 * Guards startTCPClientConnection, so a second call returns at once while a loop is already
	 * marked as started.
	 */
	boolean mHasStartedClient = false;

	public TCPDuplexChannel(ECRAdapterServer.Builder builder) {
		super(builder);
	}

	@Override
	public void setBuilder(ECRAdapterServer.Builder builder) {
		if (builder != null) {
			super.setBuilder(builder);
			mTcpServerChannel = new TCPServerChannel(builder);
			mTcpClientChannel = new TCPClientChannel(builder);
		}
	}

	@Override
	public void start() {
		if (mTcpServerChannel != null){
			mTcpServerChannel.start();
		}
		// 等待服务端启动后再开启客户端连接
		SystemClock.sleep(1500);
		// Blocks the caller until the loop ends, because the loop runs on the current thread.
		startTCPClientConnection();
	}

	@Override
	public void stop() {
		if (mTcpClientChannel != null) {
			mTcpClientChannel.stop();
		}
		if (mTcpServerChannel != null) {
			mTcpServerChannel.stop();
		}
	}

	@Override
	public boolean disconnect() {
		boolean result = false;
		if (mTcpServerChannel != null) {
			result = mTcpServerChannel.disconnect();
		}
		if (mTcpClientChannel != null) {
			// When both channels exist, the returned value is the client channel's result and the
			// server's result is not combined into it.
			result = mTcpClientChannel.disconnect();
		}
		return result;
	}

	@Override
	public boolean isConnected() {
		// True only when both sides report connected and no reset is pending, so the read loop
		// ends as soon as either side drops.
		if (mTcpServerChannel != null && mTcpServerChannel.isConnected()
				&& mTcpClientChannel != null && mTcpClientChannel.isConnected()
				&& !mReset) {
			return true;
		}
		return false;
	}

	@Override
	public boolean connect() {
		return true;
	}

	@Override
	public void reset() {
		// no op
	}

	@Override
	public Object read() {
		if (mTcpClientChannel != null) {
			return mTcpClientChannel.read();
		}
		return null;
	}

	@Override
	public Object read(int expectedLen) {
		if (mTcpClientChannel != null) {
			return mTcpClientChannel.read(expectedLen);
		}
		return new byte[expectedLen];
	}

	@Override
	public boolean write(byte[] data) {
		if (mTcpServerChannel != null){
			return mTcpServerChannel.write(data);
		}
		return false;
	}

	@Override
	public void exceptionCaught(Throwable cause) {
		Log.e(TAG, "", cause);
	}

	@Override
	protected void onConnect(IComm comm, String extra) {
		if (mTcpServerChannel != null) {
			mTcpServerChannel.setComm(comm);
		}
		realStart();
	}

	@Override
	protected void realStart() {
		ThreadPoolManager.getInstance().runOnBackgroundThread(new Runnable() {
			@Override
			public void run() {
				try {
					// 服务端已连接过时，先重置正在运行的客户端连接
					if (mHasStartedServer) {
						// Setting mReset makes the running client loop exit; clearing
						// mHasStartedClient lets the call below start a fresh loop.
						mReset = true;
						mHasStartedClient = false;
					}
					if (mTcpServerChannel != null && mTcpServerChannel.connect()) {
						mHasStartedServer = true;
						startTCPClientConnection();
					}
				} catch (Exception e) {
					exceptionCaught(e);
				}
			}
		});
	}

	final synchronized void startTCPClientConnection(){
		if (mHasStartedClient) {
			return;
		}
		mHasStartedClient = true;
		if (mTcpClientChannel != null) {
			try {
				// Retries the client connect until stopped or reset; a failed connect goes
				// straight to the next attempt with no pause.
				while (shouldRun && !mReset) {
					try {
						if (mTcpClientChannel.connect()) {
							// no op
						} else {
							continue;
						}
						while (shouldRun && !mReset) { // 连接成功才开启读取
							if (isConnected()) {
								// sink
								if (channelPreHandler != null) {
									Object data = channelPreHandler.extraRawData();
									if (data != null) {
										fireChannelRead(data);
									}
								}
								if (interval > 0){
									SystemClock.sleep(interval);
								}
							} else {
								break;
							}
						}

						// A lost connection is reported through onDisconnect only when the loop
						// did not end because of a reset.
						if (!mReset){
							onDisconnect(null);
						}
					} catch (Exception e) {
						exceptionCaught(e);
					}
				}
            } finally {
				// Cleared on every exit from the loop, so a loop started afterwards can run.
				mReset = false;
            }

		}
	}
}
