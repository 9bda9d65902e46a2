/*
 * Runs a TCP listener on the builder's port through the comm helper library and forwards each
 * accepted peer to whichever channel the builder currently holds, if that channel is a
 * GLCommChannel. The builder is kept in a static field so the listener callback can reach it, and
 * the forwarded onConnect is where a duplex channel takes over the new peer. A listening failure
 * becomes a CommException passed to onError; other server events are only logged.
 */
package com.pax.ecradapter.ecrcore.channel.pax.gl;

import com.pax.ecradapter.ecrcore.ECRAdapterServer;
import com.pax.ecradapter.ecrcore.channel.Channel;
import com.pax.ecradapter.ecrcore.utils.LogUtil;
import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.IServer;
import com.pax.gl.commhelper.exception.CommException;

import java.net.Socket;
import java.util.List;

public class TCPServerChannel extends GLCommChannel {

	private static final String TAG = "TCPServerChannel";

	private IServer server;
	private int port;
	/**
	 * Static, so it is shared by every instance and holds the builder from the most recent
	 * setBuilder call.
	 */
	static ECRAdapterServer.Builder ecrBuilder;

	public TCPServerChannel(ECRAdapterServer.Builder builder) {
		super(builder);
	}

	@Override
	public void setBuilder(ECRAdapterServer.Builder builder) {
		if (builder != null) {
			super.setBuilder(builder);
			isClient = false; //判断客户端还是服务端
			TCPServerChannel.ecrBuilder = builder;
			port = builder.getPort();
		}
	}

	@Override
	public void start() {
		server = paxGLComm.createTcpServer(port, 1000, new IServer.ITcpServerListener() {
			@Override
			public void onStarted(List<String> ips, int port) {
				LogUtil.i(TAG, "onStarted");
			}

			@Override
			public void onPeerConnected(IComm iComm, Socket socket) {
				String extra = "";
				if (socket != null) {
					String ip = socket.getInetAddress().getHostAddress();
					int port = socket.getLocalPort();
					LogUtil.i(TAG, "A client connected. IP:" + ip + ", Port: " + port);
					LogUtil.i(TAG, "server: receiving.............");
					// extra has the form "ip:port" and uses the local port of the accepted socket,
					// not the peer's; it stays empty when the socket is null.
					extra = ip + ":" + port;
				}
				Channel channel = ecrBuilder.getChannel();
				if (channel instanceof GLCommChannel) {
					((GLCommChannel) channel).onConnect(iComm, extra);
				}
			}

			@Override
			public void onShuttingDown() {
				LogUtil.i(TAG, "onShuttingDown");
			}

			@Override
			public void onStopped() {
				LogUtil.i(TAG, "EServerError onStopped");
			}

			@Override
			public void onError(IServer.EServerError eServerError) {
				LogUtil.i(TAG, "EServerError : " + eServerError);
				if (eServerError == IServer.EServerError.ERROR_LISTENING) {
					TCPServerChannel.this.onError(new CommException(1));
				}
			}
		});
		if (server != null) {
			server.start();
		}
	}

	@Override
	public void stop() {
		super.stop();
		if (server != null) {
			server.stop();
			// Cleared so that a later stop() call skips the server.
			server = null;
		}
	}

}
