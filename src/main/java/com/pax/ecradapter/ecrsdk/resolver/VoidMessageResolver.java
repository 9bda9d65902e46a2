/*
 * Handles ECR "void" messages by starting a void transaction in the payment app for the voucher
 * number given in the JSON payload, plus an extra string. The request goes out with the
 * "android.pax.payment.void" action. The callback converts the SDK result into a VoidData.Response
 * and sends it over the same channel under the original data type. resolve only returns its input.
 */
package com.pax.ecradapter.ecrsdk.resolver;

import android.content.Intent;
import android.os.Bundle;

import com.pax.ecradapter.ecrcore.channel.Channel;
import com.pax.ecradapter.ecrsdk.protocol.bean.ECRMsg;
import com.pax.ecradapter.ecrsdk.resolver.base.BaseResolver;
import com.pax.ecradapter.ecrsdk.resolver.model.VoidData;
import com.pax.ecradapter.ecrsdk.utils.JsonUtil;
import com.pax.ecradapter.ecrsdk.utils.OpenSdkUtils;
import com.pax.ecradapter.opensdk.ActivityResultHelper;
import com.pax.ecradapter.opensdk.OpenSDKHelper;
import com.pax.unifiedsdk.message.BaseResponse;
import com.pax.unifiedsdk.message.VoidMsg;

public class VoidMessageResolver extends BaseResolver {

    public boolean support(ECRMsg ecrMsg) {
        // Calling equals on the constant means messages with a null data type are reported as
        // unsupported rather than throwing.
        return "void".equals(ecrMsg.getDataType());
    }

    public ECRMsg resolve(ECRMsg ecrMsg, final Channel channel) {
        final String dataType = ecrMsg.getDataType();
        String msg = ecrMsg.getData();
        // A null bean skips the transaction entirely, so the sender gets no reply for this
        // message.
        final VoidData.Request request = JsonUtil.jsonToBean(msg, VoidData.Request.class); //解析交易请求参数
        if (request != null) {
            VoidMsg.Request req = new VoidMsg.Request(); //传递参数
            req.setPackageName(OpenSdkUtils.getTargetApp());
            // The voucher number selects the transaction to void and is forwarded exactly as
            // parsed.
            req.setVoucherNo(request.getVoucherNo());
            Bundle extraBundle = new Bundle();
            extraBundle.putString("extra", request.getExtra());
            req.setExtraBundle(extraBundle);
            OpenSDKHelper.startTrans(req, "android.pax.payment.void" , new ActivityResultHelper.Callback() { // 启动交易
                // dataType and channel are final because this anonymous class reads them when the
                // result arrives.
                public void onActivityResult(int resultCode, Intent data) {
                    BaseResponse response; //定义返回结果
                    response = OpenSDKHelper.onResult(resultCode, data); //解析返回结果
                    VoidData.Response resp = new VoidData.Response();
                    if (response != null) {
                        transferBaseResponse(response, resp); //返回参数
                    }
                    String ecrJson = JsonUtil.beanToJson(resp);
                    // The reply uses code 0 even when response was null and resp carries no
                    // fields.
                    onSuccess(0, "Transaction Success", ecrJson, dataType, channel);
                }
            });
        }
        return ecrMsg;
    }



}
