/*
 * Converts ECR "refund" messages into refund requests for the payment app and writes the result
 * back to the originating channel. The request carries the amount, the original reference number
 * and date, the currency and an extra string. All of these come straight from the parsed JSON with
 * no checks here. The transaction starts with the "android.pax.payment.refund" action. The
 * callback serialises a RefundData.Response and passes it to onSuccess under the incoming data
 * type.
 */
package com.pax.ecradapter.ecrsdk.resolver;

import android.content.Intent;
import android.os.Bundle;

import com.pax.ecradapter.ecrcore.channel.Channel;
import com.pax.ecradapter.ecrsdk.protocol.bean.ECRMsg;
import com.pax.ecradapter.ecrsdk.resolver.base.BaseResolver;
import com.pax.ecradapter.ecrsdk.resolver.model.RefundData;
import com.pax.ecradapter.ecrsdk.utils.JsonUtil;
import com.pax.ecradapter.ecrsdk.utils.OpenSdkUtils;
import com.pax.ecradapter.opensdk.ActivityResultHelper;
import com.pax.ecradapter.opensdk.OpenSDKHelper;
import com.pax.unifiedsdk.message.BaseResponse;
import com.pax.unifiedsdk.message.RefundMsg;

public class RefundMessageResolver extends BaseResolver {

    public boolean support(ECRMsg ecrMsg) {
        // Uses "refund".equals so that a message with no data type is simply rejected.
        return "refund".equals(ecrMsg.getDataType());
    }

    public ECRMsg resolve(ECRMsg ecrMsg, final Channel channel) {
        final String dataType = ecrMsg.getDataType();
        String msg = ecrMsg.getData();
        // A null request means this method does nothing but return its input; the sender receives
        // no reply.
        final RefundData.Request request = JsonUtil.jsonToBean(msg, RefundData.Request.class); //解析交易请求参数
        if (request != null) {
            RefundMsg.Request req = new RefundMsg.Request(); //传递参数
            req.setPackageName(OpenSdkUtils.getTargetApp());
            req.setAmount(request.getAmount());
            // The original reference number and date identify the transaction being refunded and
            // are passed on unmodified.
            req.setOrgRefNo(request.getOrgRefNo());
            req.setOrgDate(request.getOrgDate());
            req.setCurrencyCode(request.getCurrencyCode());
            Bundle extraBundle = new Bundle();
            extraBundle.putString("extra", request.getExtra());
            req.setExtraBundle(extraBundle);
            // channel and dataType are final because the anonymous callback captures them for use
            // after the payment app returns.
            OpenSDKHelper.startTrans(req, "android.pax.payment.refund" , new ActivityResultHelper.Callback() { // 启动交易
                public void onActivityResult(int resultCode, Intent data) {
                    BaseResponse response; //定义返回结果
                    response = OpenSDKHelper.onResult(resultCode, data); //解析返回结果
                    RefundData.Response resp = new RefundData.Response();
                    // If onResult yields null, the reply still goes out with an empty
                    // RefundData.Response and code 0.
                    if (response != null) {
                        transferBaseResponse(response, resp); //返回参数
                    }
                    String ecrJson = JsonUtil.beanToJson(resp);
                    onSuccess(0, "Transaction Success", ecrJson, dataType, channel);
                }
            });
        }
        // The returned message is the input unchanged.
        return ecrMsg;
    }

}
