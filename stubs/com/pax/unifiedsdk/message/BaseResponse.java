// Stand-in for the PAX unified payment SDK (vendor library, not available): only the members the ECR adapter calls.
package com.pax.unifiedsdk.message;

import android.os.Bundle;

/**
 * The payment app's result, read from the extras of its result intent.
 */
public class BaseResponse {
    private final int rspCode;
    private final String rspMsg;
    private final long amount;
    private final long tipAmount;
    private final int voucherNo;
    private final String refNo;

    public BaseResponse(Bundle extras) {
        rspCode = extras.getInt("rspCode", -1);
        rspMsg = extras.getString("rspMsg");
        amount = extras.getLong("amount");
        tipAmount = extras.getLong("tipAmount");
        voucherNo = extras.getInt("voucherNo");
        refNo = extras.getString("refNo");
    }
}
