/*
 * Holds the fields of one approval response as an immutable set of strings, built only through the
 * nested Builder. A caller gets a Builder from builder(), sets any subset of fields through
 * chained setters, then calls build(), which copies every field into a new instance. Every Builder
 * field starts as an empty string and every setter turns null into an empty string. As a result,
 * no getter can ever return null: an unset or null field reads as an empty string.
 */
package com.zallezo.appvpos.common;

/**
 * The class is final and all its fields are final Strings, so an instance cannot change after
 * build().
 */
public final class ApprovalResult {

    private final String resultCode; //응답코드
    private final String cardBinNum; //카드BIN번호
    private final String creditMbrCode; //신용사가맹점코드
    private final String respServerTime; //응답서버시간
    /**
     * Amounts and points are kept as plain text, and nothing here parses or checks them as
     * numbers.
     */
    private final String amountNum; //금액
    private final String taxNum; //부가세
    private final String approvalNo; //승인번호
    private final String issuerCode; //발급사코드
    private final String issuerName; //발급사명
    private final String purchaseCode; //매입사코드
    private final String purchaseName; //매입사명
    private final String serverMsg; //서버메시지
    private final String printMsg; //출력메시지
    private final String vanUniqueTranNum; //VAN고유거래번호
    private final String gaPoint;
    private final String balPoint; //잔여포인트
    private final String nuPoint;
    private final String receiptNo; //영수증번호
    private final String dccFlag; //DCC여부
    private final String wcc; //WCC값
    private final String searchResultInfo; //조회결과
    private final String vanOrOffpgGubun; //VAN/PG구분
    private final String serverPointHalbu; //서버포인트할부

    /**
     * Each field is read from the builder once, here. Setter calls made on the same builder
     * afterwards do not change an instance that was already built.
     */
    private ApprovalResult(Builder builder) {
        this.resultCode = builder.resultCode;
        this.cardBinNum = builder.cardBinNum;
        this.creditMbrCode = builder.creditMbrCode;
        this.respServerTime = builder.respServerTime;
        this.amountNum = builder.amountNum;
        this.taxNum = builder.taxNum;
        this.approvalNo = builder.approvalNo;
        this.issuerCode = builder.issuerCode;
        this.issuerName = builder.issuerName;
        this.purchaseCode = builder.purchaseCode;
        this.purchaseName = builder.purchaseName;
        this.serverMsg = builder.serverMsg;
        this.printMsg = builder.printMsg;
        this.vanUniqueTranNum = builder.vanUniqueTranNum;
        this.gaPoint = builder.gaPoint;
        this.balPoint = builder.balPoint;
        this.nuPoint = builder.nuPoint;
        this.receiptNo = builder.receiptNo;
        this.dccFlag = builder.dccFlag;
        this.wcc = builder.wcc;
        this.searchResultInfo = builder.searchResultInfo;
        this.vanOrOffpgGubun = builder.vanOrOffpgGubun;
        this.serverPointHalbu = builder.serverPointHalbu;
    }

    /**
     * This is the only way to create a Builder, because its constructor is private;
     * ApprovalResult's own constructor is private as well.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * The empty-string defaults mean that fields never set are empty rather than null in the
         * built result.
         */
        private String resultCode = "";
        private String cardBinNum = "";
        private String creditMbrCode = "";
        private String respServerTime = "";
        private String amountNum = "";
        private String taxNum = "";
        private String approvalNo = "";
        private String issuerCode = "";
        private String issuerName = "";
        private String purchaseCode = "";
        private String purchaseName = "";
        private String serverMsg = "";
        private String printMsg = "";
        private String vanUniqueTranNum = "";
        private String gaPoint = "";
        private String balPoint = "";
        private String nuPoint = "";
        private String receiptNo = "";
        private String dccFlag = "";
        private String wcc = "";
        private String searchResultInfo = "";
        private String vanOrOffpgGubun = "";
        private String serverPointHalbu = "";

        private Builder() {
        }

        public Builder resultCode(String resultCode) {
            // Passing null resets the field to an empty string. If the same setter is called
            // twice, the last value wins. The setter returns the same builder, so calls can be
            // chained.
            this.resultCode = emptyIfNull(resultCode);
            return this;
        }

        public Builder cardBinNum(String cardBinNum) {
            this.cardBinNum = emptyIfNull(cardBinNum);
            return this;
        }

        public Builder creditMbrCode(String creditMbrCode) {
            this.creditMbrCode = emptyIfNull(creditMbrCode);
            return this;
        }

        public Builder respServerTime(String respServerTime) {
            this.respServerTime = emptyIfNull(respServerTime);
            return this;
        }

        public Builder amountNum(String amountNum) {
            // The value is stored as given, without trimming or any format check.
            this.amountNum = emptyIfNull(amountNum);
            return this;
        }

