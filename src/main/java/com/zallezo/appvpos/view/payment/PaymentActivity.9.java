package com.zallezo.appvpos.view.payment;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;
import com.zallezo.appvpos.BaseActivity;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.common.UtilManager;
import com.zallezo.appvpos.device.CatTerminalManager;
import com.zallezo.appvpos.device.DeviceManager;
import com.zallezo.appvpos.device.usbreader.usbmodule.FTDriverUtil;
import com.zallezo.appvpos.dialog.CommonDialog;
import com.zallezo.appvpos.dialog.RequestProcessDialog;
import com.zallezo.appvpos.printerformat.KovanPrintDefine;
import com.zallezo.appvpos.printerformat.KovanPrintUtils;
import com.zallezo.appvpos.printerformat.KovanReceiptBuilder;

import java.io.File;
import org.json.JSONObject;

// 인증요청 후 결제 진행 화면
// - 신용, 간편, 현금
public class PaymentActivity extends BaseActivity {

    private String paymentType = "creditCard";      // creditCard, simplePay, cashSave
    private String base64SignData = "";
    private String printType;
    /**
     * Cleared with Dmemset in onDestroy so the request bytes do not stay in memory.
     */
    private byte[] requestData = null;
    private RequestProcessDialog requestProcessDialog;
    /**
     * Set once a reader print has started after a successful connection.
     */
    private boolean receiptPrintRequestYn = false;

    private DeviceManager deviceManager = null;
    private CatTerminalManager catTerminalManager = null;

