/*
 * Provides the shared engine for every ECR transport: subclasses supply the IChannel link
 * operations, and this class drives them from a background polling loop. realStart opens the link
 * with connect() and, while isConnected() holds, asks the pre-handler for a raw frame and pushes
 * each non-null one into the ChannelPipeline; writes go the other way through the pipeline tail on
 * a pool thread. Outcomes are reported through the server callback (connect, disconnect, error,
 * notify) and the client callback (replies, failures). The volatile flags shouldRun, mIsRunning
 * and mIsNeedReconnect are shared between caller threads and the polling worker to stop it, keep
 * it single, and force a reconnect.
 */
package com.pax.ecradapter.ecrcore.channel;

import android.os.SystemClock;

import com.pax.ecradapter.ecrcore.ECRAdapterServer;
import com.pax.ecradapter.ecrcore.RequestManager;
import com.pax.ecradapter.ecrcore.channelInterceptor.ChannelInterceptor;
import com.pax.ecradapter.ecrcore.channelInterceptor.ChannelInterceptorChain;
import com.pax.ecradapter.ecrcore.channelInterceptor.IChannelInterceptor;
import com.pax.ecradapter.ecrcore.channelPipeline.ChannelPipeline;
import com.pax.ecradapter.ecrcore.channelPreHandler.ChannelPreHandler;
import com.pax.ecradapter.ecrcore.utils.LogUtil;
import com.pax.ecradapter.ecrcore.utils.ThreadPoolManager;
import com.pax.ecradapter.ecrsdk.channelPreHandler.SemiLinkClientPreHandler;
import com.pax.ecradapter.ecrsdk.channelPreHandler.SemiLinkServerPreHandler;
import com.pax.ecradapter.ecrsdk.protocol.bean.ECRMsg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class Channel implements IChannel {

    private static final String TAG = "Channel";
    protected ECRAdapterServer.ClientCallback mClientCallback;          //回调
    protected ECRAdapterServer.ServerCallback mServerCallback;          //回调
    /**
     * Volatile because stop() clears it from another thread while the worker reads it before each
     * connect attempt.
     */
    protected volatile boolean shouldRun = true;                        //是否继续运行的标识
    protected boolean isDuplex = true;                                  //是否为双工通道
    protected boolean isServer = true;                                  //是否为服务端模式

    //连接超时
    public int connectTimeout = 4000;
    //读取超时
    public int readTimeout = 300;
    //写入超时
    public int writeTimeout = 300;
    //数据请求间隔
    public int interval = 0;
    //是否处理轮询状态
    protected volatile boolean mIsRunning = false;
    //是否需要重新连接
    protected volatile boolean mIsNeedReconnect = false;
    //拦截器
    private final List<IChannelInterceptor> mChannelInterceptors = new ArrayList<>();


    final ChannelPipeline mChannelPipeline;//任务管道
    protected ChannelPreHandler channelPreHandler;


    /**
     * The default ChannelInterceptor goes in first; later additions are placed before it, so it
     * stays last in the chain.
     */
    public Channel() {
        mChannelInterceptors.add(new ChannelInterceptor());
        mChannelPipeline = new ChannelPipeline();
    }

    /**
     * 添加拦截器
     *
     * @param interceptor 需要添加的拦截器
     */
    public void addChannelInterceptor(IChannelInterceptor interceptor) {
        // Inserting at index 0 means the newest interceptor runs first, because
        // readWithInterceptorChain starts the chain at index 0.
        mChannelInterceptors.add(0, interceptor);
    }

    /**
     * 请求管道
     *
     * @return 请求管道
     */
    public ChannelPipeline getChannelPipeline() {
        return mChannelPipeline;
    }


    /**
     * 配置预处理器
     */
    public void setChannelPreHandler(ChannelPreHandler channelPreHandler) {
        this.channelPreHandler = channelPreHandler;
        // SemiLink pre-handlers get a read timeout capped at 500 and a write timeout of at least
        // 11, e.g. readTimeout 4000 becomes 500 and writeTimeout 0 becomes 11; other pre-handlers
        // leave both values untouched.
        if (channelPreHandler instanceof SemiLinkServerPreHandler || channelPreHandler instanceof SemiLinkClientPreHandler) {
            if (readTimeout > 500) {
                this.readTimeout = 500;
            }
            if (writeTimeout < 11) {
                this.writeTimeout = 11;
            }
        }
    }

    /**
     * 设置客户端回调
     *
     * @param callback 客户端回调
     */
    public void setClientCallback(ECRAdapterServer.ClientCallback callback) {
        this.mClientCallback = callback;
    }

    /**
     * 开始
     */
    public void start() {
        realStart();
    }

    /**
     * 外部请求进行重新链接
     */
    public void reconnect() {
        mIsNeedReconnect = true;
    }

    /**
     * 是否需要重新链接
     */
    public boolean isNeedReconnect() {
        return mIsNeedReconnect;
    }

    /**
     * 真实启动方法
     */
    protected void realStart() {
        // Set before the running check so a start after stop() re-arms the loop even when the old
        // worker is still alive.
        shouldRun = true;
        RequestManager.getInstance().clearAll();
        // A second start while a worker runs only flags a reconnect: the worker breaks its inner
        // loop and calls connect() again.
        if (mIsRunning) {
            reconnect();
            return;
        }
        mIsRunning = true;
        //放入线程池
        try {
            ThreadPoolManager.getInstance().runOnBackgroundThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        //运行中且连接成功时一直循环
                        while (shouldRun && connect()) {
                            while (isConnected()) {
                                //是否需要进行重新链接
                                if (isNeedReconnect()) {
                                    // The flag is cleared before breaking, so one reconnect()
                                    // request causes exactly one new connect() call.
                                    mIsNeedReconnect = false;
                                    break;
                                } else if (channelPreHandler != null) {
                                    // Each pass asks the pre-handler for one frame; null means
                                    // nothing is ready yet, and the loop keeps polling while the
                                    // link stays up.
                                    Object extraRawData = channelPreHandler.extraRawData();
                                    if (extraRawData != null) {
                                        fireChannelRead(extraRawData);
                                    }
                                }

                                //轮询时间间隔
                                if (interval > 0) {
                                    SystemClock.sleep(interval);
                                }
                            }
                        }
                    } catch (Exception e) {
                        exceptionCaught(e);
                    } finally {
                        // Runs whether the loop ended normally or by exception, so a later start()
                        // can spawn a new worker and the server callback always hears of the
                        // disconnect.
                        mIsRunning = false;
                        LogUtil.d(TAG, "onDisconnect...");
                        onDisconnect(null);
                    }
                }
            });
        } catch (Exception e) {
            // Resetting here covers a failed submission to the pool, which would otherwise leave
            // the channel marked as running with no worker.
            mIsRunning = false;
        }
    }

    /**
     * 停止
     */
    public void stop() {
        //放入线程池
        ThreadPoolManager.getInstance().runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                realStop();
            }
        });
    }

    /**
     * 真实停止方法
     */
    public void realStop() {
        // Clearing shouldRun first stops the worker from reconnecting once disconnect() makes its
        // inner loop end.
        shouldRun = false;
        // Nothing is closed when the link is already down.
        if (isConnected()) {
            disconnect();
            reset();
        }
    }

    /**
     * 开始链接
     */
    public void startConnect() {
        // Opens the link once without a polling worker; startPolling or listen then drive reads on
        // the caller's thread.
        try {
            connect();
        } catch (Exception e) {
            exceptionCaught(e);
        }
    }

    /**
     * 开启轮询
     */
    public void startPolling() {
        // Runs on the calling thread and, unlike the realStart worker, never checks the reconnect
        // flag; it returns only after the link drops.
        while (isConnected()) {
            if (channelPreHandler != null) {
                Object extraRawData = channelPreHandler.extraRawData();
                if (extraRawData != null) {
                    fireChannelRead(extraRawData);
                }
            }
            if (interval > 0) {
                SystemClock.sleep(interval);
            }
        }
        onDisconnect(null);
    }

    /**
     * 监听一次数据
     *
     * @return true：成功
     */
    public boolean listen() {
        // Performs at most one pre-handler poll; true is returned only when a frame was produced
        // and handed to the pipeline.
        if (!isConnected()) {
            return false;
        }
        if (channelPreHandler != null) {
            LogUtil.d( "LogHandler",Thread.currentThread().getId() + ": extraRawData start");
            Object extraRawData = channelPreHandler.extraRawData();
            LogUtil.d( "LogHandler",Thread.currentThread().getId() + ": extraRawData end");
            if (extraRawData != null) {
                fireChannelRead(extraRawData);
                return true;
            }
        }
        return false;
    }

    /**
     * 处理接收的数据
     *
     * @param object 接收的数据
     */
    public void fireChannelRead(final Object object) {
        // Null frames are ignored so callers can pass pre-handler output straight in.
        if (object == null) {
            return;
        }
        mChannelPipeline.fireChannelRead(object);
    }

    /**
     * 写数据
     *
     * @param msg 需要写的数据
     */
    public void fireChannelWrite(final Object msg) {
        if (msg == null) {
            return;
        }
        // The write goes through the pipeline tail on a pool thread, so the call returns before
        // any bytes reach the link.
        ThreadPoolManager.getInstance().runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                mChannelPipeline.fireTailChannelWrite(msg);
            }
        });
    }

    /**
     * 生产data
     */
    public void writeECRMsg(int code, String message, String data, String dataType) {
        // Always built as a response message carrying the caller's code, message, data type and
        // data.
        ECRMsg ecrMsg = new ECRMsg.Builder()
                .setCode(code)
                .setMessage(message)
                .setResponse(true)
                .setDataType(dataType)
                .setData(data).build();
        fireChannelWrite(ecrMsg);
    }

    /**
     * 停止服务
     */
    public void stopService() {
        stop();
    }

    /**
     * 客户端回调
     */
    public void clientCallback(Object message) {
        // Each callback forwarder below does nothing when its callback was never set.
        if (mClientCallback != null) {
            mClientCallback.callback(message);
        }
    }

    /**
     * 服务端回调消息给客户端
     *
     * @param message 消息体
     */
    public void callback(Object message) {
        // Replies to the client go only through the client callback, not the server callback.
        clientCallback(message);
    }

    /**
     * 服务端内部需要回调
     */
    public void notify(String message) {
        if (mServerCallback != null) {
            mServerCallback.notify(message);
        }
    }

    /**
     * 失败回调
     */
    public void onFailure(String message) {
        if (mClientCallback != null) {
            mClientCallback.onFailure(message);
        }
    }

    public void onConnect(String message) {
        if (mServerCallback != null) {
            mServerCallback.onConnect(message);
        }
    }

    /**
     * 通道连接断开
     */
    public void onDisconnect(String message) {
        if (mServerCallback != null) {
            mServerCallback.onDisconnect(message);
        }
    }

    @Override
    public void onError(Exception e) {
        if (mServerCallback != null)
            mServerCallback.onError(e);
    }

    /**
     * 发送主动上送数据
     *
     * @param data 需要发送数据
     */
    public void sendPackedData(Object data) {
        if (channelPreHandler != null) {
            channelPreHandler.sendPackedData(data);
        }
    }

    /**
     * 带有拦截器的触发操作
     */
    public byte[] readWithInterceptorChain(int length) {
        try {
            // The chain receives this channel and the requested length, starting from the first
            // interceptor in the list.
            return new ChannelInterceptorChain(mChannelInterceptors, 0).proceed(this, length, null);
        } catch (Throwable e) {
            // IOException 可能被未声明地抛出，这里包装后同样以未声明方式抛出
            if (e instanceof IOException) {
                throw sneakyThrow(new IOException("readWithInterceptorChain"));
            }
            throw e;
        }
    }

    /**
     * 初始化预处理器
     */
    public void initChannelPreHandler() {
        if (channelPreHandler != null) {
            channelPreHandler.init();
        }
    }

    /**
     * 不声明地抛出受检异常
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
