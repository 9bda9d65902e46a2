/*
 * Collects a cash-receipt type and an identification number, then sends the transaction to one of
 * two devices: a networked CAT terminal or a locally attached card reader, chosen by the stored
 * hardware type. onCreate wires the buttons, then initView builds the type options and reads the
 * request JSON from the launching intent. After that, initCatDevice or initReaderDevice registers
 * a listener. Pressing payment sends the typed number, and pressing the reader button sends empty
 * input so the device reads a card. Either way, the type-derived code and the input are written
 * into requestData and passed to the active device. Listener callbacks swap the progress dialogs
 * and finally return the result fields to the caller through setResult.
 */
package com.zallezo.appvpos.apptoapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallezo.appvpos.BaseActivity;
import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.AppLogManager;
import com.zallezo.appvpos.common.ApprovalResult;
import com.zallezo.appvpos.common.Constants.HardwareType;
import com.zallezo.appvpos.common.Constants.ReaderDetailType;
import com.zallezo.appvpos.common.Constants.ReaderType;
import com.zallezo.appvpos.common.Constants.SignPadType;
import com.zallezo.appvpos.common.LogcatManager;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.common.UtilManager;
import com.zallezo.appvpos.device.C1itReaderManager;
import com.zallezo.appvpos.device.CatTerminalManager;
import com.zallezo.appvpos.device.DeviceManager;
import com.zallezo.appvpos.device.ZoaReaderManager;
import com.zallezo.appvpos.device.paxreader.PaxReaderManager;
import com.zallezo.appvpos.device.usbreader.MultiPadReaderManager;
import com.zallezo.appvpos.device.usbreader.NormalReaderManager;
import com.zallezo.appvpos.dialog.ApprovalProcessDialog;
import com.zallezo.appvpos.dialog.CommonDialog;
import com.zallezo.appvpos.dialog.PaymentProcessDialog;
import com.zallezo.appvpos.dialog.PinpadDialog;
import com.zallezo.appvpos.listener.CatEventListener;
import com.zallezo.appvpos.listener.PinpadEventListener;
import com.zallezo.appvpos.listener.ReaderRequestEventListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VposAuthCashSaveActivity extends BaseActivity{

    /**
     * Hidden by initView when the incoming request already fixes the receipt type, so the user
     * cannot change it.
     */
    private LinearLayout cashSaveSelectLayout;
    private TextView cashSaveTypeTextView;
    private EditText cardNoEditText;
    private Button pinRequestButton;
    private Button readerButton;
    private Button paymentButton;

    /**
     * Request parsed from the launching intent's "requestData" extra. The approval methods add
     * keys to it in place before sending, and the dialogs read the amount and transaction code
     * from it.
     */
    private JSONObject requestData;

    /**
     * Current receipt type code, normally one of the "code" values in cashSaveTypeArray. It starts
     * at "00" and may be replaced by a value the request carries.
     */
    private String cashSaveType = "00";
    /**
     * List of {code, name} objects built by initView. The type chooser and getArraySelectedName
     * both read it.
     */
    private List<JSONObject> cashSaveTypeArray = new ArrayList<>();

    /**
     * Set only on the non-CAT path. It stays null when the stored reader type matches none of the
     * branches in initReaderDevice.
     */
    private DeviceManager deviceManager = null;
    private String signPadType = null;
    private SignPadType signpadTypeEnum;
    private String hardwareType;
    private HardwareType hardwareTypeEnum;
    /**
     * Set only when the hardware type is CAT. It is used for sending and for cancelling from the
     * card prompt.
     */
    private CatTerminalManager catTerminalManager = null;

    /**
     * At most one of each dialog is kept. Every place that creates a new one first dismisses and
     * clears the previous one, so stale dialogs are not left on screen.
     */
    private ApprovalProcessDialog approvalProcessDialog;
    private PaymentProcessDialog paymentProcessDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vpos_auth_cashsave_activity);
        AppLogManager.LogWrite(VposAuthCashSaveActivity.this, this.getClass().getSimpleName(), "VposAuthCashSaveActivity Start");

        // The hardware type must be known before initView runs, because initView picks the request
        // key by it. If nothing is stored, the default is "normal".
        this.hardwareType = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "hard_ware_type", "normal");
        this.hardwareTypeEnum = HardwareType.getByCode(this.hardwareType);

        this.cashSaveSelectLayout = findViewById(R.id.cashSaveSelectLayout);
        this.cashSaveTypeTextView = findViewById(R.id.cashSaveTypeTextView);
        this.cardNoEditText = findViewById(R.id.cardNoEditText);

        findViewById(R.id.backLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogManager.LogWrite(VposAuthCashSaveActivity.this, "VposAuthCashSaveActivity", "뒤로가기 버튼 누름");
                finish();
                overridePendingTransition(0, 0);
            }
        });

        // Builds the chooser from cashSaveTypeArray and pre-checks the entry whose code matches
        // cashSaveType. selectedIndex stays -1 when no code matches, so the dialog opens with
        // nothing checked.
        findViewById(R.id.cashSaveTypeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();

                int selectedIndex = -1;
                String[] itemNameList = new String[cashSaveTypeArray.size()];
                for (int i = 0; i < cashSaveTypeArray.size(); i++) {
                    JSONObject item = cashSaveTypeArray.get(i);
                    itemNameList[i] = item.optString("name");
                    if (cashSaveType.equals(item.optString("code"))) {
                        selectedIndex = i;
                    }
                }

                AlertDialog.Builder selectDialogBuilder = new AlertDialog.Builder(VposAuthCashSaveActivity.this);
                selectDialogBuilder
                        .setTitle("현금영수증 종류 선택")
                        .setNegativeButton(android.R.string.cancel, null)
                        .setSingleChoiceItems(itemNameList, selectedIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // The tap index maps straight into cashSaveTypeArray, because
                                // itemNameList was filled in the same order.
                                JSONObject selectedItem = cashSaveTypeArray.get(which);
                                cashSaveType = selectedItem.optString("code");
                                cashSaveTypeTextView.setText(getArraySelectedName(cashSaveTypeArray, cashSaveType, ""));
                                AppLogManager.LogWrite(VposAuthCashSaveActivity.this, "VposAuthCashSaveActivity", "현금 영수증 종류 선택 = " + getArraySelectedName(cashSaveTypeArray, cashSaveType, ""));

                                // Code "02" needs no card read, so a fixed number is filled in,
                                // the field is locked and the reader button is hidden. Choosing
                                // another code re-enables the field but keeps whatever text is
                                // there, including that fixed number.
                                if(cashSaveType.equals("02")) {
                                    cardNoEditText.setText("0100001234");
                                    cardNoEditText.setEnabled(false);
                                    readerButton.setVisibility(View.GONE);
                                }else {
                                    cardNoEditText.setEnabled(true);
                                    readerButton.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                AlertDialog d = selectDialogBuilder.create();
                d.show();
            }
        });

        this.pinRequestButton = findViewById(R.id.pinRequestButton);
        this.pinRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogManager.LogWrite(VposAuthCashSaveActivity.this, "VposAuthCashSaveActivity", "PIN 요청");
                LogcatManager.ShowLogcat(Log.DEBUG, "OnClick PINPAD");
                hideKeyboard();

                String pinpadMode = "";
                // signpadTypeEnum is assigned in initView, which runs before any click can arrive.
                // A multipad gets pinpad mode "reader"; any other pad gets an empty mode.
                if(signpadTypeEnum.equals(SignPadType.MULTPAD)){
                    pinpadMode = "reader";
                }

                PinpadEventListener pinpadEventListener = new PinpadEventListener() {
                    @Override
                    public void OnResultCancle() {

                    }
                    @Override
                    public void OnResultComplate(boolean isCompleted, String pin_result, int pinLength) {
                        // A completed entry lands in the identification field. When pin_auto_yn is
                        // "1", payment is triggered at once, with the same checks as a manual
                        // press.
                        if (isCompleted == true) {
                            cardNoEditText.setText(pin_result);
                            String autoClick = SharedPrefManager.getInstance(getApplicationContext()).GetString("ConfigInfo", "pin_auto_yn", "0");
                            if (autoClick.equals("1")) {
                                paymentButton.performClick();
                            }
                        }else{
                            // An incomplete entry drops the reader connection if one exists. The
                            // field is left unchanged.
                            if (deviceManager != null) {
                                deviceManager.DisconnectDevice();
                            }
                        }
                    }
                    @Override
                    public void OnError(String code, String message) {
                        if (deviceManager != null) {
                            deviceManager.DisconnectDevice();
                        }
                        new CommonDialog(VposAuthCashSaveActivity.this, message, "error", "확인", null).show();
                    }

                    @Override
                    public void OnResultPinLive(String value) {
                    }
                };

                PinpadDialog pinpadDialog = new PinpadDialog(VposAuthCashSaveActivity.this, pinpadMode, "A3", "", pinpadEventListener);
                pinpadDialog.show();
            }
        });

        this.readerButton = findViewById(R.id.readerButton);
        this.readerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogManager.LogWrite(VposAuthCashSaveActivity.this, "VposAuthCashSaveActivity", "현금 영수증 리더기 읽기");
                hideKeyboard();

                // Empty input tells the device to read the card itself. paymentApprovalProcess
                // uses that emptiness to show the card prompt instead of the preparing message.
                if (hardwareTypeEnum.equals(HardwareType.CAT)) {
                    catPaymentApprovalProcess("");
                }else{
                    paymentApprovalProcess("");
                }
            }
        });

        this.paymentButton = findViewById(R.id.paymentButton);
        this.paymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogManager.LogWrite(VposAuthCashSaveActivity.this, "VposAuthCashSaveActivity", "현금 영수증 결제");
                hideKeyboard();

                // paymentProcess validates the field before anything is sent.
                paymentProcess();
            }
        });

        // This must run after the reader and PIN buttons are looked up, because initView sets
        // their visibility. Device setup follows, because the reader path needs signpadTypeEnum
        // and requestData to be ready.
        initView();

        if(hardwareTypeEnum.equals(HardwareType.CAT)){
            initCatDevice();
        }else{
            initReaderDevice();
        }

        // On a multipad with pin_auto_yn "1", the PIN dialog opens as soon as the screen is built.
        // By this point the listeners and devices are already set up.
        String autoClick = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "pin_auto_yn", "0");
        if(SignPadType.MULTPAD.equals(signpadTypeEnum) && autoClick.equals("1")) {
            pinRequestButton.performClick();
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    private void initView(){
        // Clearing first means a repeated call does not duplicate the three options.
        cashSaveTypeArray.clear();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", "00");
            jsonObject.put("name", "개인소득공제");
            cashSaveTypeArray.add(jsonObject);
            jsonObject = new JSONObject();
            jsonObject.put("code", "01");
            jsonObject.put("name", "사업자 지출증빙");
            cashSaveTypeArray.add(jsonObject);
            jsonObject = new JSONObject();
            jsonObject.put("code", "02");
            jsonObject.put("name", "자진발급");
            cashSaveTypeArray.add(jsonObject);
        }catch(Exception e){
        }

        String defaultCashSaveType = "00";
        cashSaveType = defaultCashSaveType;

        // The caller passes the request as a JSON string extra. If parsing throws, the exception
        // is ignored and requestData keeps its previous value.
        String requestDataStr = getIntent().getStringExtra("requestData");
        try {
            requestData = new JSONObject(requestDataStr);
        } catch (Exception e) {

        }

        // The request may fix the receipt type ahead of time, under "Halbu" for CAT and
        // "installPeriod" for the reader. Any non-empty value replaces the default and hides the
        // chooser. For example, installPeriod "01" makes cashSaveType "01" and shows the second
        // entry's name. A value that is not in the list leaves the label empty.
        String installPeriod = "";
        if (hardwareTypeEnum.equals(HardwareType.CAT)) {
            installPeriod = requestData.optString("Halbu");
        }else{
            installPeriod = requestData.optString("installPeriod");
        }


        if(installPeriod != null && installPeriod.length() != 0){
            cashSaveType = installPeriod;
            cashSaveSelectLayout.setVisibility(View.GONE);
        }

        cashSaveTypeTextView.setText(getArraySelectedName(cashSaveTypeArray, cashSaveType, ""));

        // Matches the chooser's handling of "02". The other branch only shows the reader button;
        // the field keeps the enabled state it has from the layout.
        if(cashSaveType.equals("02")) {
            cardNoEditText.setText("0100001234");
            cardNoEditText.setEnabled(false);
            readerButton.setVisibility(View.GONE);
        }else {
            readerButton.setVisibility(View.VISIBLE);
        }

        // The PIN button is shown only for a multipad sign pad. Any other stored value, including
        // the empty default, hides it.
        this.signPadType = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "sign_pad_type", "");
        this.signpadTypeEnum = SignPadType.getByCode(this.signPadType);
        if(SignPadType.MULTPAD.equals(signpadTypeEnum)) {
            pinRequestButton.setVisibility(View.VISIBLE);
        }else{
            pinRequestButton.setVisibility(View.GONE);
        }
    }

    // 데이터 중에 특정 코드의 값을 얻는 method
    private String getArraySelectedName(List<JSONObject> dataArray, String selectedCode, String defaultName) {
        // Linear scan where the first matching code wins. If the list is empty or nothing matches,
        // the caller's defaultName comes back unchanged. For example, "02" returns the third
        // entry's name, and "05" returns "".
        for (int i = 0; i < dataArray.size(); i++) {
            JSONObject item = dataArray.get(i);
            if (item.optString("code").equals(selectedCode)) {
                defaultName = item.optString("name");
                break;
            }
        }

        return defaultName;
    }

    @Override
    public void onBackPressed() {
        // No result is set here, so the caller receives RESULT_CANCELED, the Android default for
        // an activity that finishes without setResult.
        finish();
        overridePendingTransition(0, 0);
    }

    private void hideKeyboard() {
        // The edit text's window token identifies this activity's window, so the keyboard is
        // hidden whichever view in it has focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(cardNoEditText.getWindowToken(), 0);
    }


    private void initCatDevice() {
        String catIpStr = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "cat_ip", "");
        // The stored port must be a decimal integer. An empty or non-numeric value makes parseInt
        // throw NumberFormatException while onCreate is still running.
        int catPort = Integer.parseInt(SharedPrefManager.getInstance(this).GetString("ConfigInfo", "cat_port", ""));

        catTerminalManager = new CatTerminalManager(this, catIpStr, catPort);
        catTerminalManager.setCatRequestEventListener(new CatEventListener() {
            @Override
            public void OnApprovalResult(JSONObject requestData, String result, String cardBinNum, String creditMbrCode, String respServerTime, String amountNum, String taxNum,
                                         String approvalNo, String issuerCode, String issuerName, String purchaseCode, String purchaseName,
                                         String serverMsg, String printMsg, String vanUniqueTranNum, String gaPoint, String balPoint, String nuPoint, String receiptNo, String dccFlag, String wcc) {
                // The requestData parameter here shadows the field and is the object that goes
                // back to the caller.
                if (approvalProcessDialog != null) {
                    if (approvalProcessDialog.isShowing()) {
                        approvalProcessDialog.dismiss();
                    }

                    approvalProcessDialog = null;
                }

                // "0000" is treated as approval, and every returned field is passed back along
                // with the request. Any other code returns only the result and serverMsg. Both
                // branches use RESULT_OK, so the caller has to tell them apart by the "result"
                // extra.
                if (result.equals("0000")) {
                    Intent intent = new Intent();
                    intent.putExtra("result", result);
                    intent.putExtra("serverMsg", serverMsg);
                    intent.putExtra("cardBinNum", cardBinNum);
                    intent.putExtra("amountNum", amountNum);
                    intent.putExtra("taxNum", taxNum);
                    intent.putExtra("respServerTime", respServerTime);
                    intent.putExtra("approvalNo", approvalNo);
                    intent.putExtra("creditMbrCode", creditMbrCode);
                    intent.putExtra("issuerName", issuerName);
                    intent.putExtra("purchaseName", purchaseName);
                    intent.putExtra("printMsg", printMsg);
                    intent.putExtra("issuerCode", issuerCode);
                    intent.putExtra("purchaseCode", purchaseCode);
                    intent.putExtra("balPoint", balPoint);
                    intent.putExtra("gaPoint", gaPoint);
                    intent.putExtra("nuPoint", nuPoint);
                    intent.putExtra("vanUniqueTranNum", vanUniqueTranNum);
                    intent.putExtra("receiptNo", receiptNo);
                    intent.putExtra("dccFlag", dccFlag);
                    intent.putExtra("wcc", wcc);
                    intent.putExtra("requestData", requestData.toString());
                    setResult(RESULT_OK, intent);
                    finish();
                    overridePendingTransition(0, 0);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("result", result);
                    intent.putExtra("serverMsg", serverMsg);
                    setResult(RESULT_OK, intent);
                    finish();
                    overridePendingTransition(0, 0);
                }
            }

            @Override
            public void OnError(String msg, String errorCode) {
                // On error, both dialogs are closed and an error dialog is shown. The activity
                // stays open, so the user can retry.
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

                CommonDialog commonDialog = new CommonDialog(VposAuthCashSaveActivity.this, msg, "error", "확인", null);
                commonDialog.show();
            }

            @Override
            public void OnProgressChanged(String status) {
                // Status "1" opens the card prompt, "2" replaces it with the in-progress dialog,
                // and "3" closes that dialog. Any other status is ignored.
                switch (status) {
                    case "1":
                        if (paymentProcessDialog != null) {
                            if (paymentProcessDialog.isShowing()) {
                                paymentProcessDialog.dismiss();
                            }

                            paymentProcessDialog = null;
                        }

                        // The amount comes from the request's "TotalAmount", formatted by
                        // UtilManager, with the won suffix added. The dialog's cancel button asks
                        // the terminal to abort.
                        paymentProcessDialog = new PaymentProcessDialog(VposAuthCashSaveActivity.this, "카드를 단말기에 읽어주세요.", UtilManager.ConvertCurrencyFormat(requestData.optString("TotalAmount")) + "원", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                catTerminalManager.sendCancelCat();
                            }
                        });
                        paymentProcessDialog.setCatCash();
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

                        String tranType = "";
                        // TranCode "41" is labelled as approval; any other code is labelled as
                        // cancel.
                        tranType = requestData.optString("TranCode").equals("41") ? "승인" : "취소";

                        approvalProcessDialog = new ApprovalProcessDialog(VposAuthCashSaveActivity.this, tranType.concat(" 처리 진행 중입니다."), UtilManager.ConvertCurrencyFormat(requestData.optString("TotalAmount")) + "원");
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

            // The CAT info and print callbacks have no effect on this screen.
            @Override
            public void OnInfoResult(String amount, String installPeriod, String cardNum, String approvalBillNo, String approvalDate, String approvalTime, String approvalNo, String halbuMsg) {

            }

            @Override
            public void OnPrintResult(String value) {

            }
        });
    }



    private void initReaderDevice() {
        String sellectReaderTypeValue = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_type", "");
        String sellectReaderDetailTypeValue = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_detail_type", "");
        // KOVAN with a normal reader or a multipad, PAX, C1IT and TELRENO each get their own
        // manager. Any other pairing, including KOVAN with another detail type, leaves
        // deviceManager null and registers no listener.
        ReaderType readerType = ReaderType.getByCode(sellectReaderTypeValue);
        ReaderDetailType readerDetailType = ReaderDetailType.getByCode(sellectReaderDetailTypeValue);

        deviceManager = null;
        if(readerType.equals(ReaderType.KOVAN)){
            if(readerDetailType.equals(ReaderDetailType.NOMAL_READER)){
                deviceManager = new NormalReaderManager(this);
            }else if(readerDetailType.equals(ReaderDetailType.MULTI_PAD)) {
                deviceManager = new MultiPadReaderManager(this);
            }
        }else if(readerType.equals(ReaderType.PAX)){
            deviceManager = new PaxReaderManager(this);
        }else if(readerType.equals(ReaderType.C1IT)){
            deviceManager = new C1itReaderManager(this);
        }else if(readerType.equals(ReaderType.TELRENO)){
            deviceManager = new ZoaReaderManager(this);
        }

        if(deviceManager != null) {
            deviceManager.SetReaderRequestEventListener(new ReaderRequestEventListener() {
                @Override
                public void OnStatusCheck(boolean isConnect, String result) {

                }
                @Override
                public void OnError(String code, String message) {
                    // The pending request is cancelled on the device before the dialogs are torn
                    // down, and then the error is shown.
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

                    CommonDialog commonDialog = new CommonDialog(VposAuthCashSaveActivity.this, message, "error", "확인", null);
                    commonDialog.show();
                }

                @Override
                public void OnReadData(byte[] data) {
                    // Raw card data has arrived. The card prompt is swapped for the in-progress
                    // dialog before the data is forwarded, so the dialog is visible while the
                    // approval is pending.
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

                    String tranType = "";
                    // On the reader path, tranType "1" is labelled as approval; any other value is
                    // labelled as cancel. The amount is read from "totalAmount" with a lowercase
                    // t.
                    tranType = requestData.optString("tranType").equals("1") ? "승인" : "취소";

                    approvalProcessDialog = new ApprovalProcessDialog(VposAuthCashSaveActivity.this, tranType.concat(" 처리 진행 중입니다."), UtilManager.ConvertCurrencyFormat(requestData.optString("totalAmount")) + "원");
                    approvalProcessDialog.show();

                    // The raw bytes go back to the same manager. Its verdict later arrives through
                    // OnApprovalResult.
                    deviceManager.ApprovalRequest(data);
                }

                @Override
                public void OnApprovalResult(JSONObject requestData, ApprovalResult approvalResult) {
                    // Unpacks every field so the result can be returned in the same shape as the
                    // CAT path.
                    String result = approvalResult.getResultCode(), cardBinNum = approvalResult.getCardBinNum(), creditMbrCode = approvalResult.getCreditMbrCode(), respServerTime = approvalResult.getRespServerTime();
                    String amountNum = approvalResult.getAmountNum(), taxNum = approvalResult.getTaxNum(), approvalNo = approvalResult.getApprovalNo(), issuerCode = approvalResult.getIssuerCode(), issuerName = approvalResult.getIssuerName();
                    String purchaseCode = approvalResult.getPurchaseCode(), purchaseName = approvalResult.getPurchaseName(), serverMsg = approvalResult.getServerMsg(), printMsg = approvalResult.getPrintMsg(), vanUniqueTranNum = approvalResult.getVanUniqueTranNum();
                    String gaPoint = approvalResult.getGaPoint(), balPoint = approvalResult.getBalPoint(), nuPoint = approvalResult.getNuPoint(), receiptNo = approvalResult.getReceiptNo(), dccFlag = approvalResult.getDccFlag(), wcc = approvalResult.getWcc();
                    // The reader is disconnected before the result is returned, whatever the
                    // result code.
                    deviceManager.DisconnectDevice();

                    if (approvalProcessDialog != null) {
                        if (approvalProcessDialog.isShowing()) {
                            approvalProcessDialog.dismiss();
                        }

                        approvalProcessDialog = null;
                    }

                    // Same rule as the CAT listener: "0000" returns every field, anything else
                    // returns only the result and serverMsg, and both use RESULT_OK.
                    if (result.equals("0000")) {
                        Intent intent = new Intent();
                        intent.putExtra("result", result);
                        intent.putExtra("serverMsg", serverMsg);
                        intent.putExtra("cardBinNum", cardBinNum);
                        intent.putExtra("amountNum", amountNum);
                        intent.putExtra("taxNum", taxNum);
                        intent.putExtra("respServerTime", respServerTime);
                        intent.putExtra("approvalNo", approvalNo);
                        intent.putExtra("creditMbrCode", creditMbrCode);
                        intent.putExtra("issuerName", issuerName);
                        intent.putExtra("purchaseName", purchaseName);
                        intent.putExtra("printMsg", printMsg);
                        intent.putExtra("issuerCode", issuerCode);
                        intent.putExtra("purchaseCode", purchaseCode);
                        intent.putExtra("balPoint", balPoint);
                        intent.putExtra("gaPoint", gaPoint);
                        intent.putExtra("nuPoint", nuPoint);
                        intent.putExtra("vanUniqueTranNum", vanUniqueTranNum);
                        intent.putExtra("receiptNo", receiptNo);
                        intent.putExtra("dccFlag", dccFlag);
                        intent.putExtra("wcc", wcc);
                        intent.putExtra("requestData", requestData.toString());
                        setResult(RESULT_OK, intent);
                        finish();
                        overridePendingTransition(0, 0);
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("result", result);
                        intent.putExtra("serverMsg", serverMsg);
                        setResult(RESULT_OK, intent);
                        finish();
                        overridePendingTransition(0, 0);
                    }
                }

                // Integrity, download, sign, PIN and MPM callbacks are not acted on by this
                // screen.
                @Override
                public void OnIntegrityResult(boolean isSuccess) {

                }

                @Override
                public void OnStoreInfoDownloadResult(boolean isSuccess, String result) {

                }

                @Override
                public void OnKeyDownloadResult(boolean isSuccess, String result) {

                }

                @Override
                public void OnReceiveSignRealtimeData(int count, int enableState) {

                }

                @Override
                public void OnReceivePinLive(String key) {

                }


                @Override
                public void onReceiveSelectAppeal(String key, String data) {

                }

                @Override
                public void onReceiveNeedPinBlock(String key) {

                }

                @Override
                public void OnApprovalSearchResult(String result) {

                }

                @Override
                public void OnReceivePinComplete(String data) {
                }

                @Override
                public void OnReceiveSignComplete() {

                }

                @Override
                public void OnMpmResult(JSONObject requestData, ApprovalResult approvalResult) {

                }

            });
        }
    }


    private boolean checkData() {
        // Only emptiness is checked, with no format or length rule. The fixed number filled in for
        // "02" always passes.
        if (cardNoEditText.getText().toString().length() == 0) {
            CommonDialog commonDialog = new CommonDialog(VposAuthCashSaveActivity.this, "식별번호를 입력해주세요.", "error", "확인", null);
            commonDialog.show();
            return false;
        }

        return true;
    }


    private void paymentProcess() {
        // The field text is passed exactly as typed, with no trimming.
        if (checkData() == false) {
            return;
        }

        // Routes to the same device the reader button uses, but this time with the typed number as
        // input.
        if(hardwareTypeEnum.equals(HardwareType.CAT)){
            catPaymentApprovalProcess(cardNoEditText.getText().toString());
        }else{
            paymentApprovalProcess(cardNoEditText.getText().toString());
        }

    }

    /**
     * Adds keys to the shared requestData in place, so a retry overwrites the same keys. Unlike
     * the reader path, there is no connect step here. A JSONException from put is wrapped in a
     * RuntimeException.
     */
    private void catPaymentApprovalProcess(String inputData) {
        try {
            // The type code doubles as the Halbu value sent to the CAT terminal. "02" is sent as
            // "00", so a voluntary issue goes out with the same code as personal deduction. For a
            // cancel (any TranCode but "41"), 00 becomes 10 and 01 becomes 11. Any other code passes
            // through unchanged. Example: cashSaveType "02" with TranCode "42" goes 02 → 00 → 10.
            String halbuValue = cashSaveType.replace("02", "00");
            if(!requestData.optString("TranCode").equals("41")){
                if(halbuValue.equals("00")){
                    halbuValue = "10";
                }else if(halbuValue.equals("01")){
                    halbuValue = "11";
                }
            }
            requestData.put("Halbu", halbuValue);
            requestData.put("IdentificationNum", inputData);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // Like the CAT progress dialog, this path decides approval versus cancel from TranCode
        // "41". The two paths use different request keys: Halbu, TranCode and TotalAmount for the
        // CAT terminal, and installPeriod, tranType and totalAmount for the reader.
        catTerminalManager.sendTransactionCat(requestData);
    }

    private void paymentApprovalProcess(String inputData) {
        // These preference values are passed to ConnectDevice as the identifiers of the USB reader
        // to open.
        String sellectReaderVidValue = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_serial_name", "");
        String sellectReaderPidValue = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_serial_number", "");


        boolean isDeviceOpened = deviceManager.ConnectDevice(sellectReaderVidValue, sellectReaderPidValue);
        // requestData is changed only after the connection succeeds. When it fails, only the error
        // dialog appears.
        if (isDeviceOpened) {
            try {
                // "02" is sent as "00". Only tranType "2" shifts 00 to 10 and 01 to 11. For
                // example, cashSaveType "01" with tranType "2" sends "11", and with tranType "1"
                // sends "01". The CAT path, by contrast, shifts for any TranCode other than "41".
                String installPeriod = cashSaveType.replace("02", "00");
                if(requestData.optString("tranType").equals("2")){
                    if(installPeriod.equals("00")){
                        installPeriod = "10";
                    }else if(installPeriod.equals("01")){
                        installPeriod = "11";
                    }
                }
                // 거래 전문 데이터 생성
                requestData.put("installPeriod", installPeriod);
                requestData.put("inputData", inputData);
            } catch (Exception e) { }

            // Any dialog left from an earlier attempt is closed first, so only one prompt is
            // shown.
            if (paymentProcessDialog != null) {
                if (paymentProcessDialog.isShowing()) {
                    paymentProcessDialog.dismiss();
                }

                paymentProcessDialog = null;
            }

            String msgText = "";
            // Typed input needs no card, so the message only says the transaction is being
            // prepared. Empty input, coming from the reader button, asks for a card.
            if(inputData.length() > 0) {
                msgText = "거래 준비중입니다.";
            }else{
                msgText = "카드를 리더기에 읽어주세요.";
            }
            paymentProcessDialog = new PaymentProcessDialog(VposAuthCashSaveActivity.this, msgText, UtilManager.ConvertCurrencyFormat(requestData.optString("totalAmount")) + "원", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel is sent to the device. The dialog itself is closed by the listener
                    // callbacks that follow.
                    deviceManager.RequestCancel();
                }
            });
            // The dialog is shown before sending, so the prompt is already visible when the device
            // starts asking for a card or processing the typed input.
            paymentProcessDialog.setCash();
            paymentProcessDialog.show();

            deviceManager.SendTransaction(requestData); // 거래 전문 데이터 전송
        }else{
            // Shown when ConnectDevice returns false; no transaction is sent.
            CommonDialog commonDialog = new CommonDialog(VposAuthCashSaveActivity.this, "리더기 연결에 실패하였습니다.\n리더기 연결을 확인해주세요.", "error", "확인", null);
            commonDialog.show();
        }
    }

}