        public Builder taxNum(String taxNum) {
            this.taxNum = emptyIfNull(taxNum);
            return this;
        }

        public Builder approvalNo(String approvalNo) {
            this.approvalNo = emptyIfNull(approvalNo);
            return this;
        }

        public Builder issuerCode(String issuerCode) {
            this.issuerCode = emptyIfNull(issuerCode);
            return this;
        }

        public Builder issuerName(String issuerName) {
            this.issuerName = emptyIfNull(issuerName);
            return this;
        }

        public Builder purchaseCode(String purchaseCode) {
            this.purchaseCode = emptyIfNull(purchaseCode);
            return this;
        }

        public Builder purchaseName(String purchaseName) {
            this.purchaseName = emptyIfNull(purchaseName);
            return this;
        }

        public Builder serverMsg(String serverMsg) {
            this.serverMsg = emptyIfNull(serverMsg);
            return this;
        }

        public Builder printMsg(String printMsg) {
            this.printMsg = emptyIfNull(printMsg);
            return this;
        }

        public Builder vanUniqueTranNum(String vanUniqueTranNum) {
            this.vanUniqueTranNum = emptyIfNull(vanUniqueTranNum);
            return this;
        }

        public Builder gaPoint(String gaPoint) {
            this.gaPoint = emptyIfNull(gaPoint);
            return this;
        }

        public Builder balPoint(String balPoint) {
            this.balPoint = emptyIfNull(balPoint);
            return this;
        }

        public Builder nuPoint(String nuPoint) {
            this.nuPoint = emptyIfNull(nuPoint);
            return this;
        }

        public Builder receiptNo(String receiptNo) {
            this.receiptNo = emptyIfNull(receiptNo);
            return this;
        }

        public Builder dccFlag(String dccFlag) {
            this.dccFlag = emptyIfNull(dccFlag);
            return this;
        }

        public Builder wcc(String wcc) {
            this.wcc = emptyIfNull(wcc);
            return this;
        }

        public Builder searchResultInfo(String searchResultInfo) {
            this.searchResultInfo = emptyIfNull(searchResultInfo);
            return this;
        }

        public Builder vanOrOffpgGubun(String vanOrOffpgGubun) {
            this.vanOrOffpgGubun = emptyIfNull(vanOrOffpgGubun);
            return this;
        }

        public Builder serverPointHalbu(String serverPointHalbu) {
            this.serverPointHalbu = emptyIfNull(serverPointHalbu);
            return this;
        }

        /**
         * No field is required or validated, so a builder with nothing set still builds a result
         * with all fields empty. Each call returns a new instance holding the builder's current
         * values, so one builder can produce several results.
         */
        public ApprovalResult build() {
            return new ApprovalResult(this);
        }
    }

    /**
     * This is the only normalization applied, and every setter routes through it. Strings that are
     * not null pass through unchanged, including blanks.
     */
    private static String emptyIfNull(String s) {
        return (s == null) ? "" : s;
    }

    // Getters
    public String getResultCode() {
        // Like every getter below, this returns the stored string, which is never null.
        return resultCode;
    }

    public String getCardBinNum() {
        return cardBinNum;
    }

    public String getCreditMbrCode() {
        return creditMbrCode;
    }

    public String getRespServerTime() {
        return respServerTime;
    }

    public String getAmountNum() {
        return amountNum;
    }

    public String getTaxNum() {
        return taxNum;
    }

    public String getApprovalNo() {
        return approvalNo;
    }

    public String getIssuerCode() {
        return issuerCode;
    }

    public String getIssuerName() {
        return issuerName;
    }

    public String getPurchaseCode() {
        return purchaseCode;
    }

    public String getPurchaseName() {
        return purchaseName;
    }

    public String getServerMsg() {
        return serverMsg;
    }

    public String getPrintMsg() {
        return printMsg;
    }

    public String getVanUniqueTranNum() {
        return vanUniqueTranNum;
    }

    /**
     * Returns whatever was passed to the gaPoint setter, or an empty string if it was never set or
     * was set to null.
     */
    public String getGaPoint() {
        return gaPoint;
    }

    public String getBalPoint() {
        return balPoint;
    }

    public String getNuPoint() {
        return nuPoint;
    }

    public String getReceiptNo() {
        return receiptNo;
    }

    public String getDccFlag() {
        return dccFlag;
    }

    public String getWcc() {
        return wcc;
    }

    public String getSearchResultInfo() {
        return searchResultInfo;
    }

    public String getVanOrOffpgGubun() {
        return vanOrOffpgGubun;
    }

    /**
     * Like the other getters, this returns an empty string when the field was never set or was set
     * to null.
     */
    public String getServerPointHalbu() {
        return serverPointHalbu;
    }
}
