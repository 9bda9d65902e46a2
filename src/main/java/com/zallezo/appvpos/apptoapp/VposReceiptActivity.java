/*
 * Handles a receipt print request from another app: it reads the launching Intent's "byActive"
 * command name and "byRequest" JSON, shows a progress dialog, and after a short delay dispatches
 * to one of four routines. The two bill routines print locally when the request's byDeviceIndex is
 * "99", through a card reader (DeviceManager) or a CAT terminal picked from SharedPrefManager
 * settings. Every other case is handed as JSON to an external print app through callLauncher.
 * Results arrive asynchronously through callLauncher's callback or the reader and CAT listeners.
 * Each path ends in returnResult or returnResultByPass, which dismiss the shared
 * requestProcessDialog, set a result Intent holding rtn_byActive and an rtn_Response JSON string,
 * and finish the activity.
 */
package com.zallezo.appvpos.apptoapp;

import static com.zallezo.appvpos.printerformat.KovanPrintUtils.PrintReceipt;
import static com.zallezo.appvpos.printerformat.KovanPrintUtils.PrintReceiptByC1it;

import android.content.Intent;
import android.content.res.Configuration;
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
import com.zallezo.appvpos.common.ApprovalResult;
import com.zallezo.appvpos.common.Constants.PrinterType;
import com.zallezo.appvpos.common.Constants.ReaderDetailType;
import com.zallezo.appvpos.common.Constants.ReaderType;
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
import com.zallezo.appvpos.dialog.RequestProcessDialog;
import com.zallezo.appvpos.listener.CatEventListener;
import com.zallezo.appvpos.listener.ReaderRequestEventListener;
import com.zallezo.appvpos.printerformat.KovanPrintDefine.AUTH_TYPE;
import com.zallezo.appvpos.printerformat.KovanPrintDefine.USER_TYPE;
import com.zallezo.appvpos.printerformat.KovanReceiptBuilder;
import com.telreno.zoablesdk.Utils.ByteArray;

import org.json.JSONArray;
import org.json.JSONObject;

public class VposReceiptActivity extends AppCompatActivity {
    /**
     * Set only by initReaderDevice, which runs only on the local inner-reader print paths; it
     * stays null until then, and also when the configured reader type matches no branch there.
     * onDestroy releases it.
     */
    private DeviceManager deviceManager = null;
    /**
     * Created by initCatDevice only when the printer_type setting is the code "3"; its listener's
     * OnPrintResult is what completes a CAT print request.
     */
    private CatTerminalManager catTerminalManager = null;

