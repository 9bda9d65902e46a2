// Stand-in for the PAX unified payment SDK (vendor library, not available): only the members the ECR adapter calls.
package com.pax.unifiedsdk.message;

import android.os.Bundle;

/**
 * Tip adjust of an earlier sale (category android.pax.payment.adjust).
 */
public class AdjustMsg {

    public static class Request extends BaseRequest {
        private long origTransNo;
        private long tipAmount;

        public void setOrigTransNo(long origTransNo) {
            this.origTransNo = origTransNo;
        }

        public void setTipAmount(long tipAmount) {
            this.tipAmount = tipAmount;
        }

        @Override
        public Bundle toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putLong("origTransNo", origTransNo);
            bundle.putLong("tipAmount", tipAmount);
            return bundle;
        }
    }
}
