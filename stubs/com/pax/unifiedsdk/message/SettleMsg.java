// Stand-in for the PAX unified payment SDK (vendor library, not available): only the members the ECR adapter calls.
package com.pax.unifiedsdk.message;

/**
 * Settlement (category android.pax.payment.settle).
 */
public class SettleMsg {

    public static class Request extends BaseRequest {
    }
}
