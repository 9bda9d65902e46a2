package com.pax.ecradapter.ecrsdk.resolver.model;

/**
 * ECR tip adjust request, and the payment app's result returned to the ECR.
 */
public class AdjustData {

    public static class Request {
        /**
         * The field names are the request's JSON keys. A missing key leaves the field at 0 or
         * null.
         */
        private long origTransNo;
        private long tipAmount;
        private String extra;

        public long getOrigTransNo() {
            return origTransNo;
        }

        public long getTipAmount() {
            return tipAmount;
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
         * Copied only where the payment app's result has a field with the same name and a matching
         * type.
         */
        private int rspCode;
        private String rspMsg;
        private long tipAmount;
        private int voucherNo;
    }
}
