package com.pax.ecradapter.ecrcore.channel.local;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pax.ecradapter.ecrcore.ECRAdapterServer;
import com.pax.ecradapter.ecrcore.utils.LogUtil;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class WebSocketClientChannel extends WebSocketChannel {

    private OkHttpClient mOkHttpClient;

    /**
     * Time in ms of the last heartbeat check, set only by resetTimer. It starts at 0, so the first
     * run of the heartbeat always passes the 6-minute test.
     */
    long sendTime = 0;

    final Handler mHandler = new Handler(Looper.getMainLooper());
    final Runnable mHeartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            // Example: sendTime = 0 and now = 1,000,000 gives 1,000,000 >= 360,000, so a heartbeat
            // is sent. One run later the difference is about 360,000 and passes again, so in
            // practice every run sends.
            if (System.currentTimeMillis() - sendTime >= 360000L) {
                // an empty frame serves as heartbeat; reconnect if it cannot be sent
                if (mWebSocket == null || !mWebSocket.send("")) {
                    // Drops any queued heartbeat before reconnecting. The postDelayed at the end
                    // of run and the one in the new onOpen then schedule it again.
                    mHandler.removeCallbacks(mHeartBeatRunnable);
                    if (mWebSocket != null) {
                        mWebSocket.cancel();
                    }
                    initWsClient();
                }
                resetTimer();
            }
            // Reschedules itself on every run, whether or not a heartbeat was sent.
            mHandler.postDelayed(this, 360000L);
        }
    };

    private final Lock mLock = new ReentrantLock();

    public WebSocketClientChannel(final ECRAdapterServer.Builder builder) {
        super(builder);
        // Sets the inherited reconnect delay to 12000 ms, against 4000 ms in the server channel.
        mReconnectDelayMillis = 12000L;
    }

    final void resetTimer() {
        sendTime = System.currentTimeMillis();
    }

    @Override
    public void start() {
        // The base start runs before the connection attempt, so its setup is in place when the
        // OkHttp callbacks arrive.
        super.start();
        initWsClient();
    }

    final void initWsClient() {
        initWsClient("ws://" + mHost + ":" + mPort + "/");
    }

    @Override
    public boolean disconnect() {
        // Stops the heartbeat first so it cannot call initWsClient and reopen the connection after
        // this disconnect.
        mHandler.removeCallbacks(mHeartBeatRunnable);
        if (mOkHttpClient != null) {
            //release okhttp thread
            mOkHttpClient.dispatcher().cancelAll();
        }
        //unregister websocketchannel client
        if (mWebSocket != null) {
            // 1001 is the RFC 6455 "going away" code. OkHttp returns false if a close was already
            // under way or the socket is gone.
            return mWebSocket.close(1001, "close by client");
        }
        // No socket has ever opened, so there is nothing to close.
        return false;
    }

    private void initWsClient(final String url) {

        // Cancels calls of the previous client so its threads are released before it is replaced;
        // each attempt gets a fresh OkHttpClient.
        if (mOkHttpClient != null) {
            //release okhttp thread
            mOkHttpClient.dispatcher().cancelAll();
        }
        mOkHttpClient = new OkHttpClient.Builder().build();

        Request request = new Request.Builder()
                .url(url)
                .build();

        // Re-arms closeChannel so the next close or failure of this attempt is reported again.
        isClosing = false;

        try {
            // If the thread is interrupted while waiting, no connection is attempted; the
            // interrupt is logged and the flag restored.
            mLock.lockInterruptibly();
            try {
                // newWebSocket returns at once, and the listener below runs later on OkHttp
                // threads. mWebSocket is only replaced in onOpen, so until then it still holds the
                // previous socket or null.
                mOkHttpClient.newWebSocket(request, new WebSocketListener() {

                    @Override
                    public void onOpen(WebSocket webSocket, Response response) {
                        mWebSocket = webSocket;
                        mIsConnected = true;
                        // A successful open clears the inherited retry counter.
                        reconnectCount = 0;
                        LogUtil.d("WebSocketChannel", "client onOpen");
                        LogUtil.d("WebSocketChannel", "client request header:" + response.request().headers());
                        LogUtil.d("WebSocketChannel", "client response header:" + response.headers());
                        LogUtil.d("WebSocketChannel", "client response:" + response);
                        onConnect(null);
                        // Starts the heartbeat cycle only once the socket is open.
                        mHandler.postDelayed(mHeartBeatRunnable, 360000L);
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, String message) {
                        LogUtil.d("WebSocketChannel", "client onMessage");
                        LogUtil.d("WebSocketChannel", "message:" + message);
                        // Null and empty texts, such as a peer's heartbeat frame, are dropped
                        // before reaching the pipeline.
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
                        LogUtil.d("WebSocketChannel", "client onClosing");
                        LogUtil.d("WebSocketChannel", "code:" + code + " reason:" + reason);
                        // A peer-initiated close is reported as a disconnect; onClosed below only
                        // clears the flag.
                        closeChannel();
                    }

                    @Override
                    public void onClosed(WebSocket webSocket, int code, String reason) {
                        mIsConnected = false;
                        LogUtil.d("WebSocketChannel", "client onClosed");
                        LogUtil.d("WebSocketChannel", "code:" + code + " reason:" + reason);
                    }

                    @Override
                    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                        LogUtil.d("WebSocketChannel", "client onFailure");
                        LogUtil.d("WebSocketChannel", "throwable:" + t);
                        LogUtil.d("WebSocketChannel", "response:" + response);
                        // Reports the throwable's message, which may be null, before the
                        // disconnect is reported.
                        WebSocketClientChannel.this.onFailure(t.getMessage());
                        closeChannel();
                    }
                });
            } finally {
                // make sure the lock will be unlocked.
                mLock.unlock();
            }
        } catch (InterruptedException e) {
            LogUtil.e(e);
            Thread.currentThread().interrupt();
        }
    }

    public void closeChannel() {
        LogUtil.d("WebSocketChannel", "Start closeChannel" + " isClosing : " + isClosing + ", isManualClose : " + isManualClose);
        // Reports onDisconnect at most once per connection attempt, and never while isManualClose
        // is set. Example: onFailure followed by onClosing produces one onDisconnect, because the
        // first call sets isClosing.
        if (!isClosing && !isManualClose) {
            isClosing = true;
            mIsConnected = false;
            LogUtil.d("WebSocketChannel", "mServerCallback.onDisconnect");
            onDisconnect(null);
        }
    }

    @Override
    public void sendPackedData(Object packedData) {
        // Removing and reposting moves the next heartbeat run to 360000 ms after this send.
        mHandler.removeCallbacks(mHeartBeatRunnable);
        super.sendPackedData(packedData);
        mHandler.postDelayed(mHeartBeatRunnable, 360000L);
    }
}
