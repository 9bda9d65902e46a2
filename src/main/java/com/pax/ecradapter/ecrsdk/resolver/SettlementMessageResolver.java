/*
 * Forwards ECR "settle" messages to the payment app as settlement requests and returns the outcome
 * over the originating channel. Unlike the transaction resolvers, the request carries only the
 * target package name and the caller's extra string; no amount or reference fields are set. The
 * callback turns the SDK result into a SettlementData.Response, serialises it and sends it under
 * the incoming data type.
 */
package com.pax.ecradapter.ecrsdk.resolver;

import android.content.Intent;
import android.os.Bundle;

import com.pax.ecradapter.ecrcore.channel.Channel;
import com.pax.ecradapter.ecrsdk.protocol.bean.ECRMsg;
import com.pax.ecradapter.ecrsdk.resolver.base.BaseResolver;
import com.pax.ecradapter.ecrsdk.resolver.model.SettlementData;
import com.pax.ecradapter.ecrsdk.utils.JsonUtil;
import com.pax.ecradapter.ecrsdk.utils.OpenSdkUtils;
import com.pax.ecradapter.opensdk.ActivityResultHelper;
import com.pax.ecradapter.opensdk.OpenSDKHelper;
import com.pax.unifiedsdk.message.BaseResponse;
import com.pax.unifiedsdk.message.SettleMsg;

public class SettlementMessageResolver extends BaseResolver {

    public boolean support(ECRMsg ecrMsg) {
        // Matches only the exact string "settle"; a null data type yields false.
        return "settle".equals(ecrMsg.getDataType());
    }

    public ECRMsg resolve(ECRMsg ecrMsg, final Channel channel) {
        final String dataType = ecrMsg.getDataType();
        String msg = ecrMsg.getData();
        // Even though only the extra field is read, a null bean still skips the whole request, and
        // no reply is sent.
        final SettlementData.Request request = JsonUtil.jsonToBean(msg, SettlementData.Request.class); //解析交易请求参数
        if (request != null) {
            SettleMsg.Request req = new SettleMsg.Request(); //传递参数
            req.setPackageName(OpenSdkUtils.getTargetApp());
            Bundle extraBundle = new Bundle();
            extraBundle.putString("extra", request.getExtra());
            req.setExtraBundle(extraBundle);
            // dataType and channel are final so the anonymous callback can capture them.
            OpenSDKHelper.startTrans(req, "android.pax.payment.settle" , new ActivityResultHelper.Callback() { // 启动交易
                public void onActivityResult(int resultCode, Intent data ) {
                    BaseResponse response; //定义返回结果
                    response = OpenSDKHelper.onResult(resultCode, data); //解析返回结果
                    SettlementData.Response resp = new SettlementData.Response();
                    // A null response leaves resp empty, yet the reply below is still sent with
                    // code 0.
                    if (response != null) {
                        transferBaseResponse(response, resp); //返回参数
                    }
                    String ecrJson = JsonUtil.beanToJson(resp);
                    onSuccess(0, "Transaction Success", ecrJson, dataType, channel);
                }
            });
        }
        // resolve returns its input unchanged; the real reply is the onSuccess call inside the
        // callback.
        return ecrMsg;
    }

}
