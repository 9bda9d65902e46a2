package com.pax.ecradapter.ecrsdk.resolver.model;

/**
 * ECR refund request, and the payment app's result returned to the ECR.
 */
public class RefundData {

    public static class Request {
        /**
         * The field names are the request's JSON keys, so renaming one changes the protocol. A
         * missing key leaves the field at 0 or null.
         */
        private long amount;
        private String orgRefNo;
        private String orgDate;
        private String currencyCode;
        private String extra;

        public long getAmount() {
            return amount;
        }

        public String getOrgRefNo() {
            return orgRefNo;
        }

        public String getOrgDate() {
            return orgDate;
        }

        public String getCurrencyCode() {
            return currencyCode;
        }

        public String getExtra() {
            return extra;
        }
    }

    /**
     * Filled from the payment app's result by field name and sent to the ECR as JSON.
     */
    public static class Response {
        /**
         * Filled only from same-named fields of matching type. An int voucherNo is not filled from
         * a long.
         */
        private int rspCode;
        private String rspMsg;
        private long amount;
        private int voucherNo;
        private String refNo;
    }
}
