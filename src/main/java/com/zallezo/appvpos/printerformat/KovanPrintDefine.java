/*
 * Enums that KovanPrintUtils reads to title and label a receipt: the transaction kind with its
 * code and title, the copy the receipt is for, and how the card was read.
 */
package com.zallezo.appvpos.printerformat;

/**
 * 영수증 출력 구분값 정의
 */
public class KovanPrintDefine {

    /**
     * 거래구분. getCode()는 외부 출력앱에 byFIXTran 으로 전달되는 거래코드이다.
     */
    public enum AUTH_TYPE {
        AUTH_CREDIT("10", "신용승인"),
        CANCEL_CREDIT("11", "신용취소"),
        AUTH_CREDIT_SWIP("S0", "신용승인"),
        CANCEL_CREDIT_SWIP("S1", "신용취소"),
        AUTH_CASH("41", "현금영수증 승인"),
        CANCEL_CASH("42", "현금영수증 취소"),
        /**
         * Uses the same codes as the cash-receipt entries above, so getCode() returns "41"/"42"
         * for both and isCash() is true here too, which switches the ID and type labels in
         * KovanPrintUtils.
         */
        AUTH_CASH_PRINT("41", "일반영수증 승인"),
        CANCEL_CASH_PRINT("42", "일반영수증 취소"),
        AUTH_SIMPLEPAY("BA", "간편결제 승인"),
        CANCEL_SIMPLEPAY("BB", "간편결제 취소"),
        AUTH_DONATION_CREDIT("M0", "기부 신용승인"),
        CANCEL_DONATION_CREDIT("M1", "기부 신용취소"),
        NONE("", "");

        private final String code;
        /**
         * Package-private so KovanPrintUtils can read it directly for the header line.
         */
        final String title;

        AUTH_TYPE(String code, String title) {
            this.code = code;
            this.title = title;
        }

        public String getCode() {
            return code;
        }

        /**
         * Decides by code, so it is true for all four cash entries; NONE has an empty code and
         * gives false.
         */
        boolean isCash() {
            return code.equals("41") || code.equals("42");
        }
    }

    /**
     * 영수증 구분 (고객용, 가맹점용, 카드사용)
     */
    public enum USER_TYPE {
        CUSTOMER("(고객용)"),
        STORE("(가맹점용)"),
        CARD("(카드사용)"),
        NONE("");

        final String title;

        USER_TYPE(String title) {
            this.title = title;
        }
    }

    /**
     * 카드 읽기방식
     */
    public enum WCC_TYPE {
        IC("IC"),
        NFC("NFC"),
        SWIPE("SWIPE"),
        KEYIN("KEY-IN"),
        BACODE("BARCODE"),
        NONE("");

        final String title;

        WCC_TYPE(String title) {
            this.title = title;
        }
    }
}
