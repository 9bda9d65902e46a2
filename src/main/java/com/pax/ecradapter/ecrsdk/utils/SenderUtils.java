/*
 * Builds outgoing message JSON; a process-wide flag chooses between full ECR messages and
 * semi-link responses that carry data only.
 */
package com.pax.ecradapter.ecrsdk.utils;

import com.pax.ecradapter.ecrsdk.protocol.bean.ECRMsg;
import com.pax.ecradapter.ecrsdk.protocol.semilink.model.SemiResponseModel;
import com.pax.ecradapter.ecrsdk.resolver.model.FileData;

/**
 * 生成主动发送的请求与响应报文；半双工 semi-link 模式下响应只带数据部分
 */
public class SenderUtils {

    private static volatile boolean isSemiLink = false;

    public static void setIsSemiLink(boolean semiLink) {
        isSemiLink = semiLink;
    }

    public static String getRequestData(FileData.Request bean, String dataType) {
        // The bean is serialised first and set as data text, so data is a JSON string nested
        // inside the outer JSON.
        return JsonUtil.beanToJson(new ECRMsg.Builder().setResponse(false).setDataType(dataType)
                .setData(JsonUtil.beanToJson(bean)).build());
    }

    public static String getResponseData(int code, String msg, Object bean, String dataType) {
        // Semi-link responses drop code, msg and dataType and carry the bean as an object, not as
        // nested text.
        if (isSemiLink) {
            SemiResponseModel<Object> semiResponseModel = new SemiResponseModel<>();
            semiResponseModel.setData(bean);
            return JsonUtil.beanToJson(semiResponseModel);
        }
        return JsonUtil.beanToJson(new ECRMsg.Builder().setCode(code).setMessage(msg).setResponse(true)
                .setDataType(dataType).setData(JsonUtil.beanToJson(bean)).build());
    }
}
