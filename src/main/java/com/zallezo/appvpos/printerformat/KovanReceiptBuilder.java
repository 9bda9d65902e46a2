/*
 * Fluent setters fill one private KovanReceiptVo and hand out copies of it. Each setter stores its
 * argument as given, with no trimming or checks, and returns the builder, so calls chain in any
 * order and a later call overwrites an earlier one. build() clones the current state, so setting a
 * different user type and building again gives a separate receipt while earlier results stay as
 * they were. The clone is shallow, so the menu array is shared by reference across those copies.
 */
package com.zallezo.appvpos.printerformat;

import org.json.JSONArray;

/**
 * 영수증 출력 데이터 구성 빌더. build()는 호출 시점의 값을 복사한 KovanReceiptVo를 돌려주므로
 * setUserType 후 build()를 반복 호출하여 영수증별(고객용/가맹점용/카드사용) 데이터를 만든다.
 */
public class KovanReceiptBuilder {

    /**
     * The builder's only state. It is never replaced, so values set before one build() remain for
     * the next unless overwritten.
     */
    private final KovanReceiptVo vo = new KovanReceiptVo();

    /**
     * Sets the header title and, through its code, whether the cash labels are used.
     */
    public KovanReceiptBuilder setAuthType(KovanPrintDefine.AUTH_TYPE value) { vo.authType = value; return this; }
    public KovanReceiptBuilder setUserType(KovanPrintDefine.USER_TYPE value) { vo.userType = value; return this; }
    public KovanReceiptBuilder setWccType(KovanPrintDefine.WCC_TYPE value) { vo.wccType = value; return this; }
    /**
     * Stored by reference. It is printed only if it has entries and the menu count is not "00".
     */
    public KovanReceiptBuilder setMenuList(JSONArray value) { vo.menuList = value; return this; }
    public KovanReceiptBuilder setTid(String value) { vo.tid = value; return this; }
    public KovanReceiptBuilder setBizNo(String value) { vo.bizNo = value; return this; }
    public KovanReceiptBuilder setBizName(String value) { vo.bizName = value; return this; }
    public KovanReceiptBuilder setOwnerName(String value) { vo.ownerName = value; return this; }
    public KovanReceiptBuilder setBizTel(String value) { vo.bizTel = value; return this; }
    /**
     * Printed as wrapped text with no label.
     */
    public KovanReceiptBuilder setBizAddr(String value) { vo.bizAddr = value; return this; }
    public KovanReceiptBuilder setStoreNo(String value) { vo.storeNo = value; return this; }
    public KovanReceiptBuilder setPurchase(String value) { vo.purchase = value; return this; }
    public KovanReceiptBuilder setIssuer(String value) { vo.issuer = value; return this; }
    /**
     * Labelled as the installment, or as the transaction type for cash codes.
     */
    public KovanReceiptBuilder setInstall(String value) { vo.install = value; return this; }
    /**
     * Labelled as the card number, or as the identification number for cash codes.
     */
    public KovanReceiptBuilder setCardNo(String value) { vo.cardNo = value; return this; }
    public KovanReceiptBuilder setAuthDt(String value) { vo.authDt = value; return this; }
    public KovanReceiptBuilder setAuthNo(String value) { vo.authNo = value; return this; }
    public KovanReceiptBuilder setSerialNo(String value) { vo.serialNo = value; return this; }
    public KovanReceiptBuilder setAmount(String value) { vo.amount = value; return this; }
    public KovanReceiptBuilder setTax(String value) { vo.tax = value; return this; }
    /**
     * fee prints under the tax-exempt label, while sFee (setsFee) prints under the service-charge
     * label.
     */
    public KovanReceiptBuilder setFee(String value) { vo.fee = value; return this; }
    public KovanReceiptBuilder setsFee(String value) { vo.sFee = value; return this; }
    public KovanReceiptBuilder setTotalAmount(String value) { vo.totalAmount = value; return this; }
    public KovanReceiptBuilder setPaymentAmount(String value) { vo.paymentAmount = value; return this; }
    public KovanReceiptBuilder setPrintMsg1(String value) { vo.printMsg1 = value; return this; }
    public KovanReceiptBuilder setPrintMsg2(String value) { vo.printMsg2 = value; return this; }
    public KovanReceiptBuilder setPrintMsg3(String value) { vo.printMsg3 = value; return this; }
    /**
     * Printed as plain text in the message section; this value alone is enough to open that
     * section.
     */
    public KovanReceiptBuilder setDccFlag(String value) { vo.dccFlag = value; return this; }
    /**
     * Base64 text of a 1-bit BMP. It is decoded and rasterized only by the entry points that
     * include a signature.
     */
    public KovanReceiptBuilder setSignData(String value) { vo.signData = value; return this; }
    public KovanReceiptBuilder setOrgDt(String value) { vo.orgDt = value; return this; }
    public KovanReceiptBuilder setExchangeRateInfo(String value) { vo.exchangeRateInfo = value; return this; }
    public KovanReceiptBuilder setExchangeRateDate(String value) { vo.exchangeRateDate = value; return this; }
    public KovanReceiptBuilder setForeignAmount(String value) { vo.foreignAmount = value; return this; }
    public KovanReceiptBuilder setSubtractPoint(String value) { vo.subtractPoint = value; return this; }
    /**
     * "00" hides the menu even when a list is set.
     */
    public KovanReceiptBuilder setMenuListCount(String value) { vo.menuListCount = value; return this; }
    public KovanReceiptBuilder setPointIssuer(String value) { vo.pointIssuer = value; return this; }
    /**
     * A non-empty value opens the points section, and a value ending in "USE" adds the used-points
     * line.
     */
    public KovanReceiptBuilder setPointType(String value) { vo.pointType = value; return this; }
    public KovanReceiptBuilder setPointMemberInfo(String value) { vo.pointMemberInfo = value; return this; }
    public KovanReceiptBuilder setPointUseAmount(String value) { vo.pointUseAmount = value; return this; }
    public KovanReceiptBuilder setPointSaveAmount(String value) { vo.pointSaveAmount = value; return this; }
    public KovanReceiptBuilder setPointBalance(String value) { vo.pointBalance = value; return this; }
    /**
     * "1" prints a centred cut line above the coupon, and any other value prints a plain rule. The
     * default is "1".
     */
    public KovanReceiptBuilder setCouponCutting(String value) { vo.couponCutting = value; return this; }
    public KovanReceiptBuilder setCouponStandardAmount(String value) { vo.couponStandardAmount = value; return this; }
    /**
     * "AMOUNT" adds a won suffix to the discount; any other value adds a percent sign.
     */
    public KovanReceiptBuilder setCouponDiscountType(String value) { vo.couponDiscountType = value; return this; }
    /**
     * The coupon section appears only when this value is non-empty.
     */
    public KovanReceiptBuilder setCouponDiscountValue(String value) { vo.couponDiscountValue = value; return this; }
    public KovanReceiptBuilder setCouponStartDate(String value) { vo.couponStartDate = value; return this; }
    public KovanReceiptBuilder setCouponEndDate(String value) { vo.couponEndDate = value; return this; }
    public KovanReceiptBuilder setShopId(String value) { vo.shopId = value; return this; }
    public KovanReceiptBuilder setCouponAmount(String value) { vo.couponAmount = value; return this; }
    public KovanReceiptBuilder setSubMallBizNo(String value) { vo.subMallBizNo = value; return this; }
    /**
     * Either this value or the sub-mall business number opens the sub-mall section.
     */
    public KovanReceiptBuilder setSubMallBizName(String value) { vo.subMallBizName = value; return this; }
    public KovanReceiptBuilder setSubMallOwnerName(String value) { vo.subMallOwnerName = value; return this; }
    public KovanReceiptBuilder setSubMallBizTel(String value) { vo.subMallBizTel = value; return this; }
    public KovanReceiptBuilder setSubMallBizAddr(String value) { vo.subMallBizAddr = value; return this; }
    public KovanReceiptBuilder setSubMallBizDetailAddr(String value) { vo.subMallBizDetailAddr = value; return this; }
    public KovanReceiptBuilder setIdNo(String value) { vo.idNo = value; return this; }

    /**
     * Returns a new copy on every call, so a later setUserType on the result does not touch the
     * builder.
     */
    public KovanReceiptVo build() {
        return vo.copy();
    }
}
