package com.pax.ecradapter.ecrsdk.resolver.model;

/**
 * ECR void request (by voucher number), and the payment app's result returned to the ECR.
 */
public class VoidData {

    public static class Request {
        /**
         * The field names are the request's JSON keys. A missing voucherNo leaves 0.
         */
        private int voucherNo;
        private String extra;

        public int getVoucherNo() {
            return voucherNo;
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
         * Filled only from same-named fields of matching type.
         */
        private int rspCode;
        private String rspMsg;
        private int voucherNo;
        private String refNo;
    }
}
