// Stand-in for the PAX unified payment SDK (vendor library, not available): only the members the ECR adapter calls.
package com.pax.unifiedsdk.message;

import android.os.Bundle;

/**
 * Refund of an earlier sale (category android.pax.payment.refund).
 */
public class RefundMsg {

    public static class Request extends BaseRequest {
        private long amount;
        private String orgRefNo;
        private String orgDate;
        private String currencyCode;

        public void setAmount(long amount) {
            this.amount = amount;
        }

        public void setOrgRefNo(String orgRefNo) {
            this.orgRefNo = orgRefNo;
        }

        public void setOrgDate(String orgDate) {
            this.orgDate = orgDate;
        }

        public void setCurrencyCode(String currencyCode) {
            this.currencyCode = currencyCode;
        }

        @Override
        public Bundle toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putLong("amount", amount);
            bundle.putString("orgRefNo", orgRefNo);
            bundle.putString("orgDate", orgDate);
            bundle.putString("currencyCode", currencyCode);
            return bundle;
        }
    }
}
