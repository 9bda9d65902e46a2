/*
 * Maps ECR "sale" messages onto SaleMsg requests (amount, tip, currency and an extra string) and
 * starts them with the "android.pax.payment.sale" action. When the payment app returns, the
 * callback parses the result, fills a SaleData.Response and sends its JSON over the channel the
 * request came from. The reply is tagged with the request's data type. resolve returns its input
 * unchanged.
 */
package com.pax.ecradapter.ecrsdk.resolver;

import android.content.Intent;
import android.os.Bundle;

import com.pax.ecradapter.ecrcore.channel.Channel;
import com.pax.ecradapter.ecrsdk.protocol.bean.ECRMsg;
import com.pax.ecradapter.ecrsdk.resolver.base.BaseResolver;
import com.pax.ecradapter.ecrsdk.resolver.model.SaleData;
import com.pax.ecradapter.ecrsdk.utils.JsonUtil;
import com.pax.ecradapter.ecrsdk.utils.OpenSdkUtils;
import com.pax.ecradapter.opensdk.ActivityResultHelper;
import com.pax.ecradapter.opensdk.OpenSDKHelper;
import com.pax.unifiedsdk.message.BaseResponse;
import com.pax.unifiedsdk.message.SaleMsg;

public class SaleMessageResolver extends BaseResolver{

    public boolean support(ECRMsg ecrMsg) {
        // equals on the literal keeps a null data type from throwing and makes it simply
        // unsupported.
        return "sale".equals(ecrMsg.getDataType());
    }

    public ECRMsg resolve(ECRMsg ecrMsg, final Channel channel) {
        final String dataType = ecrMsg.getDataType();
        String msg = ecrMsg.getData();
        // If the payload cannot be turned into a bean and null comes back, the block is skipped
        // and no reply is produced.
        final SaleData.Request request = JsonUtil.jsonToBean(msg, SaleData.Request.class); //解析交易请求参数
        if (request != null) {
            SaleMsg.Request req = new SaleMsg.Request(); //传递参数
            req.setPackageName(OpenSdkUtils.getTargetApp());
            req.setAmount(request.getAmount());
            req.setTipAmount(request.getTipAmount());
            req.setCurrencyCode(request.getCurrencyCode());
            Bundle extraBundle = new Bundle();
            // The extra string rides in a Bundle under the key "extra"; a null extra is still put
            // in the Bundle, as a null value.
            extraBundle.putString("extra", request.getExtra());
            req.setExtraBundle(extraBundle);
            OpenSDKHelper.startTrans(req, "android.pax.payment.sale" , new ActivityResultHelper.Callback(){ // 启动交易
                // dataType and channel are final because this anonymous class reads them after the
                // transaction finishes.
                public void onActivityResult(int resultCode, Intent data) {
                    BaseResponse response; //定义返回结果
                    response = OpenSDKHelper.onResult(resultCode, data); //解析返回结果
                    SaleData.Response resp = new SaleData.Response();
                    if (response != null) {
                        transferBaseResponse(response, resp); //返回参数
                    }
                    String ecrJson = JsonUtil.beanToJson(resp);
                    // Every callback, including one where response is null, ends here with code 0
                    // and "Transaction Success".
                    onSuccess(0, "Transaction Success", ecrJson, dataType, channel);
                }
            });
        }
        return ecrMsg;
    }
}
