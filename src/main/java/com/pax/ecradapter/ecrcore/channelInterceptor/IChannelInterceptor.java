/*
 * One step of a read chain; returns the bytes, possibly changed, that chain.proceed yields.
 */
package com.pax.ecradapter.ecrcore.channelInterceptor;

import com.pax.ecradapter.ecrcore.channel.Channel;

/**
 * 读拦截器：可在 chain.proceed(...) 前后处理读到的数据
 */
public interface IChannelInterceptor {
    byte[] intercept(ChannelInterceptorChain chain, Channel channel, int length, byte[] data);
}
