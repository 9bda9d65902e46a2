/*
 * Runs the main screen of a payment terminal app: a numeric keypad builds an amount, buttons open
 * payment, cancel, settings and receipt screens, and a payment button may charge small credit card
 * amounts directly from this view. At construction the stored hardware type selects one device
 * path, either a networked card terminal (catTerminalManager) or a card reader (deviceManager),
 * and its event listener drives the progress dialogs and approval dialogs. An approval hands off
 * to printProcess when its success dialog is dismissed, which either opens a receipt screen or
 * renders receipt bytes and sends them to the reader's printer or to an external print app. The
 * field receiptPrintRequestYn tells the reader listener whether a data callback answers a print
 * request or carries card data for approval. The amount field is both the display and the only
 * store of the entered amount, and it is cleared after each print attempt.
 */
package com.zallezo.appvpos.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.ApprovalResult;
import com.zallezo.appvpos.common.Constants;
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
import com.zallezo.appvpos.dialog.RequestProcessDialog;
import com.zallezo.appvpos.dialog.SelectSimplePayDialog;
import com.zallezo.appvpos.listener.CatEventListener;
import com.zallezo.appvpos.listener.ReaderRequestEventListener;
import com.zallezo.appvpos.printerformat.KovanPrintDefine;
import com.zallezo.appvpos.printerformat.KovanPrintUtils;
import com.zallezo.appvpos.printerformat.KovanReceiptBuilder;
import com.zallezo.appvpos.view.payment.PaymentActivity;
import com.zallezo.appvpos.view.payment.ReceiptPrintActivity;
import com.zallezo.appvpos.view.setting.AdminLoginActivity;
import com.telreno.zoablesdk.Utils.ByteArray;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A RelativeLayout built for one MainActivity, whose preferences, activity launcher and result
 * registry it uses throughout.
 */
public class MainCatModeView extends RelativeLayout {

    /**
     * The owning activity; it starts every child screen and provides the registry that
     * setPrintLauncher registers with.
     */
    private MainActivity activity = null;
    private TextView storeCenterTelNumberTextView = null;
    /**
     * Hint shown while no amount has been entered; it is hidden on the first accepted digit and
     * shown again each time the amount is cleared.
     */
    private TextView amountHintTextView = null;
    /**
     * Holds the entered amount with grouping separators; every numeric use strips commas before
     * parsing, and it is the only place the amount is kept.
     */
    private TextView amountTextView = null;
    /**
     * Card-insert dialog for the current transaction; each code path dismisses and nulls any
     * earlier instance before it makes a new one, so at most one is tracked.
     */
    private PaymentProcessDialog paymentProcessDialog = null;
    /**
     * "Approval in progress" dialog, shown between card read and the approval result, and
     * dismissed on result or error.
     */
    private ApprovalProcessDialog approvalProcessDialog = null;
    /**
     * Dialog shown while the reader prints a receipt; the reader listener closes it when the print
     * status or a print error arrives.
     */
    private RequestProcessDialog requestProcessDialog = null;

    /**
     * Raw hardware type code read from ConfigInfo, with "normal" as the default when nothing is
     * stored.
     */
    private String hardwareType = "";
    /**
     * Parsed hardware type; CAT selects the networked terminal path, and any other value selects
     * the card reader path.
     */
    private Constants.HardwareType hardwareTypeEnum = null;
    /**
     * True while reader callbacks belong to a receipt print rather than to a payment. printProcess
     * sets it before sending print data, and only paymentCreditCardProcess clears it, so it stays
     * true after a print until the next direct payment.
     */
    private boolean receiptPrintRequestYn = false;

    /**
     * Set only when the hardware type is CAT; otherwise it stays null and deviceManager is used
     * instead.
     */
    private CatTerminalManager catTerminalManager = null;
    /**
     * Set only for the reader path and only when the stored reader type and detail type match a
     * known manager; it stays null otherwise, which directPayment reports as an unsupported
     * reader.
     */
    private DeviceManager deviceManager = null;
    /**
     * Launcher for the external print app, registered again on each external print by
     * setPrintLauncher just before it is used.
     */
    private ActivityResultLauncher<Intent> printLauncher = null;

    /**
     * Inflates the layout, reads the hardware type, wires every button and then creates the device
     * manager for that hardware type. Listeners only run after construction, so the device
     * initialisation at the end is in place before any payment button can use it.
     */
    public MainCatModeView(MainActivity activity) {
        super(activity);
        this.activity = activity;

        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.main_cat_mode_view, null);
        // The inflated layout is added as the only child, so the findViewById calls below search
        // inside it.
        addView(layout);

        storeCenterTelNumberTextView = (TextView) findViewById(R.id.storeCenterTelNumberTextView);
        amountHintTextView = (TextView) findViewById(R.id.amountHintTextView);
        amountTextView = (TextView) findViewById(R.id.amountTextView);

        // The hardware type is read once here, so a change in settings only takes effect when a
        // new view is built.
        hardwareType = SharedPrefManager.getInstance(activity).GetString("ConfigInfo", "hard_ware_type", "normal");
        hardwareTypeEnum = Constants.HardwareType.getByCode(hardwareType);

        // Credit card button: the CAT path opens the payment screen without passing the typed
        // amount, while the reader path passes the amount but first requires the stored integrity
        // result to be "O".
        findViewById(R.id.creditCardButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each payment-related button stops here when the device or store setup is
                // incomplete; checkDeviceSetting has already shown the reason.
                if (!checkDeviceSetting()) return;

                if (hardwareTypeEnum.equals(Constants.HardwareType.CAT)) {
                    Intent intent = new Intent(activity, PaymentActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("paymentType", "creditCard");
                    activity.startActivity(intent);
                } else {
                    // The integrity result defaults to "X", so a reader that has never been
                    // checked is treated as failed.
                    String readerIntegrityResult = SharedPrefManager.getInstance(activity).GetString("ConfigInfo", "reader_integrity_result", "X");
                    if (readerIntegrityResult.equals("O")) {
                        Intent intent = new Intent(activity, PaymentActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("paymentType", "creditCard");
                        // The payment screen gets the amount as plain digits, for example "12,500"
                        // on screen becomes "12500"; an empty field passes an empty string.
                        intent.putExtra("amount", amountTextView.getText().toString().replace(",", ""));
                        activity.startActivity(intent);
                    } else {
                        CommonDialog dialog = new CommonDialog(activity, "리더기 무결성 점검에 실패하였습니다.\n환경설정 > 무결성 점검 메뉴에서 무결성을 점검해주세요.", "error", "확인", null);
                        dialog.show();
                    }
                }
            }
        });

        // Simple pay opens a chooser with two actions: the first starts a domestic simple payment,
        // the second an overseas one that the CAT path refuses with an error dialog.
        findViewById(R.id.simplePayButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!checkDeviceSetting()) return;

