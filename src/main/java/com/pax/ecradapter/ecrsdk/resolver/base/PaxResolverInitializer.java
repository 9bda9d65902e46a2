/*
 * Fills the shared resolver list with eight message resolvers, once.
 */
package com.pax.ecradapter.ecrsdk.resolver.base;

import com.pax.ecradapter.ecrsdk.resolver.AdjustMessageResolver;
import com.pax.ecradapter.ecrsdk.resolver.OfflineMessageResolver;
import com.pax.ecradapter.ecrsdk.resolver.PingMessageResolver;
import com.pax.ecradapter.ecrsdk.resolver.PreAuthMessageResolver;
import com.pax.ecradapter.ecrsdk.resolver.RefundMessageResolver;
import com.pax.ecradapter.ecrsdk.resolver.SaleMessageResolver;
import com.pax.ecradapter.ecrsdk.resolver.SettlementMessageResolver;
import com.pax.ecradapter.ecrsdk.resolver.VoidMessageResolver;

/**
 * 注册支付应用的交易解析器和心跳解析器
 */
public class PaxResolverInitializer extends ResolverInitializer {

    public PaxResolverInitializer() {
    }

    @Override
    public synchronized void initResolver() {
        // synchronized together with this check makes later calls no-ops, so concurrent callers
        // cannot register a resolver twice.
        if (!mResolvers.isEmpty()) return;
        // Order matters: getMessageResolver returns the first resolver whose support accepts a
        // message, so an earlier entry wins over a later one that also matches.
        mResolvers.add(new SaleMessageResolver());
        mResolvers.add(new VoidMessageResolver());
        mResolvers.add(new RefundMessageResolver());
        mResolvers.add(new PreAuthMessageResolver());
        mResolvers.add(new OfflineMessageResolver());
        mResolvers.add(new AdjustMessageResolver());
        mResolvers.add(new SettlementMessageResolver());
        mResolvers.add(new PingMessageResolver());
    }
}
