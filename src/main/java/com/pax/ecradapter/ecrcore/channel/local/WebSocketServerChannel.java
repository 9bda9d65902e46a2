/*
 * Runs the channel as a WebSocket server by starting OkHttp's MockWebServer on mHost:mPort. It
 * queues a response that upgrades the incoming request to a WebSocket. Text frames go to
 * fireChannelRead, binary frames go to writeFileProcess, and closing or failure shuts the server
 * down and reports onDisconnect once through closeChannel. start must run before a peer can
 * connect, because it clears the close flags and creates the server. Unlike the client channel
 * there is no heartbeat or timer.
 */
package com.pax.ecradapter.ecrcore.channel.local;

import android.text.TextUtils;

import com.pax.ecradapter.ecrcore.ECRAdapterServer;
import com.pax.ecradapter.ecrcore.utils.LogUtil;

import java.io.IOException;
import java.net.InetAddress;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import okio.ByteString;

public class WebSocketServerChannel extends WebSocketChannel {

    private MockWebServer mMockWebServer;

    public WebSocketServerChannel(final ECRAdapterServer.Builder builder) {
        super(builder);
        // Sets the inherited reconnect delay to 4000 ms.
        mReconnectDelayMillis = 4000L;
    }

    @Override
    public void start() {
        // Clears the manual-close and closing flags so that later disconnects are reported through
        // closeChannel again.
        isManualClose = false;
        isClosing = false;
        initMockServer();
    }

    @Override
    public boolean disconnect() {
        boolean ret = false;
        if (mWebSocket != null) {
            // 1000 is the RFC 6455 normal-closure code; the result is false when no close was
            // started by this call.
            ret = mWebSocket.close(1000, "close by server");
        }
        // The server is shut down even when no peer ever connected; a shutdown error is only
        // logged and does not change the return value.
        if (mMockWebServer != null) {
            try {
                mMockWebServer.shutdown();
            } catch (IOException e) {
                LogUtil.e("WebSocketChannel", e);
            }
        }
        return ret;
    }

    private void initMockServer() {

        // Each start builds a new server and replaces the reference to the previous one.
        mMockWebServer = new MockWebServer();

        // The server answers the first request with a WebSocket upgrade.
        mMockWebServer.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                mWebSocket = webSocket;
                mIsConnected = true;
                // A successful open clears the inherited retry counter.
                reconnectCount = 0;
                LogUtil.d("WebSocketChannel", "server onOpen");
                LogUtil.d("WebSocketChannel", "server request header:" + response.request().headers());
                LogUtil.d("WebSocketChannel", "server response header:" + response.headers());
                LogUtil.d("WebSocketChannel", "server response:" + response);
                onConnect(null);
            }

            @Override
            public void onMessage(WebSocket webSocket, String message) {
                LogUtil.d("WebSocketChannel", "server onMessage");
                LogUtil.d("WebSocketChannel", "message:" + message);
                // Null and empty texts are dropped before reaching the pipeline.
                if (TextUtils.isEmpty(message)) {
                    return;
                }
                fireChannelRead(message);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                writeFileProcess(bytes);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                mIsConnected = false;
                LogUtil.d("WebSocketChannel", "server onClosing");
                LogUtil.d("WebSocketChannel", "code:" + code + " reason:" + reason);
                // A peer-initiated close shuts down the server through closeChannel, so start must
                // run again to accept another peer.
                closeChannel();
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                mIsConnected = false;
                LogUtil.d("WebSocketChannel", "server onClosed");
                LogUtil.d("WebSocketChannel", "code:" + code + " reason:" + reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                LogUtil.d("WebSocketChannel", "server onFailure");
                LogUtil.d("WebSocketChannel", "throwable:" + t);
                LogUtil.d("WebSocketChannel", "response:" + response);
                WebSocketServerChannel.this.onFailure(t.getMessage());
                closeChannel();
            }
        }));

        // Start the server.
        try {
            // Resolves mHost and binds to mPort. A bind or resolve error, including
            // UnknownHostException, is only logged, so no failure or disconnect is reported for
            // it.
            mMockWebServer.start(InetAddress.getByName(mHost), mPort);
        } catch (IOException e) {
            LogUtil.e(e);
        }
    }

    public void closeChannel() {
        LogUtil.d("WebSocketChannel", "Start closeChannel" + " isClosing : " + isClosing + ", isManualClose : " + isManualClose);
        // The isClosing guard makes the shutdown and onDisconnect happen at most once until start
        // clears it again. Nothing happens while isManualClose is set.
        if (!isClosing && !isManualClose) {
            isClosing = true;
            if (mMockWebServer != null) {
                try {
                    mMockWebServer.shutdown();
                } catch (IOException e) {
                    LogUtil.e("WebSocketChannel", e);
                }
            }
            mIsConnected = false;
            LogUtil.d("WebSocketChannel", "mServerCallback.onDisconnect");
            onDisconnect(null);
        }
    }
}
