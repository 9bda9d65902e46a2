/*
 * Ends the read chain: ignores chain and incoming data and returns channel.read(length), so no
 * interceptor after it runs.
 */
package com.pax.ecradapter.ecrcore.channelInterceptor;

import com.pax.ecradapter.ecrcore.channel.Channel;

/**
 * 最后一个拦截器，真正从通道读取数据
 */
public class ChannelInterceptor implements IChannelInterceptor {

    public ChannelInterceptor() {
    }

    @Override
    public byte[] intercept(ChannelInterceptorChain chain, Channel channel, int length, byte[] data) {
        return (byte[]) channel.read(length);
    }
}
