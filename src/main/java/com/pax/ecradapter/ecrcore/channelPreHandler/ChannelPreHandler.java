package com.pax.ecradapter.ecrcore.channelPreHandler;

import com.pax.ecradapter.ecrcore.ECRAdapterServer;
import com.pax.ecradapter.ecrcore.channel.Channel;

/**
 * 预处理器：从通道读出一帧完整数据，并把要发送的数据打包后写入通道
 * Must be created after Builder.channel(...), since it takes its channel from the builder.
 */
public abstract class ChannelPreHandler {

    protected Channel channel;

    public ChannelPreHandler(ECRAdapterServer.Builder builder) {
        setBuilder(builder);
    }

    /**
     * Can be called again to pick up the builder's current channel.
     */
    public void setBuilder(ECRAdapterServer.Builder builder) {
        this.channel = builder.getChannel();
    }

    public abstract void init();

    /**
     * @return 一帧数据，没有数据时为 null 或空数组
     */
    public abstract Object extraRawData();

    /**
     * @return 0 成功，-1 数据无效
     */
    public abstract int sendPackedData(Object data);
}
