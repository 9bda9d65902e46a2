/*
 * Handles ECR messages typed "offline" by mapping the JSON request onto an OfflineMsg request and
 * starting it through the SDK helper. The reply is sent from the result callback. The amount, tip
 * and currency fields are copied as they are from the parsed bean, with no checks here. The extra
 * string travels to the payment app inside a Bundle under the key "extra". resolve itself only
 * returns its input.
 */
package com.pax.ecradapter.ecrsdk.resolver;

import android.content.Intent;
import android.os.Bundle;

import com.pax.ecradapter.ecrcore.channel.Channel;
import com.pax.ecradapter.ecrsdk.protocol.bean.ECRMsg;
import com.pax.ecradapter.ecrsdk.resolver.base.BaseResolver;
import com.pax.ecradapter.ecrsdk.resolver.model.OfflineData;
import com.pax.ecradapter.ecrsdk.utils.JsonUtil;
import com.pax.ecradapter.ecrsdk.utils.OpenSdkUtils;
import com.pax.ecradapter.opensdk.ActivityResultHelper;
import com.pax.ecradapter.opensdk.OpenSDKHelper;
import com.pax.unifiedsdk.message.BaseResponse;
import com.pax.unifiedsdk.message.OfflineMsg;

public class OfflineMessageResolver extends BaseResolver {

    public boolean support(ECRMsg ecrMsg) {
        // A null data type gives false here rather than a NullPointerException, because equals is
        // called on the constant.
        return "offline".equals(ecrMsg.getDataType());
    }

    public ECRMsg resolve(ECRMsg ecrMsg, final Channel channel) {
        final String dataType = ecrMsg.getDataType();
        String msg = ecrMsg.getData();
        // A null bean skips everything below, leaving the sender without any reply.
        final OfflineData.Request request = JsonUtil.jsonToBean(msg, OfflineData.Request.class); //解析交易请求参数
        if (request != null) {
            OfflineMsg.Request req = new OfflineMsg.Request(); //传递参数
            req.setPackageName(OpenSdkUtils.getTargetApp());
            req.setAmount(request.getAmount());
            req.setTipAmount(request.getTipAmount());
            req.setCurrencyCode(request.getCurrencyCode());
            Bundle extraBundle = new Bundle();
            // The key "extra" must match what the receiving app reads; a null extra is stored as a
            // null value rather than omitted.
            extraBundle.putString("extra", request.getExtra());
            req.setExtraBundle(extraBundle);
            OpenSDKHelper.startTrans(req, "android.pax.payment.offline" , new ActivityResultHelper.Callback() { // 启动交易
                // dataType and channel are declared final so that this anonymous class can use
                // them when the result arrives.
                public void onActivityResult(int resultCode, Intent data) {
                    BaseResponse response; //定义返回结果
                    response = OpenSDKHelper.onResult(resultCode, data); //解析返回结果
                    OfflineData.Response resp = new OfflineData.Response();
                    if (response != null) {
                        transferBaseResponse(response, resp); //返回参数
                    }
                    String ecrJson = JsonUtil.beanToJson(resp);
                    // The code 0 and the text "Transaction Success" are sent for every callback,
                    // including when response is null and resp stays empty.
                    onSuccess(0, "Transaction Success", ecrJson, dataType, channel);
                }
            });
        }
        return ecrMsg;
    }
}
