/*
 * Runs one payment from amount entry to receipt. The input fields feed a total, and every request
 * builder recomputes that total the same way. The saved hardware type picks either a card-reader
 * DeviceManager or a networked CatTerminalManager to carry the request. All reader replies arrive
 * through one ReaderRequestEventListener, where receiptPrintRequestYn, mpmRequestYn and the last
 * transCode decide whether a reply is printer status, a merchant-QR step, or card data that first
 * needs a PIN, signature or AID choice. Those prompts run as in-app dialogs or in an external
 * device-control app opened by URI, whose answers return through signPadLauncher tagged by
 * rtn_byActive and resume from fields saved before the launch. A successful approval shows a
 * dialog whose dismissal calls printProcess, which routes the receipt to ReceiptPrintActivity, the
 * reader, an external print app or the CAT terminal, after which the screen closes.
 */
package com.zallezo.appvpos.view.payment;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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
import com.telreno.zoablesdk.Utils.ByteArray;
import com.zallezo.appvpos.BaseActivity;
import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.AppLogManager;
import com.zallezo.appvpos.common.ApprovalResult;
import com.zallezo.appvpos.common.BarcodeManager;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.LogcatManager;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.common.UtilManager;
import com.zallezo.appvpos.device.C1itReaderManager;
import com.zallezo.appvpos.device.CatTerminalManager;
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
import com.zallezo.appvpos.dialog.SelectCatSimplePayTypeDialog;
import com.zallezo.appvpos.dialog.SelectListDialog;
import com.zallezo.appvpos.dialog.SignDialog;
import com.zallezo.appvpos.listener.CatEventListener;
import com.zallezo.appvpos.listener.PinpadEventListener;
import com.zallezo.appvpos.listener.ReaderRequestEventListener;
import com.zallezo.appvpos.listener.SignEventListener;
import com.zallezo.appvpos.printerformat.KovanEncodingUtils;
import com.zallezo.appvpos.printerformat.KovanPrintDefine;
import com.zallezo.appvpos.printerformat.KovanPrintUtils;
import com.zallezo.appvpos.printerformat.KovanReceiptBuilder;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

// 인증요청 후 결제 진행 화면
// - 신용, 간편, 현금
/*
 * 결제 처리 액티비티
 */
/**
 * Payment screen: view references, payment state fields and the activity result
 * launchers for QR/barcode scanning, receipt printing and the signature/PIN pad.
 *
 * Payment entry screen: collects the amount, its tax-free, service and VAT parts, the installment
 * period, and the approve/cancel choice, then hands off to card reader or CAT device setup based
 * on the saved hardware type.
 *
 * Screen that builds payment requests for the QR and simple-pay methods and hands them to
 * DeviceManager. Each method below follows the same steps: read amounts, derive VAT and total,
 * fill the JSON, show the progress dialog, send.
 */
public class PaymentActivity extends BaseActivity {
    /**
     * Kept in a field so the AID list callbacks can dismiss it and drop the reference once a
     * choice or an error comes back, and so a later step never sees a stale dialog.
     */
    private SelectListDialog selectListDialog; // AID 선택 다이얼로그
    /**
     * Shown only while a receipt prints through the card reader. The reader listener's OnReadData
     * or OnError dismisses it and clears the field before the screen finishes.
     */
    private RequestProcessDialog requestProcessDialog;
    private PaymentProcessDialog paymentProcessDialog; //결제 요청 진행시 표시되는 Dialog
    /**
     * QR dialog for merchant-presented payments. While it is non-null and showing, a pending G2
     * status reply re-posts the poll. Its cancel button and every final MPM result dismiss it and
     * set it to null, which is what ends the polling loop.
     */
    private MpmDialog mpmDialog;

    /**
     * Copy of the reader's card data, taken before the external sign or PIN app is launched, so
     * the signPadLauncher callback can still send the approval after this activity resumes. Each
     * abort path and onDestroy pass it to FTDriverUtil.Dmemset.
     */
    private byte[] requestData = null;

    //최종매출금액
    private TextView totalAmountTextView;
    //개별매출금액
    private EditText amountEditText;
    /**
     * Disabled whenever the configured amount already includes VAT, because showTotalAmount then
     * writes the derived VAT into this field on every amount change.
     */
    private EditText vatAmountEditText; //부가세금액 텍스트입력
    //봉사료
    private EditText serviceAmountEditText;
    //면세금액
    private EditText taxFreeAmountEditText;
    //매출금액 메시지 TextView
    private TextView amountInputMessageTextView;

    //해외간편결제시 거래방법
    private LinearLayout overseasSimplePayLayout;
    /**
     * Shows the display name looked up in overseasSimplePayArray for the current overSimplePayType
     * code; the picker rewrites it after each choice.
     */
    private TextView overseasSimplePayTypeTextView;
    /**
     * Title text chosen in initView from the paymentType extra. A type not listed in initView's
     * switch keeps the title from the layout.
     */
    private TextView paymentTypeTitleTextView;

    //할부선택
    private LinearLayout installmentLayout;
    //거래유형
    private TextView tranTypeTextView;
    //할부기간
    private TextView installPeriodTextView;

    //원거래 일자
    private LinearLayout orgTranLayout;
    /**
     * Original approval date, used only for cancellation. For a non-cash cancel, checkData
     * requires exactly six characters here.
     */
    private EditText orgTranDateEditText;
    /**
     * Shown while the original date field is empty. It is looked up after the field's watcher is
     * attached, which works because the watcher first fires from initView's setText later in
     * onCreate.
     */
    private TextView orgTranDateInputMessageTextView;
    //원거래 승인번호
    private EditText orgApprovalNoEditText;
    /**
     * Shown while the original approval number is empty. Like the date hint, it is found after its
     * watcher is attached and before initView triggers that watcher.
     */
    private TextView orgApprovalNoInputMessageTextView;

    /**
     * Shown or hidden in initView from vat_use_yn, service_amount_yn and tax_free_yn.
     * showTotalAmount and the request builders read the tax-free and service fields whether or not
     * their rows are visible.
     */
    private LinearLayout vatLayout;
    private LinearLayout serviceLayout;
    private LinearLayout taxFreeLayout;

    /**
     * Replaced each time an approval request is sent. Every result, error and abort path dismisses
     * it if it is showing and nulls it, so the next step can create a fresh one.
     */
    private ApprovalProcessDialog approvalProcessDialog; //승인/취소 처리 진행 중 표시되는 Dialog

    /************************************************************************************************************************************
     인텐트 파라미터
     ************************************************************************************************************************************/
    /**
     * Defaults choose a credit-card sale ("1") with no installment ("00"); tranType "1" is read as
     * approval and any other value as cancellation in the sign flow.
     *
     * Codes for overSimplePayType, tranType and installPeriod must match a "code" entry in their
     * option lists. Otherwise no item is pre-checked in the picker.
     */
    private String paymentType = "creditCard";          // 오버시즈 간편결제 : overseasSimplePay, 제로페이 : zeroPay, 간편결제: simplePay, 카카오페이 : kakaoPay, 코밴패이 : harexPay, 위챗페이 : weChatPay, 알리페이 : aliPay, 신용카드 : creditCard
    /**
     * initView forces "2" for paymentType aliPay and "1" for weChatPay. barcodeProcess accepts
     * only "1" or "2" for a scanned code, while "3" and "4" are reached through the merchant-QR
     * codes from getRequestMpmType.
     */
    private String overSimplePayType = "1";             // [오버시즈 / 간편결제] 결제타입(1:위챗페이,2:알리페이,3:프롬프트페이,4:맥스미페이)
    private String tranType = "1";                      // 거래구분 : 1 승인, 그 외 취소
    /**
     * Two-digit month count where "00" means a lump sum. checkData uses "00" to skip the
     * installment minimum, and printProcess uses it to pick the receipt label. inputInstallPeriod
     * zero-pads typed values, so 6 becomes "06".
     */
    private String installPeriod = "00"; //할부개월(00:일시불)

    //서명정보
    private String base64SignData = "";
    //서명 -> 승인요청시 필요한 otcData
    private String signApprovalOtcData = "";
    //서명 -> 승인요청시 필요한 간편결제정보
    private String signReceiveSimplePayInfo = "";
    //서명 -> 승인요청시 가맹점할인금액
    private long signApprovalDiscountAmount = 0;

    private String printType; //출력타입

    /**
     * Cleared when the intent carries any non-empty modifyYn extra. initView then disables every
     * input field, the three pickers return early, and paymentCashSaveProcess passes "N" on to the
     * cash receipt screen.
     */
    private boolean modifyYn = true; //금액수정여부
    /**
     * False when the intent fixes tranType to "1" or "2". The approve/cancel picker then stays
     * closed even if the other fields remain editable.
     */
    private boolean tranTypeSelectYn = true; //거래유형 선택여부

    /**
     * Raw hard_ware_type setting, defaulting to "normal". The enum below is what the rest of the
     * code branches on.
     */
    private String hardwareType;
    /**
     * CAT sends card, barcode and cash requests to catTerminalManager and reads print results from
     * its listener. Any other value uses the card reader deviceManager.
     */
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

    /**
     * Set by each request builder just before sending, and read back by the reader listener. That
     * listener treats "B0", "B1" and "BC" as search-approval flows, "10" and "11" as app cards
     * that may need a signature, and "G0" as QR creation. For example, a card approval through the
     * reader stores "S0".
     */
    private String transCode = "";                      // [단말기연동] 카드사 거래코드

    /**
     * Set to true only by printProcess after the reader connects for printing. From then on the
     * reader listener reads the next reply as printer status and closes the screen, so it must
     * stay false during payment.
     */
    private boolean receiptPrintRequestYn = false;

    //mpm결제 위해 필요한 변수들
    private boolean mpmRequestYn = false;

    //거래유형(매출,취소)
    private List<JSONObject> tranTypeArray = new ArrayList<>();

    //할부요청정보
    private List<JSONObject> installPeriodArray = new ArrayList<>();

    //해외간편결제시 거래방법
    private List<JSONObject> overseasSimplePayArray = new ArrayList<>();

    /************************************************************************************************************************************
     파라미터 변수
     ************************************************************************************************************************************/
    //단말기 제어
    private DeviceManager deviceManager = null;
    /**
     * Created only by initCatDevice. checkData rejects a payment when neither this nor
     * deviceManager exists.
     */
    private CatTerminalManager catTerminalManager = null;

    /**
     * Transaction number cut from characters 11 to 30 of a successful G0 reply. Each G2 poll sends
     * it as inputData, and it is cleared when an MPM flow ends with success or failure.
     */
    private String mpmTranNumber = "";
    /**
     * PIN block returned by the external app's password step. When non-empty, a later signature
     * result sends it together with the signature.
     */
    private String rtn_encPinBlock = "";

    /**
     * Maps each byCommMsg key sent to the external AID screen to its 16-character AID. The chosen
     * value is turned back into its position in key iteration order for sendSelectedAID.
     */
    private JSONObject aidList = null;

    /**
     * Created during field initialisation on the activity's thread, so mpmStateCheckRunnable runs
     * there. Its callbacks are removed by the QR dialog's cancel button and in onDestroy.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the MPM transaction state with request code "G2"; it is posted on the main-thread
     * handler so that the check can be repeated or cancelled.
     *
     * Each G2 status check uses the current MPM request type. It is re-posted from OnMpmResult
     * while the QR dialog is showing.
     */
    // Periodically re-queries the MPM transaction state
    private final Runnable mpmStateCheckRunnable = () -> requestMpmProcess("G2", getRequestMpmType());

    // 영수증출력 요청처리
    private final ActivityResultLauncher<Intent> cashSaveLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                // Receives the result of PaymentCashSaveActivity, which is started with the
                // request JSON and returns it under "requestData". Printing begins only on
                // RESULT_OK with data; any other outcome leaves the screen open.
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            String printReqData = data.getStringExtra("requestData");
                            JSONObject printReqJson = new JSONObject();

                            try {
                                printReqJson = new JSONObject(printReqData);
                            } catch (Exception e) {

                            }

