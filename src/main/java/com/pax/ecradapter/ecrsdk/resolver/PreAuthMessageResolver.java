/*
 * Relays ECR messages typed "preAuth" to the payment app as pre-authorisation requests carrying
 * only amount, currency and an extra string, with no tip. The JSON payload becomes a
 * PreAuthData.Request, is mapped onto a PreAuthMsg.Request and is started with the
 * "android.pax.payment.preAuth" action. The callback serialises a PreAuthData.Response back over
 * the same channel under the original data type.
 */
package com.pax.ecradapter.ecrsdk.resolver;

import android.content.Intent;
import android.os.Bundle;

import com.pax.ecradapter.ecrcore.channel.Channel;
import com.pax.ecradapter.ecrsdk.protocol.bean.ECRMsg;
import com.pax.ecradapter.ecrsdk.resolver.base.BaseResolver;
import com.pax.ecradapter.ecrsdk.resolver.model.PreAuthData;
import com.pax.ecradapter.ecrsdk.utils.JsonUtil;
import com.pax.ecradapter.ecrsdk.utils.OpenSdkUtils;
import com.pax.ecradapter.opensdk.ActivityResultHelper;
import com.pax.ecradapter.opensdk.OpenSDKHelper;
import com.pax.unifiedsdk.message.BaseResponse;
import com.pax.unifiedsdk.message.PreAuthMsg;

public class PreAuthMessageResolver extends BaseResolver {

    public boolean support(ECRMsg ecrMsg) {
        // Matches only the exact, case-sensitive string "preAuth"; a null type yields false.
        return "preAuth".equals(ecrMsg.getDataType());
    }

    public ECRMsg resolve(ECRMsg ecrMsg, final Channel channel) {
        final String dataType = ecrMsg.getDataType();
        String msg = ecrMsg.getData();
        // When parsing gives null, no transaction is started and nothing is written back to the
        // channel.
        final PreAuthData.Request request = JsonUtil.jsonToBean(msg, PreAuthData.Request.class); //解析交易请求参数
        if (request != null) {
            PreAuthMsg.Request req = new PreAuthMsg.Request(); //传递参数
            req.setPackageName(OpenSdkUtils.getTargetApp());
            req.setAmount(request.getAmount());
            req.setCurrencyCode(request.getCurrencyCode());
            Bundle extraBundle = new Bundle();
            extraBundle.putString("extra", request.getExtra());
            // The caller's extra value is wrapped in a Bundle under "extra" so it reaches the
            // payment app alongside the typed fields.
            req.setExtraBundle(extraBundle);
            OpenSDKHelper.startTrans(req, "android.pax.payment.preAuth" , new ActivityResultHelper.Callback() {  // 启动交易
                public void onActivityResult(int resultCode, Intent data) {
                    BaseResponse response; //定义返回结果
                    // The result code and Intent from the payment app are handed to onResult, and
                    // its outcome decides whether resp gets populated.
                    response = OpenSDKHelper.onResult(resultCode, data); //解析返回结果
                    PreAuthData.Response resp = new PreAuthData.Response();
                    if (response != null) {
                        transferBaseResponse(response, resp); //返回参数
                    }
                    String ecrJson = JsonUtil.beanToJson(resp);
                    // The reply is sent with code 0 even when response is null, in which case resp
                    // is serialised with no fields filled in.
                    onSuccess(0, "Transaction Success", ecrJson, dataType, channel);
                }
            });
        }

        // Returning the unchanged input does not signal completion; completion is the onSuccess
        // call in the callback.
        return ecrMsg;
    }
}