    //////////////////////////////////////////////////////////////
    //  영수증 출력
    //
    //////////////////////////////////////////////////////////////
    private void printProcess(String authType, // 취소구분
                              String payType,  // 결제구분
                              String serialNumber, // 거래 고유번호
                              String installPeriod, // 할부개월수
                              String cardNumber, // 카드번호(카드 마스킹)
                              String mbrCode, // 가맹점번호
                              String authDateTime, // 인증일시
                              String amount,
                              String taxAmount,
                              String serviceAmount,
                              String freeAmount,
                              String totalAmount,
                              String authNumber, // 인증번호
                              String purchaseName, // 매입사명
                              String issuerName, // 발급사명
                              String messageInfo,
                              String dccFlag, // DCC 표시
                              String wcc,
                              String simplePayInfo,
                              String reservedInfo,
                              String realInstallPeriod) {

        // 0. 출력부수 설정값 조회
        String receiptCustomerYn = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "receipt_customer_yn", "1");
        String receiptStoreYn = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "receipt_store_yn", "1");
        String receiptCardYn = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "receipt_card_yn", "0");

        String printerTypeCode = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "printer_type", "");
        String readerTypeCode = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_type", "");
        Constants.PrinterType printerTypeName = Constants.PrinterType.getByCode(printerTypeCode);
        Constants.ReaderType readerTypeName = Constants.ReaderType.getByCode(readerTypeCode);

        // 일시불이 아닌 경우 무조건 가맹점 출력
        if (!payType.equals("cashSave") && !installPeriod.equals("00")) {
            receiptStoreYn = "1";
        }

        // 1. 예외처리
        if (messageInfo == null) {
            messageInfo = "";
        }

        // 2. 고객용 출력
        if (receiptCustomerYn.equals("1")) {
            // 고객용 출력창으로 이동
            Intent intent = new Intent(PaymentActivity.this, ReceiptPrintActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            intent.putExtra("tranType", authType);
            intent.putExtra("paymentType", payType);        // 결제구분
            intent.putExtra("receiptNo", serialNumber);
            intent.putExtra("installPeriod", installPeriod);
            intent.putExtra("cardNo", cardNumber);
            intent.putExtra("mbrCode", mbrCode);
            intent.putExtra("tranDateTime", authDateTime);
            intent.putExtra("amount", amount);
            intent.putExtra("vatAmount", taxAmount);
            intent.putExtra("serviceAmount", serviceAmount);
            intent.putExtra("taxFreeAmount", freeAmount);
            intent.putExtra("totalAmount", totalAmount);
            intent.putExtra("approvalNo", authNumber);
            intent.putExtra("purchaseName", purchaseName);
            intent.putExtra("issuerName", issuerName);
            intent.putExtra("printMsg", messageInfo);

            intent.putExtra("dccFlag", dccFlag);                 // DCC 표시
            intent.putExtra("wcc", wcc);                         // WCC 표시
            // The signature flag comes only from whether sign data was captured, not from whether
            // the image file can be read.
            intent.putExtra("signYn", ((base64SignData.length() > 0) ? "Y" : "N"));

            if( simplePayInfo != null && !simplePayInfo.equals("") ) {
                intent.putExtra("simplePayInfo", simplePayInfo);
            }

            startActivity(intent);
            // The customer screen takes over printing. This activity closes with no transition, so
            // nothing below runs in this case.
            finish();
            overridePendingTransition(0,0);
            return;
        } else {
            // The customer copy is off here. If the store and card copies are also off, there is
            // nothing left to print, so the screen closes.
            if( (!receiptStoreYn.equals("1")) && (!receiptCardYn.equals("1"))) {
                finish();
                overridePendingTransition(0,0);
                return;
            }
        }

        // 일시불이 아닌 경우 고객용도 출력
        if( (!payType.equals("cashSave")) && !installPeriod.equals("00") ) {
            receiptCustomerYn = "1";
        }

        // check display tid
        String storeTid = SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid", "");
        // Masks the first three characters of the TID. For example, "1234567890" becomes
        // "***4567890". A TID of three characters or fewer is shown as stored.
        if (storeTid.length() > 3) {
            String f3 = storeTid.substring(3);
            storeTid = "***" + f3;
        }

        // check display business number
        String businessNumber = SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_business_number", "");
        // Formats the business number as 3-2-rest. For example, "1234567890" becomes
        // "123-45-67890". Five characters or fewer are shown as stored.
        if (businessNumber.length() > 5) {
            String f3 = businessNumber.substring(0, 3) + "-" + businessNumber.substring(3, 5) + "-" + businessNumber.substring(5);
            businessNumber = f3;
        }

        String displayInstall = "";

        String ownAffiliate = SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_name", "");                  // 가맹점명
        String ownBossName = SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_boss_name", "");             // 대표자명
        String ownAffiliateTelNumber = SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tel_number", "");  // 가맹점 전화번호
        String ownAffiliateAddress = SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_address", "");       // 가맹점 주소
        if (paymentType.equals("cashSave")) { // 현금인 경우
            // For cash, installPeriod is a cash-receipt code, not a month count. The second digit
            // picks the kind: 0 is personal, 1 is business, 2 is self-issued. Any other code
            // leaves displayInstall empty.
            if (installPeriod.equals("00") || installPeriod.equals("10") || installPeriod.equals("20") || installPeriod.equals("30")) { // 개인
                displayInstall = "개인소득공제";
            } else if (installPeriod.equals("01") || installPeriod.equals("11") || installPeriod.equals("21") || installPeriod.equals("31")) { // 사업자
                displayInstall = "사업자지출증빙";
            } else if (installPeriod.equals("02") || installPeriod.equals("12") || installPeriod.equals("22") || installPeriod.equals("32")) { // 자진발급
                displayInstall = "자진발급";
            }
        } else {
            // 60 이상인 경우 별도로 전달된 할부개월수를 사용
            if (Integer.parseInt(installPeriod) >= 60 && realInstallPeriod != null && !realInstallPeriod.isEmpty()) {
                installPeriod = realInstallPeriod;
            }
            if (installPeriod.equals("00")) {
                displayInstall = "일시불";
            } else {
                // parseInt drops the leading zero, so "03" prints as "3개월".
                displayInstall = Integer.parseInt(installPeriod) + "개월";
            }
        }

        //YYMMDDHHMISS
        String convertAuthDateTime;
        try {
            // The input is YYMMDDHHMISS. For example, "010203040506" becomes "01.02.03 04:05:06".
            // A null value or one shorter than 10 characters throws, and the date prints blank.
            convertAuthDateTime = authDateTime.substring(0, 2) + "." + authDateTime.substring(2, 4) + "."
                    + authDateTime.substring(4, 6) + " " + authDateTime.substring(6, 8) + ":"
                    + authDateTime.substring(8, 10) + ":" + authDateTime.substring(10);
        } catch (Exception e) {
            convertAuthDateTime = "";
        }

        String dccFlagValue = (dccFlag == null) ? "" : dccFlag;
        // A missing wcc is treated as "I", so a credit card then prints as an IC transaction.
        String wccValue = (wcc == null) ? "I" : wcc;
        // 영수증 DCC 문구
        String displayDccFlag = (!payType.equals("cashSave") && dccFlagValue.length() > 0)
                ? (dccFlagValue.equals("N") ? "매입사 제출요망" : "자동이체 전표") : "";

        // 결제소스 정의
        KovanPrintDefine.AUTH_TYPE tradeType = KovanPrintDefine.AUTH_TYPE.AUTH_CREDIT;
        KovanPrintDefine.WCC_TYPE wccRec = KovanPrintDefine.WCC_TYPE.IC;

        // There is no default case. An unlisted payType keeps AUTH_CREDIT with IC. authType "1" is
        // an approval; anything else is treated as a cancel.
        switch (payType) {
            case "simplePay":
            case "aliPay":
            case "zeroPay":
            case "MPM":
            case "kakaoPay":
            case "weChatPay":
                tradeType = authType.equals("1") ? KovanPrintDefine.AUTH_TYPE.AUTH_SIMPLEPAY : KovanPrintDefine.AUTH_TYPE.CANCEL_SIMPLEPAY;
                wccRec = KovanPrintDefine.WCC_TYPE.BACODE;  // bacode 용
                break;
            case "creditCard":
                if (wccValue.equals("I")) {
                    tradeType = authType.equals("1") ? KovanPrintDefine.AUTH_TYPE.AUTH_CREDIT : KovanPrintDefine.AUTH_TYPE.CANCEL_CREDIT;
                    wccRec = KovanPrintDefine.WCC_TYPE.IC;
                } else if (wccValue.equals("F")) {
                    tradeType = authType.equals("1") ? KovanPrintDefine.AUTH_TYPE.AUTH_CREDIT : KovanPrintDefine.AUTH_TYPE.CANCEL_CREDIT;
                    wccRec = KovanPrintDefine.WCC_TYPE.NFC;
                } else {
                    tradeType = authType.equals("1") ? KovanPrintDefine.AUTH_TYPE.AUTH_CREDIT_SWIP : KovanPrintDefine.AUTH_TYPE.CANCEL_CREDIT_SWIP;
                    wccRec = wccValue.equals("S") ? KovanPrintDefine.WCC_TYPE.SWIPE : KovanPrintDefine.WCC_TYPE.NONE;
                }

                break;
            case "cashSave":        // 현금처리...
                // Cash code "03" selects the cash-print trade type. Every other cash code uses the
                // plain cash type.
                if( installPeriod.equals("03") ) {
                    tradeType =  authType.equals("1") ? KovanPrintDefine.AUTH_TYPE.AUTH_CASH_PRINT : KovanPrintDefine.AUTH_TYPE.CANCEL_CASH_PRINT;
                } else {
                    tradeType = authType.equals("1") ? KovanPrintDefine.AUTH_TYPE.AUTH_CASH : KovanPrintDefine.AUTH_TYPE.CANCEL_CASH;
                }
                wccRec = wccValue.equals("S") ? KovanPrintDefine.WCC_TYPE.SWIPE :
                        wccValue.equals("K") ? KovanPrintDefine.WCC_TYPE.KEYIN : KovanPrintDefine.WCC_TYPE.NONE;
                break;
        }

        // 출력 폭 설정
        int lineWidth;
        // Only the inner-reader printer on a C1IT reader uses 48 columns. Everything else starts
        // at 42, and the PAX thermal path may override this below.
        if(printerTypeName.equals(Constants.PrinterType.INNER_READER) && readerTypeName.equals(Constants.ReaderType.C1IT)){
            lineWidth = 48;
        } else {
            lineWidth = 42;
        }

        KovanReceiptBuilder builder = new KovanReceiptBuilder();
                builder.setAuthType(tradeType)
                .setTid(storeTid)
                .setBizNo(businessNumber)
                .setBizName(ownAffiliate)
                .setOwnerName(ownBossName)
                .setBizTel(ownAffiliateTelNumber)
                .setBizAddr(ownAffiliateAddress)
                .setStoreNo(mbrCode)
                .setPurchase(purchaseName)
                .setIssuer(issuerName)
                .setInstall(displayInstall)   // 할부개월
                .setCardNo(cardNumber)
                .setAuthDt(convertAuthDateTime)
                .setAuthNo(authNumber)
                .setSerialNo(serialNumber)
                .setAmount(((!authType.equals("1")) && !amount.equals("0")) ? "-" + UtilManager.ConvertCurrencyFormat(amount) + "원" : UtilManager.ConvertCurrencyFormat(amount) + "원")
                .setTax(((!authType.equals("1")) && !taxAmount.equals("0")) ? "-" + UtilManager.ConvertCurrencyFormat(taxAmount) + "원" : UtilManager.ConvertCurrencyFormat(taxAmount) + "원")
                .setFee(((!authType.equals("1")) && !freeAmount.equals("0")) ? "-" + UtilManager.ConvertCurrencyFormat(freeAmount) + "원" : UtilManager.ConvertCurrencyFormat(freeAmount) + "원")
                .setsFee(((!authType.equals("1")) && !serviceAmount.equals("0")) ? "-" + UtilManager.ConvertCurrencyFormat(serviceAmount) + "원" : UtilManager.ConvertCurrencyFormat(serviceAmount) + "원")
                .setTotalAmount(((!authType.equals("1")) && !totalAmount.equals("0")) ? "-" + UtilManager.ConvertCurrencyFormat(totalAmount) + "원" : UtilManager.ConvertCurrencyFormat(totalAmount) + "원")
                .setPrintMsg1(messageInfo.trim())
                .setDccFlag(displayDccFlag)
                .setWccType(wccRec);

        // 4.Sign Data 처리
        // 서명이 있는 경우 Sign Image 를 읽어 설정
        boolean signDataYn = false;
        // The sign image is attached only when a signature was captured and the image file exists.
        // Any read or encode failure prints the receipt without a signature rather than aborting
        // it.
        if (base64SignData.length() > 0) {
            String sign_data = "";
            try {
                File signImageFile = new File(Constants.SignImagePath);
                if (signImageFile.exists()) {
                    byte[] targetArray = UtilManager.GetSignImageByteArray();
                    sign_data = Base64.encodeToString(targetArray, Base64.NO_WRAP);
                    signDataYn = true;
                }
            } catch (Exception e) {
                signDataYn = false;
            }
            if (signDataYn) {
                builder.setSignData(sign_data);   // Sign Data 처리를 위해 값 설정
            }
        }


        // 리더기 출력은 하나의 스레드에서 일괄적으로 출력시켜야 한다.
        if (printerTypeName.equals(Constants.PrinterType.INNER_READER)) {

            // 리더기 시리얼번호
            String readerSerialName = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_serial_name", "");
            String readerSerialNumber = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_serial_number", "");
            // 장비연결
            if( deviceManager.ConnectDevice(readerSerialName, readerSerialNumber) ) {
                receiptPrintRequestYn = true;
                requestProcessDialog = new RequestProcessDialog(this,"영수증 출력중입니다.");
                requestProcessDialog.show();
            } else {
                Toast.makeText(this, "영수증출력에 실패하였습니다.", Toast.LENGTH_SHORT).show();
                finish();
                overridePendingTransition(0,0);
                return;
            }

            ///////////////////////////////////////////////
            // 지정되어 있는 출력 부수를 확인한다.
            int mergeCount = 0;
            if (receiptCustomerYn.equals("1")) ++mergeCount;
            if (receiptStoreYn.equals("1")) ++mergeCount;
            if (receiptCardYn.equals("1")) ++mergeCount;

            // 서명이 없고 출력 부수가 1 이하인 경우 출력 데이터를 직접 병합한다.
            boolean mergeYn = false;
            if (signDataYn == true) {
                mergeYn = false;
            }  else {
                if (mergeCount > 1) {
                    mergeYn = false;
                } else {
                    mergeYn = true;
                }
            }

            if (mergeYn == true) {
                ////////////////////////////////////////////////
                // Package reader Android
                byte[] targetArray = null;
                byte[] targetArray1 = null;
                byte[] targetArray2 = null;
                byte[] totalData = null;

                // C1IT readers need their own renderer. Each enabled copy reuses the same builder,
                // with only the user type changed before build().
                if(readerTypeName.equals(Constants.ReaderType.C1IT)){
                    if (receiptCustomerYn.equals("1")) {
                        builder.setUserType(KovanPrintDefine.USER_TYPE.CUSTOMER);
                        targetArray = KovanPrintUtils.PrintReceiptByC1it(lineWidth, builder.build());
                    }

                    if (receiptStoreYn.equals("1")) {
                        builder.setUserType(KovanPrintDefine.USER_TYPE.STORE);
                        targetArray1 = KovanPrintUtils.PrintReceiptByC1it(lineWidth, builder.build());
                    }

                    if (receiptCardYn.equals("1")) {
                        builder.setUserType(KovanPrintDefine.USER_TYPE.CARD);
                        targetArray2 = KovanPrintUtils.PrintReceiptByC1it(lineWidth, builder.build());
                    }

                }
                else {
                    if (receiptCustomerYn.equals("1")) {
                        builder.setUserType(KovanPrintDefine.USER_TYPE.CUSTOMER);
                        targetArray = KovanPrintUtils.PrintReceipt(lineWidth, builder.build());
                    }

                    if (receiptStoreYn.equals("1")) {
                        builder.setUserType(KovanPrintDefine.USER_TYPE.STORE);
                        targetArray1 = KovanPrintUtils.PrintReceipt(lineWidth, builder.build());
                    }

                    if (receiptCardYn.equals("1")) {
                        builder.setUserType(KovanPrintDefine.USER_TYPE.CARD);
                        targetArray2 = KovanPrintUtils.PrintReceipt(lineWidth, builder.build());
                    }
                }

                // 배열 머징하기
                totalData = UtilManager.MergeArrays(targetArray, targetArray1, targetArray2);

                deviceManager.ReceiptPrint(totalData);
            } else {
                // Only the customer/store/card flags differ between copies. The device side prints
                // each requested copy from the one built receipt.
                deviceManager.ReceiptPrint(builder.build(), receiptCustomerYn.equals("1"), receiptStoreYn.equals("1"), receiptCardYn.equals("1"));
            }

        } else {
            // 출력용 데이터
            byte[] targetArray = null;
            byte[] targetArray1 = null;
            byte[] targetArray2 = null;
            byte[] totalData = null;

            // 감열 프린터 출력인 경우
            if (printType.equals(Constants.PrinterType.THERMAL_PRINTER.getCode())) {
                // On a PAX reader the thermal width comes from the paxupperprint_type setting: "1"
                // gives 32 columns and anything else gives 48. This replaces the 42/48 chosen
                // above.
                if(readerTypeName.equals(Constants.ReaderType.PAX)){
                    String m_print = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "paxupperprint_type", "");
                    if (m_print.equals("1")) {
                        lineWidth = 32;
                    } else {
                        lineWidth = 48;
                    }
                }

                if (receiptCustomerYn.equals("1")) {
                    builder.setUserType(KovanPrintDefine.USER_TYPE.CUSTOMER);
                    targetArray = KovanPrintUtils.PrintReceipt(lineWidth, builder.build());
                }

                if (receiptStoreYn.equals("1")) {
                    builder.setUserType(KovanPrintDefine.USER_TYPE.STORE);
                    targetArray1 = KovanPrintUtils.PrintReceipt(lineWidth, builder.build());
                }

                if (receiptCardYn.equals("1")) {
                    builder.setUserType(KovanPrintDefine.USER_TYPE.CARD);
                    targetArray2 = KovanPrintUtils.PrintReceipt(lineWidth, builder.build());
                }

                // 배열 머징하기
                totalData = UtilManager.MergeArrays(targetArray, targetArray1, targetArray2);

                // 디바이스 앱을 이용하여 출력함.
                try {
                    // Thermal output goes through a separate device app opened by URI. The merged
                    // bytes are sent Base64-encoded inside a JSON request. The result comes back
                    // through printLauncher.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("devicecontrol_app://deviceprintactivity"));
                    intent.putExtra("byActive", "OutSideBillPrinter");
                    JSONObject root = new JSONObject();
                    root.put("byDeviceIndex", "81");
                    String encodeSign = Base64.encodeToString(totalData, Base64.NO_WRAP);
                    root.put("byBill", encodeSign);
                    intent.putExtra("byRequest", root.toString());
                    printLauncher.launch(intent);
                } catch (Exception ex) {
                    // Reached when the intent cannot be built or launched, for example when no app
                    // handles the URI. The screen closes once the user confirms.
                    CommonDialog commonDialog = new CommonDialog(this,
                            "영수증 출력 실패\n디바이스APP이 설치되었는지 확인해주세요.", "error", "확인", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // activity finish
                            finish();
                            overridePendingTransition(0, 0);
                        }
                    });
                    commonDialog.show();
                }

            } else {

                // 캣단말기 출력
                if (receiptCustomerYn.equals("1")) {
                    builder.setUserType(KovanPrintDefine.USER_TYPE.CUSTOMER);
                    // CAT terminal output is always rendered at 48 columns, ignoring lineWidth.
                    targetArray = KovanPrintUtils.PrintReceipt(48, builder.build());
                }

                if (receiptStoreYn.equals("1")) {
                    builder.setUserType(KovanPrintDefine.USER_TYPE.STORE);
                    targetArray1 = KovanPrintUtils.PrintReceipt(48, builder.build());
                }

                if (receiptCardYn.equals("1")) {
                    builder.setUserType(KovanPrintDefine.USER_TYPE.CARD);
                    targetArray2 = KovanPrintUtils.PrintReceipt(48, builder.build());
                }

                // 배열 머징하기
                totalData = UtilManager.MergeArrays(targetArray, targetArray1, targetArray2);

                // 캣단말기로 출력처리
                catTerminalManager.printCat(totalData);
            }
        }
    }


    @Override
    protected void onDestroy() {
        if (deviceManager != null) {
            deviceManager.release();
            deviceManager.SetReaderRequestEventListener(null);
            deviceManager = null;
        }

        // Clears the request buffer before the activity goes away. deviceManager is released and
        // its listener detached first, so no reader callback arrives during teardown.
        if (requestData != null)  FTDriverUtil.Dmemset(requestData);
        try {
            System.gc();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0, 0); // 방금 닫힌 액티비티를 나타날때도 애니메이션 제거함.
    }


    /**
     * Track data must be longer than 42 bytes, or the card is reported as domestic. A "normal"
     * reader has the marker at index 10; other readers have it one byte later, at index 11.
     */
    boolean isOverseasUnionPay(byte[] track2, String readerType) {
        boolean overseasCardYn = false;

        if(track2.length > 42) {
            if(readerType.equals("normal")) {
                if(track2[10] == 'C') {
                    overseasCardYn = true;
                }
            } else {
                if(track2[11] == 'C') {
                    overseasCardYn = true;
                }
            }
        }
        return overseasCardYn;
    }

    /**
     * Returns an empty string when the track data is 42 bytes or shorter.
     */
    String getMaskedCardNumber(byte[] track2, String readerType) {
        int pos = 0, pos2 = 0;
        String result = "";
        if(track2.length > 42) {
            if(readerType.equals("normal")) {
                // The 18-byte window starts at 24 or 22 depending on this byte. For example,
                // "normal" with '2' reads bytes 24 through 41. Other readers shift every offset by
                // one.
                if(track2[8] == '2') {
                    pos = 24;
                    pos2 = pos + 18;
                } else {
                    pos = 22;
                    pos2 = pos + 18;
                }
            } else {	// normal 이외의 리더기는 카드번호 위치가 한 자리 뒤에 있음
                if(track2[9] == '2') {
                    pos = 25;
                    pos2 = pos + 18;
                } else {
                    pos = 23;
                    pos2 = pos + 18;
                }
            }

            for(int i=pos; i<pos2; i++) {
                result += (char)track2[i];
            }

            // Trailing padding inside the 18-byte field is removed, so shorter card numbers come
            // back shorter.
            result = result.trim();
        }

        return result;
    }


}
