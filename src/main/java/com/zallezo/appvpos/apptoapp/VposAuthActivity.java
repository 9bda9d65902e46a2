package com.zallezo.appvpos.apptoapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.AppLogManager;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.ProgressView;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.device.CatTerminalManager;
import com.zallezo.appvpos.device.DeviceManager;
import com.zallezo.appvpos.device.usbreader.usbmodule.FTDriverUtil;
import com.zallezo.appvpos.dialog.ApprovalProcessDialog;
import com.zallezo.appvpos.dialog.MpmDialog;
import com.zallezo.appvpos.dialog.PaymentProcessDialog;
import com.zallezo.appvpos.dialog.RequestProcessDialog;
import com.zallezo.appvpos.dialog.SelectListDialog;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 외부앱에서 VPOS_APP으로 결제를 요청시 사용되는 액티비티
 */
public class VposAuthActivity extends AppCompatActivity {
    private MpmDialog mpmDialog;    //QR 다이얼로그
    private PaymentProcessDialog paymentProcessDialog;  //결제 처리 다이얼로그
    private RequestProcessDialog requestProcessDialog;  //요청처리 대기
    private ApprovalProcessDialog approvalProcessDialog;    //승인 처리 대기
    private Constants.HardwareType hardwareTypeEnum;    //설정파일 하드웨어 타입
    private ProgressView loadProgressView;  //로딩 프로그래스바
    private SelectListDialog selectListDialog;  //선택 목록 다이얼로그

    private String paymentType = "";
    /**
     * "1" is read as approval and any other value as cancel in the dialog text and the trade code.
     */
    private String tranType = "1";  //거래 상태
    /**
     * "00" means a lump-sum payment with no installments.
     */
    private String installPeriod = "00";    //할부기간 == 일시불이면 00

    private String transCode = "";  //거래구분
    private String totalAmountString = "";  //거래금액
    private String byTID = "";
    private String byBUSI = ""; //가맹점 코드

    private String base64SignData = "";    //서명 데이터(base64)
    /**
     * This stays "" on the first request and is reset to "" before a fresh signature.
     */
    private String signApprovalOtcData = ""; //간편결제 OTC 승인번호에 사용 최초요청시에는 ""
    private String signReceiveSimplePayInfo = ""; //간편결제 응답정보에 사용 최초요청시에는 ""
    private long signApprovalDiscountAmount = 0;    //간편결제 승인할인 금액

    private String simplePayBarcodeData = ""; //간편결제 바코드 데이터
    private String easyAuthInfo = "";
    /**
     * It is filled before printing and returned as the result even if printing fails.
     */
    private Intent successIntent = new Intent(); //성공 결과 인텐트
    private boolean receiptPrintRequestYn = false;  //영수증 출력 요청 여부 체크

    /**
     * It is cleared with Dmemset on every cancel path handled in the signature callback.
     */
    private byte[]  requestData = null;
    private DeviceManager deviceManager = null; //디바이스 관리 통신 객체
    private boolean mpmRequestYn = false;   //QR요청 여부
    private String mpmTranNumber = ""; //QR 거래고유 번호
    private final Handler handler = new Handler();
    private String rtn_encPinBlock = "";
    // AID 목록
    private JSONObject aidList = null;
    private CatTerminalManager catTerminalManager;

    // QR 거래 상태 조회
    private final Runnable mpmStateCheckRunnable = () -> {
        requestMpmProcess("G2",getRequestMpmType());

    };
    private String mpmTranCode = "";

