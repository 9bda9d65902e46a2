package com.pax.ecradapter.ecrsdk.resolver.model;

/**
 * ECR settlement request, and the payment app's result returned to the ECR.
 */
public class SettlementData {

    public static class Request {
        /**
         * extra is the only request field.
         */
        private String extra;

        public String getExtra() {
            return extra;
        }
    }

    /**
     * Filled from the payment app's result by field name and sent to the ECR as JSON.
     */
    public static class Response {
        /**
         * Only the result code and message go back.
         */
        private int rspCode;
        private String rspMsg;
    }
}
