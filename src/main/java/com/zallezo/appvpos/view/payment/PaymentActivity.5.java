package com.zallezo.appvpos.view.payment;
import android.content.DialogInterface;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import com.zallezo.appvpos.BaseActivity;
import com.zallezo.appvpos.common.AppLogManager;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.LogcatManager;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.common.UtilManager;
import com.zallezo.appvpos.device.CatTerminalManager;
import com.zallezo.appvpos.device.DeviceManager;
import com.zallezo.appvpos.dialog.ApprovalFailDialog;
import com.zallezo.appvpos.dialog.ApprovalProcessDialog;
import com.zallezo.appvpos.dialog.ApprovalSuccessDialog;
import com.zallezo.appvpos.dialog.CommonDialog;
import com.zallezo.appvpos.dialog.PaymentProcessDialog;
import com.zallezo.appvpos.listener.CatEventListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.json.JSONObject;

/*
 * 결제 처리 액티비티
 */
public class PaymentActivity extends BaseActivity {

    private TextView totalAmountTextView; //결제할 총금액
    private EditText amountEditText; //과세금액 텍스트입력
    private EditText taxFreeAmountEditText; //비과세금액 텍스트입력
    private EditText vatAmountEditText; //부가세금액 텍스트입력
    private EditText serviceAmountEditText; //봉사료금액 텍스트입력
    private EditText orgTranDateEditText; //원거래 승인년월일 텍스트입력
    private EditText orgApprovalNoEditText; //원거래 승인번호 텍스트입력

    private String paymentType = "creditCard"; //결제타입
    private String overSimplePayType = "1"; //해외간편결제 타입
    private String tranType = "1"; //거래구분(1:승인,2:취소)
    private String installPeriod = "00"; //할부개월(00:일시불)
    private Constants.HardwareType hardwareTypeEnum;
    private String printType; //출력타입
    private String base64SignData = ""; //서명이미지 Base64 데이터
    private byte[] requestData = null;

    private ApprovalProcessDialog approvalProcessDialog; //승인/취소 처리 진행 중 표시되는 Dialog
    private PaymentProcessDialog paymentProcessDialog; //결제 요청 진행시 표시되는 Dialog

    private String vatUseYn = "1"; //부가세사용여부
    private String amountInnerVatYn = "1"; //금액내부부가세여부
    private String vatValue = "10"; //부가세율

    private String installmentAmount = "50000"; //할부가능 최소금액

    private String transCode = ""; //전문 거래구분 코드

    private List<JSONObject> tranTypeArray = new ArrayList<>();

    private DeviceManager deviceManager = null;
    private CatTerminalManager catTerminalManager = null;
    

