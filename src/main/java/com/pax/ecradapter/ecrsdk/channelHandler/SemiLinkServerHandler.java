/*
 * Server side of a request-response exchange. SemiModelParseHelper splits incoming text into a
 * task name and a data part, which are wrapped in an ECRMsg with the task as data type and handed
 * to the resolver the initializer picks. On writes, an ECRMsg has its data wrapped in a
 * SemiResponseModel and serialized to JSON, while raw strings and byte arrays are sent unchanged.
 * Reads that yield no data or no resolver are dropped, because channelRead never calls
 * fireNextChannelRead.
 */
package com.pax.ecradapter.ecrsdk.channelHandler;

import android.text.TextUtils;
import android.util.Log;

import com.pax.ecradapter.ecrcore.ECRAdapterServer;
import com.pax.ecradapter.ecrcore.channelHandler.ChannelHandler;
import com.pax.ecradapter.ecrsdk.protocol.bean.ECRMsg;
import com.pax.ecradapter.ecrsdk.protocol.semilink.model.SemiResponseModel;
import com.pax.ecradapter.ecrsdk.protocol.semilink.utils.SemiModelParseHelper;
import com.pax.ecradapter.ecrsdk.resolver.base.PaxResolverInitializer;
import com.pax.ecradapter.ecrsdk.resolver.base.Resolver;
import com.pax.ecradapter.ecrsdk.resolver.base.ResolverInitializer;
import com.pax.ecradapter.ecrsdk.utils.JsonUtil;

public class SemiLinkServerHandler extends ChannelHandler {

    private static final String TAG = "SemiLinkServerHandler";

    /**
     * Set only through setPaxResolverInitializer, which also runs initResolver.
     */
    private ResolverInitializer paxResolverInitializer;

    public SemiLinkServerHandler(ECRAdapterServer.Builder builder) {
        this(builder, new PaxResolverInitializer());
    }

    public SemiLinkServerHandler(ECRAdapterServer.Builder builder, PaxResolverInitializer paxResolverInitializer) {
        super(builder);
        // A null argument falls back to a new default initializer.
        setPaxResolverInitializer(paxResolverInitializer);
    }

    public SemiLinkServerHandler(ECRAdapterServer.Builder builder, ResolverInitializer iResolverInitializer) {
        super(builder);
        setPaxResolverInitializer(iResolverInitializer);
    }

    /**
     * 设置解析器初始化器并初始化解析器，为空时使用默认的{@code PaxResolverInitializer}
     */
    public void setPaxResolverInitializer(ResolverInitializer resolverInitializer) {
        // Every call runs initResolver on the initializer it installs, including the default one
        // made for null.
        if (resolverInitializer == null) {
            resolverInitializer = new PaxResolverInitializer();
        }
        this.paxResolverInitializer = resolverInitializer;
        resolverInitializer.initResolver();
    }

    @Override
    public void channelRead(Object obj) {
        String dataMsg = null;
        if (obj instanceof byte[]) {
            byte[] dataByte = (byte[]) obj;
            if (dataByte.length <= 0) {
                return;
            }
            // Decoded with the platform default charset.
            dataMsg = new String(dataByte);
        } else if (obj instanceof String) {
            dataMsg = (String) obj;
            if (TextUtils.isEmpty(dataMsg)) {
                return;
            }
        }
        if (dataMsg != null) {
            // Both parse calls read the same raw text; when the data part is null, the message is
            // dropped.
            String task = SemiModelParseHelper.getInstance().getSemiTask(dataMsg);
            String responseSemiData = SemiModelParseHelper.getInstance().getSemiData(dataMsg);

            if (responseSemiData != null) {
                // Only the data type and data are set; unlike DuplexHandler, there is no checksum
                // check or ACK here.
                ECRMsg ecrMsg = new ECRMsg.Builder()
                        .setDataType(task)
                        .setData(responseSemiData)
                        .build();
                // Reads the field once, so the null check and the lookup use the same initializer.
                ResolverInitializer iInitializer = paxResolverInitializer;
                if (iInitializer != null) {
                    Resolver messageResolver = iInitializer.getMessageResolver(ecrMsg);
                    if (messageResolver != null) {
                        messageResolver.resolve(ecrMsg, channel);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void channelWrite(Object obj) {
        //请求直接传递
        if (obj instanceof String || obj instanceof byte[]) {
            channel.sendPackedData(obj);
        } else if (obj instanceof ECRMsg) {
            ECRMsg ecrMsg = (ECRMsg) obj;
            // Only the data is copied into the response model; other ECRMsg fields, such as the
            // data type, are not carried over.
            SemiResponseModel<Object> semiResponseModel = new SemiResponseModel<>();
            semiResponseModel.setData(ecrMsg.getData());
            String json = JsonUtil.beanToJson(semiResponseModel);
            channel.sendPackedData(json);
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
