/*
 * Base for pipeline handlers: each subclass reads, writes and handles its own errors, and passes
 * messages on through the channel's pipeline, which finds the neighbour by this handler's
 * position.
 */
package com.pax.ecradapter.ecrcore.channelHandler;

import com.pax.ecradapter.ecrcore.ECRAdapterServer;
import com.pax.ecradapter.ecrcore.channel.Channel;

/**
 * 业务处理器：读数据从管道头部向尾部传递，写数据从尾部向头部传递
 * Must be created after Builder.channel(...), since it takes its channel from the builder.
 */
public abstract class ChannelHandler {

    protected Channel channel;

    public ChannelHandler(ECRAdapterServer.Builder builder) {
        // The channel is read once here, so a later channel change on the builder is not seen.
        this.channel = builder.getChannel();
    }

    public abstract void channelRead(Object obj);

    public abstract void channelWrite(Object obj);

    public abstract void exceptionCaught(Throwable cause);

    /**
     * 交给下一个处理器读（朝尾部）
     */
    protected void fireNextChannelRead(Object obj) {
        // With no channel the message stops here silently.
        if (channel != null) {
            channel.getChannelPipeline().fireNextChannelRead(this, obj);
        }
    }

    /**
     * 交给上一个处理器写（朝头部）
     */
    protected void fireNextChannelWrite(Object obj) {
        if (channel != null) {
            channel.getChannelPipeline().fireNextChannelWrite(this, obj);
        }
    }
}
