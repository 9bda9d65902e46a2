/*
 * Pipeline stage that parses incoming bytes or text as a JSON ECRMsg and dispatches it. On
 * WebSocket channels, file messages go to the channel's file resolver. Responses are acknowledged
 * and passed to the channel callback. Requests whose checksum passes are acknowledged and given to
 * the resolver the initializer picks. Anything not handled, including unparseable input, goes to
 * the next handler. On writes, strings and byte arrays are sent unchanged, and ECRMsg objects are
 * first serialized to JSON.
 */
package com.pax.ecradapter.ecrsdk.channelHandler;

import android.text.TextUtils;
import android.util.Log;

import com.pax.ecradapter.ecrcore.ECRAdapterServer;
import com.pax.ecradapter.ecrcore.RequestManager;
import com.pax.ecradapter.ecrcore.channel.local.WebSocketChannel;
import com.pax.ecradapter.ecrcore.channel.local.WebSocketClientChannel;
import com.pax.ecradapter.ecrcore.channel.local.WebSocketServerChannel;
import com.pax.ecradapter.ecrcore.channelHandler.ChannelHandler;
import com.pax.ecradapter.ecrcore.utils.LogUtil;
import com.pax.ecradapter.ecrsdk.protocol.bean.Constant;
import com.pax.ecradapter.ecrsdk.protocol.bean.ECRMsg;
import com.pax.ecradapter.ecrsdk.protocol.checksum.IChecksumStrategy;
import com.pax.ecradapter.ecrsdk.protocol.checksum.SHA256ChecksumStrategy;
import com.pax.ecradapter.ecrsdk.resolver.base.PaxResolverInitializer;
import com.pax.ecradapter.ecrsdk.resolver.base.Resolver;
import com.pax.ecradapter.ecrsdk.resolver.base.ResolverInitializer;
import com.pax.ecradapter.ecrsdk.utils.JsonUtil;

/**
 * 双向消息处理器
 */
public class DuplexHandler extends ChannelHandler {

    private static final String TAG = "DuplexHandler";

    /**
     * Picks a resolver for each request; initResolver runs once in the constructor, before any
     * read.
     */
    private final ResolverInitializer mPaxResolverInitializer;

    /**
     * Checks a request's data against its checksum field; the default constructor uses the SHA-256
     * strategy.
     */
    private final IChecksumStrategy mChecksumStrategy;

    public DuplexHandler(ECRAdapterServer.Builder builder) {
        this(builder, new PaxResolverInitializer(), new SHA256ChecksumStrategy());
    }

    public DuplexHandler(ECRAdapterServer.Builder builder, PaxResolverInitializer pInitializer, IChecksumStrategy checksumStrategy) {
        super(builder);
        this.mPaxResolverInitializer = pInitializer;
        this.mChecksumStrategy = checksumStrategy;
        pInitializer.initResolver();
    }

    public DuplexHandler(ECRAdapterServer.Builder builder, ResolverInitializer iInitializer, IChecksumStrategy checksumStrategy) {
        super(builder);
        this.mPaxResolverInitializer = iInitializer;
        this.mChecksumStrategy = checksumStrategy;
        iInitializer.initResolver();
    }


    @Override
    public void channelRead(Object obj) {
        String dataMsg = null;
        if (obj instanceof byte[]) {
            byte[] dataByte = (byte[]) obj;
            if (dataByte.length <= 0) return;
            // Decoded with the platform default charset.
            dataMsg = new String(dataByte);
        } else if (obj instanceof String) {
            dataMsg = (String) obj;
            if (TextUtils.isEmpty(dataMsg)) {
                return;
            }
        }
        ECRMsg ecrMsg = null;
        try {
            // A parse failure is reported through channel.onError and the raw object is still
            // forwarded, so later handlers see it.
            ecrMsg = JsonUtil.jsonToBean(dataMsg, ECRMsg.class);
        } catch (Exception ex) {
            channel.onError(ex);
            LogUtil.d("currentThread:" + Thread.currentThread());
            LogUtil.e(ex);
            fireNextChannelRead(obj);
            return;
        }
        if (ecrMsg != null) {
            // 拦截file数据
            if (channel instanceof WebSocketChannel) {
                // When fileDataResolver returns true, the message is forwarded and handling stops
                // here; on false it is handled like any other message.
                if ("file".equals(ecrMsg.getDataType())) {
                    if (((WebSocketChannel) channel).fileDataResolver(ecrMsg)) {
                        fireNextChannelRead(obj);
                        return;
                    }
                }
            }

            // 响应消息直接回调
            if (ecrMsg.isResponse()) {
                // The ACK is written before the callback runs, so the peer is acknowledged first.
                sendACK("Send Response ACK...");
                channel.callback(dataMsg);
            } else {
                // 校验消息是否违规
                if (mChecksumStrategy != null && mChecksumStrategy.check(ecrMsg.getData(), ecrMsg.getChecksum())) {
                    if (mPaxResolverInitializer != null) {
                        Resolver messageResolver = mPaxResolverInitializer.getMessageResolver(ecrMsg);
                        if (messageResolver != null) {
                            sendACK("Send ACK...");
                            messageResolver.resolve(ecrMsg, channel);
                            return;
                        }
                    }
                }
            }
        }
        fireNextChannelRead(obj);
    }

    private void sendACK(String msg) {
        // 发送ACK
        if (RequestManager.getInstance().isIsNeedACKRate()) {
            // The ACK is written only when RequestManager enables ACK and the channel is neither a
            // WebSocket server channel nor a WebSocket client channel.
            if (!(channel instanceof WebSocketServerChannel) && !(channel instanceof WebSocketClientChannel)) {
                channel.write(Constant.ACK);
                LogUtil.d("DelimiterPreHandler", msg);
            }
        }
    }

    @Override
    public void channelWrite(Object obj) {
        // 请求直接传递
        if (obj instanceof String || obj instanceof byte[]) {
            channel.sendPackedData(obj);
        } else if (obj instanceof ECRMsg) {
            String ecrMsgStr = JsonUtil.beanToJson(obj);
            channel.sendPackedData(ecrMsgStr);
        } else {
            // Types other than String, byte[] and ECRMsg are left to the next handler.
            fireNextChannelWrite(obj);
        }
    }

    @Override
    public void exceptionCaught(Throwable cause) {
        Log.e(TAG, "", cause);
    }


}
