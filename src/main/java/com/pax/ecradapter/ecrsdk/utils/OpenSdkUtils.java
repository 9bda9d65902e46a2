/*
 * Forwards to OpenUtils.getTargetApp, so both read the same target setting.
 */
package com.pax.ecradapter.ecrsdk.utils;

import com.pax.ecradapter.opensdk.OpenUtils;

/**
 * 交易请求的目标支付应用，与 OpenUtils 共用同一设置
 */
public class OpenSdkUtils {

    public static String getTargetApp() {
        return OpenUtils.getTargetApp();
    }
}
