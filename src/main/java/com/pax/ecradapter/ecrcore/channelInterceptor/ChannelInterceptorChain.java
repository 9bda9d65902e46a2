/*
 * Runs read interceptors as nested calls: each interceptor gets a chain one position further and
 * goes on by calling proceed.
 */
package com.pax.ecradapter.ecrcore.channelInterceptor;

import com.pax.ecradapter.ecrcore.channel.Channel;

import java.util.List;

/**
 * 拦截器链，依次调用 index 起的拦截器
 */
public class ChannelInterceptorChain {

    private final List<IChannelInterceptor> mInterceptors;
    private final int mIndex;

    public ChannelInterceptorChain(List<IChannelInterceptor> interceptors, int index) {
        this.mInterceptors = interceptors;
        this.mIndex = index;
    }

    public byte[] proceed(Channel channel, int length, byte[] data) {
        // Past the last interceptor, data comes back unchanged; with [A, B] at index 0, A gets a
        // chain at 1, whose proceed calls B with a chain at 2.
        if (mIndex >= mInterceptors.size()) {
            return data;
        }
        return mInterceptors.get(mIndex).intercept(new ChannelInterceptorChain(mInterceptors, mIndex + 1), channel, length, data);
    }
}
