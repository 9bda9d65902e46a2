package com.zallezo.appvpos.view.payment;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;
import com.zallezo.appvpos.BaseActivity;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.device.CatTerminalManager;
import com.zallezo.appvpos.device.DeviceManager;
import com.zallezo.appvpos.device.usbreader.usbmodule.FTDriverUtil;
import com.zallezo.appvpos.dialog.ApprovalProcessDialog;
import com.zallezo.appvpos.dialog.CommonDialog;
import com.zallezo.appvpos.dialog.MpmDialog;
import com.zallezo.appvpos.dialog.PaymentProcessDialog;
import com.zallezo.appvpos.dialog.RequestProcessDialog;
import com.zallezo.appvpos.dialog.SelectListDialog;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payment screen: view references, payment state fields and the activity result
 * launchers for QR/barcode scanning, receipt printing and the signature/PIN pad.
 */
public class PaymentActivity extends BaseActivity {
    private SelectListDialog selectListDialog;
    private RequestProcessDialog requestProcessDialog;
    private PaymentProcessDialog paymentProcessDialog;
    private MpmDialog mpmDialog;

    private byte[] requestData = null;

    //최종매출금액
    private TextView totalAmountTextView;
    //개별매출금액
    private EditText amountEditText;
    private EditText vatAmountEditText;
    //봉사료
    private EditText serviceAmountEditText;
    //면세금액
    private EditText taxFreeAmountEditText;
    //매출금액 메시지 TextView
    private TextView amountInputMessageTextView;

    //해외간편결제시 거래방법
    private LinearLayout overseasSimplePayLayout;
    private TextView overseasSimplePayTypeTextView;

    //할부선택
    private LinearLayout installmentLayout;
    //거래유형
    private TextView tranTypeTextView;
    //할부기간
    private TextView installPeriodTextView;

    //원거래 일자
    private LinearLayout orgTranLayout;
    private EditText orgTranDateEditText;
    private TextView orgTranDateInputMessageTextView;
    //원거래 승인번호
    private EditText orgApprovalNoEditText;
    private TextView orgApprovalNoInputMessageTextView;

    private LinearLayout vatLayout;
    private LinearLayout serviceLayout;
    private LinearLayout taxFreeLayout;

    private ApprovalProcessDialog approvalProcessDialog;

    /**
     * Defaults choose a credit-card sale ("1") with no installment ("00"); tranType "1" is read as
     * approval and any other value as cancellation in the sign flow.
     */
    private String paymentType = "creditCard";
    private String overSimplePayType = "1";
    private String tranType = "1";
    private String installPeriod = "00";

    //서명정보
    private String base64SignData = "";
    //서명 -> 승인요청시 필요한 otcData
    private String signApprovalOtcData = "";
    //서명 -> 승인요청시 필요한 간편결제정보
    private String signReceiveSimplePayInfo = "";
    //서명 -> 승인요청시 가맹점할인금액
    private long signApprovalDiscountAmount = 0;

    private String printType;

    private boolean modifyYn = true; //금액수정여부
    private boolean tranTypeSelectYn = true; //거래유형 선택여부

    private String hardwareType;
    private Constants.HardwareType hardwareTypeEnum;

    //부가세 사용여부
    private String vatUseYn = "1";

    //금액 부가세 포함여부
    private String amountInnerVatYn = "1";

    //부가세율
    private String vatValue = "10";

    //면세 사용여부
    private String taxFreeYn = "1";

    //봉사료 사용여부
    private String serviceAmountYn = "1";

    //할부 사용여부
    private String installmentYn = "1";
    //할부 기준금액
    private String installmentAmount = "50000";

    private String transCode = "";

    private boolean receiptPrintRequestYn = false;

    //mpm결제 위해 필요한 변수들
    private boolean mpmRequestYn = false;

    //거래유형(매출,취소)
    private List<JSONObject> tranTypeArray = new ArrayList<>();

    //할부요청정보
    private List<JSONObject> installPeriodArray = new ArrayList<>();

    //해외간편결제시 거래방법
    private List<JSONObject> overseasSimplePayArray = new ArrayList<>();

    //단말기 제어
    private DeviceManager deviceManager = null;
    private CatTerminalManager catTerminalManager = null;

    private String mpmTranNumber = "";
    /**
     * Encrypted PIN block from the password pad; when it is non-empty, the approval request after
     * signing sends it along.
     */
    private String rtn_encPinBlock = "";

