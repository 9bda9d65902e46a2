/*
 * Plain holder of receipt fields, filled by KovanReceiptBuilder and read by KovanPrintUtils
 * through package access. The enum fields start at NONE and couponCutting starts at "1"; every
 * other field starts null, which the printer treats as empty and skips.
 */
package com.zallezo.appvpos.printerformat;

import org.json.JSONArray;

/**
 * 영수증 출력 데이터 (KovanReceiptBuilder.build()로 생성, KovanPrintUtils가 출력 데이터로 변환)
 */
public class KovanReceiptVo implements Cloneable {

    KovanPrintDefine.AUTH_TYPE authType = KovanPrintDefine.AUTH_TYPE.NONE;
    KovanPrintDefine.USER_TYPE userType = KovanPrintDefine.USER_TYPE.NONE;
    KovanPrintDefine.WCC_TYPE wccType = KovanPrintDefine.WCC_TYPE.NONE;
    JSONArray menuList;
    String tid, bizNo, bizName, ownerName, bizTel, bizAddr;
    String storeNo, purchase, issuer, install, cardNo, authDt;
    String authNo, serialNo, amount, tax, fee, sFee;
    String totalAmount, paymentAmount, printMsg1, printMsg2, printMsg3, dccFlag;
    String signData, orgDt, exchangeRateInfo, exchangeRateDate, foreignAmount, subtractPoint;
    String menuListCount, pointIssuer, pointType, pointMemberInfo, pointUseAmount, pointSaveAmount;
    String pointBalance, couponCutting = "1", couponStandardAmount, couponDiscountType, couponDiscountValue, couponStartDate;
    String couponEndDate, shopId, couponAmount, subMallBizNo, subMallBizName, subMallOwnerName;
    String subMallBizTel, subMallBizAddr, subMallBizDetailAddr, idNo;

    /**
     * Lets an already built receipt be relabelled for another copy without going back to the
     * builder.
     */
    public void setUserType(KovanPrintDefine.USER_TYPE userType) {
        this.userType = userType;
    }

    public String getSignData() {
        return signData;
    }

    /**
     * Uses Object.clone, a shallow copy: strings and enums are immutable, but menuList stays
     * shared between copies. The catch branch cannot run because the class implements Cloneable.
     */
    KovanReceiptVo copy() {
        try {
            return (KovanReceiptVo) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
