package com.zallezo.appvpos.apptoapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.zallezo.appvpos.common.AppLogManager;
import com.zallezo.appvpos.common.ApprovalResult;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.LogcatManager;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.common.UtilManager;
import com.zallezo.appvpos.device.C1itReaderManager;
import com.zallezo.appvpos.device.DeviceManager;
import com.zallezo.appvpos.device.ZoaReaderManager;
import com.zallezo.appvpos.device.paxreader.PaxBleReaderManager;
import com.zallezo.appvpos.device.paxreader.PaxReaderManager;
import com.zallezo.appvpos.device.usbreader.MultiPadReaderManager;
import com.zallezo.appvpos.device.usbreader.NormalReaderManager;
import com.zallezo.appvpos.device.usbreader.usbmodule.FTDriverUtil;
import com.zallezo.appvpos.dialog.ApprovalProcessDialog;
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
import com.zallezo.appvpos.service.BluetoothService;
import com.zallezo.bmpComp.kovan_comp;
import com.telreno.zoablesdk.Utils.ByteArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import org.json.JSONObject;

public class VposAuthActivity extends AppCompatActivity {

    private PaymentProcessDialog paymentProcessDialog;
    private ApprovalProcessDialog approvalProcessDialog;
    private MpmDialog mpmDialog;
    private SelectListDialog selectListDialog;
    private RequestProcessDialog requestProcessDialog;

    private String paymentType = "", tranType = "1", installPeriod = "00", transCode = "";

    private String totalAmountString = "";
    private String base64SignData = "";
    private String signApprovalOtcData = "";
    private String signReceiveSimplePayInfo = "";
    private long signApprovalDiscountAmount = 0;
    private String easyAuthInfo = "";
    private byte[] requestData = null;
    private Intent successIntent = new Intent();
    private boolean receiptPrintRequestYn = false;
    private DeviceManager deviceManager = null;
    private boolean mpmRequestYn = false;

    private String mpmTranNumber = "";

    private final Handler handler = new Handler();
    private JSONObject aidList = null;

    // MPM 결제 상태 조회 (G2)
    private final Runnable mpmStateCheckRunnable = () -> requestMpmProcess("G2", getRequestMpmType());

