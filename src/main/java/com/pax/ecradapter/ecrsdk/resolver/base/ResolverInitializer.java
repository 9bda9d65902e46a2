/*
 * The shared registry; lookups find nothing until a subclass fills mResolvers in initResolver.
 */
package com.pax.ecradapter.ecrsdk.resolver.base;

import com.pax.ecradapter.ecrsdk.protocol.bean.ECRMsg;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 解析器注册表：initResolver 注册解析器，getMessageResolver 找出支持该消息的第一个
 */
public abstract class ResolverInitializer {

    protected final List<Resolver> mResolvers = new CopyOnWriteArrayList<>();

    public abstract void initResolver();

    public Resolver getMessageResolver(ECRMsg ecrMsg) {
        // Scans in registration order and returns null when nothing matches, which includes any
        // call before initResolver.
        for (Resolver resolver : mResolvers) {
            if (resolver.support(ecrMsg)) {
                return resolver;
            }
        }
        return null;
    }
}
