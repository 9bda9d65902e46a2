/*
 * Runs one payment or cancellation that another app requests through an intent, and returns the
 * outcome as intent extras. onCreate logs the incoming extras and posts callProcess. callProcess
 * maps the byTran code to a paymentType, validates amounts, TID and business number, then hands
 * off to a per-method routine. Each routine builds a JSON request for either a reader
 * DeviceManager or a CatTerminalManager, and the listener callbacks of those managers drive PIN
 * entry, signature, AID selection, simple-pay lookups and MPM polling. On approval, printProcess
 * fills successIntent and may print receipts before finishing with result 1. Fields such as
 * paymentType, tranType, transCode, totalAmountString and requestData carry state between these
 * asynchronous steps.
 */
package com.zallezo.appvpos.apptoapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.telreno.zoablesdk.Utils.ByteArray;
import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.AppLogManager;
import com.zallezo.appvpos.common.ApprovalResult;
import com.zallezo.appvpos.common.BarcodeManager;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.LogcatManager;
import com.zallezo.appvpos.common.ProgressView;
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
import com.zallezo.appvpos.dialog.ApprovalProcessDialog;
import com.zallezo.appvpos.dialog.CommonDialog;
import com.zallezo.appvpos.dialog.MpmDialog;
import com.zallezo.appvpos.dialog.PaymentProcessDialog;
import com.zallezo.appvpos.dialog.PinpadDialog;
import com.zallezo.appvpos.dialog.RequestProcessDialog;
import com.zallezo.appvpos.dialog.SelectCatSimplePayTypeDialog;
import com.zallezo.appvpos.dialog.SelectListDialog;
import com.zallezo.appvpos.dialog.SignDialog;
import com.zallezo.appvpos.dialog.VposAuthCashSaveDialog;
import com.zallezo.appvpos.dialog.VposBarcodeScanDialog;
import com.zallezo.appvpos.listener.CatEventListener;
import com.zallezo.appvpos.listener.PinpadEventListener;
import com.zallezo.appvpos.listener.ReaderRequestEventListener;
import com.zallezo.appvpos.listener.SignEventListener;
import com.zallezo.appvpos.printerformat.KovanEncodingUtils;
import com.zallezo.appvpos.printerformat.KovanPrintDefine;
import com.zallezo.appvpos.printerformat.KovanPrintUtils;
import com.zallezo.appvpos.printerformat.KovanReceiptBuilder;
import com.zallezo.appvpos.service.BluetoothService;
import com.zallezo.appvpos.view.integrity.IntegrityCheckActivity;
import com.zallezo.bmpComp.kovan_comp;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 외부앱에서 VPOS_APP으로 결제를 요청시 사용되는 액티비티
 * 승인 Activity<br>
 * 카드를 읽어서 승인을 진행한다.
 */
public class VposAuthActivity extends AppCompatActivity {
    /**
     * Created by mpmQrCreateProcess only for approvals (tranType "1"). OnReadData updates its
     * message for G0, and OnMpmResult fills in the QR and later dismisses and nulls it. Its cancel
     * button removes pending status polls before failing with 8001.
     */
    private MpmDialog mpmDialog;    //QR 다이얼로그
    /**
     * Card or barcode wait dialog. Each payment routine dismisses any previous instance before
     * creating its own, and reader OnError, OnReadData and onReceiveSelectAppeal dismiss and null
     * it. Its cancel button calls RequestCancel on the device.
     */
    private PaymentProcessDialog paymentProcessDialog;  //결제 처리 다이얼로그
    /**
     * Shown while a receipt prints. The reader OnError and OnReadData print branches and the CAT
     * OnPrintResult callback dismiss it and set it back to null.
     */
    private RequestProcessDialog requestProcessDialog;  //요청처리 대기
    /**
     * Recreated right before each approval or search request is sent to the device.
     * OnApprovalResult, OnError and the failure branches of OnApprovalSearchResult dismiss and
     * null it, so at most one instance is tracked at a time.
     */
    private ApprovalProcessDialog approvalProcessDialog;    //승인 처리 대기
    /**
     * Read once in onCreate from ConfigInfo hard_ware_type, with default "normal". Equality with
     * CAT selects the CatTerminalManager path in callProcess, barcodeProcess,
     * paymentCashSaveProcess, printProcess and makeSuccessIntent. Any other value selects the
     * reader DeviceManager path.
     */
    private Constants.HardwareType hardwareTypeEnum;    //설정파일 하드웨어 타입
    /**
     * Shown at the start of onCreate and kept until callProcess passes validation or
     * returnFailResult runs. Both of those call closeProgress.
     */
    private ProgressView loadProgressView;  //로딩 프로그래스바
    /**
     * List of AIDs shown by onReceiveSelectAppeal on DISPLAY or MULTPAD sign pads. Its callbacks
     * dismiss it and set it to null before sending the chosen index or failing.
     */
    private SelectListDialog selectListDialog;  //선택 목록 다이얼로그

    /**
     * Internal payment-method key that callProcess derives from byTran, for example "creditCard",
     * "cashSave", "simplePay" or "mpmMaxmePoint". An empty value after mapping means an
     * unsupported code. OnReadData can switch a card transaction to "simplePay" when a multi-pad
     * reader returns barcode data instead of a card.
     */
    private String paymentType = "";
    /**
     * Approval is "1" and cancel is "2". callProcess and intergityLauncherProcess set it from
     * byTran before checkData runs, because checkData requires original-transaction data only when
     * it is "2". It also selects each routine's transCode pair and the 승인/취소 dialog wording.
     */
    private String tranType = "1";  //거래 상태
    /**
     * Most routines overwrite this from the byInstall extra, so it holds whatever the caller sent
     * and becomes null if that extra is absent. callProcess's simple-pay branch and
     * paymentCashSaveProcess substitute "00" when byInstall is null.
     */
    private String installPeriod = "00";    //할부기간 == 일시불이면 00

    /**
     * Message code of the current step. Examples: S0/S1 for card, 41/42 for cash receipts, G0 to
     * G3 for MPM, B0/B1/BC/10/11 for simple pay, and X0 to X7 on CAT. OnReadData branches on it
     * after the device replies, so a routine must set it before calling SendTransaction.
     */
    private String transCode = "";  //거래구분
    /**
     * Formatted by UtilManager.ConvertCurrencyFormat from the computed total. It is shown in every
     * dialog. Code that compares it with the 50,000 signature threshold strips commas before
     * parsing, so it must be set by a payment routine before OnReadData reaches that comparison.
     */
    private String totalAmountString = "";  //거래금액
    /**
     * Taken from the byTID extra, or from StoreInfo store_tid when that extra is missing or empty.
     * callProcess rejects a mismatch with store_tid unless store_multi_use is "Y".
     */
    private String byTID = "";
    /**
     * Taken from the byBUSI extra, or from StoreInfo store_business_number when that extra is null
     * or blank. printProcess formats it with hyphens for the receipt.
     */
    private String byBUSI = ""; //가맹점 코드

    /**
     * Becomes non-empty once any signature was captured. printProcess and makeSuccessIntent test
     * only its length, and then read and re-encode the image stored at Constants.SignImagePath
     * rather than this string.
     */
    private String base64SignData = "";    //서명 데이터(base64)
    /**
     * Filled from OnApprovalSearchResult just before the external sign pad is launched.
     * signPadLauncher's DeviceCtrSign branch then passes it to ApprovalRequestBySearch. Card paths
     * reset it to "" before launching their own sign or PIN requests.
     */
    private String signApprovalOtcData = ""; //간편결제 OTC 승인번호에 사용 최초요청시에는 ""
    /**
     * Full lookup string saved together with signApprovalOtcData, so the signature result can
     * repeat the search request with the same information.
     */
    private String signReceiveSimplePayInfo = ""; //간편결제 응답정보에 사용 최초요청시에는 ""
    /**
     * Set from the amount parsed out of the lookup, and reset to 0 together with the other two
     * sign-pad fields.
     */
    private long signApprovalDiscountAmount = 0;    //간편결제 승인할인 금액

    /**
     * Barcode text stored by barcodeProcess before dispatch. makeSuccessIntent returns it as
     * rtn_AppCardNum only when paymentType is "simplePay".
     */
    private String simplePayBarcodeData = ""; //간편결제 바코드 데이터
    /**
     * Overwritten by OnApprovalResult and OnApprovalSearchResult with the latest search-result
     * info. makeSuccessIntent returns it as rtn_easyAuthInfo for "simplePay".
     */
    private String easyAuthInfo = "";
    /**
     * Collects the rtn_ extras in makeSuccessIntent. Success and print outcomes pass it to
     * setResult(1, successIntent), including the cases where printing failed.
     */
    private Intent successIntent = new Intent(); //성공 결과 인텐트
    /**
     * Set to true only in printProcess, right before a receipt is sent to the reader. From then on
     * the reader OnError and OnReadData callbacks treat any reply as the print outcome and finish
     * with result 1, instead of treating it as payment data.
     */
    private boolean receiptPrintRequestYn = false;  //영수증 출력 요청 여부 체크

    /**
     * Copy of the card reply kept while the external device-control app collects a PIN or
     * signature. signPadLauncher sends it with the result. Cancel paths and onDestroy hand it to
     * FTDriverUtil.Dmemset.
     */
    private byte[]  requestData = null;
    /**
     * Reader implementation chosen by initReaderDevice. It stays null on CAT hardware and for an
     * unrecognised reader. checkData fails only when this and catTerminalManager are both null.
     */
    private DeviceManager deviceManager = null; //디바이스 관리 통신 객체
    /**
     * Set when an MPM request starts, either from a BM byIdno in callProcess or in
     * mpmQrCreateProcess. While it is true, reader OnError fails with 9999, and OnReadData
     * forwards replies as search requests.
     */
    private boolean mpmRequestYn = false;   //QR요청 여부
    /**
     * Transaction number cut from characters 11..31 of a successful G0 reply. Each G2 poll sends
     * it as inputData, and successful G2/G3 results pass its trimmed value to printProcess before
     * it is cleared.
     */
    private String mpmTranNumber = ""; //QR 거래고유 번호
    /**
     * Handler created during construction on the main thread. It schedules mpmStateCheckRunnable,
     * whose pending posts are removed by onDestroy and by the MpmDialog cancel button.
     */
    private final Handler handler = new Handler();
    /**
     * PIN block from the external DeviceCtrPassword reply. It is reset before each parse so a
     * previous value is never reused. For amounts of 50,000 or less it is sent with
     * ApprovalRequestBySignWithPinBlock.
     */
    private String rtn_encPinBlock = "";
    // AID 목록
    private JSONObject aidList = null;
    /**
     * Created by initCatDevice on CAT hardware from ConfigInfo cat_ip and cat_port. Its listener
     * plays the same role for CAT terminals that the reader listener plays for DeviceManager.
     */
    private CatTerminalManager catTerminalManager;

    // QR 거래 상태 조회
    private final Runnable mpmStateCheckRunnable = () -> {
        // Each run sends one G2 status query with the current MPM code. OnMpmResult reposts this
        // runnable 5000 ms later while G2 answers TTOQ with a non-0000 code and the dialog is
        // still showing, so polling continues until a final reply or a cancel.
        requestMpmProcess("G2",getRequestMpmType());

    };
    //QR 요청 서비스 타입
    private String mpmTranCode = "";