    private void initReaderDevice() {
        String reader_info = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_type", "");
        String reader_detail_type = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_detail_type", "");

        Constants.ReaderType readerType = Constants.ReaderType.getByCode(reader_info);
        Constants.ReaderDetailType readerDetailType = Constants.ReaderDetailType.getByCode(reader_detail_type);

        // This is reset before matching. KOVAN with an unlisted detail type, or any unlisted
        // reader type, leaves no manager and no listener.
        deviceManager = null;

        if (readerType.equals(Constants.ReaderType.KOVAN)) {
            if (readerDetailType.equals(Constants.ReaderDetailType.NOMAL_READER)) {
                deviceManager = new NormalReaderManager(this);
            } else if (readerDetailType.equals(Constants.ReaderDetailType.MULTI_PAD)) {
                deviceManager = new MultiPadReaderManager(this);
            }
        } else if (readerType.equals(Constants.ReaderType.PAX)) {
            deviceManager = new PaxReaderManager(this);
        } else if (readerType.equals(Constants.ReaderType.C1IT)) {
            deviceManager = new C1itReaderManager(this);
        } else if (readerType.equals(Constants.ReaderType.TELRENO)) {
            deviceManager = new ZoaReaderManager(this);
        } else if (readerType.equals(Constants.ReaderType.PAX_BLE)) {
            deviceManager = new PaxBleReaderManager(this);
        }

        // Bluetooth readers need BluetoothService running, and it is started only if it is not
        // already running.
        if (readerType.equals(Constants.ReaderType.C1IT) || readerType.equals(Constants.ReaderType.TELRENO) || readerType.equals(Constants.ReaderType.PAX_BLE)) {
            if (!UtilManager.isServiceRunning(getApplicationContext())) {
                Intent intent_service = new Intent(getApplicationContext(), BluetoothService.class);
                startService(intent_service);
            }
        }

        if (deviceManager != null) {
            deviceManager.SetReaderRequestEventListener(new ReaderRequestEventListener() {
                @Override
                public void OnError(String errorType, String resultMsg) {
                    // If a receipt print fails, the payment has already succeeded. The approval
                    // intent is still returned as result 1 after the toast.
                    if (receiptPrintRequestYn) {
                        Toast.makeText(VposAuthActivity.this, "영수증출력에 실패하였습니다.", Toast.LENGTH_SHORT).show();

                        if (requestProcessDialog != null) {
                            requestProcessDialog.dismiss();

                            requestProcessDialog = null;
                        }

                        setResult(1, successIntent);

                        Bundle bundle = successIntent.getExtras();
                        if (bundle != null) {
                            AppLogManager.intentDataLog(bundle, "send", VposAuthActivity.this);
                        }

                        finish();
                        overridePendingTransition(0, 0);
                    } else if (mpmRequestYn) {
                        if (mpmDialog != null) {
                            mpmDialog.dismiss();

                            mpmDialog = null;
                        }

                        returnFailResult("9999", resultMsg);
                    } else {
                        // "fallback" and "SYN" keep the payment dialog open and only change its
                        // state or message. Every other error cancels the device request and ends
                        // the activity with a failure.
                        if (errorType.equals("fallback")) {
                            paymentProcessDialog.setFallback();
                            paymentProcessDialog.setMessage(resultMsg);
                        } else if (errorType.equals("SYN")) {
                            paymentProcessDialog.setMessage(resultMsg);
                        } else {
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

                            // A device timeout is reported as 8007 so the caller can tell it apart
                            // from a general 9999 failure.
                            if (errorType.equals("device_timeout")) {
                                returnFailResult("8007", resultMsg);
                            } else {
                                returnFailResult("9999", resultMsg);
                            }
                        }
                    }
                }

                @Override
                public void OnReadData(byte[] bReadData) {
                    // The reader is disconnected as soon as data arrives. The branches below work
                    // on the bytes already read.
                    deviceManager.DisconnectDevice();

                    if (receiptPrintRequestYn) {
                        int print_success = 0;

                        String strErrorMsg = "";
                        if (readerType.equals(Constants.ReaderType.C1IT)) {
                            // C1IT print replies: byte 1 must be 0xc6, and byte 4 then gives the
                            // status. 0x30 is success; 0x31, 0x32 and anything else fail with the
                            // messages set below.
                            if (bReadData[1] != (byte) 0xc6) {
                                print_success = 0;
                            } else {
                                if (bReadData[4] == 0x30) {
                                    print_success = 1;
                                } else if (bReadData[4] == 0x31) {
                                    print_success = 0;
                                    strErrorMsg = "용지 없음";
                                } else if (bReadData[4] == 0x32) {
                                    print_success = 0;
                                    strErrorMsg = "전원 부족";
                                } else {
                                    print_success = 0;
                                    strErrorMsg = "기타오류";
                                }
                            }

                        } else if (readerType.equals(Constants.ReaderType.TELRENO)) {
                            ByteArray byteArray = new ByteArray(bReadData);

                            // TELRENO print replies carry a two-character state at 4..5. P0 to P3
                            // each map to a failure message, and any other value counts as
                            // success.
                            String StateCode = new String(byteArray.indexRangeData(4, 5));
                            int nStateCode = -1;

                            switch (StateCode) {
                                case "P0": nStateCode = 0; break;
                                case "P1": nStateCode = 1; break;
                                case "P2": nStateCode = 2; break;
                                case "P3": nStateCode = 3; break;
                            }

                            switch (nStateCode) {
                                case 0:
                                    print_success = 0;
                                    strErrorMsg = "용지 없음";
                                    break;
                                case 1:
                                    print_success = 0;
                                    strErrorMsg = "커버 열림";
                                    break;
                                case 2:
                                    print_success = 0;
                                    strErrorMsg = "예열 불량";
                                    break;
                                case 3:
                                    print_success = 0;
                                    strErrorMsg = "전원 부족";
                                    break;
                                default:
                                    print_success = 1;
                                    break;
                            }
                        }

                        if (requestProcessDialog != null) {
                            requestProcessDialog.dismiss();

                            requestProcessDialog = null;
                        }

                        // Whether printing succeeds or fails, the activity returns result 1 with
                        // the approval intent. A failed print only adds a toast, so a completed
                        // payment is never turned into a failure.
                        if (print_success != 0x00) {
                            setResult(1, successIntent);

                            Bundle bundle = successIntent.getExtras();
                            if (bundle != null) {
                                AppLogManager.intentDataLog(bundle, "send", VposAuthActivity.this);
                            }

                            finish();
                            overridePendingTransition(0, 0);
                        } else {
                            Toast.makeText(VposAuthActivity.this, "영수증출력에 실패하였습니다." + strErrorMsg, Toast.LENGTH_SHORT).show();

                            setResult(1, successIntent);

                            Bundle bundle = successIntent.getExtras();
                            if (bundle != null) {
                                AppLogManager.intentDataLog(bundle, "send", VposAuthActivity.this);
                            }

                            finish();
                            overridePendingTransition(0, 0);
                        }
                    } else if (mpmRequestYn) {
                        // In MPM mode, the read data is forwarded as a search request. For G0, the
                        // dialog text switches to the QR creation message first.
                        if (transCode.equals("G0")) {
                            mpmDialog.setMessage("QR/바코드 생성 요청 중 입니다.");
                        }
                        deviceManager.ApprovalSearchRequest(bReadData);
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

                        boolean bConnectQrReader = false;

                        // Simple pay with B0, B1 or BC goes straight to a search request rather
                        // than card approval.
                        if ((paymentType.equals("simplePay") && (transCode.equals("B0") || transCode.equals("B1"))) || (paymentType.equals("simplePay") && transCode.equals("BC"))) {
                            bConnectQrReader = true;
                        }

                        boolean bBarcodeRead = false;

                        if ("multi".equals(reader_detail_type) && (("S0".equals(transCode)) || ("S1".equals(transCode)))) {
                            if (bReadData != null && bReadData.length > 9) {
                                // For a multi reader on an S0/S1 request, the character '6' at
                                // index 9 marks the read as a barcode instead of a card. The
                                // length check above keeps index 9 in range.
                                if (bReadData[9] == '6') {
                                    bBarcodeRead = true;
                                }
                            }
                        }

                        if (bConnectQrReader) {
                            approvalProcessDialog = new ApprovalProcessDialog(VposAuthActivity.this, (tranType.equals("1") ? "승인" : "취소") + " 처리 진행 중입니다.", totalAmountString + "원");
                            approvalProcessDialog.show();

                            deviceManager.ApprovalSearchRequest(bReadData);
                        } else if (bBarcodeRead) {
                            if (paymentType.equals("donationCreditCard")) {
                                returnFailResult("9999", "기부거래는 간편결제를 지원하지 않습니다.");
                            } else {
                                int nBarcodeDataLen = -1;

                                if (bReadData.length >= 54) {
                                    try {
                                        // The barcode length field is four ASCII digits at bytes
                                        // 50..53 and the barcode text starts at byte 54; for
                                        // example the characters "0020" give a length of 20, read
                                        // from bytes 54..73.
                                        nBarcodeDataLen = Integer.parseInt(String.format("%c%c%c%c", bReadData[50], bReadData[51], bReadData[52], bReadData[53]));
                                    } catch (NumberFormatException e) {
                                        nBarcodeDataLen = -1;
                                    }
                                }

                                // A negative length means the field was missing or not numeric. A
                                // length larger than bReadData.length - 54 would read past the end
                                // of the array, so both cases are rejected before the copy.
                                if (nBarcodeDataLen < 0 || nBarcodeDataLen > bReadData.length - 54) {
                                    returnFailResult("9999", "바코드 데이터 오류");
                                } else {
                                    byte []sBarcodeData = new byte[nBarcodeDataLen];

                                    System.arraycopy(bReadData, 54, sBarcodeData, 0, nBarcodeDataLen);

                                    paymentType = "simplePay";
                                    // Rewrites the request as a simple-pay barcode transaction: Q0
                                    // for approval (tranType "1") and Q1 otherwise, so later steps
                                    // see the new type.
                                    getIntent().putExtra("byTran", tranType.equals("1") ? "Q0" : "Q1");
                                    // The barcode is processed after 500 ms on a new Handler, not
                                    // inline inside the reader callback.
                                    new Handler().postDelayed(() -> {
                                        String sBarcodeStr = new String(sBarcodeData);
                                        barcodeProcess(sBarcodeStr);
                                    }, 500);
                                }
                            }
                        } else {
                            Constants.SignPadType signPadType = Constants.SignPadType.getByCode(SharedPrefManager.getInstance(VposAuthActivity.this).GetString("ConfigInfo", "sign_pad_type", ""));

                            // totalAmountString may contain thousands separators, so commas are
                            // removed before parsing. For example, "51,000" becomes 51000.
                            long nComparePaymentAmount = Long.parseLong(totalAmountString.replace(",", ""));

                            boolean bPinpadOrSign = false;

                            // Only credit, donation credit and simple-pay 10/11 are subject to the
                            // PIN or signature rules. All other types are approved directly at
                            // line 548.
                            if (paymentType.equals("creditCard") || paymentType.equals("donationCreditCard")) {
                                bPinpadOrSign = true;
                            } else {
                                if (paymentType.equals("simplePay")) {
                                    if (transCode.equals("10") || transCode.equals("11")) {
                                        bPinpadOrSign = true;
                                    }
                                }
                            }

                            // cardReaderType stays empty for PAX_BLE and for readers not listed.
                            // isOverseasUnionPay and getMaskedCardNumber receive it as it is.
                            String cardReaderType = "";

                            if (readerType.equals(Constants.ReaderType.KOVAN)) {
                                cardReaderType = reader_detail_type;
                            } else if (readerType.equals(Constants.ReaderType.PAX)) {
                                cardReaderType = "multi";
                            } else if (readerType.equals(Constants.ReaderType.C1IT)) {
                                cardReaderType = "normal";
                            } else if (readerType.equals(Constants.ReaderType.TELRENO)) {
                                cardReaderType = "normal";
                            }

                            boolean bOverseasUnionPayCard = isOverseasUnionPay(bReadData, cardReaderType);

                            // An overseas UnionPay card on a credit payment needs a PIN first. The
                            // PIN entry screen depends on the sign pad type: DISPLAY and MULTPAD
                            // use the on-screen pinpad, SIGNPAD uses the external device app, and
                            // any other type is refused.
                            if ((paymentType.equals("creditCard") || paymentType.equals("donationCreditCard")) && bOverseasUnionPayCard) {
                                String maskedCardNo = getMaskedCardNumber(bReadData, cardReaderType);

                                if (signPadType.equals(Constants.SignPadType.DISPLAY) || signPadType.equals(Constants.SignPadType.MULTPAD)) {
                                    PinpadDialog pinpadDialog = new PinpadDialog(VposAuthActivity.this, signPadType.equals(Constants.SignPadType.MULTPAD) ? "reader" : "", "A4", maskedCardNo, new PinpadEventListener() {
                                        @Override
                                        public void OnResultPinLive(String pinLiveData) {

                                        }

                                        @Override
                                        public void OnResultComplate(boolean bResult, String strPinblock, int pinData) {
                                            if (bResult) {
                                                Log.d("Pinpad", "OnResultComplate : " + bResult + ", pinData : " + strPinblock);

                                                // After the PIN, amounts up to 50,000, or a NOSIGN
                                                // pad, are approved without a signature. Larger
                                                // amounts go on to a signature step that also
                                                // carries the PIN block.
                                                if (nComparePaymentAmount <= 50000 || signPadType.equals(Constants.SignPadType.NOSIGN)) {
                                                    approvalProcessDialog = new ApprovalProcessDialog(VposAuthActivity.this, (tranType.equals("1") ? "승인" : "취소") + " 처리 진행 중입니다.", totalAmountString + "원");
                                                    try {
                                                        approvalProcessDialog.show();

                                                        Handler mHandler = new Handler(Looper.getMainLooper());
                                                        mHandler.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // The 500 ms delay lets the processing dialog appear
                                                                // first. The request is skipped if the activity
                                                                // started finishing in the meantime, for example
                                                                // after a cancel.
                                                                if (!isFinishing()) {
                                                                    deviceManager.ApprovalRequestBySignWithPinBlock(bReadData, "".getBytes(), 0, strPinblock);
                                                                } else {
                                                                    AppLogManager.LogWrite(VposAuthActivity.this, VposAuthActivity.class.getSimpleName(), "카드 삽입 후 취소 버튼 클릭 [VposAuthActivity 종료중]");
                                                                }
                                                            }
                                                        }, 500);
                                                    } catch (Exception e) {
                                                        AppLogManager.LogWrite(VposAuthActivity.this, VposAuthActivity.class.getSimpleName(), "카드 삽입 후 취소 버튼 클릭 [ApprovalProcessDialog 열기 실패]");
                                                    }
                                                } else {
                                                    // When bySeumGbun is "ZZ", the signature is read
                                                    // from the stored image file instead of being
                                                    // captured. This throws if the extra is absent.
                                                    boolean bZzGbun = getIntent().getStringExtra("bySeumGbun").equals("ZZ");
                                                    if (bZzGbun) {
                                                        byte[] signBytes = new byte[1025];
                                                        byte[] copySignBytes = new byte[63];

                                                        try {
                                                            String PathName = Constants.SignImagePath;
                                                            File file = new File(PathName);
                                                            FileInputStream fin = new FileInputStream(file);
                                                            // The file is read as a 62-byte header, which is
                                                            // discarded, followed by 1024 bytes of image data
                                                            // that are then compressed. A missing or unreadable
                                                            // file fails with 8006.
                                                            fin.read(copySignBytes, 0, 62);
                                                            fin.read(signBytes, 0, 1024);

                                                            kovan_comp mComp = new kovan_comp();
                                                            int resultComp = mComp.kovan_compress(signBytes);
                                                            byte[] printSignData = mComp.rtn_SignByte();

                                                            fin.close();

                                                            approvalProcessDialog = new ApprovalProcessDialog(VposAuthActivity.this, (tranType.equals("1") ? "승인" : "취소") + " 처리 진행 중입니다.", totalAmountString + "원");
                                                            approvalProcessDialog.show();

                                                            // The receipt copy of the signature is Base64 only
                                                            // when compression returned a positive size.
                                                            // Otherwise it is empty, while the request still
                                                            // sends resultComp as given.
                                                            if (resultComp > 0) {
                                                                base64SignData = Base64.encodeToString(printSignData, Base64.NO_WRAP);
                                                            } else {
                                                                base64SignData = "";
                                                            }

                                                            deviceManager.ApprovalRequestBySignWithPinBlock(bReadData, printSignData, resultComp, strPinblock);
                                                        } catch (FileNotFoundException e) {
                                                            Log.d("VPOS-D", "[StartActivity] FileNotFoundException [" + e.getMessage() + "]");

                                                            deviceManager.DisconnectDevice();
                                                            returnFailResult("8006", "서명이 완료되지 않아 거래가 거절되었습니다.");
                                                        } catch (IOException e) {
                                                            Log.d("VPOS-D", "[StartActivity] IOException [" + e.getMessage() + "]");

                                                            deviceManager.DisconnectDevice();
                                                            returnFailResult("8006", "서명이 완료되지 않아 거래가 거절되었습니다.");
                                                        }
                                                    } else {
                                                        if (signPadType.equals(Constants.SignPadType.DISPLAY) || signPadType.equals(Constants.SignPadType.MULTPAD)) {
                                                            SignDialog signDialog = new SignDialog(VposAuthActivity.this, signPadType.equals(Constants.SignPadType.MULTPAD) ? "reader" : "", false, totalAmountString, new SignEventListener() {
                                                                @Override
                                                                public void OnResult(boolean bResult, byte[] signBytes, int signSize) {
                                                                    if (bResult) {
                                                                        approvalProcessDialog = new ApprovalProcessDialog(VposAuthActivity.this, (tranType.equals("1") ? "승인" : "취소") + " 처리 진행 중입니다.", totalAmountString + "원");
                                                                        approvalProcessDialog.show();

                                                                        if (signSize > 0) {
                                                                            base64SignData = Base64.encodeToString(signBytes, Base64.NO_WRAP);
                                                                        } else {
                                                                            base64SignData = "";
                                                                        }

                                                                        deviceManager.ApprovalRequestBySignWithPinBlock(bReadData, signBytes, signSize, strPinblock);
                                                                    } else {
                                                                        deviceManager.DisconnectDevice();
                                                                        returnFailResult("8006", "서명이 완료되지 않아 거래가 취소되었습니다.");
                                                                    }
                                                                }
                                                            });
                                                            signDialog.show();
                                                        } else {
                                                            if (signPadType.equals(Constants.SignPadType.SIGNPAD)) {
                                                                signApprovalOtcData = "";
                                                                signReceiveSimplePayInfo = "";
                                                                signApprovalDiscountAmount = 0;

                                                                // The card data is copied into requestData because
                                                                // the signature-pad result comes back later through
                                                                // signPadLauncher. On launch failure the copy is
                                                                // wiped with Dmemset.
                                                                requestData = new byte[bReadData.length];
                                                                for (int i = 0; i < bReadData.length; i++) {
                                                                    requestData[i] = bReadData[i];
                                                                }

                                                                try {
                                                                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("devicecontrol_app://devicesignactivity"));
                                                                    intent.putExtra("byActive", "DeviceCtrSign");

                                                                    JSONObject request = new JSONObject();
                                                                    request.put("byCommMsg1", "금액 : " + totalAmountString + "원");
                                                                    request.put("byCommMsg2", "서명하세요");
                                                                    intent.putExtra("byRequest", request.toString());
                                                                    signPadLauncher.launch(intent);
                                                                } catch (Exception e) {
                                                                    deviceManager.DisconnectDevice();
                                                                    if (requestData != null) {
                                                                        FTDriverUtil.Dmemset(requestData);
                                                                    }
                                                                    returnFailResult("8006", "서명이 완료되지 않아 거래가 취소되었습니다." + "디바이스APP이 설치되었는지 확인해주세요.");
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                deviceManager.DisconnectDevice();
                                                returnFailResult("8006", "번호 입력이 완료되지 않아 거래가 취소되었습니다.");
                                            }
                                        }

                                        @Override
                                        public void OnResultCancle() {

                                        }

                                        @Override
                                        public void OnError(String errorType, String resultMsg) {
                                            deviceManager.DisconnectDevice();
                                            returnFailResult("9999", resultMsg);
                                        }
                                    });
                                    pinpadDialog.show();
                                } else if (signPadType.equals(Constants.SignPadType.SIGNPAD)) {
                                    signApprovalOtcData = "";
                                    signReceiveSimplePayInfo = "";
                                    signApprovalDiscountAmount = 0;

                                    requestData = new byte[bReadData.length];
                                    for (int i = 0; i < bReadData.length; i++) {
                                        requestData[i] = bReadData[i];
                                    }

                                    try {
                                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("devicecontrol_app://devicesignactivity"));
                                        intent.putExtra("byActive", "DeviceCtrPassword");

                                        JSONObject request = new JSONObject();
                                        request.put("byCommMsg1", "금액 : " + totalAmountString + "원");
                                        request.put("byCommMsg2", "비밀번호를 입력하세요");
                                        request.put("byPinMaskingCard", maskedCardNo);

                                        intent.putExtra("byRequest", request.toString());
                                        signPadLauncher.launch(intent);
                                    } catch (Exception e) {
                                        deviceManager.DisconnectDevice();
                                        if (requestData != null) {
                                            FTDriverUtil.Dmemset(requestData);
                                        }
                                        returnFailResult("8006", "서명이 완료되지 않아 거래가 취소되었습니다." + "디바이스APP이 설치되었는지 확인해주세요.");
                                    }
                                } else {
                                    deviceManager.DisconnectDevice();
                                    returnFailResult("9999", "무서명 설정 상태로 거래가 취소되었습니다.\n장치설정의 서명패드를 확인해주세요.");
                                }
                            } else {
                                // This approves without a signature when the type needs neither
                                // PIN nor signature, the amount is at most 50,000, or the pad is
                                // NOSIGN.
                                if (!bPinpadOrSign || nComparePaymentAmount <= 50000 || signPadType.equals(Constants.SignPadType.NOSIGN)) {
                                    approvalProcessDialog = new ApprovalProcessDialog(VposAuthActivity.this, (tranType.equals("1") ? "승인" : "취소") + " 처리 진행 중입니다.", totalAmountString + "원");
                                    try {
                                        approvalProcessDialog.show();

                                        Handler mHandler = new Handler(Looper.getMainLooper());
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!isFinishing()) {
                                                    deviceManager.ApprovalRequest(bReadData);
                                                } else {
                                                    AppLogManager.LogWrite(VposAuthActivity.this, VposAuthActivity.class.getSimpleName(), "카드 삽입 후 취소 버튼 클릭 [VposAuthActivity 종료중]");
                                                }
                                            }
                                        }, 500);
                                    } catch (Exception e) {
                                        AppLogManager.LogWrite(VposAuthActivity.this, VposAuthActivity.class.getSimpleName(), "카드 삽입 후 취소 버튼 클릭 [ApprovalProcessDialog 열기 실패]");
                                    }
                                } else {
                                    boolean bZzGbun = getIntent().getStringExtra("bySeumGbun").equals("ZZ");
                                    if (bZzGbun) {
                                        byte[] signBytes = new byte[1025];
                                        byte[] copySignBytes = new byte[63];

                                        try {
                                            String PathName = Constants.SignImagePath;
                                            File file = new File(PathName);
                                            FileInputStream fin = new FileInputStream(file);
                                            fin.read(copySignBytes, 0, 62);
                                            fin.read(signBytes, 0, 1024);

                                            kovan_comp mComp = new kovan_comp();
                                            int resultComp = mComp.kovan_compress(signBytes);
                                            byte[] printSignData = mComp.rtn_SignByte();

                                            fin.close();

                                            approvalProcessDialog = new ApprovalProcessDialog(VposAuthActivity.this, (tranType.equals("1") ? "승인" : "취소") + " 처리 진행 중입니다.", totalAmountString + "원");
                                            approvalProcessDialog.show();

                                            if (resultComp > 0) {
                                                base64SignData = Base64.encodeToString(printSignData, Base64.NO_WRAP);
                                            } else {
                                                base64SignData = "";
                                            }

                                            deviceManager.ApprovalRequestBySign(bReadData, printSignData, resultComp);
                                        } catch (FileNotFoundException e) {
                                            Log.d("VPOS-D", "[StartActivity] FileNotFoundException [" + e.getMessage() + "]");

                                            deviceManager.DisconnectDevice();
                                            returnFailResult("8006", "서명이 완료되지 않아 거래가 거절되었습니다.");
                                        } catch (IOException e) {
                                            Log.d("VPOS-D", "[StartActivity] IOException [" + e.getMessage() + "]");

                                            deviceManager.DisconnectDevice();
                                            returnFailResult("8006", "서명이 완료되지 않아 거래가 거절되었습니다.");
                                        }
                                    } else {
                                        if (signPadType.equals(Constants.SignPadType.DISPLAY) || signPadType.equals(Constants.SignPadType.MULTPAD)) {
                                            SignDialog signDialog = new SignDialog(VposAuthActivity.this, signPadType.equals(Constants.SignPadType.MULTPAD) ? "reader" : "", false, totalAmountString, new SignEventListener() {
                                                @Override
                                                public void OnResult(boolean bResult, byte[] signBytes, int signSize) {
                                                    if (bResult) {
                                                        approvalProcessDialog = new ApprovalProcessDialog(VposAuthActivity.this, (tranType.equals("1") ? "승인" : "취소") + " 처리 진행 중입니다.", totalAmountString + "원");
                                                        approvalProcessDialog.show();

                                                        if (signSize > 0) {
                                                            base64SignData = Base64.encodeToString(signBytes, Base64.NO_WRAP);
                                                        } else {
                                                            base64SignData = "";
                                                        }

                                                        deviceManager.ApprovalRequestBySign(bReadData, signBytes, signSize);
                                                    } else {
                                                        deviceManager.DisconnectDevice();
                                                        returnFailResult("8006", "서명이 완료되지 않아 거래가 취소되었습니다.");
                                                    }
                                                }
                                            });
                                            signDialog.show();
                                        } else if (signPadType.equals(Constants.SignPadType.SIGNPAD)) {
                                            signApprovalOtcData = "";
                                            signReceiveSimplePayInfo = "";
                                            signApprovalDiscountAmount = 0;

                                            requestData = new byte[bReadData.length];
                                            for (int i = 0; i < bReadData.length; i++) {
                                                requestData[i] = bReadData[i];
                                            }

                                            try {
                                                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("devicecontrol_app://devicesignactivity"));
                                                intent.putExtra("byActive", "DeviceCtrSign");

                                                JSONObject request = new JSONObject();
                                                request.put("byCommMsg1", "금액 : " + totalAmountString + "원");
                                                request.put("byCommMsg2", "서명하세요");
                                                intent.putExtra("byRequest", request.toString());
                                                signPadLauncher.launch(intent);
                                            } catch (Exception e) {
                                                deviceManager.DisconnectDevice();
                                                if (requestData != null) {
                                                    FTDriverUtil.Dmemset(requestData);
                                                }
                                                returnFailResult("8006", "서명이 완료되지 않아 거래가 취소되었습니다." + "디바이스APP이 설치되었는지 확인해주세요.");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void OnApprovalResult(JSONObject jsonData, ApprovalResult approvalResult) {
                    if (approvalProcessDialog != null) {
                        if (approvalProcessDialog.isShowing()) {
                            approvalProcessDialog.dismiss();
                        }

                        approvalProcessDialog = null;
                    }

                    // The search info is kept before checking the result code, so it is available
                    // on both success and failure.
                    easyAuthInfo = approvalResult.getSearchResultInfo();

                    // Only result code 0000 leads to printing and a success result. Any other code
                    // is returned to the caller with the server message.
                    if (approvalResult.getResultCode().equals("0000")) {
                        printProcess(jsonData, approvalResult.getResultCode(), approvalResult.getCardBinNum(),
                                approvalResult.getCreditMbrCode(),
                                approvalResult.getRespServerTime(),
                                approvalResult.getAmountNum(),
                                approvalResult.getTaxNum(),
                                approvalResult.getApprovalNo(),
                                approvalResult.getIssuerCode(),
                                approvalResult.getIssuerName(),
                                approvalResult.getPurchaseCode(),
                                approvalResult.getPurchaseName(),
                                approvalResult.getServerMsg(),
                                approvalResult.getPrintMsg(),
                                approvalResult.getVanUniqueTranNum(),
                                approvalResult.getGaPoint(),
                                approvalResult.getBalPoint(),
                                approvalResult.getNuPoint(),
                                approvalResult.getReceiptNo(),
                                approvalResult.getDccFlag(),
                                approvalResult.getWcc(),
                                "",
                                approvalResult.getVanOrOffpgGubun(),
                                approvalResult.getServerPointHalbu());
                    } else {
                        returnFailResult(approvalResult.getResultCode(), approvalResult.getServerMsg());
                    }
                }

                @Override
                public void OnApprovalSearchResult(String sSimpleResultInfo) {
                    int nLength = sSimpleResultInfo.length();
                    easyAuthInfo = sSimpleResultInfo;

                    boolean bSimpleAuth = false;
                    String easyAuthWay = "", strParsedOtc = "";
                    long easyAuthAmount = 0;

                    // Seven characters is the minimum needed to read the three-letter tag and the
                    // four-digit size. Shorter results fall through to the 5008 failure.
                    if (nLength >= 7) {
                        if (sSimpleResultInfo.substring(0, 3).equals("SPS")) {
                            // An SPS record has a four-digit size at offsets 3..6 and is only
                            // parsed when that size is at least 168. Below that size bSimpleAuth
                            // stays false and the result is a 5008 failure.
                            int nSize = Integer.parseInt(sSimpleResultInfo.substring(3, 7)); //SIZE
                            if (nSize >= 168) {
                                bSimpleAuth = true;

                                // Fixed SPS layout: the payment way is at 41..44, a nine-digit
                                // amount at 48..56, and the additional info starts at 135. A size
                                // field of at least 168 is taken to mean these offsets exist.
                                easyAuthWay = sSimpleResultInfo.substring(41, 45); //결제 수단
                                easyAuthAmount = Long.parseLong(sSimpleResultInfo.substring(48, 57)); //결제 금액

                                String sParsedAddInfo = "";
                                // When fewer than 4 characters follow offset 135, the additional
                                // info is empty. Otherwise the first 3 characters are skipped and
                                // the rest is trimmed to give the OTC value.
                                if (sSimpleResultInfo.substring(135).length() < 4) {
                                    sParsedAddInfo = "";
                                } else {
                                    sParsedAddInfo = sSimpleResultInfo.substring(135).substring(3).trim(); //추가정보
                                }

                                strParsedOtc = sParsedAddInfo;
                            }
                        } else if (sSimpleResultInfo.substring(0, 3).equals("HRP")) {
                            // An HRP record needs a size of at least 60. It is always treated as
                            // WAY2. The OTC is taken from 10..46 only when the three characters at
                            // 7..9 are "OTC".
                            int nSize = Integer.parseInt(sSimpleResultInfo.substring(3, 7)); //SIZE
                            if (nSize >= 60) {
                                bSimpleAuth = true;

                                easyAuthWay = "WAY2";
                                String sParsedAddInfo = sSimpleResultInfo.substring(7, 10);
                                if (sParsedAddInfo.equals("OTC")) {
                                    sParsedAddInfo = sSimpleResultInfo.substring(10, 47);
                                } else {
                                    sParsedAddInfo = "";
                                }

                                strParsedOtc = sParsedAddInfo;
                            }
                        }
                    }

                    if (bSimpleAuth) {
                        final String strParsedOtcNum = strParsedOtc;

                        if (easyAuthWay.equals("WAY1")) {
                            // WAY1 supports lump-sum payment only. Any installPeriod other than
                            // "00" is refused before a request goes to the device.
                            if (installPeriod.equals("00")) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // WAY1 is sent as B0 for approval and B1 for cancel, with
                                        // no signature, after a 1 s delay.
                                        deviceManager.ApprovalRequestBySearch(tranType.equals("1") ? "B0" : "B1", strParsedOtcNum, sSimpleResultInfo, 0, null, 0);
                                    }
                                }, 1000);
                            } else {
                                returnFailResult("9999", "간편결제 머니는 할부거래를 지원하지 않습니다.");
                            }
                        } else if (easyAuthWay.equals("WAY2")) {
                            Constants.SignPadType signPadType = Constants.SignPadType.getByCode(SharedPrefManager.getInstance(VposAuthActivity.this).GetString("ConfigInfo", "sign_pad_type", ""));
                            long nComparePaymentAmount = Long.parseLong(totalAmountString.replace(",", ""));

                            // WAY2 asks for a signature only when the amount is above 50,000 and
                            // the pad is not NOSIGN. For example, 50,000 is sent unsigned and
                            // 50,001 asks for a signature. The request uses code 10 or 11.
                            if (nComparePaymentAmount > 50000 && !signPadType.equals(Constants.SignPadType.NOSIGN)) {
                                if (approvalProcessDialog != null) {
                                    if (approvalProcessDialog.isShowing()) {
                                        approvalProcessDialog.dismiss();
                                    }

                                    approvalProcessDialog = null;
                                }

                                if (signPadType.equals(Constants.SignPadType.DISPLAY) || signPadType.equals(Constants.SignPadType.MULTPAD)) {
                                    SignDialog signDialog = new SignDialog(VposAuthActivity.this, signPadType.equals(Constants.SignPadType.MULTPAD) ? "reader" : "", false, totalAmountString, new SignEventListener() {
                                        @Override
                                        public void OnResult(boolean bResult, byte[] signBytes, int signSize) {
                                            if (bResult) {
                                                approvalProcessDialog = new ApprovalProcessDialog(VposAuthActivity.this, (tranType.equals("1") ? "승인" : "취소") + " 처리 진행 중입니다.", totalAmountString + "원");
                                                approvalProcessDialog.show();

                                                if (signSize > 0) {
                                                    base64SignData = Base64.encodeToString(signBytes, Base64.NO_WRAP);
                                                } else {
                                                    base64SignData = "";
                                                }

                                                deviceManager.ApprovalRequestBySearch(tranType.equals("1") ? "10" : "11", strParsedOtcNum, sSimpleResultInfo, 0, signBytes, signSize);
                                            } else {
                                                deviceManager.DisconnectDevice();
                                                returnFailResult("8006", "서명이 완료되지 않아 거래가 취소되었습니다.");
                                            }
                                        }
                                    });
                                    signDialog.show();
                                } else if (signPadType.equals(Constants.SignPadType.SIGNPAD)) {
                                    // For an external signature pad, the OTC, raw search info and
                                    // amount are kept in fields because the result comes back
                                    // later through signPadLauncher rather than in this callback.
                                    signApprovalOtcData = strParsedOtc;
                                    signReceiveSimplePayInfo = sSimpleResultInfo;
                                    signApprovalDiscountAmount = easyAuthAmount;

                                    try {
                                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("devicecontrol_app://devicesignactivity"));
                                        intent.putExtra("byActive", "DeviceCtrSign");

                                        JSONObject request = new JSONObject();
                                        request.put("byCommMsg1", "금액 : " + totalAmountString + "원");
                                        request.put("byCommMsg2", "서명하세요");
                                        intent.putExtra("byRequest", request.toString());
                                        signPadLauncher.launch(intent);
                                    } catch (Exception e) {
                                        deviceManager.DisconnectDevice();
                                        returnFailResult("8006", "서명이 완료되지 않아 거래가 취소되었습니다." + "디바이스APP이 설치되었는지 확인해주세요.");
                                    }
                                }
                            } else {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        deviceManager.ApprovalRequestBySearch(tranType.equals("1") ? "10" : "11", strParsedOtcNum, sSimpleResultInfo, 0, null, 0);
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

                            returnFailResult("5008", "조회오류");
                        }
                    } else {
                        if (approvalProcessDialog != null) {
                            if (approvalProcessDialog.isShowing()) {
                                approvalProcessDialog.dismiss();
                            }

                            approvalProcessDialog = null;
                        }

                        returnFailResult("5008", "조회오류");
                    }
                }

                @Override
                public void onReceiveSelectAppeal(String byDialogTitle, String bySdFunctionName) {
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

                    Constants.SignPadType signPadType = Constants.SignPadType.getByCode(SharedPrefManager.getInstance(VposAuthActivity.this).GetString("ConfigInfo", "sign_pad_type", ""));

                    if (signPadType.equals(Constants.SignPadType.DISPLAY) || signPadType.equals(Constants.SignPadType.MULTPAD)) {
                        selectListDialog = new SelectListDialog(VposAuthActivity.this, "", byDialogTitle, bySdFunctionName, new PinpadEventListener() {
                            @Override
                            public void OnResultPinLive(String s) {

                            }

                            @Override
                            public void OnResultComplate(boolean bResult, String strAid, int nCurrentList) {
                                if (selectListDialog != null) {
                                    if (selectListDialog.isShowing()) {
                                        selectListDialog.dismiss();
                                    }

                                    selectListDialog = null;
                                }

                                if (bResult) {
                                    AppLogManager.LogWrite(VposAuthActivity.this, "PaymentActivity", "Receive Selected AID Index : " + nCurrentList + " AID List : " + strAid);
                                    LogcatManager.ShowLogcat(3, "Receive Selected AID Index : " + nCurrentList + " AID List : " + strAid);

                                    deviceManager.sendSelectedAID(nCurrentList);
                                } else {
                                    deviceManager.DisconnectDevice();
                                    returnFailResult("9999", "AID 선택이 완료 되지 않아 거래가 취소되었습니다.");
                                }
                            }

                            @Override
                            public void OnResultCancle() {

                            }

                            @Override
                            public void OnError(String errorType, String resultMsg) {
                                if (selectListDialog != null) {
                                    if (selectListDialog.isShowing()) {
                                        selectListDialog.dismiss();
                                    }

                                    selectListDialog = null;
                                }

                                deviceManager.DisconnectDevice();
                                returnFailResult("9999", resultMsg);
                            }
                        });
                        selectListDialog.show();
                    } else if (signPadType.equals(Constants.SignPadType.SIGNPAD)) {
                        ArrayList<String> byList = new ArrayList<>();
                        byList.clear();

                        // The first character of bySdFunctionName is the AID count, and the rest
                        // holds 16-character AID entries. Entries go to byCommMsg2 onward, up to
                        // count entries; byCommMsg1 is the title.
                        int nSize = Integer.parseInt(bySdFunctionName.substring(0, 1));
                        String strList = bySdFunctionName.substring(1);

                        int nStartIndex = 0, nEndIndex = 0;
                        int nListCount = 2;

                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("devicecontrol_app://devicesignactivity"));
                        intent.putExtra("byActive", "DeviceCtrAccountNumber");

                        try {
                            JSONObject request = new JSONObject();
                            // aidList keeps the entries sent to the pad so the selection returned
                            // through signPadLauncher can be matched back.
                            aidList = new JSONObject();

                            nEndIndex = 16;
                            request.put("byCommMsg1", "< AID 선택>");

                            // AID 목록은 16자리 단위
                            while (nStartIndex + 16 <= strList.length()) {
                                // Stops when the count limit is reached. A trailing piece shorter
                                // than 16 characters is never sent.
                                if (nListCount <= nSize + 1) {
                                    String tmp = strList.substring(nStartIndex, nEndIndex);

                                    request.put("byCommMsg" + nListCount, tmp);

                                    aidList.put("byCommMsg" + nListCount, tmp);
                                } else {
                                    break;
                                }

                                nStartIndex = nStartIndex + 16;
                                nEndIndex = nEndIndex + 16;
                                nListCount += 1;
                            }

                            intent.putExtra("byRequest", request.toString());
                            signPadLauncher.launch(intent);
                        } catch (Exception e) {
                            if (selectListDialog != null) {
                                if (selectListDialog.isShowing()) {
                                    selectListDialog.dismiss();
                                }

                                selectListDialog = null;
                            }

                            deviceManager.DisconnectDevice();
                            returnFailResult("9999", "서명이 완료되지 않아 거래가 취소되었습니다.\n디바이스APP이 설치되었는지 확인해주세요.");
                        }
                    } else {
                        if (selectListDialog != null) {
                            if (selectListDialog.isShowing()) {
                                selectListDialog.dismiss();
                            }

                            selectListDialog = null;
                        }

                        deviceManager.DisconnectDevice();
                        returnFailResult("9999", "무서명 설정 상태로 거래가 취소되었습니다.\n장치설정의 서명패드를 확인해주세요.");
                    }
                }

                @Override
                public void onReceiveNeedPinBlock(String pinBlockdata) {
                    // The sign pad type is read but the value is unused, and a fixed "00" is sent
                    // in reply to every PIN block request.
                    SharedPrefManager.getInstance(VposAuthActivity.this).GetString("ConfigInfo", "sign_pad_type", "");
                    deviceManager.sendPinBlock("00");
                }

                @Override
                public void OnMpmResult(JSONObject data, ApprovalResult approvalResult) {
                    String transCode = "";

                    String beP_Info = "";
                    boolean bNewMpm = false;

                    transCode = data.optString("transCode");

                    //beP_Info 길이 체크후 beP 옵션
                    if (approvalResult.getSearchResultInfo() != null && approvalResult.getSearchResultInfo().startsWith("MPM")) {
                        // An MPM result carries a four-digit size at 3..6. Only sizes of at least
                        // 28 count as the newer format, which has a four-character beP info at
                        // 7..10.
                        int nSize = Integer.parseInt(approvalResult.getSearchResultInfo().substring(3, 7));
                        if (nSize >= 28) {
                            bNewMpm = true;
                            beP_Info = approvalResult.getSearchResultInfo().substring(7, 11);
                        }
                    }

                    if (transCode.equals("G0")) {
                        if (approvalResult.getResultCode() != null && approvalResult.getResultCode().equals("0000") && bNewMpm) {
                            // For G0, the transaction number is at 11..30. The QR length is four
                            // digits at 69..72 and the Base64 QR text follows at 73. For example,
                            // "0100" takes characters 73..172.
                            mpmTranNumber = approvalResult.getSearchResultInfo().substring(11, 31);
                            mpmDialog.setPrintData(approvalResult.getSearchResultInfo());

                            int qr_info_len = Integer.parseInt(approvalResult.getSearchResultInfo().substring(69, 73));
                            String qr_info = approvalResult.getSearchResultInfo().substring(73, 73 + qr_info_len);

                            if (!mpmDialog.isShowing()) {
                                mpmDialog.show();
                            }

                            String qr_info_Decode = KovanEncodingUtils.getBase64Decode(qr_info);
                            mpmDialog.setMpmQrForUTF8(qr_info_Decode);
                            mpmDialog.setMessage("결제를 진행해 주세요");
                            mpmDialog.setVisibleCancelButton();

                            // Schedules the first G2 status check 5 s after the QR is shown. Each
                            // later G2 reply may schedule another check.
                            handler.postDelayed(mpmStateCheckRunnable, 5000);
                        } else {
                            if (mpmDialog != null) {
                                if (mpmDialog.isShowing()) {
                                    mpmDialog.dismiss();
                                }
                                mpmDialog = null;
                            }

                            returnFailResult("5008", "생성 오류");

                            return;
                        }
                    } else if (transCode.equals("G1")) {
                        // For G1, a 0000 result without the newer MPM format still ends as an 8001
                        // failure carrying the server message. Every G1 outcome closes the dialog
                        // and returns a failure.
                        if (approvalResult.getResultCode() != null && approvalResult.getResultCode().equals("0000") && !bNewMpm) {

                            if (mpmDialog != null) {
                                if (mpmDialog.isShowing()) {
                                    mpmDialog.dismiss();
                                }
                                mpmDialog = null;
                            }

                            returnFailResult("8001", approvalResult.getServerMsg());

                            return;
                        } else {
                            if (mpmDialog != null) {
                                if (mpmDialog.isShowing()) {
                                    mpmDialog.dismiss();
                                }
                                mpmDialog = null;
                            }

                            mpmTranNumber = "";

                            returnFailResult("5008", approvalResult.getServerMsg());

                            return;
                        }
                    } else if (transCode.equals("G2")) {
                        // A non-0000 G2 reply tagged "TTOQ" means keep polling. Polling continues
                        // every 5 s only while mpmDialog is still showing. If the dialog is gone,
                        // the method falls through with no result sent.
                        if (!approvalResult.getResultCode().equals("0000") && beP_Info.equals("TTOQ")) {
                            if (mpmDialog != null && mpmDialog.isShowing()) {
                                handler.postDelayed(mpmStateCheckRunnable, 5000);
                                return;
                            }
                        } else if (approvalResult.getResultCode().equals("0000") && !approvalResult.getApprovalNo().isEmpty()) {
                            if (mpmDialog != null) {
                                if (mpmDialog.isShowing()) {
                                    mpmDialog.dismiss();
                                }
                                mpmDialog = null;
                            }

                            String mpm_tran_no = mpmTranNumber;

                            mpm_tran_no = mpm_tran_no.trim();
                            mpmTranNumber = "";

                            printProcess(data, approvalResult.getResultCode(), mpm_tran_no,
                                    approvalResult.getCreditMbrCode(),
                                    approvalResult.getRespServerTime(),
                                    approvalResult.getAmountNum(),
                                    approvalResult.getTaxNum(),
                                    approvalResult.getApprovalNo(),
                                    approvalResult.getIssuerCode(),
                                    approvalResult.getIssuerName(),
                                    approvalResult.getPurchaseCode(),
                                    approvalResult.getPurchaseName(),
                                    approvalResult.getServerMsg(),
                                    approvalResult.getPrintMsg(),
                                    approvalResult.getVanUniqueTranNum(),
                                    approvalResult.getGaPoint(),
                                    approvalResult.getBalPoint(),
                                    approvalResult.getNuPoint(),
                                    approvalResult.getReceiptNo(),
                                    approvalResult.getDccFlag(),
                                    approvalResult.getWcc(),
                                    approvalResult.getSearchResultInfo(),
                                    approvalResult.getVanOrOffpgGubun(),
                                    approvalResult.getServerPointHalbu());
                            return;
                        } else {
                            if (mpmDialog != null) {
                                if (mpmDialog.isShowing()) {
                                    mpmDialog.dismiss();
                                }
                                mpmDialog = null;
                            }

                            mpmTranNumber = "";

                            returnFailResult("5008", approvalResult.getServerMsg());

                            return;
                        }

                    } else if (transCode.equals("G3")) {
                        // G3 approval follows the same rules as G2: code 0000 plus a non-empty
                        // approval number passes the saved transaction number on and clears it.
                        if (approvalResult.getResultCode() != null && approvalResult.getResultCode().equals("0000") && !approvalResult.getApprovalNo().isEmpty()) {
                            if (mpmDialog != null) {
                                if (mpmDialog.isShowing()) {
                                    mpmDialog.dismiss();
                                }
                                mpmDialog = null;
                            }

                            String mpm_tran_no = mpmTranNumber;

                            mpm_tran_no = mpm_tran_no.trim();
                            mpmTranNumber = "";

                            printProcess(data, approvalResult.getResultCode(), mpm_tran_no,
                                    approvalResult.getCreditMbrCode(),
                                    approvalResult.getRespServerTime(),
                                    approvalResult.getAmountNum(),
                                    approvalResult.getTaxNum(),
                                    approvalResult.getApprovalNo(),
                                    approvalResult.getIssuerCode(),
                                    approvalResult.getIssuerName(),
                                    approvalResult.getPurchaseCode(),
                                    approvalResult.getPurchaseName(),
                                    approvalResult.getServerMsg(),
                                    approvalResult.getPrintMsg(),
                                    approvalResult.getVanUniqueTranNum(),
                                    approvalResult.getGaPoint(),
                                    approvalResult.getBalPoint(),
                                    approvalResult.getNuPoint(),
                                    approvalResult.getReceiptNo(),
                                    approvalResult.getDccFlag(),
                                    approvalResult.getWcc(),
                                    approvalResult.getSearchResultInfo(),
                                    approvalResult.getVanOrOffpgGubun(),
                                    approvalResult.getServerPointHalbu());
                            return;
                        } else {
                            if (mpmDialog != null) {
                                if (mpmDialog.isShowing()) {
                                    mpmDialog.dismiss();
                                }
                                mpmDialog = null;
                            }

                            mpmTranNumber = "";

                            returnFailResult("5008", approvalResult.getServerMsg());

                            return;
                        }
                    }
                }

                @Override
                public void OnKeyDownloadResult(boolean bResult, String errorCode) {

                }

                @Override
                public void OnReceivePinLive(String pinLiveData) {

                }

                @Override
                public void OnReceivePinComplete(String strPinblock) {

                }

                @Override
                public void OnReceiveSignComplete() {

                }

                @Override
                public void OnReceiveSignRealtimeData(int x, int y) {

                }

                @Override
                public void OnStatusCheck(boolean bIsOnline, String statusMsg) {

                }

                @Override
                public void OnIntegrityResult(boolean bResult) {

                }

                @Override
                public void OnStoreInfoDownloadResult(boolean bResult, String errorCode) {

                }
            });
        }
    }
}