    //무결성 런쳐 결과 처리
    private final ActivityResultLauncher<Intent> intergityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Only RESULT_OK with data passes byTran on; any other result code returns
                    // error 4002.
                    if(result.getResultCode() == Activity.RESULT_OK){
                        Intent returnIntent1 = result.getData();
                        if(returnIntent1 != null){
                            String byTran = returnIntent1.getStringExtra("byTran");
                            intergityLauncherProcess(byTran);
                        }
                        // An OK result that comes back with no data returns here without an error
                        // result.
                        return;
                    }
                    errCodeResult("4002", "리더기 무결성 점검에 실패하였습니다.VPOS앱에서 무결성을 점검해주세요.");
                }
            });
    //영수증 출력 결과 처리
    private ActivityResultLauncher<Intent> printLauncher =  registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>(){
                @Override
                public void onActivityResult(ActivityResult result){
                    // Result code 1 from printing returns the stored success intent to the caller
                    // with result code 1.
                    if(result.getResultCode() == 1){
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
                            switch (rtn_byActive) {
                                // A print failure from either printer type is only shown in a
                                // toast; the payment is still reported as successful with
                                // successIntent and result code 1.
                                case "OutSideBillPrinter":
                                case "OutSideFIXBillPrinter":
                                    String rtn_Response = resultIntent.getStringExtra("rtn_Response");
                                    String rtn_ServerMsg1 = "";
                                    try {
                                        JSONObject rtnJson = new JSONObject(rtn_Response);
                                        // If parsing fails, the server message stays "" and the
                                        // toast shows only the base text.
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
                                // Other rtn_byActive values leave the activity open without
                                // setting a result.
                                default:
                                    break;
                            }
                        }else{
                            // A failed print with no returned data is also reported to the caller
                            // as the original success.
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
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Result code 1 from the device app means the step finished; any other code
                    // goes to the failure branch, which also disconnects and clears requestData.
                    if(result.getResultCode() == 1){
                        Intent returnIntent = result.getData();
                        if(returnIntent != null){
                            String rtn_byActive = returnIntent.getStringExtra("rtn_byActive");
                            // A missing rtn_byActive is treated as "" so that the equals checks
                            // below cannot be called on null; any unknown value falls through to
                            // the signature-cancel message.
                            if (rtn_byActive == null) {
                                rtn_byActive = "";
                            }

                            if(rtn_byActive.equals("DeviceCtrSign")){
                                String rtn_Response = returnIntent.getStringExtra("rtn_Response");
                                String rtn_Signdata = "";
                                int rtn_Signdatalength = 0;
                                try {
                                    JSONObject rtnJson = new JSONObject(rtn_Response);
                                    rtn_Signdatalength = rtnJson.optInt("rtn_Signdatalength", 0);
                                    rtn_Signdata = rtnJson.optString("rtn_Signdata");
                                } catch (Exception e) {
                                }

                                // 서명이 성공적으로 완료된 경우에만 다음 단계로 진행
                                if(rtn_Signdatalength != 0 && rtn_Signdata.length() != 0){
                                    approvalProcessDialog = new ApprovalProcessDialog(
                                            VposAuthActivity.this,
                                            (tranType.equals("1") ? "승인" : "취소") + " 처리 진행 중입니다.",
                                            totalAmountString+"원"
                                    );
                                    approvalProcessDialog.show();

                                    // The Base64 text is kept before decoding, while the decoded
                                    // bytes and their declared length go to the device request.
                                    base64SignData = rtn_Signdata;
                                    //서명정보 base64 decoding
                                    byte[] signData = Base64.decode(rtn_Signdata, Base64.NO_WRAP);
                                    //카카오페이/간편결제(B0,B1)는 검색 요청, 그 외는 서명 승인 요청
                                    if(paymentType.equals("kakaoPay") || (paymentType.equals("simplePay") && (transCode.equals("B0") || transCode.equals("B1")))){
                                        // The trade code is "10" when tranType is "1" (approval)
                                        // and "11" for any other value (cancel).
                                        String tranCodeString = tranType.equals("1") ? "10" : "11";
                                        deviceManager.ApprovalRequestBySearch(tranCodeString,signApprovalOtcData,signReceiveSimplePayInfo,0L,signData, rtn_Signdatalength);
                                    }else{
                                        deviceManager.ApprovalRequestBySign(requestData,signData, rtn_Signdatalength);
                                    }
                                }else{
                                    // 서명이 중간에 취소되거나 완료되지 않은 경우
                                    deviceManager.DisconnectDevice();
                                    // On every cancel path the request buffer is cleared with
                                    // Dmemset after the device is disconnected and before the
                                    // failure result is returned; the null check covers the case
                                    // where no request was built.
                                    if(requestData != null) {
                                        FTDriverUtil.Dmemset(requestData);
                                    }
                                    returnFailResult("8006", "서명이 완료되지 않아 거래가 취소되었습니다.");
                                }
                            }else if(rtn_byActive.equals("DeviceCtrPassword")){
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

                                // The device link is closed on both branches below, before the
                                // signature pad is launched or the PIN-block approval is sent.
                                deviceManager.DisconnectDevice();

                                //50,000원 초과 시 서명 요청
                                int amount = Integer.parseInt(totalAmountString.replace(",", ""));
                                // The limit is strictly greater than 50000, so exactly 50,000원 is
                                // approved with the PIN block alone and no signature.
                                if(amount > 50000) {
                                    // 간편결제 승인 정보 초기화
                                    signApprovalOtcData = "";
                                    signReceiveSimplePayInfo = "";
                                    signApprovalDiscountAmount = 0;
                                    
                                    try {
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
                                String rtn_Response = returnIntent.getStringExtra("rtn_Response");
                                String AIDselect = "";
                                try {
                                    JSONObject rtnJson = new JSONObject(rtn_Response);
                                    // The selected AID comes back under the same
                                    // "rtn_PinEncpinblock" key that the password response uses.
                                    AIDselect = rtnJson.optString("rtn_PinEncpinblock");
                                } catch (Exception e) {
                                }
                                //AID 선택 결과 처리
                                if(!AIDselect.isEmpty()) {
                                    if (aidList != null) {
                                        // index counts the AID keys passed over in iteration order
                                        // before the first key whose value equals the selected
                                        // text, and that position is what is sent to the device.
                                        int index = 0;
                                        Iterator<String> keys = aidList.keys();
                                        while(keys.hasNext()) {
                                            String key = keys.next();
                                            String value = null;
                                            try {
                                                value = aidList.getString(key);
                                            } catch (JSONException e) {
                                                // If a value cannot be read as a string, the loop
                                                // stops and the first AID, index 0, is sent.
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
                                        deviceManager.sendSelectedAID(defaultIndex);
                                    }
                                }else{
                                    //Disconnect 후 에러 메시지 표시
                                    deviceManager.DisconnectDevice();

                                    if (requestData != null) {
                                        FTDriverUtil.Dmemset(requestData);
                                    }

                                    returnFailResult("8006", "AID 선택이 완료되지 않아 취소되었습니다.");
                                }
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
                    }else{
                        // 실패 또는 취소 결과 처리
                        Intent resultIntent = result.getData();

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
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_activity);
        AppLogManager.LogStartLineWrite(this);
        AppLogManager.LogWrite(this,this.getClass().getSimpleName(), "AppToApp VposAuthActivity Start");

        loadProgressView = new ProgressView(this);
        loadProgressView.show();
        // If no hardware type has been saved in ConfigInfo, "normal" is used.
        hardwareTypeEnum = Constants.HardwareType.getByCode(SharedPrefManager.getInstance(this)
                .GetString("ConfigInfo", "hard_ware_type", "normal"));
        String byActive = "";

        //호출 측에서 전달한 byActive 확인
        Intent intentget = getIntent();
        if (intentget != null) {
            // getStringExtra returns null when the caller sent no byActive, so it is replaced with
            // "" below.
            byActive = intentget.getStringExtra("byActive");
            Bundle extras = intentget.getExtras();
            if (extras != null) {
                // The incoming extras are logged as "recv", matching the "send" log written for
                // each returned result.
                AppLogManager.intentDataLog(extras, "recv", this);
            }
            if (byActive == null) {
                byActive = "";
            }
        }
        String finalByActive = byActive;
        // The call is posted instead of made directly so that it runs on a later pass of the main
        // looper, after onCreate has returned and the progress view has been shown; finalByActive
        // exists because the anonymous Runnable can only capture an effectively final local.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                callProcess(finalByActive);
            }
        }, 10);
    }



    // 실패 결과 반환
    private void returnFailResult(String errCode, String errMsg) {
        // The progress view is closed before finishing so it does not remain attached to a
        // finished activity.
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
        // The error code is returned under rtn_LEDCode and the message under rtn_ServerMsg1, the
        // same key the device app uses for its messages.
        resultIntent.putExtra("rtn_LEDCode", errCode);
        resultIntent.putExtra("rtn_ServerMsg1", errMsg);
        // The caller's own byActive is echoed back as rtn_byActive, or "" if none was sent, so the
        // caller can match the result to its request.
        resultIntent.putExtra("rtn_byActive", byActive);
        // Result code 2 marks failure to the caller, and 1 marks success elsewhere in this class.
        setResult(2, resultIntent);
        Bundle extras = resultIntent.getExtras();
        if (extras != null) {
            AppLogManager.intentDataLog(extras, "send", this);
        }
        finish();
        // Passing 0 and 0 removes the exit animation, so control returns straight to the calling
        // app.
        overridePendingTransition(0, 0);
    }

}