    /**
     * AID values keyed in the device's order; the index sent back for the chosen AID depends on
     * that key order.
     */
    private JSONObject aidList = null;

    private final Handler handler = new Handler();
    /**
     * Polls the MPM transaction state with request code "G2"; it is posted on the main-thread
     * handler so that the check can be repeated or cancelled.
     */
    private final Runnable mpmStateCheckRunnable = () -> requestMpmProcess("G2", getRequestMpmType());

    // 영수증출력 요청처리
    private final ActivityResultLauncher<Intent> cashSaveLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            String printReqData = data.getStringExtra("requestData");
                            JSONObject printReqJson = new JSONObject();

                            try {
                                // If the extra is missing or is not JSON, the empty object is kept
                                // and every optString lookup below returns "".
                                printReqJson = new JSONObject(printReqData);
                            } catch (Exception e) {

                            }

                            if (hardwareTypeEnum.equals(Constants.HardwareType.CAT)) {
                                // CAT terminal results use capitalised keys ("Halbu", "Amount",
                                // "Tax", "NonTax") while other hardware uses the app's own key
                                // names; both feed the same printProcess argument order.
                                // Long.parseLong throws when the tax-free field is missing or
                                // empty, because optString then returns "".
                                printProcess(printReqJson.optString("tranType"), printReqJson.optString("paymentType"), printReqJson.optString("receiptNo"), printReqJson.optString("Halbu"), printReqJson.optString("cardBinNum"), printReqJson.optString("creditMbrCode"), printReqJson.optString("respServerTime"), printReqJson.optString("Amount"), printReqJson.optString("Tax"), printReqJson.optString("ServiceFee"), String.valueOf(Long.parseLong(printReqJson.optString("NonTax"))), printReqJson.optString("TotalAmount"), printReqJson.optString("approvalNo"), printReqJson.optString("purchaseName"), printReqJson.optString("issuerName"), printReqJson.optString("printMsg"), printReqJson.optString("dccFlag"), printReqJson.optString("wcc"), "", "", "");
                            } else {
                                printProcess(printReqJson.optString("tranType"), printReqJson.optString("paymentType"), printReqJson.optString("receiptNo"), printReqJson.optString("installPeriod"), printReqJson.optString("cardBinNum"), printReqJson.optString("creditMbrCode"), printReqJson.optString("respServerTime"), printReqJson.optString("amount"), printReqJson.optString("vatAmount"), printReqJson.optString("serviceAmount"), String.valueOf(Long.parseLong(printReqJson.optString("taxFreeAmount"))), printReqJson.optString("totalAmount"), printReqJson.optString("approvalNo"), printReqJson.optString("purchaseName"), printReqJson.optString("issuerName"), printReqJson.optString("printMsg"), printReqJson.optString("dccFlag"), printReqJson.optString("wcc"), "", "", "");
                            }
                        }
                    }
                }
            }
    );


    //qr결제 - barcode인식
    private final ActivityResultLauncher<ScanOptions> barcodeReadingLauncher = registerForActivityResult(new ScanContract(),
            result -> {
                if (result.getContents() != null) {
                    String barcodeResult = result.getContents();

                    // The literal "RequestMPM" is a sentinel from the scanner screen asking to
                    // show a merchant-presented QR instead of handling a scanned code.
                    if (barcodeResult.equals("RequestMPM")) {
                        this.mpmQrCreateProcess(this.getRequestMpmType());
                    } else {
                        this.barcodeProcess(barcodeResult);
                    }
                }
            });

    //qr 결제 - 스캔 결과 처리
    private final ActivityResultLauncher<Intent> barcodeLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();

                    if (data != null) {
                        String barcodeResult = data.getStringExtra("SCAN_RESULT");

                        // getStringExtra returns null when "SCAN_RESULT" is absent, which makes
                        // this equals call throw.
                        if (barcodeResult.equals("RequestMPM")) {
                            this.mpmQrCreateProcess(this.getRequestMpmType());
                        } else {
                            this.barcodeProcess(barcodeResult);
                        }
                    }
                }
            }
    );

    //영수증 출력요청 결과
    private ActivityResultLauncher<Intent> printLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Result code 1 means printing finished, so the payment screen closes with no
                    // transition animation.
                    if (result.getResultCode() == 1) {
                        finish();
                        overridePendingTransition(0, 0);
                    } else {
                        Intent data = result.getData();
                        if (data != null) {
                            // Only a failure reported by the outside bill printer shows the server
                            // message; other results that carry data leave the screen open.
                            if(data.getStringExtra("rtn_byActive").equals("OutSideBillPrinter")){
                                String resResult = data.getStringExtra("rtn_Response");

                                String errorMessage = "";

                                try {
                                    JSONObject resJson = new JSONObject(resResult);

                                    errorMessage = resJson.optString("rtn_ServerMsg1");
                                } catch (Exception e) {

                                }

                                Toast.makeText(PaymentActivity.this, "영수증출력에 실패하였습니다." + errorMessage , Toast.LENGTH_SHORT).show();
                                finish();
                                overridePendingTransition(0, 0);
                            }

                        } else {
                            Toast.makeText(PaymentActivity.this, "영수증출력에 실패하였습니다.", Toast.LENGTH_SHORT).show();
                            finish();
                            overridePendingTransition(0, 0);
                        }
                    }
                }
            }
    );

    //signPad launcher
    private ActivityResultLauncher<Intent> signPadLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == 1) {
                        Intent data = result.getData();

                        if (data != null) {
                            String byActive = data.getStringExtra("rtn_byActive");

                            if (byActive == null) {
                                byActive = "";
                            }

                            if (byActive.equals("DeviceCtrSign")) {
                                String signResult = data.getStringExtra("rtn_Response");

                                JSONObject signResultJson = new JSONObject();
                                int rtn_Signdatalength = 0;
                                String rtn_Signdata = "";
                                try {
                                    signResultJson = new JSONObject(signResult);

                                    rtn_Signdatalength = signResultJson.optInt("rtn_Signdatalength", 0);
                                    rtn_Signdata = signResultJson.optString("rtn_Signdata");

                                } catch (Exception e) {

                                }

                                // A sign result counts as complete only when both the reported
                                // length and the Base64 payload are non-empty; a JSON parse
                                // failure leaves both at their defaults, so it is treated as an
                                // unfinished signature and the transaction is abandoned.
                                if (rtn_Signdatalength == 0 || rtn_Signdata.length() == 0) {
                                    //서명 미완료시 장치 해제 후 거래취소 처리
                                    deviceManager.DisconnectDevice();

                                    if (requestData != null) {
                                        // Wipes the pending request bytes after the device is
                                        // released so a cancelled transaction cannot be
                                        // resubmitted with stale card data; requestData may
                                        // already be null if no request was built.
                                        FTDriverUtil.Dmemset(requestData);
                                    }

                                    CommonDialog cd = new CommonDialog(PaymentActivity.this, "서명이 완료되지 않아 거래가 취소되었습니다.", "error", "확인", null);
                                    cd.show();
                                } else {


                                    approvalProcessDialog = new ApprovalProcessDialog(PaymentActivity.this, (tranType.equals("1") ? "승인" : "취소").concat(" 처리 진행 중입니다."), totalAmountTextView.getText().toString() + "원");
                                    approvalProcessDialog.show();

                                    //서명정보를 클래스 변수에 저장
                                    base64SignData = rtn_Signdata;
                                    //서명데이터를 Base64 decode 하여 byte로 승인요청
                                    byte[] hex = Base64.decode(rtn_Signdata, Base64.NO_WRAP);

                                    //kakaopay 또는 간편결제(B0, B1)건은 검색승인요청으로 진행
                                    if (paymentType.equals("kakaoPay") || (paymentType.equals("simplePay") && (transCode.equals("B0") || transCode.equals("B1")))) {
                                        // Search-based approval does not use requestData; it sends
                                        // the otc data and simple-pay info captured before the
                                        // sign pad opened, with a discount of 0L rather than
                                        // signApprovalDiscountAmount, and the sign bytes. Code
                                        // "10" is used for approval (tranType "1") and "11" for
                                        // anything else.
                                        deviceManager.ApprovalRequestBySearch(tranType.equals("1") ? "10" : "11", signApprovalOtcData, signReceiveSimplePayInfo, 0L, hex, rtn_Signdatalength);
                                    } else if(rtn_encPinBlock != null && rtn_encPinBlock.length() > 0) {
                                        //비밀번호결과 같이 전달
                                        deviceManager.ApprovalRequestBySignWithPinBlock(requestData, hex, rtn_Signdatalength, rtn_encPinBlock);
                                    } else {
                                        deviceManager.ApprovalRequestBySign(requestData, hex, rtn_Signdatalength);
                                    }
                                }

                            } else if (byActive.equals("DeviceCtrPassword")) {
                                String passwordResult = data.getStringExtra("rtn_Response");
                                JSONObject passwordResultJson = new JSONObject();
                                String rtn_PinEncpinblock = "";
                                // Cleared before parsing so that a failed or empty password
                                // response can never reuse the PIN block from an earlier attempt.
                                rtn_encPinBlock = "";
                                try {
                                    passwordResultJson = new JSONObject(passwordResult);
                                    rtn_PinEncpinblock = passwordResultJson.optString("rtn_PinEncpinblock");

                                    rtn_encPinBlock = rtn_PinEncpinblock;
                                } catch (Exception e) {
                                }

                                if (rtn_encPinBlock == null || rtn_encPinBlock.isEmpty()) {
                                    //비밀번호 입력 미완료시 장치 해제 후 취소 처리
                                    deviceManager.DisconnectDevice();

                                    if (requestData != null) {
                                        FTDriverUtil.Dmemset(requestData);
                                    }

                                    CommonDialog cd = new CommonDialog(PaymentActivity.this, "비밀번호 입력이 완료되지 않아 취소되었습니다.", "error", "확인", null);
                                    cd.show();
                                } else {
                                    // The device is released before the sign pad is launched, even
                                    // when the amount needs a signature, so the external device
                                    // app can take it over.
                                    deviceManager.DisconnectDevice();
                                    //50000원 초과시 서명 요청
                                    if (Integer.parseInt(totalAmountTextView.getText().toString().replace(",", "")) > 50000) {
                                        // These fields feed only the search-approval branch of the
                                        // sign result; they are reset here so that a card payment
                                        // coming through the password path does not carry
                                        // simple-pay data from an earlier attempt.
                                        signApprovalOtcData = "";
                                        signReceiveSimplePayInfo = "";
                                        signApprovalDiscountAmount = 0;
                                        try {

                                            // The sign pad lives in a separate device-control app
                                            // reached by a custom URI scheme; if it is not
                                            // installed, launch throws and the catch below cancels
                                            // the transaction.
                                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("devicecontrol_app://devicesignactivity"));
                                            i.putExtra("byActive", "DeviceCtrSign");

                                            JSONObject byRequest = new JSONObject();
                                            byRequest.put("byCommMsg1", "금액 : " + totalAmountTextView.getText().toString() + "원");
                                            byRequest.put("byCommMsg2", "서명하세요");

                                            i.putExtra("byRequest", byRequest.toString());

                                            signPadLauncher.launch(i);
                                        } catch(Exception e) {
                                            deviceManager.DisconnectDevice();

                                            if (requestData != null) {
                                                FTDriverUtil.Dmemset(requestData);
                                            }

                                            CommonDialog cd = new CommonDialog(PaymentActivity.this, "서명이 완료되지 않아 거래가 취소되었습니다.\n디바이스APP이 설치되었는지 확인해주세요.", "error", "확인", null);
                                            cd.show();
                                        }
                                        } else {
                                        // At or below the signature limit the approval goes out
                                        // immediately with an empty signature of length 0 together
                                        // with the PIN block.
                                        approvalProcessDialog = new ApprovalProcessDialog(PaymentActivity.this, (tranType.equals("1") ? "승인" : "취소").concat(" 처리 진행 중입니다."), totalAmountTextView.getText().toString() + "원");
                                        approvalProcessDialog.show();
                                        //비밀번호결과 같이 전달
                                        deviceManager.ApprovalRequestBySignWithPinBlock(requestData, "".getBytes(), 0, rtn_encPinBlock);

                                    }
                                }
                            } else if (byActive.equals("DeviceCtrAccountNumber")) {
                                String rtn_Response = data.getStringExtra("rtn_Response");

                                String selectedAid = "";

                                try {
                                    JSONObject rtn_ResponseJson = new JSONObject(rtn_Response);
                                    // The chosen AID is returned under the same key the password
                                    // response uses, so it is read from "rtn_PinEncpinblock" here
                                    // as well.
                                    selectedAid = rtn_ResponseJson.optString("rtn_PinEncpinblock");
                                } catch (Exception e) {

                                }

                                if (selectedAid.isEmpty()) {
                                    //AID 선택 미완료시 장치 해제 후 취소 처리
                                    deviceManager.DisconnectDevice();

                                    if (requestData != null) {
                                        FTDriverUtil.Dmemset(requestData);
                                    }

                                    CommonDialog cd = new CommonDialog(PaymentActivity.this, "AID 선택이 완료되지 않아 취소되었습니다.", "error", "확인", null);
                                    cd.show();
                                } else {
                                    if (aidList != null) {
                                        // The device expects the position of the chosen AID, not
                                        // its value. The index counts keys in the order
                                        // aidList.keys() returns them and stops at the first value
                                        // that matches, e.g. a match on the third key sends 2. If
                                        // no value matches, the loop ends with the index equal to
                                        // the number of keys.
                                        Iterator<String> keys = aidList.keys();

                                        int aidIndex = 0;

                                        //선택된 AID 값의 순번을 찾음
                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            String value = "";

                                            try {
                                                value = aidList.getString(key);
                                            } catch (JSONException e) {
                                                // A value that cannot be read as a string ends the
                                                // search and falls back to the first AID.
                                                aidIndex = 0;
                                                break;
                                            }

                                            if (selectedAid.equals(value)) {
                                                System.out.println("일치하는 값 발견! key: " + key + ", value: " + value);
                                                break;
                                            }

                                            aidIndex += 1;
                                        }

                                        deviceManager.sendSelectedAID(aidIndex);
                                    } else {
                                        // Without an AID list there is nothing to search, so the
                                        // first entry is selected.
                                        deviceManager.sendSelectedAID(0);
                                    }
                                }
                            } else {
                                // Any unknown result source under the success code is handled like
                                // an unfinished signature: the device is released and the
                                // transaction cancelled.
                                deviceManager.DisconnectDevice();

                                if (requestData != null) {
                                    FTDriverUtil.Dmemset(requestData);
                                }

                                CommonDialog cd = new CommonDialog(PaymentActivity.this, "서명이 완료되지 않아 거래가 취소되었습니다.", "error", "확인", null);
                                cd.show();
                            }

                        } else {
                            deviceManager.DisconnectDevice();

                            if (requestData != null) {
                                FTDriverUtil.Dmemset(requestData);
                            }

                            CommonDialog cd = new CommonDialog(PaymentActivity.this, "서명이 완료되지 않아 거래가 취소되었습니다.", "error", "확인", null);
                            cd.show();
                        }
                    } else {
                        // Any result code other than 1 counts as failure from the device app. Sign
                        // and password failures add the server message to the dialog when the
                        // response parses; every other case shows the plain cancel message.
                        Intent data = result.getData();

                       if (data != null) {
                           String byActive = data.getStringExtra("rtn_byActive");

                           if (byActive == null) {
                               byActive = "";
                           }

                           if (byActive.equals("DeviceCtrSign")) {
                            String resResult = data.getStringExtra("rtn_Response");

                            String errorMessage = "";

                            try {
                                JSONObject resJson = new JSONObject(resResult);

                                errorMessage = resJson.optString("rtn_ServerMsg1");
                            } catch (Exception e) {

                            }

                            deviceManager.DisconnectDevice();

                            if (requestData != null) {
                                FTDriverUtil.Dmemset(requestData);
                            }

                            CommonDialog cd = new CommonDialog(PaymentActivity.this,"서명이 완료되지 않아 거래가 취소되었습니다.\n" + errorMessage, "error", "확인", null);
                            cd.show();
                        } else if (byActive.equals("DeviceCtrPassword")) {
                            String resResult = data.getStringExtra("rtn_Response");

                            String errorMessage = "";

                            try {
                                JSONObject resJson = new JSONObject(resResult);

                                errorMessage = resJson.optString("rtn_ServerMsg1");
                            } catch (Exception e) {

                            }

                            deviceManager.DisconnectDevice();

                            if (requestData != null) {
                                FTDriverUtil.Dmemset(requestData);
                            }

                            CommonDialog cd = new CommonDialog(PaymentActivity.this,"서명이 완료되지 않아 거래가 취소되었습니다.\n" + errorMessage, "error", "확인", null);
                            cd.show();
                        } else {
                            deviceManager.DisconnectDevice();

                            if (requestData != null) {
                                FTDriverUtil.Dmemset(requestData);
                            }

                            CommonDialog cd = new CommonDialog(PaymentActivity.this, "서명이 완료되지 않아 거래가 취소되었습니다.", "error", "확인", null);
                            cd.show();
                        }
                       } else {
                           deviceManager.DisconnectDevice();

                           if (requestData != null) {
                               FTDriverUtil.Dmemset(requestData);
                           }

                           CommonDialog cd = new CommonDialog(PaymentActivity.this, "서명이 완료되지 않아 거래가 취소되었습니다.", "error", "확인", null);
                           cd.show();
                       }
                    }
                }
            }
    );
}