                SelectSimplePayDialog dialog = new SelectSimplePayDialog(getContext(), new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, PaymentActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("paymentType", "simplePay");
                        intent.putExtra("amount", amountTextView.getText().toString().replace(",", ""));
                        activity.startActivity(intent);
                    }
                }, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Overseas simple pay has no CAT implementation here, so only reader
                        // setups reach the payment screen.
                        if (hardwareTypeEnum.equals(Constants.HardwareType.CAT)) {
                            CommonDialog dialog = new CommonDialog(getContext(), "단말기 연동으로 지원하지 않는 결제입니다.", "error", "확인", null);
                            dialog.show();
                        } else {
                            Intent intent = new Intent(activity, PaymentActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            intent.putExtra("paymentType", "overseasSimplePay");
                            intent.putExtra("amount", amountTextView.getText().toString().replace(",", ""));
                            activity.startActivity(intent);
                        }
                    }
                });
                dialog.show();
            }
        });

        // Each of these buttons hands the typed amount to the payment screen with its own
        // paymentType string; no integrity check is made on these paths.
        findViewById(R.id.zeroPayButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!checkDeviceSetting()) return;

                Intent intent = new Intent(activity, PaymentActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("paymentType", "zeroPay");
                intent.putExtra("amount", amountTextView.getText().toString().replace(",", ""));
                activity.startActivity(intent);
            }
        });

        findViewById(R.id.kakaoPayButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!checkDeviceSetting()) return;

                Intent intent = new Intent(activity, PaymentActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("paymentType", "kakaoPay");
                intent.putExtra("amount", amountTextView.getText().toString().replace(",", ""));
                activity.startActivity(intent);
            }
        });

        findViewById(R.id.cashButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!checkDeviceSetting()) return;

                Intent intent = new Intent(activity, PaymentActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("paymentType", "cashSave");
                intent.putExtra("amount", amountTextView.getText().toString().replace(",", ""));
                activity.startActivity(intent);
            }
        });

        // Cancellation opens its own selection screen and passes no amount.
        findViewById(R.id.transactionCancelLayout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!checkDeviceSetting()) return;

                Intent intent = new Intent(activity, TranCancelSelectActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                activity.startActivity(intent);
            }
        });

        // Each digit button sends its view tag, so the layout must set tags such as "1", "00" or
        // "000"; a button without a tag would fail at getTag().toString().
        findViewById(R.id.num1Button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String input = view.getTag().toString();
                inputNumber(input);
            }
        });

        findViewById(R.id.num2Button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String input = view.getTag().toString();
                inputNumber(input);
            }
        });

        findViewById(R.id.num3Button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String input = view.getTag().toString();
                inputNumber(input);
            }
        });

        findViewById(R.id.num4Button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String input = view.getTag().toString();
                inputNumber(input);
            }
        });

        findViewById(R.id.num5Button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String input = view.getTag().toString();
                inputNumber(input);
            }
        });

        findViewById(R.id.num6Button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String input = view.getTag().toString();
                inputNumber(input);
            }
        });

        findViewById(R.id.num7Button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String input = view.getTag().toString();
                inputNumber(input);
            }
        });

        findViewById(R.id.num8Button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String input = view.getTag().toString();
                inputNumber(input);
            }
        });

        findViewById(R.id.num9Button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String input = view.getTag().toString();
                inputNumber(input);
            }
        });

        findViewById(R.id.num00Button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String input = view.getTag().toString();
                inputNumber(input);
            }
        });

        findViewById(R.id.num0Button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String input = view.getTag().toString();
                inputNumber(input);
            }
        });

        findViewById(R.id.num000Button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String input = view.getTag().toString();
                inputNumber(input);
            }
        });

        // Backspace removes the last digit. With "1234" the text becomes the formatted "123"; with
        // a single digit the field is cleared and the hint shown instead, so no formatted empty
        // string is produced.
        findViewById(R.id.backLayout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String amount = amountTextView.getText().toString().replace(",", "");
                if (amount.length() == 0) return;

                if (amount.length() == 1) {
                    amountHintTextView.setVisibility(VISIBLE);
                    amountTextView.setText("");
                } else {
                    amount = amount.substring(0, amount.length() - 1);
                    amountTextView.setText(UtilManager.ConvertCurrencyFormat(amount));
                }
            }
        });

        // Reprints the last stored transaction; an empty stored transaction type means no earlier
        // transaction, and a notice is shown instead.
        findViewById(R.id.receiptPrintButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String lastAuthInfoTranType = SharedPrefManager.getInstance(activity).GetString("LastAuthInfo", "last_auth_info_tran_type", "");
                if (lastAuthInfoTranType.length() == 0) {

                    CommonDialog dialog = new CommonDialog(activity, "직전 거래가 존재하지 않습니다.", "", "확인", null);
                    dialog.show();
                } else {
                    receiptPrint();
                }
            }
        });

        // Clears the amount and brings back the hint, the same reset done after each print
        // attempt.
        findViewById(R.id.resetNumButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                amountHintTextView.setVisibility(VISIBLE);
                amountTextView.setText("");
            }
        });

        findViewById(R.id.settingButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, AdminLoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                activity.startActivity(intent);
            }
        });

        // The main payment button may charge directly from this screen or open the payment screen;
        // directPayment decides.
        findViewById(R.id.paymentButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                directPayment();
            }
        });

        // The store center phone number is shown once at construction and is empty when store info
        // was never downloaded.
        String storeCenterTelNumber = SharedPrefManager.getInstance(activity).GetString("StoreInfo", "store_center_tel_number", "");
        storeCenterTelNumberTextView.setText(storeCenterTelNumber);

        // Only one device path is built: a CAT terminal or a card reader, never both.
        if (hardwareTypeEnum.equals(Constants.HardwareType.CAT)) {
            initCatDevice();
        } else {
            initReaderDevice();
        }
    }

    /**
     * Creates the networked terminal client from the stored address and port and installs the
     * listener that maps its progress, result and error events onto this view's dialogs.
     */
    private void initCatDevice() {
        String catIp = SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "cat_ip", "");
        String catPortStr = SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "cat_port", "");
        // The port is stored as text and converted here; checkDeviceSetting checks that it is
        // non-empty only later, at button time.
        int catPort = Integer.parseInt(catPortStr);

        catTerminalManager = new CatTerminalManager(getContext(), catIp, catPort);
        catTerminalManager.setCatRequestEventListener(new CatEventListener() {
            @Override
            public void OnInfoResult(String resultCode, String message, String requestFunc, String deviceInfo, String retryTime, String value1, String value2, String value3) {

            }

            // Progress codes from the terminal: "1" shows the card-insert dialog, "2" replaces it
            // with the approval dialog, and "3" closes the approval dialog; any other code is
            // ignored.
            @Override
            public void OnProgressChanged(String progressCode) {
                switch (progressCode) {
                    case "1":
                        if (paymentProcessDialog != null) {
                            if (paymentProcessDialog.isShowing()) paymentProcessDialog.dismiss();
                            paymentProcessDialog = null;
                        }
                        // The cancel action of this dialog sends a cancel to the terminal rather
                        // than only closing the dialog, so the terminal stops waiting for a card.
                        paymentProcessDialog = new PaymentProcessDialog(getContext(), "신용카드를 그림과 같이 단말기에 끝까지 꽂아주세요.", amountTextView.getText().toString() + "원", new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                catTerminalManager.sendCancelCat();
                            }
                        });
                        // setCatCard switches the dialog to the CAT terminal style before it is
                        // shown.
                        paymentProcessDialog.setCatCard();
                        paymentProcessDialog.show();
                        break;
                    case "2":
                        if (paymentProcessDialog != null) {
                            if (paymentProcessDialog.isShowing()) paymentProcessDialog.dismiss();
                            paymentProcessDialog = null;
                        }
                        if (approvalProcessDialog != null) {
                            if (approvalProcessDialog.isShowing()) approvalProcessDialog.dismiss();
                            approvalProcessDialog = null;
                        }
                        approvalProcessDialog = new ApprovalProcessDialog(getContext(), "승인 처리 진행 중입니다.", amountTextView.getText().toString() + "원");
                        approvalProcessDialog.show();
                        break;
                    case "3":
                        if (approvalProcessDialog != null) {
                            if (approvalProcessDialog.isShowing()) approvalProcessDialog.dismiss();
                            approvalProcessDialog = null;
                        }
                        break;
                }
            }

            // Closes the approval dialog and shows the result; only result code "0000" counts as
            // approved, and any other code is shown with the terminal's response message.
            @Override
            public void OnApprovalResult(JSONObject request, String resultCode, String cardNum, String companyCode, String approvalDateTime, String approvalDate, String approvalTime, String approvalNo, String cardName, String issuerName, String purchaseCode, String purchaseName, String respMsg, String printMsg, String mobileReceiptCode, String realCardNum, String signYn, String certYn, String txNum, String dccYn, String isos) {
                if (approvalProcessDialog != null) {
                    if (approvalProcessDialog.isShowing()) approvalProcessDialog.dismiss();
                    approvalProcessDialog = null;
                }

                if (resultCode.equals("0000")) {
                    ApprovalSuccessDialog approvalSuccessDialog = new ApprovalSuccessDialog(getContext(), "1");
                    // Printing starts only after the user dismisses the success dialog, so the
                    // receipt is never sent while the dialog is still visible.
                    approvalSuccessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Values come from the CAT request keys (Halbu, Amount, Tax, ...).
                            // NonTax was sent zero-padded, so parsing and re-formatting strips the
                            // padding: "000000000" becomes "0". The card number, approval data and
                            // print message come from the terminal result, and reprintYn is "N".
                            printProcess(request.optString("tranType"), request.optString("paymentType"), txNum, request.optString("Halbu"), cardNum, companyCode, approvalDateTime, request.optString("Amount"), request.optString("Tax"), request.optString("ServiceFee"), String.valueOf(Long.parseLong(request.optString("NonTax"))), request.optString("TotalAmount"), approvalNo, purchaseName, issuerName, printMsg, dccYn, isos, "N");
                        }
                    });
                    approvalSuccessDialog.show();
                } else {
                    ApprovalFailDialog approvalFailDialog = new ApprovalFailDialog(getContext(), "1", resultCode, respMsg);
                    approvalFailDialog.show();
                }
            }

            // Terminal errors close whichever progress dialog is open and show the message; the
            // entered amount is kept so the user can retry.
            @Override
            public void OnError(String message, String detail) {
                if (paymentProcessDialog != null) {
                    if (paymentProcessDialog.isShowing()) paymentProcessDialog.dismiss();
                    paymentProcessDialog = null;
                }
                if (approvalProcessDialog != null) {
                    if (approvalProcessDialog.isShowing()) approvalProcessDialog.dismiss();
                    approvalProcessDialog = null;
                }
                CommonDialog dialog = new CommonDialog(getContext(), message, "error", "확인", null);
                dialog.show();
            }

            @Override
            public void OnPrintResult(String result) {

            }
        });
    }

    /**
     * Picks the reader manager from the stored reader type and detail type and installs the
     * listener that handles card data, print status, errors and approval results. Only
     * ReaderType.KOVAN looks at the detail type; with any other detail value, and for unknown
     * reader types, deviceManager stays null and no listener is installed.
     */
    private void initReaderDevice() {
        String readerType = SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "reader_type", "");
        String readerDetailType = SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "reader_detail_type", "");

        Constants.ReaderType readerTypeEnum = Constants.ReaderType.getByCode(readerType);
        Constants.ReaderDetailType readerDetailTypeEnum = Constants.ReaderDetailType.getByCode(readerDetailType);

        // Reset first so that an unmatched type leaves null and not an older manager.
        deviceManager = null;
        if (readerTypeEnum.equals(Constants.ReaderType.KOVAN)) {
            if (readerDetailTypeEnum.equals(Constants.ReaderDetailType.NOMAL_READER)) {
                deviceManager = new NormalReaderManager(getContext());
            } else if (readerDetailTypeEnum.equals(Constants.ReaderDetailType.MULTI_PAD)) {
                deviceManager = new MultiPadReaderManager(getContext());
            }
        } else if (readerTypeEnum.equals(Constants.ReaderType.PAX)) {
            deviceManager = new PaxReaderManager(getContext());
        } else if (readerTypeEnum.equals(Constants.ReaderType.C1IT)) {
            deviceManager = new C1itReaderManager(getContext());
        } else if (readerTypeEnum.equals(Constants.ReaderType.TELRENO)) {
            deviceManager = new ZoaReaderManager(getContext());
        } else if (readerTypeEnum.equals(Constants.ReaderType.PAX_BLE)) {
            deviceManager = new PaxBleReaderManager(getContext());
        }

        if (deviceManager != null) {
            deviceManager.SetReaderRequestEventListener(new ReaderRequestEventListener() {
                @Override
                public void onReceiveNeedPinBlock(String encKeyData) {

                }

                @Override
                public void OnReceiveSignComplete() {

                }

                @Override
                public void OnReceiveSignRealtimeData(int xDot, int yDot) {

                }

                @Override
                public void OnReceivePinComplete(String key) {

                }

                @Override
                public void OnReceivePinLive(String key) {

                }

                @Override
                public void onReceiveSelectAppeal(String appealKey, String appealValue) {

                }

                // The reader answers both a receipt print and a card read through this callback;
                // receiptPrintRequestYn decides which one this is. The device is disconnected
                // first in both cases.
                @Override
                public void OnReadData(byte[] rResponse) {
                    deviceManager.DisconnectDevice();

                    if (receiptPrintRequestYn) {
                        boolean printSuccessYn = false;
                        String resultStr = "";

                        // Print status is parsed only for the C1IT and TELRENO readers. For any
                        // other reader type, printSuccessYn stays false and the toast reports a
                        // failure with an empty reason.
                        if (readerTypeEnum.equals(Constants.ReaderType.C1IT)) {
                            // For ReaderType.C1IT, a status is only read when byte 1 equals 0xC6;
                            // byte 4 then holds an ASCII digit where '0' means printed and '1',
                            // '2' or any other value give a failure reason. If byte 1 differs, the
                            // print counts as failed with an empty reason.
                            if (rResponse[1] == (byte) 0xC6) {
                                if (rResponse[4] == 0x30) {
                                    printSuccessYn = true;
                                } else if (rResponse[4] == 0x31) {
                                    printSuccessYn = false;
                                    resultStr = "용지 없음";
                                } else if (rResponse[4] == 0x32) {
                                    printSuccessYn = false;
                                    resultStr = "전원 부족";
                                } else {
                                    printSuccessYn = false;
                                    resultStr = "기타오류";
                                }
                            }
                        } else if (readerTypeEnum.equals(Constants.ReaderType.TELRENO)) {
                            ByteArray array = new ByteArray(rResponse);
                            // For TELRENO, the two bytes at offsets 4 and 5 form a status text.
                            // Only "P0" to "P3" count as failures, and any other pair, including
                            // unexpected ones, is taken as success.
                            String errorCode = new String(array.indexRangeData(4, 5));
                            switch (errorCode) {
                                case "P0":
                                    resultStr = "용지 없음";
                                    printSuccessYn = false;
                                    break;
                                case "P1":
                                    resultStr = "커버 열림";
                                    printSuccessYn = false;
                                    break;
                                case "P2":
                                    resultStr = "예열 불량";
                                    printSuccessYn = false;
                                    break;
                                case "P3":
                                    resultStr = "전원 부족";
                                    printSuccessYn = false;
                                    break;
                                default:
                                    printSuccessYn = true;
                                    break;
                            }
                        }

                        // The print dialog is dismissed directly without an isShowing check, and
                        // the field is cleared so a later print creates a new one.
                        if (requestProcessDialog != null) {
                            requestProcessDialog.dismiss();
                            requestProcessDialog = null;
                        }

                        // Success and failure both clear the amount; failure also shows a toast
                        // with the reason appended, for example the no-paper text.
                        if (printSuccessYn) {
                            amountHintTextView.setVisibility(VISIBLE);
                            amountTextView.setText("");
                        } else {
                            Toast.makeText(getContext(), "영수증출력에 실패하였습니다." + resultStr, Toast.LENGTH_SHORT).show();
                            amountHintTextView.setVisibility(VISIBLE);
                            amountTextView.setText("");
                        }
                        callSystemGc();
                    } else {
                        if (paymentProcessDialog != null) {
                            if (paymentProcessDialog.isShowing()) paymentProcessDialog.dismiss();
                            paymentProcessDialog = null;
                        }
                        if (approvalProcessDialog != null) {
                            if (approvalProcessDialog.isShowing()) approvalProcessDialog.dismiss();
                            approvalProcessDialog = null;
                        }
                        approvalProcessDialog = new ApprovalProcessDialog(getContext(), "승인 처리 진행 중입니다.", amountTextView.getText().toString() + "원");
                        approvalProcessDialog.show();

                        // The raw bytes read from the card go unchanged to the manager, which
                        // reports back through OnApprovalResult or OnError.
                        deviceManager.ApprovalRequest(rResponse);
                    }
                }

                // In print mode, any error ends the print: toast, dialog closed, amount cleared.
                // In payment mode, the method name decides between a fallback prompt and aborting
                // the transaction.
                @Override
                public void OnError(String method, String message) {
                    if (receiptPrintRequestYn) {
                        Toast.makeText(getContext(), "영수증출력에 실패하였습니다.", Toast.LENGTH_SHORT).show();
                        if (requestProcessDialog != null) {
                            requestProcessDialog.dismiss();
                            requestProcessDialog = null;
                        }
                        amountHintTextView.setVisibility(VISIBLE);
                        amountTextView.setText("");
                        callSystemGc();
                    } else {
                        // A "fallback" error keeps the transaction alive: the open insert dialog
                        // changes to its fallback state and shows the reader's message, and the
                        // request is not cancelled.
                        if (method.equals("fallback")) {
                            paymentProcessDialog.setFallback();
                            paymentProcessDialog.setMessage(message);
                        } else {
                            // Any other payment error cancels the reader request before the
                            // dialogs close, so the reader does not keep waiting for a card.
                            deviceManager.RequestCancel();
                            if (paymentProcessDialog != null) {
                                if (paymentProcessDialog.isShowing()) paymentProcessDialog.dismiss();
                                paymentProcessDialog = null;
                            }
                            if (approvalProcessDialog != null) {
                                if (approvalProcessDialog.isShowing())
                                    approvalProcessDialog.dismiss();
                                approvalProcessDialog = null;
                            }
                            CommonDialog dialog = new CommonDialog(getContext(), message, "error", "확인", null);
                            dialog.show();
                        }
                    }
                }

                // Disconnects the reader before showing the result, so printProcess can connect
                // again for a reader-printed receipt.
                @Override
                public void OnApprovalResult(JSONObject request, ApprovalResult approvalResult) {
                    deviceManager.DisconnectDevice();

                    if (approvalProcessDialog != null) {
                        if (approvalProcessDialog.isShowing()) approvalProcessDialog.dismiss();
                        approvalProcessDialog = null;
                    }

                    // Success requires a non-null result carrying "0000". The failure branch shows
                    // the result code and server message of approvalResult, or empty ones when it
                    // is null.
                    if (approvalResult != null && approvalResult.getResultCode().equals("0000")) {
                        ApprovalSuccessDialog approvalSuccessDialog = new ApprovalSuccessDialog(getContext(), "1");
                        approvalSuccessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                // Reader request keys differ from the CAT ones (installPeriod,
                                // vatAmount, taxFreeAmount, ...). taxFreeAmount was sent
                                // zero-padded to 8 digits, so "00000000" becomes "0" here, and
                                // reprintYn is "N".
                                printProcess(request.optString("tranType"), request.optString("paymentType"), approvalResult.getReceiptNo(), request.optString("installPeriod"), approvalResult.getCardBinNum(), approvalResult.getCreditMbrCode(), approvalResult.getRespServerTime(), request.optString("amount"), request.optString("vatAmount"), request.optString("serviceAmount"), String.valueOf(Long.parseLong(request.optString("taxFreeAmount"))), request.optString("totalAmount"), approvalResult.getApprovalNo(), approvalResult.getPurchaseName(), approvalResult.getIssuerName(), approvalResult.getPrintMsg(), approvalResult.getDccFlag(), approvalResult.getWcc(), "N");
                            }
                        });
                        approvalSuccessDialog.show();
                    } else {
                        ApprovalFailDialog approvalFailDialog = new ApprovalFailDialog(getContext(), "1", approvalResult != null ? approvalResult.getResultCode() : "", approvalResult != null ? approvalResult.getServerMsg() : "");
                        approvalFailDialog.show();
                    }
                }

                @Override
                public void OnMpmResult(JSONObject request, ApprovalResult approvalResult) {

                }

                @Override
                public void OnIntegrityResult(boolean isSuccess) {

                }

                @Override
                public void OnKeyDownloadResult(boolean isSuccess, String msg) {

                }

                @Override
                public void OnStoreInfoDownloadResult(boolean isSuccess, String msg) {

                }

                @Override
                public void OnApprovalSearchResult(String msg) {

                }

                @Override
                public void OnStatusCheck(boolean isWorking, String msg) {

                }
            });
        }
    }

    /**
     * Returns false at the first missing setting and shows a dialog that names the settings menu
     * to fix it. CAT needs a stored address, port and terminal id; a reader needs a stored serial
     * number and terminal id. Both paths require store_tid, but the message differs by path.
     */
    private boolean checkDeviceSetting() {
        if (hardwareTypeEnum.equals(Constants.HardwareType.CAT)) {
            String catIpStr = SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "cat_ip", "");
            String catPortStr = SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "cat_port", "");

            if (catIpStr.length() == 0 || catPortStr.length() == 0) {
                CommonDialog commonDialog = new CommonDialog(getContext(), "환경설정 > 장치설정 메뉴에서 단말기를 설정해주세요.", "error", "확인", null);
                commonDialog.show();
                return false;
            }

            String tid = SharedPrefManager.getInstance(getContext()).GetString("StoreInfo", "store_tid", "");
            if (tid.length() == 0) {
                CommonDialog commonDialog = new CommonDialog(getContext(), "환경설정 > 장치 설정 메뉴에서 연결 확인을 해주세요.", "error", "확인", null);
                commonDialog.show();
                return false;
            }
        } else {
            String readerSerialNumber = SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "reader_serial_number", "");
            if (readerSerialNumber.length() == 0) {
                CommonDialog commonDialog = new CommonDialog(getContext(), "환경설정 > 장치설정 메뉴에서 리더기를 설정해주세요.", "error", "확인", null);
                commonDialog.show();
                return false;
            }

            String tid = SharedPrefManager.getInstance(getContext()).GetString("StoreInfo", "store_tid", "");
            if (tid.length() == 0) {
                CommonDialog commonDialog = new CommonDialog(getContext(), "환경설정 > 단말기 정보 메뉴에서 가맹점 다운로드를 해주세요.", "error", "확인", null);
                commonDialog.show();
                return false;
            }
        }
        return true;
    }

    /**
     * Appends a key's digits to the amount. Zero keys are ignored while the field is empty, so the
     * amount never starts with 0, and input is refused when the result would pass 9 digits: with
     * "12345678", a "00" key would make 10 digits and is dropped, while "0" is accepted.
     */
    private void inputNumber(String inputStr) {
        String amountStr = amountTextView.getText().toString().replace(",", "");
        if ((inputStr.equals("00") || inputStr.equals("0") || inputStr.equals("000")) && amountStr.length() == 0)
            return;
        if (amountStr.length() + inputStr.length() > 9) return;

        String resultAmount = amountStr + inputStr;
        // The hint is hidden only when a digit is accepted, so rejected zero presses on an empty
        // field leave it visible.
        amountHintTextView.setVisibility(GONE);
        amountTextView.setText(UtilManager.ConvertCurrencyFormat(resultAmount));
    }

    /**
     * Loads every field of the last stored transaction from LastAuthInfo and prints it as a
     * reprint ("Y"), with an empty print message. It is only reached when the stored transaction
     * type is non-empty.
     */
    private void receiptPrint() {
        String lastAuthInfoTranType = SharedPrefManager.getInstance(activity).GetString("LastAuthInfo", "last_auth_info_tran_type", "");
        String lastAuthInfoPaymentType = SharedPrefManager.getInstance(getContext()).GetString("LastAuthInfo", "last_auth_info_payment_type", "");
        String lastAuthInfoReceiptNo = SharedPrefManager.getInstance(getContext()).GetString("LastAuthInfo", "last_auth_info_receipt_no", "");
        String lastAuthInfoInstallPeriod = SharedPrefManager.getInstance(getContext()).GetString("LastAuthInfo", "last_auth_info_install_period", "");
        String lastAuthInfoCardNo = SharedPrefManager.getInstance(getContext()).GetString("LastAuthInfo", "last_auth_info_card_bin", "");
        String lastAuthInfoMbrCode = SharedPrefManager.getInstance(getContext()).GetString("LastAuthInfo", "last_auth_info_mbr_code", "");
        String lastAuthInfoTranDateTime = SharedPrefManager.getInstance(getContext()).GetString("LastAuthInfo", "last_auth_info_tran_datetime", "");
        String lastAuthInfoAmount = SharedPrefManager.getInstance(getContext()).GetString("LastAuthInfo", "last_auth_info_amount", "");
        String lastAuthInfoVatAmount = SharedPrefManager.getInstance(getContext()).GetString("LastAuthInfo", "last_auth_info_vat_amount", "");
        String lastAuthInfoServiceFee = SharedPrefManager.getInstance(getContext()).GetString("LastAuthInfo", "last_auth_info_service_amount", "");
        String lastAuthInfoNoTaxAmount = SharedPrefManager.getInstance(getContext()).GetString("LastAuthInfo", "last_auth_info_tax_free_amount", "");
        String lastAuthInfoTotalAmount = SharedPrefManager.getInstance(getContext()).GetString("LastAuthInfo", "last_auth_info_total_amount", "");
        String lastAuthInfoApprovalNo = SharedPrefManager.getInstance(getContext()).GetString("LastAuthInfo", "last_auth_info_approval_no", "");
        String lastAuthInfoPurchase = SharedPrefManager.getInstance(getContext()).GetString("LastAuthInfo", "last_auth_info_purchase", "");
        String lastAuthInfoIssuer = SharedPrefManager.getInstance(getContext()).GetString("LastAuthInfo", "last_auth_info_issuer", "");
        String lastAuthInfoDccFlag = SharedPrefManager.getInstance(getContext()).GetString("LastAuthInfo", "last_auth_info_dcc_flag", "");
        String lastAuthInfoWcc = SharedPrefManager.getInstance(getContext()).GetString("LastAuthInfo", "last_auth_info_wcc", "");

        printProcess(lastAuthInfoTranType, lastAuthInfoPaymentType, lastAuthInfoReceiptNo, lastAuthInfoInstallPeriod, lastAuthInfoCardNo, lastAuthInfoMbrCode, lastAuthInfoTranDateTime, lastAuthInfoAmount, lastAuthInfoVatAmount, lastAuthInfoServiceFee, String.valueOf(Long.parseLong(lastAuthInfoNoTaxAmount)), lastAuthInfoTotalAmount, lastAuthInfoApprovalNo, lastAuthInfoPurchase, lastAuthInfoIssuer, "", lastAuthInfoDccFlag, lastAuthInfoWcc, "Y");
    }

    /**
     * Decides between charging now and opening the full payment screen. Direct charge needs an
     * amount below the installment limit (default 50000), no tax-free or service amounts, and VAT
     * either off or already included. For example, 30000 with default settings qualifies, while
     * 60000 opens the payment screen where installments can be chosen.
     */
    private void directPayment() {
        String amountStr = amountTextView.getText().toString().replace(",", "");
        // An empty amount does nothing: no dialog and no navigation.
        if (amountStr.length() != 0) {
            String vatUseYn = SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "vat_use_yn", "1");
            String vatAmountYn = SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "amount_inner_vat_yn", "1");
            String noTaxUseYn = SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "tax_free_yn", "0");
            String serviceUseYn = SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "service_amount_yn", "0");
            long installMaxAmount = Long.parseLong(SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "installment_amount", "50000"));

            long amount = Long.parseLong(amountStr);
            // Amounts below the installment limit without tax-free or service amounts go straight to the device
            boolean possibleDirectPayment = false;
            if (amount >= installMaxAmount) {
                possibleDirectPayment = false;
            } else if (noTaxUseYn.equals("1") || serviceUseYn.equals("1")) {
                possibleDirectPayment = false;
            } else {
                possibleDirectPayment = true;
            }

            // With VAT enabled but not included in the typed amount, VAT would need to be added on
            // top, so the payment screen is used instead.
            if (possibleDirectPayment && vatUseYn.equals("1") && !vatAmountYn.equals("1")) {
                possibleDirectPayment = false;
            }

            if (possibleDirectPayment) {
                // A null manager on both paths means the stored reader type matched no manager in
                // initReaderDevice, and this dialog asks the user to choose another reader.
                if (deviceManager == null && catTerminalManager == null) {
                    CommonDialog commonDialog = new CommonDialog(getContext(), "미구현 리더기입니다.\n환경설정 > 장치설정 메뉴에서 리더기를 변경해주세요.", "error", "확인", null);
                    commonDialog.show();
                } else if (checkDeviceSetting()) {
                    String readerIntegrityResult = SharedPrefManager.getInstance(activity).GetString("ConfigInfo", "reader_integrity_result", "X");
                    // CAT skips the reader integrity check, which only applies to card readers.
                    if (hardwareTypeEnum.equals(Constants.HardwareType.CAT) || readerIntegrityResult.equals("O")) {
                        paymentCreditCardProcess();
                    } else {
                        CommonDialog dialog = new CommonDialog(activity, "리더기 무결성 점검에 실패하였습니다.\n환경설정 > 무결성 점검 메뉴에서 무결성을 점검해주세요.", "error", "확인", null);
                        dialog.show();
                    }
                }
            } else {
                // Not eligible for direct charge: the same routing as the credit card button,
                // except that the CAT path here also passes the amount.
                if (checkDeviceSetting()) {
                    String readerIntegrityResult = SharedPrefManager.getInstance(activity).GetString("ConfigInfo", "reader_integrity_result", "X");
                    if (hardwareTypeEnum.equals(Constants.HardwareType.CAT)) {
                        Intent intent = new Intent(activity, PaymentActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("paymentType", "creditCard");
                        intent.putExtra("amount", amountTextView.getText().toString().replace(",", ""));
                        activity.startActivity(intent);
                    } else if (readerIntegrityResult.equals("O")) {
                        Intent intent = new Intent(activity, PaymentActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("paymentType", "creditCard");
                        intent.putExtra("amount", amountTextView.getText().toString().replace(",", ""));
                        activity.startActivity(intent);
                    } else {
                        CommonDialog dialog = new CommonDialog(activity, "리더기 무결성 점검에 실패하였습니다.\n환경설정 > 무결성 점검 메뉴에서 무결성을 점검해주세요.", "error", "확인", null);
                        dialog.show();
                    }
                }
            }
        }
    }

    /**
     * Builds the sale request and sends it to the active device. The VAT share is taken from the
     * VAT-inclusive amount: with amount 11000 and vat_value "10", 11000 / 1.1 = 10000, so VAT is
     * 1000 and the supply amount is 10000. Service and tax-free amounts are always 0 on this path
     * because directPayment excludes them.
     */
    private void paymentCreditCardProcess() {
        String vatUseYn = SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "vat_use_yn", "1");
        String vatValue = SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "vat_value", "10");

        if (hardwareTypeEnum.equals(Constants.HardwareType.CAT)) {
            long amount = 0;
            try {
                // A parse failure leaves amount at 0, which directPayment's earlier checks make
                // unlikely because it already parsed the same text.
                amount = Long.parseLong(amountTextView.getText().toString().replace(",", ""));
            } catch (Exception e) {
            }

            long vatAmount = 0;
            if (vatUseYn.equals("1")) {
                // The division mixes long and float, so it runs in float, and Math.round of a
                // float gives an int that is widened to long.
                vatAmount = Math.round(amount / (1 + (Float.parseFloat(vatValue) / 100)));
                vatAmount = amount - vatAmount;
            } else {
                vatAmount = 0;
            }

            long serviceFee = 0;
            long nonTax = 0;

            JSONObject requestObject = new JSONObject();
            try {
                requestObject.put("paymentType", "creditCard");
                requestObject.put("tranType", "1");
                requestObject.put("TranCode", "X0");
                requestObject.put("Halbu", "00");
                // The CAT request wants amounts as 9-digit zero-padded text, for example 10000
                // becomes "000010000", while TotalAmount is stored as a plain number.
                requestObject.put("Amount", String.format("%09d", amount - vatAmount));
                requestObject.put("Tax", String.format("%09d", vatAmount));
                requestObject.put("OrgTranDate", "");
                requestObject.put("OrgApprovalNum", "");
                requestObject.put("IdentificationNum", "");
                requestObject.put("TaxSetting", "NYN");
                requestObject.put("ServiceFee", String.format("%09d", serviceFee));
                requestObject.put("NonTax", String.format("%09d", nonTax));
                requestObject.put("ReceiptYN", "N");
                requestObject.put("SignDataYN", "Y");
                requestObject.put("TotalAmount", amount);
            } catch (JSONException e) {
                // A JSONException is rethrown unchecked, so a bad put stops the flow rather than
                // sending a partial request.
                throw new RuntimeException(e);
            }

            // From here the terminal reports through the CatEventListener set in initCatDevice;
            // progress code "1" opens the insert dialog.
            catTerminalManager.sendTransactionCat(requestObject);
        } else {
            String readerSerialName = SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "reader_serial_name", "");
            String readerSerialNumber = SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "reader_serial_number", "");
            // The reader must be connected before the dialog is shown and the request sent; if it
            // fails, no dialog is created and the amount stays for a retry.
            if (!deviceManager.ConnectDevice(readerSerialName, readerSerialNumber)) {
                CommonDialog commonDialog = new CommonDialog(getContext(), "리더기 연결에 실패하였습니다.\n리더기 연결을 확인해주세요.", "error", "확인", null);
                commonDialog.show();
                return;
            }

            long amount = 0;
            try {
                amount = Long.parseLong(amountTextView.getText().toString().replace(",", ""));
            } catch (Exception e) {
            }

            long vatAmount = 0;
            if (vatUseYn.equals("1")) {
                vatAmount = Math.round(amount / (1 + (Float.parseFloat(vatValue) / 100)));
                vatAmount = amount - vatAmount;
            } else {
                vatAmount = 0;
            }

            long nonTaxFree = 0;

            JSONObject requestObject = new JSONObject();
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                Date time = Calendar.getInstance().getTime();

                requestObject.put("paymentType", "creditCard");
                requestObject.put("tranType", "1");
                requestObject.put("tid", SharedPrefManager.getInstance(getContext()).GetString("StoreInfo", "store_tid", ""));
                requestObject.put("businessNumber", SharedPrefManager.getInstance(getContext()).GetString("StoreInfo", "store_business_number", ""));
                requestObject.put("transCode", "S0");
                requestObject.put("amount", amount);
                requestObject.put("orgAmount", amount - vatAmount);
                requestObject.put("vatAmount", vatAmount);
                requestObject.put("serviceAmount", 0L);
                // Unlike the other amounts, taxFreeAmount is 8-digit zero-padded text, which
                // OnApprovalResult later turns back into a plain number for the receipt.
                requestObject.put("taxFreeAmount", String.format("%08d", nonTaxFree));
                requestObject.put("totalAmount", amount);
                requestObject.put("orgApprovalNo", "");
                requestObject.put("orgTranDate", "");
                requestObject.put("installPeriod", "00");
                // Characters 8 to 13 of the yyyyMMddHHmmss timestamp give the HHmmss part, used as
                // the transaction serial.
                requestObject.put("tranSerial", format.format(time).substring(8, 14));
                requestObject.put("seumGbun", "  ");
                requestObject.put("multiUse", SharedPrefManager.getInstance(getContext()).GetString("StoreInfo", "store_multi_use", ""));
                requestObject.put("requestDateTime", format.format(time));
            } catch (Exception e) {
            }

            if (paymentProcessDialog != null) {
                if (paymentProcessDialog.isShowing()) paymentProcessDialog.dismiss();
                paymentProcessDialog = null;
            }
            // Cancelling from this dialog sends a cancel to the reader; OnError then closes the
            // dialogs.
            paymentProcessDialog = new PaymentProcessDialog(getContext(), "신용카드를 그림과 같이 IC카드 리더기에 끝까지 꽂아주세요.", amountTextView.getText().toString() + "원", new OnClickListener() {
                @Override
                public void onClick(View view) {
                    deviceManager.RequestCancel();
                }
            });
            paymentProcessDialog.show();

            // Reader responses from now on belong to the payment, not to an earlier receipt print
            receiptPrintRequestYn = false;
            deviceManager.SendTransaction(requestObject);
        }
    }

    /**
     * Prints or shows the receipt for an approval or a reprint. When customer receipts are on
     * (default), the receipt screen gets every field and renders it itself. Otherwise, if store or
     * card copies are on, a receipt is built here and sent either to the reader's own printer or
     * to an external print app. If neither is on, the amount is just cleared.
     */
    private void printProcess(String tranType, String paymentType, String receiptNo, String installPeriod, String cardNum, String companyCode, String approvalDateTime, String amount, String vatAmount, String serviceAmount, String nonTaxAmount, String totalAmount, String approvalNo, String purchase, String issuer, String printMsg, String dccYn, String isos, String reprintYn) {
        String receiptCustomerYn = SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "receipt_customer_yn", "1");
        String receiptStoreYn = SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "receipt_store_yn", "1");
        String receiptCardYn = SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "receipt_card_yn", "0");

        String printerType = SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "printer_type", "");
        String readerType = SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "reader_type", "");
        Constants.PrinterType printerTypeEnum = Constants.PrinterType.getByCode(printerType);
        Constants.ReaderType readerTypeEnum = Constants.ReaderType.getByCode(readerType);

        // Any card payment with installments (period other than "00") always gets a store copy,
        // whatever the setting.
        if (!paymentType.equals("cashSave") && !installPeriod.equals("00")) {
            receiptStoreYn = "1";
        }

        // A null print message, as passed by the CAT and reader callbacks when none is returned,
        // becomes empty so trim() and the intent extra stay non-null.
        String printMsgStr = printMsg == null ? "" : printMsg;

        if (receiptCustomerYn.equals("1")) {
            Intent intent = new Intent(activity, ReceiptPrintActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("tranType", tranType);
            intent.putExtra("paymentType", paymentType);
            intent.putExtra("receiptNo", receiptNo);
            intent.putExtra("installPeriod", installPeriod);
            intent.putExtra("cardNo", cardNum);
            intent.putExtra("mbrCode", companyCode);
            intent.putExtra("tranDateTime", approvalDateTime);
            intent.putExtra("amount", amount);
            intent.putExtra("vatAmount", vatAmount);
            intent.putExtra("serviceAmount", serviceAmount);
            intent.putExtra("taxFreeAmount", nonTaxAmount);
            intent.putExtra("totalAmount", totalAmount);
            intent.putExtra("approvalNo", approvalNo);
            intent.putExtra("purchaseName", purchase);
            intent.putExtra("issuerName", issuer);
            intent.putExtra("printMsg", printMsgStr);
            intent.putExtra("dccFlag", dccYn);
            intent.putExtra("wcc", isos);
            intent.putExtra("reprintYn", reprintYn);
            activity.startActivity(intent);
            // The receipt screen takes over printing, so the amount is not cleared on this path.
            callSystemGc();
        } else {
            if (receiptStoreYn.equals("1") || receiptCardYn.equals("1")) {
                // Reached only with customer receipts off; installment card payments turn the
                // customer copy back on, so it is printed together with the store copy.
                if (!paymentType.equals("cashSave") && !installPeriod.equals("00")) {
                    receiptCustomerYn = "1";
                }

                String tid = SharedPrefManager.getInstance(getContext()).GetString("StoreInfo", "store_tid", "");
                // Masks the terminal id by replacing its first three characters: "1234567" prints
                // as "***4567"; ids of three characters or fewer print unchanged.
                if (tid.length() > 3) {
                    tid = "***" + tid.substring(3);
                }

                String businessNumberStr = SharedPrefManager.getInstance(getContext()).GetString("StoreInfo", "store_business_number", "");
                // Formats the business number as 3-2-rest: "1234567890" becomes "123-45-67890";
                // five or fewer characters print unchanged.
                if (businessNumberStr.length() > 5) {
                    businessNumberStr = businessNumberStr.substring(0, 3) + "-" + businessNumberStr.substring(3, 5) + "-" + businessNumberStr.substring(5);
                }

                String storeName = SharedPrefManager.getInstance(getContext()).GetString("StoreInfo", "store_name", "");
                String storeBossName = SharedPrefManager.getInstance(getContext()).GetString("StoreInfo", "store_boss_name", "");
                String storeTelNumber = SharedPrefManager.getInstance(getContext()).GetString("StoreInfo", "store_tel_number", "");
                String storeAddress = SharedPrefManager.getInstance(getContext()).GetString("StoreInfo", "store_address", "");

                String installMonth = "";
                // For cashSave the installment field holds a receipt purpose code: "00", "10",
                // "20" and "30" map to one deduction label, "01" and "11" to the business expense
                // label, and "02" to self-issued. Any other code leaves the label empty.
                if (paymentType.equals("cashSave")) {
                    if (installPeriod.equals("00") || installPeriod.equals("10") || installPeriod.equals("20") || installPeriod.equals("30")) {
                        installMonth = "개인소득공제";
                    } else if (installPeriod.equals("01") || installPeriod.equals("11")) {
                        installMonth = "사업자지출증빙";
                    } else if (installPeriod.equals("02")) {
                        installMonth = "자진발급";
                    }
                } else {
                    if (installPeriod.equals("00")) {
                        installMonth = "일시불";
                    } else {
                        // Card installment periods print as a month count without the leading
                        // zero: "03" becomes "3" plus the months suffix. A non-numeric period
                        // would throw here.
                        installMonth = Integer.parseInt(installPeriod) + "개월";
                    }
                }

                String deviceInfo = "";
                try {
                    // Splits a 12-character approval time into two-digit groups: "123456123456"
                    // prints as "12.34.56 12:34:56". A value shorter than 10 characters throws and
                    // leaves the field empty; a null value is caught the same way.
                    deviceInfo = approvalDateTime.substring(0, 2) + "." + approvalDateTime.substring(2, 4) + "." + approvalDateTime.substring(4, 6) + " " + approvalDateTime.substring(6, 8) + ":" + approvalDateTime.substring(8, 10) + ":" + approvalDateTime.substring(10);
                } catch (Exception e) {
                    deviceInfo = "";
                }

                String dccFlagStr = dccYn == null ? "" : dccYn;
                // A missing card entry mode defaults to "I", which is treated as an IC read.
                String wccStr = isos == null ? "I" : isos;

                String dccInfo = "";
                // An empty DCC flag prints no line; "N" selects one note and any other non-empty
                // value the other.
                if (dccFlagStr.length() > 0) {
                    if (dccFlagStr.equals("N")) {
                        dccInfo = "매입사 제출요망";
                    } else {
                        dccInfo = "자동이체 전표";
                    }
                }

                KovanPrintDefine.AUTH_TYPE authType = KovanPrintDefine.AUTH_TYPE.AUTH_CREDIT;
                // Transaction type "1" is an approval; every other value prints as a cancellation.
                if (tranType.equals("1")) {
                    authType = KovanPrintDefine.AUTH_TYPE.AUTH_CREDIT;
                } else {
                    authType = KovanPrintDefine.AUTH_TYPE.CANCEL_CREDIT;
                }

                KovanPrintDefine.WCC_TYPE wccType = KovanPrintDefine.WCC_TYPE.IC;
                // Any entry mode other than "I" switches to the swipe variants of the approval or
                // cancel type; "S" prints as swipe, "F" as NFC, and anything else as no mode.
                if (wccStr.equals("I")) {
                    wccType = KovanPrintDefine.WCC_TYPE.IC;
                } else {
                    if (tranType.equals("1")) {
                        authType = KovanPrintDefine.AUTH_TYPE.AUTH_CREDIT_SWIP;
                    } else {
                        authType = KovanPrintDefine.AUTH_TYPE.CANCEL_CREDIT_SWIP;
                    }

                    if (wccStr.equals("S")) {
                        wccType = KovanPrintDefine.WCC_TYPE.SWIPE;
                    } else if (wccStr.equals("F")) {
                        wccType = KovanPrintDefine.WCC_TYPE.NFC;
                    } else {
                        wccType = KovanPrintDefine.WCC_TYPE.NONE;
                    }
                }

                // Line width in characters: 42 by default, 48 for a ReaderType.C1IT reader
                // printing on its own printer; external PAX printing sets its own width further
                // down.
                int receiptPrintWidth = 42;
                if (printerTypeEnum.equals(Constants.PrinterType.INNER_READER)) {
                    if (readerTypeEnum.equals(Constants.ReaderType.C1IT)) {
                        receiptPrintWidth = 48;
                    }
                }

                KovanReceiptBuilder builder = new KovanReceiptBuilder();
                // One builder holds every shared field; only the user type changes between copies,
                // so each copy must set its type before build().
                builder.setAuthType(authType).setTid(tid).setBizNo(businessNumberStr).setBizName(storeName).setOwnerName(storeBossName).setBizTel(storeTelNumber).setBizAddr(storeAddress).setStoreNo(companyCode).setPurchase(purchase).setIssuer(issuer).setInstall(installMonth).setCardNo(cardNum).setAuthDt(deviceInfo).setAuthNo(approvalNo).setSerialNo(receiptNo).setAmount(UtilManager.ConvertCurrencyFormat(amount) + "원").setTax(UtilManager.ConvertCurrencyFormat(vatAmount) + "원").setFee(UtilManager.ConvertCurrencyFormat(nonTaxAmount) + "원").setsFee(UtilManager.ConvertCurrencyFormat(serviceAmount) + "원").setTotalAmount(UtilManager.ConvertCurrencyFormat(totalAmount) + "원").setPrintMsg1(printMsgStr.trim()).setDccFlag(dccInfo).setWccType(wccType);

                if (printerTypeEnum.equals(Constants.PrinterType.INNER_READER)) {
                    String readerSerialName = SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "reader_serial_name", "");
                    String readerSerialNumber = SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "reader_serial_number", "");
                    // Printing on the reader needs a fresh connection, because approval callbacks
                    // disconnect the device. The print result comes back through OnReadData or
                    // OnError in the reader listener.
                    if (deviceManager.ConnectDevice(readerSerialName, readerSerialNumber)) {
                        // Set before sending so that the reader's next data callback is read as
                        // print status, not card data.
                        receiptPrintRequestYn = true;

                        requestProcessDialog = new RequestProcessDialog(getContext(), "영수증 출력중입니다.");
                        requestProcessDialog.show();

                        byte[] customerPrintBytes = null;
                        byte[] printKovanBytesGloddle = null;
                        byte[] cardPrintBytes = null;

                        boolean customerPrintBytesYn = receiptCustomerYn.equals("1");
                        boolean storePrintBytesYn = receiptStoreYn.equals("1");
                        boolean cardPrintBytesYn = receiptCardYn.equals("1");
                        int customerPrintBytesInt = customerPrintBytesYn ? 1 : 0;
                        int storePrintBytesInt = storePrintBytesYn ? 1 : 0;
                        int cardPrintBytesInt = cardPrintBytesYn ? 1 : 0;
                        // Counts the copies wanted. This branch needs the store or card copy on,
                        // so the count is at least 1, and the else branch below always prints
                        // exactly one copy.
                        int printCount = customerPrintBytesInt + storePrintBytesInt + cardPrintBytesInt;

                        if (printCount > 1) {
                            // With several copies, the receipt model and the three flags go to the
                            // manager, which handles the separate copies itself.
                            deviceManager.ReceiptPrint(builder.build(), receiptCustomerYn.equals("1"), receiptStoreYn.equals("1"), receiptCardYn.equals("1"));
                        } else {
                            // A single copy is rendered to bytes here; ReaderType.C1IT uses its
                            // own renderer, and other readers use the generic one.
                            if (readerTypeEnum.equals(Constants.ReaderType.C1IT)) {
                                if (receiptCustomerYn.equals("1")) {
                                    builder.setUserType(KovanPrintDefine.USER_TYPE.CUSTOMER);
                                    customerPrintBytes = KovanPrintUtils.PrintReceiptByC1it(receiptPrintWidth, builder.build());
                                }

                                if (receiptStoreYn.equals("1")) {
                                    builder.setUserType(KovanPrintDefine.USER_TYPE.STORE);
                                    printKovanBytesGloddle = KovanPrintUtils.PrintReceiptByC1it(receiptPrintWidth, builder.build());
                                }

                                if (receiptCardYn.equals("1")) {
                                    builder.setUserType(KovanPrintDefine.USER_TYPE.CARD);
                                    cardPrintBytes = KovanPrintUtils.PrintReceiptByC1it(receiptPrintWidth, builder.build());
                                }
                            } else {
                                if (receiptCustomerYn.equals("1")) {
                                    builder.setUserType(KovanPrintDefine.USER_TYPE.CUSTOMER);
                                    customerPrintBytes = KovanPrintUtils.PrintReceipt(receiptPrintWidth, builder.build());
                                }

                                if (receiptStoreYn.equals("1")) {
                                    builder.setUserType(KovanPrintDefine.USER_TYPE.STORE);
                                    printKovanBytesGloddle = KovanPrintUtils.PrintReceipt(receiptPrintWidth, builder.build());
                                }

                                if (receiptCardYn.equals("1")) {
                                    builder.setUserType(KovanPrintDefine.USER_TYPE.CARD);
                                    cardPrintBytes = KovanPrintUtils.PrintReceipt(receiptPrintWidth, builder.build());
                                }
                            }

                            // Merges the rendered copies; the two that were not requested stay
                            // null.
                            byte[] printBytes = UtilManager.MergeArrays(customerPrintBytes, printKovanBytesGloddle, cardPrintBytes);
                            deviceManager.ReceiptPrint(printBytes);
                        }
                    } else {
                        // Connection failure ends the print: toast and amount cleared, and
                        // receiptPrintRequestYn stays unchanged.
                        Toast.makeText(getContext(), "영수증출력에 실패하였습니다.", Toast.LENGTH_SHORT).show();
                        amountHintTextView.setVisibility(VISIBLE);
                        amountTextView.setText("");
                        callSystemGc();
                    }
                } else {
                    if (readerTypeEnum.equals(Constants.ReaderType.PAX)) {
                        String paxPrintReceiptType = SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "paxupperprint_type", "");
                        // For external printing on ReaderType.PAX, paxupperprint_type "1" selects
                        // 32 characters per line and any other value 48, replacing the earlier 42
                        // or 48.
                        if (paxPrintReceiptType.equals("1")) {
                            receiptPrintWidth = 32;
                        } else {
                            receiptPrintWidth = 48;
                        }
                    }

                    // The launcher is registered before launch so the result callback is in place
                    // for this request.
                    setPrintLauncher();

                    byte[] customerPrintBytes = null;
                    byte[] printKovanBytesGloddle = null;
                    byte[] cardPrintBytes = null;

                    if (receiptCustomerYn.equals("1")) {
                        builder.setUserType(KovanPrintDefine.USER_TYPE.CUSTOMER);
                        customerPrintBytes = KovanPrintUtils.PrintReceipt(receiptPrintWidth, builder.build());
                    }

                    if (receiptStoreYn.equals("1")) {
                        builder.setUserType(KovanPrintDefine.USER_TYPE.STORE);
                        printKovanBytesGloddle = KovanPrintUtils.PrintReceipt(receiptPrintWidth, builder.build());
                    }

                    if (receiptCardYn.equals("1")) {
                        builder.setUserType(KovanPrintDefine.USER_TYPE.CARD);
                        cardPrintBytes = KovanPrintUtils.PrintReceipt(receiptPrintWidth, builder.build());
                    }

                    // Unlike the reader path, all requested copies are always rendered here and
                    // merged into one byte stream.
                    byte[] printBytes = UtilManager.MergeArrays(customerPrintBytes, printKovanBytesGloddle, cardPrintBytes);

                    try {
                        // Sends the receipt to an external device-control app through a custom URI
                        // with ACTION_VIEW; the JSON request carries a device index and the merged
                        // bytes as Base64 without line breaks.
                        Intent intentRequest = new Intent(Intent.ACTION_VIEW, Uri.parse("devicecontrol_app://deviceprintactivity"));
                        intentRequest.putExtra("byActive", "OutSideBillPrinter");
                        JSONObject json = new JSONObject();
                        json.put("byDeviceIndex", "81");
                        json.put("byBill", Base64.encodeToString(printBytes, Base64.NO_WRAP));
                        intentRequest.putExtra("byRequest", json.toString());
                        printLauncher.launch(intentRequest);
                    } catch (Exception e) {
                        CommonDialog commonDialog = new CommonDialog(getContext(), "영수증 출력 실패\n디바이스APP이 설치되었는지 확인해주세요.", "error", "확인", null);
                        commonDialog.show();
                        amountHintTextView.setVisibility(VISIBLE);
                        amountTextView.setText("");
                    }
                    callSystemGc();
                }
            } else {
                amountHintTextView.setVisibility(VISIBLE);
                amountTextView.setText("");
                callSystemGc();
            }
        }
    }

    /**
     * Registers the activity result handler for the external print app under the key
     * "printLauncher". Result code 1 means printed and clears the amount. Otherwise a failure
     * toast is shown, with the app's server message appended when the returned action matches this
     * request.
     */
    private void setPrintLauncher() {
        printLauncher = activity.getActivityResultRegistry().register("printLauncher", new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // Only the exact code 1 counts as success; any other code, including the
                // platform's RESULT_OK of -1, goes to the failure branch.
                if (result.getResultCode() == 1) {
                    amountHintTextView.setVisibility(VISIBLE);
                    amountTextView.setText("");
                } else {
                    Intent intentResult = result.getData();
                    if (intentResult != null) {
                        String byActive = intentResult.getStringExtra("rtn_byActive");
                        // A result for another action is ignored, leaving the amount and hint as
                        // they are; a missing rtn_byActive extra would throw here.
                        if (byActive.equals("OutSideBillPrinter")) {

                            String resultStr = "";
                            String response = intentResult.getStringExtra("rtn_Response");
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // The failure reason comes from rtn_ServerMsg1 in the returned
                                // JSON; unparseable JSON leaves the reason empty.
                                resultStr = jsonObject.optString("rtn_ServerMsg1");
                            } catch (Exception e) {
                                resultStr = "";
                            }

                            Toast.makeText(getContext(), "영수증출력에 실패하였습니다." + resultStr, Toast.LENGTH_SHORT).show();
                            amountHintTextView.setVisibility(VISIBLE);
                            amountTextView.setText("");
                        }
                    } else {
                        // No returned data counts as failure, for example when the print app
                        // closes without setting a result.
                        Toast.makeText(getContext(), "영수증출력에 실패하였습니다.", Toast.LENGTH_SHORT).show();
                        amountHintTextView.setVisibility(VISIBLE);
                        amountTextView.setText("");
                    }
                }
            }
        });
    }

    /**
     * Asks the runtime for a garbage collection after a print attempt; System.gc() is only a
     * request, and any exception is ignored.
     */
    private void callSystemGc() {
        try {
            System.gc();
        } catch (Exception e) {
        }
    }

}