                            // paymentCashSaveProcess writes the CAT request with capitalised keys
                            // (Halbu, Amount, Tax, ServiceFee, NonTax, TotalAmount) and the reader
                            // request with lower-case ones, so each branch reads the same receipt
                            // fields under its own names. NonTax is zero-padded to nine digits,
                            // and parsing and re-printing strips the padding, so "000001500"
                            // becomes "1500".
                            if (hardwareTypeEnum.equals(Constants.HardwareType.CAT)) {
                                printProcess(printReqJson.optString("tranType"), printReqJson.optString("paymentType"), printReqJson.optString("receiptNo"), printReqJson.optString("Halbu"), printReqJson.optString("cardBinNum"), printReqJson.optString("creditMbrCode"), printReqJson.optString("respServerTime"), printReqJson.optString("Amount"), printReqJson.optString("Tax"), printReqJson.optString("ServiceFee"), String.valueOf(Long.parseLong(printReqJson.optString("NonTax"))), printReqJson.optString("TotalAmount"), printReqJson.optString("approvalNo"), printReqJson.optString("purchaseName"), printReqJson.optString("issuerName"), printReqJson.optString("printMsg"), printReqJson.optString("dccFlag"), printReqJson.optString("wcc"), "", "", "");
                            } else {
                                // taxFreeAmount arrives padded to eight digits. The parse turns
                                // "00000000" into "0", which printProcess compares with "0" to
                                // decide whether a cancel receipt shows that line with a minus
                                // sign.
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
                // ScanContract returns null contents when the scan is cancelled, and then nothing
                // further happens.
                if (result.getContents() != null) {
                    String barcodeResult = result.getContents();

                    // The scan screen can return the literal "RequestMPM" instead of a code. That
                    // switches to a merchant-presented QR using the code from getRequestMpmType;
                    // mpmQrCreateProcess rejects types for which that code is empty.
                    if (barcodeResult.equals("RequestMPM")) {
                        this.mpmQrCreateProcess(this.getRequestMpmType());
                    } else {
                        // Any other text is treated as a customer-presented code and is classified
                        // and routed by barcodeProcess.
                        this.barcodeProcess(barcodeResult);
                    }
                }
            });

    //qr 결제 - 스캔 결과 처리
    private final ActivityResultLauncher<Intent> barcodeLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Same dispatch as the camera scanner, but for the manual entry screen started as
                // an ordinary activity. The code comes back in the SCAN_RESULT extra.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();

                    if (data != null) {
                        String barcodeResult = data.getStringExtra("SCAN_RESULT");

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
                    // Result of the external print app. Result code 1 is treated as a completed
                    // print and closes the screen without animation.
                    if (result.getResultCode() == 1) {
                        finish();
                        overridePendingTransition(0, 0);
                    } else {
                        Intent data = result.getData();
                        if (data != null) {
                            // A failure tagged OutSideBillPrinter appends rtn_ServerMsg1 from the
                            // JSON response to the toast, or nothing if that JSON does not parse,
                            // and then closes the screen.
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
                            // A failure that returns no data still closes the screen, after the
                            // generic print failure message.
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
                    // Every external device-app step returns here. Result code 1 means the step
                    // ended in the app, and the rtn_byActive tag names which step it was:
                    // DeviceCtrSign for a signature, DeviceCtrPassword for a PIN,
                    // DeviceCtrAccountNumber for an AID choice. Any other result code is handled
                    // as a cancellation further down.
                    if (result.getResultCode() == 1) {
                        Intent data = result.getData();

                        if (data != null) {
                            String byActive = data.getStringExtra("rtn_byActive");

                            // A missing tag becomes an empty string, so the comparisons fall
                            // through to the generic cancel branch instead of failing on null.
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

                                    // Both values keep their defaults, 0 and an empty string, when
                                    // rtn_Response is missing or is not JSON. That case then
                                    // counts as an unfinished signature.
                                    rtn_Signdatalength = signResultJson.optInt("rtn_Signdatalength", 0);
                                    rtn_Signdata = signResultJson.optString("rtn_Signdata");

                                } catch (Exception e) {

                                }

                                // An incomplete signature aborts the whole payment: the reader is
                                // disconnected, the saved request copy goes to
                                // FTDriverUtil.Dmemset, and an error dialog is shown.
                                if (rtn_Signdatalength == 0 || rtn_Signdata.length() == 0) {
                                    //서명 미완료시 장치 해제 후 거래취소 처리
                                    deviceManager.DisconnectDevice();

                                    if (requestData != null) {
                                        FTDriverUtil.Dmemset(requestData);
                                    }

                                    CommonDialog cd = new CommonDialog(PaymentActivity.this, "서명이 완료되지 않아 거래가 취소되었습니다.", "error", "확인", null);
                                    cd.show();
                                } else {


                                    // The progress text takes the approve or cancel wording from
                                    // tranType. For example, tranType "1" gives the approval
                                    // message with the formatted total and the won suffix.
                                    approvalProcessDialog = new ApprovalProcessDialog(PaymentActivity.this, (tranType.equals("1") ? "승인" : "취소").concat(" 처리 진행 중입니다."), totalAmountTextView.getText().toString() + "원");
                                    approvalProcessDialog.show();

                                    //서명정보를 클래스 변수에 저장
                                    base64SignData = rtn_Signdata;
                                    //서명데이터를 Base64 decode 하여 byte로 승인요청
                                    byte[] hex = Base64.decode(rtn_Signdata, Base64.NO_WRAP);

                                    //kakaopay 또는 간편결제(B0, B1, BC)건은 검색승인요청으로 진행
                                    if (paymentType.equals("kakaoPay") || (paymentType.equals("simplePay") && (transCode.equals("B0") || transCode.equals("B1") || transCode.equals("BC")))) {
                                        // Search-approval flows reuse the OTC data and search
                                        // reply that OnApprovalSearchResult stored before
                                        // launching the sign app. They send "10" for approval and
                                        // "11" otherwise, a zero amount argument, and the decoded
                                        // signature bytes with their length.
                                        deviceManager.ApprovalRequestBySearch(tranType.equals("1") ? "10" : "11", signApprovalOtcData, signReceiveSimplePayInfo, 0L, hex, rtn_Signdatalength);
                                    } else if(rtn_encPinBlock != null && rtn_encPinBlock.length() > 0) {
                                        //비밀번호결과 같이 전달
                                        deviceManager.ApprovalRequestBySignWithPinBlock(requestData, hex, rtn_Signdatalength, rtn_encPinBlock);
                                    } else {
                                        // A plain card payment sends the reader data copied before
                                        // the launch, together with the signature only.
                                        deviceManager.ApprovalRequestBySign(requestData, hex, rtn_Signdatalength);
                                    }
                                }

                            } else if (byActive.equals("DeviceCtrPassword")) {
                                // PIN step. Its PIN block comes back in the rtn_PinEncpinblock
                                // field of rtn_Response.
                                String passwordResult = data.getStringExtra("rtn_Response");
                                JSONObject passwordResultJson = new JSONObject();
                                String rtn_PinEncpinblock = "";
                                // Cleared first so that a missing or unparsable response leaves it
                                // empty and takes the cancel branch, rather than reusing a PIN
                                // block from an earlier attempt.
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
                                    // The reader is disconnected as soon as the PIN block is in
                                    // hand, before either the signature step or the approval
                                    // request.
                                    deviceManager.DisconnectDevice();
                                    //50000원 초과시 서명 요청
                                    if (Integer.parseInt(totalAmountTextView.getText().toString().replace(",", "")) > 50000) {
                                        // Clearing the search-flow fields keeps values from an
                                        // earlier simple-pay attempt out of this card signature.
                                        signApprovalOtcData = "";
                                        signReceiveSimplePayInfo = "";
                                        signApprovalDiscountAmount = 0;
                                        try {

                                            // Opens the external device-control app by URI.
                                            // byActive is echoed back as rtn_byActive, which lets
                                            // this same launcher recognise the signature result.
                                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("devicecontrol_app://devicesignactivity"));
                                            i.putExtra("byActive", "DeviceCtrSign");

                                            JSONObject byRequest = new JSONObject();
                                            byRequest.put("byCommMsg1", "금액 : " + totalAmountTextView.getText().toString() + "원");
                                            byRequest.put("byCommMsg2", "서명하세요");

                                            i.putExtra("byRequest", byRequest.toString());

                                            signPadLauncher.launch(i);
                                        } catch(Exception e) {
                                            // Reached when launching throws, for example when no
                                            // installed app handles the URI. The payment is
                                            // aborted the same way as an unfinished signature,
                                            // with a hint to check the app.
                                            deviceManager.DisconnectDevice();

                                            if (requestData != null) {
                                                FTDriverUtil.Dmemset(requestData);
                                            }

                                            CommonDialog cd = new CommonDialog(PaymentActivity.this, "서명이 완료되지 않아 거래가 취소되었습니다.\n디바이스APP이 설치되었는지 확인해주세요.", "error", "확인", null);
                                            cd.show();
                                        }
                                        } else {
                                        // At or below 50,000 no signature is needed, so approval
                                        // is requested with an empty signature of length 0 plus
                                        // the PIN block.
                                        approvalProcessDialog = new ApprovalProcessDialog(PaymentActivity.this, (tranType.equals("1") ? "승인" : "취소").concat(" 처리 진행 중입니다."), totalAmountTextView.getText().toString() + "원");
                                        approvalProcessDialog.show();
                                        //비밀번호결과 같이 전달
                                        deviceManager.ApprovalRequestBySignWithPinBlock(requestData, "".getBytes(), 0, rtn_encPinBlock);

                                    }
                                }
                            } else if (byActive.equals("DeviceCtrAccountNumber")) {
                                // AID selection step. The chosen AID value is read from the
                                // rtn_PinEncpinblock field of the response.
                                String rtn_Response = data.getStringExtra("rtn_Response");

                                String selectedAid = "";

                                try {
                                    JSONObject rtn_ResponseJson = new JSONObject(rtn_Response);
                                    selectedAid = rtn_ResponseJson.optString("rtn_PinEncpinblock");
                                } catch (Exception e) {

                                }

                                // An empty choice aborts like the other steps, with the
                                // AID-specific message.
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
                                        Iterator<String> keys = aidList.keys();

                                        // Counts the keys passed before the match. Example: with
                                        // byCommMsg2 and byCommMsg3 stored and the value of
                                        // byCommMsg3 chosen, the first key adds one and the loop
                                        // stops at the second, so index 1 is sent.
                                        int aidIndex = 0;

                                        //선택된 AID 값의 순번을 찾음
                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            String value = "";

                                            try {
                                                value = aidList.getString(key);
                                            } catch (JSONException e) {
                                                // A value that cannot be read resets the index to 0
                                                // and stops the search.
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
                                        // Without a stored list, the first AID (index 0) is
                                        // chosen.
                                        deviceManager.sendSelectedAID(0);
                                    }
                                }
                            } else {
                                // Result code 1 with an unknown tag is treated as an unfinished
                                // signature and aborts with the same cleanup.
                                deviceManager.DisconnectDevice();

                                if (requestData != null) {
                                    FTDriverUtil.Dmemset(requestData);
                                }

                                CommonDialog cd = new CommonDialog(PaymentActivity.this, "서명이 완료되지 않아 거래가 취소되었습니다.", "error", "확인", null);
                                cd.show();
                            }

                        } else {
                            // Result code 1 without any data aborts the same way.
                            deviceManager.DisconnectDevice();

                            if (requestData != null) {
                                FTDriverUtil.Dmemset(requestData);
                            }

                            CommonDialog cd = new CommonDialog(PaymentActivity.this, "서명이 완료되지 않아 거래가 취소되었습니다.", "error", "확인", null);
                            cd.show();
                        }
                    } else {
                        // Any result code other than 1 is a failure. For the signature and PIN
                        // tags, the app's rtn_ServerMsg1 is appended to the cancel message.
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
                            // Failures with another tag, or with no data at all, show the plain
                            // message after the same disconnect and cleanup.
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

    /**
     * Finds the views, attaches watchers and click handlers, then runs initView and sets up the
     * device. initView must run after the watchers are attached, because its setText calls fire
     * them to fill in the total.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_activity);

        overseasSimplePayLayout = findViewById(R.id.overseasSimplePayLayout);
        overseasSimplePayTypeTextView = findViewById(R.id.overseasSimplePayTypeTextView);
        paymentTypeTitleTextView = findViewById(R.id.paymentTypeTitleTextView);
        tranTypeTextView = findViewById(R.id.tranTypeTextView);
        amountInputMessageTextView = findViewById(R.id.amountInputMessageTextView);

        amountEditText = findViewById(R.id.amountEditText);
        // Each edit of the amount toggles the required-amount hint and recomputes the total.
        amountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(amountEditText.getText().toString().length() == 0){
                    amountInputMessageTextView.setVisibility(View.VISIBLE);
                }else{
                    amountInputMessageTextView.setVisibility(View.GONE);
                }

                // showTotalAmount may rewrite the VAT field. The VAT watcher skips recomputing in
                // exactly that configuration, so the two never call each other in a loop.
                showTotalAmount();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        installmentLayout = findViewById(R.id.installmentLayout);
        installPeriodTextView = findViewById(R.id.installPeriodTextView);

        taxFreeLayout = findViewById(R.id.taxFreeLayout);
        taxFreeAmountEditText = findViewById(R.id.taxFreeAmountEditText);
        // Edits to the tax-free and service amounts only change the displayed total.
        taxFreeAmountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showTotalAmount();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        serviceLayout = findViewById(R.id.serviceLayout);
        serviceAmountEditText = findViewById(R.id.serviceAmountEditText);
        serviceAmountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showTotalAmount();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        vatLayout = findViewById(R.id.vatLayout);
        vatAmountEditText = findViewById(R.id.vatAmountEditText);
        vatAmountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A VAT edit changes the total only when VAT is entered separately. When VAT is
                // inside the amount, showTotalAmount itself writes this field, and recomputing
                // here would re-enter it.
                if(!amountInnerVatYn.equals("1")){
                    showTotalAmount();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        totalAmountTextView = findViewById(R.id.totalAmountTextView);

        orgTranLayout = findViewById(R.id.orgTranLayout);

        orgTranDateEditText = findViewById(R.id.orgTranDateEditText);
        // Toggles the original-date hint while the field is empty.
        orgTranDateEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(orgTranDateEditText.getText().toString().length() == 0){
                    orgTranDateInputMessageTextView.setVisibility(View.VISIBLE);
                }else{
                    orgTranDateInputMessageTextView.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        orgTranDateInputMessageTextView = findViewById(R.id.orgTranDateInputMessageTextView);

        orgApprovalNoEditText = findViewById(R.id.orgApprovalNoEditText);
        // Toggles the original-approval-number hint while the field is empty.
        orgApprovalNoEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(orgApprovalNoEditText.getText().toString().length() == 0){
                    orgApprovalNoInputMessageTextView.setVisibility(View.VISIBLE);
                }else{
                    orgApprovalNoInputMessageTextView.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        orgApprovalNoInputMessageTextView = findViewById(R.id.orgApprovalNoInputMessageTextView);
        // Rejects any input that is not made only of ASCII letters and digits
        InputFilter allowedLettersFilter = new InputFilter() {
            // Checks the whole source text against a pattern of one or more ASCII letters or
            // digits. Returning an empty string drops the inserted text and returning null keeps
            // it. A deletion arrives with an empty source, fails the pattern and is replaced by
            // empty text, so deleting still works.
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                Pattern pattern = Pattern.compile("^[a-zA-Z0-9]+$");
                Matcher matcher = pattern.matcher(source);
                if (!matcher.matches()) {
                    return "";
                }
                return null;
            }
        };
        // setFilters replaces the field's whole filter array, so this filter is the only one on
        // the approval number field.
        orgApprovalNoEditText.setFilters(new InputFilter[] {allowedLettersFilter});


        // The back arrow closes the screen without a transition animation, the same as
        // onBackPressed.
        findViewById(R.id.backLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, 0);
            }
        });

        // Opens the overseas wallet picker built from overseasSimplePayArray.
        findViewById(R.id.overseasSimplePayTypeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();

                // A locked screen ignores the tap after hiding the keyboard.
                if(!modifyYn)
                    return;

                // Stays -1 when no entry's code matches the current value, which shows the list
                // with nothing checked.
                int selectedIndex = -1;

                String[] dataArray = new String[overseasSimplePayArray.size()];
                for(int i=0; i<overseasSimplePayArray.size(); i++){
                    JSONObject paramJson = overseasSimplePayArray.get(i);
                    dataArray[i] = paramJson.optString("name");

                    if(overSimplePayType.equals(paramJson.optString("code"))){
                        selectedIndex = i;
                    }
                }

                AlertDialog.Builder alert = new AlertDialog.Builder(PaymentActivity.this);
                alert.setTitle("해외 간편결제 종류 선택")
                        .setNegativeButton(android.R.string.cancel, null)
                        .setSingleChoiceItems(dataArray, selectedIndex, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int index) {
                                // A single-choice list does not close by itself, so the tap
                                // handler dismisses it before storing the chosen code and label.
                                dialog.dismiss();

                                JSONObject paramJson = overseasSimplePayArray.get(index);

                                overSimplePayType = paramJson.optString("code");
                                overseasSimplePayTypeTextView.setText(getArraySelectedName(overseasSimplePayArray, overSimplePayType, ""));
                            }
                        });
                AlertDialog alertDialog = alert.create();
                alertDialog.show();
            }
        });

        // Approve/cancel picker. It stays closed when the screen is locked or when the intent
        // fixed tranType.
        findViewById(R.id.tranTypeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();

                if(!modifyYn || !tranTypeSelectYn){
                    return;
                }

                int selectedIndex = -1;

                String[] dataArray = new String[tranTypeArray.size()];
                for(int i=0; i<tranTypeArray.size(); i++){
                    JSONObject paramJson = tranTypeArray.get(i);
                    dataArray[i] = paramJson.optString("name");

                    if(tranType.equals(paramJson.optString("code"))){
                        selectedIndex = i;
                    }
                }

                AlertDialog.Builder alert = new AlertDialog.Builder(PaymentActivity.this);
                alert.setTitle("승인/취소 선택")
                        .setNegativeButton(android.R.string.cancel, null)
                        .setSingleChoiceItems(dataArray, selectedIndex, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int index) {
                                dialog.dismiss();

                                JSONObject paramJson = tranTypeArray.get(index);


                                tranType = paramJson.optString("code");
                                tranTypeTextView.setText(getArraySelectedName(tranTypeArray, tranType, ""));

                                // Choosing cancel shows the original date and approval number
                                // fields, which checkData then requires; choosing approval hides
                                // them.
                                if(tranType.equals("1")){
                                    orgTranLayout.setVisibility(View.GONE);
                                }else{
                                    orgTranLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                AlertDialog alertDialog = alert.create();
                alertDialog.show();
            }
        });

        // Installment picker. A listed period is stored directly along with its label.
        findViewById(R.id.installPeriodLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();

                if(!modifyYn)
                    return;

                int selectedIndex = -1;

                String[] dataArray = new String[installPeriodArray.size()];
                for(int i=0; i<installPeriodArray.size(); i++){
                    JSONObject paramJson = installPeriodArray.get(i);
                    dataArray[i] = paramJson.optString("name");

                    if(installPeriod.equals(paramJson.optString("code"))){
                        selectedIndex = i;
                    }
                }

                AlertDialog.Builder alert = new AlertDialog.Builder(PaymentActivity.this);
                alert.setTitle("할부개월 선택")
                        .setNegativeButton(android.R.string.cancel, null)
                        .setSingleChoiceItems(dataArray, selectedIndex, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int index) {
                                dialog.dismiss();

                                JSONObject paramJson = installPeriodArray.get(index);

                                // The last entry has an empty code, and choosing it opens
                                // inputInstallPeriod for a typed value instead.
                                if(paramJson.optString("code").length() > 0){
                                    installPeriod = paramJson.optString("code");
                                    installPeriodTextView.setText(getArraySelectedName(installPeriodArray, installPeriod, ""));
                                }else{
                                    inputInstallPeriod();
                                }
                            }
                        });
                AlertDialog alertDialog = alert.create();
                alertDialog.show();
            }
        });

        // Writes the log start line, hides the keyboard, and starts validation and routing in
        // paymentProcess.
        findViewById(R.id.paymentButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogManager.LogStartLineWrite(PaymentActivity.this);

                hideKeyboard();

                paymentProcess();
            }
        });

        // Loads the settings and intent extras into the views; it must follow the findViewById
        // calls above.
        initView();

        // Read after initView. A missing value defaults to "normal", which is not CAT, so the card
        // reader path is set up.
        hardwareType = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "hard_ware_type", "normal");
        hardwareTypeEnum = Constants.HardwareType.getByCode(hardwareType);

        if(hardwareTypeEnum.equals(Constants.HardwareType.CAT)){
            initCatDevice();
        }else{
            initReaderDevice();
        }
    }

    /**
     * Builds the three picker lists, loads the tax and installment settings, and then applies the
     * intent extras in an order where each setText can rely on values already set. Calling it
     * again rebuilds the lists, because each list is cleared first.
     */
    private void initView(){
        overseasSimplePayArray.clear();
        try {
            JSONObject object;

            object = new JSONObject();
            object.put("code", "1");
            object.put("name", "위챗페이");
            overseasSimplePayArray.add(object);

            object = new JSONObject();
            object.put("code", "2");
            object.put("name", "알리페이");
            overseasSimplePayArray.add(object);

            object = new JSONObject();
            object.put("code", "3");
            object.put("name", "프롬프트페이");
            overseasSimplePayArray.add(object);

            object = new JSONObject();
            object.put("code", "4");
            object.put("name", "Max Me");
            overseasSimplePayArray.add(object);
        } catch (Exception ex) {}

        tranTypeArray.clear();
        try {
            JSONObject object;

            object = new JSONObject();
            object.put("code", "1");
            object.put("name", "승인");
            tranTypeArray.add(object);

            object = new JSONObject();
            object.put("code", "2");
            object.put("name", "취소");
            tranTypeArray.add(object);
        } catch (Exception ex) {}
        // Reset to approval here. The tranType extra may replace it further down.
        tranType = "1";

        installPeriodArray.clear();
        try {
            JSONObject object;

            object = new JSONObject();
            object.put("code", "00");
            object.put("name", "일시불");
            installPeriodArray.add(object);

            object = new JSONObject();
            object.put("code", "03");
            object.put("name", "3개월");
            installPeriodArray.add(object);

            object = new JSONObject();
            object.put("code", "06");
            object.put("name", "6개월");
            installPeriodArray.add(object);

            object = new JSONObject();
            object.put("code", "09");
            object.put("name", "9개월");
            installPeriodArray.add(object);

            object = new JSONObject();
            object.put("code", "12");
            object.put("name", "12개월");
            installPeriodArray.add(object);

            object = new JSONObject();
            object.put("code", "36");
            object.put("name", "36개월");
            installPeriodArray.add(object);

            object = new JSONObject();
            // An empty code marks the direct-entry item, which the picker hands to
            // inputInstallPeriod.
            object.put("code", "");
            object.put("name", "직접입력");
            installPeriodArray.add(object);
        } catch (Exception ex) {}
        installPeriod = "00";

        // Each setting is a "1"/"0" flag, except vat_value (a percentage parsed as a float when
        // VAT is extracted) and installment_amount (the minimum total for installments).
        vatUseYn = SharedPrefManager.getInstance(PaymentActivity.this).GetString("ConfigInfo", "vat_use_yn", "1");
        amountInnerVatYn = SharedPrefManager.getInstance(PaymentActivity.this).GetString("ConfigInfo", "amount_inner_vat_yn", "1");
        vatValue = SharedPrefManager.getInstance(PaymentActivity.this).GetString("ConfigInfo", "vat_value", "10");

        // These two default to "0" when unset, so the tax-free and service rows start hidden
        // unless configured.
        taxFreeYn = SharedPrefManager.getInstance(PaymentActivity.this).GetString("ConfigInfo", "tax_free_yn", "0");
        serviceAmountYn = SharedPrefManager.getInstance(PaymentActivity.this).GetString("ConfigInfo", "service_amount_yn", "0");

        installmentYn = SharedPrefManager.getInstance(PaymentActivity.this).GetString("ConfigInfo", "installment_yn", "1");
        installmentAmount = SharedPrefManager.getInstance(PaymentActivity.this).GetString("ConfigInfo", "installment_amount", "50000");

        overseasSimplePayLayout.setVisibility(View.GONE);

        // A missing or empty paymentType falls back to creditCard. A value not matched in the
        // switch keeps the layout's title.
        paymentType = getIntent().getStringExtra("paymentType");
        if ((paymentType == null) || (paymentType.length() == 0)) {
            paymentType = "creditCard";
        }
        switch (paymentType) {
            case "simplePay":
                paymentTypeTitleTextView.setText("간편결제");
                break;
            case "aliPay":
                paymentTypeTitleTextView.setText("알리페이 결제");
                // The single-wallet types fix overSimplePayType, so barcodeProcess and
                // getRequestMpmType classify them as that wallet without the picker.
                overSimplePayType = "2";
                break;
            case "cashSave":
                paymentTypeTitleTextView.setText("현금영수증");
                break;
            case "creditCard":
                paymentTypeTitleTextView.setText("카드결제");
                break;
            case "kakaoPay":
                paymentTypeTitleTextView.setText("카카오페이 결제");
                break;
            case "overseasSimplePay":
                paymentTypeTitleTextView.setText("해외 간편결제");
                // Only the generic overseas type shows the wallet picker row.
                overseasSimplePayLayout.setVisibility(View.VISIBLE);
                break;
            case "weChatPay":
                paymentTypeTitleTextView.setText("위챗페이 결제");
                overSimplePayType = "1";
                break;
            case "zeroPay":
                paymentTypeTitleTextView.setText("제로페이 결제");
                break;
        }

        // any non-empty "modifyYn" extra locks the input fields
        String modifyYnString = getIntent().getStringExtra("modifyYn");
        if ((modifyYnString != null) && (modifyYnString.length() > 0)) {
            modifyYn = false;
        }
        else {
            modifyYn = true;
        }

        String tranTypeString = getIntent().getStringExtra("tranType");
        // Only "1" or "2" fixes the transaction type and locks its picker. Any other extra falls
        // back to approval with the picker open.
        if ((tranTypeString != null) && ((tranTypeString.equals("1")) || (tranTypeString.equals("2")))) {
            tranType = tranTypeString;
            tranTypeSelectYn = false;
        }
        else {
            tranType = "1";
            tranTypeSelectYn = true;
        }
        // The label is looked up by code, so the picker list must already be built at this point.
        String tranTypeName = getArraySelectedName(tranTypeArray, tranType, "");
        tranTypeTextView.setText(tranTypeName);
        if (tranType.equals("1")) {
            orgTranLayout.setVisibility(View.GONE);
        }
        else {
            orgTranLayout.setVisibility(View.VISIBLE);
        }

        // Setting the amount fires its watcher, which already recomputes the total; the explicit
        // call repeats it. Tax-free, service and VAT are still unset at this point, and their own
        // setText calls recompute again as they are applied.
        String amountString = getIntent().getStringExtra("amount");
        if ((amountString != null) && (amountString.length() > 0)) {
            amountEditText.setText(amountString);
            showTotalAmount();
        }
        else {
            amountEditText.setText("");
        }

        // The extra key is spelled installPeroid. When it is absent, lump sum "00" is used.
        String installPeroidString = getIntent().getStringExtra("installPeroid");
        if ((installPeroidString != null) && (installPeroidString.length() > 0)) {
            installPeriod = installPeroidString;
        }
        else {
            installPeriod = "00";
        }
        // Label for the installment row. "03" parses to 3 and shows as 3 months, and "00" shows
        // the lump-sum label. A non-numeric value makes the parse throw, so the raw text followed
        // by the months suffix is kept.
        String installPeriodName = installPeriod + "개월";
        try {
            int installPeriodInt = Integer.parseInt(installPeriod);
            if (installPeriodInt == 0) {
                installPeriodName = "일시불";
            }
            else {
                installPeriodName = installPeriodInt + "개월";
            }
        } catch (Exception ex) {}
        installPeriodTextView.setText(installPeriodName);
        if (installmentYn.equals("1")) {
            installmentLayout.setVisibility(View.VISIBLE);
        }
        else {
            installmentLayout.setVisibility(View.GONE);
        }
        // Cash receipts and zeroPay never show installments, whatever installment_yn says.
        if ((paymentType.equals("cashSave")) || (paymentType.equals("zeroPay"))) {
            installmentLayout.setVisibility(View.GONE);
        }

        // Setting each field fires its watcher, so the displayed total follows the extras as they
        // are applied.
        String taxFreeAmountString = getIntent().getStringExtra("taxFreeAmount");
        if ((taxFreeAmountString != null) && (taxFreeAmountString.length() > 0)) {
            taxFreeAmountEditText.setText(taxFreeAmountString);
        }
        else {
            taxFreeAmountEditText.setText("");
        }
        if (taxFreeYn.equals("1")) {
            taxFreeLayout.setVisibility(View.VISIBLE);
        }
        else {
            taxFreeLayout.setVisibility(View.GONE);
        }

        String serviceAmountString = getIntent().getStringExtra("serviceAmount");
        if ((serviceAmountString != null) && (serviceAmountString.length() > 0)) {
            serviceAmountEditText.setText(serviceAmountString);
        }
        else {
            serviceAmountEditText.setText("");
        }
        if (serviceAmountYn.equals("1")) {
            serviceLayout.setVisibility(View.VISIBLE);
        }
        else {
            serviceLayout.setVisibility(View.GONE);
        }

        String vatAmountString = getIntent().getStringExtra("vatAmount");
        if ((vatAmountString != null) && (vatAmountString.length() > 0)) {
            vatAmountEditText.setText(vatAmountString);
        }
        // The VAT field is read-only whenever VAT is derived from the amount.
        if (amountInnerVatYn.equals("1")) {
            vatAmountEditText.setEnabled(false);
        }
        else {
            vatAmountEditText.setEnabled(true);
        }

        if (vatUseYn.equals("1")) {
            vatLayout.setVisibility(View.VISIBLE);
        }
        else {
            vatLayout.setVisibility(View.GONE);
        }
        // An explicit total from the intent replaces the computed display until the next edit
        // recomputes it.
        String totalAmountString = getIntent().getStringExtra("totalAmount");
        if ((totalAmountString != null) && (totalAmountString.length() > 0)) {
            totalAmountTextView.setText(UtilManager.ConvertCurrencyFormat(totalAmountString));
        }

        String orgTranDateString = getIntent().getStringExtra("orgTranDate");
        if ((orgTranDateString != null) && (orgTranDateString.length() > 0)) {
            orgTranDateEditText.setText(orgTranDateString);
        }
        else {
            orgTranDateEditText.setText("");
        }

        String orgApprovalNoString = getIntent().getStringExtra("orgApprovalNo");
        if ((orgApprovalNoString != null) && (orgApprovalNoString.length() > 0)) {
            orgApprovalNoEditText.setText(orgApprovalNoString);
        }
        else {
            orgApprovalNoEditText.setText("");
        }

        // A locked screen disables every input. An unlocked one re-enables them, except VAT, which
        // stays read-only while it is derived.
        if (modifyYn == false) {
            amountEditText.setEnabled(false);
            taxFreeAmountEditText.setEnabled(false);
            serviceAmountEditText.setEnabled(false);
            vatAmountEditText.setEnabled(false);
            orgTranDateEditText.setEnabled(false);
            orgApprovalNoEditText.setEnabled(false);
        }
        else {
            amountEditText.setEnabled(true);
            taxFreeAmountEditText.setEnabled(true);
            serviceAmountEditText.setEnabled(true);
            if (amountInnerVatYn.equals("1")) {
                vatAmountEditText.setEnabled(false);
            }
            else {
                vatAmountEditText.setEnabled(true);
            }
            orgTranDateEditText.setEnabled(true);
            orgApprovalNoEditText.setEnabled(true);
        }
    }

    /**
     * Returns the name of the first entry whose code equals selectedCode, or defaltName when none
     * does. For example, code "06" in the installment list yields the six-month label, and an
     * unlisted code like "24" yields the default.
     */
    private String getArraySelectedName(List<JSONObject> list, String selectedCode, String defaltName) {
        String name = defaltName;
        String code = "";
        for(int i=0; i < list.size(); i++) {
            JSONObject object = list.get(i);
            code = object.optString("code");
            if (code.equals(selectedCode)) {
                name = object.optString("name");
                break;
            }
        }
        return name;
    }

    /**
     * Uses the amount field's window token. That is the window shared by every field on this
     * screen, so the keyboard closes whichever field has focus.
     */
    private void hideKeyboard () {
        InputMethodManager imm= (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(amountEditText.getWindowToken(),0);
    }

    /**
     * Prompts for up to two digits. Typing 3 stores "03" and shows 3 months. An empty entry fails
     * to parse and the exception is swallowed, which keeps the previous period; the cancel button
     * also keeps it.
     */
    private void inputInstallPeriod() {
        final EditText editText = new EditText(PaymentActivity.this);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
        AlertDialog.Builder dialog = new AlertDialog.Builder(PaymentActivity.this);
        dialog.setTitle("할부개월 직접입력");
        dialog.setView(editText);
        dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialoginterface, int i) {
                try {
                    int selectedInt = Integer.parseInt(editText.getText().toString());
                    installPeriod = String.format("%02d", selectedInt);
                    String installPeriodName = selectedInt + "개월";
                    installPeriodTextView.setText(installPeriodName);
                }
                catch (Exception ex) {}
            }
        });
        dialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialoginterface, int i) {
            }
        });
        dialog.show();
    }

    /**
     * Recomputes the displayed total from the four fields, counting blank or invalid text as 0.
     * When VAT is included in the amount, it also rewrites the VAT field.
     */
    private void showTotalAmount() {
        long amountLong = 0;
        try {
            amountLong = Long.parseLong(amountEditText.getText().toString());
        }
        catch (Exception ex) {}
        long taxFreeAmountLong = 0;
        try {
            taxFreeAmountLong = Long.parseLong(taxFreeAmountEditText.getText().toString());
        }
        catch (Exception ex) {}
        long serviceAmountLong = 0;
        try {
            serviceAmountLong = Long.parseLong(serviceAmountEditText.getText().toString());
        }
        catch (Exception ex) {}
        long vatAmountLong = 0;
        try {
            vatAmountLong = Long.parseLong(vatAmountEditText.getText().toString());
        }
        catch (Exception ex) {}
        // amount already includes VAT: extract the VAT part from it
        if (vatUseYn.equals("1") && amountInnerVatYn.equals("1") && (amountLong > 0)) {
            // Extracts the VAT already inside the amount. With vat_value "10", 11000 / 1.1 rounds
            // to 10000, so VAT is 1000. Math.round brings the float quotient to the nearest whole
            // won.
            vatAmountLong = amountLong - Math.round(amountLong / (Float.parseFloat(vatValue) / 100 + 1.0f));
            vatAmountEditText.setText(String.valueOf(vatAmountLong));
        }

        // Example with VAT inside: amount 11000, tax-free 2000 and service 500 give 13500. With
        // VAT entered separately, amount 10000 plus a VAT field of 1000 gives 11000. With
        // vat_use_yn off, the VAT field is ignored.
        long totalAmountLong = amountLong + taxFreeAmountLong + serviceAmountLong;
        if (vatUseYn.equals("1") && !amountInnerVatYn.equals("1")) {
            totalAmountLong += vatAmountLong;
        }

        // Shown in currency format. checkData and the reader callbacks strip the commas to read it
        // back as a number.
        totalAmountTextView.setText(UtilManager.ConvertCurrencyFormat(String.valueOf(totalAmountLong)));
    }

    /**
     * Picks the DeviceManager implementation from reader_type (and reader_detail_type for KOVAN),
     * then attaches the single listener that handles every reply from that reader.
     */
    private void initReaderDevice() {
        String readerType = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_type", "");
        String readerDetailType = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_detail_type", "");
        Constants.ReaderType readerTypeEnum = Constants.ReaderType.getByCode(readerType);
        Constants.ReaderDetailType readerDetailTypeEnum = Constants.ReaderDetailType.getByCode(readerDetailType);

        // An unrecognised reader type leaves deviceManager null, and checkData then rejects
        // payment with the unsupported-reader message.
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
            // One listener serves printing, merchant QR and card payments. The branch is chosen by
            // receiptPrintRequestYn first, then mpmRequestYn, then paymentType and transCode.
            deviceManager.SetReaderRequestEventListener(new ReaderRequestEventListener() {
                @Override
                public void OnReadData(byte[] readData) {
                    // Each reply first disconnects the reader, before the printing status is
                    // checked or the next request is sent.
                    deviceManager.DisconnectDevice();

                    if (receiptPrintRequestYn) {
                        String errString = "";
                        boolean errYn = false;

                        if (readerTypeEnum.equals(Constants.ReaderType.C1IT)) {
                            // For C1IT, a reply whose second byte equals 0xC6 is read as printer
                            // status: byte 4 holds '0' for success, or '1' and '2' for the listed
                            // errors. Any other byte 4 value, or any other reply, is a failure.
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

                        // The printing dialog is closed whether or not the print worked.
                        if (requestProcessDialog != null) {
                            requestProcessDialog.dismiss();
                            requestProcessDialog = null;
                        }

                        // Both outcomes close the screen; only a failure adds a toast with the
                        // error text.
                        if (errYn) {
                            Toast.makeText(PaymentActivity.this, "영수증출력에 실패하였습니다." + errString, Toast.LENGTH_SHORT).show(); finish();
                            overridePendingTransition(0, 0);
                        } else {
                            finish();
                            overridePendingTransition(0, 0);
                        }
                    } else if (mpmRequestYn) {
                        // For a G0 QR request, the dialog tells the user the QR is being prepared
                        // while the reader data is sent on as a search request.
                        if (transCode.equals("G0")) {
                            mpmDialog.setMessage("QR/바코드 생성 요청 중 입니다.");
                        }

                        deviceManager.ApprovalSearchRequest(readData);
                    } else {
                        // Card or simple-pay data: the waiting dialogs are closed before the next
                        // step opens its own.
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

                        // kakaoPay, and simplePay with B0, B1 or BC, go through a search request
                        // first. OnApprovalSearchResult then decides whether a signature is needed
                        // and sends the approval.
                        if (paymentType.equals("kakaoPay") || (paymentType.equals("simplePay") && (transCode.equals("B0") || transCode.equals("B1"))) || (paymentType.equals("simplePay") && transCode.equals("BC"))) {
                            approvalProcessDialog = new ApprovalProcessDialog(PaymentActivity.this, (tranType.equals("1") ? "승인" : "취소") + " 처리 진행 중입니다.", totalAmountTextView.getText().toString() + "원");
                            approvalProcessDialog.show();
                            deviceManager.ApprovalSearchRequest(readData);
                        } else {
                            String signPadTypeStr = SharedPrefManager.getInstance(PaymentActivity.this).GetString("ConfigInfo", "sign_pad_type", "");
                            Constants.SignPadType signPadType = Constants.SignPadType.getByCode(signPadTypeStr);
                            // Amounts above 50,000 may need a signature. The displayed total is
                            // read back by removing its commas.
                            long paymentAmount = Long.parseLong(totalAmountTextView.getText().toString().replace(",", ""));
                            // A signature is considered only for credit cards, and for simplePay
                            // or kakaoPay with the app-card codes "10" and "11".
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
                            // readerTypeStr tells isOverseasUnionPay and getMaskedCardNumber
                            // whether the card fields sit one byte later than they do for a normal
                            // reader.
                            boolean isOverseasUp = PaymentActivity.this.isOverseasUnionPay(readData, readerTypeStr);
                            // An overseas card paying by credit needs a PIN first. Where the PIN
                            // is entered depends on sign_pad_type.
                            if (paymentType.equals("creditCard") && isOverseasUp) {
                                String cardNumber = getMaskedCardNumber(readData, readerTypeStr);
                                if (signPadType.equals(Constants.SignPadType.DISPLAY) || signPadType.equals(Constants.SignPadType.MULTPAD)) {
                                    // In-app keypad. MULTPAD passes "reader" as the second
                                    // argument and DISPLAY passes an empty string.
                                    new PinpadDialog(PaymentActivity.this, signPadType.equals(Constants.SignPadType.MULTPAD) ? "reader" : "", "A4", cardNumber, new PinpadEventListener() {
                                        @Override
                                        public void OnResultComplate(boolean pinBlockYn, String pinBlock, int pinLength) {
                                            if (pinBlockYn) {
                                                // After the PIN, a total above 50,000 needs a
                                                // signature unless the pad is NOSIGN. Smaller totals
                                                // send the PIN block with an empty signature.
                                                if (paymentAmount > 50_000 && !signPadType.equals(Constants.SignPadType.NOSIGN)) {
                                                    if (signPadType.equals(Constants.SignPadType.DISPLAY) || signPadType.equals(Constants.SignPadType.MULTPAD)) {
                                                        new SignDialog(PaymentActivity.this, signPadType.equals(Constants.SignPadType.MULTPAD) ? "reader" : "", false, totalAmountTextView.getText().toString(), new SignEventListener() {
                                                            @Override
                                                            public void OnResult(boolean signYn, byte[] signData, int signLength) {
                                                                if (signYn) {
                                                                    approvalProcessDialog = new ApprovalProcessDialog(PaymentActivity.this, (tranType.equals("1") ? "승인" : "취소") + " 처리 진행 중입니다.", totalAmountTextView.getText().toString() + "원");
                                                                    approvalProcessDialog.show();

                                                                    if (signLength > 0) {
                                                                        // A non-empty base64SignData later makes
                                                                        // printProcess mark the receipt as signed and look
                                                                        // for the saved sign image.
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

                                                        // Copy of the reader data, kept in requestData for
                                                        // the signPadLauncher callback, which runs after the
                                                        // external app returns.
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
                                                } else {
                                                    approvalProcessDialog = new ApprovalProcessDialog(PaymentActivity.this, (tranType.equals("1") ? "승인" : "취소") + " 처리 진행 중입니다.", totalAmountTextView.getText().toString() + "원");
                                                    approvalProcessDialog.show();

                                                    deviceManager.ApprovalRequestBySignWithPinBlock(readData, "".getBytes(), 0, pinBlock);
                                                }
                                            } else {
                                                deviceManager.DisconnectDevice();
                                                // A declined PIN entry disconnects the reader and
                                                // aborts the payment.
                                                new CommonDialog(PaymentActivity.this, "비밀번호 입력이 완료되지 않아 취소되었습니다.", "error", "확인", null).show();
                                            }
                                        }

                                        @Override
                                        public void OnResultCancle() {}

                                        @Override
                                        public void OnResultPinLive(String liveData) {}

                                        @Override
                                        public void OnError(String errStr, String errMsg) {
                                            // Keypad errors disconnect the reader and show the
                                            // keypad's own message.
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
                                        intent.putExtra("byActive", "DeviceCtrPassword");
                                        JSONObject jsonSend = new JSONObject();
                                        jsonSend.put("byCommMsg1", "금액 : " + totalAmountTextView.getText().toString() + "원");
                                        jsonSend.put("byCommMsg2", "비밀번호를 입력하세요");
                                        // The masked card number from getMaskedCardNumber is sent
                                        // to the external app along with the amount and prompt
                                        // lines.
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
                                    // Any other pad setting, NOSIGN included, has no way to take
                                    // the PIN, so the payment is cancelled with a message pointing
                                    // at the sign pad setting.
                                    deviceManager.DisconnectDevice();

                                    if (requestData != null) {
                                        FTDriverUtil.Dmemset(requestData);
                                    }

                                    new CommonDialog(PaymentActivity.this, "무서명 설정 상태로 거래가 취소되었습니다.\n장치설정의 서명패드를 확인해주세요.", "error", "확인", null).show();
                                }
                            } else {
                                // Direct approval when no signature applies. A 30,000 card
                                // payment, or any amount with NOSIGN, is sent at once. An 80,000
                                // card payment goes to the signature step instead.
                                if (!creditCardSignRequestType || paymentAmount <= 50_000 || signPadType.equals(Constants.SignPadType.NOSIGN)) {
                                    approvalProcessDialog = new ApprovalProcessDialog(PaymentActivity.this, (tranType.equals("1") ? "승인" : "취소") + " 처리 진행 중입니다.", totalAmountTextView.getText().toString() + "원");
                                    approvalProcessDialog.show();

                                    deviceManager.ApprovalRequest(readData);
                                } else {
                                    if (signPadType.equals(Constants.SignPadType.DISPLAY) || signPadType.equals(Constants.SignPadType.MULTPAD)) {
                                        // In-app signature. The approval is sent from the dialog's
                                        // callback together with the signature bytes.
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

                                                    deviceManager.ApprovalRequestBySign(readData, signData, signLength);
                                                } else {
                                                    deviceManager.DisconnectDevice();
                                                    new CommonDialog(PaymentActivity.this, "서명이 완료되지 않아 거래가 취소되었습니다.", "error", "확인", null).show();
                                                }
                                            }
                                        }).show();
                                    } else if (signPadType.equals(Constants.SignPadType.SIGNPAD)) {
                                        // External signature pad: the reader data is copied for
                                        // the DeviceCtrSign result handler, and the sign screen is
                                        // launched with the formatted total.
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

                // Live PIN and signature events are not used on this screen; the keypad and sign
                // dialogs report their own results.
                @Override
                public void OnReceivePinLive(String pinLive) {}

                @Override
                public void OnReceiveSignComplete() {}

                @Override
                public void OnReceiveSignRealtimeData(int pointX, int pointY) {}

                @Override
                public void OnReceivePinComplete(String pinBlock) {}

                // Errors follow the same precedence as OnReadData. A print failure closes the
                // screen, a QR failure closes the QR dialog, and otherwise the payment dialogs are
                // handled according to the error code.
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
                        // A "fallback" code switches the payment dialog to fallback mode and shows
                        // the message, and "SYN" only updates the message. Both keep the
                        // transaction running.
                        if (errCode.equals("fallback")) {
                            paymentProcessDialog.setFallback();
                            paymentProcessDialog.setMessage(errMsg);
                        } else if (errCode.equals("SYN")) {
                            paymentProcessDialog.setMessage(errMsg);
                        } else {
                            // Any other code cancels the reader request and closes both dialogs
                            // before showing the message.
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

                // Approval result for card and simple-pay requests. Only result code "0000" is
                // success; null or any other code shows the failure dialog with the code and the
                // server message.
                @Override
                public void OnApprovalResult(JSONObject jsonRequest, ApprovalResult approvalResult) {
                    if (approvalProcessDialog != null) {
                        if (approvalProcessDialog.isShowing()) {
                            approvalProcessDialog.dismiss();
                        }
                        approvalProcessDialog = null;
                    }

                    if (approvalResult == null || !approvalResult.getResultCode().equals("0000")) {
                        new ApprovalFailDialog(PaymentActivity.this, tranType, approvalResult != null ? approvalResult.getResultCode() : "", approvalResult != null ? approvalResult.getServerMsg() : "").show();
                    } else {
                        ApprovalSuccessDialog approvalSuccessDialog = new ApprovalSuccessDialog(PaymentActivity.this, tranType);
                        // Printing starts when the success dialog is dismissed. The receipt
                        // amounts come from the request JSON, and the eight-digit padded
                        // taxFreeAmount is normalised by parsing, so "00002000" becomes "2000".
                        approvalSuccessDialog.setOnDismissListener(dismiss -> printProcess(jsonRequest.optString("tranType"), jsonRequest.optString("paymentType"), approvalResult.getReceiptNo(), jsonRequest.optString("installPeriod"), approvalResult.getCardBinNum(), approvalResult.getCreditMbrCode(), approvalResult.getRespServerTime(), jsonRequest.optString("amount"), jsonRequest.optString("vatAmount"), jsonRequest.optString("serviceAmount"), String.valueOf(Long.parseLong(jsonRequest.optString("taxFreeAmount"))), jsonRequest.optString("totalAmount"), approvalResult.getApprovalNo(), approvalResult.getPurchaseName(), approvalResult.getIssuerName(), approvalResult.getPrintMsg(), approvalResult.getDccFlag(), approvalResult.getWcc(), "", approvalResult.getVanOrOffpgGubun(), approvalResult.getServerPointHalbu()));
                        approvalSuccessDialog.show();
                    }
                }

                // Parses the search reply for simple-pay flows, then sends the approval with or
                // without a signature, depending on the way type and the total.
                @Override
                public void OnApprovalSearchResult(String resultInfoData) {   // 간편결제 처리
                    String otcData = "", wayType = "", resultInfoCode = "";
                    long searchDiscountAmount = 0;
                    boolean errYn = true;

                    // A usable reply has at least a three-character code and a four-digit length
                    // field, 7 characters in all. Anything shorter ends as a lookup error.
                    if (resultInfoData.length() >= 7) {// 간편결제 처리
                        resultInfoCode = resultInfoData.substring(0, 3);

                        if (resultInfoCode.equals("SPS")) {
                            // For SPS with a length field of 168 or more: characters 41 to 44 give
                            // the way type and 48 to 56 the discount amount. The OTC data starts
                            // at 135; its first three characters are dropped and the rest trimmed,
                            // and a tail shorter than 4 characters leaves it empty.
                            if (Integer.parseInt(resultInfoData.substring(3, 7)) >= 168) {
                                wayType = resultInfoData.substring(41, 45);
                                searchDiscountAmount = Long.parseLong(resultInfoData.substring(48, 57));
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
                            // For HRP with a length of 60 or more, the way type is always WAY2.
                            // The OTC data is characters 10 to 46, taken only when characters 7 to
                            // 9 read OTC.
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

                        if (finalWayType.equals("WAY1")) {
                            // WAY1 refuses any installment period other than "00", closing the
                            // progress dialog and showing a message.
                            if (!installPeriod.equals("00")) {
                                if (approvalProcessDialog != null) {
                                    if (approvalProcessDialog.isShowing()) {
                                        approvalProcessDialog.dismiss();
                                    }
                                    approvalProcessDialog = null;
                                }

                                new CommonDialog(PaymentActivity.this, "카카오머니는 할부거래를 지원하지 않습니다.", "error", "확인", null).show();
                            } else {
                                // Otherwise the approval is sent after 1000 ms with B0 or B1 and
                                // no signature.
                                new android.os.Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        deviceManager.ApprovalRequestBySearch(tranType.equals("1") ? "B0" : "B1", finalOtcData, searchResultInfo, 0L, null, 0);
                                    }
                                }, 1000);
                            }
                        } else if (finalWayType.equals("WAY2")) {
                            String signPadTypeStr = SharedPrefManager.getInstance(PaymentActivity.this).GetString("ConfigInfo", "sign_pad_type", "");
                            Constants.SignPadType signPadType = Constants.SignPadType.getByCode(signPadTypeStr);
                            // WAY2 asks for a signature above 50,000 unless the pad is NOSIGN,
                            // closing the progress dialog first.
                            if (Long.parseLong(totalAmountTextView.getText().toString().replace(",", "")) > 50_000 && !signPadType.equals(Constants.SignPadType.NOSIGN)) {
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

                                                // The signature goes with code "10" or "11", the OTC
                                                // data and the full search reply.
                                                deviceManager.ApprovalRequestBySearch(tranType.equals("1") ? "10" : "11", finalOtcData, searchResultInfo, 0L, signData, signLength);
                                            } else {
                                                deviceManager.DisconnectDevice();
                                                new CommonDialog(PaymentActivity.this, "서명이 완료되지 않아 거래가 취소되었습니다.", "error", "확인", null).show();
                                            }
                                        }
                                    });
                                    signDialog.show();
                                } else if (signPadType.equals(Constants.SignPadType.SIGNPAD)) {
                                    // The external pad answers later through signPadLauncher, so
                                    // the OTC data and search reply are stored in fields for that
                                    // handler's search-approval branch.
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
                                // At or below the limit, or with NOSIGN, the approval goes out
                                // after 1000 ms without a signature.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        deviceManager.ApprovalRequestBySearch(tranType.equals("1") ? "10" : "11", finalOtcData, searchResultInfo, 0L, null, 0);
                                    }
                                }, 1000);
                            }
                        } else {
                            // Any other way type is reported as lookup error 5008.
                            if (approvalProcessDialog != null) {
                                if (approvalProcessDialog.isShowing()) {
                                    approvalProcessDialog.dismiss();
                                }
                                approvalProcessDialog = null;
                            }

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

                // Handles replies to merchant QR requests, branching on the transCode that was
                // sent: G0 creates the QR, G2 polls its status, G3 cancels, and G1 has its own
                // branch.
                @Override
                public void OnMpmResult(JSONObject jsonRequest, ApprovalResult approvalResult) {
                    String reqTransCode = jsonRequest.optString("transCode"), mpmInfoCode = "";
                    boolean errYn = true;

                    // The MPM info block is used only when it starts with MPM and its four-digit
                    // length at characters 3 to 6 is at least 28. The info code is then characters
                    // 7 to 10.
                    if (approvalResult != null && approvalResult.getSearchResultInfo() != null && approvalResult.getSearchResultInfo().startsWith("MPM")) {
                        int resultInfoLength = Integer.parseInt(approvalResult.getSearchResultInfo().substring(3, 7));
                        if (resultInfoLength >= 28) {

                            mpmInfoCode = approvalResult.getSearchResultInfo().substring(7, 11);
                            errYn = false;
                        }
                    }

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
                            // A successful G0 keeps the transaction number from characters 11 to
                            // 30 for the later polls.
                            mpmTranNumber = approvalResult.getSearchResultInfo().substring(11, 31);
                            mpmDialog.setPrintData(approvalResult.getSearchResultInfo());

                            // Characters 69 to 72 give the QR length, and the QR text follows from
                            // 73. With a length field of "0100", characters 73 to 172 are taken,
                            // Base64-decoded and drawn as the QR.
                            int qrLength = Integer.parseInt(approvalResult.getSearchResultInfo().substring(69, 73));
                            String mpmQrData = approvalResult.getSearchResultInfo().substring(73, qrLength + 73);

                            if (!mpmDialog.isShowing()) {
                                mpmDialog.show();
                            }

                            String decodeQr = KovanEncodingUtils.getBase64Decode(mpmQrData);
                            mpmDialog.setMpmQrForUTF8(decodeQr);
                            mpmDialog.setMessage("결제를 진행해 주세요");
                            mpmDialog.setVisibleCancelButton();

                            // The first status poll runs 5 seconds after the QR is shown.
                            handler.postDelayed(mpmStateCheckRunnable, 1000 * 5);
                        }
                    } else if (reqTransCode.equals("G1")) {
                        if (approvalResult == null || !approvalResult.getResultCode().equals("0000") || !errYn) {
                            if (mpmDialog != null) {
                                if (mpmDialog.isShowing()) {
                                    mpmDialog.dismiss();
                                }
                                mpmDialog = null;
                            }

                            mpmTranNumber = "";

                            new ApprovalFailDialog(PaymentActivity.this, tranType, "5008", approvalResult != null ? approvalResult.getServerMsg() : "").show();
                        } else {
                            if (mpmDialog != null) {
                                if (mpmDialog.isShowing()) {
                                    mpmDialog.dismiss();
                                }
                                mpmDialog = null;
                            }
                        }
                    } else if (reqTransCode.equals("G2")) {
                        // A G2 reply with a result code other than "0000" and info code TTOQ goes
                        // to the else branch, which polls again. All other replies end the flow,
                        // and they succeed only when the code is "0000" and an approval number is
                        // present.
                        if (approvalResult == null || approvalResult.getResultCode().equals("0000") || !mpmInfoCode.equals("TTOQ")) {
                            if (approvalResult == null || !approvalResult.getResultCode().equals("0000") || approvalResult.getApprovalNo().isEmpty()) {
                                if (mpmDialog != null) {
                                    if (mpmDialog.isShowing()) {
                                        mpmDialog.dismiss();
                                    }
                                    mpmDialog = null;
                                }

                                mpmTranNumber = "";

                                new ApprovalFailDialog(PaymentActivity.this, tranType, "5008", approvalResult != null ? approvalResult.getServerMsg() : "").show();
                            } else {
                                if (mpmDialog != null) {
                                    if (mpmDialog.isShowing()) {
                                        mpmDialog.dismiss();
                                    }
                                    mpmDialog = null;
                                }

                                // The receipt's card number field carries the trimmed transaction
                                // number, and the stored number is cleared.
                                String cardData = mpmTranNumber;
                                cardData = cardData.trim();
                                mpmTranNumber = "";

                                ApprovalSuccessDialog approvalSuccessDialog = new ApprovalSuccessDialog(PaymentActivity.this, tranType);
                                String finalCardData = cardData;
                                approvalSuccessDialog.setOnDismissListener(dismiss -> printProcess(jsonRequest.optString("tranType"), jsonRequest.optString("paymentType"), approvalResult.getReceiptNo(), jsonRequest.optString("installPeriod"), finalCardData, approvalResult.getCreditMbrCode(), approvalResult.getRespServerTime(), jsonRequest.optString("amount"), jsonRequest.optString("vatAmount"), jsonRequest.optString("serviceAmount"), String.valueOf(Long.parseLong(jsonRequest.optString("taxFreeAmount"))), jsonRequest.optString("totalAmount"), approvalResult.getApprovalNo(), approvalResult.getPurchaseName(), approvalResult.getIssuerName(), approvalResult.getPrintMsg(), approvalResult.getDccFlag(), approvalResult.getWcc(), approvalResult.getSearchResultInfo(), approvalResult.getVanOrOffpgGubun(), approvalResult.getServerPointHalbu()));
                                approvalSuccessDialog.show();
                            }
                        } else {
                            // Polling continues only while the QR dialog is showing. Its cancel
                            // button dismisses and clears it, which stops the loop.
                            if (mpmDialog != null && mpmDialog.isShowing()) {
                                handler.postDelayed(mpmStateCheckRunnable, 1000 * 5);
                            }
                        }
                    } else if (reqTransCode.equals("G3")) {
                        // G3 results close the payment dialog rather than the QR dialog, because
                        // mpmQrCreateProcess opens the QR dialog only for approvals.
                        if (approvalResult == null || !approvalResult.getResultCode().equals("0000") || approvalResult.getApprovalNo().isEmpty()) {
                            if (paymentProcessDialog != null) {
                                if (paymentProcessDialog.isShowing()) {
                                    paymentProcessDialog.dismiss();
                                }
                                paymentProcessDialog = null;
                            }
                            mpmTranNumber = "";
                            new ApprovalFailDialog(PaymentActivity.this, tranType, "5008", approvalResult != null ? approvalResult.getServerMsg() : "").show();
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

                // AID selection request from the reader. The progress dialogs are closed, and the
                // list is shown on whichever surface sign_pad_type allows.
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
                        // In-app list for DISPLAY and MULTPAD. The chosen index goes straight to
                        // sendSelectedAID.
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

                        // icInfo starts with a one-digit count followed by 16-character AIDs. For
                        // example, "2" followed by 32 characters fills byCommMsg2 and byCommMsg3.
                        // byCommMsg1 holds the title, so numbering starts at 2.
                        int count = Integer.parseInt(icInfo.substring(0, 1));
                        String aidValueListStr = icInfo.substring(1);

                        String aidValue;
                        int indexCount = 0, msgCount = 2;
                        Uri uri = Uri.parse("devicecontrol_app://devicesignactivity");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.putExtra("byActive", "DeviceCtrAccountNumber");

                        try {
                            JSONObject jsonSend = new JSONObject();
                            aidList = new JSONObject();
                            jsonSend.put("byCommMsg1", "< AID 선택>");

                            while (true) {
                                // Stops when the count is reached or when fewer than 16 characters
                                // remain.
                                if ((indexCount + 16) <= aidValueListStr.length() && msgCount <= (count + 1)) {
                                    aidValue = aidValueListStr.substring(indexCount, indexCount + 16);
                                    jsonSend.put("byCommMsg" + msgCount, aidValue);
                                    // The same key and value go into aidList, so the external
                                    // app's answer can be mapped back to an index.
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
                        // Other pad settings cannot show the list, so the payment is cancelled.
                        deviceManager.DisconnectDevice();

                        if (requestData != null) {
                            FTDriverUtil.Dmemset(requestData);
                        }

                        new CommonDialog(PaymentActivity.this, "무서명 설정 상태로 거래가 취소되었습니다.\n장치설정의 서명패드를 확인해주세요.", "error", "확인", null).show();
                    }
                }

                // Any PIN block request is answered with "00", whatever the function code.
                @Override
                public void onReceiveNeedPinBlock(String functionCode) {
                    deviceManager.sendPinBlock("00");
                }
            });
        }
    }

    /*
     * CAT 단말기 초기화
     */
    private void initCatDevice() {
        //출력타입
        printType = SharedPrefManager.getInstance(PaymentActivity.this).GetString("ConfigInfo", "printer_type", "2");

        // The CAT terminal address comes from the cat_ip and cat_port settings.
        String catIp = SharedPrefManager.getInstance(PaymentActivity.this).GetString("ConfigInfo", "cat_ip", "");
        int catPort = Integer.parseInt(SharedPrefManager.getInstance(PaymentActivity.this).GetString("ConfigInfo", "cat_port", ""));
        catTerminalManager = new CatTerminalManager(PaymentActivity.this, catIp, catPort);

        // Drives the CAT flow through progress codes: "1" waits for a card or input, "2" is
        // processing, and "3" is finished.
        catTerminalManager.setCatRequestEventListener(new CatEventListener() {
            @Override
            public void OnError(String errMsg, String errCode) {
                // A CAT error closes both dialogs and shows the terminal's message.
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
                switch (status) {
                    case "1":
                        if (paymentProcessDialog != null) {
                            if (paymentProcessDialog.isShowing()) {
                                paymentProcessDialog.dismiss();
                            }
                            paymentProcessDialog = null;
                        }

                        // The dialog's cancel button sends a cancel to the terminal.
                        paymentProcessDialog = new PaymentProcessDialog(PaymentActivity.this, "", totalAmountTextView.getText().toString() + "원", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                catTerminalManager.sendCancelCat();
                            }
                        });

                        // Credit cards show the card prompt. Other types show the input prompt
                        // when barcode_type is "3", or otherwise the signature prompt above
                        // 50,000.
                        if (paymentType.equals("creditCard")) {
                            paymentProcessDialog.setCatCard();
                        } else {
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

                        // Processing replaces any waiting dialog with the approve or cancel
                        // progress dialog.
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

                // When the terminal captured a signature, its bytes set base64SignData and its
                // bitmap is saved for printProcess to load. A failed save is only logged.
                byte[] signData = catTerminalManager.getSignData();
                if (signData != null) {
                    if (signData.length > 0) {
                        base64SignData = Base64.encodeToString(signData, Base64.NO_WRAP);
                    } else {
                        base64SignData = "";
                    }

                    try {
                        UtilManager.saveBitmapFile(PaymentActivity.this, catTerminalManager.getSignBitmap());
                    } catch (Exception e) {
                        AppLogManager.LogWrite(PaymentActivity.this, getClass().getSimpleName(), "[SignDialog] onClick saveBitmapFile Exception" + e.getMessage());
                        LogcatManager.ShowLogcat(3, "[SignDialog] onClick saveBitmapFile Exception" + e.getMessage());
                    }
                }

                //캣방식은 성공시 성공화면을 보여주고 프린트함
                if (resultCode.equals("0000")) {
                    // Success prints after the dialog is dismissed, reading the capitalised keys
                    // of the CAT request. The nine-digit NonTax is normalised by parsing.
                    ApprovalSuccessDialog approvalSuccessDialog = new ApprovalSuccessDialog(PaymentActivity.this, tranType);
                    approvalSuccessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            printProcess(requestData.optString("tranType"), requestData.optString("paymentType"), receiptNo, requestData.optString("Halbu"), cardBinNum
                                    , creditMbrCode, respServerTime, requestData.optString("Amount"), requestData.optString("Tax"), requestData.optString("ServiceFee")
                                    , "" + Long.parseLong(requestData.optString("NonTax")), requestData.optString("TotalAmount"), approvalNo, purchaseName, issuerName, printMsg
                                    , dccFlag, wcc, "", "", "");
                        }
                    });
                    approvalSuccessDialog.show();
                } else {
                    // Any other code shows the failure dialog with the terminal's code and
                    // message.
                    ApprovalFailDialog approvalFailDialog = new ApprovalFailDialog(PaymentActivity.this, tranType, resultCode, resultMsg);
                    approvalFailDialog.show();
                }
            }

            @Override
            public void OnInfoResult(String resultCode, String businessNumber, String serialNumber, String captureChk, String chipChk, String keyInChk, String fallbackChk, String sdkVersion) {

            }

            @Override
            public void OnPrintResult(String resultCode) {
                // Print result "0" is success, and any other code is shown in a toast. The screen
                // closes either way.
                if (!resultCode.equals("0")) {
                    Toast.makeText(PaymentActivity.this, "영수증출력에 실패하였습니다." + resultCode, Toast.LENGTH_SHORT).show();
                }

                finish();
                overridePendingTransition(0, 0);
            }
        });
    }

    /*
        *거래정보 체크
    */
    private boolean checkData() {
        // Validation works on the displayed total. Blank or unparsable text counts as 0 and stops
        // with the enter-amount message.
        long totalAmount = 0;
        try {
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
            // Installment minimum. With installment_amount 50000 and period "03", a 30,000 total
            // is rejected. Lump sum, periods above 36 and cash receipts skip the check.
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
                // A non-cash cancel needs a six-character original date and a non-empty original
                // approval number.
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

        // Neither a reader nor a CAT manager was created, so the configured reader is not
        // supported on this screen.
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
        // Routes a validated payment: card to paymentCreditCardProcess, the scan-based types to
        // goBarcodeReading, cash to paymentCashSaveProcess, and overseas cancels of types "3" and
        // "4" to the merchant QR path.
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
                // Type "3" maps to MPM code T, for which mpmQrCreateProcess refuses cancellation;
                // type "4" maps to X.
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
        // The CAT terminal takes the card itself: X0 approves, X1 cancels, and no identification
        // number is passed.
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
                    vatAmount = amount - Math.round(amount / (Float.parseFloat(vatValue) / 100 + 1.0f));
                }

                // Example with VAT inside: amount 11000, tax-free 2000 and service 500 give VAT
                // 1000 and a total of 13500.
                long totalAmount = amount + taxFreeAmount + serviceAmount + (vatUseYn.equals("1") && !amountInnerVatYn.equals("1") ? vatAmount : 0);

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
                    // With the same example, orgAmount is 13500 - 1000 - 500 = 12000, the taxable
                    // part plus the tax-free part.
                    jsonObject.put("orgAmount", totalAmount - vatAmount - serviceAmount); //원거래금액(과세+면세)
                    jsonObject.put("vatAmount", vatAmount); //부가세금액
                    jsonObject.put("serviceAmount", serviceAmount); //봉사료금액
                    // Sent as an eight-digit string, so 2000 becomes "00002000". The result
                    // handlers parse it back for the receipt.
                    jsonObject.put("taxFreeAmount", String.format("%08d", taxFreeAmount)); //비과세금액
                    jsonObject.put("totalAmount", totalAmount); //총금액
                    // The original approval number and date are sent only for cancellation.
                    jsonObject.put("orgApprovalNo", tranType.equals("1") ? "" : orgApprovalNoEditText.getText().toString()); //원승인번호
                    jsonObject.put("orgTranDate", tranType.equals("1") ? "" : orgTranDateEditText.getText().toString()); //원승인일자
                    jsonObject.put("installPeriod", installPeriod); //할부개월
                    // Characters 8 to 13 of the yyyyMMddHHmmss stamp, which is the HHmmss part,
                    // serve as the serial.
                    jsonObject.put("tranSerial", sdf.format(date).substring(8, 14));//거래일련번호
                    jsonObject.put("seumGbun", "  ");//세움터구분
                    jsonObject.put("multiUse", SharedPrefManager.getInstance(PaymentActivity.this).GetString("StoreInfo", "store_multi_use", ""));
                    jsonObject.put("requestDateTime", sdf.format(date));
                } catch (Exception e) {

                }

                if (paymentProcessDialog != null) {
                    if (paymentProcessDialog.isShowing()) {
                        paymentProcessDialog.dismiss();
                    }
                    paymentProcessDialog = null;
                }

                // The dialog's cancel button cancels the reader request. The reader's reply to
                // SendTransaction arrives in OnReadData.
                paymentProcessDialog = new PaymentProcessDialog(PaymentActivity.this, "신용카드를 그림과 같이 IC카드 리더기에 끝까지 꽂아주세요.", totalAmountTextView.getText().toString() + "원", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deviceManager.RequestCancel();
                    }
                });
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
        // App-card payment from a scanned code. It is built like the card request but with
        // paymentType simplePay and transCode "10" or "11", unless the code turns out not to be
        // all digits.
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

        transCode = tranType.equals("1") ? "10" : "11";

        JSONObject jsonObject = new JSONObject();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            Date date = Calendar.getInstance().getTime();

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
            // Counts leading digits, stopping at 21.
            for (index = 0; index < 21 && index < cardNumber.length() && Character.isDigit(cardNumber.charAt(index)); index++) {
            }

            // A code of at most 21 digits is rebuilt as its first 16 digits, a fixed separator
            // text, and the remaining digits. A 21-digit code therefore keeps digits 1 to 16, then
            // the fixed text, then digits 17 to 21.
            if (index == cardNumber.length()) {
                StringBuilder inputDatas = new StringBuilder();
                inputDatas.append(cardNumber.substring(0, 16));
                inputDatas.append("=8911           ");
                inputDatas.append(cardNumber.substring(16));

                jsonObject.put("inputData", inputDatas.toString());
            } else {
                // Anything else, including a digit-only code longer than 21, is sent unchanged
                // with B0 or B1, which the reader listener routes through a search request.
                transCode = tranType.equals("1") ? "B0" : "B1";
                jsonObject.put("transCode", transCode); //거래구분(B0:승인,B1:취소)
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

    /**
     * EMV QR payment: the same totals and request fields as the other builders, with paymentType
     * simplePay, S0 or S1, and the scanned text as inputData.
     */
    private void paymentEmvQrProcess(String inputData){
        long amount = 0, taxFreeAmount = 0, serviceAmount = 0, vatAmount = 0, totalAmount = 0;

        try {
            amount = Long.parseLong(amountEditText.getText().toString());
        } catch (Exception e) {
        }

        try {
            taxFreeAmount = Long.parseLong(taxFreeAmountEditText.getText().toString());
        } catch (Exception e) {
        }

        try {
            serviceAmount = Long.parseLong(serviceAmountEditText.getText().toString());
        } catch (Exception e) {
        }

        try {
            vatAmount = Long.parseLong(vatAmountEditText.getText().toString());
        } catch (Exception e) {
        }

        // VAT is included in the amount: extract it
        if (vatUseYn.equals("1") && amountInnerVatYn.equals("1") && amount > 0) {
            vatAmount = (amount - Math.round((amount / (1 + (Float.parseFloat(vatValue) / 100)))));
        }

        totalAmount = amount + taxFreeAmount + serviceAmount;

        if (vatUseYn.equals("1") && !amountInnerVatYn.equals("1")) {
            totalAmount += vatAmount;
        }

        transCode = (tranType.equals("1") ? "S0" : "S1");

        JSONObject jsonData = new JSONObject();

        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

            Date currentTime = Calendar.getInstance().getTime();

            jsonData.put("paymentType", "simplePay");
            jsonData.put("tranType", tranType);
            jsonData.put("tid", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid", ""));
            jsonData.put("businessNumber", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_business_number", ""));
            jsonData.put("transCode", transCode);
            jsonData.put("amount", amount);
            jsonData.put("orgAmount", (totalAmount - vatAmount - serviceAmount));
            jsonData.put("vatAmount", vatAmount);
            jsonData.put("serviceAmount", serviceAmount);
            jsonData.put("taxFreeAmount", String.format("%08d", taxFreeAmount));
            jsonData.put("totalAmount", totalAmount);
            jsonData.put("orgApprovalNo", tranType.equals("1") ? "" : orgApprovalNoEditText.getText().toString());
            jsonData.put("orgTranDate", tranType.equals("1") ? "" : orgTranDateEditText.getText().toString());
            jsonData.put("installPeriod", installPeriod);
            jsonData.put("tranSerial", dateFormat.format(currentTime).substring(8, 14));
            jsonData.put("seumGbun", "  ");
            jsonData.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", ""));
            jsonData.put("requestDateTime", dateFormat.format(currentTime));
            jsonData.put("inputData", inputData);
        } catch (Exception e) {
        }


        if(paymentProcessDialog != null){
            if(paymentProcessDialog.isShowing())
                paymentProcessDialog.dismiss();

            paymentProcessDialog = null;
        }

        paymentProcessDialog = new PaymentProcessDialog(
                PaymentActivity.this,
                "거래 준비중입니다.",
                totalAmountTextView.getText().toString() + "원",
                new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                       deviceManager.RequestCancel();
                    }
                }
        );

        paymentProcessDialog.show();

        deviceManager.SendTransaction(jsonData);
    }

    /**
     * zeroPay request with Z0 or Z1. barcodeProcess refuses it before this point when an
     * installment period is selected.
     */
    private void paymentZeroPayProcess(String inputData){
        long amount = 0, taxFreeAmount = 0, serviceAmount = 0, vatAmount = 0, totalAmount = 0;

        try {
            amount = Long.parseLong(amountEditText.getText().toString());
        } catch (Exception e) {
        }

        try {
            taxFreeAmount = Long.parseLong(taxFreeAmountEditText.getText().toString());
        } catch (Exception e) {
        }

        try {
            serviceAmount = Long.parseLong(serviceAmountEditText.getText().toString());
        } catch (Exception e) {
        }

        try {
            vatAmount = Long.parseLong(vatAmountEditText.getText().toString());
        } catch (Exception e) {
        }

        // VAT is included in the amount: extract it
        if (vatUseYn.equals("1") && amountInnerVatYn.equals("1") && amount > 0) {
            vatAmount = (amount - Math.round((amount / (1 + (Float.parseFloat(vatValue) / 100)))));
        }

        totalAmount = amount + taxFreeAmount + serviceAmount;

        if (vatUseYn.equals("1") && !amountInnerVatYn.equals("1")) {
            totalAmount += vatAmount;
        }

        transCode = (tranType.equals("1") ? "Z0" : "Z1");

        JSONObject jsonData = new JSONObject();

        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

            Date currentTime = Calendar.getInstance().getTime();

            jsonData.put("paymentType", "zeroPay");
            jsonData.put("tranType", tranType);
            jsonData.put("tid", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid", ""));
            jsonData.put("businessNumber", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_business_number", ""));
            jsonData.put("transCode", transCode);
            jsonData.put("amount", amount);
            jsonData.put("orgAmount", (totalAmount - vatAmount - serviceAmount));
            jsonData.put("vatAmount", vatAmount);
            jsonData.put("serviceAmount", serviceAmount);
            jsonData.put("taxFreeAmount", String.format("%08d", taxFreeAmount));
            jsonData.put("totalAmount", totalAmount);
            jsonData.put("orgApprovalNo", tranType.equals("1") ? "" : orgApprovalNoEditText.getText().toString());
            jsonData.put("orgTranDate", tranType.equals("1") ? "" : orgTranDateEditText.getText().toString());
            jsonData.put("installPeriod", installPeriod);
            jsonData.put("tranSerial", dateFormat.format(currentTime).substring(8, 14));
            jsonData.put("seumGbun", "  ");
            jsonData.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", ""));
            jsonData.put("requestDateTime", dateFormat.format(currentTime));
            jsonData.put("inputData", inputData);
        } catch (Exception e) {
        }


        if(paymentProcessDialog != null){
            if(paymentProcessDialog.isShowing())
                paymentProcessDialog.dismiss();

            paymentProcessDialog = null;
        }

        paymentProcessDialog = new PaymentProcessDialog(
                PaymentActivity.this,
                "거래 준비중입니다.",
                totalAmountTextView.getText().toString() + "원",
                new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        deviceManager.RequestCancel();
                    }
                }
        );

        paymentProcessDialog.show();

        deviceManager.SendTransaction(jsonData);
    }

    /**
     * kakaoPay request with B0 or B1. Its reader reply goes through the search-approval path in
     * OnReadData.
     */
    private void paymentKakaoPayProcess(String inputData){
        long amount = 0, taxFreeAmount = 0, serviceAmount = 0, vatAmount = 0, totalAmount = 0;

        try {
            amount = Long.parseLong(amountEditText.getText().toString());
        } catch (Exception e) {}

        try {
            taxFreeAmount = Long.parseLong(taxFreeAmountEditText.getText().toString());
        } catch (Exception e) {}

        try {
            serviceAmount = Long.parseLong(serviceAmountEditText.getText().toString());
        } catch (Exception e) {}

        try {
            vatAmount = Long.parseLong(vatAmountEditText.getText().toString());
        } catch (Exception e) {}

        // VAT is included in the amount: extract it
        if(vatUseYn.equals("1") && amountInnerVatYn.equals("1") && amount > 0){
            vatAmount = (amount  - Math.round((amount / (1 + (Float.parseFloat(vatValue) / 100)))));
        }

        totalAmount = amount + taxFreeAmount + serviceAmount;

        if(vatUseYn.equals("1") && !amountInnerVatYn.equals("1")){
            totalAmount += vatAmount;
        }

        // B0 and B1 make the reader listener send a search request first, and
        // OnApprovalSearchResult then chooses the signature handling.
        transCode = (tranType.equals("1") ? "B0" : "B1");

        JSONObject jsonData = new JSONObject();

        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

            Date currentTime = Calendar.getInstance().getTime();

            jsonData.put("paymentType","kakaoPay");
            jsonData.put("tranType", tranType);
            jsonData.put("tid", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid", ""));
            jsonData.put("businessNumber", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_business_number", ""));
            jsonData.put("transCode", transCode);
            jsonData.put("amount", amount);
            jsonData.put("orgAmount", (totalAmount - vatAmount - serviceAmount));
            jsonData.put("vatAmount", vatAmount);
            jsonData.put("serviceAmount", serviceAmount);
            jsonData.put("taxFreeAmount", String.format("%08d", taxFreeAmount));
            jsonData.put("totalAmount", totalAmount);
            jsonData.put("orgApprovalNo", tranType.equals("1")?"":orgApprovalNoEditText.getText().toString());
            jsonData.put("orgTranDate", tranType.equals("1")?"":orgTranDateEditText.getText().toString());
            jsonData.put("installPeriod", installPeriod);
            jsonData.put("tranSerial", dateFormat.format(currentTime).substring(8, 14));
            jsonData.put("seumGbun", "  ");
            jsonData.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", ""));
            jsonData.put("requestDateTime", dateFormat.format(currentTime));
            jsonData.put("inputData", inputData);
        } catch (Exception e) {}


        if(paymentProcessDialog != null){
            if(paymentProcessDialog.isShowing())
                paymentProcessDialog.dismiss();

            paymentProcessDialog = null;
        }

        paymentProcessDialog = new PaymentProcessDialog(
                PaymentActivity.this,
                "거래 준비중입니다.",
                totalAmountTextView.getText().toString() + "원",
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        deviceManager.RequestCancel();
                    }
                }
        );

        paymentProcessDialog.show();

        deviceManager.SendTransaction(jsonData);
    }

    /**
     * harexPay request with BC for approval and "11" for cancel. BC sends the reply through the
     * search-approval path.
     */
    private void paymentHarexPayProcess(String inputData){
        long amount = 0, taxFreeAmount = 0, serviceAmount = 0, vatAmount = 0, totalAmount = 0;

        try {
            amount = Long.parseLong(amountEditText.getText().toString());
        } catch (Exception e) {}

        try {
            taxFreeAmount = Long.parseLong(taxFreeAmountEditText.getText().toString());
        } catch (Exception e) {}

        try {
            serviceAmount = Long.parseLong(serviceAmountEditText.getText().toString());
        } catch (Exception e) {}

        try {
            vatAmount = Long.parseLong(vatAmountEditText.getText().toString());
        } catch (Exception e) {}

        // VAT is included in the amount: extract it
        if(vatUseYn.equals("1") && amountInnerVatYn.equals("1") && amount > 0){
            vatAmount = (amount  - Math.round((amount / (1 + (Float.parseFloat(vatValue) / 100)))));
        }

        totalAmount = amount + taxFreeAmount + serviceAmount;

        if(vatUseYn.equals("1") && !amountInnerVatYn.equals("1")){
            totalAmount += vatAmount;
        }

        // "11" on cancel is the same code the app-card cancel uses, so a cancel reply is handled
        // like an app card instead of a search flow.
        transCode = (tranType.equals("1") ? "BC" : "11");

        JSONObject jsonData = new JSONObject();

        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

            Date currentTime = Calendar.getInstance().getTime();

            jsonData.put("paymentType","harexPay");
            jsonData.put("tranType", tranType);
            jsonData.put("tid", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid", ""));
            jsonData.put("businessNumber", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_business_number", ""));
            jsonData.put("transCode", transCode);
            jsonData.put("amount", amount);
            jsonData.put("orgAmount", (totalAmount - vatAmount - serviceAmount));
            jsonData.put("vatAmount", vatAmount);
            jsonData.put("serviceAmount", serviceAmount);
            jsonData.put("taxFreeAmount", String.format("%08d", taxFreeAmount));
            jsonData.put("totalAmount", totalAmount);
            jsonData.put("orgApprovalNo", tranType.equals("1")?"":orgApprovalNoEditText.getText().toString());
            jsonData.put("orgTranDate", tranType.equals("1")?"":orgTranDateEditText.getText().toString());
            jsonData.put("installPeriod", installPeriod);
            jsonData.put("tranSerial", dateFormat.format(currentTime).substring(8, 14));
            jsonData.put("seumGbun", "  ");
            jsonData.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", ""));
            jsonData.put("requestDateTime", dateFormat.format(currentTime));
            jsonData.put("inputData", inputData);
        } catch (Exception e) {}


        if(paymentProcessDialog != null){
            if(paymentProcessDialog.isShowing())
                paymentProcessDialog.dismiss();

            paymentProcessDialog = null;
        }

        paymentProcessDialog = new PaymentProcessDialog(
                PaymentActivity.this,
                "거래 준비중입니다.",
                totalAmountTextView.getText().toString() + "원",
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        deviceManager.RequestCancel();
                    }
                }
        );

        paymentProcessDialog.show();

        deviceManager.SendTransaction(jsonData);
    }

    /**
     * aliPay request with BA or BB. Its reply takes the ordinary approval path in OnReadData.
     */
    private void paymentAliPayProcess(String inputData){
        long amount = 0, taxFreeAmount = 0, serviceAmount = 0, vatAmount = 0, totalAmount = 0;

        try {
            amount = Long.parseLong(amountEditText.getText().toString());
        } catch (Exception e) {}

        try {
            taxFreeAmount = Long.parseLong(taxFreeAmountEditText.getText().toString());
        } catch (Exception e) {}

        try {
            serviceAmount = Long.parseLong(serviceAmountEditText.getText().toString());
        } catch (Exception e) {}

        try {
            vatAmount = Long.parseLong(vatAmountEditText.getText().toString());
        } catch (Exception e) {}

        // VAT is included in the amount: extract it
        if(vatUseYn.equals("1") && amountInnerVatYn.equals("1") && amount > 0){
            vatAmount = (amount  - Math.round((amount / (1 + (Float.parseFloat(vatValue) / 100)))));
        }

        totalAmount = amount + taxFreeAmount + serviceAmount;

        if(vatUseYn.equals("1") && !amountInnerVatYn.equals("1")){
            totalAmount += vatAmount;
        }

        transCode = (tranType.equals("1") ? "BA" : "BB");

        JSONObject jsonData = new JSONObject();

        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

            Date currentTime = Calendar.getInstance().getTime();

            jsonData.put("paymentType","aliPay");
            jsonData.put("tranType", tranType);
            jsonData.put("tid", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid", ""));
            jsonData.put("businessNumber", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_business_number", ""));
            jsonData.put("transCode", transCode);
            jsonData.put("amount", amount);
            jsonData.put("orgAmount", (totalAmount - vatAmount - serviceAmount));
            jsonData.put("vatAmount", vatAmount);
            jsonData.put("serviceAmount", serviceAmount);
            jsonData.put("taxFreeAmount", String.format("%08d", taxFreeAmount));
            jsonData.put("totalAmount", totalAmount);
            jsonData.put("orgApprovalNo", tranType.equals("1")?"":orgApprovalNoEditText.getText().toString());
            jsonData.put("orgTranDate", tranType.equals("1")?"":orgTranDateEditText.getText().toString());
            jsonData.put("installPeriod", installPeriod);
            jsonData.put("tranSerial", dateFormat.format(currentTime).substring(8, 14));
            jsonData.put("seumGbun", "  ");
            jsonData.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", ""));
            jsonData.put("requestDateTime", dateFormat.format(currentTime));
            jsonData.put("inputData", inputData);
        } catch (Exception e) {}


        if(paymentProcessDialog != null){
            if(paymentProcessDialog.isShowing())
                paymentProcessDialog.dismiss();

            paymentProcessDialog = null;
        }

        paymentProcessDialog = new PaymentProcessDialog(
                PaymentActivity.this,
                "거래 준비중입니다.",
                totalAmountTextView.getText().toString() + "원",
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        deviceManager.RequestCancel();
                    }
                }
        );

        paymentProcessDialog.show();

        deviceManager.SendTransaction(jsonData);
    }

    /**
     * weChatPay request, also with BA or BB. Only the paymentType field differs from the aliPay
     * request.
     */
    private void paymentWeChatPayProcess(String inputData){
        long amount = 0, taxFreeAmount = 0, serviceAmount = 0, vatAmount = 0, totalAmount = 0;

        try {
            amount = Long.parseLong(amountEditText.getText().toString());
        } catch (Exception e) {}

        try {
            taxFreeAmount = Long.parseLong(taxFreeAmountEditText.getText().toString());
        } catch (Exception e) {}

        try {
            serviceAmount = Long.parseLong(serviceAmountEditText.getText().toString());
        } catch (Exception e) {}

        try {
            vatAmount = Long.parseLong(vatAmountEditText.getText().toString());
        } catch (Exception e) {}

        // VAT is included in the amount: extract it
        if(vatUseYn.equals("1") && amountInnerVatYn.equals("1") && amount > 0){
            vatAmount = (amount  - Math.round((amount / (1 + (Float.parseFloat(vatValue) / 100)))));
        }

        totalAmount = amount + taxFreeAmount + serviceAmount;

        if(vatUseYn.equals("1") && !amountInnerVatYn.equals("1")){
            totalAmount += vatAmount;
        }

        transCode = (tranType.equals("1") ? "BA" : "BB");

        JSONObject jsonData = new JSONObject();

        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

            Date currentTime = Calendar.getInstance().getTime();

            jsonData.put("paymentType","weChatPay");
            jsonData.put("tranType", tranType);
            jsonData.put("tid", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid", ""));
            jsonData.put("businessNumber", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_business_number", ""));
            jsonData.put("transCode", transCode);
            jsonData.put("amount", amount);
            jsonData.put("orgAmount", (totalAmount - vatAmount - serviceAmount));
            jsonData.put("vatAmount", vatAmount);
            jsonData.put("serviceAmount", serviceAmount);
            jsonData.put("taxFreeAmount", String.format("%08d", taxFreeAmount));
            jsonData.put("totalAmount", totalAmount);
            jsonData.put("orgApprovalNo", tranType.equals("1")?"":orgApprovalNoEditText.getText().toString());
            jsonData.put("orgTranDate", tranType.equals("1")?"":orgTranDateEditText.getText().toString());
            jsonData.put("installPeriod", installPeriod);
            jsonData.put("tranSerial", dateFormat.format(currentTime).substring(8, 14));
            jsonData.put("seumGbun", "  ");
            jsonData.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", ""));
            jsonData.put("requestDateTime", dateFormat.format(currentTime));
            jsonData.put("inputData", inputData);
        } catch (Exception e) {}


        if(paymentProcessDialog != null){
            if(paymentProcessDialog.isShowing())
                paymentProcessDialog.dismiss();

            paymentProcessDialog = null;
        }

        paymentProcessDialog = new PaymentProcessDialog(
                PaymentActivity.this,
                "거래 준비중입니다.",
                totalAmountTextView.getText().toString() + "원",
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                       deviceManager.RequestCancel();
                    }
                }
        );

        paymentProcessDialog.show();

        deviceManager.SendTransaction(jsonData);
    }

    /**
     * Builds the cash receipt request and hands it to PaymentCashSaveActivity instead of sending
     * it. The returned request comes back to cashSaveLauncher, which prints it.
     */
    private void paymentCashSaveProcess() {
        long amount = 0, taxFreeAmount = 0, serviceAmount = 0;
        long vatAmount = 0, totalAmount = 0;

        try {
            amount = Long.parseLong(amountEditText.getText().toString());
        } catch (Exception ignored) {
        }
        try {
            taxFreeAmount = Long.parseLong(taxFreeAmountEditText.getText().toString());
        } catch (Exception ignored) {
        }
        try {
            serviceAmount = Long.parseLong(serviceAmountEditText.getText().toString());
        } catch (Exception ignored) {
        }
        try {
            vatAmount = Long.parseLong(vatAmountEditText.getText().toString());
        } catch (Exception ignored) {
        }
        if (vatUseYn.equals("1")) {
            if (amountInnerVatYn.equals("1") && amount > 0)
                vatAmount = amount - Math.round(amount / (1 + Float.parseFloat(vatValue) / 100f));
        }

        totalAmount = amount + taxFreeAmount + serviceAmount;
        if (vatUseYn.equals("1")) {
            if (!amountInnerVatYn.equals("1")) {
                totalAmount += vatAmount;
            }
        }
        // 41 for approval and 42 otherwise.
        transCode = tranType.equals("1") ? "41" : "42";
        JSONObject requestInfo = new JSONObject();

        if (hardwareTypeEnum.equals(Constants.HardwareType.CAT)) {
            try {
                requestInfo.put("paymentType", paymentType);
                requestInfo.put("tranType", tranType);
                requestInfo.put("TranCode", transCode);
                requestInfo.put("Halbu", installPeriod);
                // Amount is the taxable part without VAT, as nine digits. With VAT inside an
                // amount of 11000 and nothing else, Amount is "000010000" and Tax is "000001000".
                requestInfo.put("Amount", String.format("%09d", totalAmount - vatAmount - serviceAmount - taxFreeAmount));
                requestInfo.put("Tax", String.format("%09d", vatAmount));
                requestInfo.put("OrgTranDate", tranType.equals("1") ? "" : orgTranDateEditText.getText().toString());
                requestInfo.put("OrgApprovalNum", tranType.equals("1") ? "" : orgApprovalNoEditText.getText().toString());
                requestInfo.put("IdentificationNum", "");
                requestInfo.put("TaxSetting", "NYN");
                requestInfo.put("ServiceFee", String.format("%09d", serviceAmount));
                requestInfo.put("NonTax", String.format("%09d", taxFreeAmount));
                requestInfo.put("ReceiptYN", "N");
                requestInfo.put("SignDataYN", "Y");
                // TotalAmount stays a number, while the parts are padded strings.
                requestInfo.put("TotalAmount", totalAmount);
            } catch (Exception ignored) {
            }
        } else {
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sfDateTime = new SimpleDateFormat("yyyyMMddHHmmss");
            Date now = Calendar.getInstance().getTime();
            try {
                requestInfo.put("paymentType", paymentType);
                requestInfo.put("tranType", tranType);

                requestInfo.put("tid", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid", ""));
                requestInfo.put("businessNumber", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_business_number", ""));
                requestInfo.put("transCode", transCode);
                requestInfo.put("amount", amount);

                requestInfo.put("orgAmount", totalAmount - vatAmount - serviceAmount);
                requestInfo.put("vatAmount", vatAmount);
                requestInfo.put("serviceAmount", serviceAmount);
                requestInfo.put("taxFreeAmount", String.format("%08d", taxFreeAmount));
                requestInfo.put("totalAmount", totalAmount);
                requestInfo.put("orgApprovalNo", tranType.equals("1") ? "" : orgApprovalNoEditText.getText().toString());
                requestInfo.put("orgTranDate", tranType.equals("1") ? "" : orgTranDateEditText.getText().toString());
                requestInfo.put("installPeriod", installPeriod);
                requestInfo.put("tranSerial", sfDateTime.format(now).substring(8, 14));
                requestInfo.put("seumGbun", "  ");
                requestInfo.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", ""));

                requestInfo.put("requestDateTime", sfDateTime.format(now));
            } catch (Exception ignored) {
            }
        }
        Intent cashSaveIntent = new Intent(this, PaymentCashSaveActivity.class);
        cashSaveIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Passes "N" when this screen is locked and an empty string otherwise.
        cashSaveIntent.putExtra("modifyYn", modifyYn ? "" : "N");
        cashSaveIntent.putExtra("requestData", requestInfo.toString());
        cashSaveLauncher.launch(cashSaveIntent);
    }

//// MPM QR, 바코드 처리 시작 /////////////////////////////////////////////////////////////////////

    private void mpmQrCreateProcess(String mpmCode) {
        // Starts a merchant-presented QR. An empty code means the payment type has no QR, and code
        // T cannot be cancelled.
        if (mpmCode.equals("")) {
            new CommonDialog(this, "MPM QR/바코드 결제를 지원하지 않는 거래입니다.", "error", "확인", null).show();
            return;
        }
        if (mpmCode.equals("T") && tranType.equals("2")) {
            new CommonDialog(this, "PromptPay 거래는 결제취소를 지원하지 않습니다.", "error", "확인", null).show();
            return;
        }

        // mpmRequestYn makes the reader listener forward replies as QR search requests. G0 creates
        // an approval QR and G3 cancels one.
        mpmRequestYn = true;
        transCode = tranType.equals("1") ? "G0" : "G3";

        long amount = 0, taxFreeAmount = 0, serviceAmount = 0;
        long vatAmount = 0, totalAmount = 0;

        try {
            amount = Long.parseLong(amountEditText.getText().toString());
        } catch (Exception ignored) {
        }
        try {
            taxFreeAmount = Long.parseLong(taxFreeAmountEditText.getText().toString());
        } catch (Exception ignored) {
        }
        try {
            serviceAmount = Long.parseLong(serviceAmountEditText.getText().toString());
        } catch (Exception ignored) {
        }
        try {
            vatAmount = Long.parseLong(vatAmountEditText.getText().toString());
        } catch (Exception ignored) {
        }

        if (vatUseYn.equals("1")) {
            if (amountInnerVatYn.equals("1") && amount > 0)
                vatAmount = amount - Math.round(amount / (1 + Float.parseFloat(vatValue) / 100f));
        }

        totalAmount = amount + taxFreeAmount + serviceAmount;
        if (vatUseYn.equals("1")) {
            if (!amountInnerVatYn.equals("1")) {
                totalAmount += vatAmount;
            }
        }

        JSONObject requestInfo = new JSONObject();
        try {
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sfDateTime = new SimpleDateFormat("yyyyMMddHHmmss");
            Date now = Calendar.getInstance().getTime();
            // inputData is the yyMMdd part of the timestamp, followed by the first ten digits of
            // System.nanoTime and a fixed suffix.
            String timeStamp = String.valueOf(System.nanoTime());
            timeStamp = timeStamp.substring(0, 10);
            String inputData = sfDateTime.format(now).substring(2, 8) + timeStamp + "=0120";
            requestInfo.put("paymentType", "MPM");
            requestInfo.put("tranType", tranType);

            requestInfo.put("tid", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid", ""));
            requestInfo.put("businessNumber", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_business_number", ""));
            requestInfo.put("transCode", transCode);
            requestInfo.put("amount", amount);

            requestInfo.put("orgAmount", totalAmount - vatAmount - serviceAmount);
            requestInfo.put("vatAmount", vatAmount);
            requestInfo.put("serviceAmount", serviceAmount);
            requestInfo.put("taxFreeAmount", String.format("%08d", taxFreeAmount));
            requestInfo.put("totalAmount", totalAmount);
            requestInfo.put("orgApprovalNo", tranType.equals("1") ? "" : orgApprovalNoEditText.getText().toString());
            requestInfo.put("orgTranDate", tranType.equals("1") ? "" : orgTranDateEditText.getText().toString());
            requestInfo.put("installPeriod", installPeriod);
            requestInfo.put("tranSerial", sfDateTime.format(now).substring(8, 14));
            requestInfo.put("seumGbun", "  ");
            requestInfo.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", ""));

            requestInfo.put("requestDateTime", sfDateTime.format(now));
            requestInfo.put("inputData", inputData);
            requestInfo.put("mpmCode", mpmCode);
        } catch (Exception ignored) {
        }

        // Only an approval opens the QR dialog. Its cancel button stops the poll and closes the
        // dialog.
        if( tranType.equals("1")){
            if(mpmDialog != null) {
                if(mpmDialog.isShowing()) {
                    mpmDialog.dismiss();
                }
                mpmDialog = null;
            }
            mpmDialog = new MpmDialog(this, mpmCode, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.removeCallbacks(mpmStateCheckRunnable);
                    Log.d("VPOS", "Runnable removeCallbacks : " + mpmStateCheckRunnable);
                    if(mpmDialog != null) {
                        if(mpmDialog.isShowing()) {
                            mpmDialog.dismiss();
                        }
                        mpmDialog = null;
                    }
                    CommonDialog commonDialog = new CommonDialog(PaymentActivity.this, "거래 중단 ", "error", "확인", null);
                    commonDialog.show();
                }
            });
            mpmDialog.show();
        }
        // The reply passes through the reader listener's MPM branch and ends in OnMpmResult.
        deviceManager.SendTransaction(requestInfo);
    }

    /**
     * Sends an MPM follow-up request for the stored transaction number. The poll runnable calls it
     * with G2.
     */
    private void requestMpmProcess(String transType, String mpmCode) {
        mpmRequestYn = true;
        transCode = transType;
        long amount = 0, taxFreeAmount = 0, serviceAmount = 0;
        long vatAmount = 0, totalAmount = 0;

        try {
            amount = Long.parseLong(amountEditText.getText().toString());
        } catch (Exception ignored) {
        }
        try {
            taxFreeAmount = Long.parseLong(taxFreeAmountEditText.getText().toString());
        } catch (Exception ignored) {
        }
        try {
            serviceAmount = Long.parseLong(serviceAmountEditText.getText().toString());
        } catch (Exception ignored) {
        }
        try {
            vatAmount = Long.parseLong(vatAmountEditText.getText().toString());
        } catch (Exception ignored) {
        }

        if (vatUseYn.equals("1")) {
            if (amountInnerVatYn.equals("1") && amount > 0)
                vatAmount = amount - Math.round(amount / (1 + Float.parseFloat(vatValue) / 100f));
        }
        totalAmount = amount + taxFreeAmount + serviceAmount;
        if (vatUseYn.equals("1")) {
            if (!amountInnerVatYn.equals("1")) {
                totalAmount += vatAmount;
            }
        }

        // Cancels are refused before anything is sent, after the totals have been computed.
        if (tranType.equals("2")) {
            new CommonDialog(this, "MPM QR 거래는 결제취소를 지원하지 않습니다.", "error", "확인", null).show();
            return;
        }

        JSONObject requestInfo = new JSONObject();
        try {
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sfDateTime = new SimpleDateFormat("yyyyMMddHHmmss");
            Date now = Calendar.getInstance().getTime();
            requestInfo.put("paymentType", "MPM");
            requestInfo.put("tranType", tranType);

            requestInfo.put("tid", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid", ""));
            requestInfo.put("businessNumber", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_business_number", ""));
            requestInfo.put("transCode", transCode);
            requestInfo.put("amount", amount);

            requestInfo.put("orgAmount", totalAmount - vatAmount - serviceAmount);
            requestInfo.put("vatAmount", vatAmount);
            requestInfo.put("serviceAmount", serviceAmount);
            requestInfo.put("taxFreeAmount", String.format("%08d", taxFreeAmount));
            requestInfo.put("totalAmount", totalAmount);
            requestInfo.put("orgApprovalNo", "");
            requestInfo.put("orgTranDate", "");
            requestInfo.put("installPeriod", installPeriod);
            requestInfo.put("tranSerial", sfDateTime.format(now).substring(8, 14));
            requestInfo.put("seumGbun", "  ");
            requestInfo.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", ""));

            requestInfo.put("requestDateTime", sfDateTime.format(now));
            // The transaction number from the G0 reply identifies the QR being polled.
            requestInfo.put("inputData", mpmTranNumber);
            Log.d("VPOS", "mpmTranNumber : " + mpmTranNumber);

            requestInfo.put("mpmCode", mpmCode);
        } catch (Exception ignored) {
        }
        deviceManager.SendTransaction(requestInfo);
    }

    /************************************************************************************************************************************
     바코드 처리
     ************************************************************************************************************************************/
    private void barcodeProcess(String barcodeString) {

        // Scanned codes are approvals rather than QR creation, so their replies must not be routed
        // as MPM searches.
        mpmRequestYn = false;

        boolean passed = true;

        // 바코드 종류
        String kindStr = "";

        // 결제상품이 맞는지 여부
        if(paymentType.equals("overseasSimplePay") || paymentType.equals("weChatPay") || paymentType.equals("aliPay")) {
            // Overseas and single-wallet types take their kind from overSimplePayType rather than
            // from the code, and types "3" and "4" cannot be scanned.
            if(overSimplePayType.equals("1")) {
                kindStr = "weChat";
            } else if(overSimplePayType.equals("2")) {
                kindStr = "ali";
            } else {
                passed = false;
            }
        } else {
            if(barcodeString.length() >= 7) {
                // Codes of 7 or more characters are classified by BarcodeManager. Its description
                // becomes the kind, which the branches compare with app, zero, kakao, emv_qr and
                // harex.
                BarcodeManager.BarcodeType barcodeType = BarcodeManager.identifyBarcode(barcodeString);
                if (barcodeType == null) {
                    System.out.println("알 수 없는 바코드 형식입니다.");
                    passed = false;
                } else {
                    System.out.println("인식된 바코드 종류: " + barcodeType.getDescription());
                    kindStr = barcodeType.getDescription();
                }
            } else {
                // A shorter code is accepted only as a zero-pay code, and only when
                // goBarcodeReading stored the zero-pay cancel flag.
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
                // CAT sends the scanned text as the identification number with X codes: X2/X3 for
                // app card, X4/X5 for zero pay, X6/X7 for kakao. EMV QR and harex codes are not
                // supported through the terminal.
                if(kindStr.equals("app")) {
                    transCode = tranType.equals("1") ? "X2" : "X3";
                    catSendTransaction(barcodeString);
                } else if(kindStr.equals("zero")) {
                    // Zero pay refuses installments before anything is sent.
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
                // On a card reader, each kind goes to its own request builder.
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
                // Overseas codes go to the weChat or ali builder, chosen by the kind set from
                // overSimplePayType.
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

        // Maps the payment type to an MPM code. Only overseas types "3" and "4" yield one, T and
        // X; every other type returns an empty string, which mpmQrCreateProcess treats as
        // unsupported.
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

        // barcode_type chooses how a code is captured: an in-app entry screen, the device camera
        // or manual entry, or the CAT terminal.
        Constants.ScannerType scannerTypeEnums = Constants.ScannerType.getByCode(SharedPrefManager.getInstance(this).GetString("ConfigInfo","barcode_type", ""));

        if(scannerTypeEnums.equals(Constants.ScannerType.INNER_READER)) { // 내장로더기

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
                    // Same VAT extraction as showTotalAmount.
                    vatAmount = amount - Math.round(((float)amount / ((Float.parseFloat(vatValue) / 100.0f) + 1.0f)));
                }
            }

            // 전체금액
            long totalAmount = amount + noTaxAmount + serviceFeeAmount;

            // 부가세 사용이면서 판매금액에 부가세 포함이 아닌경우 -> 총금액에 부가세 포함
            if(vatUseYn.equals("1") && !amountInnerVatYn.equals("1")) {
                totalAmount += vatAmount;
            }

            // 거래구분
            String pTranType = "";
            boolean isZeroPayBarcodeCancel = false;
            if(paymentType.equals("simplePay")) {
                // Code for the entry screen: 10/11 for simple pay, Z0/Z1 for zero pay, B0/B1 for
                // kakao, BA/BB for overseas. It is passed as an extra together with the total.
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
            // Stores whether this is a zero-pay cancel, so barcodeProcess can accept a short code.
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
            // The camera scanner is used only when the device reports a camera and camera2 lists
            // at least one. Otherwise the manual entry screen opens.
            if (getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY)) {
                int numberOfCameras = 0;
                try {
                    CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                    numberOfCameras = cameraManager.getCameraIdList().length;
                } catch (Exception e) {}
                if (numberOfCameras > 0) {
                    SharedPrefManager.getInstance(this).SetString("LastAuthInfo", "barcode_zero_pay_cancel_yn", isZeroPayBarcodeCancel ? "Y" : "N");
                    // 스캐너 옵션을 설정
                    ScanOptions options = new ScanOptions();
                    // Orientation is left unlocked, the beep is off, and BarcodeInputActivity
                    // serves as the capture screen.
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
            // The CAT terminal reads the code itself. For simple pay the user first picks the
            // method, which sets transCode, and the request then goes with an empty identification
            // number.
            if(paymentType.equals("simplePay")) {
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
        // Builds the CAT request from the same totals and sends it to the terminal. A JSON failure
        // is rethrown as a RuntimeException.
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
            // Amount is the total minus VAT, service and tax-free, as nine digits.
            jsonObject.put("Amount", String.format("%09d", totalAmount - vatAmount - serviceFeeAmount - noTaxAmount));
            jsonObject.put("Tax", String.format("%09d", vatAmount));
            jsonObject.put("OrgTranDate", tranType.equals("1") ? "" : orgTranDateEditText.getText().toString());
            jsonObject.put("OrgApprovalNum", tranType.equals("1") ? "" : orgApprovalNoEditText.getText().toString());
            // The scanned code, or empty when the terminal reads the code itself.
            jsonObject.put("IdentificationNum", id);
            jsonObject.put("TaxSetting", "NYN");
            jsonObject.put("ServiceFee", String.format("%09d", serviceFeeAmount));
            jsonObject.put("NonTax", String.format("%09d", noTaxAmount));
            jsonObject.put("ReceiptYN", "N");
            jsonObject.put("SignDataYN", "Y");
            jsonObject.put("TotalAmount", totalAmount);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        catTerminalManager.sendTransactionCat(jsonObject);


    }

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
        // Copy flags: the customer and store copies default to on, the card copy to off.
        String receiptStoreYn = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "receipt_store_yn", "1");
        String receiptCardYn = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "receipt_card_yn", "0");

        String printerTypeCode = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "printer_type", "");
        String readerTypeCode = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_type", "");
        Constants.PrinterType printerTypeName = Constants.PrinterType.getByCode(printerTypeCode);
        Constants.ReaderType readerTypeName = Constants.ReaderType.getByCode(readerTypeCode);

        // 일시불이 아닌 경우 무조건 가맹점 출력
        if (!payType.equals("cashSave") && !installPeriod.equals("00")) {
            // Card payments that are not a lump sum always print a store copy.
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
            // With a customer copy enabled, all fields go to ReceiptPrintActivity and this screen
            // closes. The rest of the method runs only when the customer copy is off.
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
            // signYn is Y when base64SignData holds a signature from this payment.
            intent.putExtra("signYn", ((base64SignData.length() > 0) ? "Y" : "N"));

            if( simplePayInfo != null && !simplePayInfo.equals("") ) {
                intent.putExtra("simplePayInfo", simplePayInfo);
            }

            startActivity(intent);
            finish();
            overridePendingTransition(0,0);
            return;
        } else {
            // With no store copy and no card copy there is nothing to print, so the screen closes.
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
        // The TID is shown with its first three characters replaced, so 1234567 becomes ***4567.
        if (storeTid.length() > 3) {
            String f3 = storeTid.substring(3);
            storeTid = "***" + f3;
        }

        // check display business number
        String businessNumber = SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_business_number", "");
        if (businessNumber.length() > 5) {
            // The business number is split 3-2-rest, so 1234567890 becomes 123-45-67890.
            String f3 = businessNumber.substring(0, 3) + "-" + businessNumber.substring(3, 5) + "-" + businessNumber.substring(5);
            businessNumber = f3;
        }

        String displayInstall = "";

        String ownAffiliate = SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_name", "");                  // 가맹점명
        String ownBossName = SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_boss_name", "");             // 대표자명
        String ownAffiliateTelNumber = SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tel_number", "");  // 가맹점 전화번호
        String ownAffiliateAddress = SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_address", "");       // 가맹점 주소
        // For cash receipts, installPeriod carries the receipt purpose. Codes ending in 0 get the
        // income-deduction label, codes ending in 1 the business-expense label, and codes ending
        // in 2 the self-issued label.
        if (paymentType.equals("cashSave")) { // 현금인 경우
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
                displayInstall = Integer.parseInt(installPeriod) + "개월";
            }
        }

        //YYMMDDHHMISS
        String convertAuthDateTime;
        try {
            // Reformats a YYMMDDHHMISS stamp, so 123456789012 becomes 12.34.56 78:90:12. A shorter
            // string throws, and the date line is left blank.
            convertAuthDateTime = authDateTime.substring(0, 2) + "." + authDateTime.substring(2, 4) + "."
                    + authDateTime.substring(4, 6) + " " + authDateTime.substring(6, 8) + ":"
                    + authDateTime.substring(8, 10) + ":" + authDateTime.substring(10);
        } catch (Exception e) {
            convertAuthDateTime = "";
        }

        String dccFlagValue = (dccFlag == null) ? "" : dccFlag;
        // A missing wcc is treated as I, the IC case.
        String wccValue = (wcc == null) ? "I" : wcc;
        // 영수증 DCC 문구
        String displayDccFlag = (!payType.equals("cashSave") && dccFlagValue.length() > 0)
                ? (dccFlagValue.equals("N") ? "매입사 제출요망" : "자동이체 전표") : "";

        // 결제소스 정의
        KovanPrintDefine.AUTH_TYPE tradeType = KovanPrintDefine.AUTH_TYPE.AUTH_CREDIT;
        // Defaults to credit with IC entry. Payment types not listed in the switch keep these
        // values.
        KovanPrintDefine.WCC_TYPE wccRec = KovanPrintDefine.WCC_TYPE.IC;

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
                // Cash with purpose 03 uses the cash print type; other purposes use the plain cash
                // type.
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
        // 48 columns for an inner-reader printer on C1IT, otherwise 42. The thermal PAX case
        // overrides this further down.
        if(printerTypeName.equals(Constants.PrinterType.INNER_READER) && readerTypeName.equals(Constants.ReaderType.C1IT)){
            lineWidth = 48;
        } else {
            lineWidth = 42;
        }

        KovanReceiptBuilder builder = new KovanReceiptBuilder();
                // Cancel receipts prefix non-zero amounts with a minus, so a cancel of 10000 shows
                // -10,000 won while zero stays unsigned.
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
        // The sign image is loaded from Constants.SignImagePath only when this payment captured a
        // signature and the file exists.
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
                // From here on, the reader listener treats the next reply as printer status and
                // closes the screen.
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
            // Counts the copies to print.
            if (receiptCustomerYn.equals("1")) ++mergeCount;
            if (receiptStoreYn.equals("1")) ++mergeCount;
            if (receiptCardYn.equals("1")) ++mergeCount;

            // 서명이 없고 출력 부수가 1 이하인 경우 출력 데이터를 직접 병합한다.
            boolean mergeYn = false;
            // Merged raw bytes are sent only with no signature and at most one copy. Otherwise the
            // builder and the copy flags go to the manager.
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

                // C1IT has its own receipt formatter.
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
                deviceManager.ReceiptPrint(builder.build(), receiptCustomerYn.equals("1"), receiptStoreYn.equals("1"), receiptCardYn.equals("1"));
            }

        } else {
            // 출력용 데이터
            byte[] targetArray = null;
            byte[] targetArray1 = null;
            byte[] targetArray2 = null;
            byte[] totalData = null;

            // 감열 프린터 출력인 경우
            if (printerTypeCode.equals(Constants.PrinterType.THERMAL_PRINTER.getCode())) {
                // On a thermal printer with PAX, paxupperprint_type "1" selects 32 columns and any
                // other value 48.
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
                    // Prints through the external app with the Base64 of the merged bytes. Its
                    // result arrives in printLauncher, which closes the screen.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("devicecontrol_app://deviceprintactivity"));
                    intent.putExtra("byActive", "OutSideBillPrinter");
                    JSONObject root = new JSONObject();
                    root.put("byDeviceIndex", "81");
                    String encodeSign = Base64.encodeToString(totalData, Base64.NO_WRAP);
                    root.put("byBill", encodeSign);
                    intent.putExtra("byRequest", root.toString());
                    printLauncher.launch(intent);
                } catch (Exception ex) {
                    // If launching fails, the dialog's button closes the screen.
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
                    // CAT printing uses 48 columns, and OnPrintResult closes the screen
                    // afterwards.
                    builder.setUserType(KovanPrintDefine.USER_TYPE.CUSTOMER);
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
        // Stops any pending QR poll before the manager is released and nulled, so the runnable
        // cannot call SendTransaction afterwards.
        handler.removeCallbacks(mpmStateCheckRunnable);
        if (deviceManager != null) {
            deviceManager.release();
            deviceManager.SetReaderRequestEventListener(null);
            deviceManager = null;
        }

        // The retained copy of card data is passed to Dmemset here as well.
        if (requestData != null)  FTDriverUtil.Dmemset(requestData);
        try {
            System.gc();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Closes without animation, the same as the back arrow.
        finish();
        overridePendingTransition(0, 0); // 방금 닫힌 액티비티를 나타날때도 애니메이션 제거함.
    }


    /**
     * Only card data longer than 42 bytes is checked. A 'C' at index 10 for a normal reader, or at
     * index 11 for any other reader, marks an overseas card.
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
     * Takes 18 bytes starting at 22, or at 24 when byte 8 is '2', for a normal reader; other
     * readers start at 23 or 25, keyed on byte 9. The trimmed result is the masked card number, or
     * empty for data of 42 bytes or less.
     */
    String getMaskedCardNumber(byte[] track2, String readerType) {
        int pos = 0, pos2 = 0;
        String result = "";
        if(track2.length > 42) {
            if(readerType.equals("normal")) {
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

            result = result.trim();
        }

        return result;
    }
}
