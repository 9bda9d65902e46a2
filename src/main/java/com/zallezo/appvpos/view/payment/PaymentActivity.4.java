package com.zallezo.appvpos.view.payment;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.widget.TextView;
import android.widget.Toast;
import com.zallezo.appvpos.BaseActivity;
import com.zallezo.appvpos.common.AppLogManager;
import com.zallezo.appvpos.common.ApprovalResult;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.LogcatManager;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.device.C1itReaderManager;
import com.zallezo.appvpos.device.DeviceManager;
import com.zallezo.appvpos.device.ZoaReaderManager;
import com.zallezo.appvpos.device.paxreader.PaxBleReaderManager;
import com.zallezo.appvpos.device.paxreader.PaxReaderManager;
import com.zallezo.appvpos.device.usbreader.MultiPadReaderManager;
import com.zallezo.appvpos.device.usbreader.NormalReaderManager;
import com.zallezo.appvpos.device.usbreader.usbmodule.FTDriverUtil;
import com.zallezo.appvpos.dialog.ApprovalFailDialog;
import com.zallezo.appvpos.dialog.ApprovalProcessDialog;
import com.zallezo.appvpos.dialog.ApprovalSuccessDialog;
import com.zallezo.appvpos.dialog.CommonDialog;
import com.zallezo.appvpos.dialog.MpmDialog;
import com.zallezo.appvpos.dialog.PaymentProcessDialog;
import com.zallezo.appvpos.dialog.PinpadDialog;
import com.zallezo.appvpos.dialog.RequestProcessDialog;
import com.zallezo.appvpos.dialog.SelectListDialog;
import com.zallezo.appvpos.dialog.SignDialog;
import com.zallezo.appvpos.listener.PinpadEventListener;
import com.zallezo.appvpos.listener.ReaderRequestEventListener;
import com.zallezo.appvpos.listener.SignEventListener;
import com.zallezo.appvpos.printerformat.KovanEncodingUtils;
import com.telreno.zoablesdk.Utils.ByteArray;
import java.util.ArrayList;
import org.json.JSONObject;

public class PaymentActivity extends BaseActivity {

    private TextView totalAmountTextView;
    private PaymentProcessDialog paymentProcessDialog;
    private ApprovalProcessDialog approvalProcessDialog;
    private SelectListDialog selectListDialog; // AID 선택 다이얼로그
    private RequestProcessDialog requestProcessDialog;
    private MpmDialog mpmDialog;

    private String paymentType = "creditCard";
    private String tranType = "1", installPeriod = "00", base64SignData = "",
            signApprovalOtcData = "", signReceiveSimplePayInfo = "";
    private long signApprovalDiscountAmount = 0;
    private byte[] requestData = null;
    private String transCode = "";
    private boolean receiptPrintRequestYn = false, mpmRequestYn = false;
    private DeviceManager deviceManager = null;
    private String mpmTranNumber = "";
    private JSONObject aidList = null;

