/*
 * Turns an ECR message whose data type is "adjust" into a tip-adjustment request for the payment
 * app and relays the outcome over the channel. The caller checks support before resolve. resolve
 * parses the JSON payload, builds the SDK request and starts the transaction. The reply is sent
 * from the result callback, not through resolve's return value.
 */
package com.pax.ecradapter.ecrsdk.resolver;

import android.content.Intent;
import android.os.Bundle;

import com.pax.ecradapter.ecrcore.channel.Channel;
import com.pax.ecradapter.ecrsdk.protocol.bean.ECRMsg;
import com.pax.ecradapter.ecrsdk.resolver.base.BaseResolver;
import com.pax.ecradapter.ecrsdk.resolver.model.AdjustData;
import com.pax.ecradapter.ecrsdk.utils.JsonUtil;
import com.pax.ecradapter.ecrsdk.utils.OpenSdkUtils;
import com.pax.ecradapter.opensdk.ActivityResultHelper;
import com.pax.ecradapter.opensdk.OpenSDKHelper;
import com.pax.unifiedsdk.message.AdjustMsg;
import com.pax.unifiedsdk.message.BaseResponse;

public class AdjustMessageResolver extends BaseResolver {

    public boolean support(ECRMsg ecrMsg) {
        // Comparing from the literal side means a null data type yields false instead of throwing.
        return "adjust".equals(ecrMsg.getDataType());
    }

    public ECRMsg resolve(ECRMsg ecrMsg, final Channel channel) {
        final String dataType = ecrMsg.getDataType();
        String msg = ecrMsg.getData();
        // If jsonToBean returns null, the whole block is skipped, so no transaction starts and no
        // reply is ever sent for this message.
        final AdjustData.Request request = JsonUtil.jsonToBean(msg, AdjustData.Request.class); //解析交易请求参数
        if (request != null) {
            AdjustMsg.Request req = new AdjustMsg.Request(); //传递参数
            req.setPackageName(OpenSdkUtils.getTargetApp());
            req.setOrigTransNo(request.getOrigTransNo());
            req.setTipAmount(request.getTipAmount());
            Bundle extraBundle = new Bundle();
            extraBundle.putString("extra", request.getExtra());
            req.setExtraBundle(extraBundle);
            // dataType and channel are final because this anonymous callback captures them; the
            // reply goes out tagged with the same data type the request arrived with.
            OpenSDKHelper.startTrans(req, "android.pax.payment.adjust" , new ActivityResultHelper.Callback() { // 启动交易
                public void onActivityResult(int resultCode, Intent data) {
                    BaseResponse response; //定义返回结果
                    response = OpenSDKHelper.onResult(resultCode, data); //解析返回结果
                    AdjustData.Response resp = new AdjustData.Response();
                    // When onResult returns null the reply is still sent, carrying an unpopulated
                    // Response bean with code 0.
                    if (response != null) {
                        transferBaseResponse(response, resp); //返回参数
                    }
                    String ecrJson = JsonUtil.beanToJson(resp);
                    onSuccess(0, "Transaction Success", ecrJson, dataType, channel);
                }
            });
        }
        // The input message is returned unchanged whether or not a transaction was started.
        return ecrMsg;
    }
}
