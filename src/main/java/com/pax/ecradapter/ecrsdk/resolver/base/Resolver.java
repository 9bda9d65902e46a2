/*
 * support picks the messages a resolver takes; resolve handles one on the given channel.
 */
package com.pax.ecradapter.ecrsdk.resolver.base;

import com.pax.ecradapter.ecrcore.channel.Channel;
import com.pax.ecradapter.ecrsdk.protocol.bean.ECRMsg;

/**
 * 一种 ECR 指令的解析器
 */
public interface Resolver {
    boolean support(ECRMsg ecrMsg);

    ECRMsg resolve(ECRMsg ecrMsg, Channel channel);
}
