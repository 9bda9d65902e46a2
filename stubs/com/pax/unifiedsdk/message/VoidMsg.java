// Stand-in for the PAX unified payment SDK (vendor library, not available): only the members the ECR adapter calls.
package com.pax.unifiedsdk.message;

import android.os.Bundle;

/**
 * Void by voucher number (category android.pax.payment.void).
 */
public class VoidMsg {

    public static class Request extends BaseRequest {
        private int voucherNo;

        public void setVoucherNo(int voucherNo) {
            this.voucherNo = voucherNo;
        }

        @Override
        public Bundle toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putInt("voucherNo", voucherNo);
            return bundle;
        }
    }
}
