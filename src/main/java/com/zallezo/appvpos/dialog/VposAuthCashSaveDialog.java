/*
 * Collects a cash-receipt type and an identifier, then runs the approval on one of two device
 * paths chosen from saved config. The CAT path sends the request to a terminal at a configured IP
 * and port. The other path connects a local card reader whose class is picked from reader
 * preferences. The constructor reads config, wires the buttons and calls initView, which builds
 * the type list and presets the type from the caller's request data, before it creates the device
 * manager for the chosen path. The progress and approval sub-dialogs are shared fields: each is
 * closed and nulled before a new one is shown. A finished approval returns through
 * CashSaveListener.onResult as an Intent and this dialog then dismisses itself; onStop releases
 * the reader manager.
 */
package com.zallezo.appvpos.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.zallezo.appvpos.listener.CatEventListener;
import com.zallezo.appvpos.listener.PinpadEventListener;
import com.zallezo.appvpos.listener.ReaderRequestEventListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen dialog that owns the request JSON and writes the chosen receipt code and identifier
 * into it before handing it to a device manager.
 */
public class VposAuthCashSaveDialog extends Dialog
{
    private final Context mContext;
    private final JSONObject requestData;

    /**
     * Decides whether the PIN button is shown, whether the pinpad opens on its own, and which
     * device type string the pinpad gets.
     */
    private final Constants.SignPadType signPadTypeEnum;
    /**
     * CAT selects the terminal path and the capitalised request keys ("Halbu", "TotalAmount"); any
     * other value selects the reader path and its keys ("installPeriod", "totalAmount").
     */
    private final Constants.HardwareType hardwareTypeEnum;

    private final LinearLayout cashSaveSelectLayout;
    private final TextView cashSaveTypeTextView;
    private final EditText cardNoEditText;
    private final Button pinRequestButton;

    /**
     * Selected receipt code, one of the list codes "00", "01" or "02" when picked from the
     * chooser; initView may overwrite it with whatever code the caller put in the request.
     */
    private String cashSaveType = "00";
    /**
     * Ordered {code, name} entries filled by initView; a position in this list is the index the
     * chooser reports.
     */
    private final List<JSONObject> cashSaveTypeArray = new ArrayList<>();

    // Reader Manager
    private DeviceManager deviceManager = null;

    // Payment Progress Dialog
    private PaymentProcessDialog paymentProcessDialog;

    // Terminal Approval Dialog
    private ApprovalProcessDialog approvalProcessDialog;

    // CAT Terminal Manager
    private CatTerminalManager catTerminalManager = null;

    private final Button readerButton;
    private final Button paymentButton;

    /**
     * Told once per close: onResult after an approval answer, or onClickBackButton from the back
     * layout.
     */
    private final CashSaveListener listener;