    //무결성 런쳐 결과 처리
    private final ActivityResultLauncher<Intent> intergityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                // An OK result with data resumes the payment through intergityLauncherProcess,
                // using the byTran that IntegrityCheckActivity sends back. An OK result without
                // data returns without finishing. Any other result code fails with 4002.
                @Override
                public void onActivityResult(ActivityResult result) {
                    if(result.getResultCode() == Activity.RESULT_OK){
                        Intent returnIntent1 = result.getData();
                        if(returnIntent1 != null){
                            String byTran = returnIntent1.getStringExtra("byTran");
                            // intergityLauncherProcess repeats the tranType mapping, checkData and
                            // the TID and business-number checks, because callProcess returned
                            // before reaching them.
                            intergityLauncherProcess(byTran);
                        }
                        return;
                    }
                    errCodeResult("4002", "리더기 무결성 점검에 실패하였습니다.VPOS앱에서 무결성을 점검해주세요.");
                }
            });
    //영수증 출력 결과 처리
    private ActivityResultLauncher<Intent> printLauncher =  registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>(){
                // Result code 1 from the external print app finishes with the stored success
                // result. Other codes still report the payment as successful after a toast, but
                // only when rtn_byActive is OutSideBillPrinter or OutSideFIXBillPrinter. A reply
                // without data toasts and finishes the same way.
                @Override
                public void onActivityResult(ActivityResult result){
                    if(result.getResultCode() == 1){
                        // setResult comes before finish so the calling app receives successIntent.
                        setResult(1, successIntent);
                        Bundle extras = successIntent.getExtras();
                        if(extras != null){
                            AppLogManager.intentDataLog(extras, "send", VposAuthActivity.this);
                        }
                        finish();
                        overridePendingTransition(0, 0);
                    }else{
                        Intent resultIntent = result.getData();
                        if(resultIntent != null){
                            String rtn_byActive = resultIntent.getStringExtra("rtn_byActive");
                            // Only the two printer activities are recognised. For any other
                            // rtn_byActive value the default case leaves the activity open.
                            switch (rtn_byActive) {
                                case "OutSideBillPrinter":
                                case "OutSideFIXBillPrinter":
                                    String rtn_Response = resultIntent.getStringExtra("rtn_Response");
                                    String rtn_ServerMsg1 = "";
                                    try {
                                        JSONObject rtnJson = new JSONObject(rtn_Response);
                                        // rtn_ServerMsg1 from the reply JSON is appended to the
                                        // toast. Malformed JSON is ignored and leaves the suffix
                                        // empty.
                                        rtn_ServerMsg1 = rtnJson.optString("rtn_ServerMsg1");
                                    } catch (Exception e) {
                                    }
                                    Toast.makeText(VposAuthActivity.this, "영수증출력에 실패하였습니다."+rtn_ServerMsg1, Toast.LENGTH_SHORT).show();
                                    setResult(1, successIntent);
                                    Bundle extras = successIntent.getExtras();
                                    if (extras != null) {
                                        AppLogManager.intentDataLog(extras, "send", VposAuthActivity.this);
                                    }
                                    finish();
                                    overridePendingTransition(0, 0);
                                    break;
                                default:
                                    break;
                            }
                        }else{
                            Toast.makeText(VposAuthActivity.this, "영수증출력에 실패하였습니다.", Toast.LENGTH_SHORT).show();
                            setResult(1, successIntent);
                            Bundle extras = successIntent.getExtras();
                            if (extras != null) {
                                AppLogManager.intentDataLog(extras, "send", VposAuthActivity.this);
                            }
                            finish();
                            overridePendingTransition(0, 0);
                        }
                    }
                }
            });

    //디바이스 서명/비밀번호/AID 선택 결과 처리
    private ActivityResultLauncher<Intent> signPadLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                // Receives results from the external device-control app for three kinds of
                // request, told apart by rtn_byActive: DeviceCtrSign (signature),
                // DeviceCtrPassword (PIN block) and DeviceCtrAccountNumber (AID choice). Result
                // code 1 with usable data continues the approval. Every other outcome disconnects
                // the device, hands requestData to FTDriverUtil.Dmemset and fails with 8006.
                @Override
                public void onActivityResult(ActivityResult result) {
                    if(result.getResultCode() == 1){
                        Intent returnIntent = result.getData();
                        if(returnIntent != null){
                            String rtn_byActive = returnIntent.getStringExtra("rtn_byActive");
                            // A missing rtn_byActive is treated as "", which falls into the final
                            // else branch and cancels.
                            if (rtn_byActive == null) {
                                rtn_byActive = "";
                            }

                            if(rtn_byActive.equals("DeviceCtrSign")){
                                String rtn_Response = returnIntent.getStringExtra("rtn_Response");
                                String rtn_Signdata = "";
                                int rtn_Signdatalength = 0;
                                // Parse errors are swallowed, so a missing or malformed reply
                                // leaves a length of 0 and empty data. That takes the cancellation
                                // branch.
                                try {
                                    JSONObject rtnJson = new JSONObject(rtn_Response);
                                    rtn_Signdatalength = rtnJson.optInt("rtn_Signdatalength", 0);
                                    rtn_Signdata = rtnJson.optString("rtn_Signdata");
                                } catch (Exception e) {
                                }

                                // 서명이 성공적으로 완료된 경우에만 다음 단계로 진행
                                if(rtn_Signdatalength != 0 && rtn_Signdata.length() != 0){
                                    // Reached only when both the length and the data are
                                    // non-empty. The dialog stays open until OnApprovalResult or
                                    // OnError dismisses it.
                                    approvalProcessDialog = new ApprovalProcessDialog(
                                            VposAuthActivity.this,
                                            (tranType.equals("1") ? "승인" : "취소") + " 처리 진행 중입니다.",
                                            totalAmountString+"원"
                                    );
                                    approvalProcessDialog.show();

                                    // base64SignData keeps the reply text so that later steps know
                                    // a signature exists. The bytes sent for approval are the
                                    // NO_WRAP Base64 decoding of that text.
                                    base64SignData = rtn_Signdata;
                                    //서명정보 base64 decoding
                                    byte[] signData = Base64.decode(rtn_Signdata, Base64.NO_WRAP);
                                    //카카오페이/간편결제(B0,B1,BC)는 검색 요청, 그 외는 서명 승인 요청
                                    if(paymentType.equals("kakaoPay") || (paymentType.equals("simplePay") && (transCode.equals("B0") || transCode.equals("B1") || transCode.equals("BC")))){
                                        // Simple-pay searches resume with code 10 for an approval
                                        // or 11 for a cancel, using the OTC and lookup info saved
                                        // before the pad was launched. Card flows resend the saved
                                        // requestData together with the signature.
                                        String tranCodeString = tranType.equals("1") ? "10" : "11";
                                        deviceManager.ApprovalRequestBySearch(tranCodeString,signApprovalOtcData,signReceiveSimplePayInfo,0L,signData, rtn_Signdatalength);
                                    }else{
                                        deviceManager.ApprovalRequestBySign(requestData,signData, rtn_Signdatalength);
                                    }
                                }else{
                                    // 서명이 중간에 취소되거나 완료되지 않은 경우
                                    deviceManager.DisconnectDevice();
                                    if(requestData != null) {
                                        FTDriverUtil.Dmemset(requestData);
                                    }
                                    returnFailResult("8006", "서명이 완료되지 않아 거래가 취소되었습니다.");
                                }
                            }else if(rtn_byActive.equals("DeviceCtrPassword")){
                                // The encrypted PIN block arrives under rtn_PinEncpinblock. An
                                // empty value means the pad was cancelled.
                                String rtn_Response = returnIntent.getStringExtra("rtn_Response");
                                rtn_encPinBlock = "";
                                try {
                                    JSONObject rtnJson = new JSONObject(rtn_Response);
                                    rtn_encPinBlock = rtnJson.optString("rtn_PinEncpinblock");
                                } catch (Exception e) {
                                }
                                
                                // encPinBlock이 없으면 취소 처리
                                if(rtn_encPinBlock == null || rtn_encPinBlock.isEmpty()) {
                                    //Disconnect 후 에러 메시지 표시
                                    deviceManager.DisconnectDevice();

                                    if (requestData != null) {
                                        FTDriverUtil.Dmemset(requestData);
                                    }

                                    returnFailResult("8006", "비밀번호 입력이 완료되지 않아 취소되었습니다.");
                                    return;
                                }

                                // The reader is disconnected once the PIN is in. A signature, if
                                // one is needed, is taken by a second external launch.
                                deviceManager.DisconnectDevice();

                                //50,000원 초과 시 서명 요청
                                int amount = Integer.parseInt(totalAmountString.replace(",", ""));
                                // Example: "51,000" parses to 51000, which is above 50000, so a
                                // DeviceCtrSign launch follows. "50,000" is not above 50000 and
                                // approves straight away with the PIN block and no signature.
                                if(amount > 50000) {
                                    // 간편결제 승인 정보 초기화
                                    signApprovalOtcData = "";
                                    signReceiveSimplePayInfo = "";
                                    signApprovalDiscountAmount = 0;
                                    
                                    try {
                                        // Opens the device-control app through its custom URI. If
                                        // no app handles the URI, launch throws, and the catch
                                        // fails with 8006 and a hint to check that the app is
                                        // installed.
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("devicecontrol_app://devicesignactivity"));
                                        intent.putExtra("byActive", "DeviceCtrSign");
                                        JSONObject requestJson = new JSONObject();
                                        requestJson.put("byCommMsg1", "금액 : " + totalAmountString + "원");
                                        requestJson.put("byCommMsg2", "서명하세요");
                                        intent.putExtra("byRequest", requestJson.toString());
                                        signPadLauncher.launch(intent);
                                    } catch (Exception e) {
                                        //에러시 거래 종료 및 디바이스 연결 끊기
                                        deviceManager.DisconnectDevice();

                                        if(requestData != null) {
                                            FTDriverUtil.Dmemset(requestData);
                                        }
                                        returnFailResult("8006", "서명이 완료되지 않아 거래가 취소되었습니다.\n디바이스APP이 설치되었는지 확인해주세요.");
                                    }
                                } else {
                                    //approvalProcessDialog 보여주기
                                    approvalProcessDialog = new ApprovalProcessDialog(
                                            VposAuthActivity.this,
                                            (tranType.equals("1") ? "승인" : "취소") + " 처리 진행 중입니다.",
                                            totalAmountString + "원"
                                    );
                                    approvalProcessDialog.show();
                                    
                                    // 50,000원 이하의 경우 서명 없이 거래 진행
                                    byte[] signData = "".getBytes();
                                    int signLength = 0;
                                    
                                    // encPinBlock과 함께 ApprovalRequestBySignWithPinBlock 호출
                                    deviceManager.ApprovalRequestBySignWithPinBlock(requestData, signData, signLength, rtn_encPinBlock);
                                }
                            }else if(rtn_byActive.equals("DeviceCtrAccountNumber")){
                                // The chosen AID text is read from the same rtn_PinEncpinblock key
                                // as the PIN. It is then matched against the values in aidList to
                                // recover its list position.
                                String rtn_Response = returnIntent.getStringExtra("rtn_Response");
                                String AIDselect = "";
                                try {
                                    JSONObject rtnJson = new JSONObject(rtn_Response);
                                    AIDselect = rtnJson.optString("rtn_PinEncpinblock");
                                } catch (Exception e) {
                                }
                                //AID 선택 결과 처리
                                if(!AIDselect.isEmpty()) {
                                    if (aidList != null) {
                                        // index counts entries in the order aidList.keys() returns
                                        // them, up to the first value equal to the selection.
                                        // Example: values A, B, C with selection B give index 1.
                                        // If nothing matches, index ends up equal to the entry
                                        // count.
                                        int index = 0;
                                        Iterator<String> keys = aidList.keys();
                                        while(keys.hasNext()) {
                                            String key = keys.next();
                                            String value = null;
                                            try {
                                                value = aidList.getString(key);
                                            } catch (JSONException e) {
                                                // A failed read resets index to 0 and stops the
                                                // scan, so the first AID is sent.
                                                index = 0;
                                                break; // JSON 파싱 오류 시 첫 번째 AID 선택
                                            }
                                            
                                            if (AIDselect.equals(value)) {
                                                System.out.println("일치하는 값 발견! key: " + key + ", value: " + value);
                                                break; // 일치하는 값을 찾았으므로 루프 종료
                                            }
                                            index++;
                                        }
                                        
                                        //인덱스 값 디바이스로 전달
                                        deviceManager.sendSelectedAID(index);
                                    } else {
                                        // aidList가 null인 경우 기본값 디바이스로 전달
                                        int defaultIndex = 0;
                                        // No stored list exists, for example when the AID prompt
                                        // came through another pad path, so index 0 is sent.
                                        deviceManager.sendSelectedAID(defaultIndex);
                                    }
                                }else{
                                    //Disconnect 후 에러 메시지 표시
                                    deviceManager.DisconnectDevice();

                                    if (requestData != null) {
                                        FTDriverUtil.Dmemset(requestData);
                                    }

                                    // An empty selection means the pad was cancelled.
                                    returnFailResult("8006", "AID 선택이 완료되지 않아 취소되었습니다.");
                                }
                            }else{
                                //Disconnect 후 에러 메시지 표시
                                deviceManager.DisconnectDevice();

                                // The result carried an rtn_byActive that none of the three
                                // branches recognise.
                                if (requestData != null) {
                                    FTDriverUtil.Dmemset(requestData);
                                }

                                returnFailResult("8006", "서명이 완료되지 않아 거래가 취소되었습니다.");
                            }

                        }else{
                            //Disconnect 후 에러 메시지 표시
                            deviceManager.DisconnectDevice();

                            // Result code 1 arrived without a data intent, so there is nothing to
                            // read and the transaction is cancelled.
                            if (requestData != null) {
                                FTDriverUtil.Dmemset(requestData);
                            }

                            returnFailResult("8006", "서명이 완료되지 않아 거래가 취소되었습니다.");
                        }
                    }else{
                        // 실패 또는 취소 결과 처리
                        Intent resultIntent = result.getData();

                        // Failure replies may carry rtn_ServerMsg1. The sign and password cases
                        // append it to their 8006 message.
                        if(resultIntent != null){
                            String rtn_byActive = resultIntent.getStringExtra("rtn_byActive");
                            if (rtn_byActive == null) {
                                rtn_byActive = "";
                            }
                            if(rtn_byActive.equals("DeviceCtrSign")) {
                                String rtn_Response = resultIntent.getStringExtra("rtn_Response");
                                String rtn_ServerMsg = "";
                                try {
                                    JSONObject rtnJson = new JSONObject(rtn_Response);
                                    rtn_ServerMsg = rtnJson.optString("rtn_ServerMsg1");
                                } catch (Exception e) {
                                }
                                //Disconnect 후 에러 메시지 표시
                                deviceManager.DisconnectDevice();

                                if (requestData != null) {
                                    FTDriverUtil.Dmemset(requestData);
                                }
                                returnFailResult("8006", "서명이 완료되지 않아 거래가 취소되었습니다." + rtn_ServerMsg);
                            }else if(rtn_byActive.equals("DeviceCtrPassword")) {
                                String rtn_Response = resultIntent.getStringExtra("rtn_Response");
                                String rtn_ServerMsg = "";
                                try {
                                    JSONObject rtnJson = new JSONObject(rtn_Response);
                                    rtn_ServerMsg = rtnJson.optString("rtn_ServerMsg1");
                                } catch (Exception e) {
                                }
                                //Disconnect 후 에러 메시지 표시
                                deviceManager.DisconnectDevice();

                                if (requestData != null) {
                                    FTDriverUtil.Dmemset(requestData);
                                }
                                returnFailResult("8006", "비밀번호 입력이 완료되지 않아 취소되었습니다." + rtn_ServerMsg);
                            }else{
                                //Disconnect 후 에러 메시지 표시
                                deviceManager.DisconnectDevice();

                                if (requestData != null) {
                                    FTDriverUtil.Dmemset(requestData);
                                }

                                returnFailResult("8006", "서명이 완료되지 않아 거래가 취소되었습니다.");
                            }
                        }else{
                            //Disconnect 후 에러 메시지 표시
                            deviceManager.DisconnectDevice();

                            if (requestData != null) {
                                FTDriverUtil.Dmemset(requestData);
                            }

                            returnFailResult("8006", "서명이 완료되지 않아 거래가 취소되었습니다.");
                        }
                    }
                }
            });










    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The loading view and the hardware type are prepared before the intent is inspected.
        // callProcess is posted 10 ms later instead of being called directly, so it runs after
        // onCreate has returned.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_activity);
        AppLogManager.LogStartLineWrite(this);
        AppLogManager.LogWrite(this,this.getClass().getSimpleName(), "AppToApp VposAuthActivity Start");

        loadProgressView = new ProgressView(this);
        loadProgressView.show();
        // Any value other than CAT leads to the reader path in callProcess and the other hardware
        // checks.
        hardwareTypeEnum = Constants.HardwareType.getByCode(SharedPrefManager.getInstance(this)
                .GetString("ConfigInfo", "hard_ware_type", "normal"));
        String byActive = "";

        //호출 측에서 전달한 byActive 확인
        Intent intentget = getIntent();
        if (intentget != null) {
            // A missing byActive becomes "", which callProcess rejects with 9999.
            byActive = intentget.getStringExtra("byActive");
            Bundle extras = intentget.getExtras();
            if (extras != null) {
                AppLogManager.intentDataLog(extras, "recv", this);
            }
            if (byActive == null) {
                byActive = "";
            }
        }
        // Copied into an effectively final local so the runnable can capture it.
        String finalByActive = byActive;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                callProcess(finalByActive);
            }
        }, 10);
    }

    /**
     * Accepts only byActive "OutSideAppr". It creates the device manager for the configured
     * hardware, deletes old log files, maps byTran to paymentType, derives tranType, validates
     * with checkData, resolves TID and business number, and dispatches to the routine for that
     * method. Credit-card requests on reader hardware without a stored passing integrity result
     * detour through IntegrityCheckActivity, and the payment resumes in intergityLauncherProcess.
     */
    private void callProcess(String action) {

        if (!action.equals("OutSideAppr"))
            returnFailResult("9999", "지원하지 않는 요청정보입니다.");
        //외부앱 연동경로로 들어온 것임
        else {
            // Managers are created before validation because checkData fails when neither
            // deviceManager nor catTerminalManager exists.
            if (hardwareTypeEnum.equals(Constants.HardwareType.CAT))
                initCatDevice();
            else
                initReaderDevice();
            // 기존 로그파일 삭제
            AppLogManager.OldLogFileDelete(this);

            String byTran = getIntent().getStringExtra("byTran");
            String byIdno = getIntent().getStringExtra("byIdno");


            // Each pair of byTran codes maps to one paymentType, and tranType below tells the pair
            // apart. On CAT, M1 and BA/BB, BC/BD and BM leave paymentType empty, so they fail as
            // unsupported. M0 is still accepted there.
            if (byTran.equals("S0") || byTran.equals("S1"))
                paymentType = "creditCard";
            else if (byTran.equals("M0") || (byTran.equals("M1") && !hardwareTypeEnum.equals(Constants.HardwareType.CAT)))
                paymentType = "donationCreditCard";
            else if (byTran.equals("41") || byTran.equals("42"))
                paymentType = "cashSave";
            else if (byTran.equals("Q0") || byTran.equals("Q1")) {
                paymentType = "simplePay";
            }
            else if (byTran.equals("BA") || byTran.equals("BB")) {
                if (!hardwareTypeEnum.equals(Constants.HardwareType.CAT))
                    paymentType = "aliPay";
            } else if (byTran.equals("BC") || byTran.equals("BD")) {
                if (!hardwareTypeEnum.equals(Constants.HardwareType.CAT))
                    paymentType = "weChatPay";
            } else if (byTran.equals("BM")) {
                if (!hardwareTypeEnum.equals(Constants.HardwareType.CAT)) {
                    if (byIdno != null && byIdno.length() > 0) {
                        // byIdno must start with "MPM", followed by two characters of MPM type and
                        // one of transaction code. Example: "MPM043" gives type "04", which
                        // selects mpmMaxmePoint, and mpmTranCode "3".
                        if (byIdno.substring(0, 3).equals("MPM")) {
                            String mpmType = byIdno.substring(3, 5);
                            mpmTranCode = byIdno.substring(5, 6);
                            mpmRequestYn = true;
                            // Only types 03 and 04 are supported. Any other type, a missing "MPM"
                            // prefix or an empty byIdno fails with 4009.
                            if (mpmType.equals("03")) {
                                paymentType = "mpmPromptPay";
                            } else if (mpmType.equals("04")) {
                                paymentType = "mpmMaxmePoint";
                            } else {
                                returnFailResult("4009", "요청 데이터 형식이 맞지 않습니다.");
                                return;
                            }
                        } else {
                            returnFailResult("4009", "요청 데이터 형식이 맞지 않습니다.");
                            return;
                        }
                    } else {
                        returnFailResult("4009", "요청 데이터 형식이 맞지 않습니다.");
                        return;
                    }
                }
            }

            //외부앱 연동에서 요청한 거래
            if (paymentType.length() > 0) {
                // reader_integrity_result must equal "O". Any other stored value, including the
                // default "X", sends creditCard requests on reader hardware to
                // IntegrityCheckActivity, which carries byActive, byTran and paymentType. Other
                // payment types skip the check.
                if (paymentType.equals("creditCard") &&
                        !hardwareTypeEnum.equals(Constants.HardwareType.CAT) &&
                        !SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_integrity_result", "X").equals("O")
                ) {
                    LogcatManager.ShowLogcat(3, "[VposAuthActivity] PROPERTY_READER_INTEGRITY_RESULT is fail ");
                    Intent intent = new Intent(this, IntegrityCheckActivity.class);
                    intent.putExtra("byActive", action);
                    intent.putExtra("byTran", byTran);
                    intent.putExtra("paymentType", paymentType);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intergityLauncher.launch(intent);
                    return;
                }

                //거래구분 별로 요청 거래번호 설정
                if (byTran.equals("S0")
                        || byTran.equals("M0")
                        || byTran.equals("41")
                        || byTran.equals("Q0")
                        || byTran.equals("BA")
                        || byTran.equals("BC")) {
                    tranType = "1";
                } else if (byTran.equals("BM")) {
                    if (mpmTranCode.equals("3") && paymentType.equals("mpmMaxmePoint")) {
                        tranType = "2";
                    } else {
                        tranType = "1";
                    }
                } else {
                    tranType = "2";
                }

                //위 작업 내역 모두 정상 처리 시
                JSONObject returnValue = new JSONObject();

                //입력 데이터 확인
                if (checkData(returnValue)) {
                    //TID 확인
                    byTID = getIntent().getStringExtra("byTID");
                    // An absent or empty byTID falls back to the configured store_tid, so that
                    // case always passes the comparison below.
                    if (byTID == null || byTID.length() == 0)
                        byTID = SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid", "");
                    // With store_multi_use "Y" any caller TID is accepted. Otherwise it must equal
                    // store_tid, or the request fails with 4003.
                    if (!SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", "").equals("Y")) {
                        //가변TID 인경우 TID 비교 제외
                        if (!byTID.equals(SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid", ""))) {
                            returnFailResult("4003", "TID가 vpos 설정한 TID와 다름");
                            return;
                        }
                    }

                    //BUSI 확인
                    byBUSI = getIntent().getStringExtra("byBUSI");
                    // Both a null and a blank byBUSI fall back to the configured
                    // store_business_number.
                    if (byBUSI == null)
                        byBUSI = SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_business_number", "");
                    if (byBUSI.trim().length() == 0)
                        byBUSI = SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_business_number", "");

                    // The loading view closes before the method-specific dialogs open.
                    closeProgress();

                    if (paymentType.equals("creditCard")) {
                        paymentCreditCardProcess();
                    } else if (paymentType.equals("donationCreditCard")) {
                        paymentDonationCreditCardProcess();
                    } else if (paymentType.equals("simplePay") || paymentType.equals("aliPay") || paymentType.equals("weChatPay")) {
                        // installPeriod is replaced by the raw extra, or "00" if byInstall
                        // is absent.
                        installPeriod = getIntent().getStringExtra("byInstall");
                        if (installPeriod == null) installPeriod = "00";
                        // A non-empty byAppCardNum is treated as already-scanned barcode data and
                        // goes straight to barcodeProcess. Otherwise goBarcodeReading collects
                        // one.
                        String byAppCardNumVal = getIntent().getStringExtra("byAppCardNum");
                        if (byAppCardNumVal != null && byAppCardNumVal.length() > 0)
                            barcodeProcess(byAppCardNumVal);
                        else
                            goBarcodeReading();
                    } else if (paymentType.equals("cashSave")) {
                        paymentCashSaveProcess();
                    }
                    //QR 요청
                    else if (paymentType.equals("mpmPromptPay") || paymentType.equals("mpmMaxmePoint")) {
                        // getRequestMpmType turns the paymentType into the one-letter code that
                        // mpmQrCreateProcess requires.
                        mpmQrCreateProcess(getRequestMpmType());
                    }

                } else {
                    // checkData wrote the reason into returnValue before returning false.
                    String errorCode = returnValue.optString("error_code");
                    String errorMessage = returnValue.optString("error_message");
                    returnFailResult(errorCode, errorMessage);
                }

            } else {
                // No paymentType could be derived from byTran.
                returnFailResult("9999", "지원하지 않는 거래구분입니다.");
            }
        }
    }

    /**
     * Builds the reader DeviceManager from ConfigInfo reader_type and reader_detail_type, starts
     * BluetoothService for C1IT, TELRENO and PAX_BLE when it is not already running, and installs
     * the listener that carries the reader-side flow. Card or barcode replies arrive in
     * OnReadData, approvals in OnApprovalResult, simple-pay lookups in OnApprovalSearchResult, AID
     * prompts in onReceiveSelectAppeal and MPM replies in OnMpmResult.
     */
    private void initReaderDevice() {
        String reader_info = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_type", "");
        String reader_detail_type = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_detail_type", "");

        Constants.ReaderType readerType = Constants.ReaderType.getByCode(reader_info);
        Constants.ReaderDetailType readerDetailType = Constants.ReaderDetailType.getByCode(reader_detail_type);

        // Stays null for a KOVAN reader whose detail type is neither NOMAL_READER nor MULTI_PAD,
        // and for any other reader type. checkData then reports 미구현 리더기 unless a CAT manager
        // exists.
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

        if (readerType.equals(Constants.ReaderType.C1IT) || readerType.equals(Constants.ReaderType.TELRENO) || readerType.equals(Constants.ReaderType.PAX_BLE)) {
            // The service is started only when UtilManager reports it is not running, so a repeat
            // launch does not start it twice.
            if (!UtilManager.isServiceRunning(getApplicationContext())) {
                Intent intent_service = new Intent(getApplicationContext(), BluetoothService.class);
                startService(intent_service);
            }
        }

        if (deviceManager != null) {
            deviceManager.SetReaderRequestEventListener(new ReaderRequestEventListener() {
                @Override
                public void OnError(String errorType, String resultMsg) {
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
                        // "fallback" switches the wait dialog into fallback mode and keeps waiting
                        // for the card. "SYN" only replaces the message.
                        if (errorType.equals("fallback")) {
                            paymentProcessDialog.setFallback();
                            paymentProcessDialog.setMessage(resultMsg);
                        } else if (errorType.equals("SYN")) {
                            paymentProcessDialog.setMessage(resultMsg);
                        } else {
                            // The pending reader request is cancelled first, then both wait
                            // dialogs are closed and nulled before the failure result.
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

                            // device_timeout maps to 8007. Every other error type maps to 9999
                            // with the reader's message.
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
                    // Every reply disconnects the reader first. Later steps that need the device
                    // again reconnect or rely on the manager's own request methods.
                    deviceManager.DisconnectDevice();

                    if (receiptPrintRequestYn) {
                        // print_success starts at 0 (failure). C1IT and TELRENO replies can change
                        // it. For other reader types it stays 0, which takes the toast branch, and
                        // both branches finish with result 1.
                        int print_success = 0;

                        String strErrorMsg = "";
                        if (readerType.equals(Constants.ReaderType.C1IT)) {
                            // C1IT: byte 1 must be 0xc6. Byte 4 then selects success (0x30) or one
                            // of three failure messages. Any other byte 1 counts as a failure with
                            // no message.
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
                            // -1 matches no case in the second switch and so reaches the default
                            // success branch.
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

                        // Both branches return successIntent with result 1. A failed print only
                        // adds a toast naming strErrorMsg.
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
                        // In MPM mode the reply is forwarded as a search request. The dialog text
                        // changes only while a QR is being created (G0).
                        if (transCode.equals("G0")) {
                            mpmDialog.setMessage("QR/바코드 생성 요청 중 입니다.");
                        }
                        deviceManager.ApprovalSearchRequest(bReadData);
                    } else {
                        // Outside print and MPM modes the reply is card or barcode data, so both
                        // wait dialogs close before one of the approval paths below opens its own.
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

                        // Simple-pay barcode transactions (B0, B1, BC) on the reader go straight
                        // to ApprovalSearchRequest. The lookup result arrives in
                        // OnApprovalSearchResult.
                        if ((paymentType.equals("simplePay") && (transCode.equals("B0") || transCode.equals("B1"))) || (paymentType.equals("simplePay") && transCode.equals("BC"))) {
                            bConnectQrReader = true;
                        }

                        boolean bBarcodeRead = false;

                        // On a multi-pad reader, a card request (S0 or S1) whose reply has the
                        // character '6' at index 9 is treated as a barcode read instead of a card.
                        if ("multi".equals(reader_detail_type) && (("S0".equals(transCode)) || ("S1".equals(transCode)))) {
                            if (bReadData != null && bReadData.length > 9) {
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
                            // Donation transactions cannot switch to a barcode payment.
                            if (paymentType.equals("donationCreditCard")) {
                                returnFailResult("9999", "기부거래는 간편결제를 지원하지 않습니다.");
                            } else {
                                // The four characters at indexes 50..53 give the barcode length,
                                // and the data starts at index 54. Example: a 70-byte reply with
                                // "0016" there copies indexes 54..69. "0017" exceeds 70 − 54 = 16
                                // and fails with 바코드 데이터 오류, as does non-numeric text, which
                                // leaves −1.
                                int nBarcodeDataLen = -1;

                                if (bReadData.length >= 54) {
                                    try {
                                        nBarcodeDataLen = Integer.parseInt(String.format("%c%c%c%c", bReadData[50], bReadData[51], bReadData[52], bReadData[53]));
                                    } catch (NumberFormatException e) {
                                        nBarcodeDataLen = -1;
                                    }
                                }

                                if (nBarcodeDataLen < 0 || nBarcodeDataLen > bReadData.length - 54) {
                                    returnFailResult("9999", "바코드 데이터 오류");
                                } else {
                                    byte []sBarcodeData = new byte[nBarcodeDataLen];

                                    System.arraycopy(bReadData, 54, sBarcodeData, 0, nBarcodeDataLen);

                                    // The card request becomes a simple-pay one. paymentType
                                    // changes, and the intent's byTran is rewritten to Q0 or Q1 so
                                    // makeSuccessIntent later reports that code as rtn_Tran.
                                    // barcodeProcess then runs 500 ms later with the extracted
                                    // text.
                                    paymentType = "simplePay";
                                    getIntent().putExtra("byTran", tranType.equals("1") ? "Q0" : "Q1");
                                    new Handler().postDelayed(() -> {
                                        String sBarcodeStr = new String(sBarcodeData);
                                        barcodeProcess(sBarcodeStr);
                                    }, 500);
                                }
                            }
                        } else {
                            // Read here instead of once, so the current ConfigInfo sign_pad_type
                            // applies to this reply.
                            Constants.SignPadType signPadType = Constants.SignPadType.getByCode(SharedPrefManager.getInstance(VposAuthActivity.this).GetString("ConfigInfo", "sign_pad_type", ""));

                            // Comma-stripped total used for the 50,000 threshold. For example
                            // "50,000" becomes 50000, which takes the no-signature path.
                            long nComparePaymentAmount = Long.parseLong(totalAmountString.replace(",", ""));

                            boolean bPinpadOrSign = false;

                            // Only card payments and simple-pay 10/11, which paymentAppCardProcess
                            // uses for all-digit codes, need the PIN and signature checks. Other
                            // types approve directly in the non-overseas branch.
                            if (paymentType.equals("creditCard") || paymentType.equals("donationCreditCard")) {
                                bPinpadOrSign = true;
                            } else {
                                if (paymentType.equals("simplePay")) {
                                    if (transCode.equals("10") || transCode.equals("11")) {
                                        bPinpadOrSign = true;
                                    }
                                }
                            }

                            // Layout name passed to isOverseasUnionPay and getMaskedCardNumber.
                            // Their offsets change depending on whether it equals NOMAL_READER's
                            // code. KOVAN uses its configured detail type, PAX uses "multi", C1IT
                            // and TELRENO use "normal", and PAX_BLE keeps "".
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

                            // A card flagged by isOverseasUnionPay needs a PIN before approval.
                            // PinpadDialog collects it on DISPLAY or MULTPAD pads and the external
                            // app collects it on SIGNPAD. Any other pad type cancels with 9999.
                            boolean bOverseasUnionPayCard = isOverseasUnionPay(bReadData, cardReaderType);

                            if ((paymentType.equals("creditCard") || paymentType.equals("donationCreditCard")) && bOverseasUnionPayCard) {
                                String maskedCardNo = getMaskedCardNumber(bReadData, cardReaderType);

                                if (signPadType.equals(Constants.SignPadType.DISPLAY) || signPadType.equals(Constants.SignPadType.MULTPAD)) {
                                    // MULTPAD passes "reader" as the mode argument and other types
                                    // pass "". The masked card number from getMaskedCardNumber is
                                    // shown in the dialog.
                                    PinpadDialog pinpadDialog = new PinpadDialog(VposAuthActivity.this, signPadType.equals(Constants.SignPadType.MULTPAD) ? "reader" : "", "A4", maskedCardNo, new PinpadEventListener() {
                                        @Override
                                        public void OnResultPinLive(String pinLiveData) {

                                        }

                                        @Override
                                        public void OnResultComplate(boolean bResult, String strPinblock, int pinData) {
                                            // After a PIN, amounts of 50,000 or less and NOSIGN
                                            // pads approve with the PIN block and no signature.
                                            // Larger amounts also collect a signature: from the
                                            // stored image when bySeumGbun is "ZZ", otherwise from
                                            // SignDialog or the external sign pad.
                                            if (bResult) {
                                                Log.d("Pinpad", "OnResultComplate : " + bResult);

                                                if (nComparePaymentAmount <= 50000 || signPadType.equals(Constants.SignPadType.NOSIGN)) {
                                                    approvalProcessDialog = new ApprovalProcessDialog(VposAuthActivity.this, (tranType.equals("1") ? "승인" : "취소") + " 처리 진행 중입니다.", totalAmountString + "원");
                                                    try {
                                                        approvalProcessDialog.show();

                                                        Handler mHandler = new Handler(Looper.getMainLooper());
                                                        // Approval is posted 500 ms later and skipped when
                                                        // the activity is already finishing, so a cancel
                                                        // pressed in that window sends no request.
                                                        mHandler.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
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
                                                    // captured. An absent extra counts as not "ZZ".
                                                    boolean bZzGbun = "ZZ".equals(getIntent().getStringExtra("bySeumGbun"));
                                                    if (bZzGbun) {
                                                        // The first 62 bytes of the stored image are read
                                                        // into copySignBytes and not used further. Up to
                                                        // 1024 more bytes go to kovan_compress, whose return
                                                        // value is passed as the signature length with the
                                                        // bytes from rtn_SignByte.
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

                                                            // A positive resultComp records that a signature
                                                            // exists, so printProcess and makeSuccessIntent
                                                            // attach the sign image.
                                                            if (resultComp > 0) {
                                                                base64SignData = Base64.encodeToString(printSignData, Base64.NO_WRAP);
                                                            } else {
                                                                base64SignData = "";
                                                            }

                                                            deviceManager.ApprovalRequestBySignWithPinBlock(bReadData, printSignData, resultComp, strPinblock);
                                                        } catch (FileNotFoundException e) {
                                                            Log.d("VPOS-D", "[StartActivity] FileNotFoundException [" + e.getMessage() + "]");

                                                            // A missing or unreadable image file rejects the
                                                            // transaction with 8006 after disconnecting.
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
                                                                    // signSize > 0 records a signature. A failed or
                                                                    // cancelled dialog disconnects and fails with 8006.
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
                                                            // The card reply is copied into requestData and the
                                                            // external app collects the signature.
                                                            // signPadLauncher's DeviceCtrSign branch sends the
                                                            // approval when it returns.
                                                            if (signPadType.equals(Constants.SignPadType.SIGNPAD)) {
                                                                signApprovalOtcData = "";
                                                                signReceiveSimplePayInfo = "";
                                                                signApprovalDiscountAmount = 0;

                                                                // Element-by-element copy, so requestData is a
                                                                // separate array from bReadData when it is later
                                                                // handed to Dmemset.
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
                                                // The PIN dialog reported failure, so the
                                                // transaction is cancelled with 8006.
                                                deviceManager.DisconnectDevice();
                                                returnFailResult("8006", "번호 입력이 완료되지 않아 거래가 취소되었습니다.");
                                            }
                                        }

                                        @Override
                                        public void OnResultCancle() {

                                        }

                                        @Override
                                        public void OnError(String errorType, String resultMsg) {
                                            // Dialog errors disconnect and fail with 9999 and the
                                            // dialog's message.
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
                                    // With no sign pad configured, overseas cards cannot be
                                    // processed, so the request is cancelled.
                                    deviceManager.DisconnectDevice();
                                    returnFailResult("9999", "무서명 설정 상태로 거래가 취소되었습니다.\n장치설정의 서명패드를 확인해주세요.");
                                }
                            } else {
                                // Direct approval for non-card types, amounts up to 50,000 and
                                // NOSIGN pads. For example, a "creditCard" of 30,000 posts
                                // ApprovalRequest 500 ms after the dialog opens.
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
                                    // Same "ZZ" image handling as in the PIN path, but the
                                    // approval is sent without a PIN block.
                                    boolean bZzGbun = "ZZ".equals(getIntent().getStringExtra("bySeumGbun"));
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
                                        // On-screen or reader-pad signature. The approval carries
                                        // the captured bytes and size.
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

                    easyAuthInfo = approvalResult.getSearchResultInfo();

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

                    if (nLength >= 7) {
                        if (sSimpleResultInfo.substring(0, 3).equals("SPS")) {
                            // "SPS" block: example "SPS0168..." gives nSize 168, which passes. The
                            // payment way then comes from 41..45, the amount from 48..57 and, from
                            // position 135 onward, the text after its first three characters,
                            // trimmed, as the OTC.
                            int nSize = Integer.parseInt(sSimpleResultInfo.substring(3, 7)); //SIZE
                            if (nSize >= 168) {
                                bSimpleAuth = true;

                                easyAuthWay = sSimpleResultInfo.substring(41, 45); //결제 수단
                                easyAuthAmount = Long.parseLong(sSimpleResultInfo.substring(48, 57)); //결제 금액

                                String sParsedAddInfo = "";
                                // Fewer than four characters from 135 onward means there is no
                                // additional info, so the OTC stays empty.
                                if (sSimpleResultInfo.substring(135).length() < 4) {
                                    sParsedAddInfo = "";
                                } else {
                                    sParsedAddInfo = sSimpleResultInfo.substring(135).substring(3).trim(); //추가정보
                                }

                                strParsedOtc = sParsedAddInfo;
                            }
                        } else if (sSimpleResultInfo.substring(0, 3).equals("HRP")) {
                            // "HRP" block: it needs SIZE ≥ 60 and is always treated as WAY2.
                            // Characters 10..47 become the OTC only when 7..10 reads "OTC".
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

                    // WAY1 requires installPeriod "00" and approves as B0 or B1 after 1000 ms.
                    // WAY2 approves as 10 or 11, first taking a signature when the total exceeds
                    // 50,000 and the pad is not NOSIGN. Any other way fails with 5008.
                    if (bSimpleAuth) {
                        final String strParsedOtcNum = strParsedOtc;

                        if (easyAuthWay.equals("WAY1")) {
                            if (installPeriod.equals("00")) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        deviceManager.ApprovalRequestBySearch(tranType.equals("1") ? "B0" : "B1", strParsedOtcNum, sSimpleResultInfo, 0, null, 0);
                                    }
                                }, 1000);
                            } else {
                                returnFailResult("9999", "간편결제 머니는 할부거래를 지원하지 않습니다.");
                            }
                        } else if (easyAuthWay.equals("WAY2")) {
                            Constants.SignPadType signPadType = Constants.SignPadType.getByCode(SharedPrefManager.getInstance(VposAuthActivity.this).GetString("ConfigInfo", "sign_pad_type", ""));
                            long nComparePaymentAmount = Long.parseLong(totalAmountString.replace(",", ""));

                            // Example: a total of "60,000" on a DISPLAY pad closes the approval
                            // dialog, shows SignDialog and sends the search request only after the
                            // signature is taken.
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
                                // No signature needed, so the search request with code 10 or 11 is
                                // sent after 1000 ms.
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
                                    // The chosen index is sent to the reader, which then continues
                                    // and replies through OnReadData.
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

                        // Example: "2" followed by 32 characters gives nSize 2. Entries 0..16 and
                        // 16..32 become byCommMsg2 and byCommMsg3, and a third entry stops the
                        // loop because nListCount 4 exceeds nSize + 1 = 3.
                        int nSize = Integer.parseInt(bySdFunctionName.substring(0, 1));
                        String strList = bySdFunctionName.substring(1);

                        int nStartIndex = 0, nEndIndex = 0;
                        // Starts at 2 because byCommMsg1 holds the title line.
                        int nListCount = 2;

                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("devicecontrol_app://devicesignactivity"));
                        intent.putExtra("byActive", "DeviceCtrAccountNumber");

                        try {
                            JSONObject request = new JSONObject();
                            // A fresh list each time, so a reply is matched only against the
                            // entries of this prompt.
                            aidList = new JSONObject();

                            nEndIndex = 16;
                            request.put("byCommMsg1", "< AID 선택>");

                            // AID 목록은 16자리 단위
                            while (nStartIndex + 16 <= strList.length()) {
                                // Stops at whichever limit comes first: the declared count or the
                                // last complete 16-character chunk.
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
                    SharedPrefManager.getInstance(VposAuthActivity.this).GetString("ConfigInfo", "sign_pad_type", "");
                    // Replies "00" to the reader, whatever pinBlockdata holds.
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
                        // Example: "MPM0120TTOQ..." gives nSize 120, which is at least 28, so
                        // bNewMpm is true and beP_Info is "TTOQ".
                        int nSize = Integer.parseInt(approvalResult.getSearchResultInfo().substring(3, 7));
                        if (nSize >= 28) {
                            bNewMpm = true;
                            beP_Info = approvalResult.getSearchResultInfo().substring(7, 11);
                        }
                    }

                    if (transCode.equals("G0")) {
                        if (approvalResult.getResultCode() != null && approvalResult.getResultCode().equals("0000") && bNewMpm) {
                            // Successful G0 in the newer layout: the transaction number is at
                            // 11..31, the QR length is the four digits at 69..73 and the encoded
                            // QR text follows. Example: "0040" takes characters 73..113, which are
                            // decoded, shown, and followed by the first status poll 5 s later.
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

                            handler.postDelayed(mpmStateCheckRunnable, 5000);
                        } else {
                            // A G0 reply that failed or used the older layout ends with 5008.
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
                        // Every G1 reply ends the activity. "0000" in the older layout reports
                        // 8001 with the server message, and anything else reports 5008.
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
                        // A non-0000 reply with TTOQ while the dialog is open reschedules the poll
                        // in 5 s. "0000" with an approval number finishes through printProcess,
                        // with the trimmed transaction number in the card-number argument and the
                        // full search info as mpmData. Any other reply fails with 5008.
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
                        // G3 succeeds only with "0000" and a non-empty approval number, and is
                        // then printed like a G2 success. Otherwise the flow ends with 5008.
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

                // This callback and the ones after it are left empty, so key downloads, live PIN
                // and sign events, status checks, integrity and store-info results are not acted
                // on here.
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

	// create the card terminal manager with the configured ip/port and handle its events
	private void initCatDevice() {
		String catIp       = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "cat_ip", "");
		// The stored port is parsed without a fallback, so CAT mode needs ConfigInfo cat_port set
		// to a number. The empty default throws NumberFormatException.
		int    catPort     = Integer.parseInt(SharedPrefManager.getInstance(this).GetString("ConfigInfo", "cat_port", ""));

		catTerminalManager = new CatTerminalManager(this, catIp, catPort);
		catTerminalManager.setCatRequestEventListener(new CatEventListener() {
			/**
			 * callback for a card terminal error
			 */
			@Override
			public void OnError(final String errorMessage, final String errorCode) {
				// Closes both wait dialogs and returns the terminal's own code and message as the
				// failure.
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
				returnFailResult(errorCode, errorMessage);
			}

			/**
			 * callback for the card terminal approval result
			 */
			@Override
			public void OnApprovalResult(JSONObject resultJsonData, String resultCode, String approvalNum, String withdrawAuthNum, String proMerCardNum, String merCardNum, String issuNum, String issuName, String purcNum, String purcName, String time, String trAmt, String errorMessage, String installNum, String merNum, String businessNum, String storeName, String agencyCode, String tid, String mcc, String originAppDate) {
				// Closes the approval dialog and picks up any signature the terminal captured.
				// "0000" goes to printProcess with the listener's values in positional order plus
				// three empty trailing arguments. Any other code is returned as the failure with
				// the error message.
				if (approvalProcessDialog != null) {
					if (approvalProcessDialog.isShowing()) {
						approvalProcessDialog.dismiss();
					}
					approvalProcessDialog = null;
				}

				byte[] signData = catTerminalManager.getSignData();
				// A null getSignData means no signature. An empty array clears base64SignData but
				// still saves the bitmap, and a save failure is only logged.
				if (signData != null) {
					if (signData.length > 0) {
						base64SignData = Base64.encodeToString(signData, Base64.NO_WRAP);
					} else {
						base64SignData = "";
					}

					try {
						UtilManager.saveBitmapFile(VposAuthActivity.this, catTerminalManager.getSignBitmap());
					} catch (Exception e) {
						AppLogManager.LogWrite(VposAuthActivity.this, this.getClass().getSimpleName(), "[SignDialog] onClick saveBitmapFile Exception" + e.getMessage());
						LogcatManager.ShowLogcat(3, "[SignDialog] onClick saveBitmapFile Exception" + e.getMessage());
					}
				}

				if(resultCode.equals("0000")) {
					printProcess(resultJsonData, resultCode, approvalNum, withdrawAuthNum, proMerCardNum, merCardNum, issuNum, issuName, purcNum, purcName, time, trAmt, errorMessage, installNum, merNum, businessNum, storeName, agencyCode, tid, mcc, originAppDate, "", "", "");
				}else {
					returnFailResult(resultCode, errorMessage);
				}
			}

			/**
			 * callback for the receipt print result
			 */
			@Override
			public void OnPrintResult(String printResultCode) {
				// "0" is success. Any other code adds a toast with that code, and both cases
				// finish with the stored success result.
				if (requestProcessDialog != null) {
					requestProcessDialog.dismiss();
					requestProcessDialog = null;
				}

				if (printResultCode.equals("0")) {
					setResult(1, successIntent);

					final Bundle extras = successIntent.getExtras();
					if (extras != null) {
						AppLogManager.intentDataLog(extras, "send", VposAuthActivity.this);
					}

					finish();
					overridePendingTransition(0,0);
				}else{
					Toast.makeText(VposAuthActivity.this, "영수증출력에 실패하였습니다." + printResultCode, Toast.LENGTH_SHORT).show();
					setResult(1, successIntent);

					final Bundle extras = successIntent.getExtras();
					if (extras != null) {
						AppLogManager.intentDataLog(extras, "send", VposAuthActivity.this);
					}

					finish();
					overridePendingTransition(0,0);
				}
			}

			/**
			 * callback for card terminal progress changes
			 */
			@Override
			public void OnProgressChanged(String progressCode) {
				// Progress "1" opens the wait dialog, whose cancel button calls sendCancelCat. "2"
				// replaces it with the approval dialog. "3" closes the approval dialog. Other
				// codes are ignored.
				switch (progressCode) {
					case "1":
						if (paymentProcessDialog != null) {
							if(paymentProcessDialog.isShowing()) {
								paymentProcessDialog.dismiss();
							}
							paymentProcessDialog = null;
						}
						paymentProcessDialog = new PaymentProcessDialog(VposAuthActivity.this, "", totalAmountString + "원", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								catTerminalManager.sendCancelCat();
							}
						});
						// creditCard shows card guidance and cashSave shows nothing extra. Other
						// types show input mode when barcode_type is "3", and sign mode when the
						// total exceeds 50,000.
						if (paymentType.equals("creditCard")) {
							paymentProcessDialog.setCatCard();
						} else if (paymentType.equals("cashSave")) {
							// cashSave 결제방식 일 때는 보여줄 필요가 없음
						} else {
							String barcode
									= SharedPrefManager
									.getInstance(VposAuthActivity.this)
									.GetString(
											"ConfigInfo"
											, "barcode_type"
											, "");

							//번호입력창을 띄워야 하는 결제수단인 경우 input dialog 가 노출되도록 한다.
							if (barcode.equals("3")) {
								paymentProcessDialog.setCatInput();
							} else {
								if (Integer.parseInt(totalAmountString.replace(",", "")) > 50000) {
									paymentProcessDialog.setCatSign();
								}
							}
						}
						paymentProcessDialog.show();
						break;

					case "2":
						if (paymentProcessDialog != null) {
							if(paymentProcessDialog.isShowing()) {
								paymentProcessDialog.dismiss();
							}
							paymentProcessDialog = null;
						}
						if (approvalProcessDialog != null) {
							if(approvalProcessDialog.isShowing()) {
								approvalProcessDialog.dismiss();
							}
							approvalProcessDialog = null;
						}
						String tranTypeStr = tranType.equals("1") ? "승인" : "취소";
						approvalProcessDialog = new ApprovalProcessDialog(VposAuthActivity.this, tranTypeStr + " 처리 진행 중입니다.", totalAmountString + "원");
						approvalProcessDialog.show();
						break;

					case "3":
						if (approvalProcessDialog != null) {
							if(approvalProcessDialog.isShowing()) {
								approvalProcessDialog.dismiss();
							}
							approvalProcessDialog = null;
						}
						break;
				}
			}
			// Merchant info from the terminal is not used in this flow.
			@Override
			public void OnInfoResult(String tid, String businessNumber, String engMerchantName, String korMerchantName,
									 String repName, String adressInfo, String telNum, String mcc){

			}
		});
	}

	/**
	 * Validates the request before dispatch and writes error_code and error_message into the given
	 * object on failure. The total is byAmt + byTaxAmt + bySfeeAmt, with an unparsable tax or fee
	 * counted as 0. Cancels need a six-character byOrgDate and a non-empty byOrgAuth, except
	 * cashSave with install code 13. At least one device manager must exist.
	 */
	private boolean checkData(JSONObject jsonObject) {
		long byTaxAmt = 0;
		try {
			byTaxAmt = Long.parseLong(getIntent().getStringExtra("byTaxAmt"));
		} catch(Exception e) {}
		// The local named bySeumGbun holds the parsed bySfeeAmt extra, which is added into the
		// total.
		long bySeumGbun = 0;
		try {
			bySeumGbun = Long.parseLong(getIntent().getStringExtra("bySfeeAmt"));
		} catch (Exception e) {}
		long byTradeAmt = 0;
		try {
			// Example: byAmt "10000", byTaxAmt "1000" and no bySfeeAmt give 11000. A missing or
			// non-numeric byAmt throws before the assignment, leaving 0, which fails with 5002.
			byTradeAmt = Long.parseLong(getIntent().getStringExtra("byAmt")) + byTaxAmt + bySeumGbun;
		} catch (Exception e) {}

		if (byTradeAmt == 0) {
			try {
				jsonObject.put("error_code" , "5002");
				jsonObject.put("error_message", "거래금액이 없음");
			} catch (Exception e) {}

			return false;
		} else {
			// Relies on tranType having been set by the caller, so the tranType mapping must run
			// before this method.
			if (tranType.equals("2")) {
				String byOrgDate = getIntent().getStringExtra("byOrgDate");
				String byInstall = getIntent().getStringExtra("byInstall");
				if (byInstall == null || byInstall.length() == 0) {
					// A missing or empty byInstall falls back to installPeriod's current value,
					// "00" unless a routine has already changed it.
					byInstall = installPeriod;
				}

				// Example: a cashSave cancel with byInstall "13" passes without byOrgDate or
				// byOrgAuth. A creditCard cancel with byOrgDate "12345" (five characters) fails
				// with 9999.
				if ((byOrgDate == null || byOrgDate.length() != 6) && (!paymentType.equals("cashSave") || !byInstall.equals("13"))) {
					try {
						jsonObject.put("error_code", "9999");
						jsonObject.put("error_message", "원거래 승인일자 6자리를 입력해주세요.");
					} catch (Exception e) {
					}

					return false;
				} else {
					String byOrgAuth = getIntent().getStringExtra("byOrgAuth");
					if ((byOrgAuth == null || byOrgAuth.length() == 0) && (!paymentType.equals("cashSave") || !byInstall.equals("13"))) {
						try {
							jsonObject.put("error_code", "9999");
							jsonObject.put("error_message", "원거래 승인번호를 입력해주세요.");
						} catch (Exception e) {
						}

						return false;
					}
				}
			}
		}

		// Checked last, so amount and original-transaction errors are reported before a missing
		// reader is.
		if (deviceManager == null && catTerminalManager == null) {
			try {
				jsonObject.put("error_code"   , "9999");
				jsonObject.put("error_message", "미구현 리더기입니다. VPOS 앱에서 리더기를 변경해주세요.");
			} catch (Exception e) {}

			return false;
		}

		return true;
	}

	private void paymentCreditCardProcess() {
		// CAT hardware sends X0 or X1 through catSendTransaction with no identification data.
		// Reader hardware connects with the stored serial name and number, builds the JSON
		// request, shows the insert-card dialog and calls SendTransaction. The card reply then
		// arrives in OnReadData, and a failed connect returns 4004.
		if (hardwareTypeEnum.equals(Constants.HardwareType.CAT)) { // CAT 인 경우
			transCode = tranType.equals("1") ? "X0" : "X1";

			catSendTransaction(
					""
			);
		} else {
			String readerSerialName   = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_serial_name", "");
			String readerSerialNumber = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_serial_number", "");

			if (deviceManager.ConnectDevice(readerSerialName, readerSerialNumber)) {
				long byFreeAmt       = 0; //예외처리
				long bySfeeAmt       = 0; //예외처리
				long byTaxAmt        = 0; //예외처리
				long byTradeAmt      = 0; //예외처리

				try {
					byFreeAmt = Long.parseLong(getIntent().getStringExtra("byFreeAmt"));
				} catch(Exception e) {}

				try {
					bySfeeAmt = Long.parseLong(getIntent().getStringExtra("bySfeeAmt"));
				} catch(Exception e) {}

				try {
					byTaxAmt = Long.parseLong(getIntent().getStringExtra("byTaxAmt"));
				} catch(Exception e) {}

				try {
					byTradeAmt = Long.parseLong(getIntent().getStringExtra("byAmt")) + byTaxAmt + bySfeeAmt;
				} catch (Exception e) {}

				// Example: byAmt 10000, byTaxAmt 1000, bySfeeAmt 500 and byFreeAmt 2000 give
				// byTradeAmt 11500, amount 11500 − 500 − 2000 = 9000 and orgAmount 11500 − 1000 −
				// 500 = 10000.
				long amount = byTradeAmt - bySfeeAmt - byFreeAmt;

				transCode          = tranType.equals("1") ? "S0" : "S1";
				installPeriod      = getIntent().getStringExtra("byInstall");
				// Readers of totalAmountString strip commas before parsing, so the formatted value
				// must keep digits and commas only.
				totalAmountString  = UtilManager.ConvertCurrencyFormat(String.valueOf(byTradeAmt));

				final JSONObject jsonObject = new JSONObject();
				try {
					final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
					final Date currentDate = Calendar.getInstance().getTime();

					jsonObject.put("outSideApprYn"   , "Y");
					jsonObject.put("paymentType"     , paymentType);
					jsonObject.put("tranType"        , tranType);
					jsonObject.put("tid"             , byTID);
					jsonObject.put("businessNumber"  , byBUSI);
					jsonObject.put("transCode"       , transCode);
					jsonObject.put("amount"          , amount);
					jsonObject.put("orgAmount"       , byTradeAmt - byTaxAmt - bySfeeAmt);
					jsonObject.put("vatAmount"       , byTaxAmt);
					jsonObject.put("serviceAmount"   , bySfeeAmt);
					// Zero-padded to eight digits, for example 2000 becomes "00002000".
					// printProcess parses it back with Long.parseLong.
					jsonObject.put("taxFreeAmount"   , String.format("%08d", byFreeAmt));
					jsonObject.put("totalAmount"     , byTradeAmt);
					// Original approval number and date are sent only for cancels. Approvals send
					// "".
					jsonObject.put("orgApprovalNo"   , tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgAuth"));
					jsonObject.put("orgTranDate"     , tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgDate"));
					jsonObject.put("installPeriod"   , installPeriod);
					jsonObject.put("tranSerial"      , getIntent().getStringExtra("byTranSerial"));
					jsonObject.put("seumGbun"        , getIntent().getStringExtra("bySeumGbun"));
					jsonObject.put("multiUse"        , SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", ""));
					// Fourteen-digit local timestamp in yyyyMMddHHmmss.
					jsonObject.put("requestDateTime" , simpleDateFormat.format(currentDate));
					jsonObject.put("offPgToggle"     , getIntent().getStringExtra("byOffPgToggle"));

				} catch (Exception e) {}

				if (paymentProcessDialog != null) {
					if (paymentProcessDialog.isShowing()) {
						paymentProcessDialog.dismiss();
					}
					paymentProcessDialog = null;
				}
				// The cancel button stops the reader request and fails with 8001 straight away.
				paymentProcessDialog = new PaymentProcessDialog(this, "신용카드를 그림과 같이 IC카드 리더기에 끝까지 꽂아주세요.", totalAmountString + "원", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deviceManager.RequestCancel();
						returnFailResult("8001", "거래중 사용자 중단 요청");
					}
				});
				paymentProcessDialog.show();

				// The dialog is shown before sending, so the reply callbacks can always find it to
				// dismiss.
				deviceManager.SendTransaction(jsonObject);
			} else {
				//장치와 연결 중 에러가 발생하였을 경우
				returnFailResult("4004", "리더기 연결에 실패하였습니다. 다시 결제 시도해주세요.");
			}
		}
	}

	/**
	 * CAT terminal approval request
	 */
	private void catSendTransaction(String signData) {
		// Builds the CAT request from the intent amounts and the current transCode, tranType and
		// paymentType. signData goes into IdentificationNum: the barcode for simple pay, "" for
		// cards. Amounts are nine-digit zero-padded strings. Example: byAmt 10000, byTaxAmt 1000,
		// bySfeeAmt 500 and byFreeAmt 0 give Amount "000010000", Tax "000001000" and TotalAmount
		// 11500.
		long byFreeAmt   = 0; //예외처리
		long byAddTax    = 0; //예외처리
		long bySfeeAmt   = 0; //예외처리
		long byTradeAmt  = 0; //예외처리
		// Overwritten from byInstall, so Halbu is sent as null when the caller omits it.
		installPeriod    = getIntent().getStringExtra("byInstall");

		try {
			byFreeAmt = Long.parseLong(getIntent().getStringExtra("byFreeAmt"));
		} catch (Exception e) {}

		try {
			bySfeeAmt = Long.parseLong(getIntent().getStringExtra("bySfeeAmt"));
		} catch (Exception e) {}

		try {
			byAddTax = Long.parseLong(getIntent().getStringExtra("byTaxAmt"));
		} catch(Exception e) {}

		try {
			byTradeAmt = Long.parseLong(getIntent().getStringExtra("byAmt")) + byAddTax + bySfeeAmt;
		} catch (Exception e) {}

		// The net amount removes the tax-free part, the fee and the tax from the total. In the
		// example above, 11500 − 0 − 500 − 1000 = 10000.
		long amount        = byTradeAmt - byFreeAmt - bySfeeAmt - byAddTax;
		totalAmountString  = UtilManager.ConvertCurrencyFormat(String.valueOf(byTradeAmt));


		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("paymentType"         , paymentType);
			jsonObject.put("tranType"            , tranType);
			jsonObject.put("TranCode"            , transCode);
			jsonObject.put("Halbu"               , installPeriod);
			jsonObject.put("Amount"              , String.format("%09d", amount));
			jsonObject.put("Tax"                 , String.format("%09d", byAddTax));
			jsonObject.put("OrgTranDate"         , tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgDate"));
			jsonObject.put("OrgApprovalNum"      , tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgAuth"));
			jsonObject.put("IdentificationNum"   , signData);
			jsonObject.put("TaxSetting"          , "NYN");
			jsonObject.put("ServiceFee"          , String.format("%09d", bySfeeAmt));
			jsonObject.put("NonTax"              , String.format("%09d", byFreeAmt));
			jsonObject.put("ReceiptYN"           , "N");
			jsonObject.put("SignDataYN"          , "Y");
			jsonObject.put("TotalAmount"         , byTradeAmt);
		} catch (JSONException e) {
			// A JSON failure is rethrown unchecked instead of being sent as a partial request.
			throw new RuntimeException(e);
		}

		catTerminalManager.sendTransactionCat(jsonObject);
	}

    /**
     * Chooses how to get a simple-pay barcode from ConfigInfo barcode_type. INNER_READER scans on
     * the reader. DEVICE_SELF uses the camera when at least one camera exists, and manual input
     * otherwise. Any other setting shows SelectCatSimplePayTypeDialog, which picks an X2 to X7
     * code and sends a CAT request with no barcode.
     */
    private void goBarcodeReading() {
        // Resets the LastAuthInfo flag barcode_zero_pay_cancel_yn to "N" at the start of each
        // barcode read.
        SharedPrefManager.getInstance(this).SetString("LastAuthInfo", "barcode_zero_pay_cancel_yn", "N");
        Constants.ScannerType barcodeReadDevice = Constants.ScannerType.getByCode(SharedPrefManager.getInstance(this).GetString("ConfigInfo", "barcode_type", ""));

        long byAmt = 0;
        try {
            long byTaxAmt = Long.parseLong(getIntent().getStringExtra("byTaxAmt"));          //부가세
            // Both parses share one try, so an unparsable byTaxAmt leaves byAmt at 0 even when
            // byAmt itself is valid. The service fee is not included here.
            byAmt = Long.parseLong(getIntent().getStringExtra("byAmt")) + byTaxAmt;         //과세
        } catch(Exception e){}

        // Code 10 for an approval or 11 for a cancel, passed to the scan dialog.
        String requestMpmCode = "";
        if (tranType.equals("1")) {
            requestMpmCode = "10";
        } else {
            requestMpmCode = "11";
        }

        if (barcodeReadDevice.equals(Constants.ScannerType.INNER_READER)) {
            showBarcodeScanDialog(VposBarcodeScanDialog.WorkMode.READER_SCAN, requestMpmCode, byAmt);
        } else if (barcodeReadDevice.equals(Constants.ScannerType.DEVICE_SELF)) {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                // Counts every camera ID the system lists. An exception leaves the count at 0,
                // which falls back to manual input.
                int cameraCount = 0;
                try {
                    CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                    String[] ids = manager.getCameraIdList();
                    cameraCount = ids.length; // 후면/전면 포함
                } catch (Exception e) {
                }
                if (cameraCount > 0) {
                    showBarcodeScanDialog(VposBarcodeScanDialog.WorkMode.SCAN, requestMpmCode, byAmt);
                } else {
                    showBarcodeScanDialog(VposBarcodeScanDialog.WorkMode.INPUT, requestMpmCode, byAmt);
                }
            } else {
                showBarcodeScanDialog(VposBarcodeScanDialog.WorkMode.INPUT, requestMpmCode, byAmt);
            }
        } else {
            SelectCatSimplePayTypeDialog dlg = new SelectCatSimplePayTypeDialog(this, selectedSimplePayType -> {
                switch (selectedSimplePayType) {
                    case "app":
                        transCode = tranType.equals("1") ? "X2" : "X3";
                        break;
                    case "zero":
                        // Zero-type payments accept only a lump-sum installPeriod of "00".
                        if (!installPeriod.equals("00")) {
                            returnFailResult("9999", "제로페이는 할부거래를 지원하지 않습니다.");
                            return;
                        }
                        transCode = tranType.equals("1") ? "X4" : "X5";
                        break;
                    case "kakao":
                        transCode = tranType.equals("1") ? "X6" : "X7";
                        break;
                }

                catSendTransaction("");
            }, view -> returnFailResult("8001", "거래중 사용자 중단 요청"));
            dlg.show();
        }
    }

    /**
     * 바코드/QR 스캔 다이얼로그 표시 (공통)
     */
    private void showBarcodeScanDialog(VposBarcodeScanDialog.WorkMode workMode, String requestMpmCode, Long byAmt) {
        // A scanned or typed code continues in barcodeProcess. A request for MPM starts
        // mpmQrCreateProcess with the code for the current paymentType. The back button fails with
        // 9999.
        new VposBarcodeScanDialog(
                this,
                workMode,
                requestMpmCode,
                byAmt,
                new VposBarcodeScanDialog.BarcodeScanListener() {
                    @Override
                    public void onResult(String barcodeData) {
                        barcodeProcess(barcodeData);
                    }
                    @Override
                    public void onRequestMPM() {
                        VposAuthActivity.this.mpmQrCreateProcess(getRequestMpmType());
                    }
                    @Override
                    public void onClickBackButton() {
                        returnFailResult("9999", "QR/바코드 리딩 실패");
                    }
                }
        ).show();
    }

    /**
     * Alias of returnFailResult used by the integrity launcher.
     */
    private void errCodeResult(String errCode, String message) {
        returnFailResult(errCode, message);
    }

    /**
     * 결제진행
     * @param type
     */
    private void intergityLauncherProcess(String type) {
        // Resumes after a passed integrity check with the byTran that IntegrityCheckActivity
        // returns. Only S0, 41, Q0 and M0 count as approvals here, and every other code becomes a
        // cancel. Only creditCard requests are sent to the check, so the creditCard branch is the
        // one normally reached.
        if (type.equals("S0") ||
            type.equals("41") ||
            type.equals("Q0") ||
            type.equals("M0")) {
            tranType = "1";
        } else {
            tranType = "2";
        }
        JSONObject errResult = new JSONObject();
        if (checkData(errResult)) {
            byTID = getIntent().getStringExtra("byTID");
            if (byTID == null || byTID.length() == 0) { byTID = SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid",""); }

            // Same TID rule as callProcess: without store_multi_use "Y", the resolved TID must
            // equal store_tid.
            if (!SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use","").equals("Y") && !byTID.equals(SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid",""))) {
                returnFailResult("4003", "TID가 vpos 설정한 TID와 다름");
                return;
            }

            byBUSI = getIntent().getStringExtra("byBUSI");
            if (byBUSI == null) { byBUSI = SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_business_number",""); }
            if (byBUSI.trim().length() == 0) { byBUSI = SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_business_number",""); }

            if (paymentType.equals("creditCard")) {
                paymentCreditCardProcess();
            } else if (paymentType.equals("donationCreditCard")) {
                paymentDonationCreditCardProcess();
            } else if (paymentType.equals("simplePay")) {
                // Unlike callProcess, no "00" default is applied here when byInstall is missing.
                installPeriod = getIntent().getStringExtra("byInstall");
                String byAppCardNum = getIntent().getStringExtra("byAppCardNum");
                if (byAppCardNum != null && byAppCardNum.length() >0) {

                    barcodeProcess(byAppCardNum);

                } else {
                    goBarcodeReading();
                }
            } else if (paymentType.equals("cashSave")) {
                paymentCashSaveProcess();
            }
        } else {
            returnFailResult(errResult.optString("error_code"), errResult.optString("error_message"));
        }
    }

    /**
     * aliPay and weChatPay fix the barcode type. Otherwise BarcodeManager.identifyBarcode
     * classifies the text, and its description string selects the route. CAT hardware supports
     * only "app", "zero" and "kakao", which map to X2/X3, X4/X5 and X6/X7. Reader hardware
     * dispatches each known type to its own routine, and zero types require installPeriod "00".
     */
    private void barcodeProcess(String barcodeData) {
        //바코드 타입 분석
        String barcodeType = "";
        boolean isIdentifiedBarcodeType = true;
        if (paymentType.equals("aliPay")) {
            barcodeType = "ali";
        } else if (paymentType.equals("weChatPay")) {
            barcodeType = "weChat";
        } else {
            BarcodeManager.BarcodeType type = BarcodeManager.identifyBarcode(barcodeData);
            if (type == null) {
                isIdentifiedBarcodeType = false;
                System.out.println("알 수 없는 바코드 형식입니다.");
            } else {
                System.out.println("인식된 바코드 종류: " + type.getDescription());
                barcodeType = type.getDescription();
            }
        }

        if (isIdentifiedBarcodeType == false) {
            returnFailResult("9999", "결제 가능한 바코드가 아닙니다.");
            return;
        }

        // Stored before dispatch so makeSuccessIntent can return it as rtn_AppCardNum.
        simplePayBarcodeData = barcodeData;

        if (hardwareTypeEnum.equals(Constants.HardwareType.CAT)) {
            switch (barcodeType) {
                case "app":
                    transCode = tranType.equals("1") ? "X2" : "X3";
                    catSendTransaction(barcodeData);
                    break;
                case "zero":
                    if (!installPeriod.equals("00")) {
                        returnFailResult("9999", "제로페이는 할부거래를 지원하지 않습니다.");
                        return;
                    }
                    transCode = tranType.equals("1") ? "X4" : "X5";
                    catSendTransaction(barcodeData);
                    break;
                case "kakao":
                    transCode = tranType.equals("1") ? "X6" : "X7";
                    catSendTransaction(barcodeData);
                    break;
                default:
                    returnFailResult("9999", "단말기 연동으로 지원하지 않는 결제입니다.");
                    break;
            }
        } else {
            switch (barcodeType) {
                case "app":
                    paymentAppCardProcess(barcodeData);
                    break;
                case "kakao":
                    paymentKakaoPayProcess(barcodeData);
                    break;
                case "zero":
                    if (!installPeriod.equals("00")) {
                        returnFailResult("9999", "제로페이는 할부거래를 지원하지 않습니다.");
                        return;
                    }
                    paymentZeroPayProcess(barcodeData);
                    break;
                case "ali":
                    paymentAliPayProcess(barcodeData);
                    break;
                case "weChat":
                    paymentWeChatPayProcess(barcodeData);
                    break;
                case "harex":
                    paymentHarexPayProcess(barcodeData);
                    break;
                case "emv_qr":
                    paymentEmvQrProcess(barcodeData);
                    break;
                case "toss":
                    paymentTossPayProcess(barcodeData);
                    break;
                default:
                    returnFailResult("9999", "결제 가능한 바코드가 아닙니다.");
                    break;
            }
        }
    }


    /**
     * Donation card flow for reader hardware. It matches paymentCreditCardProcess except that it
     * always uses deviceManager and adds idNo from byIdno. The card reply then comes through
     * OnReadData like a normal card.
     */
    private void paymentDonationCreditCardProcess() {
        String connectedDeviceName = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_serial_name", "");
        String driverName = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_serial_number", "");

        if(deviceManager.ConnectDevice(connectedDeviceName, driverName)) {

            long byTaxAmt = 0;
            long byAmt = 0;
            long bySfeeAmt = 0;
            try { bySfeeAmt = Long.parseLong(getIntent().getStringExtra("bySfeeAmt")); } catch(Exception e){}        //봉사료
            try { byTaxAmt = Long.parseLong(getIntent().getStringExtra("byTaxAmt")); } catch(Exception e){}          //부가세
            try { byAmt = Long.parseLong(getIntent().getStringExtra("byAmt")) + byTaxAmt + bySfeeAmt; } catch(Exception e){}               //과세

            long byFreeAmt = 0;
            try { byFreeAmt = Long.parseLong(getIntent().getStringExtra("byFreeAmt")); } catch(Exception e){}        //면세

            // Example: byAmt 20000, tax 2000, fee 0 and free 0 give byAmt 22000 and netAmt 22000.
            long netAmt = byAmt - bySfeeAmt - byFreeAmt;

            transCode = tranType.equals("1") ? "S0" : "S1";
            installPeriod = getIntent().getStringExtra("byInstall");;
            totalAmountString = UtilManager.ConvertCurrencyFormat(String.valueOf(byAmt));

            JSONObject requestData = new JSONObject();
            try {

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                java.util.Date date = Calendar.getInstance().getTime();

                requestData.put("outSideApprYn", "Y");
                requestData.put("paymentType", paymentType);
                requestData.put("tranType", tranType);
                requestData.put("tid", byTID);
                requestData.put("businessNumber", byBUSI);
                requestData.put("transCode", transCode);
                requestData.put("amount", netAmt);
                requestData.put("orgAmount", byAmt - byTaxAmt - bySfeeAmt);
                requestData.put("vatAmount", byTaxAmt);
                requestData.put("serviceAmount", bySfeeAmt);
                requestData.put("taxFreeAmount", String.format("%08d",byFreeAmt));
                requestData.put("totalAmount", byAmt);
                requestData.put("orgApprovalNo", tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgAuth"));
                requestData.put("orgTranDate", tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgDate"));
                requestData.put("installPeriod", installPeriod);

                requestData.put("tranSerial", getIntent().getStringExtra("byTranSerial"));
                requestData.put("seumGbun", getIntent().getStringExtra("bySeumGbun"));

                requestData.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use",""));
                requestData.put("requestDateTime", dateFormat.format(date));

                //오프라인 결제 종류 연동
                requestData.put("offPgToggle", getIntent().getStringExtra("byOffPgToggle"));
                // printProcess prints idNo for donation receipts when the result JSON carries that
                // key.
                requestData.put("idNo", getIntent().getStringExtra("byIdno"));
            } catch (Exception e) {}


            if (paymentProcessDialog != null) {
                if (paymentProcessDialog.isShowing()){
                    paymentProcessDialog.dismiss();
                }
                paymentProcessDialog = null;
            }

            paymentProcessDialog = new PaymentProcessDialog(this, "신용카드를 그림과 같이 IC카드 리더기에 끝까지 꽂아주세요.", totalAmountString + "원",  new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deviceManager.RequestCancel();
                    returnFailResult("8001", "거래중 사용자 중단 요청");
                }
            });
            paymentProcessDialog.show();

            deviceManager.SendTransaction(requestData);

        } else {
            // Connection failure returns 4004 without opening the wait dialog.
            returnFailResult("4004","리더기 연결에 실패하였습니다. 다시 결제 시도해주세요.");
        }
    }


    /**
     * Sends the scanned barcode as inputData with paymentType "aliPay" and transCode BA or BB. The
     * amounts follow the same rules as the card request.
     */
    private void paymentAliPayProcess(String barcodeData) {

        long byTaxAmt = 0;
        long byAmt = 0;
        long bySfeeAmt = 0;
        try { bySfeeAmt = Long.parseLong(getIntent().getStringExtra("bySfeeAmt")); } catch(Exception e){}        //봉사료
        try { byTaxAmt = Long.parseLong(getIntent().getStringExtra("byTaxAmt")); } catch(Exception e){}          //부가세
        try { byAmt = Long.parseLong(getIntent().getStringExtra("byAmt")) + byTaxAmt + bySfeeAmt; } catch(Exception e){}               //과세

        long byFreeAmt = 0;
        try { byFreeAmt = Long.parseLong(getIntent().getStringExtra("byFreeAmt")); } catch(Exception e){}        //면세

        long netAmt = byAmt - bySfeeAmt - byFreeAmt;

        transCode = tranType.equals("1") ? "BA" : "BB";
        installPeriod = getIntent().getStringExtra("byInstall");;
        totalAmountString = UtilManager.ConvertCurrencyFormat(String.valueOf(byAmt));

        JSONObject requestData = new JSONObject();
        try {

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            java.util.Date date = Calendar.getInstance().getTime();

            requestData.put("outSideApprYn", "Y");
            requestData.put("paymentType", "aliPay");
            requestData.put("tranType", tranType);
            requestData.put("tid", byTID);
            requestData.put("businessNumber", byBUSI);
            requestData.put("transCode", transCode);
            requestData.put("amount", netAmt);
            requestData.put("orgAmount", byAmt - byTaxAmt - bySfeeAmt);
            requestData.put("vatAmount", byTaxAmt);
            requestData.put("serviceAmount", bySfeeAmt);
            requestData.put("taxFreeAmount", String.format("%08d",byFreeAmt));
            requestData.put("totalAmount", byAmt);
            requestData.put("orgApprovalNo", tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgAuth"));
            requestData.put("orgTranDate", tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgDate"));
            requestData.put("installPeriod", installPeriod);

            requestData.put("tranSerial", getIntent().getStringExtra("byTranSerial"));
            requestData.put("seumGbun", getIntent().getStringExtra("bySeumGbun"));

            requestData.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use",""));

            requestData.put("requestDateTime", dateFormat.format(date));
            requestData.put("inputData", barcodeData);

            requestData.put("offPgToggle", getIntent().getStringExtra("byOffPgToggle"));
        } catch (Exception e) {}


        if (paymentProcessDialog != null) {
            if (paymentProcessDialog.isShowing()){
                paymentProcessDialog.dismiss();
            }
            paymentProcessDialog = null;
        }

        paymentProcessDialog = new PaymentProcessDialog(this, "거래 준비중입니다.", totalAmountString + "원",  new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceManager.RequestCancel();
                returnFailResult("8001", "거래중 사용자 중단 요청");
            }
        });
        paymentProcessDialog.show();

        deviceManager.SendTransaction(requestData);
    }

    /**
     * Same request as the aliPay routine, but with paymentType "weChatPay". transCode is also BA
     * or BB.
     */
    private void paymentWeChatPayProcess(String barcodeData) {
        long byTaxAmt = 0;
        long byAmt = 0;
        long bySfeeAmt = 0;
        try { bySfeeAmt = Long.parseLong(getIntent().getStringExtra("bySfeeAmt")); } catch(Exception e){}        //봉사료
        try { byTaxAmt = Long.parseLong(getIntent().getStringExtra("byTaxAmt")); } catch(Exception e){}          //부가세
        try { byAmt = Long.parseLong(getIntent().getStringExtra("byAmt")) + byTaxAmt + bySfeeAmt; } catch(Exception e){}               //과세

        long byFreeAmt = 0;
        try { byFreeAmt = Long.parseLong(getIntent().getStringExtra("byFreeAmt")); } catch(Exception e){}        //면세

        long netAmt = byAmt - bySfeeAmt - byFreeAmt;

        transCode = tranType.equals("1") ? "BA" : "BB";
        installPeriod = getIntent().getStringExtra("byInstall");;
        totalAmountString = UtilManager.ConvertCurrencyFormat(String.valueOf(byAmt));

        JSONObject requestData = new JSONObject();
        try {

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            java.util.Date date = Calendar.getInstance().getTime();

            requestData.put("outSideApprYn", "Y");
            requestData.put("paymentType", "weChatPay");
            requestData.put("tranType", tranType);
            requestData.put("tid", byTID);
            requestData.put("businessNumber", byBUSI);
            requestData.put("transCode", transCode);
            requestData.put("amount", netAmt);
            requestData.put("orgAmount", byAmt - byTaxAmt - bySfeeAmt);
            requestData.put("vatAmount", byTaxAmt);
            requestData.put("serviceAmount", bySfeeAmt);
            requestData.put("taxFreeAmount", String.format("%08d",byFreeAmt));
            requestData.put("totalAmount", byAmt);
            requestData.put("orgApprovalNo", tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgAuth"));
            requestData.put("orgTranDate", tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgDate"));
            requestData.put("installPeriod", installPeriod);

            requestData.put("tranSerial", getIntent().getStringExtra("byTranSerial"));
            requestData.put("seumGbun", getIntent().getStringExtra("bySeumGbun"));

            requestData.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use",""));

            requestData.put("requestDateTime", dateFormat.format(date));
            requestData.put("inputData", barcodeData);

            requestData.put("offPgToggle", getIntent().getStringExtra("byOffPgToggle"));
        } catch (Exception e) {}


        if (paymentProcessDialog != null) {
            if (paymentProcessDialog.isShowing()){
                paymentProcessDialog.dismiss();
            }
            paymentProcessDialog = null;
        }

        paymentProcessDialog = new PaymentProcessDialog(this, "거래 준비중입니다.", totalAmountString + "원",  new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceManager.RequestCancel();
                returnFailResult("8001", "거래중 사용자 중단 요청");
            }
        });
        paymentProcessDialog.show();

        deviceManager.SendTransaction(requestData);
    }

    /**
     * The parameter named paymentType carries the barcode text, which is sent as inputData.
     * Approvals use transCode BC, which OnReadData routes to a search, and cancels use 11.
     */
    private void paymentHarexPayProcess(String paymentType){

        long tot_amt =0;
        long free_amt = 0;
        try{
            free_amt = Long.parseLong(getIntent().getStringExtra("byFreeAmt"));
        }catch (Exception e){
            free_amt = 0;
        }
        long sf_amt = 0;
        try{
            sf_amt = Long.parseLong(getIntent().getStringExtra("bySfeeAmt"));
        }catch (Exception e){
            sf_amt = 0;
        }
        long vat_amt = 0;
        try{
            vat_amt = Long.parseLong(getIntent().getStringExtra("byTaxAmt"));
        }catch (Exception e){
            vat_amt = 0;
        }
        long pay_amt = 0;
        try{
            pay_amt = Long.parseLong(getIntent().getStringExtra("byAmt"));
            // tot_amt is assigned in the same try as the byAmt parse, so an unparsable byAmt makes
            // the total 0.
            tot_amt = pay_amt + vat_amt + sf_amt;
        }catch (Exception e){
            tot_amt = 0;
        }

        long req_amt = tot_amt - sf_amt - free_amt;

        if (tranType.equals("1")) {
            transCode = "BC";
        } else {
            transCode = "11";
        }

        installPeriod = getIntent().getStringExtra("byInstall");

        totalAmountString = UtilManager.ConvertCurrencyFormat(String.valueOf(tot_amt));

        JSONObject reqObject = new JSONObject();
        try{
            Date date = null;
            date = Calendar.getInstance().getTime();

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

            reqObject.put("outSideApprYn", "Y");
            reqObject.put("paymentType", "harexPay");
            reqObject.put("tranType", tranType);
            reqObject.put("tid", byTID);
            reqObject.put("businessNumber", byBUSI);
            reqObject.put("transCode", transCode);

            reqObject.put("amount", req_amt);
            reqObject.put("orgAmount", tot_amt - vat_amt - sf_amt);
            reqObject.put("vatAmount", vat_amt);
            reqObject.put("serviceAmount", sf_amt);
            reqObject.put("taxFreeAmount", String.format("%08d",free_amt));
            reqObject.put("totalAmount", tot_amt);

            reqObject.put("orgApprovalNo", tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgAuth"));
            reqObject.put("orgTranDate", tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgDate"));
            reqObject.put("installPeriod", installPeriod);
            //VAN_SERIAL
            reqObject.put("tranSerial", getIntent().getStringExtra("byTranSerial"));
            //세움상품구분값
            reqObject.put("seumGbun", getIntent().getStringExtra("bySeumGbun"));
            reqObject.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", ""));

            reqObject.put("requestDateTime", simpleDateFormat.format(date));

            reqObject.put("inputData", paymentType);
        }catch (Exception e){
        }

        if(paymentProcessDialog != null){
            if(paymentProcessDialog.isShowing()){
                paymentProcessDialog.dismiss();
            }
            paymentProcessDialog = null;
        }

        paymentProcessDialog = new PaymentProcessDialog(this, "\uac70\ub798 \uc900\ube44\uc911\uc785\ub2c8\ub2e4.", totalAmountString + "\uc6d0", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceManager.RequestCancel();
                returnFailResult("8001", "\uac70\ub798\uc911 \uc0ac\uc6a9\uc790 \uc911\ub2e8 \uc694\uccad");
            }
        });
        paymentProcessDialog.show();

        deviceManager.SendTransaction(reqObject);

    }

    /**
     * The parameter named paymentType carries the scanned code. All-digit codes are sent as
     * card-style data with transCode 10 or 11, which later triggers the PIN and signature checks
     * in OnReadData. Any other code goes as a barcode with B0 or B1, which OnReadData routes to a
     * search.
     */
    private void paymentAppCardProcess(String paymentType){

        long tot_amt =0;
        long free_amt = 0;
        try{
            free_amt = Long.parseLong(getIntent().getStringExtra("byFreeAmt"));
        }catch (Exception e){
            free_amt = 0;
        }
        long sf_amt = 0;
        try{
            sf_amt = Long.parseLong(getIntent().getStringExtra("bySfeeAmt"));
        }catch (Exception e){
            sf_amt = 0;
        }
        long vat_amt = 0;
        try{
            vat_amt = Long.parseLong(getIntent().getStringExtra("byTaxAmt"));
        }catch (Exception e){
            vat_amt = 0;
        }
        long pay_amt = 0;
        try{
            pay_amt = Long.parseLong(getIntent().getStringExtra("byAmt"));
            tot_amt = pay_amt + vat_amt + sf_amt;
        }catch (Exception e){
            tot_amt = 0;
        }

        long req_amt = tot_amt - sf_amt - free_amt;

        if (tranType.equals("1")) {
            transCode = "10";
        } else {
            transCode = "11";
        }

        installPeriod = getIntent().getStringExtra("byInstall");

        totalAmountString = UtilManager.ConvertCurrencyFormat(String.valueOf(tot_amt));

        JSONObject reqObject = new JSONObject();

        try{
            Date date = null;
            date = Calendar.getInstance().getTime();

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

            reqObject.put("outSideApprYn", "Y");
            reqObject.put("paymentType", "simplePay");
            reqObject.put("tranType", tranType);

            reqObject.put("tid", byTID);
            reqObject.put("businessNumber", byBUSI);
            reqObject.put("transCode", transCode);

            reqObject.put("amount", req_amt);
            reqObject.put("orgAmount", tot_amt - vat_amt - sf_amt);
            reqObject.put("vatAmount", vat_amt);
            reqObject.put("serviceAmount", sf_amt);
            reqObject.put("taxFreeAmount", String.format("%08d",free_amt));
            reqObject.put("totalAmount", tot_amt);
            reqObject.put("orgApprovalNo", tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgAuth"));
            reqObject.put("orgTranDate", tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgDate"));
            reqObject.put("installPeriod", installPeriod);
            //VAN_SERIAL
            reqObject.put("tranSerial", getIntent().getStringExtra("byTranSerial"));
            //세움상품구분값
            reqObject.put("seumGbun", getIntent().getStringExtra("bySeumGbun"));
            reqObject.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", ""));

            reqObject.put("requestDateTime", simpleDateFormat.format(date));

            String respcode = "";

            // an all-digit code is sent as card data with a separator after 16 digits,
            // anything else as a barcode transaction
            int i = 0;
            int i_len = 0;
            i_len = paymentType.length();
            // Scans at most 21 leading characters, so i equals the length only for an all-digit
            // code of 21 characters or fewer. Example: "AB12" stops at i = 0. A 22-digit code
            // stops at 21, which is not 22, so both go the barcode route.
            for (i = 0; i<21; i++){
                if(i >= i_len) {
                    break;
                }
                if(!Character.isDigit(paymentType.charAt(i))){
                    break;
                }
            }
            if(i == i_len){
                // Example: a 20-digit code becomes its first 16 digits, then the fixed text
                // "=8911" and spaces, then its last 4 digits.
                respcode = paymentType.substring(0, 16) + "=8911           " + paymentType.substring(16);
            }else{
                if(tranType.equals("1")) {
                    transCode = "B0";
                    // The initial 10 or 11 in the JSON is overwritten with the barcode code.
                    reqObject.put("transCode", transCode);
                }else{
                    transCode = "B1";
                    reqObject.put("transCode", transCode);
                }
                respcode = paymentType.substring(0, paymentType.length());
            }

            reqObject.put("inputData", respcode);
            reqObject.put("offPgToggle", getIntent().getStringExtra("byOffPgToggle"));
        }catch (Exception e){
        }

        if(paymentProcessDialog != null){
            if(paymentProcessDialog.isShowing()){
                paymentProcessDialog.dismiss();
            }
            paymentProcessDialog = null;
        }

        paymentProcessDialog = new PaymentProcessDialog(this, "\uac70\ub798 \uc900\ube44\uc911\uc785\ub2c8\ub2e4.", totalAmountString + "\uc6d0", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceManager.RequestCancel();
                returnFailResult("8001", "\uac70\ub798\uc911 \uc0ac\uc6a9\uc790 \uc911\ub2e8 \uc694\uccad");
            }
        });
        paymentProcessDialog.show();

        deviceManager.SendTransaction(reqObject);

    }

    /**
     * Sends an EMV QR code (the parameter named paymentType holds the code) as a "simplePay"
     * request with transCode S0 or S1. OnReadData therefore treats the reply like a card reply,
     * with direct approval because paymentType is not a card type.
     */
    private void paymentEmvQrProcess(String paymentType){

        long tot_amt =0;
        long free_amt = 0;
        try{
            free_amt = Long.parseLong(getIntent().getStringExtra("byFreeAmt"));
        }catch (Exception e){
            free_amt = 0;
        }
        long sf_amt = 0;
        try{
            sf_amt = Long.parseLong(getIntent().getStringExtra("bySfeeAmt"));
        }catch (Exception e){
            sf_amt = 0;
        }
        long vat_amt = 0;
        try{
            vat_amt = Long.parseLong(getIntent().getStringExtra("byTaxAmt"));
        }catch (Exception e){
            vat_amt = 0;
        }
        long pay_amt = 0;
        try{
            pay_amt = Long.parseLong(getIntent().getStringExtra("byAmt"));
            tot_amt = pay_amt + vat_amt + sf_amt;
        }catch (Exception e){
            tot_amt = 0;
        }

        long req_amt = tot_amt - sf_amt - free_amt;

        if (tranType.equals("1")) {
            transCode = "S0";
        } else {
            transCode = "S1";
        }

        installPeriod = getIntent().getStringExtra("byInstall");

        totalAmountString = UtilManager.ConvertCurrencyFormat(String.valueOf(tot_amt));

        JSONObject reqObject = new JSONObject();

        try{
            Date date = null;
            date = Calendar.getInstance().getTime();

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

            reqObject.put("outSideApprYn", "Y");
            reqObject.put("paymentType", "simplePay");
            reqObject.put("tranType", tranType);

            reqObject.put("tid", byTID);
            reqObject.put("businessNumber", byBUSI);
            reqObject.put("transCode", transCode);

            reqObject.put("amount", req_amt);
            reqObject.put("orgAmount", tot_amt - vat_amt - sf_amt);
            reqObject.put("vatAmount", vat_amt);
            reqObject.put("serviceAmount", sf_amt);
            reqObject.put("taxFreeAmount", String.format("%08d",free_amt));
            reqObject.put("totalAmount", tot_amt);
            reqObject.put("orgApprovalNo", tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgAuth"));
            reqObject.put("orgTranDate", tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgDate"));
            reqObject.put("installPeriod", installPeriod);
            //VAN_SERIAL
            reqObject.put("tranSerial", getIntent().getStringExtra("byTranSerial"));
            //세움상품구분값
            reqObject.put("seumGbun", getIntent().getStringExtra("bySeumGbun"));
            reqObject.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", ""));

            reqObject.put("requestDateTime", simpleDateFormat.format(date));

            reqObject.put("inputData", paymentType);
            reqObject.put("offPgToggle", getIntent().getStringExtra("byOffPgToggle"));
        }catch (Exception e){
        }

        if(paymentProcessDialog != null){
            if(paymentProcessDialog.isShowing()){
                paymentProcessDialog.dismiss();
            }
            paymentProcessDialog = null;
        }

        paymentProcessDialog = new PaymentProcessDialog(this, "\uac70\ub798 \uc900\ube44\uc911\uc785\ub2c8\ub2e4.", totalAmountString + "\uc6d0", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceManager.RequestCancel();
                returnFailResult("8001", "\uac70\ub798\uc911 \uc0ac\uc6a9\uc790 \uc911\ub2e8 \uc694\uccad");
            }
        });
        paymentProcessDialog.show();

        deviceManager.SendTransaction(reqObject);

    }

    /**
     * Sends the barcode as "zeroPay" with transCode Z0 or Z1. barcodeProcess has already required
     * installPeriod "00" before calling.
     */
    private void paymentZeroPayProcess(String paymentType){

        long tot_amt =0;
        long free_amt = 0;
        try{
            free_amt = Long.parseLong(getIntent().getStringExtra("byFreeAmt"));
        }catch (Exception e){
            free_amt = 0;
        }
        long sf_amt = 0;
        try{
            sf_amt = Long.parseLong(getIntent().getStringExtra("bySfeeAmt"));
        }catch (Exception e){
            sf_amt = 0;
        }
        long vat_amt = 0;
        try{
            vat_amt = Long.parseLong(getIntent().getStringExtra("byTaxAmt"));
        }catch (Exception e){
            vat_amt = 0;
        }
        long pay_amt = 0;
        try{
            pay_amt = Long.parseLong(getIntent().getStringExtra("byAmt"));
            tot_amt = pay_amt + vat_amt + sf_amt;
        }catch (Exception e){
            tot_amt = 0;
        }

        long req_amt = tot_amt - sf_amt - free_amt;

        if (tranType.equals("1")) {
            transCode = "Z0";
        } else {
            transCode = "Z1";
        }

        installPeriod = getIntent().getStringExtra("byInstall");

        totalAmountString = UtilManager.ConvertCurrencyFormat(String.valueOf(tot_amt));

        JSONObject reqObject = new JSONObject();

        try{
            Date date = null;
            date = Calendar.getInstance().getTime();

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

            reqObject.put("outSideApprYn", "Y");
            reqObject.put("paymentType", "zeroPay");
            reqObject.put("tranType", tranType);

            reqObject.put("tid", byTID);
            reqObject.put("businessNumber", byBUSI);
            reqObject.put("transCode", transCode);

            reqObject.put("amount", req_amt);
            reqObject.put("orgAmount", tot_amt - vat_amt - sf_amt);
            reqObject.put("vatAmount", vat_amt);
            reqObject.put("serviceAmount", sf_amt);
            reqObject.put("taxFreeAmount", String.format("%08d",free_amt));
            reqObject.put("totalAmount", tot_amt);
            reqObject.put("orgApprovalNo", tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgAuth"));
            reqObject.put("orgTranDate", tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgDate"));
            reqObject.put("installPeriod", installPeriod);
            //VAN_SERIAL
            reqObject.put("tranSerial", getIntent().getStringExtra("byTranSerial"));
            //세움상품구분값
            reqObject.put("seumGbun", getIntent().getStringExtra("bySeumGbun"));
            reqObject.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", ""));

            reqObject.put("requestDateTime", simpleDateFormat.format(date));

            reqObject.put("inputData", paymentType);
            reqObject.put("offPgToggle", getIntent().getStringExtra("byOffPgToggle"));
        }catch (Exception e){
        }

        if(paymentProcessDialog != null){
            if(paymentProcessDialog.isShowing()){
                paymentProcessDialog.dismiss();
            }
            paymentProcessDialog = null;
        }

        paymentProcessDialog = new PaymentProcessDialog(this, "\uac70\ub798 \uc900\ube44\uc911\uc785\ub2c8\ub2e4.", totalAmountString + "\uc6d0", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceManager.RequestCancel();
                returnFailResult("8001", "\uac70\ub798\uc911 \uc0ac\uc6a9\uc790 \uc911\ub2e8 \uc694\uccad");
            }
        });
        paymentProcessDialog.show();

        deviceManager.SendTransaction(reqObject);

    }

    /**
     * The JSON says "kakaoPay", but the activity's paymentType stays "simplePay". With transCode
     * B0 or B1, OnReadData therefore sends the reply to ApprovalSearchRequest.
     */
    private void paymentKakaoPayProcess(String paymentType){

        long tot_amt =0;
        long free_amt = 0;
        try{
            free_amt = Long.parseLong(getIntent().getStringExtra("byFreeAmt"));
        }catch (Exception e){
            free_amt = 0;
        }
        long sf_amt = 0;
        try{
            sf_amt = Long.parseLong(getIntent().getStringExtra("bySfeeAmt"));
        }catch (Exception e){
            sf_amt = 0;
        }
        long vat_amt = 0;
        try{
            vat_amt = Long.parseLong(getIntent().getStringExtra("byTaxAmt"));
        }catch (Exception e){
            vat_amt = 0;
        }
        long pay_amt = 0;
        try{
            pay_amt = Long.parseLong(getIntent().getStringExtra("byAmt"));
            tot_amt = pay_amt + vat_amt + sf_amt;
        }catch (Exception e){
            tot_amt = 0;
        }

        long req_amt = tot_amt - sf_amt - free_amt;

        if (tranType.equals("1")) {
            transCode = "B0";
        } else {
            transCode = "B1";
        }

        installPeriod = getIntent().getStringExtra("byInstall");

        totalAmountString = UtilManager.ConvertCurrencyFormat(String.valueOf(tot_amt));

        JSONObject reqObject = new JSONObject();

        try{
            Date date = null;
            date = Calendar.getInstance().getTime();

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

            reqObject.put("outSideApprYn", "Y");
            reqObject.put("paymentType", "kakaoPay");
            reqObject.put("tranType", tranType);

            reqObject.put("tid", byTID);
            reqObject.put("businessNumber", byBUSI);
            reqObject.put("transCode", transCode);

            reqObject.put("amount", req_amt);
            reqObject.put("orgAmount", tot_amt - vat_amt - sf_amt);
            reqObject.put("vatAmount", vat_amt);
            reqObject.put("serviceAmount", sf_amt);
            reqObject.put("taxFreeAmount", String.format("%08d",free_amt));
            reqObject.put("totalAmount", tot_amt);
            reqObject.put("orgApprovalNo", tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgAuth"));
            reqObject.put("orgTranDate", tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgDate"));
            reqObject.put("installPeriod", installPeriod);
            //VAN_SERIAL
            reqObject.put("tranSerial", getIntent().getStringExtra("byTranSerial"));
            //세움상품구분값
            reqObject.put("seumGbun", getIntent().getStringExtra("bySeumGbun"));
            reqObject.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", ""));

            reqObject.put("requestDateTime", simpleDateFormat.format(date));

            reqObject.put("inputData", paymentType);
            reqObject.put("offPgToggle", getIntent().getStringExtra("byOffPgToggle"));
        }catch (Exception e){
        }

        if(paymentProcessDialog != null){
            if(paymentProcessDialog.isShowing()){
                paymentProcessDialog.dismiss();
            }
            paymentProcessDialog = null;
        }

        paymentProcessDialog = new PaymentProcessDialog(this, "\uac70\ub798 \uc900\ube44\uc911\uc785\ub2c8\ub2e4.", totalAmountString + "\uc6d0", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceManager.RequestCancel();
                returnFailResult("8001", "\uac70\ub798\uc911 \uc0ac\uc6a9\uc790 \uc911\ub2e8 \uc694\uccad");
            }
        });
        paymentProcessDialog.show();

        deviceManager.SendTransaction(reqObject);

    }

    /**
     * Same shape as the kakao routine with paymentType "tossPay" and transCode B0 or B1, so the
     * reply likewise goes to a search.
     */
    private void paymentTossPayProcess(String paymentType){

        long tot_amt =0;
        long free_amt = 0;
        try{
            free_amt = Long.parseLong(getIntent().getStringExtra("byFreeAmt"));
        }catch (Exception e){
            free_amt = 0;
        }
        long sf_amt = 0;
        try{
            sf_amt = Long.parseLong(getIntent().getStringExtra("bySfeeAmt"));
        }catch (Exception e){
            sf_amt = 0;
        }
        long vat_amt = 0;
        try{
            vat_amt = Long.parseLong(getIntent().getStringExtra("byTaxAmt"));
        }catch (Exception e){
            vat_amt = 0;
        }
        long pay_amt = 0;
        try{
            pay_amt = Long.parseLong(getIntent().getStringExtra("byAmt"));
            tot_amt = pay_amt + vat_amt + sf_amt;
        }catch (Exception e){
            tot_amt = 0;
        }

        long req_amt = tot_amt - sf_amt - free_amt;

        if (tranType.equals("1")) {
            transCode = "B0";
        } else {
            transCode = "B1";
        }

        installPeriod = getIntent().getStringExtra("byInstall");

        totalAmountString = UtilManager.ConvertCurrencyFormat(String.valueOf(tot_amt));

        JSONObject reqObject = new JSONObject();

        try{
            Date date = null;
            date = Calendar.getInstance().getTime();

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

            reqObject.put("outSideApprYn", "Y");
            reqObject.put("paymentType", "tossPay");
            reqObject.put("tranType", tranType);

            reqObject.put("tid", byTID);
            reqObject.put("businessNumber", byBUSI);
            reqObject.put("transCode", transCode);

            reqObject.put("amount", req_amt);
            reqObject.put("orgAmount", tot_amt - vat_amt - sf_amt);
            reqObject.put("vatAmount", vat_amt);
            reqObject.put("serviceAmount", sf_amt);
            reqObject.put("taxFreeAmount", String.format("%08d",free_amt));
            reqObject.put("totalAmount", tot_amt);
            reqObject.put("orgApprovalNo", tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgAuth"));
            reqObject.put("orgTranDate", tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgDate"));
            reqObject.put("installPeriod", installPeriod);
            //VAN_SERIAL
            reqObject.put("tranSerial", getIntent().getStringExtra("byTranSerial"));
            //세움상품구분값
            reqObject.put("seumGbun", getIntent().getStringExtra("bySeumGbun"));
            reqObject.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", ""));

            reqObject.put("requestDateTime", simpleDateFormat.format(date));

            reqObject.put("inputData", paymentType);
            reqObject.put("offPgToggle", getIntent().getStringExtra("byOffPgToggle"));
        }catch (Exception e){
        }

        if(paymentProcessDialog != null){
            if(paymentProcessDialog.isShowing()){
                paymentProcessDialog.dismiss();
            }
            paymentProcessDialog = null;
        }

        paymentProcessDialog = new PaymentProcessDialog(this, "\uac70\ub798 \uc900\ube44\uc911\uc785\ub2c8\ub2e4.", totalAmountString + "\uc6d0", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceManager.RequestCancel();
                returnFailResult("8001", "\uac70\ub798\uc911 \uc0ac\uc6a9\uc790 \uc911\ub2e8 \uc694\uccad");
            }
        });
        paymentProcessDialog.show();

        deviceManager.SendTransaction(reqObject);

    }

    /**
     * Starts an MPM request. An empty code fails with 9999. A cancel with code "T" shows a popup
     * and returns without finishing. Cancels send G3 and approvals send G0, with a generated
     * inputData and an MpmDialog whose cancel stops polling and fails with 8001.
     */
    private void mpmQrCreateProcess(String inputMpmCode) {
        if(inputMpmCode.equals("")){
            returnFailResult("9999", "MPM QR/바코드 결제를 지원하지 않는 거래입니다.");
            return;
        }

        if(inputMpmCode.equals("T") && tranType.equals("2")){
            String msg = "PromptPay 거래는 결제취소를 지원하지 않습니다.";
            CommonDialog tempPopup = new CommonDialog(VposAuthActivity.this, msg, "error", "확인", null);
            tempPopup.show();
            return;
        }

        // Set before sending, so reader OnError and OnReadData treat the reply as MPM.
        mpmRequestYn = true;
        if(tranType.equals("2")){
            transCode = "G3";
        }else{
            transCode = "G0";
        }

        String byAmt = "";
        long longAmt = 0L;
        String byTaxAmt = "";
        long longTaxAmt = 0L;
        String bySfeeAmt = "";
        long longSfeeAmt = 0L;
        String byFreeAmt = "";
        long longFreeAmt = 0L;
        long totalAmount = 0L;

        try {
           byFreeAmt = getIntent().getStringExtra("byFreeAmt");
           longFreeAmt = Long.parseLong(byFreeAmt);
        }catch (Exception err) {}

        try {
            bySfeeAmt = getIntent().getStringExtra("bySfeeAmt");
            longSfeeAmt = Long.parseLong(bySfeeAmt);
        }catch (Exception err) {}

        try {
            byTaxAmt = getIntent().getStringExtra("byTaxAmt");
            longTaxAmt = Long.parseLong(byTaxAmt);
        }catch (Exception err) {}

        try {
            byAmt = getIntent().getStringExtra("byAmt");
            longAmt = Long.parseLong(byAmt) + longTaxAmt + longSfeeAmt; //전체금액 = 승인금액 + 부가세 + 봉사료
            totalAmount = longAmt;
        }catch (Exception err) {
            totalAmount = 0L;
        }

        // Example: byAmt 10000, tax 1000, fee 500 and free 0 give longAmt 11500 and amount 11000.
        totalAmount = totalAmount - longSfeeAmt - longFreeAmt;

        //판매요청
        JSONObject data = new JSONObject();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            Date buyDate = Calendar.getInstance().getTime();
            String curTime = String.valueOf(System.nanoTime()).substring(0, 10);
            // yyMMdd from the timestamp, then the first 10 digits of System.nanoTime, then
            // "=0120": 6 + 10 + 5 = 21 characters.
            String inputData = sdf.format(buyDate).substring(2, 8) + curTime + "=0120";

            data.put("paymentType", "MPM");
            data.put("tranType", tranType);
            data.put("tid", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid", ""));
            data.put("businessNumber", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_business_number", ""));

            data.put("transCode", transCode);
            data.put("amount", totalAmount);
            data.put("orgAmount", (longAmt - longTaxAmt - longSfeeAmt)); //공급가액
            data.put("vatAmount", longTaxAmt); //부가세
            data.put("serviceAmount", longSfeeAmt); //봉사료
            data.put("taxFreeAmount", String.format("%08d", longFreeAmt)); //면세금액
            data.put("totalAmount", longAmt); //세후 총금액

            //취소시만 필요
            data.put("orgApprovalNo", "");
            // The following two calls replace these empty values with the originals on a cancel.
            data.put("orgTranDate", "");
            data.put("orgApprovalNo", tranType.equals("1")?"":getIntent().getStringExtra("byOrgAuth"));
            data.put("orgTranDate", tranType.equals("1")?"":getIntent().getStringExtra("byOrgDate"));

            //할부관련 필요한 값
            data.put("installPeriod", installPeriod);

            // Characters 8..14 of the yyyyMMddHHmmss timestamp, that is HHmmss, serve as the
            // serial.
            data.put("tranSerial", sdf.format(buyDate).substring(8, 14)); //시분초
            data.put("seumGbun", "  ");
            data.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", ""));
            data.put("requestDateTime", sdf.format(buyDate)); //년월일시분초
            // Cancels send no inputData. Approvals send the generated number.
            if(tranType.equals("2")){
                //취소시 거래번호(input data)값은 넣지 않습니다.
                data.put("inputData", "");
            }else{
                data.put("inputData", inputData);
            }

            //MPM QR, CPM 바코드 구분값
            data.put("mpmCode", inputMpmCode);
        } catch (Exception e) {
        }

        // The dialog is created only for approvals, so cancel replies never show a QR.
        if(tranType.equals("1")){
            if(mpmDialog != null){
                if(mpmDialog.isShowing()) mpmDialog.dismiss();
                mpmDialog = null;
            }

            mpmDialog = new MpmDialog(this, inputMpmCode, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //상태체크 Runnable 제거
                    handler.removeCallbacks(mpmStateCheckRunnable);
                    // Logs the runnable's identity, confirming which pending poll was removed.
                    Log.d("VPOS", "Runnable removeCallbacks : " + mpmStateCheckRunnable);

                    if(mpmDialog != null){
                        if(mpmDialog.isShowing()) mpmDialog.dismiss();
                        mpmDialog = null;
                    }

                    String code = "8001";
                    String msg = "사용자 취소";
                    returnFailResult(code, msg);
                }
            });
            mpmDialog.show();
        }

        // The device is used without a prior ConnectDevice call in this method.
        deviceManager.SendTransaction(data);
    }


    /**
     * Sends one status query (G2 from the poll runnable) for the transaction in mpmTranNumber. The
     * amounts are recomputed from the intent the same way mpmQrCreateProcess computes them. A
     * cancel shows a popup and sends nothing.
     */
    private void requestMpmProcess(String inputTransCode, String inputMpmCode) {
        mpmRequestYn = true;
        transCode = inputTransCode;
        String byAmt = "";
        long longAmt = 0L;
        String byTaxAmt = "";
        long longTaxAmt = 0L;
        String bySfeeAmt = "";
        long longSfeeAmt = 0L;
        String byFreeAmt = "";
        long longFreeAmt = 0L;
        long totalAmount = 0L;

        try {
            byFreeAmt = getIntent().getStringExtra("byFreeAmt");
            longFreeAmt = Long.parseLong(byFreeAmt);
        }catch (Exception err) {}

        try {
            bySfeeAmt = getIntent().getStringExtra("bySfeeAmt");
            longSfeeAmt = Long.parseLong(bySfeeAmt);
        }catch (Exception err) {}

        try {
            byTaxAmt = getIntent().getStringExtra("byTaxAmt");
            longTaxAmt = Long.parseLong(byTaxAmt);
        }catch (Exception err) {}

        try {
            byAmt = getIntent().getStringExtra("byAmt");
            longAmt = Long.parseLong(byAmt) + longTaxAmt + longSfeeAmt; //전체금액 = 승인금액 + 부가세 + 봉사료
            totalAmount = longAmt;
        }catch (Exception err) {
            totalAmount = 0L;
        }

        totalAmount = totalAmount - longSfeeAmt - longFreeAmt;

        // Checked after the amount work. The popup does not finish the activity.
        if(tranType.equals("2")){
            String msg = "MPM QR 거래는 결제취소를 지원하지 않습니다.";
            CommonDialog tempPopup = new CommonDialog(VposAuthActivity.this, msg, "error", "확인", null);
            tempPopup.show();
            return;
        }

        //판매요청
        JSONObject data = new JSONObject();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            Date buyDate = Calendar.getInstance().getTime();

            data.put("paymentType", "MPM");
            data.put("tranType", tranType);
            data.put("tid", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid", ""));
            data.put("businessNumber", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_business_number", ""));

            data.put("transCode", transCode);
            data.put("amount", totalAmount);
            data.put("orgAmount", (longAmt - longTaxAmt - longSfeeAmt)); //공급가액
            data.put("vatAmount", longTaxAmt); //부가세
            data.put("serviceAmount", longSfeeAmt); //봉사료
            data.put("taxFreeAmount", String.format("%08d", longFreeAmt));
            data.put("totalAmount", longAmt); //세후 총금액

            data.put("orgApprovalNo", "");
            data.put("orgTranDate", "");

            //할부관련 필요한 값
            data.put("installPeriod", installPeriod);

            data.put("tranSerial", sdf.format(buyDate).substring(8, 14)); //시분초
            data.put("seumGbun", "  ");
            data.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", ""));
            data.put("requestDateTime", sdf.format(buyDate)); //년월일시분초
            // The number saved from the G0 reply identifies which transaction is being polled.
            data.put("inputData", mpmTranNumber);
            Log.d("VPOS", "mpmTranNumber : " + mpmTranNumber);

            //MPM QR, CPM 바코드 구분값
            data.put("mpmCode", inputMpmCode);
        } catch (Exception e) {
        }

        deviceManager.SendTransaction(data);
    }

    /**
     * Maps paymentType to the one-letter MPM code: mpmPromptPay gives "T", mpmalipayplus gives "Z"
     * and mpmMaxmePoint gives "X". Anything else gives "", which mpmQrCreateProcess rejects.
     */
    private String getRequestMpmType() {
        String paymentSubType = "";
        if(paymentType.equals("mpmPromptPay") ||
                paymentType.equals("mpmalipayplus") || paymentType.equals("mpmMaxmePoint")){
            if(paymentType.equals("mpmPromptPay")){
                paymentSubType = "prompt";
            }else if(paymentType.equals("mpmalipayplus")){
                paymentSubType = "ali";
            }else if(paymentType.equals("mpmMaxmePoint")){
                paymentSubType = "maxme";
            }
        }

        String mpmCode;
        switch (paymentSubType){
            case "prompt": //PromptPay
                mpmCode = "T";
                break;
            case "ali": //AlipayPlus
                mpmCode = "Z";
                break;
            case "maxme": //MaxmePoint
                mpmCode = "X";
                break;
            default:
                mpmCode = "";
                break;
        }
        return mpmCode;
    }

    /**
     * Cash receipt flow, 41 to issue and 42 to cancel. byInstall carries a two-digit receipt mode,
     * which printProcess labels. With an identification number (byIdno) the request goes to the
     * device. Without one, modes 03 and 13 only print, and other modes open VposAuthCashSaveDialog
     * to collect the number.
     */
    private void paymentCashSaveProcess() {
        String byAmt = "";
        long longAmt = 0L;
        String byTaxAmt = "";
        long longTaxAmt = 0L;
        String bySfeeAmt = "";
        long longSfeeAmt = 0L;
        String byFreeAmt = "";
        long longFreeAmt = 0L;
        long totalAmount = 0L;
        try {
            byFreeAmt = getIntent().getStringExtra("byFreeAmt");
            longFreeAmt = Long.parseLong(byFreeAmt);
        }catch (Exception err) {}

        try {
            bySfeeAmt = getIntent().getStringExtra("bySfeeAmt");
            longSfeeAmt = Long.parseLong(bySfeeAmt);
        }catch (Exception err) {}

        try {
            byTaxAmt = getIntent().getStringExtra("byTaxAmt");
            longTaxAmt = Long.parseLong(byTaxAmt);
        }catch (Exception err) {}

        try {
            byAmt = getIntent().getStringExtra("byAmt");
            longAmt = Long.parseLong(byAmt) + longTaxAmt + longSfeeAmt; //전체금액 = 승인금액 + 부가세 + 봉사료
            totalAmount = longAmt;
        }catch (Exception err) {
            totalAmount = 0L;
        }
        // Example: byAmt 10000, tax 1000, fee 0 and free 0 give longAmt 11000 and totalAmount
        // 11000.
        totalAmount = totalAmount - longSfeeAmt - longFreeAmt;

        if(tranType.equals("1")){
            transCode = "41";
        }else{
            transCode = "42";
        }

        String installmentPeriod = getIntent().getStringExtra("byInstall");
        if(installmentPeriod == null){
            installmentPeriod = "00";
        }

        installPeriod = installmentPeriod;
        // Uses longAmt, the amount including tax and fee, which is 0 when byAmt is unparsable.
        totalAmountString = UtilManager.ConvertCurrencyFormat(String.valueOf(longAmt) );

        JSONObject data = new JSONObject();
        String transCashNum = getIntent().getStringExtra("byIdno");
        if(hardwareTypeEnum.equals(Constants.HardwareType.CAT)) {

            try {
                data.put("paymentType", paymentType);
                data.put("tranType", tranType);
                data.put("TranCode", transCode);
                // CAT amount excludes tax, fee and tax-free parts. In the example above, 11000 −
                // 1000 − 0 − 0 = 10000 becomes "000010000".
                data.put("Amount", String.format("%09d", (longAmt - longTaxAmt - longSfeeAmt - longFreeAmt)));
                data.put("Tax", String.format("%09d", longTaxAmt)); //세금
                data.put("OrgTranDate", tranType.equals("1")?"":getIntent().getStringExtra("byOrgDate")); //원거래일자
                data.put("OrgApprovalNum", tranType.equals("1")?"":getIntent().getStringExtra("byOrgAuth")); //원거래승인번호
                data.put("TaxSetting", "NYN");
                data.put("ServiceFee", String.format("%09d", longSfeeAmt));
                data.put("NonTax", String.format("%09d", longFreeAmt));    //면세가액
                data.put("ReceiptYN", "N");
                data.put("SignDataYN", "Y");

                data.put("TotalAmount", longAmt);

                //현금영수증 번호
                if(transCashNum == null) transCashNum = "";

                // For modes 02, 12, 22 and 32 an empty identification number is replaced with a
                // fixed one. On CAT the mode is then rewritten to its x0 form, for example "12"
                // becomes "10".
                if(installmentPeriod.equals("02") || installmentPeriod.equals("12") ||
                        installmentPeriod.equals("22") || installmentPeriod.equals("32") ){
                    if(transCashNum.length() == 0){
                        transCashNum = "0100001234";
                    }
                    switch (installmentPeriod){
                        case "02":
                            installPeriod = "00";
                            break;
                        case "12":
                            installPeriod = "10";
                            break;
                        case "22":
                            installPeriod = "20";
                            break;
                        case "32":
                            installPeriod = "30";
                            break;
                    }
                }
                data.put("Halbu", installPeriod); //할부개월
                data.put("IdentificationNum", transCashNum); //현금영수증번호
            }catch (Exception e) {
            }

            //CAT 현금영수증 번호 확인 후
            if(transCashNum.length() > 0){
                // A known identification number goes straight to the terminal, and results arrive
                // through the CAT listener.
                catTerminalManager.sendTransactionCat(data);
            } else {
                // Codes 03/13 print a receipt with result "0000" and no transaction sent. byAmt
                // is parsed again here, and the tax uses the value parsed above, which is 0 when
                // the extra is missing.
                if(installmentPeriod.equals("03") || installmentPeriod.equals("13")){
                    //실제 결제는 미진행 되며, 출력만 처리
                    SimpleDateFormat buySdf = new SimpleDateFormat("yyMMddHHmmss");
                    Date buyDate = Calendar.getInstance().getTime();
                    String resultCode = "0000";
                    // Parses byAmt again without a fallback. The tax is the value parsed above,
                    // which is 0 when that extra is missing.
                    String resultAmount = String.format("%09d", Long.parseLong(getIntent().getStringExtra("byAmt")));
                    String printTax = String.format("%09d", longTaxAmt);
                    // The timestamp is yyMMddHHmmss, 12 characters, so makeSuccessIntent splits it
                    // into yyMMdd and HHmmss.
                    printProcess(data, resultCode, "", "", buySdf.format(buyDate), resultAmount, printTax, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "");
                } else {
                    //CashSave 창 열기
                    VposAuthCashSaveDialog cashsave = new VposAuthCashSaveDialog(VposAuthActivity.this, data, new VposAuthCashSaveDialog.CashSaveListener() {
                        @Override
                        public void onResult(Intent data) {
                            // A null result intent does nothing, and the activity stays open.
                            if(data != null){
                                String resultCode = data.getStringExtra("result");
                                String resultMessage = data.getStringExtra("serverMsg");

                                // Success fields go to printProcess in the same positional order
                                // as OnApprovalResult. The last three empty strings fill the
                                // mpmData, qrValue and install-alternative slots.
                                if(resultCode.equals("0000")){
                                    JSONObject jsonData = null;
                                    try {
                                        jsonData = new JSONObject(data.getStringExtra("requestData"));
                                    } catch (Exception e) {}

                                    String resultCard = data.getStringExtra("cardBinNum");
                                    String resultMpmCode = data.getStringExtra("creditMbrCode");
                                    String resultDate = data.getStringExtra("respServerTime");
                                    String resultAmount = data.getStringExtra("amountNum");
                                    String taxNum = data.getStringExtra("taxNum");
                                    String printApprovalNum = data.getStringExtra("approvalNo");
                                    String issuerCode = data.getStringExtra("issuerCode");
                                    String printIssuerName = data.getStringExtra("issuerName");
                                    String purchaseCode = data.getStringExtra("purchaseCode");
                                    String purchaseName = data.getStringExtra("purchaseName");
                                    String printResultMsg = resultMessage;
                                    String printMsg = data.getStringExtra("printMsg");
                                    String printVanNo = data.getStringExtra("vanUniqueTranNum");
                                    String printGaPoint = data.getStringExtra("gaPoint");
                                    String printBalPoint = data.getStringExtra("balPoint");
                                    String printNuPoint = data.getStringExtra("nuPoint");
                                    String receiptNumber = data.getStringExtra("receiptNo");
                                    String dccFlag = data.getStringExtra("dccFlag");
                                    String wccCode = data.getStringExtra("wcc");

                                    String orgTranId = "";
                                    String orgApprovalNo = "";
                                    String byWkey = "";

                                    printProcess(jsonData, resultCode, resultCard, resultMpmCode, resultDate, resultAmount, taxNum, printApprovalNum, issuerCode, printIssuerName, purchaseCode, purchaseName, printResultMsg, printMsg, printVanNo, printGaPoint, printBalPoint, printNuPoint, receiptNumber, dccFlag, wccCode, orgTranId, orgApprovalNo, byWkey);
                                }else{
                                    returnFailResult(resultCode, resultMessage);
                                }
                            }
                        }

                        @Override
                        public void onClickBackButton() {
                            // Backing out of number entry fails with 9999.
                            String failCode = "9999";
                            String failMessage = "식별번호 입력 오류";
                            returnFailResult(failCode, failMessage);
                        }
                    });
                    cashsave.show();
                }
            }
        }else{

            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                Date buyDate = Calendar.getInstance().getTime();

                data.put("outSideApprYn", "Y"); //외부거래여부
                data.put("paymentType", paymentType);
                data.put("tranType", tranType);
                data.put("tid", byTID);
                data.put("businessNumber", byBUSI);
                data.put("transCode", transCode);
                data.put("amount", totalAmount);
                data.put("orgAmount", (longAmt - longTaxAmt - longSfeeAmt)); //공급가액
                data.put("vatAmount", longTaxAmt); //부가세
                data.put("serviceAmount", longSfeeAmt); //봉사료
                data.put("taxFreeAmount", String.format("%08d", longFreeAmt));    //면세가액
                data.put("totalAmount", longAmt); //세후 총금액
                data.put("orgApprovalNo", tranType.equals("1")?"":getIntent().getStringExtra("byOrgAuth"));
                data.put("orgTranDate", tranType.equals("1")?"":getIntent().getStringExtra("byOrgDate"));
                data.put("installPeriod", installPeriod); //할부개월
                data.put("tranSerial", getIntent().getStringExtra("byTranSerial"));
                data.put("seumGbun", getIntent().getStringExtra("bySeumGbun"));
                data.put("multiUse", SharedPrefManager.getInstance(VposAuthActivity.this).GetString("StoreInfo", "store_multi_use", ""));
                data.put("requestDateTime", sdf.format(buyDate));

                data.put("offPgToggle", getIntent().getStringExtra("byOffPgToggle"));
                if(transCashNum == null) transCashNum = "";
                if(installmentPeriod.equals("02") || installmentPeriod.equals("12") ||
                        installmentPeriod.equals("22") || installmentPeriod.equals("32") ){
                    if(transCashNum.length() == 0){
                        transCashNum = "0100001234";
                    }
                }
                // inputData holds the identification number, or "" when none was given.
                data.put("inputData", transCashNum);
            }catch (Exception err) {
            }

            if(transCashNum.length() > 0)
            {
                String readerSerialName = SharedPrefManager.getInstance(VposAuthActivity.this).GetString("ConfigInfo", "reader_serial_name", "");
                String readerSerialNumber = SharedPrefManager.getInstance(VposAuthActivity.this).GetString("ConfigInfo", "reader_serial_number", "");
                // The reader is connected only when a number is already known. Otherwise the
                // dialog or the print-only branch handles it.
                boolean isReaderConnect = deviceManager.ConnectDevice(readerSerialName, readerSerialNumber); //리더기 연결 성공여부에 따라 다른 처리

                if(isReaderConnect) {
                    if(paymentProcessDialog != null){
                        if(paymentProcessDialog.isShowing()) paymentProcessDialog.dismiss();
                        paymentProcessDialog = null;
                    }
                    // Its cancel button only calls RequestCancel. The outcome then arrives through
                    // the reader listener.
                    paymentProcessDialog = new PaymentProcessDialog(VposAuthActivity.this, "거래 준비중입니다.", totalAmountString + "원", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deviceManager.RequestCancel();
                        }
                    });
                    paymentProcessDialog.show();

                    deviceManager.SendTransaction(data);
                } else {
                    returnFailResult("9999", "리더기 연결에 실패하였습니다.\n리더기 연결을 확인해주세요.");
                }
            } else
            {
                // Print-only path for 03/13, as in the CAT branch, with the same handling
                // of byAmt and the tax amount.
                if(installmentPeriod.equals("03") || installmentPeriod.equals("13")){
                    //실제 결제는 미진행 되며, 출력만 처리
                    SimpleDateFormat buySdf = new SimpleDateFormat("yyMMddHHmmss");
                    // Same print-only handling as the CAT branch, with the result built locally.
                    Date buyDate = Calendar.getInstance().getTime();
                    String resultCode = "0000";
                    String resultAmount = String.format("%09d", Long.parseLong(getIntent().getStringExtra("byAmt")));
                    String printTax = String.format("%09d", longTaxAmt);
                    printProcess(data, resultCode, "", "", buySdf.format(buyDate), resultAmount, printTax, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "");
                } else
                {
                    //CashSave 창 열기
                    VposAuthCashSaveDialog cashsave = new VposAuthCashSaveDialog(VposAuthActivity.this, data, new VposAuthCashSaveDialog.CashSaveListener() {
                        @Override
                        public void onResult(Intent data) {
                            if(data != null){
                                String resultCode = data.getStringExtra("result");
                                String resultMessage = data.getStringExtra("serverMsg");

                                if(resultCode.equals("0000")){
                                    JSONObject jsonData = null;
                                    try {
                                        jsonData = new JSONObject(data.getStringExtra("requestData"));
                                    } catch (Exception e) {}

                                    String resultCard = data.getStringExtra("cardBinNum");
                                    String resultMpmCode = data.getStringExtra("creditMbrCode");
                                    String resultDate = data.getStringExtra("respServerTime");
                                    String resultAmount = data.getStringExtra("amountNum");
                                    String taxNum = data.getStringExtra("taxNum");
                                    String printApprovalNum = data.getStringExtra("approvalNo");
                                    String issuerCode = data.getStringExtra("issuerCode");
                                    String printIssuerName = data.getStringExtra("issuerName");
                                    String purchaseCode = data.getStringExtra("purchaseCode");
                                    String purchaseName = data.getStringExtra("purchaseName");
                                    String printResultMsg = resultMessage;
                                    String printMsg = data.getStringExtra("printMsg");
                                    String printVanNo = data.getStringExtra("vanUniqueTranNum");
                                    String printGaPoint = data.getStringExtra("gaPoint");
                                    String printBalPoint = data.getStringExtra("balPoint");
                                    String printNuPoint = data.getStringExtra("nuPoint");
                                    String receiptNumber = data.getStringExtra("receiptNo");
                                    String dccFlag = data.getStringExtra("dccFlag");
                                    String wccCode = data.getStringExtra("wcc");

                                    String orgTranId = "";
                                    String orgApprovalNo = "";
                                    String byWkey = "";

                                    printProcess(jsonData, resultCode, resultCard, resultMpmCode, resultDate, resultAmount, taxNum, printApprovalNum, issuerCode, printIssuerName, purchaseCode, purchaseName, printResultMsg, printMsg, printVanNo, printGaPoint, printBalPoint, printNuPoint, receiptNumber, dccFlag, wccCode, orgTranId, orgApprovalNo, byWkey);
                                }else{
                                    returnFailResult(resultCode, resultMessage);
                                }
                            }
                        }

                        @Override
                        public void onClickBackButton() {
                            String failCode = "9999";
                            String failMessage = "식별번호 입력 오류";
                            returnFailResult(failCode, failMessage);
                        }
                    });
                    cashsave.show();
                }
            }
        }
    }

    /**
     * Records the result with makeSuccessIntent, then prints receipts when the caller sent
     * byPrintBill "Y" and at least one of the customer, store or card receipt settings is "1".
     * Otherwise it finishes at once with result 1. Arguments are positional. From the reader
     * callbacks, getByFIXServerMsgCode receives the amount, byFIXServerMsg1 the tax, byFIXCardNum
     * the purchase code, byFIXPurchaseCode the server message, byFIXServerMsg2 the print message,
     * inputData the VAN number, submitReceipt the DCC flag and readMode the WCC.
     */
    private void printProcess(JSONObject resultJson, String authType, String byFIXCardBinNum,
                              String byFIXCreditMbrCode, String authDateTime, String getByFIXServerMsgCode, String byFIXServerMsg1, String authNo, String byFIXServerMsg3,
                              String byFIXIssuerName, String byFIXCardNum, String byFIXPurchaseName, String byFIXPurchaseCode,
                              String byFIXServerMsg2, String inputData, String serverCode, String serverMsg,
                              String deposit, String byFIXReceiptNum, String submitReceipt, String readMode, String mpmData, String qrValue, String available_install_months) {

        // Customer and store receipts default to on ("1") and the card receipt to off ("0").
        String byCustomerYn = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "receipt_customer_yn","1");
        String byStoreYn = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "receipt_store_yn","1");
        String byCardYn = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "receipt_card_yn","0");
        String byDeviceTypeInfo = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "printer_type","");
        String readerType_info = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_type","");

        Constants.ReaderType readerTpeEnum = Constants.ReaderType.getByCode(readerType_info);

        Constants.PrinterType printerTypeEnum = Constants.PrinterType.getByCode(byDeviceTypeInfo);

        // The success extras are filled before any printing, so every print outcome can return
        // them.
        makeSuccessIntent(resultJson, authType, byFIXCardBinNum, byFIXCreditMbrCode, authDateTime, getByFIXServerMsgCode, byFIXServerMsg1,
                authNo, byFIXServerMsg3, byFIXIssuerName, byFIXCardNum, byFIXPurchaseName, byFIXPurchaseCode, byFIXServerMsg2,
                inputData, serverCode, serverMsg, deposit, byFIXReceiptNum, mpmData, qrValue, available_install_months);

        String byPrintBill = getIntent().getStringExtra("byPrintBill");
        if (byPrintBill != null && byPrintBill.equals("Y")) {

            // All three receipt settings off means nothing to print, so the success result goes
            // back straight away.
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
            // Example: TID "1234567890" prints as "***4567890". Three characters or fewer print
            // unchanged.
            if (byFIXTID.length() > 3) {
                String tempByFIXTID = byFIXTID.substring(3);
                byFIXTID = "***" + tempByFIXTID;
            }
            String byFIXBizNum = this.byBUSI;
            // Example: "1234567890" prints as "123-45-67890". Five characters or fewer print
            // unchanged.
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
                    // The second digit picks the label and the first varies. Modes 03 and 13 match
                    // none of them and leave the label empty.
                    byFIXInstallStr = "개인소득공제";
                } else if (byFIXInstall.equals("01")||byFIXInstall.equals("11")||byFIXInstall.equals("21")||byFIXInstall.equals("31")) {
                    byFIXInstallStr = "사업자지출증빙";
                } else if (byFIXInstall.equals("02")||byFIXInstall.equals("12")||byFIXInstall.equals("22")||byFIXInstall.equals("32")) {
                    byFIXInstallStr = "자진발급";
                }
            } else {
                // Terms of 60 or more are replaced by the raw term text from the response when
                // that text is non-empty.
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
                    // Example: "03" prints as "3개월" and "00" as "일시불".
                    byFIXInstallStr = Integer.parseInt(byFIXInstallCount) + "개월";
                }
            }

            //승인일시
            String byFIXSevDateTime = "";
            try {

                // Example: "123456789012" becomes "12.34.56 78:90:12". A shorter value throws and
                // leaves the field empty.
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

            // CAT requests use capitalised keys (Tax, ServiceFee, NonTax, TotalAmount, Amount).
            // Reader requests use the lower-camel keys built by the payment routines.
            if(hardwareTypeEnum.equals(Constants.HardwareType.CAT)) {
                //CAT 단말

                byFIXTaxNum = resultJson.optString("Tax");
                byFIXServiceAmt = resultJson.optString("ServiceFee");
                byFIXNOtaxAmt = resultJson.optString("NonTax");
                // Parsing strips the zero padding, so "00002000" becomes "2000" and "000000000"
                // becomes "0".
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
                // Example: total 11500, vat 1000, service 500 and tax-free 2000 give 8000.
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

            if(byReadType == null){
                // A missing read mode defaults to "I", which counts as an IC card below.
                byReadType = "I";
            }

            String byEmvDcFlgStr = "";

            // For non-cash receipts, "N" prints 매입사 제출요망 and any other non-empty flag prints 자동이체
            // 전표.
            if (!tradeType.equals("cashSave") && byEmvDcFlg.length() > 0) {
                if (byEmvDcFlg.equals("N")) {
                    byEmvDcFlgStr = "매입사 제출요망";
                } else {
                    byEmvDcFlgStr = "자동이체 전표";
                }
            }

            // The caller's serial wins. Otherwise the receipt number from the response is used.
            String strTransSerial = getIntent().getStringExtra("byTranSerial");
            if(strTransSerial == null || strTransSerial.length() == 0){
                strTransSerial = byFIXReceiptNum;
            }

            boolean isAuth = authTypeRes.equals("1");

            // ---------------- 하위가맹점 정보 ----------------
            String byFIXSubMallBizNum = SharedPrefManager.getInstance(this).GetString("StoreInfo", "submall_store_business_number", "");

            // Same hyphen formatting as the main business number.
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

            // Read mode "I" maps to IC and "F" to NFC. Any other mode uses swipe auth types for
            // credit, with "S" as SWIPE and the rest as NONE. Simple-pay and MPM types use BACODE.
            // Cash modes 03 and 13 use the print-only auth types.
            switch(tradeType){
                case "creditCard":

                    if (byReadType.equals("I")) {
                        authTypeVar = isAuth ? KovanPrintDefine.AUTH_TYPE.AUTH_CREDIT : KovanPrintDefine.AUTH_TYPE.CANCEL_CREDIT;
                        wccType = KovanPrintDefine.WCC_TYPE.IC;

                    } else if (byReadType.equals("F")) {
                        authTypeVar = isAuth ? KovanPrintDefine.AUTH_TYPE.AUTH_CREDIT : KovanPrintDefine.AUTH_TYPE.CANCEL_CREDIT;
                        wccType = KovanPrintDefine.WCC_TYPE.NFC;

                    } else {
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
                    if(byFIXInstall.equals("03")||byFIXInstall.equals("13")){
                         authTypeVar = isAuth ? KovanPrintDefine.AUTH_TYPE.AUTH_CASH_PRINT : KovanPrintDefine.AUTH_TYPE.CANCEL_CASH_PRINT;
                    }else{
                        authTypeVar = isAuth ? KovanPrintDefine.AUTH_TYPE.AUTH_CASH : KovanPrintDefine.AUTH_TYPE.CANCEL_CASH;
                    }
                    wccType =  byReadType.equals("S") ? KovanPrintDefine.WCC_TYPE.SWIPE : byReadType.equals("K") ? KovanPrintDefine.WCC_TYPE.KEYIN : KovanPrintDefine.WCC_TYPE.NONE;
                    break;
            }

            String byFIXIdNo = "";

            // Only donation receipts print an ID number, and only when the result JSON has idNo.
            if(tradeType.equals("donationCreditCard")) {
                if(resultJson.has("idNo")) {
                    byFIXIdNo = resultJson.optString("idNo");
                }
            }

            // The reader and CAT printers use KovanReceiptBuilder. The thermal printer goes
            // through the external device app. Any other printer type does nothing further and
            // leaves the activity open.
            if (printerTypeEnum.equals(Constants.PrinterType.INNER_READER) || printerTypeEnum.equals(Constants.PrinterType.CAT_PRINTER)){
                //C1IT는 한줄에 48자, 그 외는 42자 인쇄
                int printWidth = readerTpeEnum.equals(Constants.ReaderType.C1IT) ? 48 : 42;

                KovanReceiptBuilder builder = new KovanReceiptBuilder();
                // For cancels, each amount other than "0" gets a leading "-", for example
                // "-11,500원". Approvals and zero amounts stay unsigned.
                builder.setAuthType(authTypeVar).setTid(byFIXTID).setBizNo(byFIXBizNum).setBizName(byFIXBizName).setOwnerName(byFIXOwnerName).setBizTel(byFIXBizTel)
                        .setBizAddr(byFIXBizAddr).setStoreNo(byFIXCreditMbrCode).setPurchase(byFIXPurchaseName).setIssuer(byFIXIssuerName).setInstall(byFIXInstallStr).setCardNo(byFIXCardBinNum)
                        .setAuthDt(byFIXSevDateTime).setAuthNo(authNo).setSerialNo(strTransSerial).setAmount((!isAuth && !amtValue.equals("0") ? "-" : "") + UtilManager.ConvertCurrencyFormat(amtValue) + "원")
                        .setTax((!isAuth && !byFIXTaxNum.equals("0") ? "-" : "") + UtilManager.ConvertCurrencyFormat(byFIXTaxNum) + "원").setFee((!isAuth && !byFIXNOtaxAmt.equals("0") ? "-" : "") + UtilManager.ConvertCurrencyFormat(byFIXNOtaxAmt) + "원")
                        .setsFee((!isAuth && !byFIXServiceAmt.equals("0") ? "-" : "") + UtilManager.ConvertCurrencyFormat(byFIXServiceAmt) + "원").setTotalAmount((!isAuth && !totalAmt.equals("0") ? "-" : "") + UtilManager.ConvertCurrencyFormat(totalAmt) + "원")
                        .setPrintMsg1(byServerMsg.trim()).setDccFlag(byEmvDcFlgStr).setWccType(wccType).setSubMallBizNo(byFIXSubMallBizNum)
                        .setSubMallBizName(byFIXSubMallBizName).setSubMallBizTel(byFIXSubMallBizTel).setSubMallOwnerName(byFIXSubMallOwnerName).setSubMallBizAddr(byFIXSubMallBizAddr)
                        .setSubMallBizDetailAddr(byFIXSubMallDetailAddr).setIdNo(byFIXIdNo);

                // MPM data holds 38 characters from position 31: currency code 0..10,
                // exchange-rate field 10..18, foreign amount 18..28 as an integer, and subtracted
                // points 28..38 when not blank.
                if(mpmData != null && !mpmData.equals("") && mpmData.startsWith("MPM")){

                    String mpmData63 = mpmData.substring(31, 31 + 38);

                    String ccyCode = mpmData63.substring(0,10).trim();
                    String xrate = mpmData63.substring(10, 10 +8);
                    String forAmt = mpmData63.substring(18,18+10);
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
                // The sign image is attached only when a signature was captured and the image file
                // exists. Read errors are ignored.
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

                // Cancels print the original date. Example: "123456" prints as "12.34.56", while
                // shorter non-empty values print as given.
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
                    // Printing reconnects to the reader, which was disconnected when the card data
                    // arrived.
                    boolean isDeviceConnect = deviceManager.ConnectDevice(readSerialName, readSerialNumber);

                    if(isDeviceConnect){
                        //리더기 인쇄 요청 여부 표시
                        receiptPrintRequestYn = true;

                        // receiptPrintRequestYn was set just above, so the reader's reply is
                        // handled as a print result.
                        requestProcessDialog = new RequestProcessDialog(this, "영수증 출력중입니다.");
                        requestProcessDialog.show();

                        byte[] mergedReceiptData;
                        byte[] customerReceipt = null;
                        byte[] storeReceipt = null;
                        byte[] cardReceipt = null;

                        // Counts the receipts requested by the settings.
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

                        // Signed receipts and multiple copies go through the manager's
                        // ReceiptPrint with one flag per copy. A single unsigned copy is rendered
                        // here and sent as raw bytes.
                        if(isSigned || itemCount > 1) {
                            //서명이 있거나 여러 장을 출력할 때는 자동출력 명령어를 통해서 출력
                            deviceManager.ReceiptPrint(builder.build(), byCustomerYn.equals("1"), byStoreYn.equals("1"), byCardYn.equals("1"));

                        }else {
                            // C1IT uses its own renderer at 48 characters per line. Other readers
                            // use the generic renderer at 42.
                            if (readerTpeEnum.equals(Constants.ReaderType.C1IT)) {
                                if (byCustomerYn.equals("1")) {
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

                            // Copies that were not selected are passed as null.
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
                    // CAT printers always render at 48 characters per line and print through
                    // catTerminalManager. The result arrives in OnPrintResult.
                    requestProcessDialog = new RequestProcessDialog(this, "영수증 출력중입니다.");
                    requestProcessDialog.show();

                    byte[] mergedReceiptData;
                    byte[] customerReceipt = null;
                    byte[] storeReceipt = null;
                    byte[] cardReceipt = null;

                    if (byCustomerYn.equals("1")) {
                        builder.setUserType(KovanPrintDefine.USER_TYPE.CUSTOMER);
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

                    // Unlike the builder path, the raw byTID and byBUSI are sent unmasked, and the
                    // sub-mall number is sent without hyphens.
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

                    // The first six characters are the date part and the rest is the time.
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

                    printJson.put("byFIXSubMallBizNum", SharedPrefManager.getInstance(this).GetString("StoreInfo", "submall_store_business_number", ""));
                    printJson.put("byFIXSubMallBizName", byFIXSubMallBizName);
                    printJson.put("byFIXSubMallOwnerName", byFIXSubMallOwnerName);
                    printJson.put("byFIXSubMallBizTel", byFIXSubMallBizTel);
                    printJson.put("byFIXSubMallBizAddr", byFIXSubMallBizAddr);
                    printJson.put("byFIXSubMallDetailAddr", byFIXSubMallDetailAddr);
                    printJson.put("byFIXIdNo", byFIXIdNo);

                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }

                try{

                    // A launch failure, for example when no app handles the URI, still returns
                    // success after a toast.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("devicecontrol_app://deviceprintactivity"));
                    intent.putExtra("byActive", "OutSideFIXBillPrinter");

                    printJson.put("byDeviceIndex", "81");
                    intent.putExtra("byRequest", printJson.toString());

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

            // Printing not requested, so the success result returns immediately.
            setResult(1, successIntent);

            Bundle bundle = successIntent.getExtras();
            if(bundle != null){
                AppLogManager.intentDataLog(bundle, "send", this);
            }

            finish();
            overridePendingTransition(0, 0);
        }
    }

	/**
	 * 해외카드가 UnionPay인지 체크한다.
	 *
	 * @param readerData 수신받은 리더 데이터 byte[]
	 * @param readerType 리더 구분
	 * @return UnionPay인지의 여부
	 */
	boolean isOverseasUnionPay(byte[] readerData, String readerType){
		// Needs more than 42 bytes. It reads index 10 when readerType equals NOMAL_READER's code
		// and 11 otherwise. Example: a 50-byte multi reply holding 67 at index 11 gives true, and
		// a 40-byte reply gives false.
		boolean bool = false;

		if(readerData.length > 42){
			int overseaIndex = readerType.equals(Constants.ReaderDetailType.NOMAL_READER.getCode()) ? 10 : 11; // Nomal=10, 그 외=11 해외카드 여부 값이 들어가있는 인덱스
			String overseaValue = String.valueOf((char)readerData[overseaIndex]);

			/*
			 * 67('C'): UnionPay 카드
			 */
			if(overseaValue.equals(String.valueOf((char)67))){
				bool = true;
			}
		}

		return bool;
	}

	/**
	 * 수신받은 리더 데이터에서 카드번호만 추출해서 리턴한다.
	 *
	 * @param readerData 수신받은 리더 데이터 byte[]
	 * @param readerType 리더 구분
	 * @return 카드번호
	 */
	String getMaskedCardNumber(byte[] readerData, String readerType){
		String cardNum = "";
		// Card digits normally occupy 22..40. The other layout shifts them by one, and a value of
		// 50 at index 8 (normal) or 9 (other) shifts them two more. Example: the other layout with
		// 50 at index 9 reads 25..43.
		int cardNumSttIdx = 22, cardNumEndIdx = 40;

		// Replies of 42 bytes or fewer return "".
		if(readerData.length > 42){

			if(readerType.equals(Constants.ReaderDetailType.NOMAL_READER.getCode())){

				if(readerData[8] == 50){
					cardNumSttIdx += 2; cardNumEndIdx += 2;
				}

			}else{
				cardNumSttIdx++; cardNumEndIdx++;

				if(readerData[9] == 50){
					cardNumSttIdx += 2; cardNumEndIdx += 2;
				}
			}

			for(int i=cardNumSttIdx; i<cardNumEndIdx; i++){
				cardNum += (char) readerData[i];
			}

		}
		// Surrounding spaces from the fixed-width field are trimmed.
		cardNum = cardNum.trim();

		return cardNum;
	}

	/**
	 * 성공 Intent 생성
	 *
	 * @param jsonObj 서버에서 받은 응답전문 파싱한 JSONObject
	 * @param ledCode LED 출력 코드
	 * @param cardBinNum BIN번호
	 * @param creditMbrCode 신용카드 회원사 코드
	 * @param sevDate 거래일시
	 * @param realAmtStr 거래금액
	 * @param taxStr 세금
	 * @param authNum 승인번호 or 인증결과번호
	 * @param issCode 발급사 코드
	 * @param issName 발급사 이름
	 * @param purCode 매입사 코드
	 * @param purName 매입사 이름
	 * @param msg1 서버 메시지
	 * @param printMsg1 영수증 메시지
	 * @param Unq 고유거래번호
	 * @param sweetPoint 가맹점 부담포인트
	 * @param balPoint 잔여포인트
	 * @param nuPoint 누적포인트
	 * @param aidBalance EMV 밸런스 값
	 * @param overseasInfo 해외카드 정보
	 * @param vanOrOffpgGubun VAN/OFPG 구분
	 * @param installAlt 전문으로 받는 할부텀 str 값
	 */
	private void makeSuccessIntent(JSONObject jsonObj , String ledCode, String cardBinNum, String creditMbrCode
		, String sevDate, String realAmtStr, String taxStr, String authNum, String issCode, String issName, String purCode
		, String purName, String msg1, String printMsg1, String Unq, String sweetPoint, String balPoint, String nuPoint
		, String aidBalance, String overseasInfo, String vanOrOffpgGubun, String installAlt) {

		/* 결제 결과 코드 설정 (결제창으로...) */
		successIntent.putExtra("rtn_LEDCode", ledCode);            // LED 출력정보
		successIntent.putExtra("rtn_ServerMsg1", msg1);            // 서버 메시지
		// rtn_Tran echoes byTran, which OnReadData may have rewritten to Q0 or Q1 for a barcode
		// read on a card request.
		successIntent.putExtra("rtn_byActive", getIntent().getStringExtra("byActive"));
		successIntent.putExtra("rtn_Tran", getIntent().getStringExtra("byTran"));
		successIntent.putExtra("rtn_CardBinNum", cardBinNum);            // 카드BIN번호
		String installStr = getIntent().getStringExtra("byInstall");
		// The response fallback applies when the caller sent no term. CAT hardware reads "Halbu"
		// and every other type reads "installPeriod".
		if((installStr == null || installStr.length() == 0) && jsonObj != null){
			if(hardwareTypeEnum.equals(Constants.HardwareType.CAT)){
				installStr = jsonObj.optString("Halbu");
			}else{
				installStr = jsonObj.optString("installPeriod");
			}
		}
		// Example: byInstall absent and the reader JSON installPeriod "03" gives rtn_Install "03".
		// Both empty give "".
		if(installStr == null || installStr.length() == 0){
			installStr = "";
		}else {
			// parseInt throws on a non-numeric install string; an empty one is sent as "".
			// Terms of 60 months or more are swapped for the raw text
			// from the message, but only when installAlt is non-empty.
			if (Integer.parseInt(installStr) >= 60) { // 60개월 이상은 전문 받은 str로...
				if (installAlt != null && !installAlt.isEmpty()) {
					installStr = installAlt;
				}
			}
		}
		successIntent.putExtra("rtn_Install", installStr);
		successIntent.putExtra("rtn_AmountNum", realAmtStr);            // 총금액
		successIntent.putExtra("rtn_TaxNum", taxStr);                // 세금
		// sevDate must have at least six characters. The first six are sent as the date and the
		// rest as the time.
		successIntent.putExtra("rtn_SevDate", sevDate.substring(0, 6));                    // 거래날짜 yyMMdd
		successIntent.putExtra("rtn_SevTime", sevDate.substring(6));                    // 거래시간
		successIntent.putExtra("rtn_Authno", authNum);                // 승인번호 or 인증결과코드
		successIntent.putExtra("rtn_CreditMbrCode", creditMbrCode);                // 신용카드 회원사 코드
		successIntent.putExtra("rtn_IssuerName", issName);            // 발급사명
		successIntent.putExtra("rtn_PurchaseName", purName);        // 매입사명
		successIntent.putExtra("rtn_PrintMsg1", printMsg1);            // 영수증 출력정보
		successIntent.putExtra("rtn_IssuerCode", issCode);            // 발급사 코드
		successIntent.putExtra("rtn_PurchaseCode", purCode);        // 매입사 코드
		successIntent.putExtra("rtn_BalPoint", balPoint);            // 잔여포인트
		successIntent.putExtra("rtn_GaPoint", sweetPoint);            // 가맹점 부담포인트
		successIntent.putExtra("rtn_NuPoint", nuPoint);                // 누적포인트

		// Example: a 20-character VAN number gives rtn_VANUnqTranNum its first 18 characters and
		// rtn_CardTypeGubun its last 2. Eighteen characters or fewer go whole, with an empty card
		// type.
		String cardTypeGubun = Unq.length() > 18 ? Unq.substring(18) : "";
		successIntent.putExtra("rtn_CardTypeGubun", cardTypeGubun);            // 카드구분
		Unq = Unq.length() > 18 ? Unq.substring(0, 18) : Unq;
		successIntent.putExtra("rtn_VANUnqTranNum", Unq);            // VAN 고유거래번호


		/* 사인데이터부분 */
		String base64SignDataStr = "";
		// As in printProcess, the image file is read again instead of sending base64SignData
		// itself. A missing file sends "".
		if( base64SignData.length() > 0 ){
			try{
				if(new File(Constants.SignImagePath).exists()) {
					byte[] signByte = UtilManager.GetSignImageByteArray();
					base64SignDataStr = Base64.encodeToString(signByte, Base64.NO_WRAP);
				}
			}catch(Exception e){
				// 실패 시 빈 값으로 전달
			}
		}
		successIntent.putExtra("rtn_SignDataEncodingBase64", base64SignDataStr);

		String cardNumTmp = "";
		String easyAuthInfoTmp = "";
		// Barcode and lookup info are returned only for "simplePay". Other types send empty
		// strings.
		if( paymentType.equals("simplePay") ) {
			cardNumTmp = simplePayBarcodeData;
			easyAuthInfoTmp = easyAuthInfo;
		}
		successIntent.putExtra("rtn_AppCardNum", cardNumTmp);        // 간편결제 바코드 데이터
		successIntent.putExtra("rtn_easyAuthInfo", easyAuthInfoTmp); // 간편결제 인증 정보

		// Original date, approval number, serial, fee and tax-free amount echo the request extras
		// unchanged, including null when the caller left them out.
		String orgDate = getIntent().getStringExtra("byOrgDate");
		successIntent.putExtra("rtn_OrgDate", orgDate);            // 원거래일자
		String orgAuth = getIntent().getStringExtra("byOrgAuth");
		successIntent.putExtra("rtn_OrgAuth", orgAuth);            // 원승인번호(or 원인증결과코드)
		String tranSerial = getIntent().getStringExtra("byTranSerial");
		successIntent.putExtra("rtn_TranSerial", tranSerial);        // 거래일련번호
		String SfeeAmt = getIntent().getStringExtra("bySfeeAmt");
		successIntent.putExtra("rtn_SfeeAmt", SfeeAmt);            // 봉사료금액
		String FreeAmt = getIntent().getStringExtra("byFreeAmt");
		successIntent.putExtra("rtn_FreeAmt", FreeAmt);            // 면세금액

		/*
		 * 해외카드 관련
		 * */
		if( overseasInfo != null ){
			// MPM info carries exchange data at 31..69: currency 0..10, date field 10..18, foreign
			// amount 18..28 and points 28..38. Points are added only when that field is not blank.
			if( !overseasInfo.equals("") && overseasInfo.startsWith("MPM") ){
				overseasInfo = overseasInfo.substring(31, 69);
				successIntent.putExtra("rtn_ExchangeRateInfo", overseasInfo.substring(0, 10).trim()); // 환율정보
				successIntent.putExtra("rtn_ExchangeRateDate", overseasInfo.substring(10, 18));       // 환율기준일자
				successIntent.putExtra("rtn_ForeignAmount", String.valueOf((Integer.parseInt(overseasInfo.substring(18, 28))))); // 외화금액

				if( !overseasInfo.substring(28, 38).trim().isEmpty() ){
					successIntent.putExtra("rtn_SubtractPoint", String.valueOf((Integer.parseInt(overseasInfo.substring(28, 38))))); // 차감포인트
				}
			}
		}

		Log.d("VPOS", "VposAuthActivity - successIntent vanOrOffpgGubun: " + vanOrOffpgGubun);

		 // The VAN/OFPG marker is added only when present. Otherwise the absence is logged.
		 if( vanOrOffpgGubun != null && !vanOrOffpgGubun.isEmpty() ){
		 	successIntent.putExtra("rtn_OfpgVanGubun", vanOrOffpgGubun);    // VAN/OFPG 구분
		 }else{
			 Log.d("VPOS", "VposAuthActivity - successIntent vanOrOffpgGubun is null or empty");
		 }

	}


	@Override
	protected void onDestroy() {
		// Pending MPM polls are removed first so none run after teardown. The reader is then
		// released and its listener detached before super.onDestroy.
		handler.removeCallbacks(mpmStateCheckRunnable);
		this.loadProgressView = null;
		if(this.requestData != null){
			FTDriverUtil.Dmemset(this.requestData);
		}

		if(this.deviceManager != null){
			deviceManager.release();
			deviceManager.SetReaderRequestEventListener(null);
			deviceManager = null;
		}

		try {
			// Only a hint to the runtime. Any exception is ignored.
			System.gc();
		} catch (Exception e1) {
		}
		super.onDestroy();
	}

	/**
	 * progress를 닫는다.
	 *
	 */
	private void closeProgress() {
		// Unload is called only on a showing view. After onDestroy nulls the field, this does
		// nothing.
		if (this.loadProgressView != null && this.loadProgressView.isShowing()) {
			this.loadProgressView.Unload();
		}
	}



    // 실패 결과 반환
    private void returnFailResult(String errCode, String errMsg) {
        // Closes the loading view and returns result code 2 with rtn_LEDCode set to the error
        // code, rtn_ServerMsg1 to the message and rtn_byActive echoed from the request ("" when
        // missing). It then logs the extras and finishes without animation. It does not disconnect
        // devices or close dialogs, so callers that need that do it before calling.
        closeProgress();
        Intent fromIntent = getIntent();
        String byActive = "";
        if (fromIntent != null) {
            byActive = fromIntent.getStringExtra("byActive");
            if (byActive == null) {
                byActive = "";
            }
        }
        Intent resultIntent = new Intent();
        resultIntent.putExtra("rtn_LEDCode", errCode);
        resultIntent.putExtra("rtn_ServerMsg1", errMsg);
        resultIntent.putExtra("rtn_byActive", byActive);
        setResult(2, resultIntent);
        Bundle extras = resultIntent.getExtras();
        if (extras != null) {
            AppLogManager.intentDataLog(extras, "send", this);
        }
        finish();
        overridePendingTransition(0, 0);
    }

}
