// Stand-in for the PAX unified payment SDK (vendor library, not available): only the members the ECR adapter calls.
package com.pax.unifiedsdk.message;

import android.os.Bundle;

/**
 * Offline sale (category android.pax.payment.offline).
 */
public class OfflineMsg {

    public static class Request extends BaseRequest {
        private long amount;
        private long tipAmount;
        private String currencyCode;

        public void setAmount(long amount) {
            this.amount = amount;
        }

        public void setTipAmount(long tipAmount) {
            this.tipAmount = tipAmount;
        }

        public void setCurrencyCode(String currencyCode) {
            this.currencyCode = currencyCode;
        }

        @Override
        public Bundle toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putLong("amount", amount);
            bundle.putLong("tipAmount", tipAmount);
            bundle.putString("currencyCode", currencyCode);
            return bundle;
        }
    }
}
