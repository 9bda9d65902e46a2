package com.zallezo.appvpos.view.payment;

import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.widget.EditText;

import com.journeyapps.barcodescanner.ScanOptions;
import com.zallezo.appvpos.BaseActivity;
import com.zallezo.appvpos.common.BarcodeManager;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.device.CatTerminalManager;
import com.zallezo.appvpos.dialog.CommonDialog;
import com.zallezo.appvpos.dialog.SelectCatSimplePayTypeDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends BaseActivity {

    /************************************************************************************************************************************
     인텐트 파라미터
     ************************************************************************************************************************************/
    private String paymentType = "creditCard";          // 오버시즈 간편결제 : overseasSimplePay, 제로페이 : zeroPay, 간편결제: simplePay, 카카오페이 : kakaoPay, 코밴패이 : harexPay, 위챗페이 : weChatPay, 알리페이 : aliPay, 신용카드 : creditCard
    private String overSimplePayType = "1";             // [오버시즈 / 간편결제] 결제타입(1:위챗페이,2:알리페이,3:프롬프트페이,4:맥스미페이)
    private String tranType = "1";                      // 거래구분 : 1 승인, 그 외 취소
    private String installPeriod = "00";                // 할부기간
    private String vatUseYn = "1";                      // 부가세사용유무
    private String amountInnerVatYn = "1";              // 판매금액에 부가세 포함 유무
    private String vatValue = "10";                     // 부가세율
    private String transCode = "";                      // [단말기연동] 카드사 거래코드

    /************************************************************************************************************************************
     파라미터 변수
     ************************************************************************************************************************************/
    private CatTerminalManager catTerminalManager = null;
    private EditText amountEditText;
    private EditText taxFreeAmountEditText;
    private EditText serviceAmountEditText;
    private EditText vatAmountEditText;
    private EditText orgTranDateEditText;
    private EditText orgApprovalNoEditText;
    private Constants.HardwareType hardwareTypeEnum;

    /************************************************************************************************************************************
     바코드 처리
     ************************************************************************************************************************************/
    private void barcodeProcess(String barcodeString) {

        boolean passed = true;

        // 바코드 종류
        String kindStr = "";

        // 결제상품이 맞는지 여부
        if(paymentType.equals("overseasSimplePay") || paymentType.equals("weChatPay") || paymentType.equals("aliPay")) {
            // Overseas types skip barcode identification entirely. The kind comes only from
            // overSimplePayType. Types 3 and 4 have no barcode kind here, so they are rejected as
            // not payable.
            if(overSimplePayType.equals("1")) {
                kindStr = "weChat";
            } else if(overSimplePayType.equals("2")) {
                kindStr = "ali";
            } else {
                passed = false;
            }
        } else {
            // Barcodes of seven or more characters are classified by BarcodeManager. A null type
            // means the format is unrecognized.
            if(barcodeString.length() >= 7) {
                BarcodeManager.BarcodeType barcodeType = BarcodeManager.identifyBarcode(barcodeString);
                if (barcodeType == null) {
                    System.out.println("알 수 없는 바코드 형식입니다.");
                    passed = false;
                } else {
                    System.out.println("인식된 바코드 종류: " + barcodeType.getDescription());
                    kindStr = barcodeType.getDescription();
                }
            } else {
                // Inputs shorter than seven characters are accepted only as a zero-pay cancel. The
                // flag that allows this is written by goBarcodeReading just before the scanner
                // opens. It is "Y" only for a zero-pay cancel, so any other short input is
                // rejected.
                String barcode_cancel_yn = SharedPrefManager.getInstance(this).GetString("LastAuthInfo","barcode_zero_pay_cancel_yn", "N");
                if(barcode_cancel_yn.equals("Y")) {
                    kindStr = "zero";
                } else {
                    passed = false;
                }
            }
        }

        // 결제 가능한 바코드가 아닌경우
        if (!passed) {
            CommonDialog commonDialog = new CommonDialog(this, "결제 가능한 바코드가 아닙니다.", "error", "확인", null);
            commonDialog.show();
            return;
        }

        // 결제상품 분기처리
        if(hardwareTypeEnum.equals(Constants.HardwareType.CAT)) {

            // 결제상품 분기처리
            if(paymentType.equals("simplePay")) {
                // Each terminal transaction code pair is approve/cancel: X2/X3 app card, X4/X5
                // zero pay, X6/X7 kakao. transCode must be assigned before catSendTransaction,
                // which reads the field.
                if(kindStr.equals("app")) {
                    transCode = tranType.equals("1") ? "X2" : "X3";
                    catSendTransaction(barcodeString);
                } else if(kindStr.equals("zero")) {
                    // Zero pay accepts only lump-sum payment. Any installment period other than
                    // "00" stops the flow before anything is sent.
                    if(!installPeriod.equals("00")) {
                        new CommonDialog(this, "제로페이는 할부거래를 지원하지 않습니다.", "error", "확인", null).show();
                        return;
                    }
                    transCode = tranType.equals("1") ? "X4" : "X5";
                    catSendTransaction(barcodeString);
                } else if(kindStr.equals("kakao")) {
                    transCode = tranType.equals("1") ? "X6" : "X7";
                    catSendTransaction(barcodeString);
                } else if(kindStr.equals("emv_qr")) {
                    new CommonDialog(this, "단말기 연동으로 지원하지 않는 결제입니다.", "error", "확인", null).show();
                } else if(kindStr.equals("harex")) {
                    new CommonDialog(this, "단말기 연동으로 지원하지 않는 결제입니다.", "error", "확인", null).show();
                } else { // 결제 가능한 바코드가 아닌경우
                    new CommonDialog(this, "결제 가능한 바코드가 아닙니다.", "error", "확인", null).show();
                }
            } else if(paymentType.equals("zeroPay")) {
                if(kindStr.equals("zero")) {
                    transCode = tranType.equals("1") ? "X4" : "X5";
                    catSendTransaction(barcodeString);
                } else { // 결제 가능한 바코드가 아닌경우
                    new CommonDialog(this, "제로페이 바코드가 아닙니다.", "error", "확인", null).show();
                }
            } else if(paymentType.equals("kakaoPay")) {
                // transCode is set before the barcode kind is checked. A rejected barcode
                // therefore still leaves the kakao code in transCode, unlike the other branches.
                transCode = tranType.equals("1") ? "X6" : "X7";
                if(kindStr.equals("kakao")) {
                    catSendTransaction(barcodeString);
                } else {
                    new CommonDialog(this, "카카오페이 바코드가 아닙니다.", "error", "확인", null).show();
                }
            } else if(paymentType.equals("harexPay")) {
                new CommonDialog(this, "단말기 연동으로 지원하지 않는 결제입니다.", "error", "확인", null).show();
            }

        } else {

            // 결제상품 분기처리
            if(paymentType.equals("simplePay")) {
                switch (kindStr) {
                    case "emv_qr":
                        paymentEmvQrProcess(barcodeString);
                        break;
                    case "app":
                        paymentAppCardProcess(barcodeString);
                        break;
                    case "zero":
                        if(!installPeriod.equals("00")) {
                            new CommonDialog(this, "제로페이는 할부거래를 지원하지 않습니다.", "error", "확인", null).show();
                            return;
                        }
                        paymentZeroPayProcess(barcodeString);
                        break;
                    case "kakao":
                        paymentKakaoPayProcess(barcodeString);
                        break;
                    case "harex":
                        paymentHarexPayProcess(barcodeString);
                        break;
                    default: // 결제 가능한 바코드가 아닌경우
                        new CommonDialog(this, "결제 가능한 바코드가 아닙니다.", "error", "확인", null).show();
                        break;
                }
            } else if(paymentType.equals("zeroPay")) {
                if(kindStr.equals("zero")) {
                    paymentZeroPayProcess(barcodeString);
                } else { // 결제 가능한 바코드가 아닌경우
                    new CommonDialog(this, "제로페이 바코드가 아닙니다.", "error", "확인", null).show();
                }
            } else if(paymentType.equals("kakaoPay")) {
                if(kindStr.equals("kakao")) {
                    paymentKakaoPayProcess(barcodeString);
                } else {
                    new CommonDialog(this, "카카오페이 바코드가 아닙니다.", "error", "확인", null).show();
                }
            } else if(paymentType.equals("harexPay")) {
                if(kindStr.equals("harex")) {
                    paymentHarexPayProcess(barcodeString);
                } else {
                    new CommonDialog(this, "코밴페이 바코드가 아닙니다.", "error", "확인", null).show();
                }
            } else if(paymentType.equals("overseasSimplePay")) {
                switch (kindStr) {
                    case "weChat":
                        paymentWeChatPayProcess(barcodeString);
                        break;
                    case "ali":
                        paymentAliPayProcess(barcodeString);
                        break;
                    default: // 결제 가능한 바코드가 아닌경우
                        new CommonDialog(this, "결제 가능한 바코드가 아닙니다.", "error", "확인", null).show();
                        break;
                }
            } else if(paymentType.equals("weChatPay")) {
                if(kindStr.equals("weChat")) {
                    paymentWeChatPayProcess(barcodeString);
                } else {
                    new CommonDialog(this, "위챗페이 바코드가 아닙니다.", "error", "확인", null).show();
                }
            } else if(paymentType.equals("aliPay")) {
                if(kindStr.equals("ali")) {
                    paymentAliPayProcess(barcodeString);
                } else {
                    new CommonDialog(this, "알리페이 바코드가 아닙니다.", "error", "확인", null).show();
                }
            }

        }

    }

    /************************************************************************************************************************************
     해외간편 QR 결제 요청 타입 분기
     ************************************************************************************************************************************/
    private String getRequestMpmType() {

        String requestMpmType = "";

        if(paymentType.equals("overseasSimplePay") || paymentType.equals("weChatPay") || paymentType.equals("aliPay")) {
            if(overSimplePayType.equals("1")) {
                requestMpmType = "weChat";
            } else if(overSimplePayType.equals("2")) {
                requestMpmType = "ali";
            } else if(overSimplePayType.equals("3")) {
                requestMpmType = "prompt";
            } else if(overSimplePayType.equals("4")) {
                requestMpmType = "maxme";
            }
        } else {
            if(paymentType.equals("simplePay")) {
                requestMpmType = "simple";
            } else if(paymentType.equals("zeroPay")) {
                requestMpmType = "zero";
            } else if(paymentType.equals("kakaoPay")) {
                requestMpmType = "kakao";
            } else if(paymentType.equals("harexPay")) {
                requestMpmType = "harex";
            }
        }

        // Only PromptPay ("T") and MaxMe ("X") carry a request code. Every other type, and any
        // unmatched type, yields an empty string.
        switch(requestMpmType) {
            case "simple":
            case "weChat":
            case "ali":
                return "";
            case "prompt":
                return "T";
            case "maxme":
                return "X";
            case "zero":
                return "";
            case "kakao":
                return "";
            case "harex":
                return "";
        }

        return "";

    }

    /************************************************************************************************************************************
     바코드 입력
     ************************************************************************************************************************************/
    private void goBarcodeReading() {

        // If the stored scanner type matches no constant, a null result here would make the equals
        // call throw. That depends on what getByCode returns.
        Constants.ScannerType scannerTypeEnums = Constants.ScannerType.getByCode(SharedPrefManager.getInstance(this).GetString("ConfigInfo","barcode_type", ""));

        if(scannerTypeEnums.equals(Constants.ScannerType.INNER_READER)) { // 내장로더기

            // 금액 읽기
            long amount = 0;
            // Empty or non-numeric fields count as 0 rather than raising an error.
            try {amount = Long.parseLong(amountEditText.getText().toString());} catch (Exception e) {}

            // 비과세 금액
            long noTaxAmount = 0;
            try {noTaxAmount = Long.parseLong(taxFreeAmountEditText.getText().toString());} catch (Exception e) {}

            // 봉사료
            long serviceFeeAmount = 0;
            try {serviceFeeAmount = Long.parseLong(serviceAmountEditText.getText().toString());} catch (Exception e) {}

            // 부가세
            long vatAmount = 0;
            try {vatAmount = Long.parseLong(vatAmountEditText.getText().toString());} catch (Exception e) {}

            // 부가세 사용이면서 판매금액에 부가세 포함인 경우 실제 부가세 계산
            if(vatUseYn.equals("1") && amountInnerVatYn.equals("1")) {
                if(amount > 0) {
                    // Same VAT-inclusive extraction as in catSendTransaction. Example: 5500 at
                    // rate "10" gives 5500 - 5000 = 500. The float division can lose precision on
                    // large amounts before rounding.
                    vatAmount = amount - Math.round(((float)amount / ((Float.parseFloat(vatValue) / 100.0f) + 1.0f)));
                }
            }

            // 전체금액
            long totalAmount = amount + noTaxAmount + serviceFeeAmount;

            // 부가세 사용이면서 판매금액에 부가세 포함이 아닌경우 -> 총금액에 부가세 포함
            if(vatUseYn.equals("1") && !amountInnerVatYn.equals("1")) {
                // When VAT is charged on top of the sale amount, the VAT field value is added to
                // the total. Example: amount 10000 with VAT 1000 gives a total of 11000.
                totalAmount += vatAmount;
            }

            // 거래구분
            String pTranType = "";
            boolean isZeroPayBarcodeCancel = false;
            if(paymentType.equals("simplePay")) {
                // Barcode-input transaction codes, approve/cancel: simplePay 10/11, zeroPay Z0/Z1,
                // kakaoPay B0/B1, overseas BA/BB. harexPay and creditCard leave this empty.
                pTranType = tranType.equals("1") ? "10" : "11";
            } else if(paymentType.equals("zeroPay")) {
                pTranType = tranType.equals("1") ? "Z0" : "Z1";
                if(!tranType.equals("1")) {
                    isZeroPayBarcodeCancel = true;
                }
            } else if(paymentType.equals("kakaoPay")) {
                pTranType = tranType.equals("1") ? "B0" : "B1";
            } else if(paymentType.equals("overseasSimplePay") || paymentType.equals("weChatPay") || paymentType.equals("aliPay")) {
                pTranType = tranType.equals("1") ? "BA" : "BB";
            }
            // The flag must be stored before the scanner launches, because barcodeProcess reads it
            // back when the result arrives. Otherwise a short zero-pay cancel code would be judged
            // against the previous transaction's value.
            SharedPrefManager.getInstance(this).SetString("LastAuthInfo", "barcode_zero_pay_cancel_yn", isZeroPayBarcodeCancel ? "Y" : "N");

            // 내장로더기 모드
            Intent intent = new Intent(this, BarcodeInputActivity.class);
            intent.putExtra("transCode", pTranType);
            intent.putExtra("totalAmount", totalAmount);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            barcodeLauncher.launch(intent);

        } else if(scannerTypeEnums.equals(Constants.ScannerType.DEVICE_SELF)) {
            boolean isZeroPayBarcodeCancel = false;
            if(paymentType.equals("zeroPay") && !tranType.equals("1")) { // 제로페이 취소인 경우 표시
                isZeroPayBarcodeCancel = true;
            }
            // Devices with no camera, or whose camera list cannot be read, fall back to the manual
            // input screen instead of the camera scanner.
            if (getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY)) {
                int numberOfCameras = 0;
                try {
                    CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                    numberOfCameras = cameraManager.getCameraIdList().length;
                } catch (Exception e) {}
                if (numberOfCameras > 0) {
                    // Each launch path writes the flag itself, so the stored value always matches
                    // the current transaction, whichever input screen opens.
                    SharedPrefManager.getInstance(this).SetString("LastAuthInfo", "barcode_zero_pay_cancel_yn", isZeroPayBarcodeCancel ? "Y" : "N");
                    // 스캐너 옵션을 설정
                    ScanOptions options = new ScanOptions();
                    options.setOrientationLocked(false);  // 방향 고정 해제
                    options.setBeepEnabled(false);
                    options.setCaptureActivity(BarcodeInputActivity.class); // 다른 액티비티 지정
                    // 바코드 스캔 시작
                    barcodeReadingLauncher.launch(options);
                } else {
                    SharedPrefManager.getInstance(this).SetString("LastAuthInfo", "barcode_zero_pay_cancel_yn", isZeroPayBarcodeCancel ? "Y" : "N");
                    Intent intent = new Intent(this, BarcodeInputActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    barcodeLauncher.launch(intent);
                }
            } else {
                SharedPrefManager.getInstance(this).SetString("LastAuthInfo", "barcode_zero_pay_cancel_yn", isZeroPayBarcodeCancel ? "Y" : "N");
                Intent intent = new Intent(this, BarcodeInputActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                barcodeLauncher.launch(intent);
            }
        } else if(scannerTypeEnums.equals(Constants.ScannerType.CAT)) {
            if(paymentType.equals("simplePay")) {
                // The terminal reads the barcode itself, so the user picks the method and an empty
                // identification number is sent. A payMethod outside app, zero and kakao leaves
                // transCode at its previous value.
                SelectCatSimplePayTypeDialog simplePayTypeDialog = new SelectCatSimplePayTypeDialog(this, payMethod -> {
                    switch (payMethod) {
                        case "app":
                            transCode = tranType.equals("1") ? "X2" : "X3";
                            break;
                        case "zero":
                            transCode = tranType.equals("1") ? "X4" : "X5";
                            break;
                        case "kakao":
                            transCode = tranType.equals("1") ? "X6" : "X7";
                            break;
                    }
                    // 결제방법 선택 완료, 거래진행 처리
                    catSendTransaction("");
                }, null);
                simplePayTypeDialog.show();
            } else if(paymentType.equals("zeroPay")) {
                transCode = tranType.equals("1") ? "X4" : "X5";
                catSendTransaction("");
            } else if(paymentType.equals("kakaoPay")) {
                transCode = tranType.equals("1") ? "X6" : "X7";
                catSendTransaction("");
            } else {
                new CommonDialog(this, "단말기 연동으로 지원하지 않는 결제입니다.", "error", "확인", null).show();
            }
        }

    }

    /************************************************************************************************************************************
     캣 거래 처리
     ************************************************************************************************************************************/
    private void catSendTransaction(String id) {

        // 금액 읽기
        long amount = 0;
        try {amount = Long.parseLong(amountEditText.getText().toString());} catch (Exception e) {}

        // 비과세 금액
        long noTaxAmount = 0;
        try {noTaxAmount = Long.parseLong(taxFreeAmountEditText.getText().toString());} catch (Exception e) {}

        // 봉사료
        long serviceFeeAmount = 0;
        try {serviceFeeAmount = Long.parseLong(serviceAmountEditText.getText().toString());} catch (Exception e) {}

        // 부가세
        long vatAmount = 0;
        try {vatAmount = Long.parseLong(vatAmountEditText.getText().toString());} catch (Exception e) {}

        // 부가세 사용이면서 판매금액에 부가세 포함인 경우 실제 부가세 계산
        if(vatUseYn.equals("1") && amountInnerVatYn.equals("1")) {
            if(amount > 0) {
                // Extracts the VAT already contained in an inclusive amount: amount minus
                // amount/(1+rate/100), rounded. Example: 11000 at rate "10" gives 11000 -
                // round(10000.0) = 1000. The value typed into the VAT field is discarded in this
                // case. A non-numeric vatValue throws NumberFormatException here, which is not
                // caught.
                vatAmount = amount - Math.round(((float)amount / ((Float.parseFloat(vatValue) / 100.0f) + 1.0f)));
            }
        }

        // 전체금액
        long totalAmount = amount + noTaxAmount + serviceFeeAmount;

        // 부가세 사용이면서 판매금액에 부가세 포함이 아닌경우 -> 총금액에 부가세 포함
        if(vatUseYn.equals("1") && !amountInnerVatYn.equals("1")) {
            totalAmount += vatAmount;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("paymentType", paymentType); // simplePay, zeroPay, kakaoPay
            jsonObject.put("tranType", tranType); // 1 승인, 그 외 취소
            jsonObject.put("TranCode", transCode);
            jsonObject.put("Halbu", installPeriod);
            // Amount is the net supply value: the total minus VAT, service fee and tax-free part,
            // zero-padded to nine digits. Example: inclusive amount 11000 at 10% gives VAT 1000,
            // total 11000, so Amount is "000010000". A negative result would still be formatted
            // with a leading minus sign.
            jsonObject.put("Amount", String.format("%09d", totalAmount - vatAmount - serviceFeeAmount - noTaxAmount));
            jsonObject.put("Tax", String.format("%09d", vatAmount));
            // The original date and approval number are sent only for cancels, meaning any
            // tranType other than "1". Approvals send empty strings.
            jsonObject.put("OrgTranDate", tranType.equals("1") ? "" : orgTranDateEditText.getText().toString());
            jsonObject.put("OrgApprovalNum", tranType.equals("1") ? "" : orgApprovalNoEditText.getText().toString());
            jsonObject.put("IdentificationNum", id);
            jsonObject.put("TaxSetting", "NYN");
            jsonObject.put("ServiceFee", String.format("%09d", serviceFeeAmount));
            jsonObject.put("NonTax", String.format("%09d", noTaxAmount));
            jsonObject.put("ReceiptYN", "N");
            jsonObject.put("SignDataYN", "Y");
            // TotalAmount is sent as a number, while the component amounts are nine-digit strings.
            jsonObject.put("TotalAmount", totalAmount);
        } catch (JSONException e) {
            // put only throws for non-finite numbers or a null key, so it is not expected here. If
            // it does, it is rethrown unchecked.
            throw new RuntimeException(e);
        }

        // catTerminalManager must be initialized before any terminal path runs, or this call fails
        // with a NullPointerException.
        catTerminalManager.sendTransactionCat(jsonObject);


    }
}