    /**
     * Shown in onCreate and dismissed at every exit; each dismiss site also sets it to null, so
     * when a listener dismisses it and then calls returnResult, the second null check skips a
     * repeat dismiss.
     */
    private RequestProcessDialog requestProcessDialog;
    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity reaches STARTED; launching happens later from the receipt routines.
     */
    private ActivityResultLauncher<Intent> callLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                // Runs on the main thread when the external print app returns, and always ends
                // this activity by forwarding its answer, except when rtn_byActive matches none of
                // the four names.
                @Override
                public void onActivityResult(ActivityResult result) {
                    // 외부 앱 결과코드 1은 성공, 그 외는 실패(2)로 전달한다.
                    if (result.getResultCode() == 1) {
                        // Result code 1 is Activity.RESULT_FIRST_USER; only that exact value
                        // reaches this success branch.
                        Intent intent = result.getData();
                        if (intent == null) {
                            returnResult("9999", "영수증출력 실패");
                            return;
                        }

                        // All four names take the same action, passing rtn_Response through
                        // unchanged with code 1; the name check only limits which answers are
                        // forwarded.
                        String activeType = intent.getStringExtra("rtn_byActive");

                        if(activeType.equals("OutSideFIXBillPrinter")) {
                            String rtnResponseJsonString = intent.getStringExtra("rtn_Response");
                            returnResultByPass(1, rtnResponseJsonString);
                        } else if(activeType.equals("OutSideFIXKichenPrinter")) {
                            String rtnResponseJsonString = intent.getStringExtra("rtn_Response");
                            returnResultByPass(1, rtnResponseJsonString);
                        } else if(activeType.equals("OutSideBillPrinter")) {
                            String rtnResponseJsonString = intent.getStringExtra("rtn_Response");
                            returnResultByPass(1, rtnResponseJsonString);
                        } else if(activeType.equals("OutSideFIXAccountPrinter")) {
                            String rtnResponseJsonString = intent.getStringExtra("rtn_Response");
                            returnResultByPass(1, rtnResponseJsonString);
                        }
                    }
                    else {
                        // Any other code lands here, including the standard RESULT_CANCELED (0)
                        // and RESULT_OK (-1); a present data Intent is forwarded with code 2, and
                        // a missing one becomes the 9999 failure.
                        Intent intent = result.getData();
                        if (intent == null) {
                            returnResult("9999", "영수증출력 실패");
                            return;
                        }

                        String activeType = intent.getStringExtra("rtn_byActive");

                        if(activeType.equals("OutSideFIXBillPrinter")) {
                            String rtnResponseJsonString = intent.getStringExtra("rtn_Response");
                            returnResultByPass(2, rtnResponseJsonString);
                        } else if(activeType.equals("OutSideFIXKichenPrinter")) {
                            String rtnResponseJsonString = intent.getStringExtra("rtn_Response");
                            returnResultByPass(2, rtnResponseJsonString);
                        } else if(activeType.equals("OutSideBillPrinter")) {
                            String rtnResponseJsonString = intent.getStringExtra("rtn_Response");
                            returnResultByPass(2, rtnResponseJsonString);
                        } else if(activeType.equals("OutSideFIXAccountPrinter")) {
                            String rtnResponseJsonString = intent.getStringExtra("rtn_Response");
                            returnResultByPass(2, rtnResponseJsonString);
                        }
                    }
                }
            });





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same request_activity layout as the other request screens; the visible progress
        // comes from the dialog created below.
        setContentView(R.layout.request_activity);

        String byActive = "";                // 호출한 명령 구분 코드
        Intent receivedIntent = getIntent();
        if (receivedIntent != null) {
            // A missing extra is normalised to "" because callProcess switches on this string, and
            // a switch on a null String throws NullPointerException; "" falls to the
            // unsupported-request default instead.
            byActive = receivedIntent.getStringExtra("byActive");
            if (byActive == null) {
                byActive = "";
            }
        }


        // The dialog goes up before any print work so the user sees progress during reader
        // connection or while the external app is launching.
        requestProcessDialog = new RequestProcessDialog(this, "영수증 출력중입니다.");
        requestProcessDialog.show();

        // A copy is needed because the anonymous Runnable may only capture effectively final
        // locals, and byActive is reassigned above.
        String finalByActive = byActive;
        // The Handler binds to the main looper, so callProcess still runs on the UI thread; the 10
        // ms delay only lets onCreate return and the dialog be laid out first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                callProcess(finalByActive);
            }
        }, 10);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Maps the command name to its routine; an empty or unknown name, such as "KitchenPrinter",
     * gets code 9999 with the unsupported-request message and no printing happens.
     */
    private void callProcess(String byActive) {
        switch(byActive) {
            case "OutSideFIXBillPrinter":
                receiptOutSideFIXBillPrinter();
                break;
            case "OutSideFIXKichenPrinter":
                receiptOutSideFIXKichenPrinter();
                break;
            case "OutSideFIXAccountPrinter":
                receiptOutSideFIXAccountPrinter();
                break;
            case "OutSideBillPrinter":
                receiptOutSideBillPrinter();
                break;
            default:
                returnResult("9999", "지원하지 않는 요청정보입니다.");
        }
    }


    /**
     * Builds this activity's own answer. The JSON carries rtn_LEDCode and rtn_ServerMsg1, and the
     * result code is 1 only for ledCode "0000", so "4004", "4009" or "9999" all finish with code
     * 2.
     */
    private void returnResult(String ledCode, String serverMsg) {
        if(requestProcessDialog != null) {
            requestProcessDialog.dismiss();
            requestProcessDialog = null;
        }

        // byActive is not kept in a field, so it is read again from the launching Intent and
        // echoed back as rtn_byActive for the caller to match.
        String byActive = "";                // 호출한 명령 구분 코드
        Intent receivedIntent = getIntent();
        if (receivedIntent != null) {
            byActive = receivedIntent.getStringExtra("byActive");
            if (byActive == null) {
                byActive = "";
            }
        }

        Intent returnIntent = new Intent();
        returnIntent.putExtra("rtn_byActive", byActive);

        JSONObject rtnJsonObject = new JSONObject();
        // The catch exists because JSONObject.put declares the checked JSONException; with literal
        // keys and String values both entries are written.
        try {
            rtnJsonObject.put("rtn_LEDCode", ledCode);
            rtnJsonObject.put("rtn_ServerMsg1", serverMsg);
        } catch (Exception e) {}
        returnIntent.putExtra("rtn_Response", rtnJsonObject.toString());

        setResult(ledCode.equals("0000") ? 1 : 2, returnIntent);
        // finish() only schedules the close, and the overridePendingTransition call right after it
        // applies to that exit transition.
        finish();

        // 액티비티 전환 시 애니메이션 없앰
        overridePendingTransition(0, 0);
    }

    /**
     * Forwards the external print app's answer as is: the given result code and its raw
     * rtn_Response string, with only rtn_byActive replaced by this activity's caller value. A null
     * response string is forwarded as a null extra.
     */
    private void returnResultByPass(int resultCode, String rtnResponseJsonString) {
        if(requestProcessDialog != null) {
            requestProcessDialog.dismiss();
            requestProcessDialog = null;
        }

        String byActive = "";                // 호출한 명령 구분 코드
        Intent receivedIntent = getIntent();
        if (receivedIntent != null) {
            byActive = receivedIntent.getStringExtra("byActive");
            if (byActive == null) {
                byActive = "";
            }
        }

        Intent returnIntent = new Intent();
        returnIntent.putExtra("rtn_byActive", byActive);
        returnIntent.putExtra("rtn_Response", rtnResponseJsonString);

        setResult(resultCode, returnIntent);
        finish();

        // 액티비티 전환 시 애니메이션 없앰
        overridePendingTransition(0, 0);
    }

    private void initCatDevice() {
        String cat_ip = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "cat_ip", "");
        // Integer.parseInt on the "" default throws NumberFormatException, so a CAT print needs
        // cat_port stored in ConfigInfo before this runs.
        int cat_port = Integer.parseInt(SharedPrefManager.getInstance(this).GetString("ConfigInfo", "cat_port", ""));

        // Only sets up the connection target; the receipt bytes are sent later by printCat from
        // the routine that called this.
        catTerminalManager = new CatTerminalManager(this, cat_ip, cat_port);
        // Of these callbacks only OnPrintResult completes the request; the approval, info, error
        // and progress callbacks do nothing here.
        catTerminalManager.setCatRequestEventListener(new CatEventListener() {
            @Override
            public void OnApprovalResult(
                    JSONObject requestMap,
                    String rtnLEDCode, String rtnServerMsg1, String rtnServerMsg2, String rtnServerMsg3, String rtnCardNo, String rtnAuthno, String rtnAuthdate, String rtnAuthtime, String rtnIssuerCode,
                    String rtnIssuerName, String rtnPurchaseCode, String rtnPurchaseName, String rtnAmount, String rtnServiceAmt, String rtnTaxAmt, String rtnCreditMbrCode,
                    String rtnCashSupply, String rtnCashVAT, String rtnDongNe, String rtnRegidentNum
            ) {

            }

            @Override
            public void OnInfoResult(String rtnLEDCode, String rtnState, String rtnCatVer, String rtnBinVer, String rtnColorVer, String rtnCompletion, String rtnData1, String rtnData2) {

            }

            @Override
            public void OnPrintResult(String rtnPrintType) {
                // Dismissed here and again guarded in returnResult; setting the field to null
                // makes the second check skip.
                if(requestProcessDialog != null) {
                    requestProcessDialog.dismiss();
                    requestProcessDialog = null;
                }

                // "0" is the only success value; any other, e.g. "2", shows a toast and returns
                // 9999 with the value in brackets, "영수증출력실패(2)".
                if(rtnPrintType.equals("0")) {
                    returnResult("0000", "정상");
                } else {
                    Toast.makeText(VposReceiptActivity.this, "영수증출력에 실패하였습니다."+rtnPrintType, Toast.LENGTH_SHORT).show();
                    returnResult("9999", "영수증출력실패("+rtnPrintType+")");
                }
            }

            @Override
            public void OnError(String errCode, String errMsg) {

            }

            @Override
            public void OnProgressChanged(String message) {

            }
        });
    }


    /**
     * Picks the reader driver from two ConfigInfo codes. KOVAN also needs a detail type of
     * NOMAL_READER or MULTI_PAD; PAX, C1IT, TELRENO and PAX_BLE need none. Callers call
     * deviceManager.ConnectDevice right after this, so the settings must name a supported reader.
     */
    private void initReaderDevice() {
        String reader_type = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_type", "");
        String reader_detail_type = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_detail_type", "");

        ReaderType readerType = ReaderType.getByCode(reader_type);
        ReaderDetailType readerDetailType = ReaderDetailType.getByCode(reader_detail_type);

        // Cleared first so that an unmatched type leaves null rather than an earlier instance.
        deviceManager = null;
        if(readerType.equals(ReaderType.KOVAN)) {
            if(readerDetailType.equals(ReaderDetailType.NOMAL_READER)) {
                deviceManager = new NormalReaderManager(this);
            } else if(readerDetailType.equals(ReaderDetailType.MULTI_PAD)) {
                deviceManager = new MultiPadReaderManager(this);
            }
        } else if(readerType.equals(ReaderType.PAX)) {
            deviceManager = new PaxReaderManager(this);
        } else if(readerType.equals(ReaderType.C1IT)) {
            deviceManager = new C1itReaderManager(this);
        } else if(readerType.equals(ReaderType.TELRENO)) {
            deviceManager = new ZoaReaderManager(this);
        } else if(readerType.equals(ReaderType.PAX_BLE)) {
            deviceManager = new PaxBleReaderManager(this);
        }

        if(deviceManager != null) {
            // Only OnError and OnReadData finish the request; the status, approval, PIN, sign, key
            // and integrity callbacks are left empty because this screen only prints.
            deviceManager.SetReaderRequestEventListener(new ReaderRequestEventListener() {
                @Override
                public void OnStatusCheck(boolean success, String serverMsg) {

                }

                @Override
                public void OnStoreInfoDownloadResult(boolean success, String serverMsg) {

                }

                @Override
                public void OnApprovalResult(JSONObject requestMap, ApprovalResult approvalResult) {

                }

                @Override
                public void OnApprovalSearchResult(String response) {

                }

                @Override
                public void onReceiveSelectAppeal(String sngTitle, String response) {

                }

                @Override
                public void onReceiveNeedPinBlock(String response) {

                }

                @Override
                public void OnMpmResult(JSONObject requestMap, ApprovalResult approvalResult) {

                }

                @Override
                public void OnReceivePinComplete(String response) {

                }

                @Override
                public void OnReceivePinLive(String response) {

                }

                @Override
                public void OnReceiveSignComplete() {

                }

                @Override
                public void OnReceiveSignRealtimeData(int downloadLeng, int downloadSize) {

                }

                @Override
                public void OnKeyDownloadResult(boolean cardKey, String serverMsg) {

                }

                @Override
                public void OnIntegrityResult(boolean resultCode) {

                }

                @Override
                public void OnError(String errCode, String errMsg) {
                    // A reader error during printing always ends as code 9999 with the driver's
                    // message in brackets, e.g. errMsg "E1" gives "영수증출력실패(E1)".
                    Toast.makeText(VposReceiptActivity.this, "영수증출력에 실패하였습니다.", Toast.LENGTH_SHORT).show();
                    if(requestProcessDialog != null) {
                        requestProcessDialog.dismiss();
                        requestProcessDialog = null;
                    }

                    returnResult("9999", "영수증출력실패("+errMsg+")");
                }

                @Override
                public void OnReadData(byte[] data) {
                    // The first data frame after a print is treated as the printer's status reply,
                    // so the connection is closed before it is parsed; readerType here is the
                    // local captured from initReaderDevice.
                    deviceManager.DisconnectDevice();
                    int result = 0;
                    String serverMsg = "";
                    // result stays 0 (failure) unless a branch sets it. Reader types other than
                    // C1IT and TELRENO therefore always report failure with an empty message.
                    if(readerType.equals(ReaderType.C1IT) == true) {
                        // C1IT replies are read only when byte 1 is 0xC6, and they need at least
                        // five bytes since byte 4 holds the status. 0x30 is success, 0x31 no
                        // paper, 0x32 low power, any other byte a generic error. A reply with a
                        // different byte 1 keeps result 0 and an empty message.
                        if(data[1] == (byte)0xc6) {
                            switch(data[4]) {
                                case 0x30:
                                    result = 1;
                                    serverMsg = "";
                                    break;
                                case 0x31:
                                    result = 0;
                                    serverMsg = "용지 없음";
                                    break;
                                case 0x32:
                                    result = 0;
                                    serverMsg = "전원 부족";
                                    break;
                                default:
                                    result = 0;
                                    serverMsg = "기타오류";
                                    break;
                            }
                        }
                    } else if(readerType.equals(ReaderType.TELRENO) == true) {
                        ByteArray mByteArray = new ByteArray(data);
                        // For TELRENO, the two bytes at indexes 4 and 5 form the status text. Only
                        // the listed P codes are failures, and anything else counts as success.
                        byte[] rtnPrinterStatus = mByteArray.indexRangeData(4,5);
                        // The bytes are decoded with the platform charset and compared as text,
                        // e.g. bytes 'P','2' give "P2", a preheat failure (예열 불량).
                        switch(new String(rtnPrinterStatus)) {
                            case "P0":
                                result = 0;
                                serverMsg = "용지 없음";
                                break;
                            case "P1":
                                result = 0;
                                serverMsg = "커버 열림";
                                break;
                            case "P2":
                                result = 0;
                                serverMsg = "예열 불량";
                                break;
                            case "P3":
                                result = 0;
                                serverMsg = "전원 부족";
                                break;
                            default:
                                result = 1;
                                serverMsg = "";
                                break;
                        }
                    }

                    // Dismissed before the toast and result so the dialog does not stay over the
                    // closing screen; returnResult's own check then skips.
                    if(requestProcessDialog != null) {
                        requestProcessDialog.dismiss();
                        requestProcessDialog = null;
                    }

                    // Any nonzero result means printed. Trace: C1IT byte 4 = 0x31 leaves result 0
                    // with "용지 없음", so the caller gets 9999 and "영수증출력실패(용지 없음)".
                    if(result != 0) {
                        returnResult("0000", "정상");
                    } else {
                        Toast.makeText(VposReceiptActivity.this, "영수증출력에 실패하였습니다."+serverMsg, Toast.LENGTH_SHORT).show();
                        returnResult("9999", "영수증출력실패("+serverMsg+")");
                    }
                }
            });
        }
    }



    /**
     * Handles a card or cash bill receipt from structured fields. The request must parse as JSON
     * with a byDeviceIndex key. Any index other than "99" fills in store details and hands the
     * JSON to the external app. For "99" this method builds the receipt with KovanReceiptBuilder
     * and sends it to the reader or CAT terminal, whose listener later returns the result.
     */
    private void receiptOutSideFIXBillPrinter() {
        String byRequestJsonString = "";        // 프린트 요청 데이터 (JSON)
        JSONObject byRequest = null;        // 프린트 요청 데이터 (JSON)

        Intent receivedIntent = getIntent();
        if (receivedIntent != null) {
            // A missing extra becomes "", which fails to parse as a JSONObject, so it ends in the
            // 9999 request-data error below.
            byRequestJsonString = receivedIntent.getStringExtra("byRequest");
            if(byRequestJsonString == null) {
                byRequestJsonString = "";
            }
        }

        try {
            byRequest = new JSONObject(byRequestJsonString);

        } catch (Exception e) {
            byRequest = null;
        }

        // Only the key's presence is checked; any value, including "", passes and is treated as a
        // non-"99" index.
        if(byRequest==null || byRequest.has("byDeviceIndex")==false) {
            returnResult("9999", "요청데이터 오류");
            return;
        }

        String byDeviceIndex = "";           // 장치구분 번호
        byDeviceIndex = byRequest.optString("byDeviceIndex");

        // Copy flags from ConfigInfo, where "1" means print that copy: customer and store default
        // to printed, the card company copy to not printed.
        String receipt_customer_yn = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "receipt_customer_yn", "1");  // 고객용
        String receipt_store_yn = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "receipt_store_yn", "1");  // 판매자용
        String receipt_card_yn = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "receipt_card_yn", "0");  // 카드사용

        // Any index except "99" is delegated; the dialog is dismissed first because the external
        // app takes over the screen and its answer returns through callLauncher.
        if(!byDeviceIndex.equals("99")) { // 외부 출력 앱으로 전달
            if(requestProcessDialog != null) {
                requestProcessDialog.dismiss();
                requestProcessDialog = null;
            }

            try {
                // Each store and sub-mall field falls back to the saved StoreInfo value only when
                // the request's value is absent or empty (optString gives "" for a missing key). A
                // request without byFIXTID, for example, is sent on with store_tid.
                if(byRequest.optString("byFIXTID").length() == 0) byRequest.put("byFIXTID", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid", ""));
                if(byRequest.optString("byFIXBizNum").length() == 0) byRequest.put("byFIXBizNum", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_business_number", ""));
                if(byRequest.optString("byFIXBizName").length() == 0) byRequest.put("byFIXBizName", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_name", ""));
                if(byRequest.optString("byFIXOwnerName").length() == 0) byRequest.put("byFIXOwnerName", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_boss_name", ""));
                if(byRequest.optString("byFIXBizTel").length() == 0) byRequest.put("byFIXBizTel", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tel_number", ""));
                if(byRequest.optString("byFIXBizAddr").length() == 0) byRequest.put("byFIXBizAddr", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_address", ""));
                if(byRequest.optString("byFIXSubMallBizNum").isEmpty()) byRequest.put("byFIXSubMallBizNum", SharedPrefManager.getInstance(this).GetString("StoreInfo", "submall_store_business_number", ""));
                if(byRequest.optString("byFIXSubMallBizName").isEmpty()) byRequest.put("byFIXSubMallBizName", SharedPrefManager.getInstance(this).GetString("StoreInfo", "submall_store_name", ""));
                if(byRequest.optString("byFIXSubMallOwnerName").isEmpty()) byRequest.put("byFIXSubMallOwnerName", SharedPrefManager.getInstance(this).GetString("StoreInfo", "submall_store_boss_name", ""));
                if(byRequest.optString("byFIXSubMallBizTel").isEmpty()) byRequest.put("byFIXSubMallBizTel", SharedPrefManager.getInstance(this).GetString("StoreInfo", "submall_store_tel_number", ""));
                if(byRequest.optString("byFIXSubMallBizAddr").isEmpty()) byRequest.put("byFIXSubMallBizAddr", SharedPrefManager.getInstance(this).GetString("StoreInfo", "submall_store_address", ""));
                if(byRequest.optString("byFIXSubMallDetailAddr").isEmpty()) byRequest.put("byFIXSubMallDetailAddr", SharedPrefManager.getInstance(this).GetString("StoreInfo", "submall_detail_store_address", ""));
                // The copy flags are written unconditionally, so any byCustomerYn, byStoreYn or
                // byCardYn in the incoming request is replaced by this device's settings.
                byRequest.put("byCustomerYn", receipt_customer_yn);
                byRequest.put("byStoreYn", receipt_store_yn);
                byRequest.put("byCardYn", receipt_card_yn);

                // ACTION_VIEW on the custom-scheme URI resolves to whichever app handles it; if
                // none does, launch throws and the catch returns 9999.
                Intent externalIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("devicecontrol_app://deviceprintactivity"));
                externalIntent.putExtra("byActive", "OutSideFIXBillPrinter");
                externalIntent.putExtra("byRequest", byRequest.toString());
                callLauncher.launch(externalIntent);
            } catch (Exception ex) {
                returnResult("9999", "영수증출력 실패");
            }
            return;
        }

        // Every field starts as "" and is overwritten by optString below, so these values are
        // never null from here on.
        String byFIXTID = "";                //터미널ID
        String byFIXBizNum = "";             //사업자번호
        String byFIXBizName = "";            //상호
        String byFIXOwnerName = "";          //대표자명
        String byFIXBizTel = "";             //전화번호
        String byFIXBizAddr = "";            //주소
        String byFIXReceiptNum = "";         //일련번호
        String byFIXOrgDate = "";            //원거래일자
        String byFIXTran = "";               // 거래구분 코드
        String byFIXAmountNum = "";          // 판매금액
        String byFIXServiceAmt = "";         // 봉사료
        String byFIXTaxNum = "";             //세금
        String byFIXCardBinNum = "";         // 카드번호
        String byFIXInstall = "";            //할부개월
        String byFIXAuthno = "";             //승인번호
        String byFIXSevDate = "";            // 승인 날짜
        String byFIXSevTime = "";            // 승인 시간
        String byFIXCreditMbrCode = "";      //가맹점번호
        String byFIXIssuerName = "";         // 발급사 명
        String byFIXPurchaseName = "";       // 매입사 명
        String byFIXServerMsg1 = "";         // 메세지
        String byFIXServerMsg2 = "";         // 메세지2
        String byFIXServerMsg3 = "";         // 메세지3
        String byFIXIssuerCode = "";         // 발급사 코드
        String byFIXPurchaseCode = "";       // 매입사 코드
        String byFIXBalPoint = "";
        String byFIXGaPoint = "";
        String byFIXNuPoint = "";
        String byFIXCardTypeGubun = "";
        String byFIXNOtaxAmt = "";           //비과세
        String byFIXMenuListCount = "";      //메뉴출력 레코드값
        JSONArray byFIXMenuList = null;      //메뉴출력 데이터

        String byFIXExchangeRateInfo = "";   // 환율
        String byFIXExchangeRateDate = "";   // 환율기준일시
        String byFIXForeignAmount = "";      // 외화금액

        String byFIXSubtractPoint = "";      // 할인금액

        JSONObject byFIXPointInfo = null;             // 포인트 정보
        JSONObject byFIXDiscountCouponInfo = null;    // 할인쿠폰정보
        String byFIXCouponAmount = "";       // 쿠폰금액

        // 서브몰 정보
        String byFIXSubMallBizNum = "";
        String byFIXSubMallBizName = "";
        String byFIXSubMallOwnerName = "";
        String byFIXSubMallBizTel = "";
        String byFIXSubMallBizAddr = "";
        String byFIXSubMallDetailAddr = "";
        String byFIXIdNo = "";

        String bySignDataEncodingBase64 = ""; // sign to base64 data

        // 요청값이 없으면 저장된 가맹점 정보를 사용한다.
        byFIXTID = byRequest.optString("byFIXTID");                         //터미널ID
        // Same fallback as the forwarding path: an empty request value takes the stored store
        // value.
        if(byFIXTID.length() == 0) byFIXTID = SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid", "");

        byFIXBizNum = byRequest.optString("byFIXBizNum");                   //사업자번호
        if(byFIXBizNum.length() == 0) byFIXBizNum =  SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_business_number", "");

        byFIXBizName = byRequest.optString("byFIXBizName");                 //상호
        if(byFIXBizName.length() == 0) byFIXBizName =  SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_name", "");

        byFIXOwnerName = byRequest.optString("byFIXOwnerName");             //대표자명
        if(byFIXOwnerName.length() == 0) byFIXOwnerName =  SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_boss_name", "");

        byFIXBizTel = byRequest.optString("byFIXBizTel");                   //전화번호
        if(byFIXBizTel.length() == 0) byFIXBizTel =  SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tel_number", "");

        byFIXBizAddr = byRequest.optString("byFIXBizAddr");                 //주소
        if(byFIXBizAddr.length() == 0) byFIXBizAddr =  SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_address", "");

        byFIXReceiptNum = byRequest.optString("byFIXReceiptNum");           //일련번호
        byFIXOrgDate = byRequest.optString("byFIXOrgDate");                 //원거래일자
        byFIXTran = byRequest.optString("byFIXTran");                       // 거래구분 코드
        byFIXAmountNum = byRequest.optString("byFIXAmountNum");             // 판매금액
        // Empty amounts become "0" so the Long.parseLong sums below can run; a non-numeric value
        // still throws there.
        if(byFIXAmountNum.length() == 0) byFIXAmountNum = "0";
        byFIXServiceAmt = byRequest.optString("byFIXServiceAmt");           // 봉사료
        if(byFIXServiceAmt.length() == 0) byFIXServiceAmt = "0";
        byFIXTaxNum = byRequest.optString("byFIXTaxNum");                   // 부가세
        if(byFIXTaxNum.length() == 0) byFIXTaxNum = "0";
        byFIXCardBinNum = byRequest.optString("byFIXCardBinNum");           // 카드번호
        byFIXInstall = byRequest.optString("byFIXInstall");                 // 할부개월
        byFIXAuthno = byRequest.optString("byFIXAuthno");                   //승인번호
        byFIXSevDate = byRequest.optString("byFIXSevDate");                 // 승인 날짜
        byFIXSevTime = byRequest.optString("byFIXSevTime");                 // 승인 시간
        byFIXCreditMbrCode = byRequest.optString("byFIXCreditMbrCode");     // 가맹점번호
        byFIXIssuerName = byRequest.optString("byFIXIssuerName");           // 발급사 명
        byFIXPurchaseName = byRequest.optString("byFIXPurchaseName");       // 매입사 명
        byFIXServerMsg1 = byRequest.optString("byFIXServerMsg1");           // 메세지
        byFIXIssuerCode = byRequest.optString("byFIXIssuerCode");           // 발급사 코드
        byFIXPurchaseCode = byRequest.optString("byFIXPurchaseCode");       // 매입사 코드
        byFIXBalPoint = byRequest.optString("byFIXBalPoint");
        byFIXGaPoint = byRequest.optString("byFIXGaPoint");
        byFIXNuPoint = byRequest.optString("byFIXNuPoint");
        byFIXCardTypeGubun = byRequest.optString("byFIXCardTypeGubun");

        bySignDataEncodingBase64 = byRequest.optString("bySignDataEncodingBase64");

        byFIXNOtaxAmt = byRequest.optString("byFIXNOtaxAmt");               //비과세
        if(byFIXNOtaxAmt.length() == 0) byFIXNOtaxAmt = "0";
        byFIXServerMsg2 = byRequest.optString("byFIXServerMsg2");           // 메세지2
        byFIXServerMsg3 = byRequest.optString("byFIXServerMsg3");           // 메세지3
        byFIXMenuListCount = byRequest.optString("byFIXMenuListCount");     //메뉴출력 레코드값
        // optString returns "" for a missing count, which is not "00", so the list is then read;
        // optJSONArray yields null when the key is missing or not an array.
        if(byFIXMenuListCount != null && !byFIXMenuListCount.equals("00")) byFIXMenuList = byRequest.optJSONArray("byFIXMenuList");
        byFIXExchangeRateInfo = byRequest.optString("byFIXExchangeRateInfo");
        byFIXExchangeRateDate = byRequest.optString("byFIXExchangeRateDate");
        byFIXForeignAmount = byRequest.optString("byFIXForeignAmount");
        byFIXSubtractPoint = byRequest.optString("byFIXSubtractPoint");
        // optJSONObject returns null for a missing or non-object value, and the point and coupon
        // blocks below run only when non-null.
        byFIXPointInfo = byRequest.optJSONObject("byFIXPointInfo");
        byFIXDiscountCouponInfo = byRequest.optJSONObject("byFIXDiscountCouponInfo");
        byFIXCouponAmount = byRequest.optString("byFIXCouponAmount", "");

        // 서브몰 정보
        byFIXSubMallBizNum = byRequest.optString("byFIXSubMallBizNum");                  //사업자번호
        if(byFIXSubMallBizNum.length() == 0) byFIXSubMallBizNum =  SharedPrefManager.getInstance(this).GetString("StoreInfo", "submall_store_business_number", "");

        byFIXSubMallBizName = byRequest.optString("byFIXSubMallBizName");                //상호
        if(byFIXSubMallBizName.length() == 0) byFIXSubMallBizName =  SharedPrefManager.getInstance(this).GetString("StoreInfo", "submall_store_name", "");

        byFIXSubMallOwnerName = byRequest.optString("byFIXSubMallOwnerName");            //대표자명
        if(byFIXSubMallOwnerName.length() == 0) byFIXSubMallOwnerName =  SharedPrefManager.getInstance(this).GetString("StoreInfo", "submall_store_boss_name", "");

        byFIXSubMallBizTel = byRequest.optString("byFIXSubMallBizTel");                  //전화번호
        if(byFIXSubMallBizTel.length() == 0) byFIXSubMallBizTel =  SharedPrefManager.getInstance(this).GetString("StoreInfo", "submall_store_tel_number", "");

        byFIXSubMallBizAddr = byRequest.optString("byFIXSubMallBizAddr");                //주소
        if(byFIXSubMallBizAddr.length() == 0) byFIXSubMallBizAddr =  SharedPrefManager.getInstance(this).GetString("StoreInfo", "submall_store_address", "");

        byFIXSubMallDetailAddr = byRequest.optString("byFIXSubMallDetailAddr");           //상세주소
        if(byFIXSubMallDetailAddr.length() == 0) byFIXSubMallDetailAddr =  SharedPrefManager.getInstance(this).GetString("StoreInfo", "submall_detail_store_address", "");

        byFIXIdNo = byRequest.optString("byFIXIdNo");                       // 마스킹된개인식별번호

        // env
        String PRINTER_TYPE = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "printer_type", "");
        // Read alongside the reader type because the C1IT check below changes both the print mode
        // and the formatter function.
        String READER_TYPE = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_type", "");

        PrinterType printerType = PrinterType.getByCode(PRINTER_TYPE);
        ReaderType readerType = ReaderType.getByCode(READER_TYPE);

        // convert
        if(byFIXBizNum.length() > 5) byFIXBizNum = byFIXBizNum.substring(0, 3) + "-" + byFIXBizNum.substring(3, 5) + "-" + byFIXBizNum.substring(5);
        // The business number was just split 3-2-rest (1234567890 → 123-45-67890). Here the
        // non-taxable amount is normalised through a Long, e.g. "0500" → "500". Total = amount +
        // tax + service, and the result sum removes tax, service and non-taxable again: amount
        // 10000, tax 1000, service 0, non-tax 2000 give total 11000 and result 8000. If a total
        // operand fails to parse, total falls back to the raw amount.
        String strBySuppSum = String.valueOf(Long.parseLong(byFIXNOtaxAmt));
        String strByTotalSum = null;
        try {
            strByTotalSum = String.valueOf((Long.parseLong(byFIXAmountNum) + Long.parseLong(byFIXTaxNum) + Long.parseLong(byFIXServiceAmt)));
        } catch(Exception ex) {
            strByTotalSum = byFIXAmountNum;
        }
        String strByResultSum = String.valueOf((Long.parseLong(strByTotalSum) - Long.parseLong(byFIXTaxNum) - Long.parseLong(byFIXServiceAmt) - Long.parseLong(strBySuppSum)));

        final KovanReceiptBuilder mKovanReceiptBuilder = new KovanReceiptBuilder();

        // Decides below whether nonzero amounts get a leading minus; only the cancel codes set it.
        boolean isCancel = false;
        // An empty transaction code leaves the auth type unset. S0/S1 are card approval and
        // cancel, 41/42 cash approval and cancel, BA/BC/BM/Q0 and BB/BD/Q1 simple-pay approval and
        // cancel, M0/M1 donation card approval and cancel, and any other code maps to NONE.
        if(byFIXTran.length() > 0) {
            switch(byFIXTran) {
                case "S0":
                    mKovanReceiptBuilder.setAuthType(AUTH_TYPE.AUTH_CREDIT_SWIP);
                    isCancel = false;
                    break;
                case "S1":
                    mKovanReceiptBuilder.setAuthType(AUTH_TYPE.CANCEL_CREDIT_SWIP);
                    isCancel = true;
                    break;
                case "41":
                    // For cash, the install field carries a receipt purpose code; "03" on approval
                    // and "13" on cancel choose the *_PRINT cash types.
                    if(byFIXInstall.equals("03") == true)  mKovanReceiptBuilder.setAuthType(AUTH_TYPE.AUTH_CASH_PRINT);
                    else  mKovanReceiptBuilder.setAuthType(AUTH_TYPE.AUTH_CASH);
                    isCancel = false;
                    break;
                case "42":
                    if(byFIXInstall.equals("13") == true)  mKovanReceiptBuilder.setAuthType(AUTH_TYPE.CANCEL_CASH_PRINT);
                    else  mKovanReceiptBuilder.setAuthType(AUTH_TYPE.CANCEL_CASH);
                    isCancel = true;
                    break;
                case "BA":
                case "BC":
                case "BM":
                case "Q0":
                    mKovanReceiptBuilder.setAuthType(AUTH_TYPE.AUTH_SIMPLEPAY);
                    isCancel = false;
                    break;
                case "BB":
                case "BD":
                case "Q1":
                    mKovanReceiptBuilder.setAuthType(AUTH_TYPE.CANCEL_SIMPLEPAY);
                    isCancel = true;
                    break;
                case "M0":
                    mKovanReceiptBuilder.setAuthType(AUTH_TYPE.AUTH_DONATION_CREDIT);
                    isCancel = false;
                    break;
                case "M1":
                    mKovanReceiptBuilder.setAuthType(AUTH_TYPE.CANCEL_DONATION_CREDIT);
                    isCancel = true;
                    break;
                default:
                    mKovanReceiptBuilder.setAuthType(AUTH_TYPE.NONE);
                    isCancel = false;
                    break;
            }
        }
        if(byFIXCardBinNum.length() > 0) mKovanReceiptBuilder.setCardNo(byFIXCardBinNum);
        // For cash (41/42) the code's last digit picks the text: x0 income deduction (개인소득공제), x1
        // business expense proof (사업자지출증빙), x2 self-issued (자진발급), else "". For other transactions
        // "00" is lump sum (일시불) and any other is parsed as months, e.g. "03" → "3개월", so a
        // non-numeric value throws here.
        if(byFIXInstall.length() > 0) mKovanReceiptBuilder.setInstall((byFIXTran.equals("41") || byFIXTran.equals("42")) ?
                (byFIXInstall.equals("00") || byFIXInstall.equals("10") || byFIXInstall.equals("20") || byFIXInstall.equals("30")) ? "개인소득공제" :
                        byFIXInstall.equals("01") || byFIXInstall.equals("11") || byFIXInstall.equals("21") || byFIXInstall.equals("31") ? "사업자지출증빙" :
                                byFIXInstall.equals("02") || byFIXInstall.equals("12") || byFIXInstall.equals("22") || byFIXInstall.equals("32") ? "자진발급" : "" : byFIXInstall.equals("00") ? "일시불" : (Integer.parseInt(byFIXInstall)+"개월"));
        // Minus is added only on a cancel with a nonzero value: a cancelled result of 10000 prints
        // "-" plus the formatted 10000 plus "원", while 0 prints without a sign.
        mKovanReceiptBuilder.setAmount((isCancel&&!strByResultSum.equals("0") ? "-" : "")+UtilManager.ConvertCurrencyFormat(strByResultSum)+"원");
        mKovanReceiptBuilder.setTax((isCancel&&!byFIXTaxNum.equals("0") ? "-" : "")+UtilManager.ConvertCurrencyFormat(byFIXTaxNum)+"원");

        String str_auth_datetime = "";
        if(byFIXSevDate.length() > 0) {
            // Dates of six or more characters are split 2.2.2 with dots and a trailing space;
            // shorter ones are used as given. Times split the same way with colons, e.g. "134502"
            // → "13:45:02".
            if(byFIXSevDate.length() > 5) str_auth_datetime += byFIXSevDate.substring(0, 2)+"."+byFIXSevDate.substring(2, 4)+"."+byFIXSevDate.substring(4, 6)+" "; else str_auth_datetime += byFIXSevDate+" ";
        }
        if(byFIXSevTime.length() > 0) {
            if(byFIXSevTime.length() > 5) str_auth_datetime += byFIXSevTime.substring(0, 2)+":"+byFIXSevTime.substring(2, 4)+":"+byFIXSevTime.substring(4, 6); else str_auth_datetime += byFIXSevTime;
        }
        mKovanReceiptBuilder.setAuthDt(str_auth_datetime);

        if(byFIXAuthno.length() > 0) mKovanReceiptBuilder.setAuthNo(byFIXAuthno);
        if(byFIXCreditMbrCode.length() > 0) mKovanReceiptBuilder.setStoreNo(byFIXCreditMbrCode);
        if(byFIXIssuerName.length() > 0) mKovanReceiptBuilder.setIssuer(byFIXIssuerName);
        if(byFIXPurchaseName.length() > 0) mKovanReceiptBuilder.setPurchase(byFIXPurchaseName);
        if(byFIXServerMsg1.length() > 0) mKovanReceiptBuilder.setPrintMsg1(byFIXServerMsg1);
        // The signature is passed as the Base64 text from the request; it also sends the print
        // down the builder-based ReceiptPrint path further below.
        if(bySignDataEncodingBase64.length() > 0) mKovanReceiptBuilder.setSignData(bySignDataEncodingBase64);
        if(byFIXServerMsg1.length() > 0) mKovanReceiptBuilder.setPrintMsg1(byFIXServerMsg1);
        if(byFIXServerMsg1.length() > 0) mKovanReceiptBuilder.setPrintMsg1(byFIXServerMsg1);
        // The first three TID characters are masked, e.g. "1234567890" → "***4567890"; a TID of
        // three characters or fewer prints unmasked. Only the local path masks, since the
        // forwarding path returned earlier.
        if(byFIXTID.length() > 3) {byFIXTID = "***" + byFIXTID.substring(3);}
        mKovanReceiptBuilder.setTid(byFIXTID).setBizNo(byFIXBizNum).setBizName(byFIXBizName).setOwnerName(byFIXOwnerName).setBizTel(byFIXBizTel).setBizAddr(byFIXBizAddr);
        if(byFIXReceiptNum.length() > 0) mKovanReceiptBuilder.setSerialNo(byFIXReceiptNum.trim());
        // The original-transaction date uses the same 2.2.2 dotted split as the approval date,
        // without the trailing space.
        if(byFIXOrgDate.length() > 0) {if(byFIXOrgDate.length() > 5) byFIXOrgDate = byFIXOrgDate.substring(0, 2)+"."+byFIXOrgDate.substring(2, 4)+"."+byFIXOrgDate.substring(4, 6); mKovanReceiptBuilder.setOrgDt(byFIXOrgDate);}
        mKovanReceiptBuilder.setsFee((isCancel&&!byFIXServiceAmt.equals("0") ? "-" : "")+UtilManager.ConvertCurrencyFormat(byFIXServiceAmt)+"원");
        mKovanReceiptBuilder.setFee((isCancel&&!strBySuppSum.equals("0") ? "-" : "")+UtilManager.ConvertCurrencyFormat(strBySuppSum)+"원");
        // Total and payment start equal; the point and coupon blocks below may raise the printed
        // total, while the payment amount stays this value.
        mKovanReceiptBuilder.setTotalAmount((isCancel&&!strByTotalSum.equals("0") ? "-" : "")+UtilManager.ConvertCurrencyFormat(strByTotalSum)+"원");
        mKovanReceiptBuilder.setPaymentAmount((isCancel&&!strByTotalSum.equals("0") ? "-" : "")+UtilManager.ConvertCurrencyFormat(strByTotalSum)+"원");
        if(byFIXServerMsg2.length() > 0) mKovanReceiptBuilder.setPrintMsg2(byFIXServerMsg2);
        if(byFIXServerMsg3.length() > 0) mKovanReceiptBuilder.setPrintMsg3(byFIXServerMsg3);
        // The count is passed even when empty, and the list may be null when the count is "00" or
        // no array was sent.
        mKovanReceiptBuilder.setMenuListCount(byFIXMenuListCount);
        mKovanReceiptBuilder.setMenuList(byFIXMenuList);

        if(!byFIXExchangeRateInfo.isEmpty()) mKovanReceiptBuilder.setExchangeRateInfo(byFIXExchangeRateInfo);
        if(!byFIXExchangeRateDate.isEmpty()) mKovanReceiptBuilder.setExchangeRateDate(byFIXExchangeRateDate);
        if(!byFIXForeignAmount.isEmpty()) mKovanReceiptBuilder.setForeignAmount(byFIXForeignAmount);
        // 할인금액
        if(!byFIXSubtractPoint.isEmpty()) mKovanReceiptBuilder.setSubtractPoint(byFIXSubtractPoint);

        if(byFIXPointInfo != null) {
            // Only the issuer code "SEUM" maps to a printed name (세움); any other code prints an
            // empty issuer.
            mKovanReceiptBuilder.setPointIssuer("SEUM".equals(byFIXPointInfo.optString("byFIXPointIssuer")) ? "세움" : "");
            String byFIXPointUseAmount = byFIXPointInfo.optString("byFIXPointUseAmount");
            // For USE and CANCEL_USE the used points are added to the shown total: total 11000
            // with 1000 points used shows 12000 while payment stays 11000. Integer.parseInt here
            // throws if the use amount is empty or non-numeric.
            if(byFIXPointInfo.optString("byFIXPointType").equals("USE") || byFIXPointInfo.optString("byFIXPointType").equals("CANCEL_USE")) {
                strByTotalSum = String.valueOf((Integer.parseInt(strByTotalSum) + Integer.parseInt(byFIXPointUseAmount)));
                mKovanReceiptBuilder.setTotalAmount((isCancel&&!strByTotalSum.equals("0") ? "-" : "")+UtilManager.ConvertCurrencyFormat(strByTotalSum)+"원");
            }

            mKovanReceiptBuilder.setPointType(byFIXPointInfo.optString("byFIXPointType"));
            // The member identifier is masked by UtilManager.maskText before it reaches the
            // receipt.
            mKovanReceiptBuilder.setPointMemberInfo(UtilManager.maskText(byFIXPointInfo.optString("byFIXPointMemberInfo")));
            mKovanReceiptBuilder.setPointUseAmount(UtilManager.ConvertCurrencyFormat(byFIXPointInfo.optString("byFIXPointUseAmount")));
            mKovanReceiptBuilder.setPointSaveAmount(UtilManager.formatWithComma(byFIXPointInfo.optString("byFIXPointSaveAmount")));
            mKovanReceiptBuilder.setPointBalance(UtilManager.formatWithComma(byFIXPointInfo.optString("byFIXPointBalance")));
        }

        if(byFIXDiscountCouponInfo != null) {
            // Cutting defaults to "1" when absent; only an AMOUNT discount value is
            // currency-formatted, so other types keep the raw value from the request.
            String byFIXCouponCutting = byFIXDiscountCouponInfo.optString("byFIXCouponCutting", "1");
            String byFIXStandardAmount = byFIXDiscountCouponInfo.optString("byFIXStandardAmount");
            String byFIXDiscountValue = byFIXDiscountCouponInfo.optString("byFIXDiscountValue");
            String byFIXDiscountType = byFIXDiscountCouponInfo.optString("byFIXDiscountType");
            String formattedDiscountValue = byFIXDiscountType.equals("AMOUNT") ? UtilManager.ConvertCurrencyFormat(byFIXDiscountValue) : byFIXDiscountValue;
            mKovanReceiptBuilder.setCouponCutting(byFIXCouponCutting);
            mKovanReceiptBuilder.setCouponStandardAmount(UtilManager.ConvertCurrencyFormat(byFIXStandardAmount));
            mKovanReceiptBuilder.setCouponDiscountType(byFIXDiscountType);
            mKovanReceiptBuilder.setCouponDiscountValue(formattedDiscountValue);
            mKovanReceiptBuilder.setCouponStartDate(byFIXDiscountCouponInfo.optString("byFIXCouponStartDate"));
            mKovanReceiptBuilder.setCouponEndDate(byFIXDiscountCouponInfo.optString("byFIXCouponEndDate"));
            mKovanReceiptBuilder.setShopId(byFIXDiscountCouponInfo.optString("byFIXShopId"));
        }

        // The coupon amount is added after any points, so 12000 plus a 500 coupon shows 12500. The
        // coupon line's minus sign follows the total being nonzero rather than the coupon amount.
        if(!byFIXCouponAmount.isEmpty()) {
            mKovanReceiptBuilder.setCouponAmount((isCancel&&!strByTotalSum.equals("0") ? "-" : "")+UtilManager.ConvertCurrencyFormat(byFIXCouponAmount)+"원");
            strByTotalSum = String.valueOf((Integer.parseInt(strByTotalSum) + Integer.parseInt(byFIXCouponAmount)));
            mKovanReceiptBuilder.setTotalAmount((isCancel&&!strByTotalSum.equals("0") ? "-" : "")+UtilManager.ConvertCurrencyFormat(strByTotalSum)+"원");
        }

        // 서브몰 정보
        if(!byFIXSubMallBizNum.isEmpty()) mKovanReceiptBuilder.setSubMallBizNo(byFIXSubMallBizNum.substring(0, 3) + "-" + byFIXSubMallBizNum.substring(3, 5) + "-" + byFIXSubMallBizNum.substring(5));
        // The sub-mall business number above uses the same 3-2-rest split as the main one and
        // needs at least five characters once non-empty; the other sub-mall fields are printed
        // only when non-empty.
        if(!byFIXSubMallBizName.isEmpty()) mKovanReceiptBuilder.setSubMallBizName(byFIXSubMallBizName);
        if(!byFIXSubMallOwnerName.isEmpty()) mKovanReceiptBuilder.setSubMallOwnerName(byFIXSubMallOwnerName);
        if(!byFIXSubMallBizTel.isEmpty()) mKovanReceiptBuilder.setSubMallBizTel(byFIXSubMallBizTel);
        if(!byFIXSubMallBizAddr.isEmpty()) mKovanReceiptBuilder.setSubMallBizAddr(byFIXSubMallBizAddr);
        if(!byFIXSubMallDetailAddr.isEmpty()) mKovanReceiptBuilder.setSubMallBizDetailAddr(byFIXSubMallDetailAddr);
        //idNo
        if(!byFIXIdNo.isEmpty()) {
            // Characters 3 to 6 are hidden and the rest kept, e.g. "1234567890123" →
            // "123-****-890123"; the value needs at least seven characters.
            mKovanReceiptBuilder.setIdNo(byFIXIdNo.substring(0, 3)+ "-****-"+byFIXIdNo.substring(7));
        }


        // 프린터 설정값 분기처리
        if(printerType.equals(PrinterType.INNER_READER)) { // 내장리더기 인쇄
            // Creates the reader driver, then connects with the stored serial name and number;
            // deviceManager must be non-null here, so the reader settings must match a branch in
            // initReaderDevice.
            initReaderDevice();
            String serialName = SharedPrefManager.getInstance(VposReceiptActivity.this).GetString("ConfigInfo", "reader_serial_name", "");
            String serialNumber = SharedPrefManager.getInstance(VposReceiptActivity.this).GetString("ConfigInfo", "reader_serial_number", "");
            if(deviceManager.ConnectDevice(serialName, serialNumber) == true) {

                // Counts the copies to print, one for each flag equal to "1"; the defaults give 2
                // (customer and store).
                int userType = (receipt_customer_yn.equals("1") ? 1 : 0)+(receipt_store_yn.equals("1") ? 1 : 0)+(receipt_card_yn.equals("1") ? 1 : 0);
                // A signature or more than one copy hands the builder and flags to the driver's
                // own ReceiptPrint. Only a single copy (or none) without a signature is rendered
                // here into bytes, e.g. customer-only with no signature.
                if(bySignDataEncodingBase64.length() > 0 || userType > 1) {
                    deviceManager.ReceiptPrint(mKovanReceiptBuilder.build(), receipt_customer_yn.equals("1"), receipt_store_yn.equals("1"), receipt_card_yn.equals("1"));
                } else {
                    byte[] customerReceipt = null;
                    byte[] storeReceipt = null;
                    byte[] cardReceipt = null;
                    // The mode value passed to the formatter depends on the reader: C1IT uses a
                    // different mode and its own formatter function.
                    final int usePrintMode = readerType.equals(ReaderType.C1IT) ? 0x30 : 0x2A;
                    if(readerType.equals(ReaderType.C1IT)) {
                        // The user type is set before each build so each copy carries its own
                        // recipient; copies whose flag is not "1" stay null, and the merge order
                        // is customer, store, card.
                        if(receipt_customer_yn.equals("1")) {mKovanReceiptBuilder.setUserType(USER_TYPE.CUSTOMER); customerReceipt = PrintReceiptByC1it(usePrintMode, mKovanReceiptBuilder.build());}
                        if(receipt_store_yn.equals("1")) {mKovanReceiptBuilder.setUserType(USER_TYPE.STORE); storeReceipt = PrintReceiptByC1it(usePrintMode, mKovanReceiptBuilder.build());}
                        if(receipt_card_yn.equals("1")) {mKovanReceiptBuilder.setUserType(USER_TYPE.CARD); cardReceipt = PrintReceiptByC1it(usePrintMode, mKovanReceiptBuilder.build());}
                    } else {
                        if(receipt_customer_yn.equals("1")) {mKovanReceiptBuilder.setUserType(USER_TYPE.CUSTOMER); customerReceipt = PrintReceipt(usePrintMode, mKovanReceiptBuilder.build());}
                        if(receipt_store_yn.equals("1")) {mKovanReceiptBuilder.setUserType(USER_TYPE.STORE); storeReceipt = PrintReceipt(usePrintMode, mKovanReceiptBuilder.build());}
                        if(receipt_card_yn.equals("1")) {mKovanReceiptBuilder.setUserType(USER_TYPE.CARD); cardReceipt = PrintReceipt(usePrintMode, mKovanReceiptBuilder.build());}
                    }
                    byte[] bytesData = UtilManager.MergeArrays(customerReceipt, storeReceipt, cardReceipt);
                    // Completion comes asynchronously through the reader listener's OnReadData or
                    // OnError.
                    deviceManager.ReceiptPrint(bytesData);
                }
            } else {
                if(requestProcessDialog != null) {
                    requestProcessDialog.dismiss();
                    requestProcessDialog = null;
                }

                // A failed connection ends at once with code 4004; no listener result follows
                // because nothing was sent.
                returnResult("4004", "리더기 연결 실패");
                return;
            }

        } else if(PRINTER_TYPE.equals("3")) { // 캣터미널 인쇄
            // CAT terminal print, used when the printer_type code is "3": each flagged copy is
            // rendered with a fixed mode, merged in customer, store, card order and sent by
            // printCat, and OnPrintResult later finishes the request. A signature does not change
            // this path.
            initCatDevice();
            byte[] customerReceipt = null;
            byte[] storeReceipt = null;
            byte[] cardReceipt = null;
            final int usePrintMode = 0x30;
            if(receipt_customer_yn.equals("1")) {mKovanReceiptBuilder.setUserType(USER_TYPE.CUSTOMER); customerReceipt = PrintReceipt(usePrintMode, mKovanReceiptBuilder.build());}
            if(receipt_store_yn.equals("1")) {mKovanReceiptBuilder.setUserType(USER_TYPE.STORE); storeReceipt = PrintReceipt(usePrintMode, mKovanReceiptBuilder.build());}
            if(receipt_card_yn.equals("1")) {mKovanReceiptBuilder.setUserType(USER_TYPE.CARD); cardReceipt = PrintReceipt(usePrintMode, mKovanReceiptBuilder.build());}
            byte[] bytesData = UtilManager.MergeArrays(customerReceipt, storeReceipt, cardReceipt);
            catTerminalManager.printCat(bytesData);
        } else {
            if(requestProcessDialog != null) {
                requestProcessDialog.dismiss();
                requestProcessDialog = null;
            }

            // Any other printer type ends here with code 4009 and the message that Bluetooth
            // reader receipts are not supported.
            returnResult("4009", "블루투스 리더기 영수증 미지원");
            return;
        }
    }


    /**
     * Kitchen tickets are never printed locally: index "99" is rejected with 4009, and any other
     * index forwards the request string to the external app exactly as received, without the store
     * details the bill path adds.
     */
    private void receiptOutSideFIXKichenPrinter() {
        String byRequestJsonString = "";        // 프린트 요청 데이터 (JSON)
        JSONObject byRequest = null;        // 프린트 요청 데이터 (JSON)

        Intent receivedIntent = getIntent();
        if (receivedIntent != null) {
            byRequestJsonString = receivedIntent.getStringExtra("byRequest");
            if(byRequestJsonString == null) {
                byRequestJsonString = "";
            }
        }

        try {
            byRequest = new JSONObject(byRequestJsonString);

        } catch (Exception e) {
            byRequest = null;
        }

        if(byRequest==null || byRequest.has("byDeviceIndex")==false) {

            returnResult("9999", "요청데이터 오류");
            return;
        }


        String byDeviceIndex = "";           // 장치구분 번호
        byDeviceIndex = byRequest.optString("byDeviceIndex");

        if(byDeviceIndex.equals("99") == true) {
            if(requestProcessDialog != null) {
                requestProcessDialog.dismiss();
                requestProcessDialog = null;
            }

            returnResult("4009", "장치 구분 번호 오류");
            return;
        } else { // 외부 출력 앱으로 전달
            if(requestProcessDialog != null) {
                requestProcessDialog.dismiss();
                requestProcessDialog = null;
            }

            try {
                Intent externalIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("devicecontrol_app://deviceprintactivity"));
                externalIntent.putExtra("byActive", "OutSideFIXKichenPrinter");
                // The original request text is forwarded, not the parsed JSONObject, so its
                // content reaches the external app unchanged.
                externalIntent.putExtra("byRequest", byRequestJsonString);
                callLauncher.launch(externalIntent);
                return;

            } catch (Exception ex) {
                returnResult("9999", "영수증출력 실패");
                return;
            }
        }
    }


    /**
     * Same flow as the kitchen printer under the OutSideFIXAccountPrinter name: "99" is rejected
     * with 4009, and any other index forwards the raw request, with the answer coming back through
     * callLauncher.
     */
    private void receiptOutSideFIXAccountPrinter() {
        String byRequestJsonString = "";        // 프린트 요청 데이터 (JSON)
        JSONObject byRequest = null;        // 프린트 요청 데이터 (JSON)

        Intent receivedIntent = getIntent();
        if (receivedIntent != null) {
            byRequestJsonString = receivedIntent.getStringExtra("byRequest");
            if(byRequestJsonString == null) {
                byRequestJsonString = "";
            }
        }

        try {
            byRequest = new JSONObject(byRequestJsonString);

        } catch (Exception e) {
            byRequest = null;
        }

        if(byRequest==null || byRequest.has("byDeviceIndex")==false) {

            returnResult("9999", "요청데이터 오류");
            return;
        }


        String byDeviceIndex = "";           // 장치구분 번호
        byDeviceIndex = byRequest.optString("byDeviceIndex");

        if(byDeviceIndex.equals("99") == true) {
            if(requestProcessDialog != null) {
                requestProcessDialog.dismiss();
                requestProcessDialog = null;
            }

            returnResult("4009", "장치 구분 번호 오류");
            return;
        } else { // 외부 출력 앱으로 전달
            if(requestProcessDialog != null) {
                requestProcessDialog.dismiss();
                requestProcessDialog = null;
            }

            try {
                Intent externalIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("devicecontrol_app://deviceprintactivity"));
                externalIntent.putExtra("byActive", "OutSideFIXAccountPrinter");
                externalIntent.putExtra("byRequest", byRequestJsonString);
                callLauncher.launch(externalIntent);
                return;
            } catch (Exception ex) {
                returnResult("9999", "영수증출력 실패");
                return;
            }
        }
    }







    /**
     * Prints a receipt the caller has already rendered. The request must contain both
     * byDeviceIndex and byBill. For "99", byBill is Base64 decoded and the bytes go to the reader
     * or CAT terminal unchanged; any other index forwards the raw request to the external app.
     */
    private void receiptOutSideBillPrinter() {
        String byRequestJsonString = "";        // 프린트 요청 데이터 (JSON)
        JSONObject byRequest = null;        // 프린트 요청 데이터 (JSON)

        Intent receivedIntent = getIntent();
        if (receivedIntent != null) {
            byRequestJsonString = receivedIntent.getStringExtra("byRequest");
            if(byRequestJsonString == null) {
                byRequestJsonString = "";
            }
        }

        try {
            byRequest = new JSONObject(byRequestJsonString);

        } catch (Exception e) {
            byRequest = null;
        }

        if(byRequest==null || byRequest.has("byDeviceIndex")==false || byRequest.has("byBill")==false) {

            returnResult("9999", "요청데이터 오류");
            return;
        }




        String byDeviceIndex = "";
        byDeviceIndex = byRequest.optString("byDeviceIndex");


        // Local printing picks the device the same way as the structured bill path: inner reader,
        // then printer_type code "3" for the CAT terminal, else 4009.
        if(byDeviceIndex.equals("99") == true) { // In device printer
            String PRINTER_TYPE = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "printer_type", "");
            PrinterType printerType = PrinterType.getByCode(PRINTER_TYPE);
            if(printerType.equals(PrinterType.INNER_READER)) {
                initReaderDevice();
                String serialName = SharedPrefManager.getInstance(VposReceiptActivity.this).GetString("ConfigInfo", "reader_serial_name", "");
                String serialNumber = SharedPrefManager.getInstance(VposReceiptActivity.this).GetString("ConfigInfo", "reader_serial_number", "");
                if(deviceManager.ConnectDevice(serialName, serialNumber) == true) {
                    // NO_WRAP matches Base64 text without line breaks; the decoded bytes are sent
                    // as one print job, and OnReadData or OnError finishes the request.
                    byte[] bytesData1 = Base64.decode(byRequest.optString("byBill"), Base64.NO_WRAP);
                    deviceManager.ReceiptPrint(bytesData1);
                } else {
                    if(requestProcessDialog != null) {
                        requestProcessDialog.dismiss();
                        requestProcessDialog = null;
                    }

                    returnResult("4004", "리더기 연결 실패");
                    return;
                }
            } else if(PRINTER_TYPE.equals("3")) { // 캣터미널 인쇄
                // The decoded bill goes to the CAT terminal unchanged, and its OnPrintResult
                // callback reports the outcome.
                initCatDevice();
                byte[] bytesData1 = Base64.decode(byRequest.optString("byBill"), Base64.NO_WRAP);
                catTerminalManager.printCat(bytesData1);
            } else {
                if(requestProcessDialog != null) {
                    requestProcessDialog.dismiss();
                    requestProcessDialog = null;
                }

                returnResult("4009", "블루투스 리더기 영수증 미지원");
                return;
            }

        } else { // 외부 출력 앱으로 전달
            // Any other index hands the untouched request to the external app, whose answer
            // returns through callLauncher and returnResultByPass.
            if(requestProcessDialog != null) {
                requestProcessDialog.dismiss();
                requestProcessDialog = null;
            }

            try {
                Intent externalIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("devicecontrol_app://deviceprintactivity"));
                externalIntent.putExtra("byActive", "OutSideBillPrinter");
                externalIntent.putExtra("byRequest", byRequestJsonString);
                callLauncher.launch(externalIntent);
                return;
            } catch (Exception ex) {
                returnResult("9999", "영수증출력 실패");
                return;
            }
        }
    }




    @Override
    protected void onDestroy() {
        // Releases the reader, detaches its listener and drops the reference; catTerminalManager
        // is not touched here.
        if(deviceManager != null) {
            deviceManager.release();
            deviceManager.SetReaderRequestEventListener(null);
            deviceManager = null;
        }

        try {
            // System.gc() only asks the runtime to collect, and the empty catch keeps onDestroy
            // going to the super call.
            System.gc();
        } catch (Exception ex) {}
        super.onDestroy();
    }
}