    /**
     * The system back key is swallowed, so the only way to close without a result is the back
     * layout, which always notifies the listener.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Steps run in order: views and buttons are looked up and wired first, because initView and
     * the auto-PIN click at the end use readerButton, pinRequestButton and their listeners.
     */
    public VposAuthCashSaveDialog(Context context, JSONObject data, CashSaveListener responseListener) {
        super(context, R.style.transparentView);

        // Must come before setContentView, or Android rejects the window feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.vpos_auth_cashsave_dialog);

        // 현재Layout을 전체화면 사용
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        Window window = getWindow();
        // Clearing translucent status and letting the window draw the bar background keeps the
        // status bar opaque over the full-screen layout.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        mContext = context;
        requestData = data;
        listener = responseListener;

        SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance(mContext);
        // Defaults: an empty sign-pad code and "normal" hardware when config has never been saved.
        String signPadTypeCode = sharedPrefManager.GetString("ConfigInfo", "sign_pad_type", "");
        String hardWareTypeCode = sharedPrefManager.GetString("ConfigInfo", "hard_ware_type", "normal");

        signPadTypeEnum = Constants.SignPadType.getByCode(signPadTypeCode);
        hardwareTypeEnum = Constants.HardwareType.getByCode(hardWareTypeCode);

        cashSaveSelectLayout = findViewById(R.id.cashSaveSelectLayout);
        cashSaveTypeTextView = findViewById(R.id.cashSaveTypeTextView);
        cardNoEditText = findViewById(R.id.cardNoEditText);

        // Title Text
        TextView titleTextView = findViewById(R.id.titleTextView);
        // The title names the type the caller asked for: for example "00" gives "현금영수증 (소득공제)",
        // and an empty value gives empty parentheses.
        String requestType = hardwareTypeEnum.equals(Constants.HardwareType.CAT) ? data.optString("Halbu") : data.optString("installPeriod");
        titleTextView.setText(String.format("현금영수증 (%s)", getTitleCashSaveType(requestType)));

        findViewById(R.id.backLayout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Listener is told before dismiss so the caller can react while this dialog is
                // still open.
                AppLogManager.LogWrite(mContext, "CashSaveDialog", "뒤로가기 버튼 누름");
                listener.onClickBackButton();
                dismiss();
            }
        });

        findViewById(R.id.cashSaveTypeLayout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard();

                // Stays -1 when the current code matches no entry, and the chooser then opens with
                // nothing checked.
                int selectedIndex = -1;
                String[] values = new String[cashSaveTypeArray.size()];
                for (int i = 0; i < cashSaveTypeArray.size(); i++) {
                    JSONObject element = cashSaveTypeArray.get(i);
                    values[i] = element.optString("name");

                    if (cashSaveType.equals(element.optString("code"))) {
                        selectedIndex = i;
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("현금영수증 종류 선택")
                        .setNegativeButton(android.R.string.cancel, null)
                        .setSingleChoiceItems(values, selectedIndex, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The chooser closes before the field and buttons update.
                                dialog.dismiss();

                                JSONObject selectOption = cashSaveTypeArray.get(which);
                                cashSaveType = selectOption.optString("code");
                                cashSaveTypeTextView.setText(getArraySelectedName(cashSaveTypeArray, cashSaveType, ""));

                                AppLogManager.LogWrite(mContext, "CashSaveDialog", "현금 영수증 종류 선택 = " + getArraySelectedName(cashSaveTypeArray, cashSaveType, ""));

                                // Code "02" fills a fixed identifier, locks the field and hides
                                // the reader button, since no card is read; other codes unlock the
                                // field but leave its text, so after switching back from "02" the
                                // fixed number remains until edited.
                                if(cashSaveType.equals("02")) {
                                    cardNoEditText.setText("0100001234");
                                    cardNoEditText.setEnabled(false);
                                    readerButton.setVisibility(View.GONE);
                                } else {
                                    cardNoEditText.setEnabled(true);
                                    readerButton.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                builder.create().show();
            }
        });

        pinRequestButton = findViewById(R.id.pinRequestButton);
        pinRequestButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppLogManager.LogWrite(mContext, "CashSaveDialog", "PIN 요청");

                LogcatManager.ShowLogcat(3, "OnClick PINPAD");

                hideKeyboard();

                // Only a multi-pad setup routes the pinpad through the reader; "A3" and the empty
                // argument are passed through unchanged.
                String deviceType = signPadTypeEnum.equals(Constants.SignPadType.MULTPAD) ? "reader" : "";
                PinpadDialog pinpadDialog = new PinpadDialog(mContext, deviceType, "A3", "", new PinpadEventListener()
                {
                    @Override
                    public void OnResultComplate(boolean isSuccess, String result, int resultLength)
                    {
                        // A successful entry becomes the identifier; with pin_auto_yn "1" the
                        // payment button is clicked at once, which still runs checkData.
                        if (isSuccess) {
                            cardNoEditText.setText(result);

                            String pinAutoYn = SharedPrefManager.getInstance(mContext).GetString("ConfigInfo", "pin_auto_yn", "0");
                            if (pinAutoYn.equals("1")) {
                                paymentButton.performClick();
                            }
                        } else if (deviceManager != null) {
                            deviceManager.RequestCancel();
                        }
                    }

                    @Override
                    public void OnResultCancle() { }

                    @Override
                    public void OnError(String errorCode, String errorMsg)
                    {
                        // 실패.
                        if (deviceManager != null) {
                            deviceManager.RequestCancel();
                        }
                        new CommonDialog(mContext, errorMsg,"error","확인", null).show();
                    }

                    @Override
                    public void OnResultPinLive(String result) { }
                });
                pinpadDialog.show();
            }
        });

        readerButton = findViewById(R.id.readerButton);
        readerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                AppLogManager.LogWrite(mContext, "CashSaveDialog", "현금 영수증 리더기 읽기");

                hideKeyboard();

                // An empty identifier asks the device to read a card itself; on the reader path
                // this also selects the "read the card" prompt.
                if (hardwareTypeEnum.equals(Constants.HardwareType.CAT)) {
                    catPaymentApprovalProcess("");
                } else {
                    paymentApprovalProcess("");
                }
            }
        });

        paymentButton = findViewById(R.id.paymentButton);
        paymentButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppLogManager.LogWrite(mContext, "CashSaveDialog", "현금 영수증 결제");

                hideKeyboard();

                // Validates the typed identifier, then routes to the CAT or reader path.
                paymentProcess();
            }
        });

        // Must run after every button above is assigned, since it changes their visibility.
        initView();

        // Init Reader Manager
        if(hardwareTypeEnum.equals(Constants.HardwareType.CAT)) {
            initCatDevice();
        } else {
            initReaderDevice();
        }

        // 자동 Pin 입력
        String pinAutoYn = SharedPrefManager.getInstance(mContext).GetString("ConfigInfo", "pin_auto_yn", "0");
        // Opens the pinpad on its own for a multi-pad setup with auto PIN on, which only works
        // because its click listener is already set.
        if (Constants.SignPadType.MULTPAD.equals(signPadTypeEnum) && pinAutoYn.equals("1")) {
            pinRequestButton.performClick();
        }
    }

    /**
     * Rebuilds the type list, fixes cashSaveType from the request or the "00" default, and syncs
     * the label, field and buttons to that code.
     */
    private void initView()
    {
        String installPeriod;

        // Cleared first so a second call does not duplicate entries.
        cashSaveTypeArray.clear();
        try {
            // Entries are added in code order 00, 01, 02, so chooser index 2 always means "02".
            JSONObject object1 = new JSONObject();
            object1.put("code", "00");
            object1.put("name", "개인소득공제");

            cashSaveTypeArray.add(object1);

            JSONObject object2 = new JSONObject();
            object2.put("code", "01");
            object2.put("name", "사업자 지출증빙");

            cashSaveTypeArray.add(object2);

            JSONObject object3 = new JSONObject();
            object3.put("code", "02");
            object3.put("name", "자진발급");

            cashSaveTypeArray.add(object3);
        } catch (Exception ex) {

        }

        // 소득공제
        installPeriod = "00";

        // A non-empty code from the caller hides the selector and locks the type; for example "01"
        // gives cashSaveType "01" and label "사업자 지출증빙", while "10" matches no entry and leaves the
        // label empty.
        String requestType = hardwareTypeEnum.equals(Constants.HardwareType.CAT) ? requestData.optString("Halbu") : requestData.optString("installPeriod");
        if (!requestType.isEmpty()) {
            cashSaveSelectLayout.setVisibility(View.GONE);

            installPeriod = requestType;
        }
        cashSaveType = installPeriod;

        cashSaveTypeTextView.setText(getArraySelectedName(cashSaveTypeArray, installPeriod, ""));

        // Same "02" handling as the chooser, applied to the initial code.
        if(cashSaveType.equals("02")) {
            cardNoEditText.setText("0100001234");
            cardNoEditText.setEnabled(false);
            readerButton.setVisibility(View.GONE);
        }
        else {
            readerButton.setVisibility(View.VISIBLE);
        }

        // The PIN button exists only for the multi-pad sign pad.
        if (Constants.SignPadType.MULTPAD.equals(signPadTypeEnum)) {
            pinRequestButton.setVisibility(View.VISIBLE);
        } else {
            pinRequestButton.setVisibility(View.GONE);
        }
    }

    /**
     * Linear search returning the first entry whose code equals the given one, or defaultName when
     * none does or the list is empty.
     */
    private String getArraySelectedName(List<JSONObject> list, String code, String defaultName)
    {
        for (int i = 0; i < list.size(); i++) {
            JSONObject select = list.get(i);
            if (select.optString("code").equals(code)) {
                return select.optString("name");
            }
        }

        return defaultName;
    }

    /**
     * Exact codes "00", "01" and "02" map straight to a type; other codes are split, the last
     * digit giving the type and the first digit a transaction kind appended with no separator.
     */
    private String getTitleCashSaveType(String cashSaveType)
    {
        String cashSaveTypeText = "";
        String transTypeText = "";

        switch (cashSaveType) {
            case "00":
                cashSaveTypeText = "소득공제";
                break;
            case "01":
                cashSaveTypeText = "지출증빙";
                break;
            case "02":
                cashSaveTypeText = "자진발급";
                break;
            default:
                // Example "11": it ends with "1", giving "지출증빙", and starts with "1", adding
                // "거래취소", so the result is "지출증빙거래취소"; an empty code matches neither check and
                // returns "".
                if (cashSaveType.endsWith("0")) {
                    cashSaveTypeText = "소득공제";
                } else if (cashSaveType.endsWith("1")) {
                    cashSaveTypeText = "지출증빙";
                } else if (cashSaveType.endsWith("2")) {
                    cashSaveTypeText = "자진발급";
                }

                if (cashSaveType.startsWith("1")) {
                    transTypeText = "거래취소";
                } else if (cashSaveType.startsWith("2")) {
                    transTypeText = "오류발급";
                } else if (cashSaveType.startsWith("3")) {
                    transTypeText = "기타취소";
                }
                break;
        }

        return cashSaveTypeText.concat(transTypeText);
    }

    /**
     * Uses the identifier field's window token, so the keyboard hides even when another view holds
     * focus; it is called before every sub-dialog or transaction.
     */
    private void hideKeyboard()
    {
        InputMethodManager inputMethodManager = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(cardNoEditText.getWindowToken(), 0);
    }

    private void initCatDevice() {
        SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance(mContext);
        String ipAddress = sharedPrefManager.GetString("ConfigInfo", "cat_ip", "");
        // Integer.parseInt throws NumberFormatException when cat_port is missing or not numeric,
        // and that exception ends the constructor.
        int port = Integer.parseInt(sharedPrefManager.GetString("ConfigInfo", "cat_port", ""));

        catTerminalManager = new CatTerminalManager(mContext, ipAddress, port);
        // Terminal callbacks drive the sub-dialogs and deliver the result; info and print
        // callbacks are ignored here.
        catTerminalManager.setCatRequestEventListener(new CatEventListener() {
            @Override
            public void OnInfoResult(String info1, String info2, String info3, String info4, String info5, String info6, String info7, String info8) {

            }

            @Override
            public void OnPrintResult(String data) {

            }

            // Closes the approval dialog first, then reports and dismisses on every result; only
            // result code "0000" gets the full set of extras.
            @Override
            public void OnApprovalResult(JSONObject requestData, String resultCode, String cardBinNum, String creditMbrcode, String respServerTime, String amountNum,
                                         String taxNum, String approvalNo, String issuerCode, String issuerName, String purchaseCode, String purchaseName, String serverMsg,
                                         String printMsg, String vanUniqueTranNum, String gaPoint, String balPoint, String nuPoint, String receiptNo, String dccFlag, String wcc) {

                if (approvalProcessDialog != null) {
                    if (approvalProcessDialog.isShowing()) {
                        approvalProcessDialog.dismiss();
                    }

                    approvalProcessDialog = null;
                }

                if (resultCode.equals("0000")) {
                    Intent intent = new Intent();
                    intent.putExtra("result", resultCode);
                    intent.putExtra("serverMsg", serverMsg);
                    intent.putExtra("cardBinNum", cardBinNum);
                    intent.putExtra("amountNum", amountNum);
                    intent.putExtra("taxNum", taxNum);
                    intent.putExtra("respServerTime", respServerTime);
                    intent.putExtra("approvalNo", approvalNo);
                    intent.putExtra("creditMbrCode", creditMbrcode);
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

                    // This requestData is the callback's parameter, which shadows the field, so
                    // the terminal's copy of the request is returned.
                    intent.putExtra("requestData", requestData.toString());

                    listener.onResult(intent);
                    dismiss();
                } else {
                    // Any other code returns only the result code and server message.
                    Intent intent = new Intent();
                    intent.putExtra("result", resultCode);
                    intent.putExtra("serverMsg", serverMsg);

                    listener.onResult(intent);
                    dismiss();
                }
            }

            @Override
            public void OnProgressChanged(String status) {
                // Status "1" means waiting for a card, "2" means processing and "3" means done;
                // any other status changes nothing.
                switch (status) {
                    case "1":

                        if (paymentProcessDialog != null) {
                            if (paymentProcessDialog.isShowing()) {
                                paymentProcessDialog.dismiss();
                            }

                            paymentProcessDialog = null;
                        }

                        // 결제 대기
                        paymentProcessDialog = new PaymentProcessDialog(mContext, "카드를 단말기에 읽어주세요.", UtilManager.ConvertCurrencyFormat(requestData.optString("TotalAmount")) + "원", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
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

                        // 승인 처리 중입니다.
                        String text = requestData.optString("TranCode").equals("41") ? "승인" : "취소";
                        approvalProcessDialog = new ApprovalProcessDialog(mContext, text.concat(" 처리 진행 중입니다."), UtilManager.ConvertCurrencyFormat(requestData.optString("TotalAmount")) + "원");
                        approvalProcessDialog.show();
                        break;
                    case "3":

                        // The result itself arrives through OnApprovalResult, so status "3" only
                        // closes the spinner.
                        if (approvalProcessDialog != null) {
                            if (approvalProcessDialog.isShowing()) {
                                approvalProcessDialog.dismiss();
                            }

                            approvalProcessDialog = null;
                        }

                        // 승인 완료
                        break;
                }
            }

            @Override
            public void OnError(String errorMsg, String errorDetailMsg) {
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

                new CommonDialog(mContext, errorMsg,"error","확인", null).show();
            }
        });
    }

    /**
     * reader_type picks the manager class, and KOVAN also needs reader_detail_type; an unmatched
     * pair leaves deviceManager null with no listener attached.
     */
    private void initReaderDevice()
    {
        // Reader Manager 생성
        SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance(mContext);
        String readerTypeCode = sharedPrefManager.GetString("ConfigInfo", "reader_type", "");
        String readerDetailCode = sharedPrefManager.GetString("ConfigInfo", "reader_detail_type", "");

        Constants.ReaderType readerTypeEnum = Constants.ReaderType.getByCode(readerTypeCode);
        Constants.ReaderDetailType readerDetailTypeEnum = Constants.ReaderDetailType.getByCode(readerDetailCode);


        // Reset so a failed match cannot leave an earlier manager in place.
        deviceManager = null;

        if (readerTypeEnum.equals(Constants.ReaderType.KOVAN)) {
            if (readerDetailTypeEnum.equals(Constants.ReaderDetailType.NOMAL_READER)) {
                deviceManager = new NormalReaderManager(mContext);
            } else if (readerDetailTypeEnum.equals(Constants.ReaderDetailType.MULTI_PAD)) {
                deviceManager = new MultiPadReaderManager(mContext);
            }
        } else if (readerTypeEnum.equals(Constants.ReaderType.PAX)) {
            deviceManager = new PaxReaderManager(mContext);
        } else if (readerTypeEnum.equals(Constants.ReaderType.C1IT)) {
            deviceManager = new C1itReaderManager(mContext);
        } else if (readerTypeEnum.equals(Constants.ReaderType.TELRENO)) {
            deviceManager = new ZoaReaderManager(mContext);
        } else if (readerTypeEnum.equals(Constants.ReaderType.PAX_BLE)) {
            deviceManager = new PaxBleReaderManager(mContext);
        }

        if(deviceManager != null) {
            // Only card read, approval result and error matter here; PIN, sign, key and info
            // callbacks are left empty.
            deviceManager.SetReaderRequestEventListener(new ReaderRequestEventListener() {
                @Override
                public void OnStatusCheck(boolean isSuccess, String errMsg) { }

                @Override
                public void OnKeyDownloadResult(boolean isSuccess, String errMsg) { }

                @Override
                public void OnIntegrityResult(boolean isSuccess) { }

                @Override
                public void OnReceiveSignRealtimeData(int signCnt, int signCoordData) { }

                @Override
                public void OnReceiveSignComplete() { }

                @Override
                public void OnStoreInfoDownloadResult(boolean isSuccess, String errorMsg) { }

                @Override
                public void OnReceivePinLive(String cardData) { }

                @Override
                public void OnReceivePinComplete(String result) { }

                @Override
                public void onReceiveNeedPinBlock(String pinNeed) { }

                @Override
                public void onReceiveSelectAppeal(String pinBlock, String khocesCompare) { }

                // Card data arrives after SendTransaction: the wait dialog is swapped for the
                // approval dialog, then the raw bytes go back to the same manager for approval.
                @Override
                public void OnReadData(byte[] cardData) {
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

                    // 승인 처리 중입니다.
                    String text = requestData.optString("tranType").equals("1") ? "승인" : "취소";
                    approvalProcessDialog = new ApprovalProcessDialog(mContext, text.concat(" 처리 진행 중입니다."), UtilManager.ConvertCurrencyFormat(requestData.optString("totalAmount")) + "원");
                    approvalProcessDialog.show();

                    deviceManager.ApprovalRequest(cardData);
                }

                @Override
                public void OnApprovalResult(JSONObject requestData, ApprovalResult approvalResult) {
                    // The reader is disconnected before the result is handled, whatever the
                    // outcome.
                    deviceManager.DisconnectDevice();

                    if (approvalProcessDialog != null) {
                        if (approvalProcessDialog.isShowing()) {
                            approvalProcessDialog.dismiss();
                        }

                        approvalProcessDialog = null;
                    }

                    // A null result or any code other than "0000" takes the failure branch; a null
                    // result sends an Intent with no extras at all.
                    if (approvalResult != null && approvalResult.getResultCode().equals("0000")) {
                        Intent intent = new Intent();
                        intent.putExtra("result", approvalResult.getResultCode());
                        intent.putExtra("serverMsg", approvalResult.getServerMsg());
                        intent.putExtra("cardBinNum", approvalResult.getCardBinNum());
                        intent.putExtra("amountNum", approvalResult.getAmountNum());
                        intent.putExtra("taxNum", approvalResult.getTaxNum());
                        intent.putExtra("respServerTime", approvalResult.getRespServerTime());
                        intent.putExtra("approvalNo", approvalResult.getApprovalNo());
                        intent.putExtra("creditMbrCode", approvalResult.getCreditMbrCode());
                        intent.putExtra("issuerName", approvalResult.getIssuerName());
                        intent.putExtra("purchaseName", approvalResult.getPurchaseName());
                        intent.putExtra("printMsg", approvalResult.getPrintMsg());
                        intent.putExtra("issuerCode", approvalResult.getIssuerCode());
                        intent.putExtra("purchaseCode", approvalResult.getPurchaseCode());
                        intent.putExtra("balPoint", approvalResult.getBalPoint());
                        intent.putExtra("gaPoint", approvalResult.getGaPoint());
                        intent.putExtra("nuPoint", approvalResult.getNuPoint());
                        intent.putExtra("vanUniqueTranNum", approvalResult.getVanUniqueTranNum());
                        intent.putExtra("receiptNo", approvalResult.getReceiptNo());
                        intent.putExtra("dccFlag", approvalResult.getDccFlag());
                        intent.putExtra("wcc", approvalResult.getWcc());

                        // Here requestData is the callback parameter, not the field.
                        intent.putExtra("requestData", requestData.toString());

                        listener.onResult(intent);
                        dismiss();
                    } else {
                        Intent intent = new Intent();
                        if (approvalResult != null) {
                            intent.putExtra("result", approvalResult.getResultCode());
                            intent.putExtra("serverMsg", approvalResult.getServerMsg());
                        }

                        listener.onResult(intent);
                        dismiss();
                    }
                }

                @Override
                public void OnMpmResult(JSONObject requestData, ApprovalResult approvalResult) { }

                @Override
                public void OnApprovalSearchResult(String data) { }

                @Override
                public void OnError(String errorCode, String errorMsg) {
                    // Cancels the pending request, closes both sub-dialogs and shows the error
                    // without notifying the listener, so the user can retry.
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

                    new CommonDialog(mContext, errorMsg,"error","확인", null).show();
                }
            });
        }
    }

    /**
     * Only checks that the identifier is non-empty; its length and format are not checked.
     */
    private boolean checkData()
    {
        if(cardNoEditText.getText().toString().length() == 0) {
            new CommonDialog(mContext, "식별번호를 입력해주세요.", "error","확인", null).show();
            return false;
        }

        return true;
    }

    private void paymentProcess()
    {
        // An empty identifier stops here with an error dialog and sends nothing.
        if(!checkData()) return;

        if(hardwareTypeEnum.equals(Constants.HardwareType.CAT)) {
            catPaymentApprovalProcess(cardNoEditText.getText().toString());
        } else {
            paymentApprovalProcess(cardNoEditText.getText().toString());
        }
    }

    /**
     * Maps the receipt code to the terminal's Halbu value and sends the request; for example "02"
     * with tranType "2" becomes "00" and then "10", and "01" becomes "11".
     */
    private void catPaymentApprovalProcess(String inputData) {
        try {
            // String.replace swaps every "02" substring, so "02" turns into "00" and "00" or "01"
            // pass through unchanged.
            String halbuCode = cashSaveType.replace("02", "00");

            if (requestData.optString("tranType").equals("2")) {
                if (halbuCode.equals("00")) {
                    halbuCode = "10";       // 소득공제 취소
                } else if (halbuCode.equals("01")) {
                    halbuCode = "11";       // 지출증빙 취소
                }
            }

            // Writes into the shared request object, so these keys stay set for later sends and
            // for the Intent built from a result.
            requestData.put("Halbu", halbuCode);                // 자진발급은 설치기간이 00, 카드번호 (0100001234)
            requestData.put("IdentificationNum", inputData);
        } catch (JSONException e) {
            // A JSON failure is rethrown unchecked rather than sending a partial request.
            throw new RuntimeException(e);
        }

        catTerminalManager.sendTransactionCat(requestData);
    }

    /**
     * Connects with the saved serial name and port; only after a successful connect are the mapped
     * code and identifier written and the transaction started.
     */
    private void paymentApprovalProcess(String inputData)
    {
        // 리더기 Connect
        SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance(mContext);
        String deviceName = sharedPrefManager.GetString("ConfigInfo", "reader_serial_name", "");
        String devicePort = sharedPrefManager.GetString("ConfigInfo", "reader_serial_number", "");

        if (deviceManager.ConnectDevice(deviceName, devicePort)) {
            try {
                String installPeriod = cashSaveType;
                // Same mapping as the CAT path: "02" becomes "00", and with tranType "2" the codes
                // "00" and "01" become "10" and "11".
                installPeriod = installPeriod.replace("02", "00");      // 자진발급은 설치기간이 00, 카드번호 (0100001234)

                if (requestData.optString("tranType").equals("2")) {
                    if (installPeriod.equals("00")) {
                        installPeriod = "10";       // 소득공제 취소
                    } else if (installPeriod.equals("01")) {
                        installPeriod = "11";       // 지출증빙 취소
                    }
                }

                requestData.put("installPeriod", installPeriod);
                requestData.put("inputData", inputData);
            } catch (Exception ex) {

            }

            if (paymentProcessDialog != null) {
                if (paymentProcessDialog.isShowing()) {
                    paymentProcessDialog.dismiss();
                }

                paymentProcessDialog = null;
            }

            // Empty input means the reader must read a card; typed input means the transaction
            // just needs preparing.
            String message = "카드를 리더기에 읽어주세요.";
            if (inputData.length() > 0) {
                message = "거래 준비중입니다.";
            }

            paymentProcessDialog = new PaymentProcessDialog(mContext, message, UtilManager.ConvertCurrencyFormat(requestData.optString("totalAmount")) + "원", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancelling the wait dialog asks the reader to abort; the abort is then
                    // expected to come back through the listener's OnError.
                    deviceManager.RequestCancel();
                }
            });
            paymentProcessDialog.setCash();
            paymentProcessDialog.show();

            // Results come back asynchronously through OnReadData, OnApprovalResult or OnError on
            // the listener set in initReaderDevice.
            deviceManager.SendTransaction(requestData);
        } else {
            // Connect failure shows an error only; the listener is not called and the dialog stays
            // open.
            new CommonDialog(mContext, "리더기 연결에 실패하였습니다.\n리더기 연결을 확인해주세요.", "error","확인", null).show();
        }
    }

    @Override
    public void onStop()
    {
        // The manager is released and its listener cleared, so reader callbacks stop once this
        // dialog is no longer visible.
        if (deviceManager != null) {
            deviceManager.release();
            deviceManager.SetReaderRequestEventListener(null);
            deviceManager = null;
        }

        super.onStop();
    }

    /**
     * The caller's contract: onResult carries "result" and "serverMsg", plus approval details and
     * "requestData" when the code is "0000"; onClickBackButton fires from the back layout.
     */
    public interface CashSaveListener {
        void onResult(Intent data);
        void onClickBackButton();
    }
}