    /*
     * CAT 단말기 초기화
     */
    private void initCatDevice() {
        //출력타입
        printType = SharedPrefManager.getInstance(PaymentActivity.this).GetString("ConfigInfo", "printer_type", "2");

        String catIp = SharedPrefManager.getInstance(PaymentActivity.this).GetString("ConfigInfo", "cat_ip", "");
        // The port is stored as a string and parsed here, so a stored value that is not numeric
        // stops CAT setup at this line.
        int catPort = Integer.parseInt(SharedPrefManager.getInstance(PaymentActivity.this).GetString("ConfigInfo", "cat_port", ""));
        catTerminalManager = new CatTerminalManager(PaymentActivity.this, catIp, catPort);

        catTerminalManager.setCatRequestEventListener(new CatEventListener() {
            @Override
            public void OnError(String errMsg, String errCode) {
                // Any terminal error closes both progress dialogs before the error is shown, so no
                // spinner is left over the message.
                if (paymentProcessDialog != null) {
                    if (paymentProcessDialog.isShowing()) {
                        paymentProcessDialog.dismiss();
                    }
                    paymentProcessDialog = null;
                }

                if (approvalProcessDialog != null) {
                    if (approvalProcessDialog.isShowing()) {
                        approvalProcessDialog.dismiss();
                    }
                    approvalProcessDialog = null;
                }

                CommonDialog commonDialog = new CommonDialog(PaymentActivity.this, errMsg, "error", "확인", null);
                commonDialog.show();
            }

            @Override
            public void OnProgressChanged(String status) {
                // The terminal reports progress as "1" while it waits for card, barcode or
                // signature input, as "2" while approval or cancel is processing, and as "3" when
                // processing ends. Any other status is ignored.
                switch (status) {
                    case "1":
                        // Each step closes and drops the previous dialog before creating a new
                        // one, so only one progress dialog is ever on screen.
                        if (paymentProcessDialog != null) {
                            if (paymentProcessDialog.isShowing()) {
                                paymentProcessDialog.dismiss();
                            }
                            paymentProcessDialog = null;
                        }

                        paymentProcessDialog = new PaymentProcessDialog(PaymentActivity.this, "", totalAmountTextView.getText().toString() + "원", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Pressing cancel on the waiting dialog asks the CAT terminal to
                                // abort. The result then comes back through OnError or
                                // OnApprovalResult.
                                catTerminalManager.sendCancelCat();
                            }
                        });

                        if (paymentType.equals("creditCard")) {
                            paymentProcessDialog.setCatCard();
                        } else {
                            // For non-card payments, barcode_type "3" makes the terminal take
                            // manual input. Otherwise the signature prompt appears only when the
                            // total is above 50000, and the total's commas are stripped before
                            // parsing.
                            if (SharedPrefManager.getInstance(PaymentActivity.this).GetString("ConfigInfo", "barcode_type", "").equals("3")) {
                                paymentProcessDialog.setCatInput();
                            } else {
                                if (Integer.parseInt(totalAmountTextView.getText().toString().replace(",", "")) > 50000) {
                                    paymentProcessDialog.setCatSign();
                                }
                            }
                        }
                        paymentProcessDialog.show();
                        break;
                    case "2":
                        if (paymentProcessDialog != null) {
                            if (paymentProcessDialog.isShowing()) {
                                paymentProcessDialog.dismiss();
                            }
                            paymentProcessDialog = null;
                        }

                        if (approvalProcessDialog != null) {
                            if (approvalProcessDialog.isShowing()) {
                                approvalProcessDialog.dismiss();
                            }
                            approvalProcessDialog = null;
                        }

                        // The message reads as approval when tranType is "1" and as cancel for any
                        // other value.
                        approvalProcessDialog = new ApprovalProcessDialog(PaymentActivity.this, (tranType.equals("1") ? "승인" : "취소") + " 처리 진행 중입니다.", totalAmountTextView.getText().toString() + "원");
                        approvalProcessDialog.show();
                        break;
                    case "3":
                        if (approvalProcessDialog != null) {
                            if (approvalProcessDialog.isShowing()) {
                                approvalProcessDialog.dismiss();
                            }
                            approvalProcessDialog = null;
                        }
                        break;
                }
            }

            @Override
            public void OnApprovalResult(JSONObject requestData, String resultCode, String cardBinNum, String creditMbrCode, String respServerTime, String Halbu, String approvalAmount, String approvalNo, String issuerCode, String issuerName, String purchaseCode, String purchaseName, String resultMsg, String printMsg, String vanCode, String paymentCd, String pointApprovalNo, String couponMsg, String receiptNo, String dccFlag, String wcc) {
                if (approvalProcessDialog != null) {
                    if (approvalProcessDialog.isShowing()) {
                        approvalProcessDialog.dismiss();
                    }
                    approvalProcessDialog = null;
                }

                // Signature data is null when the terminal captured no signature. In that case
                // base64SignData keeps its previous value and no bitmap is saved. An empty array
                // clears it to "".
                byte[] signData = catTerminalManager.getSignData();
                if (signData != null) {
                    if (signData.length > 0) {
                        base64SignData = Base64.encodeToString(signData, Base64.NO_WRAP);
                    } else {
                        base64SignData = "";
                    }

                    // A failure to save the signature bitmap is only logged, so it never blocks
                    // the result dialogs that follow.
                    try {
                        UtilManager.saveBitmapFile(PaymentActivity.this, catTerminalManager.getSignBitmap());
                    } catch (Exception e) {
                        AppLogManager.LogWrite(PaymentActivity.this, getClass().getSimpleName(), "[SignDialog] onClick saveBitmapFile Exception" + e.getMessage());
                        LogcatManager.ShowLogcat(3, "[SignDialog] onClick saveBitmapFile Exception" + e.getMessage());
                    }
                }

                //캣방식은 성공시 성공화면을 보여주고 프린트함
                if (resultCode.equals("0000")) {
                    // Only result code "0000" counts as success. Every other code, including
                    // empty, goes to the failure dialog, and no print follows.
                    ApprovalSuccessDialog approvalSuccessDialog = new ApprovalSuccessDialog(PaymentActivity.this, tranType);
                    approvalSuccessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Printing starts only after the success dialog closes. The amounts
                            // and installment come from the request JSON, not from the approval
                            // response. NonTax goes through Long.parseLong so leading zeros are
                            // dropped, for example "00000500" prints as "500".
                            printProcess(requestData.optString("tranType"), requestData.optString("paymentType"), receiptNo, requestData.optString("Halbu"), cardBinNum
                                    , creditMbrCode, respServerTime, requestData.optString("Amount"), requestData.optString("Tax"), requestData.optString("ServiceFee")
                                    , "" + Long.parseLong(requestData.optString("NonTax")), requestData.optString("TotalAmount"), approvalNo, purchaseName, issuerName, printMsg
                                    , dccFlag, wcc, "", "", "");
                        }
                    });
                    approvalSuccessDialog.show();
                } else {
                    ApprovalFailDialog approvalFailDialog = new ApprovalFailDialog(PaymentActivity.this, tranType, resultCode, resultMsg);
                    approvalFailDialog.show();
                }
            }

            @Override
            public void OnInfoResult(String resultCode, String businessNumber, String serialNumber, String captureChk, String chipChk, String keyInChk, String fallbackChk, String sdkVersion) {

            }

            @Override
            public void OnPrintResult(String resultCode) {
                if (!resultCode.equals("0")) {
                    Toast.makeText(PaymentActivity.this, "영수증출력에 실패하였습니다." + resultCode, Toast.LENGTH_SHORT).show();
                }

                // The activity closes after every print callback, even when printing failed. A
                // failed print shows only a toast with its result code.
                finish();
                overridePendingTransition(0, 0);
            }
        });
    }

    /*
        *거래정보 체크
    */
    private boolean checkData() {
        long totalAmount = 0;
        try {
            // An unparsable total leaves 0 and is rejected as "no amount entered".
            totalAmount = Long.parseLong(totalAmountTextView.getText().toString().replace(",", ""));
        } catch (Exception e) {

        }

        if (totalAmount == 0) {
            CommonDialog commonDialog = new CommonDialog(PaymentActivity.this, "결제할 금액을 입력해주세요.", "error", "확인", null);
            commonDialog.show();
            return false;
        }

        //할부결제시 할부가능 최소금액 체크
        if (!paymentType.equals("cashSave") && !installPeriod.equals("00") && Integer.parseInt(installPeriod) <= 36) {
            long installmentAmountInt = Long.parseLong(installmentAmount);
            if (totalAmount < installmentAmountInt) {
                CommonDialog commonDialog = new CommonDialog(PaymentActivity.this, "할부가능 최소금액은 " + UtilManager.ConvertCurrencyFormat(String.valueOf(installmentAmountInt)) + "원입니다.", "error", "확인", null);
                commonDialog.show();
                return false;
            }
        }

        //취소시 원거래 체크(현금영수증 제외)
        if (!paymentType.equals("cashSave") && tranType.equals("2")) {
            //원거래 승인일자 체크
            if (orgTranDateEditText.getText().toString().length() != 6) {
                CommonDialog commonDialog = new CommonDialog(PaymentActivity.this, "원거래 승인일자 6자리를 입력해주세요.", "error", "확인", null);
                commonDialog.show();
                return false;
            }

            //원거래 승인번호 체크
            if (orgApprovalNoEditText.getText().toString().length() == 0) {
                CommonDialog commonDialog = new CommonDialog(PaymentActivity.this, "원거래 승인번호를 입력해주세요.", "error", "확인", null);
                commonDialog.show();
                return false;
            }
        }

        // This passes as long as either reader manager exists. The payment paths below assume the
        // one they use is set.
        if (deviceManager == null && catTerminalManager == null) {
            CommonDialog commonDialog = new CommonDialog(PaymentActivity.this, "미구현 리더기입니다.\n환경설정 > 장치설정 메뉴에서 리더기를 변경해주세요.", "error", "확인", null);
            commonDialog.show();
            return false;
        }

        return true;
    }

    /*
     * 결제처리
     */
    private void paymentProcess() {
        if (checkData()) {
            if (paymentType.equals("creditCard")) {
                AppLogManager.LogWrite(PaymentActivity.this, "PaymentActivity", "VPOS 앱 결제 - 카드" + getArraySelectedName(tranTypeArray, tranType, ""));
                paymentCreditCardProcess();
            } else if (paymentType.equals("simplePay") || paymentType.equals("zeroPay") || paymentType.equals("kakaoPay") || paymentType.equals("harexPay") || paymentType.equals("weChatPay") || paymentType.equals("aliPay")) {
                AppLogManager.LogWrite(PaymentActivity.this, "PaymentActivity", "VPOS 앱 결제 -" + paymentType + getArraySelectedName(tranTypeArray, tranType, ""));
                goBarcodeReading();
            } else if (paymentType.equals("cashSave")) {
                AppLogManager.LogWrite(PaymentActivity.this, "PaymentActivity", "VPOS 앱 결제 - 현금영수증" + getArraySelectedName(tranTypeArray, tranType, ""));
                paymentCashSaveProcess();
            } else if (paymentType.equals("overseasSimplePay")) {
                // An overseas simple-pay cancel of type 3 or 4 creates an MPM QR instead of
                // scanning a barcode. All other overseas cases read a barcode.
                if (tranType.equals("2") && overSimplePayType.equals("3")) {
                    mpmQrCreateProcess(getRequestMpmType());
                } else if (tranType.equals("2") && overSimplePayType.equals("4")) {
                    mpmQrCreateProcess(getRequestMpmType());
                } else {
                    goBarcodeReading();
                }
            }
        }
    }

    /*
     카드결제요청처리
     detail : 카드 IC리딩시작
     */
    private void paymentCreditCardProcess() {
        // CAT terminals take the transaction code only, X0 for approval and X1 for cancel. The
        // terminal reads the card and computes the amounts itself, so none of the amount fields
        // below are built on this path.
        if (hardwareTypeEnum.equals(Constants.HardwareType.CAT)) {
            transCode = tranType.equals("1") ? "X0" : "X1";
            catSendTransaction("");
        } else {
            //카드리더기 시리얼 이름/번호
            String readerSerialName = SharedPrefManager.getInstance(PaymentActivity.this).GetString("ConfigInfo", "reader_serial_name", "");
            String readerSerialNumber = SharedPrefManager.getInstance(PaymentActivity.this).GetString("ConfigInfo", "reader_serial_number", "");

            //카드리더기 연결
            if (deviceManager.ConnectDevice(readerSerialName, readerSerialNumber)) {
                long amount = 0; //과세금액 텍스트 입력값
                try {
                    amount = Long.parseLong(amountEditText.getText().toString());
                } catch (Exception e) {

                }

                long taxFreeAmount = 0; //비과세금액 텍스트 입력값
                try {
                    taxFreeAmount = Long.parseLong(taxFreeAmountEditText.getText().toString());
                } catch (Exception e) {

                }

                long serviceAmount = 0; //봉사료금액 텍스트 입력값
                try {
                    serviceAmount = Long.parseLong(serviceAmountEditText.getText().toString());
                } catch (Exception e) {

                }

                long vatAmount = 0; //부가세금액 텍스트 입력값
                try {
                    vatAmount = Long.parseLong(vatAmountEditText.getText().toString());
                } catch (Exception e) {

                }

                if (vatUseYn.equals("1") && amountInnerVatYn.equals("1") && amount > 0) { //부가세사용, 금액내부부가세
                    // When VAT is inside the taxable amount, the VAT is split back out of it. With
                    // amount 11000 and vatValue "10", 11000 / 1.10 rounds to 10000, so vatAmount
                    // becomes 1000. This overwrites whatever was typed in the VAT field, and it is
                    // skipped when amount is 0.
                    vatAmount = amount - Math.round(amount / (Float.parseFloat(vatValue) / 100 + 1.0f));
                }

                // VAT is added to the total only when it sits outside the amount. With inner VAT
                // it is already counted in amount. Example with inner VAT: 11000 taxable, 0
                // tax-free and 0 service gives a total of 11000.
                long totalAmount = amount + taxFreeAmount + serviceAmount + (vatUseYn.equals("1") && !amountInnerVatYn.equals("1") ? vatAmount : 0);

                // IC card requests use S0 for approval and S1 for cancel.
                transCode = tranType.equals("1") ? "S0" : "S1";

                JSONObject jsonObject = new JSONObject();
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    Date date = Calendar.getInstance().getTime();

                    //IC카드 전문승인요청 데이터 설정
                    jsonObject.put("paymentType", paymentType); //결제타입
                    jsonObject.put("tranType", tranType); //거래구분(1:승인,2:취소)
                    jsonObject.put("tid", SharedPrefManager.getInstance(PaymentActivity.this).GetString("StoreInfo", "store_tid", "")); //단말기TID
                    jsonObject.put("businessNumber", SharedPrefManager.getInstance(PaymentActivity.this).GetString("StoreInfo", "store_business_number", "")); //사업자번호
                    jsonObject.put("transCode", transCode); //거래구분(S0:승인,S1:취소)
                    jsonObject.put("amount", amount); //과세금액
                    // This works out to taxable plus tax-free, minus VAT in both VAT modes. For
                    // the 11000 inner-VAT example it is 10000.
                    jsonObject.put("orgAmount", totalAmount - vatAmount - serviceAmount); //원거래금액(과세+면세)
                    jsonObject.put("vatAmount", vatAmount); //부가세금액
                    jsonObject.put("serviceAmount", serviceAmount); //봉사료금액
                    // The tax-free amount goes out as an 8-digit zero-padded string, so 500
                    // becomes "00000500". The other amounts stay numeric.
                    jsonObject.put("taxFreeAmount", String.format("%08d", taxFreeAmount)); //비과세금액
                    jsonObject.put("totalAmount", totalAmount); //총금액
                    // The original approval number and date are sent only for cancels. Approvals
                    // send empty strings.
                    jsonObject.put("orgApprovalNo", tranType.equals("1") ? "" : orgApprovalNoEditText.getText().toString()); //원승인번호
                    jsonObject.put("orgTranDate", tranType.equals("1") ? "" : orgTranDateEditText.getText().toString()); //원승인일자
                    jsonObject.put("installPeriod", installPeriod); //할부개월
                    // Characters 8 to 13 of yyyyMMddHHmmss are HHmmss, so a request at 13:45:07
                    // gets serial "134507". Two requests within the same second get the same
                    // serial.
                    jsonObject.put("tranSerial", sdf.format(date).substring(8, 14));//거래일련번호
                    jsonObject.put("seumGbun", "  ");//세움터구분
                    jsonObject.put("multiUse", SharedPrefManager.getInstance(PaymentActivity.this).GetString("StoreInfo", "store_multi_use", ""));
                    jsonObject.put("requestDateTime", sdf.format(date));
                } catch (Exception e) {

                }

                // Any earlier progress dialog is closed first so the IC prompt never stacks on top
                // of another dialog.
                if (paymentProcessDialog != null) {
                    if (paymentProcessDialog.isShowing()) {
                        paymentProcessDialog.dismiss();
                    }
                    paymentProcessDialog = null;
                }

                paymentProcessDialog = new PaymentProcessDialog(PaymentActivity.this, "신용카드를 그림과 같이 IC카드 리더기에 끝까지 꽂아주세요.", totalAmountTextView.getText().toString() + "원", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deviceManager.RequestCancel();
                    }
                });
                // The dialog is shown before the transaction is sent, so its cancel button already
                // works while the reader is waiting.
                paymentProcessDialog.show();

                deviceManager.SendTransaction(jsonObject);
            } else {
                CommonDialog commonDialog = new CommonDialog(PaymentActivity.this, "리더기 연결에 실패하였습니다.\n리더기 연결을 확인해주세요.", "error", "확인", null);
                commonDialog.show();
            }
        }
    }

    /*
     앱카드(바코드 또는 앱카드번호로 받아 처리) 결제요청처리
     */
    private void paymentAppCardProcess(String cardNumber) {
        long amount = 0; //과세금액 텍스트 입력값
        try {
            amount = Long.parseLong(amountEditText.getText().toString());
        } catch (Exception e) {

        }

        long taxFreeAmount = 0; //비과세금액 텍스트 입력값
        try {
            taxFreeAmount = Long.parseLong(taxFreeAmountEditText.getText().toString());
        } catch (Exception e) {

        }

        long serviceAmount = 0; //봉사료금액 텍스트 입력값
        try {
            serviceAmount = Long.parseLong(serviceAmountEditText.getText().toString());
        } catch (Exception e) {

        }

        long vatAmount = 0; //부가세금액 텍스트 입력값
        try {
            vatAmount = Long.parseLong(vatAmountEditText.getText().toString());
        } catch (Exception e) {

        }

        if (vatUseYn.equals("1") && amountInnerVatYn.equals("1") && amount > 0) { //부가세사용, 금액내부부가세
            vatAmount = amount - Math.round(amount / (Float.parseFloat(vatValue) / 100 + 1.0f));
        }

        long totalAmount = amount + taxFreeAmount + serviceAmount + (vatUseYn.equals("1") && !amountInnerVatYn.equals("1") ? vatAmount : 0);

        // The app-card path uses 10/11 by default. It is replaced with B0/B1 below when the input
        // is not a pure digit string.
        transCode = tranType.equals("1") ? "10" : "11";

        JSONObject jsonObject = new JSONObject();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            Date date = Calendar.getInstance().getTime();

            // This is always sent as "simplePay", whatever paymentType is currently selected.
            jsonObject.put("paymentType", "simplePay"); //결제타입
            jsonObject.put("tranType", tranType); //거래구분(1:승인,2:취소)
            jsonObject.put("tid", SharedPrefManager.getInstance(PaymentActivity.this).GetString("StoreInfo", "store_tid", "")); //단말기TID
            jsonObject.put("businessNumber", SharedPrefManager.getInstance(PaymentActivity.this).GetString("StoreInfo", "store_business_number", "")); //사업자번호
            jsonObject.put("transCode", transCode); //거래구분(10:승인,11:취소)
            jsonObject.put("amount", amount); //과세금액
            jsonObject.put("orgAmount", totalAmount - vatAmount - serviceAmount); //원거래금액(과세+면세)
            jsonObject.put("vatAmount", vatAmount); //부가세금액
            jsonObject.put("serviceAmount", serviceAmount); //봉사료금액
            jsonObject.put("taxFreeAmount", String.format("%08d", taxFreeAmount)); //비과세금액
            jsonObject.put("totalAmount", totalAmount); //총금액
            jsonObject.put("orgApprovalNo", tranType.equals("1") ? "" : orgApprovalNoEditText.getText().toString()); //원승인번호
            jsonObject.put("orgTranDate", tranType.equals("1") ? "" : orgTranDateEditText.getText().toString()); //원승인일자
            jsonObject.put("installPeriod", installPeriod); //할부개월
            jsonObject.put("tranSerial", sdf.format(date).substring(8, 14));//거래일련번호
            jsonObject.put("seumGbun", "  ");//세움터구분
            jsonObject.put("multiUse", SharedPrefManager.getInstance(PaymentActivity.this).GetString("StoreInfo", "store_multi_use", ""));
            jsonObject.put("requestDateTime", sdf.format(date));

            //앞에서부터 최대 21자리까지 숫자인지 확인
            int index;
            // This counts leading digits and stops at 21, so any cardNumber longer than 21
            // characters never passes the all-digit test below.
            for (index = 0; index < 21 && Character.isDigit(cardNumber.charAt(index)); index++) {
            }

            // Only an all-digit number of at most 21 characters is treated as card digits. The
            // fixed literal is inserted after the first 16 digits and the rest is appended, and
            // transCode stays 10/11. Any other input switches to B0/B1 and is sent unchanged.
            if (index == cardNumber.length()) {
                StringBuilder inputDatas = new StringBuilder();
                inputDatas.append(cardNumber.substring(0, 16));
                inputDatas.append("=8911           ");
                inputDatas.append(cardNumber.substring(16));

                jsonObject.put("inputData", inputDatas.toString());
            } else {
                transCode = tranType.equals("1") ? "B0" : "B1";
                jsonObject.put("transCode", transCode); //거래구분(B0:승인,B1:취소)
                // substring(0, length) is the whole string, so inputData equals cardNumber.
                jsonObject.put("inputData", cardNumber.substring(0, cardNumber.length())); //카드번호
            }
        } catch (Exception e) {

        }

        if (paymentProcessDialog != null) {
            if (paymentProcessDialog.isShowing()) {
                paymentProcessDialog.dismiss();
            }
            paymentProcessDialog = null;
        }

        paymentProcessDialog = new PaymentProcessDialog(PaymentActivity.this, "거래 준비중입니다.", totalAmountTextView.getText().toString() + "원", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceManager.RequestCancel();
            }
        });
        paymentProcessDialog.show();

        deviceManager.SendTransaction(jsonObject);
    }

}