    private void initReaderDevice() {
        String readerType = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_type", "");
        String readerDetailType = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_detail_type", "");
        Constants.ReaderType readerTypeEnum = Constants.ReaderType.getByCode(readerType);
        Constants.ReaderDetailType readerDetailTypeEnum = Constants.ReaderDetailType.getByCode(readerDetailType);

        deviceManager = null;

        if (readerTypeEnum.equals(Constants.ReaderType.KOVAN)) {
            if (readerDetailTypeEnum.equals(Constants.ReaderDetailType.NOMAL_READER)) {
                deviceManager =  new NormalReaderManager(this);
            } else if (readerDetailTypeEnum.equals(Constants.ReaderDetailType.MULTI_PAD)) {
                deviceManager = new MultiPadReaderManager(this);
            }
        } else if (readerTypeEnum.equals(Constants.ReaderType.PAX)) {
            deviceManager = new PaxReaderManager(this);
        } else if (readerTypeEnum.equals(Constants.ReaderType.C1IT)) {
            deviceManager = new C1itReaderManager(this);
        } else if (readerTypeEnum.equals(Constants.ReaderType.TELRENO)) {
            deviceManager = new ZoaReaderManager(this);
        } else if (readerTypeEnum.equals(Constants.ReaderType.PAX_BLE)) {
            deviceManager = new PaxBleReaderManager(this);
        }

        if (deviceManager != null) {
            deviceManager.SetReaderRequestEventListener(new ReaderRequestEventListener() {
                @Override
                public void OnReadData(byte[] readData) {
                    // The reader is disconnected as soon as a read arrives. Every branch below
                    // either sends a new request through deviceManager or ends the flow.
                    deviceManager.DisconnectDevice();

                    // Only one of three modes applies per read: receipt printing, MPM, or card
                    // payment, checked in that order.
                    if (receiptPrintRequestYn) {
                        String errString = "";
                        boolean errYn = false;

                        if (readerTypeEnum.equals(Constants.ReaderType.C1IT)) {
                            // For C1IT, a printer reply is recognised by 0xC6 in byte 1, with the
                            // status character in byte 4. Any other reply counts as a failure with
                            // no reason text.
                            if (readData[1] == (byte) 0xC6) {
                                switch (readData[4]) {
                                    case '0':
                                        errString = "";
                                        break;
                                    case '1':
                                        errYn = true;
                                        errString = "용지 없음";
                                        break;
                                    case '2':
                                        errYn = true;
                                        errString = "전원 부족";
                                        break;
                                    default:
                                        errYn = true;
                                        errString = "기타오류";
                                        break;
                                }
                            } else {
                                errYn = true;
                            }
                        } else if (readerTypeEnum.equals(Constants.ReaderType.TELRENO)) {
                            ByteArray receiveData = new ByteArray(readData);
                            // For TELRENO the status is the two characters at bytes 4 to 5. Codes
                            // not listed here, including a normal reply, leave errYn false and
                            // count as printed.
                            String errCode = new String(receiveData.indexRangeData(4, 5));
                            switch (errCode) {
                                case "P0":
                                    errYn = true;
                                    errString = "용지 없음";
                                    break;
                                case "P1":
                                    errYn = true;
                                    errString = "커버 열림";
                                    break;
                                case "P2":
                                    errYn = true;
                                    errString = "예열 불량";
                                    break;
                                case "P3":
                                    errYn = true;
                                    errString = "전원 부족";
                                    break;
                            }
                        } else {
                            errYn = true;
                        }

                        if (requestProcessDialog != null) {
                            requestProcessDialog.dismiss();
                            requestProcessDialog = null;
                        }

                        if (errYn) {
                            // The activity closes whether or not printing failed. A failure only
                            // adds a toast first.
                            Toast.makeText(PaymentActivity.this, "영수증출력에 실패하였습니다." + errString, Toast.LENGTH_SHORT).show(); finish();
                            overridePendingTransition(0, 0);
                        } else {
                            finish();
                            overridePendingTransition(0, 0);
                        }
                    } else if (mpmRequestYn) {
                        // G0 only updates the dialog text. The raw read is passed to the search
                        // request in every MPM case.
                        if (transCode.equals("G0")) {
                            mpmDialog.setMessage("QR/바코드 생성 요청 중 입니다.");
                        }

                        deviceManager.ApprovalSearchRequest(readData);
                    } else {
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

                        // KakaoPay, and simplePay with B0, B1 or BC, go straight to a search
                        // request. The simple-pay flow continues in OnApprovalSearchResult.
                        if (paymentType.equals("kakaoPay") || (paymentType.equals("simplePay") && (transCode.equals("B0") || transCode.equals("B1"))) || (paymentType.equals("simplePay") && transCode.equals("BC"))) {
                            approvalProcessDialog = new ApprovalProcessDialog(PaymentActivity.this, (tranType.equals("1") ? "승인" : "취소") + " 처리 진행 중입니다.", totalAmountTextView.getText().toString() + "원");
                            approvalProcessDialog.show();
                            deviceManager.ApprovalSearchRequest(readData);
                        } else {
                            String signPadTypeStr = SharedPrefManager.getInstance(PaymentActivity.this).GetString("ConfigInfo", "sign_pad_type", "");
                            Constants.SignPadType signPadType = Constants.SignPadType.getByCode(signPadTypeStr);
                            // The amount is read back from the display text with commas removed.
                            // That text must stay a plain grouped number, or parseLong throws.
                            long paymentAmount = Long.parseLong(totalAmountTextView.getText().toString().replace(",", ""));
                            // A signature applies to credit cards, and to simplePay or kakaoPay
                            // only with transaction codes 10 or 11.
                            boolean creditCardSignRequestType = paymentType.equals("creditCard") || ((paymentType.equals("simplePay") || paymentType.equals("kakaoPay")) && (transCode.equals("10") || transCode.equals("11")));

                            // 리더기 타입
                            String tempReaderTypeStr = "";
                            // The reader kind string passed to the card-data helpers is the
                            // configured detail type for KOVAN, "multi" for PAX and PAX_BLE, and
                            // "normal" for C1IT and TELRENO.
                            if (readerTypeEnum.equals(Constants.ReaderType.KOVAN)) {
                                tempReaderTypeStr = readerDetailType;
                            } else if (readerTypeEnum.equals(Constants.ReaderType.PAX)) {
                                tempReaderTypeStr = "multi";
                            } else if (readerTypeEnum.equals(Constants.ReaderType.C1IT) || readerTypeEnum.equals(Constants.ReaderType.TELRENO)) {
                                tempReaderTypeStr = "normal";
                            } else if (readerTypeEnum.equals(Constants.ReaderType.PAX_BLE)) {
                                tempReaderTypeStr = "multi";
                            }
                            final String readerTypeStr = tempReaderTypeStr;
                            boolean isOverseasUp = PaymentActivity.this.isOverseasUnionPay(readData, readerTypeStr);
                            // For a credit card the isOverseasUnionPay check decides the flow: a
                            // PIN is required first, then a signature as well above 50,000.
                            if (paymentType.equals("creditCard") && isOverseasUp) {
                                String cardNumber = getMaskedCardNumber(readData, readerTypeStr);
                                if (signPadType.equals(Constants.SignPadType.DISPLAY) || signPadType.equals(Constants.SignPadType.MULTPAD)) {
                                    new PinpadDialog(PaymentActivity.this, signPadType.equals(Constants.SignPadType.MULTPAD) ? "reader" : "", "A4", cardNumber, new PinpadEventListener() {
                                        @Override
                                        public void OnResultComplate(boolean pinBlockYn, String pinBlock, int pinLength) {
                                            if (pinBlockYn) {
                                                // Above 50,000, and when a sign pad is configured,
                                                // the signature is collected after the PIN and sent
                                                // together with the PIN block.
                                                if (paymentAmount > 50_000 && !signPadType.equals(Constants.SignPadType.NOSIGN)) {
                                                    if (signPadType.equals(Constants.SignPadType.DISPLAY) || signPadType.equals(Constants.SignPadType.MULTPAD)) {
                                                        new SignDialog(PaymentActivity.this, signPadType.equals(Constants.SignPadType.MULTPAD) ? "reader" : "", false, totalAmountTextView.getText().toString(), new SignEventListener() {
                                                            @Override
                                                            public void OnResult(boolean signYn, byte[] signData, int signLength) {
                                                                if (signYn) {
                                                                    approvalProcessDialog = new ApprovalProcessDialog(PaymentActivity.this, (tranType.equals("1") ? "승인" : "취소") + " 처리 진행 중입니다.", totalAmountTextView.getText().toString() + "원");
                                                                    approvalProcessDialog.show();

                                                                    if (signLength > 0) {
                                                                        base64SignData = Base64.encodeToString(signData, Base64.NO_WRAP);
                                                                    } else {
                                                                        base64SignData = "";
                                                                    }

                                                                    deviceManager.ApprovalRequestBySignWithPinBlock(readData, signData, signLength, pinBlock);
                                                                } else {
                                                                    deviceManager.DisconnectDevice();
                                                                    new CommonDialog(PaymentActivity.this, "서명이 완료되지 않아 거래가 취소되었습니다.", "error", "확인", null).show();
                                                                }
                                                            }
                                                        }).show();
                                                    } else if (signPadType.equals(Constants.SignPadType.SIGNPAD)) {
                                                        signApprovalOtcData = "";
                                                        signReceiveSimplePayInfo = "";
                                                        signApprovalDiscountAmount = 0;

                                                        // The read is copied into requestData because the
                                                        // external sign-pad result arrives later through
                                                        // signPadLauncher and needs the original card data.
                                                        requestData = new byte[readData.length];
                                                        for (int i = 0; i < readData.length; i++) {
                                                            requestData[i] = readData[i];
                                                        }

                                                        try {
                                                            Uri uri = Uri.parse("devicecontrol_app://devicesignactivity");
                                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                            // The byActive value selects the screen the device
                                                            // app opens, and byRequest carries its message lines
                                                            // as JSON.
                                                            intent.putExtra("byActive", "DeviceCtrSign");    // 고정값 "DeviceCtrSign"
                                                            JSONObject jsonSend = new JSONObject();
                                                            jsonSend.put("byCommMsg1", "금액 : " + totalAmountTextView.getText().toString() + "원");
                                                            jsonSend.put("byCommMsg2", "서명하세요");
                                                            intent.putExtra("byRequest", jsonSend.toString());    // json
                                                            signPadLauncher.launch(intent);
                                                        } catch (Exception exception) {
                                                            deviceManager.DisconnectDevice();

                                                            if (requestData != null) {
                                                                FTDriverUtil.Dmemset(requestData);
                                                            }

                                                            new CommonDialog(PaymentActivity.this, "서명이 완료되지 않아 거래가 취소되었습니다.\n디바이스APP이 설치되었는지 확인해주세요.", "error", "확인", null).show();
                                                        }
                                                    }
                                                } else {
                                                    approvalProcessDialog = new ApprovalProcessDialog(PaymentActivity.this, (tranType.equals("1") ? "승인" : "취소") + " 처리 진행 중입니다.", totalAmountTextView.getText().toString() + "원");
                                                    approvalProcessDialog.show();

                                                    // At or below the signature threshold, the PIN block
                                                    // is sent with empty signature data and a length of
                                                    // 0.
                                                    deviceManager.ApprovalRequestBySignWithPinBlock(readData, "".getBytes(), 0, pinBlock);
                                                }
                                            } else {
                                                deviceManager.DisconnectDevice();
                                                new CommonDialog(PaymentActivity.this, "비밀번호 입력이 완료되지 않아 취소되었습니다.", "error", "확인", null).show();
                                            }
                                        }

                                        @Override
                                        public void OnResultCancle() {}

                                        @Override
                                        public void OnResultPinLive(String liveData) {}

                                        @Override
                                        public void OnError(String errStr, String errMsg) {
                                            deviceManager.DisconnectDevice();
                                            new CommonDialog(PaymentActivity.this, errMsg, "error", "확인", null).show();
                                        }
                                    }).show();
                                } else if (signPadType.equals(Constants.SignPadType.SIGNPAD)) {
                                    signApprovalOtcData = "";
                                    signReceiveSimplePayInfo = "";
                                    signApprovalDiscountAmount = 0;

                                    requestData = new byte[readData.length];
                                    for (int i = 0; i < readData.length; i++) {
                                        requestData[i] = readData[i];
                                    }

                                    try {
                                        Uri uri = Uri.parse("devicecontrol_app://devicesignactivity");
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        // With the external pad, the PIN is collected by the
                                        // device app, and the masked card number is shown on its
                                        // screen.
                                        intent.putExtra("byActive", "DeviceCtrPassword");
                                        JSONObject jsonSend = new JSONObject();
                                        jsonSend.put("byCommMsg1", "금액 : " + totalAmountTextView.getText().toString() + "원");
                                        jsonSend.put("byCommMsg2", "비밀번호를 입력하세요");
                                        jsonSend.put("byPinMaskingCard", cardNumber);
                                        intent.putExtra("byRequest", jsonSend.toString());    // json
                                        signPadLauncher.launch(intent);
                                    } catch (Exception exception) {
                                        deviceManager.DisconnectDevice();

                                        if (requestData != null) {
                                            FTDriverUtil.Dmemset(requestData);
                                        }

                                        new CommonDialog(PaymentActivity.this, "서명이 완료되지 않아 거래가 취소되었습니다.\n디바이스APP이 설치되었는지 확인해주세요.", "error", "확인", null).show();
                                    }
                                } else {
                                    deviceManager.DisconnectDevice();

                                    if (requestData != null) {
                                        FTDriverUtil.Dmemset(requestData);
                                    }

                                    new CommonDialog(PaymentActivity.this, "무서명 설정 상태로 거래가 취소되었습니다.\n장치설정의 서명패드를 확인해주세요.", "error", "확인", null).show();
                                }
                            } else {
                                // Approval goes out without a signature when no signature applies,
                                // when the amount is 50,000 or less, or when the pad is NOSIGN.
                                if (!creditCardSignRequestType || paymentAmount <= 50_000 || signPadType.equals(Constants.SignPadType.NOSIGN)) {
                                    approvalProcessDialog = new ApprovalProcessDialog(PaymentActivity.this, (tranType.equals("1") ? "승인" : "취소") + " 처리 진행 중입니다.", totalAmountTextView.getText().toString() + "원");
                                    approvalProcessDialog.show();

                                    deviceManager.ApprovalRequest(readData);
                                } else {
                                    if (signPadType.equals(Constants.SignPadType.DISPLAY) || signPadType.equals(Constants.SignPadType.MULTPAD)) {
                                        new SignDialog(PaymentActivity.this, signPadType.equals(Constants.SignPadType.MULTPAD) ? "reader" : "", false, totalAmountTextView.getText().toString(), new SignEventListener() {
                                            @Override
                                            public void OnResult(boolean signYn, byte[] signData, int signLength) {
                                                if (signYn) {
                                                    approvalProcessDialog = new ApprovalProcessDialog(PaymentActivity.this, (tranType.equals("1") ? "승인" : "취소") + " 처리 진행 중입니다.", totalAmountTextView.getText().toString() + "원");
                                                    approvalProcessDialog.show();

                                                    // The Base64 copy of the signature is kept in
                                                    // base64SignData, and an empty capture stores an
                                                    // empty string.
                                                    if (signLength > 0) {
                                                        base64SignData = Base64.encodeToString(signData, Base64.NO_WRAP);
                                                    } else {
                                                        base64SignData = "";
                                                    }

                                                    deviceManager.ApprovalRequestBySign(readData, signData, signLength);
                                                } else {
                                                    deviceManager.DisconnectDevice();
                                                    new CommonDialog(PaymentActivity.this, "서명이 완료되지 않아 거래가 취소되었습니다.", "error", "확인", null).show();
                                                }
                                            }
                                        }).show();
                                    } else if (signPadType.equals(Constants.SignPadType.SIGNPAD)) {
                                        signApprovalOtcData = "";
                                        signReceiveSimplePayInfo = "";
                                        signApprovalDiscountAmount = 0;

                                        requestData = new byte[readData.length];
                                        for (int i = 0; i < readData.length; i++) {
                                            requestData[i] = readData[i];
                                        }

                                        try {
                                            Uri uri = Uri.parse("devicecontrol_app://devicesignactivity");
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            intent.putExtra("byActive", "DeviceCtrSign");    // 고정값 "DeviceCtrSign"
                                            JSONObject jsonSend = new JSONObject();
                                            jsonSend.put("byCommMsg1", "금액 : " + totalAmountTextView.getText().toString() + "원");
                                            jsonSend.put("byCommMsg2", "서명하세요");
                                            intent.putExtra("byRequest", jsonSend.toString());    // json
                                            signPadLauncher.launch(intent);
                                        } catch (Exception exception) {
                                            deviceManager.DisconnectDevice();

                                            if (requestData != null) {
                                                FTDriverUtil.Dmemset(requestData);
                                            }

                                            new CommonDialog(PaymentActivity.this, "서명이 완료되지 않아 거래가 취소되었습니다.\n디바이스APP이 설치되었는지 확인해주세요.", "error", "확인", null).show();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void OnReceivePinLive(String pinLive) {}

                @Override
                public void OnReceiveSignComplete() {}

                @Override
                public void OnReceiveSignRealtimeData(int pointX, int pointY) {}

                @Override
                public void OnReceivePinComplete(String pinBlock) {}

                @Override
                public void OnError(String errCode, String errMsg) {
                    if (receiptPrintRequestYn) {
                        Toast.makeText(PaymentActivity.this, "영수증출력에 실패하였습니다.", Toast.LENGTH_SHORT).show();

                        if (requestProcessDialog != null) {
                            requestProcessDialog.dismiss();
                            requestProcessDialog = null;
                        }

                        finish();
                        overridePendingTransition(0, 0);
                    } else if (mpmRequestYn) {
                        if (mpmDialog != null) {
                            mpmDialog.dismiss();
                            mpmDialog = null;
                        }

                        new CommonDialog(PaymentActivity.this, errMsg, "error", "확인", null).show();
                    } else {
                        // "fallback" and "SYN" are progress notices rather than failures. They
                        // only update the payment dialog, and the request stays active.
                        if (errCode.equals("fallback")) {
                            paymentProcessDialog.setFallback();
                            paymentProcessDialog.setMessage(errMsg);
                        } else if (errCode.equals("SYN")) {
                            paymentProcessDialog.setMessage(errMsg);
                        } else {
                            // Any other error cancels the pending reader request before the
                            // dialogs are closed and the error is shown.
                            deviceManager.RequestCancel();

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

                            new CommonDialog(PaymentActivity.this, errMsg, "error", "확인", null).show();
                        }
                    }
                }

                @Override
                public void OnIntegrityResult(boolean successYn) {}

                @Override
                public void OnStatusCheck(boolean isCheck, String message) {}

                @Override
                public void OnKeyDownloadResult(boolean isSuccess, String message) {}

                @Override
                public void OnStoreInfoDownloadResult(boolean isSuccess, String message) {}

                @Override
                public void OnApprovalResult(JSONObject jsonRequest, ApprovalResult approvalResult) {
                    if (approvalProcessDialog != null) {
                        if (approvalProcessDialog.isShowing()) {
                            approvalProcessDialog.dismiss();
                        }
                        approvalProcessDialog = null;
                    }

                    // Only result code "0000" counts as approved.
                    if (approvalResult == null || !approvalResult.getResultCode().equals("0000")) {
                        new ApprovalFailDialog(PaymentActivity.this, tranType, approvalResult.getResultCode(), approvalResult.getServerMsg()).show();
                    } else {
                        ApprovalSuccessDialog approvalSuccessDialog = new ApprovalSuccessDialog(PaymentActivity.this, tranType);
                        // The receipt is printed when the success dialog is dismissed.
                        // taxFreeAmount goes through parseLong, which removes leading zeros and
                        // requires it to be numeric.
                        approvalSuccessDialog.setOnDismissListener(dismiss -> printProcess(jsonRequest.optString("tranType"), jsonRequest.optString("paymentType"), approvalResult.getReceiptNo(), jsonRequest.optString("installPeriod"), approvalResult.getCardBinNum(), approvalResult.getCreditMbrCode(), approvalResult.getRespServerTime(), jsonRequest.optString("amount"), jsonRequest.optString("vatAmount"), jsonRequest.optString("serviceAmount"), String.valueOf(Long.parseLong(jsonRequest.optString("taxFreeAmount"))), jsonRequest.optString("totalAmount"), approvalResult.getApprovalNo(), approvalResult.getPurchaseName(), approvalResult.getIssuerName(), approvalResult.getPrintMsg(), approvalResult.getDccFlag(), approvalResult.getWcc(), "", approvalResult.getVanOrOffpgGubun(), approvalResult.getServerPointHalbu()));
                        approvalSuccessDialog.show();
                    }
                }

                @Override
                public void OnApprovalSearchResult(String resultInfoData) {   // 간편결제 처리
                    String otcData = "", wayType = "", resultInfoCode = "";
                    long searchDiscountAmount = 0;
                    boolean errYn = true;

                    // The result string is parsed as a three-character kind code followed by a
                    // four-digit length at positions 3 to 7; anything shorter than seven
                    // characters cannot hold both and falls through to the lookup-failure dialog.
                    if (resultInfoData.length() >= 7) {// 간편결제 처리
                        resultInfoCode = resultInfoData.substring(0, 3);

                        if (resultInfoCode.equals("SPS")) {
                            // An SPS result is used only when its declared length is at least 168;
                            // shorter ones keep errYn true and end in the lookup-failure dialog.
                            // The fixed offsets below assume the string really is that long, so a
                            // declared length that overstates the actual text throws from
                            // substring.
                            if (Integer.parseInt(resultInfoData.substring(3, 7)) >= 168) {
                                // The way type sits at characters 41 to 45 and the discount amount
                                // at 48 to 57, which must be all digits or Long.parseLong throws.
                                wayType = resultInfoData.substring(41, 45);
                                searchDiscountAmount = Long.parseLong(resultInfoData.substring(48, 57));
                                // Everything from character 135 on is the OTC part. Its first
                                // three characters are dropped and the rest is trimmed, so a tail
                                // shorter than four characters yields an empty OTC value.
                                otcData = resultInfoData.substring(135);

                                int otcLength = otcData.length();
                                if (otcLength < 4) {
                                    otcData = "";
                                } else {
                                    otcData = otcData.substring(3).trim();
                                }

                                errYn = false;
                            }
                        } else if (resultInfoCode.equals("HRP")) {
                            // An HRP result is used only when its declared length is at least 60.
                            // It is always handled as WAY2. The OTC value is taken only when
                            // characters 7 to 10 read "OTC", and is then the 37 characters from 10
                            // to 47; otherwise it stays empty.
                            if (Integer.parseInt(resultInfoData.substring(3, 7)) >= 60) {
                                wayType = "WAY2";
                                String tempOtcCode = resultInfoData.substring(7, 10);
                                if (tempOtcCode.equals("OTC")) {
                                    otcData = resultInfoData.substring(10, 47);
                                }

                                errYn = false;
                            }
                        }
                    }

                    if (!errYn) {
                        String searchResultInfo = resultInfoData;
                        final String finalOtcData = otcData;
                        String finalWayType = wayType;

                        // WAY1 goes to the B0/B1 search approval with no signature, and only for
                        // lump-sum payment. Any installPeriod other than "00" is refused before
                        // anything is sent.
                        if (finalWayType.equals("WAY1")) {
                            if (!installPeriod.equals("00")) {
                                new CommonDialog(PaymentActivity.this, "카카오머니는 할부거래를 지원하지 않습니다.", "error", "확인", null).show();
                            } else {
                                // The search approval is posted one second later rather than sent
                                // directly from inside this reader callback.
                                new android.os.Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        deviceManager.ApprovalRequestBySearch(tranType.equals("1") ? "B0" : "B1", finalOtcData, searchResultInfo, 0L, null, 0);
                                    }
                                }, 1000);
                            }
                        } else if (finalWayType.equals("WAY2")) {
                            String signPadTypeStr = SharedPrefManager.getInstance(PaymentActivity.this).GetString("ConfigInfo", "sign_pad_type", "");
                            Constants.SignPadType signPadType = Constants.SignPadType.getByCode(signPadTypeStr);
                            // WAY2 needs a signature only when the displayed total, with commas
                            // removed, is over 50,000 and the sign pad is not NOSIGN. Otherwise it
                            // is posted after one second with no signature data and a length of 0.
                            if (Long.parseLong(totalAmountTextView.getText().toString().replace(",", "")) > 50_000 && !signPadType.equals(Constants.SignPadType.NOSIGN)) {
                                // The progress dialog is closed so the signature UI can take the
                                // screen. It is opened again once a signature is captured.
                                if (approvalProcessDialog != null) {
                                    if (approvalProcessDialog.isShowing()) {
                                        approvalProcessDialog.dismiss();
                                    }
                                    approvalProcessDialog = null;
                                }

                                if (signPadType.equals(Constants.SignPadType.DISPLAY) || signPadType.equals(Constants.SignPadType.MULTPAD)) {
                                    SignDialog signDialog = new SignDialog(PaymentActivity.this, signPadType.equals(Constants.SignPadType.MULTPAD) ? "reader" : "", false, totalAmountTextView.getText().toString(), new SignEventListener() {
                                        @Override
                                        public void OnResult(boolean signYn, byte[] signData, int signLength) {
                                            if (signYn) {
                                                approvalProcessDialog = new ApprovalProcessDialog(PaymentActivity.this, (tranType.equals("1") ? "승인" : "취소") + " 처리 진행 중입니다.", totalAmountTextView.getText().toString() + "원");
                                                approvalProcessDialog.show();

                                                if (signLength > 0) {
                                                    base64SignData = Base64.encodeToString(signData, Base64.NO_WRAP);
                                                } else {
                                                    base64SignData = "";
                                                }

                                                // Transaction code "10" is used for approval
                                                // (tranType "1"); any other tranType sends "11".
                                                deviceManager.ApprovalRequestBySearch(tranType.equals("1") ? "10" : "11", finalOtcData, searchResultInfo, 0L, signData, signLength);
                                            } else {
                                                deviceManager.DisconnectDevice();
                                                new CommonDialog(PaymentActivity.this, "서명이 완료되지 않아 거래가 취소되었습니다.", "error", "확인", null).show();
                                            }
                                        }
                                    });
                                    signDialog.show();
                                } else if (signPadType.equals(Constants.SignPadType.SIGNPAD)) {
                                    // With the external sign pad the search context is kept in
                                    // fields, because the signature comes back later through
                                    // signPadLauncher and the approval request has to be rebuilt
                                    // from these values.
                                    signApprovalOtcData = otcData;
                                    signReceiveSimplePayInfo = searchResultInfo;
                                    signApprovalDiscountAmount = searchDiscountAmount;

                                    try {
                                        Uri uri = Uri.parse("devicecontrol_app://devicesignactivity");
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        intent.putExtra("byActive", "DeviceCtrSign");    // 고정값 "DeviceCtrSign"
                                        JSONObject jsonSend = new JSONObject();
                                        jsonSend.put("byCommMsg1", "금액 : " + totalAmountTextView.getText().toString() + "원");
                                        jsonSend.put("byCommMsg2", "서명하세요");
                                        intent.putExtra("byRequest", jsonSend.toString());    // json
                                        signPadLauncher.launch(intent);
                                    } catch (Exception exception) {
                                        deviceManager.DisconnectDevice();
                                        new CommonDialog(PaymentActivity.this, "서명이 완료되지 않아 거래가 취소되었습니다.\n디바이스APP이 설치되었는지 확인해주세요.", "error", "확인", null).show();
                                    }
                                }
                            } else {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        deviceManager.ApprovalRequestBySearch(tranType.equals("1") ? "10" : "11", finalOtcData, searchResultInfo, 0L, null, 0);
                                    }
                                }, 1000);
                            }
                        } else {
                            if (approvalProcessDialog != null) {
                                if (approvalProcessDialog.isShowing()) {
                                    approvalProcessDialog.dismiss();
                                }
                                approvalProcessDialog = null;
                            }

                            // A way type other than WAY1 or WAY2 is reported with the same
                            // lookup-failure code as a parse failure.
                            new ApprovalFailDialog(PaymentActivity.this, tranType, "5008", "조회오류").show();
                        }
                    } else {
                        // 예외처리
                        if (approvalProcessDialog != null) {
                            if (approvalProcessDialog.isShowing()) {
                                approvalProcessDialog.dismiss();
                            }
                            approvalProcessDialog = null;
                        }

                        new ApprovalFailDialog(PaymentActivity.this, tranType, "5008", "조회오류").show();
                    }
                }

                @Override
                public void OnMpmResult(JSONObject jsonRequest, ApprovalResult approvalResult) {
                    String reqTransCode = jsonRequest.optString("transCode"), mpmInfoCode = "";
                    boolean errYn = true;

                    // A search result counts as an MPM block only when it starts with "MPM" and
                    // its length field at 3 to 7 is at least 28. Only then is errYn cleared and
                    // the four-character info code at 7 to 11 read.
                    if (approvalResult != null && approvalResult.getSearchResultInfo() != null && approvalResult.getSearchResultInfo().startsWith("MPM")) {
                        int resultInfoLength = Integer.parseInt(approvalResult.getSearchResultInfo().substring(3, 7));
                        if (resultInfoLength >= 28) {

                            mpmInfoCode = approvalResult.getSearchResultInfo().substring(7, 11);
                            errYn = false;
                        }
                    }

                    // G0 is the QR/barcode generation step. It succeeds only when the result code
                    // is "0000" and a valid MPM block came back.
                    if (reqTransCode.equals("G0")) {
                        if (approvalResult == null || !approvalResult.getResultCode().equals("0000") || errYn) {
                            if (mpmDialog != null) {
                                if (mpmDialog.isShowing()) {
                                    mpmDialog.dismiss();
                                }
                                mpmDialog = null;
                            }

                            new ApprovalFailDialog(PaymentActivity.this, tranType, "5008", "생성 오류").show();
                        } else {
                            // The transaction number is kept as the 20 characters at 11 to 31. The
                            // later G2 and G3 steps print it as the card data.
                            mpmTranNumber = approvalResult.getSearchResultInfo().substring(11, 31);
                            mpmDialog.setPrintData(approvalResult.getSearchResultInfo());

                            // The QR payload length is a four-digit field at 69 to 73, and the
                            // payload is that many characters starting at 73. For example, "0120"
                            // takes characters 73 to 193.
                            int qrLength = Integer.parseInt(approvalResult.getSearchResultInfo().substring(69, 73));
                            String mpmQrData = approvalResult.getSearchResultInfo().substring(73, qrLength + 73);

                            if (!mpmDialog.isShowing()) {
                                mpmDialog.show();
                            }

                            // The payload is Base64 text and is decoded before it is shown as a
                            // UTF-8 QR code.
                            String decodeQr = KovanEncodingUtils.getBase64Decode(mpmQrData);
                            mpmDialog.setMpmQrForUTF8(decodeQr);
                            mpmDialog.setMessage("결제를 진행해 주세요");
                            mpmDialog.setVisibleCancelButton();

                            // After the QR is shown, polling with G2 starts five seconds later
                            // through mpmStateCheckRunnable.
                            handler.postDelayed(mpmStateCheckRunnable, 1000 * 5);
                        }
                    } else if (reqTransCode.equals("G1")) {
                        // G1 is handled as a failure when errYn is false, which is the reverse of
                        // the check used for G0. Either way the MPM dialog is closed.
                        if (approvalResult == null || !approvalResult.getResultCode().equals("0000") || !errYn) {
                            if (mpmDialog != null) {
                                if (mpmDialog.isShowing()) {
                                    mpmDialog.dismiss();
                                }
                                mpmDialog = null;
                            }

                            mpmTranNumber = "";

                            new ApprovalFailDialog(PaymentActivity.this, tranType, "5008", approvalResult.getServerMsg()).show();
                        } else {
                            if (mpmDialog != null) {
                                if (mpmDialog.isShowing()) {
                                    mpmDialog.dismiss();
                                }
                                mpmDialog = null;
                            }
                        }
                    } else if (reqTransCode.equals("G2")) {
                        // For G2 the poll counts as finished unless the result is not "0000" and
                        // the info code is "TTOQ". That one combination re-arms the five-second
                        // poll below, as long as the MPM dialog is still showing.
                        if (approvalResult == null || approvalResult.getResultCode().equals("0000") || !mpmInfoCode.equals("TTOQ")) {
                            // A finished poll counts as approved only with result "0000" and a
                            // non-empty approval number. Any other outcome clears mpmTranNumber
                            // and shows a failure.
                            if (approvalResult == null || !approvalResult.getResultCode().equals("0000") || approvalResult.getApprovalNo().isEmpty()) {
                                if (mpmDialog != null) {
                                    if (mpmDialog.isShowing()) {
                                        mpmDialog.dismiss();
                                    }
                                    mpmDialog = null;
                                }

                                mpmTranNumber = "";

                                new ApprovalFailDialog(PaymentActivity.this, tranType, "5008", approvalResult.getServerMsg()).show();
                            } else {
                                if (mpmDialog != null) {
                                    if (mpmDialog.isShowing()) {
                                        mpmDialog.dismiss();
                                    }
                                    mpmDialog = null;
                                }

                                // The stored MPM transaction number is printed in place of the
                                // card number and then cleared, so it is used for one receipt
                                // only.
                                String cardData = mpmTranNumber;
                                cardData = cardData.trim();
                                mpmTranNumber = "";

                                ApprovalSuccessDialog approvalSuccessDialog = new ApprovalSuccessDialog(PaymentActivity.this, tranType);
                                String finalCardData = cardData;
                                approvalSuccessDialog.setOnDismissListener(dismiss -> printProcess(jsonRequest.optString("tranType"), jsonRequest.optString("paymentType"), approvalResult.getReceiptNo(), jsonRequest.optString("installPeriod"), finalCardData, approvalResult.getCreditMbrCode(), approvalResult.getRespServerTime(), jsonRequest.optString("amount"), jsonRequest.optString("vatAmount"), jsonRequest.optString("serviceAmount"), String.valueOf(Long.parseLong(jsonRequest.optString("taxFreeAmount"))), jsonRequest.optString("totalAmount"), approvalResult.getApprovalNo(), approvalResult.getPurchaseName(), approvalResult.getIssuerName(), approvalResult.getPrintMsg(), approvalResult.getDccFlag(), approvalResult.getWcc(), approvalResult.getSearchResultInfo(), approvalResult.getVanOrOffpgGubun(), approvalResult.getServerPointHalbu()));
                                approvalSuccessDialog.show();
                            }
                        } else {
                            // Polling stops once the MPM dialog has been closed, for example by
                            // cancelling. Otherwise the next G2 check is queued.
                            if (mpmDialog != null && mpmDialog.isShowing()) {
                                handler.postDelayed(mpmStateCheckRunnable, 1000 * 5);
                            }
                        }
                    } else if (reqTransCode.equals("G3")) {
                        // G3 closes the payment progress dialog rather than the MPM dialog. Its
                        // success rule is the same as the one for G2.
                        if (approvalResult == null || !approvalResult.getResultCode().equals("0000") || approvalResult.getApprovalNo().isEmpty()) {
                            if (paymentProcessDialog != null) {
                                if (paymentProcessDialog.isShowing()) {
                                    paymentProcessDialog.dismiss();
                                }
                                paymentProcessDialog = null;
                            }
                            mpmTranNumber = "";
                            new ApprovalFailDialog(PaymentActivity.this, tranType, "5008", approvalResult.getServerMsg()).show();
                        } else {
                            if (paymentProcessDialog != null) {
                                if (paymentProcessDialog.isShowing()) {
                                    paymentProcessDialog.dismiss();
                                }
                                paymentProcessDialog = null;
                            }

                            String cardData = mpmTranNumber;
                            cardData = cardData.trim();
                            mpmTranNumber = "";

                            ApprovalSuccessDialog approvalSuccessDialog = new ApprovalSuccessDialog(PaymentActivity.this, tranType);
                            String finalCardData = cardData;
                            approvalSuccessDialog.setOnDismissListener(dismiss -> printProcess(jsonRequest.optString("tranType"), jsonRequest.optString("paymentType"), approvalResult.getReceiptNo(), jsonRequest.optString("installPeriod"), finalCardData, approvalResult.getCreditMbrCode(), approvalResult.getRespServerTime(), jsonRequest.optString("amount"), jsonRequest.optString("vatAmount"), jsonRequest.optString("serviceAmount"), String.valueOf(Long.parseLong(jsonRequest.optString("taxFreeAmount"))), jsonRequest.optString("totalAmount"), approvalResult.getApprovalNo(), approvalResult.getPurchaseName(), approvalResult.getIssuerName(), approvalResult.getPrintMsg(), approvalResult.getDccFlag(), approvalResult.getWcc(), approvalResult.getSearchResultInfo(), approvalResult.getVanOrOffpgGubun(), approvalResult.getServerPointHalbu()));
                            approvalSuccessDialog.show();
                        }
                    }
                }

                @Override
                public void onReceiveSelectAppeal(String appealData, String icInfo) {  // AID 선택 결과 수신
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

                    String signPadTypeStr = SharedPrefManager.getInstance(PaymentActivity.this).GetString("ConfigInfo", "sign_pad_type", "");
                    Constants.SignPadType signPadType = Constants.SignPadType.getByCode(signPadTypeStr);
                    if (signPadType.equals(Constants.SignPadType.DISPLAY) || signPadType.equals(Constants.SignPadType.MULTPAD)) {
                        selectListDialog = new SelectListDialog(PaymentActivity.this, "", appealData, icInfo, new PinpadEventListener() {
                            @Override
                            public void OnResultComplate(boolean isSelectingOk, String selectList, int selectedIndex) {
                                if (selectListDialog != null) {
                                    if (selectListDialog.isShowing()) {
                                        selectListDialog.dismiss();
                                    }
                                    selectListDialog = null;
                                }

                                if (isSelectingOk) {
                                    AppLogManager.LogWrite(PaymentActivity.this, "PaymentActivity", "Receive Selected AID Index : " + selectedIndex + " AID List : " + selectList);
                                    LogcatManager.ShowLogcat(3, "Receive Selected AID Index : " + selectedIndex + " AID List : " + selectList);

                                    deviceManager.sendSelectedAID(selectedIndex);
                                } else {
                                    deviceManager.DisconnectDevice();
                                    new CommonDialog(PaymentActivity.this, "AID 선택이 완료 되지 않아 거래가 취소되었습니다.", "error", "확인", null).show();
                                }
                            }

                            @Override
                            public void OnResultCancle() {}

                            @Override
                            public void OnResultPinLive(String liveData) {}

                            @Override
                            public void OnError(String errStr, String errMsg) {
                                if (selectListDialog != null) {
                                    if (selectListDialog.isShowing()) {
                                        selectListDialog.dismiss();
                                    }
                                    selectListDialog = null;
                                }

                                deviceManager.DisconnectDevice();
                                new CommonDialog(PaymentActivity.this, errMsg, "error", "확인", null).show();
                            }
                        });
                        selectListDialog.show();
                    } else if (signPadType.equals(Constants.SignPadType.SIGNPAD)) {
                        ArrayList<String> msgList = new ArrayList<>();
                        msgList.clear();

                        // The first character of icInfo is the AID count, a single digit from 0 to
                        // 9. After it come fixed 16-character AID entries.
                        int count = Integer.parseInt(icInfo.substring(0, 1));
                        String aidValueListStr = icInfo.substring(1);

                        String aidValue;
                        // The message keys start at byCommMsg2 because byCommMsg1 holds the title.
                        int indexCount = 0, msgCount = 2;
                        Uri uri = Uri.parse("devicecontrol_app://devicesignactivity");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.putExtra("byActive", "DeviceCtrAccountNumber");

                        try {
                            JSONObject jsonSend = new JSONObject();
                            aidList = new JSONObject();
                            jsonSend.put("byCommMsg1", "< AID 선택>");

                            while (true) {
                                // An entry is added only while a full 16 characters remain and no
                                // more than count entries have been added, so a short trailing
                                // fragment is dropped. For example, with count 2 and 40 characters
                                // of AID data, byCommMsg2 and byCommMsg3 are filled.
                                if ((indexCount + 16) <= aidValueListStr.length() && msgCount <= (count + 1)) {
                                    aidValue = aidValueListStr.substring(indexCount, indexCount + 16);
                                    jsonSend.put("byCommMsg" + msgCount, aidValue);
                                    // aidList keeps the same key-to-AID mapping, so the sign-pad
                                    // reply can later be matched to an AID.
                                    aidList.put("byCommMsg" + msgCount, aidValue);
                                    indexCount += 16;
                                    msgCount++;
                                } else {
                                    break;
                                }
                            }
                            intent.putExtra("byRequest", jsonSend.toString());
                            signPadLauncher.launch(intent);
                        } catch (Exception exception) {
                            deviceManager.DisconnectDevice();

                            if (requestData != null) {
                                FTDriverUtil.Dmemset(requestData);
                            }

                            new CommonDialog(PaymentActivity.this, "서명이 완료되지 않아 거래가 취소되었습니다.\n디바이스APP이 설치되었는지 확인해주세요.", "error", "확인", null).show();
                        }
                    } else {
                        deviceManager.DisconnectDevice();

                        if (requestData != null) {
                            FTDriverUtil.Dmemset(requestData);
                        }

                        new CommonDialog(PaymentActivity.this, "무서명 설정 상태로 거래가 취소되었습니다.\n장치설정의 서명패드를 확인해주세요.", "error", "확인", null).show();
                    }
                }

                @Override
                public void onReceiveNeedPinBlock(String functionCode) {
                    // Every PIN block request is answered with the fixed value "00", whatever the
                    // function code.
                    deviceManager.sendPinBlock("00");
                }
            });
        }
    }

    private final Handler handler = new Handler();
    /**
     * Each G2 status check uses the current MPM request type. It is re-posted from OnMpmResult
     * while the QR dialog is showing.
     */
    private final Runnable mpmStateCheckRunnable = () -> requestMpmProcess("G2", getRequestMpmType());
}
