/*
 * Collects a cash-receipt type, an optional cancel reason and an identification number for a
 * receipt request that arrives as a JSON intent extra. It sends the request either to a networked
 * CAT terminal or to a card reader chosen from shared preferences, and hands the enriched JSON
 * back to the caller through setResult. onCreate wires the controls and runs initView, which fills
 * the option lists and restores the type from the request. The hardware type then decides whether
 * initCatDevice or initReaderDevice builds the device side. Both paths share requestData,
 * cashSaveType, cancelReasonType and the two progress-dialog fields, which callbacks dismiss and
 * replace as a transaction goes from reading to approval to result.
 */
package com.zallezo.appvpos.view.payment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import com.zallezo.appvpos.dialog.ApprovalFailDialog;
import com.zallezo.appvpos.dialog.ApprovalProcessDialog;
import com.zallezo.appvpos.dialog.ApprovalSuccessDialog;
import com.zallezo.appvpos.dialog.CommonDialog;
import com.zallezo.appvpos.dialog.PaymentProcessDialog;
import com.zallezo.appvpos.dialog.PinpadDialog;
import com.zallezo.appvpos.listener.CatEventListener;
import com.zallezo.appvpos.listener.PinpadEventListener;
import com.zallezo.appvpos.listener.ReaderRequestEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentCashSaveActivity extends BaseActivity {

    private TextView cashSaveTypeTextView;
    private TextView cancelReasonTypeTextView;
    private EditText cardNoEditText;
    private LinearLayout cancelReasonLayout;
    private Button readerButton;
    private Button pinRequestButton;

    /**
     * When false, the receipt-type picker ignores taps so the type taken from the request cannot
     * change; initView decides it from the intent.
     */
    private boolean modifyYn = true;
    /**
     * One of the codes "00" to "03" held in cashSaveTypeArray; initView overwrites this default
     * with the code stored in the incoming request.
     */
    private String cashSaveType = "00";
    /**
     * One of "1" to "3" from cancelReasonTypeArray; it only matters for cancel requests, where it
     * becomes the first digit of the mapped type code sent to the device.
     */
    private String cancelReasonType = "1";

    /**
     * Each entry is a JSONObject with a "code" and a display "name"; the pickers show names and
     * store codes, and getArraySelectedName maps back.
     */
    private List<JSONObject> cashSaveTypeArray = new ArrayList<>();
    private List<JSONObject> cancelReasonTypeArray = new ArrayList<>();

    /**
     * Parsed from the "requestData" extra and mutated by every path before being returned. CAT
     * requests use keys such as TranCode, Halbu and TotalAmount, while reader requests use
     * tranType, installPeriod and totalAmount.
     */
    private JSONObject requestData;

    /**
     * Read from preferences with default "normal"; its enum form picks between the CAT terminal
     * path and the card reader path everywhere in this class.
     */
    private String hardwareType;

    /**
     * Built in initReaderDevice and stays null when the saved reader type matches no branch there;
     * onDestroy releases it.
     */
    private DeviceManager deviceManager = null;
    /**
     * Shows the "read your card" stage; every callback dismisses any existing instance before
     * creating a new one so at most one is on screen.
     */
    private PaymentProcessDialog paymentProcessDialog;
    /**
     * Shows the "processing" stage between card read and approval result, handled with the same
     * dismiss-then-replace pattern.
     */
    private ApprovalProcessDialog approvalProcessDialog;

    /**
     * Sign pad settings loaded in initView; the PIN button is shown and configured only for the
     * multi pad type.
     */
    private String signPadType = null;
    private Constants.SignPadType signPadTypeEnum = null;

    /**
     * Created only when the hardware type is CAT; it sends transactions and reports progress
     * through the listener set in initCatDevice.
     */
    private CatTerminalManager catTerminalManager = null;
    private Constants.HardwareType hardwareTypeEnum = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.payment_cashsave_activity);

        // Must be read before initView runs, since initView chooses between the CAT key "Halbu"
        // and the reader key "installPeriod" from this enum.
        hardwareType = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "hard_ware_type", "normal");
        hardwareTypeEnum = Constants.HardwareType.getByCode(hardwareType);

        cashSaveTypeTextView = findViewById(R.id.cashSaveTypeTextView);
        cancelReasonLayout = findViewById(R.id.cancelReasonLayout);
        cancelReasonTypeTextView = findViewById(R.id.cancelReasonTypeTextView);
        cardNoEditText = findViewById(R.id.cardNoEditText);

        findViewById(R.id.backLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing here sets no result, so the caller receives the platform default
                // canceled result; overridePendingTransition(0,0) removes the exit animation.
                finish();
                overridePendingTransition(0,0);
            }
        });

        findViewById(R.id.cashSaveTypeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // The keyboard is still hidden before this check, so a tap in read-only mode only
                // dismisses the keyboard.
                if(!modifyYn) return;

                // Builds the display names and finds the position of the current code; checkIndex
                // stays -1 when the code is not in the list, so no item is pre-checked.
                String[] items = new String[cashSaveTypeArray.size()];
                int checkIndex = -1;
                for(int i=0; i<cashSaveTypeArray.size(); i++){
                    JSONObject item = cashSaveTypeArray.get(i);
                    items[i] = item.optString("name");
                    if(cashSaveType.equals(item.optString("code"))){
                        checkIndex = i;
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(PaymentCashSaveActivity.this);
                builder.setTitle("현금영수증 종류 선택")
                        .setNegativeButton(android.R.string.cancel, null)
                        .setSingleChoiceItems(items, checkIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing on the first tap makes a single tap both select and
                                // close, with no confirm button needed.
                                dialog.dismiss();
                                JSONObject item = cashSaveTypeArray.get(which);
                                cashSaveType = item.optString("code");

                                cashSaveTypeTextView.setText(getArraySelectedName(cashSaveTypeArray, cashSaveType, ""));

                                AppLogManager.LogWrite(PaymentCashSaveActivity.this,"VposAuthCashSaveActivity","현금 영수증 종류 선택 = " + getArraySelectedName(cashSaveTypeArray, cashSaveType, ""));

                                // Type "02" fills a fixed number and locks the field, type "03"
                                // needs no number so the field is cleared and locked, and the
                                // reader button is hidden for both; any other type unlocks the
                                // field and shows the reader button again.
                                if(cashSaveType.equals("02")){
                                    cardNoEditText.setText("0100001234");
                                    cardNoEditText.setEnabled(false);
                                    readerButton.setVisibility(View.GONE);
                                }else if(cashSaveType.equals("03")){
                                    cardNoEditText.setText("");
                                    cardNoEditText.setEnabled(false);
                                    readerButton.setVisibility(View.GONE);
                                }else{
                                    cardNoEditText.setEnabled(true);
                                    readerButton.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                builder.create().show();
            }
        });

        findViewById(R.id.cancelReasonTypeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the type picker this one has no modifyYn guard, so the cancel reason can
                // be changed even in read-only mode.
                hideKeyboard();
                String[] items = new String[cancelReasonTypeArray.size()];
                int checkIndex = -1;
                for(int i=0; i<cancelReasonTypeArray.size(); i++){
                    JSONObject item = cancelReasonTypeArray.get(i);
                    items[i] = item.optString("name");
                    if(cancelReasonType.equals(item.optString("code"))){
                        checkIndex = i;
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(PaymentCashSaveActivity.this);
                builder.setTitle("취소사유 선택")
                        .setNegativeButton(android.R.string.cancel, null)
                        .setSingleChoiceItems(items, checkIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                JSONObject item = cancelReasonTypeArray.get(which);
                                cancelReasonType = item.optString("code");
                                cancelReasonTypeTextView.setText(getArraySelectedName(cancelReasonTypeArray, cancelReasonType, ""));
                            }
                        });
                builder.create().show();
            }
        });

        pinRequestButton = findViewById(R.id.pinRequestButton);
        pinRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppLogManager.LogWrite(PaymentCashSaveActivity.this,"VposAuthCashSaveActivity","PIN 요청");

                LogcatManager.ShowLogcat(3, "OnClick PINPAD");
                hideKeyboard();
                // The multi pad reader is addressed by the name "reader"; any other sign pad type
                // passes an empty name.
                String readerName = "";
                // signPadTypeEnum is set by initView, which runs at the end of onCreate, so it is
                // assigned before any click can arrive.
                if (signPadTypeEnum.equals(Constants.SignPadType.MULTPAD)) {
                    readerName = "reader";
                }
                PinpadEventListener eventListener = new PinpadEventListener() {
                    @Override
                    public void OnResultComplate(boolean resultYn, String resultBin, int pinLength) {
                        // A successful PIN pad entry puts the returned value into the
                        // identification field; a failure releases the reader connection instead.
                        if (resultYn) {
                            cardNoEditText.setText(resultBin);
                        } else if (deviceManager != null) {
                            deviceManager.DisconnectDevice();
                        }
                    }

                    @Override
                    public void OnResultCancle() {
                        // 진행 하지 않음.
                    }

                    @Override
                    public void OnResultPinLive(String resultData) {
                        // 진행 하지 않음.
                    }

                    @Override
                    public void OnError(String errTitle, String errMessage) {
                        // An error disconnects the reader first, then shows the error message in a
                        // dialog.
                        if (deviceManager != null) {
                            deviceManager.DisconnectDevice();
                        }
                        new CommonDialog(PaymentCashSaveActivity.this, errMessage, "error", "확인", null).show();
                    }
                };

                PinpadDialog pinpadDialog = new PinpadDialog(PaymentCashSaveActivity.this, readerName, "A3", "", eventListener);
                pinpadDialog.show();
            }
        });

        readerButton = findViewById(R.id.readerButton);
        readerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogManager.LogWrite(PaymentCashSaveActivity.this,"PaymentCashSaveActivity", "현금 영수증 리더기 / 단말기 읽기");
                hideKeyboard();

                // An empty input asks the device to read the identification from a card instead of
                // using the typed number.
                if(hardwareTypeEnum.equals(Constants.HardwareType.CAT)) {
                    catPaymentApprovalProcess("");
                }else{
                    paymentApprovalProcess("");
                }
            }
        });

        findViewById(R.id.paymentButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // paymentProcess validates the input and either finishes at once for type "03" or
                // starts a device transaction.
                paymentProcess();
            }
        });

        // Runs after readerButton and pinRequestButton are looked up, because it sets their
        // visibility.
        initView();

        // The device side is set up last, after initView has loaded requestData, which the device
        // listeners read.
        if(hardwareTypeEnum.equals(Constants.HardwareType.CAT)) {
            initCatDevice();
        }else {
            initReaderDevice();
        }
    }

    /**
     * Linear scan where the first matching code wins; for example "01" returns the business
     * expense proof name, and a code such as "" that matches no entry returns defaultValue.
     */
    private String getArraySelectedName(List<JSONObject> itemArray, String searchCode, String defaultValue){
        for(int i=0; i<itemArray.size(); i++){
            JSONObject item = itemArray.get(i);
            if(item.optString("code").equals(searchCode)){
                return item.optString("name");
            }
        }
        return defaultValue;
    }

    private void hideKeyboard(){
        // Uses the identification field's window token, which closes the soft keyboard for the
        // whole window whichever view holds focus.
        InputMethodManager inputMethodManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(cardNoEditText.getWindowToken(),0);
    }

    private void initView(){

        // Clearing first keeps the list from gaining duplicate entries if this method runs more
        // than once.
        cashSaveTypeArray.clear();
        try {
            JSONObject item1 = new JSONObject();
            item1.put("code", "00");
            item1.put("name", "개인소득공제");
            cashSaveTypeArray.add(item1);

            JSONObject item2 = new JSONObject();
            item2.put("code", "01");
            item2.put("name", "사업자 지출증빙");
            cashSaveTypeArray.add(item2);

            JSONObject item3 = new JSONObject();
            item3.put("code", "02");
            item3.put("name", "자진발급");
            cashSaveTypeArray.add(item3);

            JSONObject item4 = new JSONObject();
            item4.put("code", "03");
            item4.put("name", "일반영수증");
            cashSaveTypeArray.add(item4);
        } catch (Exception e) {}
        // Reset to the default here, but replaced below by the code stored in the request.
        cashSaveType = "00";

        cancelReasonTypeArray.clear();
        try {
            JSONObject item1 = new JSONObject();
            item1.put("code", "1");
            item1.put("name", "거래취소");
            cancelReasonTypeArray.add(item1);

            JSONObject item2 = new JSONObject();
            item2.put("code", "2");
            item2.put("name", "오류발급");
            cancelReasonTypeArray.add(item2);

            JSONObject item3 = new JSONObject();
            item3.put("code", "3");
            item3.put("name", "기타취소");
            cancelReasonTypeArray.add(item3);
        } catch (Exception e) {}
        cancelReasonType = "1";

        // Any non-empty extra switches to read-only mode, whatever its content; a missing or empty
        // extra keeps editing allowed.
        String tempModifyYn = getIntent().getStringExtra("modifyYn");
        if(tempModifyYn != null && tempModifyYn.length() > 0){
            modifyYn = false;
        }else{
            modifyYn = true;
        }

        String requestDataString = getIntent().getStringExtra("requestData");
        try{
            requestData = new JSONObject(requestDataString);
        }catch(Exception e){
        }

        // The CAT request stores the type under "Halbu" and the reader request under
        // "installPeriod". optString yields "" when the key is missing, which leaves the label
        // empty and the reader button visible.
        if(hardwareTypeEnum.equals(Constants.HardwareType.CAT)) {
            cashSaveType = requestData.optString("Halbu");
        }else{
            cashSaveType = requestData.optString("installPeriod");
        }
        cashSaveTypeTextView.setText(getArraySelectedName(cashSaveTypeArray, cashSaveType, ""));

        // Applies the same per-type field and button rules as the type picker, so a type restored
        // from the request gets the same layout as one chosen by hand.
        if(cashSaveType.equals("02")){
            cardNoEditText.setText("0100001234");
            cardNoEditText.setEnabled(false);
            readerButton.setVisibility(View.GONE);
        }else if(cashSaveType.equals("03")){
            cardNoEditText.setText("");
            cardNoEditText.setEnabled(false);
            readerButton.setVisibility(View.GONE);
        }else{
            readerButton.setVisibility(View.VISIBLE);
        }

        // The cancel reason row stays hidden for an approval, marked by tranType "1" on reader
        // requests or TranCode "41" on CAT requests. Both keys are checked whatever the hardware:
        // a reader request with tranType "2" and no TranCode compares "" with "41" and shows the
        // row.
        String requestTranType = requestData.optString("tranType");
        if(!requestTranType.equals("1") && !requestData.optString("TranCode").equals("41")){
            cancelReasonLayout.setVisibility(View.VISIBLE);
            cancelReasonTypeTextView.setText(getArraySelectedName(cancelReasonTypeArray, cancelReasonType, ""));
        }else{
            cancelReasonLayout.setVisibility(View.GONE);
        }


        signPadType = SharedPrefManager.getInstance(PaymentCashSaveActivity.this).GetString("ConfigInfo", "sign_pad_type", "");
        signPadTypeEnum = Constants.SignPadType.getByCode(signPadType);

        // The constant is on the left of equals here, so a null enum from an unknown code just
        // hides the button.
        if (Constants.SignPadType.MULTPAD.equals(signPadTypeEnum)) {
            pinRequestButton.setVisibility(View.VISIBLE);
        } else {
            pinRequestButton.setVisibility(View.GONE);
        }
    }

    private void initReaderDevice() {

        // The reader type selects the manager class; the detail type is only consulted for the
        // first reader type, to choose between a plain reader and a multi pad.
        String readerType = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_type", "");
        String readerDetailType = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_detail_type", "");

        Constants.ReaderType readerTypeEnum = Constants.ReaderType.getByCode(readerType);
        Constants.ReaderDetailType readerDetailTypeEnum = Constants.ReaderDetailType.getByCode(readerDetailType);
        // Reset so a reader type or detail type that matches no branch below leaves the field
        // null.
        deviceManager = null;

        if (readerTypeEnum.equals(Constants.ReaderType.KOVAN)) {
            if (readerDetailTypeEnum.equals(Constants.ReaderDetailType.NOMAL_READER)) {
                deviceManager = new NormalReaderManager(PaymentCashSaveActivity.this);
            } else if (readerDetailTypeEnum.equals(Constants.ReaderDetailType.MULTI_PAD)) {
                deviceManager = new MultiPadReaderManager(PaymentCashSaveActivity.this);
            }
        } else if (readerTypeEnum.equals(Constants.ReaderType.PAX)) {
            deviceManager = new PaxReaderManager(PaymentCashSaveActivity.this);
        } else if (readerTypeEnum.equals(Constants.ReaderType.C1IT)) {
            deviceManager = new C1itReaderManager(PaymentCashSaveActivity.this);
        } else if (readerTypeEnum.equals(Constants.ReaderType.TELRENO)) {
            deviceManager = new ZoaReaderManager(PaymentCashSaveActivity.this);
        } else if (readerTypeEnum.equals(Constants.ReaderType.PAX_BLE)) {
            deviceManager = new PaxBleReaderManager(PaymentCashSaveActivity.this);
        }

        if (deviceManager != null) {
            deviceManager.SetReaderRequestEventListener(new ReaderRequestEventListener() {
                @Override
                public void OnError(String errTitle, String errMessage) {
                    // Cancels the pending device request before tearing down both progress
                    // dialogs, so the device does not keep waiting for the card.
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

                    // A device timeout closes the dialogs silently; every other error shows its
                    // message to the user.
                    if(!errTitle.equals("device_timeout")) {
                        new CommonDialog(PaymentCashSaveActivity.this, errMessage, "error", "확인", null).show();
                    }
                }

                @Override
                public void OnReadData(byte[] data) {
                    // Card data has been read: the read-prompt dialog gives way to an
                    // approval-progress dialog titled approval when tranType is "1" and cancel
                    // otherwise.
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

                    String tranTitle = (requestData.optString("tranType").equals("1")) ? "승인" : "취소";
                    tranTitle += " 처리 진행 중입니다.";
                    String tranAmt = UtilManager.ConvertCurrencyFormat(requestData.optString("totalAmount")) + "원";
                    approvalProcessDialog = new ApprovalProcessDialog(PaymentCashSaveActivity.this, tranTitle, tranAmt);
                    approvalProcessDialog.show();

                    // Sends the raw card data back to the same manager for approval; the outcome
                    // returns through OnApprovalResult.
                    deviceManager.ApprovalRequest(data);
                }

                @Override
                public void OnIntegrityResult(boolean resultData) {
                }

                @Override
                public void OnApprovalResult(JSONObject jObj, ApprovalResult resultData) {
                    // The reader is disconnected as soon as any result arrives, before the success
                    // or failure dialog is shown.
                    deviceManager.DisconnectDevice();

                    if (approvalProcessDialog != null) {
                        if (approvalProcessDialog.isShowing()) {
                            approvalProcessDialog.dismiss();
                        }
                        approvalProcessDialog = null;
                    }

                    // Result code "0000" counts as success; the response fields are copied into
                    // jObj only when the success dialog is dismissed, and only then is the
                    // activity finished with RESULT_OK.
                    if (resultData != null && resultData.getResultCode().equals("0000")) {

                        ApprovalSuccessDialog successDialog = new ApprovalSuccessDialog(PaymentCashSaveActivity.this, jObj.optString("tranType"));
                        successDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface parDialog) {
                                try {

                                    // Writes the selected receipt type back rather than the mapped
                                    // cancel code set by paymentApprovalProcess, so the caller
                                    // sees the plain "00" to "03" code.
                                    jObj.put("installPeriod", cashSaveType);
                                    jObj.put("receiptNo", resultData.getReceiptNo());
                                    jObj.put("cardBinNum", resultData.getCardBinNum());
                                    jObj.put("creditMbrCode", resultData.getCreditMbrCode());
                                    jObj.put("respServerTime", resultData.getRespServerTime());
                                    jObj.put("approvalNo", resultData.getApprovalNo());
                                    jObj.put("purchaseName", resultData.getPurchaseName());
                                    jObj.put("issuerName", resultData.getIssuerName());
                                    jObj.put("printMsg", resultData.getPrintMsg());
                                    jObj.put("dccFlag", resultData.getDccFlag());
                                    jObj.put("wcc", resultData.getWcc());

                                } catch (Exception e) {}

                                Intent intent = new Intent();
                                intent.putExtra("requestData", jObj.toString());
                                setResult(RESULT_OK, intent);
                                finish();
                                overridePendingTransition(0,0);
                            }
                        });
                        successDialog.show();

                    } else {
                        ApprovalFailDialog failDialog = new ApprovalFailDialog(PaymentCashSaveActivity.this, jObj.optString("tranType"), resultData.getResultCode(), resultData.getServerMsg());
                        failDialog.show();
                    }
                }

                @Override
                public void OnApprovalSearchResult(String printMsg) {}

                @Override
                public void OnStatusCheck(boolean result, String errorMsg) {}

                @Override
                public void OnMpmResult(JSONObject jObj, ApprovalResult resultData) {}

                @Override
                public void OnStoreInfoDownloadResult(boolean result, String errorMsg) {}

                @Override
                public void OnKeyDownloadResult(boolean result, String errorMsg) {}

                @Override
                public void onReceiveSelectAppeal(String cardNo, String selectData) {}

                @Override
                public void onReceiveNeedPinBlock(String statusFlag) {}

                @Override
                public void OnReceivePinLive(String resultData) {}

                @Override
                public void OnReceivePinComplete(String resultData) {}

                @Override
                public void OnReceiveSignComplete() {}

                @Override
                public void OnReceiveSignRealtimeData(int pointX, int pointY) {}
            });
        }
    }

    private void initCatDevice() {
        // The port is stored as a string and parsed here, so cat_port must hold a number; with the
        // default "" parseInt throws a NumberFormatException.
        String catIp = SharedPrefManager.getInstance(PaymentCashSaveActivity.this).GetString("ConfigInfo", "cat_ip", "");
        int catPort = Integer.parseInt(SharedPrefManager.getInstance(PaymentCashSaveActivity.this).GetString("ConfigInfo", "cat_port", ""));

        catTerminalManager = new CatTerminalManager(PaymentCashSaveActivity.this, catIp, catPort);
        catTerminalManager.setCatRequestEventListener(new CatEventListener() {
            @Override
            public void OnProgressChanged(String progressType) {
                // The terminal reports stage "1" when it waits for a card, "2" while approval runs
                // and "3" when approval ends; any other value is ignored.
                switch (progressType) {
                    case "1":
                        if (paymentProcessDialog != null) {
                            if (paymentProcessDialog.isShowing()) {
                                paymentProcessDialog.dismiss();
                            }
                            paymentProcessDialog = null;
                        }

                        // The CAT request keeps its amount under "TotalAmount"; the dialog's
                        // cancel button asks the terminal to abort.
                        paymentProcessDialog = new PaymentProcessDialog(PaymentCashSaveActivity.this, "카드를 단말기에 읽어주세요.", UtilManager.ConvertCurrencyFormat(requestData.optString("TotalAmount")) + "원", new View.OnClickListener() {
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

                        // TranCode "41" marks an approval request; every other code is titled as a
                        // cancel.
                        String tranTitle = (requestData.optString("TranCode").equals("41")) ? "승인" : "취소";
                        tranTitle += " 처리 진행 중입니다.";

                        String tranAmt = UtilManager.ConvertCurrencyFormat(requestData.optString("TotalAmount")) + "원";
                        approvalProcessDialog = new ApprovalProcessDialog(PaymentCashSaveActivity.this, tranTitle, tranAmt);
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
            public void OnError(String errTitle, String errMessage) {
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

                // The CAT path shows errTitle in the dialog, unlike the reader path, which shows
                // errMessage.
                new CommonDialog(PaymentCashSaveActivity.this, errTitle, "error", "확인", null).show();
            }

            @Override
            public void OnInfoResult(String issuerCode, String issuerName, String acquirerCode, String acquirerName, String terminalID, String catSerialNO, String baseData, String catVersion) {

            }

            @Override
            public void OnApprovalResult(JSONObject jObj, String resultCode, String cardBinNum, String creditMbrCode, String respServerTime, String posSeq, String ownerName, String approvalNo, String approvalCardNo, String issuerName,
                                         String issuerNotice, String purchaseName, String serverMsg, String printMsg, String notice, String notice2, String reprintData, String signFlag,
                                         String receiptNo, String dccFlag, String wcc) {

                if (approvalProcessDialog != null) {
                    if (approvalProcessDialog.isShowing()) {
                        approvalProcessDialog.dismiss();
                    }
                    approvalProcessDialog = null;
                }

                if (resultCode.equals("0000")) {

                    // Converts the CAT TranCode into the dialogs' tranType form: "41" becomes "1"
                    // for approval and any other code becomes "2" for cancel.
                    String tranType = (jObj.optString("TranCode").equals("41")) ? "1" : "2";
                    ApprovalSuccessDialog successDialog = new ApprovalSuccessDialog(PaymentCashSaveActivity.this, tranType);
                    successDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {

                            try {
                                // Replaces the mapped Halbu code set by catPaymentApprovalProcess
                                // with the selected receipt type. The same code is saved as the
                                // last install period in preferences.
                                jObj.put("Halbu", cashSaveType);
                                SharedPrefManager.getInstance(PaymentCashSaveActivity.this).SetString("LastAuthInfo", "last_auth_info_install_period", cashSaveType);

                            jObj.put("receiptNo", receiptNo);
                            jObj.put("cardBinNum", cardBinNum);
                            jObj.put("creditMbrCode", creditMbrCode);
                            jObj.put("respServerTime", respServerTime);
                            jObj.put("approvalNo", approvalNo);
                            jObj.put("purchaseName", purchaseName);
                            jObj.put("issuerName", issuerName);
                            jObj.put("printMsg", printMsg);
                            jObj.put("dccFlag", dccFlag);
                            jObj.put("wcc", wcc);

                            } catch (Exception e) {}

                            Intent intent = new Intent();
                            intent.putExtra("requestData", jObj.toString());
                            setResult(RESULT_OK, intent);
                            finish();
                            overridePendingTransition(0,0);
                        }
                    });
                    successDialog.show();

                } else {
                    String tranType = (jObj.optString("TranCode").equals("41")) ? "1" : "2";
                    ApprovalFailDialog failDialog = new ApprovalFailDialog(PaymentCashSaveActivity.this, tranType, resultCode, serverMsg);
                    failDialog.show();
                }
            }

            @Override
            public void OnPrintResult(String resultData) {

            }
        });
    }

    private boolean checkData(){
        // Every type except "03" needs a non-empty identification number; type "02" passes because
        // selecting it fills the field with a fixed value.
        if(!cashSaveType.equals("03") && cardNoEditText.getText().toString().length() == 0){
            new CommonDialog(PaymentCashSaveActivity.this,"식별번호를 입력해주세요.", "error", "확인", null).show();
            return false;
        }
        return true;
    }

    private void paymentProcess(){
        if(!checkData()){
            return;
        }

        // Type "03" never contacts a device: it blanks the approval fields, stamps the current
        // time and returns the request straight away.
        if(cashSaveType.equals("03")){

            try {
                // Produces 12 digits as yyMMddHHmmss; the first six are later stored on their own
                // as the transaction date.
                SimpleDateFormat parseSdf = new SimpleDateFormat("yyMMddHHmmss");
                Date date = Calendar.getInstance().getTime();

                requestData.put("receiptNo","");
                requestData.put("cardBinNum","");
                requestData.put("creditMbrCode","");
                requestData.put("respServerTime", parseSdf.format(date) );
                requestData.put("approvalNo", "");
                requestData.put("purchaseName", "");
                requestData.put("issuerName", "");
                requestData.put("printMsg", "");

                if (hardwareTypeEnum.equals(Constants.HardwareType.CAT)) {
                    requestData.put("Halbu", cashSaveType);

                    // These four values must be numeric strings. If any is missing, parseInt
                    // throws and the outer catch skips the remaining preference writes, but the
                    // request is still returned below.
                    int tempTaxAmt = Integer.parseInt(requestData.optString("Tax"));
                    int tempAmt = Integer.parseInt(requestData.optString("Amount"));
                    // For example Amount "10000" with Tax "1000" gives 11000, which is stored as
                    // the last amount while TotalAmount is stored unchanged.
                    int tempSumAmt = tempAmt + tempTaxAmt;

                    int tempServiceFee = Integer.parseInt(requestData.optString("ServiceFee"));
                    int tempNonTax = Integer.parseInt(requestData.optString("NonTax"));

                    // 최종 결제 정보 UPDATE
                    SharedPrefManager.getInstance(this).SetString("LastAuthInfo", "last_auth_info_payment_type", requestData.optString("paymentType"));
                    SharedPrefManager.getInstance(this).SetString("LastAuthInfo", "last_auth_info_tran_type", requestData.optString("tranType"));
                    SharedPrefManager.getInstance(this).SetString("LastAuthInfo", "last_auth_info_approval_no", requestData.optString("approvalNo"));
                    // substring(0, 6) takes the yyMMdd part of the timestamp written just above.
                    SharedPrefManager.getInstance(this).SetString("LastAuthInfo", "last_auth_info_tran_date", requestData.optString("respServerTime").substring(0, 6));
                    SharedPrefManager.getInstance(this).SetString("LastAuthInfo", "last_auth_info_amount", String.valueOf(tempSumAmt));
                    SharedPrefManager.getInstance(this).SetString("LastAuthInfo", "last_auth_info_install_period", requestData.optString("Halbu"));
                    SharedPrefManager.getInstance(this).SetString("LastAuthInfo", "last_auth_info_tax_free_amount", String.valueOf(tempNonTax));
                    SharedPrefManager.getInstance(this).SetString("LastAuthInfo", "last_auth_info_service_amount", String.valueOf(tempServiceFee));
                    SharedPrefManager.getInstance(this).SetString("LastAuthInfo", "last_auth_info_vat_amount", String.valueOf(tempTaxAmt));
                    SharedPrefManager.getInstance(this).SetString("LastAuthInfo", "last_auth_info_total_amount", requestData.optString("TotalAmount"));
                    SharedPrefManager.getInstance(this).SetString("LastAuthInfo", "last_auth_info_receipt_no", requestData.optString("receiptNo"));
                    SharedPrefManager.getInstance(this).SetString("LastAuthInfo", "last_auth_info_card_bin", requestData.optString("cardBinNum"));
                    SharedPrefManager.getInstance(this).SetString("LastAuthInfo", "last_auth_info_mbr_code", requestData.optString("creditMbrCode"));
                    SharedPrefManager.getInstance(this).SetString("LastAuthInfo", "last_auth_info_tran_datetime", requestData.optString("respServerTime"));
                    SharedPrefManager.getInstance(this).SetString("LastAuthInfo", "last_auth_info_purchase", requestData.optString("purchaseName"));
                    SharedPrefManager.getInstance(this).SetString("LastAuthInfo", "last_auth_info_issuer", requestData.optString("issuerName"));
                    SharedPrefManager.getInstance(this).SetString("LastAuthInfo", "last_auth_info_dcc_flag", "");
                    SharedPrefManager.getInstance(this).SetString("LastAuthInfo", "last_auth_info_wcc", "");

                } else {
                    // The reader path only needs the type under its own key; no last-transaction
                    // preferences are written here.
                    requestData.put("installPeriod", cashSaveType);
                }
            } catch (Exception e) {}

            Intent intent = new Intent();
            intent.putExtra("requestData", requestData.toString());
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(0,0);
            return;
        }

        // Every other type sends the typed identification number to the device, and the result
        // comes back through the listener.
        if(hardwareTypeEnum.equals(Constants.HardwareType.CAT)) {
            catPaymentApprovalProcess(cardNoEditText.getText().toString());
        }else{
            paymentApprovalProcess(cardNoEditText.getText().toString());
        }
    }

    /**
     * Maps the receipt type and cancel reason to the CAT Halbu code. An approval sends "00" for
     * types "00" and "02" and "01" for type "01". A cancel puts the reason digit first and 0 or 1
     * second, so reason "2" with type "02" gives "20". Any other type, such as "03", is sent
     * unchanged.
     */
    private void catPaymentApprovalProcess(String inputData){

        try {
            String catType = cashSaveType;
            String requestTranType = requestData.optString("TranCode");
            if(requestTranType.equals("41")){ // 승인 요청일때
                if(cashSaveType.equals("00") || cashSaveType.equals("02")){
                    catType = "00";
                }else if(cashSaveType.equals("01")){
                    catType = "01";
                }
            }else{  // 취소요청일때
                // Any reason other than "1" or "2" falls to the last branch and is sent as the 3x
                // codes.
                if(cancelReasonType.equals("1")) {  // 거래취소
                    if (cashSaveType.equals("00") || cashSaveType.equals("02")) {
                        catType = "10";
                    } else if (cashSaveType.equals("01")) {
                        catType = "11";
                    }
                }else if(cancelReasonType.equals("2")){ // 오류발급
                    if (cashSaveType.equals("00") || cashSaveType.equals("02")) {
                        catType = "20";
                    } else if(cashSaveType.equals("01")) {
                        catType = "21";
                    }
                }else{  // 기타취소
                    if (cashSaveType.equals("00") || cashSaveType.equals("02")) {
                        catType = "30";
                    } else if (cashSaveType.equals("01")) {
                        catType = "31";
                    }
                }

            }

            requestData.put("Halbu", catType);
            requestData.put("IdentificationNum", inputData);
        } catch (JSONException e) {
            // A failed put is rethrown unchecked, so the transaction is never sent with a
            // half-built request.
            throw new RuntimeException(e);
        }

        catTerminalManager.sendTransactionCat(requestData);
    }

    private void paymentApprovalProcess(String inputData){
        // The reader is connected with the serial name and number saved in preferences; on failure
        // only an error dialog is shown and nothing is sent.
        String serialName = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_serial_name", "");
        String serialNumber = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_serial_number", "");

        boolean result = deviceManager.ConnectDevice(serialName, serialNumber);
        if (result) {
            try {
                String catType = cashSaveType;
                String requestTranType = requestData.optString("tranType");
                // Only cancels are remapped, and unlike the CAT path type "02" gets its own second
                // digit. For example tranType "2", reason "3" and type "02" give "32". Approvals
                // send the receipt type code unchanged.
                if(!requestTranType.equals("1")){  // 취소요청일때
                    if(cancelReasonType.equals("1")){ // 거래취소
                        if (cashSaveType.equals("00")) {
                            catType = "10";
                        } else if (cashSaveType.equals("01")) {
                            catType = "11";
                        } else if (cashSaveType.equals("02")) {
                            catType = "12";
                        }
                    }else if(cancelReasonType.equals("2")){ // 오류발급
                        if (cashSaveType.equals("00")) {
                            catType = "20";
                        } else if (cashSaveType.equals("01")) {
                            catType = "21";
                        } else if (cashSaveType.equals("02")) {
                            catType = "22";
                        }
                    }else{  // 기타취소
                        if (cashSaveType.equals("00")) {
                            catType = "30";
                        } else if (cashSaveType.equals("01")) {
                            catType = "31";
                        } else if (cashSaveType.equals("02")) {
                            catType = "32";
                        }
                    }
                }
                requestData.put("installPeriod", catType);
                requestData.put("inputData", inputData);

            } catch (Exception e) {
            }


            if (paymentProcessDialog != null) {
                if (paymentProcessDialog.isShowing()) {
                    paymentProcessDialog.dismiss();
                }
                paymentProcessDialog = null;
            }

            String title;
            // A typed number means the data is ready, so the prompt says the transaction is being
            // prepared; an empty input asks the user to read a card.
            if(inputData.length() > 0){
                title = "거래 준비중입니다.";
            }else{
                title = "카드를 리더기에 읽어주세요.";
            }

            String tranAmt = UtilManager.ConvertCurrencyFormat(requestData.optString("totalAmount")) + "원";
            // The dialog's cancel button cancels the pending reader request.
            paymentProcessDialog = new PaymentProcessDialog(PaymentCashSaveActivity.this, title, tranAmt, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deviceManager.RequestCancel();
                }
            });

            paymentProcessDialog.setCash();
            paymentProcessDialog.show();

            // Sent after the dialog is shown; the read data and the approval result come back
            // through OnReadData and OnApprovalResult.
            deviceManager.SendTransaction(requestData);

        } else {
            new CommonDialog(PaymentCashSaveActivity.this, "리더기 연결에 실패하였습니다.\n리더기 연결을 확인해주세요.", "error", "확인", null).show();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0,0);
    }

    @Override
    protected void onDestroy() {
        if (deviceManager != null) {
            // The manager is released and its listener cleared before the field is nulled, so
            // later device callbacks no longer reach this finished activity.
            deviceManager.release();
            deviceManager.SetReaderRequestEventListener(null);
            deviceManager = null;
        }

        try {
            System.gc();
        } catch (Exception e) {}

        super.onDestroy();
    }
}
