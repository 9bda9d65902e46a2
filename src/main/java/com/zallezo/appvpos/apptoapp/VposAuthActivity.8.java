package com.zallezo.appvpos.apptoapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.zallezo.appvpos.common.AppLogManager;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.common.UtilManager;
import com.zallezo.appvpos.device.CatTerminalManager;
import com.zallezo.appvpos.device.DeviceManager;
import com.zallezo.appvpos.dialog.RequestProcessDialog;
import com.zallezo.appvpos.printerformat.KovanPrintDefine;
import com.zallezo.appvpos.printerformat.KovanPrintUtils;
import com.zallezo.appvpos.printerformat.KovanReceiptBuilder;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class VposAuthActivity extends AppCompatActivity {

    private String paymentType = "";
    private String tranType = "1";

    private Constants.HardwareType hardwareTypeEnum;

    private String byTID = "";
    private String byBUSI = "";

    private CatTerminalManager catTerminalManager;

    private String base64SignData = "";

    private RequestProcessDialog requestProcessDialog;

    private Intent successIntent = new Intent();

    private boolean receiptPrintRequestYn = false;

    private DeviceManager deviceManager = null;

    /**
     * Finishes an approved transaction: builds the reply intent, then prints the selected receipt
     * copies or returns at once. When a print starts on the reader or the external printer app,
     * the activity stays open and this method does not finish it.
     */
    private void printProcess(JSONObject resultJson, String authType, String byFIXCardBinNum,
                              String byFIXCreditMbrCode, String authDateTime, String getByFIXServerMsgCode, String byFIXServerMsg1, String authNo, String byFIXServerMsg3,
                              String byFIXIssuerName, String byFIXCardNum, String byFIXPurchaseName, String byFIXPurchaseCode,
                              String byFIXServerMsg2, String inputData, String serverCode, String serverMsg,
                              String deposit, String byFIXReceiptNum, String submitReceipt, String readMode, String mpmData, String qrValue, String available_install_months) {

        String byCustomerYn = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "receipt_customer_yn","1");
        String byStoreYn = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "receipt_store_yn","1");
        String byCardYn = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "receipt_card_yn","0");
        String byDeviceTypeInfo = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "printer_type","");
        String readerType_info = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_type","");

        Constants.ReaderType readerTpeEnum = Constants.ReaderType.getByCode(readerType_info);

        Constants.PrinterType printerTypeEnum = Constants.PrinterType.getByCode(byDeviceTypeInfo);

        // The reply intent is built before any branch so that every exit path returns the same
        // result data.
        makeSuccessIntent(resultJson, authType, byFIXCardBinNum, byFIXCreditMbrCode, authDateTime, getByFIXServerMsgCode, byFIXServerMsg1,
                authNo, byFIXServerMsg3, byFIXIssuerName, byFIXCardNum, byFIXPurchaseName, byFIXPurchaseCode, byFIXServerMsg2,
                inputData, serverCode, serverMsg, deposit, byFIXReceiptNum, mpmData, qrValue, available_install_months);

        String byPrintBill = getIntent().getStringExtra("byPrintBill");
        if (byPrintBill != null && byPrintBill.equals("Y")) {

            // With every automatic receipt setting off, the result is returned without printing.
            if(!byCustomerYn.equals("1") && !byStoreYn.equals("1") && !byCardYn.equals("1")) {
                //영수증자동출력설정값이 모두 off상태일때는 그냥 app2app 응답

                setResult(1, successIntent);

                Bundle bundle = successIntent.getExtras();
                if(bundle != null){
                    AppLogManager.intentDataLog(bundle, "send", this);
                }

                finish();
                overridePendingTransition(0, 0);
                return;
            }

            String tradeType = this.paymentType;
            String authTypeRes = this.tranType;
            String byFIXTID = this.byTID;
            // Masks the first 3 characters, so "1234567890" becomes "***4567890". IDs of 3
            // characters or fewer are printed as they are.
            if (byFIXTID.length() > 3) {
                String tempByFIXTID = byFIXTID.substring(3);
                byFIXTID = "***" + tempByFIXTID;
            }
            String byFIXBizNum = this.byBUSI;
            // "1234567890" becomes "123-45-67890". Numbers of 5 characters or fewer are left
            // unformatted.
            if (byFIXBizNum.length() > 5) {
                String tempByFIXBizNum1 = byFIXBizNum.substring(0, 3);
                String tempByFIXBizNum2 = byFIXBizNum.substring(3, 5);
                String tempByFIXBizNum3 = byFIXBizNum.substring(5);

                byFIXBizNum = tempByFIXBizNum1 + "-" + tempByFIXBizNum2 + "-" + tempByFIXBizNum3;
            }

            String byFIXBizName = SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_name", "");
            String byFIXOwnerName = SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_boss_name", "");
            String byFIXBizTel = SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tel_number", "");

            String byFIXBizAddr = SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_address", "");
            String byFIXInstall = getIntent().getStringExtra("byInstall");

            //할부값이 없으면 일시불(00)
            if(byFIXInstall == null || byFIXInstall.length() == 0){
                byFIXInstall = "00";
            }

            String byFIXInstallStr = "";

            if(tradeType.equals("cashSave")) {
                //현금일때의 구분 00:개인소득공제, 01:사업자지출증빙, 02:자진발급
                if (byFIXInstall.equals("00")||byFIXInstall.equals("10")||byFIXInstall.equals("20")||byFIXInstall.equals("30")) {
                    byFIXInstallStr = "개인소득공제";
                } else if (byFIXInstall.equals("01")||byFIXInstall.equals("11")||byFIXInstall.equals("21")||byFIXInstall.equals("31")) {
                    byFIXInstallStr = "사업자지출증빙";
                } else if (byFIXInstall.equals("02")||byFIXInstall.equals("12")||byFIXInstall.equals("22")||byFIXInstall.equals("32")) {
                    byFIXInstallStr = "자진발급";
                }
            } else {
                // parseInt throws on a non-numeric installment code. Codes of 60 or more are
                // replaced by available_install_months when that value is present.
                if(Integer.parseInt(byFIXInstall) >= 60){
                    //60 이상이면 가용 할부개월로 대체
                    if(available_install_months != null && !available_install_months.isEmpty()){
                        byFIXInstall = available_install_months;
                    }
                }

                String byFIXInstallCount = byFIXInstall;

                if (byFIXInstallCount.equals("00")) {
                    byFIXInstallStr = "일시불";
                } else {
                    // "03" prints as "3개월". The "00" test is a string compare, so only exactly
                    // "00" gives 일시불.
                    byFIXInstallStr = Integer.parseInt(byFIXInstallCount) + "개월";
                }
            }

            //승인일시
            String byFIXSevDateTime = "";
            try {

                // A value like "240115093012" becomes "24.01.15 09:30:12". Any string shorter than
                // 10 characters throws and leaves the date empty.
                String tempDateValue = authDateTime.substring(0,2) + "."
                        + authDateTime.substring(2,4) + "."
                        + authDateTime.substring(4,6);

                String tempTimeValue =  authDateTime.substring(6,8) + ":"
                        + authDateTime.substring(8,10) + ":"
                        + authDateTime.substring(10);

                byFIXSevDateTime = tempDateValue + " " + tempTimeValue;
            }catch(Exception e){
                byFIXSevDateTime = "";
            }

            String byFIXTaxNum = "";
            String byFIXServiceAmt = "";
            String byFIXNOtaxAmt = "";


            String totalAmt = "";

            String amtValue = "";

            // The CAT response uses capitalized keys and carries the net Amount itself. Other
            // responses use different keys, and the amount is derived below.
            if(hardwareTypeEnum.equals(Constants.HardwareType.CAT)) {
                //CAT 단말

                byFIXTaxNum = resultJson.optString("Tax");
                byFIXServiceAmt = resultJson.optString("ServiceFee");
                byFIXNOtaxAmt = resultJson.optString("NonTax");
                // parseLong normalizes a zero-padded amount, so "0000000500" becomes "500". A
                // missing key gives "", which throws NumberFormatException here, and that is not
                // caught.
                byFIXNOtaxAmt = String.valueOf(Long.parseLong(byFIXNOtaxAmt));

                totalAmt = resultJson.optString("TotalAmount");
                amtValue = resultJson.optString("Amount");
            }else {

                byFIXTaxNum = resultJson.optString("vatAmount");
                byFIXServiceAmt = resultJson.optString("serviceAmount");
                byFIXNOtaxAmt = resultJson.optString("taxFreeAmount");
                byFIXNOtaxAmt = String.valueOf(Long.parseLong(byFIXNOtaxAmt));

                totalAmt = resultJson.optString("totalAmount");

                //거래금액		= 전체금액 - 부가세 - 봉사료 - 면세금액
                long amount = Long.parseLong(totalAmt);
                long vat = Long.parseLong(byFIXTaxNum);
                long service = Long.parseLong(byFIXServiceAmt);
                long nonTax = Long.parseLong(byFIXNOtaxAmt);
                // Example: total 11000 - VAT 1000 - service 0 - tax-free 0 = 10000 printed as the
                // transaction amount.
                long calculatedAmt = amount - vat - service - nonTax;

                amtValue = String.valueOf(calculatedAmt);

            }

            String byServerMsg = byFIXServerMsg2;
            if(byServerMsg == null){
                byServerMsg = "";
            }

            String byReadType = readMode;

            String byEmvDcFlg = submitReceipt;
            if(byEmvDcFlg == null){
                byEmvDcFlg = "";
            }

            // A missing read mode is treated as IC ("I").
            if(byReadType == null){
                byReadType = "I";
            }

            String byEmvDcFlgStr = "";

            // The label is set only for non-cash trades with a non-empty flag. Any value other
            // than "N" gets the automatic-transfer label.
            if (!tradeType.equals("cashSave") && byEmvDcFlg.length() > 0) {
                if (byEmvDcFlg.equals("N")) {
                    byEmvDcFlgStr = "매입사 제출요망";
                } else {
                    byEmvDcFlgStr = "자동이체 전표";
                }
            }

            // The caller's serial takes precedence. The server receipt number is used only when
            // the caller sends none.
            String strTransSerial = getIntent().getStringExtra("byTranSerial");
            if(strTransSerial == null || strTransSerial.length() == 0){
                strTransSerial = byFIXReceiptNum;
            }

            // Only "1" counts as an approval. Every other value selects the cancel variants below.
            boolean isAuth = authTypeRes.equals("1");

            // ---------------- 하위가맹점 정보 ----------------
            String byFIXSubMallBizNum = SharedPrefManager.getInstance(this).GetString("StoreInfo", "submall_store_business_number", "");

            // Same 3-2-rest formatting as the store business number.
            if (byFIXSubMallBizNum.length() > 5) {
                String tempByFIXSubMallBizNum1 = byFIXSubMallBizNum.substring(0, 3);
                String tempByFIXSubMallBizNum2 = byFIXSubMallBizNum.substring(3, 5);
                String tempByFIXSubMallBizNum3 = byFIXSubMallBizNum.substring(5);

                byFIXSubMallBizNum = tempByFIXSubMallBizNum1 + "-" + tempByFIXSubMallBizNum2 + "-" + tempByFIXSubMallBizNum3;
            }

            String byFIXSubMallBizName = SharedPrefManager.getInstance(this).GetString("StoreInfo", "submall_store_name", "");
            String byFIXSubMallOwnerName = SharedPrefManager.getInstance(this).GetString("StoreInfo", "submall_store_boss_name", "");
            String byFIXSubMallBizTel = SharedPrefManager.getInstance(this).GetString("StoreInfo", "submall_store_tel_number", "");
            String byFIXSubMallBizAddr = SharedPrefManager.getInstance(this).GetString("StoreInfo", "submall_store_address", "");
            String byFIXSubMallDetailAddr = SharedPrefManager.getInstance(this).GetString("StoreInfo", "submall_detail_store_address", "");
            // ---------------- 하위가맹점 정보 ----------------


            KovanPrintDefine.AUTH_TYPE authTypeVar = KovanPrintDefine.AUTH_TYPE.AUTH_CREDIT;
            KovanPrintDefine.WCC_TYPE wccType = KovanPrintDefine.WCC_TYPE.IC;

            // An unlisted tradeType keeps the defaults AUTH_CREDIT and IC.
            switch(tradeType){
                case "creditCard":

                    if (byReadType.equals("I")) {
                        authTypeVar = isAuth ? KovanPrintDefine.AUTH_TYPE.AUTH_CREDIT : KovanPrintDefine.AUTH_TYPE.CANCEL_CREDIT;
                        wccType = KovanPrintDefine.WCC_TYPE.IC;

                    } else if (byReadType.equals("F")) {
                        authTypeVar = isAuth ? KovanPrintDefine.AUTH_TYPE.AUTH_CREDIT : KovanPrintDefine.AUTH_TYPE.CANCEL_CREDIT;
                        wccType = KovanPrintDefine.WCC_TYPE.NFC;

                    } else {
                        // A credit read that is neither IC nor NFC uses the swipe auth types. Its
                        // read kind is SWIPE only for "S" and NONE otherwise.
                        authTypeVar =  isAuth ? KovanPrintDefine.AUTH_TYPE.AUTH_CREDIT_SWIP : KovanPrintDefine.AUTH_TYPE.CANCEL_CREDIT_SWIP;
                        wccType =  byReadType.equals("S") ? KovanPrintDefine.WCC_TYPE.SWIPE : KovanPrintDefine.WCC_TYPE.NONE;
                    }
                    break;
                case "donationCreditCard":

                    if (byReadType.equals("I")) {
                        authTypeVar = isAuth ? KovanPrintDefine.AUTH_TYPE.AUTH_DONATION_CREDIT : KovanPrintDefine.AUTH_TYPE.CANCEL_DONATION_CREDIT;
                        wccType = KovanPrintDefine.WCC_TYPE.IC;

                    } else if (byReadType.equals("F")) {
                        authTypeVar = isAuth ? KovanPrintDefine.AUTH_TYPE.AUTH_DONATION_CREDIT : KovanPrintDefine.AUTH_TYPE.CANCEL_DONATION_CREDIT;
                        wccType = KovanPrintDefine.WCC_TYPE.NFC;

                    } else {
                        authTypeVar = isAuth ? KovanPrintDefine.AUTH_TYPE.AUTH_DONATION_CREDIT : KovanPrintDefine.AUTH_TYPE.CANCEL_DONATION_CREDIT;
                        wccType = byReadType.equals("S") ? KovanPrintDefine.WCC_TYPE.SWIPE : KovanPrintDefine.WCC_TYPE.NONE;
                    }
                    break;
                case "aliPay":
                case "weChatPay":
                case "simplePay":
                case "zeroPay":
                case "mpmMaxmePoint":
                case "mpmPromptPay":
                    authTypeVar = isAuth ? KovanPrintDefine.AUTH_TYPE.AUTH_SIMPLEPAY : KovanPrintDefine.AUTH_TYPE.CANCEL_SIMPLEPAY;
                    wccType = KovanPrintDefine.WCC_TYPE.BACODE;
                    break;
                case "cashSave":
                    // Codes "03" and "13" select the cash print types. These codes match none of
                    // the label groups above, so their installment label stays empty.
                    if(byFIXInstall.equals("03")||byFIXInstall.equals("13")){
                         authTypeVar = isAuth ? KovanPrintDefine.AUTH_TYPE.AUTH_CASH_PRINT : KovanPrintDefine.AUTH_TYPE.CANCEL_CASH_PRINT;
                    }else{
                        authTypeVar = isAuth ? KovanPrintDefine.AUTH_TYPE.AUTH_CASH : KovanPrintDefine.AUTH_TYPE.CANCEL_CASH;
                    }
                    wccType =  byReadType.equals("S") ? KovanPrintDefine.WCC_TYPE.SWIPE : byReadType.equals("K") ? KovanPrintDefine.WCC_TYPE.KEYIN : KovanPrintDefine.WCC_TYPE.NONE;
                    break;
            }

            String byFIXIdNo = "";

            if(tradeType.equals("donationCreditCard")) {
                // An ID number is printed only for donation card trades, and only when the
                // response contains it.
                if(resultJson.has("idNo")) {
                    byFIXIdNo = resultJson.optString("idNo");
                }
            }

            // For a printer type that is neither reader/CAT nor thermal, nothing prints, and this
            // method does not finish the activity.
            if (printerTypeEnum.equals(Constants.PrinterType.INNER_READER) || printerTypeEnum.equals(Constants.PrinterType.CAT_PRINTER)){
                //C1IT는 한줄에 48자, 그 외는 42자 인쇄
                int printWidth = readerTpeEnum.equals(Constants.ReaderType.C1IT) ? 48 : 42;

                KovanReceiptBuilder builder = new KovanReceiptBuilder();
                builder.setAuthType(authTypeVar).setTid(byFIXTID).setBizNo(byFIXBizNum).setBizName(byFIXBizName).setOwnerName(byFIXOwnerName).setBizTel(byFIXBizTel)
                        .setBizAddr(byFIXBizAddr).setStoreNo(byFIXCreditMbrCode).setPurchase(byFIXPurchaseName).setIssuer(byFIXIssuerName).setInstall(byFIXInstallStr).setCardNo(byFIXCardBinNum)
                        .setAuthDt(byFIXSevDateTime).setAuthNo(authNo).setSerialNo(strTransSerial).setAmount((!isAuth && !amtValue.equals("0") ? "-" : "") + UtilManager.ConvertCurrencyFormat(amtValue) + "원")
                        .setTax((!isAuth && !byFIXTaxNum.equals("0") ? "-" : "") + UtilManager.ConvertCurrencyFormat(byFIXTaxNum) + "원").setFee((!isAuth && !byFIXNOtaxAmt.equals("0") ? "-" : "") + UtilManager.ConvertCurrencyFormat(byFIXNOtaxAmt) + "원")
                        .setsFee((!isAuth && !byFIXServiceAmt.equals("0") ? "-" : "") + UtilManager.ConvertCurrencyFormat(byFIXServiceAmt) + "원").setTotalAmount((!isAuth && !totalAmt.equals("0") ? "-" : "") + UtilManager.ConvertCurrencyFormat(totalAmt) + "원")
                        .setPrintMsg1(byServerMsg.trim()).setDccFlag(byEmvDcFlgStr).setWccType(wccType).setSubMallBizNo(byFIXSubMallBizNum)
                        .setSubMallBizName(byFIXSubMallBizName).setSubMallBizTel(byFIXSubMallBizTel).setSubMallOwnerName(byFIXSubMallOwnerName).setSubMallBizAddr(byFIXSubMallBizAddr)
                        .setSubMallBizDetailAddr(byFIXSubMallDetailAddr).setIdNo(byFIXIdNo);

                if(mpmData != null && !mpmData.equals("") && mpmData.startsWith("MPM")){

                    // Takes a 38-character block starting at offset 31 of mpmData. Inside it, 0-10
                    // is the currency, 10-18 the rate, 18-28 the foreign amount and 28-38 the
                    // points. mpmData needs at least 69 characters, or substring throws.
                    String mpmData63 = mpmData.substring(31, 31 + 38);

                    String ccyCode = mpmData63.substring(0,10).trim();
                    String xrate = mpmData63.substring(10, 10 +8);
                    String forAmt = mpmData63.substring(18,18+10);
                    // parseInt strips leading zeros, so "0000001500" becomes "1500". A blank field
                    // throws NumberFormatException.
                    forAmt = String.valueOf(Integer.parseInt(forAmt));
                    String sSubPnt = mpmData63.substring(28,28+10);

                    builder.setExchangeRateInfo(ccyCode);
                    builder.setExchangeRateDate(xrate);
                    builder.setForeignAmount(forAmt);
                    if(!sSubPnt.trim().isEmpty()){
                        sSubPnt = mpmData63.substring(28, 28 + 10);
                        builder.setSubtractPoint(String.valueOf(Integer.parseInt(sSubPnt)));
                    }
                }

                //서명 이미지 여부
                boolean isSigned = false;
                String base64Sign = "";
                // A signature is attached only when sign data was captured and the image file
                // exists. Any exception while reading it leaves the receipt unsigned.
                if(base64SignData.length() > 0){
                    try {
                        File file = new File(Constants.SignImagePath);
                        if (file.exists()) {
                            byte[] signByte = UtilManager.GetSignImageByteArray();
                            base64Sign = Base64.encodeToString(signByte, Base64.NO_WRAP);
                            isSigned = true;
                        }
                    }catch (Exception e){
                    }
                }
                if (isSigned) {
                    builder.setSignData(base64Sign);
                }

                // On a cancel, an original date like "240115" prints as "24.01.15". Dates of 5
                // characters or fewer are printed as received.
                if(authTypeRes.equals("2")){
                    String strORGDate = getIntent().getStringExtra("byOrgDate");
                    if(strORGDate != null && strORGDate.length() > 0){
                        if (strORGDate.length() > 5) {
                            String orgDate1 = strORGDate.substring(0, 2);
                            String orgDate2 = strORGDate.substring(2, 4);
                            String orgDate3 = strORGDate.substring(4, 6);
                            strORGDate = orgDate1 + "." + orgDate2 + "." + orgDate3;
                        }
                        builder.setOrgDt(strORGDate);
                    }
                }

                String readSerialName = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_serial_name", "");
                String readSerialNumber = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_serial_number", "");

                if(printerTypeEnum.equals(Constants.PrinterType.INNER_READER)){
                    // The reader must connect before printing. If it fails, the activity returns
                    // the result without a receipt.
                    boolean isDeviceConnect = deviceManager.ConnectDevice(readSerialName, readSerialNumber);

                    if(isDeviceConnect){
                        //리더기 인쇄 요청 여부 표시
                        receiptPrintRequestYn = true;

                        requestProcessDialog = new RequestProcessDialog(this, "영수증 출력중입니다.");
                        requestProcessDialog.show();

                        byte[] mergedReceiptData;
                        byte[] customerReceipt = null;
                        byte[] storeReceipt = null;
                        byte[] cardReceipt = null;

                        int itemCount = 0;
                        if (byCustomerYn.equals("1")) {
                            itemCount++;
                        }
                        if (byStoreYn.equals("1")) {
                            itemCount++;
                        }
                        if (byCardYn.equals("1")) {
                            itemCount++;
                        }

                        // With a signature or more than one copy, the reader's own print command
                        // produces the copies. Otherwise each selected copy is rendered here.
                        if(isSigned || itemCount > 1) {
                            //서명이 있거나 여러 장을 출력할 때는 자동출력 명령어를 통해서 출력
                            deviceManager.ReceiptPrint(builder.build(), byCustomerYn.equals("1"), byStoreYn.equals("1"), byCardYn.equals("1"));

                        }else {
                            if (readerTpeEnum.equals(Constants.ReaderType.C1IT)) {
                                if (byCustomerYn.equals("1")) {
                                    // The same builder is reused for every copy, so the user type
                                    // must be set right before each build.
                                    builder.setUserType(KovanPrintDefine.USER_TYPE.CUSTOMER);
                                    customerReceipt = KovanPrintUtils.PrintReceiptByC1it(printWidth, builder.build());
                                }
                                if (byStoreYn.equals("1")) {
                                    builder.setUserType(KovanPrintDefine.USER_TYPE.STORE);
                                    storeReceipt = KovanPrintUtils.PrintReceiptByC1it(printWidth, builder.build());
                                }
                                if (byCardYn.equals("1")) {
                                    builder.setUserType(KovanPrintDefine.USER_TYPE.CARD);
                                    cardReceipt = KovanPrintUtils.PrintReceiptByC1it(printWidth, builder.build());
                                }
                            } else {
                                if (byCustomerYn.equals("1")) {
                                    builder.setUserType(KovanPrintDefine.USER_TYPE.CUSTOMER);
                                    customerReceipt = KovanPrintUtils.PrintReceipt(printWidth, builder.build());
                                }
                                if (byStoreYn.equals("1")) {
                                    builder.setUserType(KovanPrintDefine.USER_TYPE.STORE);
                                    storeReceipt = KovanPrintUtils.PrintReceipt(printWidth, builder.build());
                                }
                                if (byCardYn.equals("1")) {
                                    builder.setUserType(KovanPrintDefine.USER_TYPE.CARD);
                                    cardReceipt = KovanPrintUtils.PrintReceipt(printWidth, builder.build());
                                }
                            }

                            // Copies are merged in the order customer, store, card. Copies that
                            // were not selected stay null.
                            mergedReceiptData = UtilManager.MergeArrays(customerReceipt, storeReceipt, cardReceipt);
                            deviceManager.ReceiptPrint(mergedReceiptData);
                        }
                    }else {
                        //리더기 연결에 실패하면 인쇄처리를 하지 않고 결과값 리턴

                        Toast.makeText(VposAuthActivity.this, "영수증출력에 실패하였습니다.", Toast.LENGTH_SHORT).show();

                        setResult(1, successIntent);

                        Bundle bundle = successIntent.getExtras();
                        if(bundle != null){
                            AppLogManager.intentDataLog(bundle, "send", this);
                        }

                        finish();
                        overridePendingTransition(0, 0);
                    }
                }else {
                    requestProcessDialog = new RequestProcessDialog(this, "영수증 출력중입니다.");
                    requestProcessDialog.show();

                    byte[] mergedReceiptData;
                    byte[] customerReceipt = null;
                    byte[] storeReceipt = null;
                    byte[] cardReceipt = null;

                    if (byCustomerYn.equals("1")) {
                        builder.setUserType(KovanPrintDefine.USER_TYPE.CUSTOMER);
                        // The CAT printer always renders at 48 characters, whatever reader is
                        // configured.
                        customerReceipt = KovanPrintUtils.PrintReceipt(48, builder.build());
                    }
                    if (byStoreYn.equals("1")) {
                        builder.setUserType(KovanPrintDefine.USER_TYPE.STORE);
                        storeReceipt = KovanPrintUtils.PrintReceipt(48, builder.build());
                    }

                    if (byCardYn.equals("1")) {
                        builder.setUserType(KovanPrintDefine.USER_TYPE.CARD);
                        cardReceipt = KovanPrintUtils.PrintReceipt(48, builder.build());
                    }

                    mergedReceiptData = UtilManager.MergeArrays(customerReceipt, storeReceipt, cardReceipt);

                    catTerminalManager.printCat(mergedReceiptData);
                }
            }else if(printerTypeEnum.equals(Constants.PrinterType.THERMAL_PRINTER)){
                //외장 프린터

                JSONObject printJson = new JSONObject();
                try {

                    printJson.put("byFIXTran", authTypeVar.getCode());
                    printJson.put("byFIXTID", byTID);
                    printJson.put("byFIXBizNum", byBUSI);
                    printJson.put("byFIXBizName", byFIXBizName);
                    printJson.put("byFIXOwnerName", byFIXOwnerName);
                    printJson.put("byFIXBizTel", byFIXBizTel);
                    printJson.put("byFIXBizAddr", byFIXBizAddr);
                    printJson.put("byFIXCreditMbrCode", byFIXCreditMbrCode);
                    printJson.put("byFIXPurchaseName", byFIXPurchaseName);
                    printJson.put("byFIXIssuerName", byFIXIssuerName);
                    printJson.put("byFIXInstall", byFIXInstall);
                    printJson.put("byFIXCardBinNum", byFIXCardBinNum);

                    // The first 6 characters go to the date and the rest to the time. Fewer than 6
                    // characters throws StringIndexOutOfBoundsException, which the JSONException
                    // handler does not catch.
                    printJson.put("byFIXSevDate", authDateTime.substring(0, 6));
                    printJson.put("byFIXSevTime", authDateTime.substring(6));

                    printJson.put("byFIXAuthno", authNo);
                    printJson.put("byFIXReceiptNum", strTransSerial);
                    printJson.put("byFIXAmountNum", amtValue);
                    printJson.put("byFIXTaxNum", byFIXTaxNum);
                    printJson.put("byFIXServiceAmt", byFIXServiceAmt);
                    printJson.put("byFIXNOtaxAmt", byFIXNOtaxAmt);
                    printJson.put("byFIXServerMsg1", byServerMsg);

                    printJson.put("byCustomerYn", byCustomerYn);
                    printJson.put("byStoreYn", byStoreYn);
                    printJson.put("byCardYn", byCardYn);

                    // The thermal path sends the stored sub-mall number as it is, not the
                    // hyphenated form. Likewise it sends the unmasked TID, the raw business number
                    // and the raw installment code.
                    printJson.put("byFIXSubMallBizNum", SharedPrefManager.getInstance(this).GetString("StoreInfo", "submall_store_business_number", ""));
                    printJson.put("byFIXSubMallBizName", byFIXSubMallBizName);
                    printJson.put("byFIXSubMallOwnerName", byFIXSubMallOwnerName);
                    printJson.put("byFIXSubMallBizTel", byFIXSubMallBizTel);
                    printJson.put("byFIXSubMallBizAddr", byFIXSubMallBizAddr);
                    printJson.put("byFIXSubMallDetailAddr", byFIXSubMallDetailAddr);
                    printJson.put("byFIXIdNo", byFIXIdNo);

                } catch (JSONException e) {
                    // A JSONException is rethrown unchecked rather than falling back to returning
                    // the result.
                    throw new RuntimeException(e);
                }

                try{

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("devicecontrol_app://deviceprintactivity"));
                    intent.putExtra("byActive", "OutSideFIXBillPrinter");

                    // This put sits inside the outer try, so a failure here also takes the
                    // fallback return path.
                    printJson.put("byDeviceIndex", "81");
                    intent.putExtra("byRequest", printJson.toString());

                    // If the launch fails, for example because no activity handles the scheme, the
                    // catch returns the result without a receipt.
                    printLauncher.launch(intent);
                }catch (Exception e){
                    //설정값에 포함된 장치 요청중 오류가 발생했을때

                    Toast.makeText(VposAuthActivity.this, "영수증출력에 실패하였습니다.", Toast.LENGTH_SHORT).show();

                    setResult(1, successIntent);

                    Bundle bundle = successIntent.getExtras();
                    if(bundle != null){
                        AppLogManager.intentDataLog(bundle, "send", this);
                    }

                    finish();
                    overridePendingTransition(0, 0);
                }
            }

        } else {

            // No print was requested, so the result is returned immediately.
            setResult(1, successIntent);

            Bundle bundle = successIntent.getExtras();
            if(bundle != null){
                AppLogManager.intentDataLog(bundle, "send", this);
            }

            finish();
            overridePendingTransition(0, 0);
        }
    }

}
