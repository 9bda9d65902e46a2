// Stand-in for the payment app that the ECR adapter's resolvers start with action "android.pax.payment.entry"
// (another program, not part of this app). It computes the result intent that app returns for a started payment
// intent, from the request and the vouchers it issued and voided; under Robolectric a test delivers it as the
// started activity's result (ShadowActivity.receiveResult).
package com.zallezo.standin;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

public class PaymentAppStandIn {

    public static final String ENTRY_ACTION = "android.pax.payment.entry";
    private static final String CATEGORY_PREFIX = "android.pax.payment.";
    private static int sLastVoucherNo = 0;
    private static final Set<Integer> sIssued = new HashSet<>(), sVoided = new HashSet<>();

    /**
     * Approves the transaction named by the intent's category: amounts are echoed, a new voucher number is given
     * (void and adjust keep the one they name). A missing amount or an unknown category is refused, and so are a void
     * or adjust of a voucher number it never issued to a transaction and a second void of one.
     */
    public static synchronized Intent answer(Intent request) {
        String type = "";
        if (request.getCategories() != null) {
            for (String category : request.getCategories()) {
                if (category.startsWith(CATEGORY_PREFIX)) type = category.substring(CATEGORY_PREFIX.length());
            }
        }
        Bundle in = request.getExtras() == null ? new Bundle() : request.getExtras();
        long amount = in.getLong("amount");
        Intent result = new Intent();
        boolean needsAmount = type.equals("sale") || type.equals("offline") || type.equals("refund") || type.equals("preAuth");
        boolean known = needsAmount || type.equals("void") || type.equals("adjust") || type.equals("settle");
        if (!known || (needsAmount && amount <= 0)) {
            return result.putExtra("rspCode", -1).putExtra("rspMsg", "Invalid Request");
        }
        int voucherNo = type.equals("void") ? in.getInt("voucherNo")
                : type.equals("adjust") ? (int) in.getLong("origTransNo") : ++sLastVoucherNo;
        if (needsAmount) sIssued.add(voucherNo);
        if ((type.equals("void") || type.equals("adjust")) && !sIssued.contains(voucherNo)) {
            return result.putExtra("rspCode", -2).putExtra("rspMsg", "Transaction Not Found");
        }
        if (type.equals("void") && !sVoided.add(voucherNo)) {
            return result.putExtra("rspCode", -3).putExtra("rspMsg", "Transaction Already Voided");
        }
        return result.putExtra("rspCode", 0).putExtra("rspMsg", "Approved")
                .putExtra("amount", amount).putExtra("tipAmount", in.getLong("tipAmount"))
                .putExtra("voucherNo", voucherNo).putExtra("refNo", String.format("%012d", voucherNo));
    }
}
