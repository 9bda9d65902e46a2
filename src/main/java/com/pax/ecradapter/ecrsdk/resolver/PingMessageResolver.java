/*
 * Answers an ECR heartbeat: a "heart_req" message gets an immediate "heart_res" reply with data
 * "active", without starting any transaction.
 */
package com.pax.ecradapter.ecrsdk.resolver;

import com.pax.ecradapter.ecrcore.channel.Channel;
import com.pax.ecradapter.ecrsdk.protocol.bean.ECRMsg;
import com.pax.ecradapter.ecrsdk.resolver.base.BaseResolver;

public class PingMessageResolver extends BaseResolver {

    @Override
    public boolean support(ECRMsg ecrMsg) {
        return "heart_req".equals(ecrMsg.getDataType());
    }

    @Override
    public ECRMsg resolve(ECRMsg ecrMsg, final Channel channel) {
        onSuccess(0, "Pong", "active", "heart_res", channel);
        return ecrMsg;
    }
}
