// Stand-in for the PAX unified payment SDK (vendor library, not available): only the members the ECR adapter calls.
package com.pax.unifiedsdk.factory;

import com.pax.unifiedsdk.message.BaseResponse;

public class TransAPIFactory {

    /**
     * The returned API turns the payment app's result intent into a response; no result data gives null.
     */
    public static ITransAPI createTransAPI() {
        return (requestCode, resultCode, data) ->
                data == null || data.getExtras() == null ? null : new BaseResponse(data.getExtras());
    }
}
