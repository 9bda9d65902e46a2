package com.pax.ecradapter.ecrsdk.resolver.model;

/**
 * ECR sale request, and the payment app's result returned to the ECR.
 */
public class SaleData {

    public static class Request {
        /**
         * The field names are the request's JSON keys. A missing key leaves amounts at 0 and
         * strings at null.
         */
        private long amount;
        private long tipAmount;
        private String currencyCode;
        private String extra;

        public long getAmount() {
            return amount;
        }

        public long getTipAmount() {
            return tipAmount;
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
         * Filled only from same-named fields of matching type in the payment app's result.
         */
        private int rspCode;
        private String rspMsg;
        private long amount;
        private long tipAmount;
        private int voucherNo;
        private String refNo;
    }
}
