// Stand-in for the PAX unified payment SDK (vendor library, not available): only the members the ECR adapter calls.
package com.pax.unifiedsdk.message;

import android.os.Bundle;

/**
 * Pre-authorisation (category android.pax.payment.preAuth).
 */
public class PreAuthMsg {

    public static class Request extends BaseRequest {
        private long amount;
        private String currencyCode;

        public void setAmount(long amount) {
            this.amount = amount;
        }

        public void setCurrencyCode(String currencyCode) {
            this.currencyCode = currencyCode;
        }

        @Override
        public Bundle toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putLong("amount", amount);
            bundle.putString("currencyCode", currencyCode);
            return bundle;
        }
    }
}
