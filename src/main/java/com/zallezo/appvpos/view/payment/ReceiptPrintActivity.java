/*
 * Shows a payment or cancellation receipt built from Intent extras and stored store settings, then
 * prints the customer, store and card copies. onCreate binds the views, fills them through
 * loadData, and prepares either a CAT terminal manager or a card-reader DeviceManager, chosen by
 * the stored hardware and printer settings. printProcess is reached from the close button, the
 * customer-receipt button, the back key and each retry dialog; it re-reads settings and extras on
 * every call and sends output down one of three paths: bytes to the reader's built-in printer,
 * bytes to the CAT terminal, or a JSON request to an external device app. Results arrive later
 * through the reader listener, the CAT listener or the activity-result launcher, and a failure
 * there shows a dialog whose Yes calls printProcess again and whose No closes the screen.
 * customerPrintYn is the shared state the buttons set before printProcess reads it.
 */
package com.zallezo.appvpos.view.payment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.zallezo.appvpos.BaseActivity;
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
import com.zallezo.appvpos.dialog.CommonDialog;
import com.zallezo.appvpos.dialog.RequestProcessDialog;
import com.zallezo.appvpos.listener.CatEventListener;
import com.zallezo.appvpos.listener.ReaderRequestEventListener;
import com.zallezo.appvpos.printerformat.KovanPrintDefine;
import com.zallezo.appvpos.printerformat.KovanPrintUtils;
import com.zallezo.appvpos.printerformat.KovanReceiptBuilder;
import com.telreno.zoablesdk.Utils.ByteArray;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 프린터 결제 영수증 또는 CAT연동결제 영수증 인쇄화면
 *
 */
public class ReceiptPrintActivity extends BaseActivity {

    //타이틀
    private TextView titleTextView;
    //결제종류(승인,취소구분 포함)
    private TextView tranTypeTextView;
    //상호
    private TextView storeNameTextView;
    //대표자명
    private TextView storeBossNameTextView;
    //전표번호
    private TextView receiptNoTextView;
    //사업자번호
    private TextView businessNumberTextView;
    //TID
    private TextView tidTextView;
    //주소
    private TextView storeAddressTextView;
    //할부개월
    private TextView installPeriodTextView;
    //카드번호 or 식별번호 레이아웃
    private LinearLayout cardNoLayout;
    //카드번호 or 식별번호 타이틀
    private TextView cardNoTitleTextView;
    //카드번호 or 식별번호 내용
    private TextView cardNoTextView;
    //제로페이 구매자번호 레이아웃
    private LinearLayout mbrCodeLayout;
    //제로페이 구매자번호 내용
    private TextView mbrCodeTextView;
    //거래일시
    private TextView tranDateTimeTextView;
    //금액
    private TextView amountTextView;
    //부가세
    private TextView vatTextView;
    //봉사료
    private TextView serviceAmountTextView;
    //면세
    private TextView taxFreeAmountTextView;
    //총금액
    private TextView totalAmountTextView;
    //승인번호 레이아웃
    private LinearLayout approvalNoLayout;
    //승인번호
    private TextView approvalNoTextView;
    //매입사 레이아웃
    private LinearLayout purchaseLayout;
    //매입사 명
    private TextView purchaseNameTextView;
    //발급사 레이아웃
    private LinearLayout issuerLayout;
    //발급사 명
    private TextView issuerNameTextView;
    //추가라인 메세지 레이아웃
    private LinearLayout printMsgLayout;
    //추가라인 메세지
    private TextView printMsgTextView;
    //고객영수증 출력여부
    private boolean customerPrintYn = false;
    //하드웨어키 인터페이스
    private DeviceManager deviceManager = null;
    //출력 처리중 다이얼로그
    private RequestProcessDialog requestProcessDialog;
    //CAT연동에 사용되는 클래스
    private CatTerminalManager catTerminalManager;
    //하드웨어 타입
    private final String hardwareType = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "hard_ware_type", "normal");
    /**
     * Resolved once, when the activity object is constructed, from the stored "hard_ware_type"
     * setting (default "normal"). onCreate compares it with CAT to decide whether the CAT terminal
     * or a card reader is prepared.
     */
    private final Constants.HardwareType hardwareTypeEnum = Constants.HardwareType.getByCode(hardwareType);

    //외부 디바이스앱 영수증 출력 결과 처리
    private ActivityResultLauncher<Intent> printLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                // Handles the result from the external device app started by the thermal-printer
                // branch of printProcess. A result code of 1 closes the screen. Any other code is
                // treated as a print failure, but only when returned data is present and its
                // "rtn_byActive" is one of the two printer values. With data carrying a different
                // value, no dialog is shown and the screen stays open.
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Passing 0, 0 to overridePendingTransition removes the closing animation, as
                    // every other exit from this screen does.
                    if(result.getResultCode() == 1) {
                        finish();
                        overridePendingTransition(0, 0);
                    } else {
                        // Apart from a result code of 1, the returned Intent decides which failure
                        // dialog appears: with data, the printer's own message; without data, a
                        // generic message.
                        Intent resultIntent = result.getData();

                        if(resultIntent != null) {
                            // The code calls equals on this value directly, so any returned Intent
                            // is expected to carry the "rtn_byActive" extra.
                            String byActive = resultIntent.getStringExtra("rtn_byActive");

                            if(byActive.equals("OutSideBillPrinter") || byActive.equals("OutSideFIXBillPrinter")) {
                                // "rtn_Response" holds JSON text. Its "rtn_ServerMsg1" field
                                // becomes the detail line of the dialog.
                                String rtnResponse = resultIntent.getStringExtra("rtn_Response");

                                String failMsg = "";

                                try {
                                    // If parsing fails for any reason, the exception is swallowed
                                    // and failMsg stays empty. The dialog is still shown, with
                                    // only the headline and the retry question.
                                    JSONObject rtnJsonObj = new JSONObject(rtnResponse);
                                    failMsg = rtnJsonObj.optString("rtn_ServerMsg1");
                                } catch (Exception e) {}

                                // Yes runs printProcess from the start, so the retry reads the
                                // settings and extras again and launches the external app once
                                // more. No closes the screen.
                                CommonDialog commonDialog = new CommonDialog(ReceiptPrintActivity.this, "영수증 출력 실패\n" +failMsg+"\n\n재시도 하시겠습니까?", "예",
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                printProcess();
                                            }
                                        }, "아니오",
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                finish();
                                                overridePendingTransition(0, 0);
                                            }
                                        });
                                commonDialog.show();
                            }
                        } else {
                            // No result Intent came back, so no detail line is available and only
                            // the generic failure text is shown.
                            CommonDialog commonDialog = new CommonDialog(ReceiptPrintActivity.this, "영수증 출력 실패\n\n재시도 하시겠습니까?", "예",
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            printProcess();
                                        }
                                    }, "아니오",
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            finish();
                                            overridePendingTransition(0, 0);
                                        }
                                    });
                            commonDialog.show();
                        }
                    }
                }
            }
    );

    /**
     * The steps run in a fixed order. Views are bound first, because loadData writes into them.
     * The button listeners are set before any device exists, and the device is prepared last. A
     * button pressed before setup finishes would reach printProcess with no manager ready.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.receipt_print_activity);

        // Every view lookup must succeed for loadData. A missing id in receipt_print_activity
        // would leave a field null, and loadData would fail on it.
        titleTextView = (TextView) findViewById(R.id.titleTextView);
        tranTypeTextView = (TextView) findViewById(R.id.tranTypeTextView);
        storeNameTextView = (TextView) findViewById(R.id.storeNameTextView);
        storeBossNameTextView = (TextView) findViewById(R.id.storeBossNameTextView);
        receiptNoTextView = (TextView) findViewById(R.id.receiptNoTextView);
        businessNumberTextView = (TextView) findViewById(R.id.businessNumberTextView);
        tidTextView = (TextView) findViewById(R.id.tidTextView);
        storeAddressTextView = (TextView) findViewById(R.id.storeAddressTextView);
        installPeriodTextView = (TextView) findViewById(R.id.installPeriodTextView);
        cardNoLayout = (LinearLayout) findViewById(R.id.cardNoLayout);
        cardNoTitleTextView = (TextView) findViewById(R.id.cardNoTitleTextView);
        cardNoTextView = (TextView) findViewById(R.id.cardNoTextView);
        mbrCodeLayout = (LinearLayout) findViewById(R.id.mbrCodeLayout);
        mbrCodeTextView = (TextView) findViewById(R.id.mbrCodeTextView);
        tranDateTimeTextView = (TextView) findViewById(R.id.tranDateTimeTextView);
        amountTextView = (TextView) findViewById(R.id.amountTextView);
        vatTextView = (TextView) findViewById(R.id.vatTextView);
        serviceAmountTextView = (TextView) findViewById(R.id.serviceAmountTextView);
        taxFreeAmountTextView = (TextView) findViewById(R.id.taxFreeAmountTextView);
        totalAmountTextView = (TextView) findViewById(R.id.totalAmountTextView);
        approvalNoLayout = (LinearLayout) findViewById(R.id.approvalNoLayout);
        approvalNoTextView = (TextView) findViewById(R.id.approvalNoTextView);
        purchaseLayout = (LinearLayout) findViewById(R.id.purchaseLayout);
        purchaseNameTextView = (TextView) findViewById(R.id.purchaseNameTextView);
        issuerLayout = (LinearLayout) findViewById(R.id.issuerLayout);
        issuerNameTextView = (TextView) findViewById(R.id.issuerNameTextView);
        printMsgLayout = (LinearLayout) findViewById(R.id.printMsgLayout);
        printMsgTextView = (TextView) findViewById(R.id.printMsgTextView);

        //확인버튼
        findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            // Close button. On a reprint ("reprintYn" = "Y") the receipt was already printed, so
            // the screen just closes. Otherwise the automatic print runs.
            @Override
            public void onClick(View view) {
                //재출력일 경우
                String innerReprintYn = getIntent().getStringExtra("reprintYn");
                if (innerReprintYn != null && innerReprintYn.equals("Y")) {
                    finish();
                    overridePendingTransition(0, 0);
                } else { //정상 결제일 경우
                    // The flag is reset first so that an earlier press of the customer-receipt
                    // button cannot carry over. It is then set only for installment payments that
                    // are not cash receipts. Example: creditCard with installPeriod "03" gives
                    // true; creditCard with "00" gives false, leaving only the store and card
                    // copies chosen in settings.
                    customerPrintYn = false;

                    //현금영수증이 아니고 할부개월이 일시불이 아닌 경우 고객영수증 자동 출력
                    if (!getIntent().getStringExtra("paymentType").equals("cashSave") && !getIntent().getStringExtra("installPeriod").equals("00")) {
                        customerPrintYn = true;
                    }

                    // Both "paymentType" and "installPeriod" must be present, because equals is
                    // called on them directly.
                    printProcess(); //영수증 출력처리
                }
            }
        });

        //고객영수증 출력버튼에 대한 클릭 리스너
        findViewById(R.id.receiptPrintButton).setOnClickListener(new View.OnClickListener() {
            // Customer-receipt button. It forces the customer copy. printProcess still adds the
            // store and card copies according to settings, so one press can print more than one
            // receipt.
            @Override
            public void onClick(View v) {
                customerPrintYn = true;

                printProcess(); //영수증 출력처리
            }
        });

        //화면에 보여질 데이터를 처리
        loadData();

        //각 하드웨어키 담당 클래스 초기화
        if(hardwareTypeEnum.equals(Constants.HardwareType.CAT) && SharedPrefManager.getInstance(this).GetString("ConfigInfo", "printer_type", "").equals("3") ) {
            // The CAT terminal is used only when the hardware type is CAT and "printer_type" is
            // "3". Any other combination builds a card-reader manager, which can stay null for
            // unrecognized reader settings.
            initCatDevice();
        } else {
            initReaderDevice();
        }
    }

    /**
     * 전달되어온 결제 데이터를 화면에 셋팅하도록한다.
     */
    private void loadData() {
        // An empty or missing business number or TID in the Intent falls back to the value stored
        // under "StoreInfo".
        String businessNumber = getIntent().getStringExtra("businessNumber");
        if(businessNumber == null || businessNumber.length() == 0) businessNumber = SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_business_number", "");
        String tid = getIntent().getStringExtra("tid");
        if(tid == null || tid.length() == 0) tid = SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid", "");
        String tranType = getIntent().getStringExtra("tranType"); //결제인지 취소인지 구분
        String paymentType = getIntent().getStringExtra("paymentType"); //결제종류 를 구분 현금영수증, 간편결제 등등으로 구분
        String receiptNo = getIntent().getStringExtra("receiptNo");
        String installPeriod = getIntent().getStringExtra("installPeriod");
        String cardNo = getIntent().getStringExtra("cardNo");
        String mbrCode = getIntent().getStringExtra("mbrCode");
        String tranDateTime = getIntent().getStringExtra("tranDateTime");
        String vatAmount = getIntent().getStringExtra("vatAmount");
        String serviceAmount = getIntent().getStringExtra("serviceAmount");
        String taxFreeAmount = getIntent().getStringExtra("taxFreeAmount");
        String totalAmount = getIntent().getStringExtra("totalAmount");
        // The net amount is derived as total minus VAT, service charge and tax-free amount.
        // Example: total 11000, VAT 1000, service 0, tax-free 0 gives "10000". All four extras
        // must be decimal strings, because Long.parseLong throws on null or non-numeric text.
        String amount = String.valueOf(Long.parseLong(totalAmount) - Long.parseLong(vatAmount) - Long.parseLong(serviceAmount) - Long.parseLong(taxFreeAmount));
        String approvalNo = getIntent().getStringExtra("approvalNo");
        String purchaseName = getIntent().getStringExtra("purchaseName");
        String issuerName = getIntent().getStringExtra("issuerName");
        String printMsg = getIntent().getStringExtra("printMsg");

        // A missing extra message becomes empty, so the length check at the end of this method can
        // run without a null check.
        if(printMsg == null) printMsg = "";

        String tranTypeValue;
        //결제인지 취소인지 구분 화면에 보여질 타이틀 셋팅
        if(tranType.equals("1")) {
            // Only "1" counts as an approval. Any other value, whatever it is, is titled and
            // labelled as a cancellation.
            titleTextView.setText("결제 영수증");
            tranTypeValue = "승인";
        } else {
            titleTextView.setText("취소 영수증");
            tranTypeValue = "취소";
        }
        //결제 데이터 종류에 따라 결제종류 셋팅
        switch (paymentType) {
            // paymentType selects the transaction label, and the approval or cancel word is
            // appended to it. "MPM" and "simplePay" share a label. An unlisted value matches no
            // case and leaves the label as the layout defines it.
            case "creditCard" :
                tranTypeTextView.setText("카드"+tranTypeValue);
                break;
            case "cashSave" :
                // For a cash receipt, installPeriod "03" marks a general receipt. The same code
                // later hides the purpose row, and in printProcess it selects the cash print-only
                // auth types.
                if(installPeriod.equals("03")) {
                    tranTypeTextView.setText("일반영수증"+tranTypeValue);
                } else {
                    tranTypeTextView.setText("현금영수증"+tranTypeValue);
                }
                break;
            case "kakaoPay" :
                tranTypeTextView.setText("카카오페이"+tranTypeValue);
                break;
            case "aliPay" :
                tranTypeTextView.setText("알리페이"+tranTypeValue);
                break;
            case "zeroPay" :
                tranTypeTextView.setText("제로페이"+tranTypeValue);
                break;
            case "harexPay":
                tranTypeTextView.setText("코밴페이"+tranTypeValue);
                break;
            case "MPM":
            case "simplePay":
                tranTypeTextView.setText("간편결제"+tranTypeValue);
                break;
            case "weChatPay" :
                tranTypeTextView.setText("위챗페이"+tranTypeValue);
                break;
        }

        //상호명
        storeNameTextView.setText("상호명: "+SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_name", ""));
        //대표자명
        storeBossNameTextView.setText("대표자: "+SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_boss_name", ""));
        //전표번호
        if(receiptNo.length() == 0) {
            // An empty receipt number hides its row. The extra itself must not be null, because
            // length() is called on it.
            receiptNoTextView.setVisibility(View.GONE);
        } else {
            receiptNoTextView.setText("전표No: "+receiptNo);
        }

        //사업자번호
        if(businessNumber.length() > 5) {
            // Dashes are inserted after the third and fifth characters. Example: "1234567890"
            // becomes "123-45-67890". Values of five characters or fewer are shown unchanged.
            businessNumber = businessNumber.substring(0, 3) + "-" + businessNumber.substring(3, 5) + "-" + businessNumber.substring(5);
        }
        businessNumberTextView.setText("사업자번호: "+businessNumber);

        //TID
        if(tid.length() > 3) {
            // The first three characters of the TID are replaced with asterisks. Example:
            // "1234567" becomes "***4567". A TID of three characters or fewer is shown as it is.
            tid = "***"+tid.substring(3);
        }
        tidTextView.setText("TID: "+tid);

        //주소
        storeAddressTextView.setText(SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_address", ""));
        //할부개월 또는 현금구분
        if(paymentType.equals("cashSave")) {
            // For cash receipts, installPeriod carries a purpose code instead of a month count.
            // 00/10/20/30 map to personal income deduction, 01/11/21/31 to business expense proof,
            // and 02/12/22/32 to self-issued.
            if(installPeriod.equals("00") || installPeriod.equals("10") || installPeriod.equals("20") || installPeriod.equals("30")) {
                installPeriodTextView.setText("개인소득공제");
            } else if(installPeriod.equals("01") || installPeriod.equals("11") || installPeriod.equals("21") || installPeriod.equals("31"))  {
                installPeriodTextView.setText("사업자 지출증빙");
            } else if(installPeriod.equals("02") || installPeriod.equals("12") || installPeriod.equals("22") || installPeriod.equals("32"))  {
                installPeriodTextView.setText("자진발급");
            } else if(installPeriod.equals("03")) {
                // The text is set even though the row is hidden, so the view still holds a value
                // if it is ever shown again.
                installPeriodTextView.setVisibility(View.GONE);
                installPeriodTextView.setText("일반영수증");
            } else {
                // Any other purpose code leaves the row visible but blank.
                installPeriodTextView.setText("");
            }

            // For cash receipts the number row is titled as an identification number instead of a
            // card number.
            cardNoTitleTextView.setText("식별번호");
        } else {
            // For non-cash payments, "00" means lump sum. Any other code is read as a month count.
            if(installPeriod.equals("00")) {
                installPeriodTextView.setText("일시불");
            } else {
                // Integer.parseInt drops the leading zero, so "03" is shown as 3 months. A
                // non-numeric code throws NumberFormatException.
                installPeriodTextView.setText(Integer.parseInt(installPeriod)+"개월");
            }

            cardNoTitleTextView.setText("카드번호");
        }
        //카드번호 또는 식별번호
        if(cardNo.length() == 0) {
            // An empty card or identification number hides the whole row, both title and value.
            cardNoLayout.setVisibility(View.GONE);
        } else {
            cardNoTextView.setText(cardNo);
        }
        //제로페이 구매자번호
        if(mbrCode.trim().length() == 0) {
            // The buyer code is trimmed before both the emptiness check and display, so a value
            // made only of spaces hides the row.
            mbrCodeLayout.setVisibility(View.GONE);
        } else {
            mbrCodeTextView.setText(mbrCode.trim());
        }
        //거래일시
        String formatDateTime = "";
        //문자열 자르기
        try {
            // A 12-character value is split 2/2/2 and 2/2/rest and shown as "yy.MM.dd HH:mm:ss".
            // Everything from the eleventh character on goes into the seconds part. A null value
            // or one shorter than ten characters throws here, which is caught, and the field is
            // left blank.
            formatDateTime = tranDateTime.substring(0, 2) + "." + tranDateTime.substring(2, 4) + "." + tranDateTime.substring(4, 6) + " " + tranDateTime.substring(6, 8) + ":" + tranDateTime.substring(8, 10) + ":" + tranDateTime.substring(10);
        } catch (Exception e) {}
        tranDateTimeTextView.setText(formatDateTime);

        //금액
        amountTextView.setText(UtilManager.ConvertCurrencyFormat(amount) + "원");
        //부가세
        vatTextView.setText(UtilManager.ConvertCurrencyFormat(vatAmount) + "원");
        //봉사료
        serviceAmountTextView.setText(UtilManager.ConvertCurrencyFormat(serviceAmount) + "원");
        //면세
        taxFreeAmountTextView.setText(UtilManager.ConvertCurrencyFormat(taxFreeAmount) + "원");
        //총금액
        totalAmountTextView.setText(UtilManager.ConvertCurrencyFormat(totalAmount) + "원");

        //승인번호
        if(approvalNo.length() == 0) {
            // An empty approval number hides its row. The extra must be non-null.
            approvalNoLayout.setVisibility(View.GONE);
        } else {
            approvalNoTextView.setText(approvalNo);
        }
        //매입사 또는 발급사
        if(paymentType.equals("cashSave")) {
            // Cash receipts never show the purchase company or issuer rows, whatever the extras
            // hold.
            purchaseLayout.setVisibility(View.GONE);
            issuerLayout.setVisibility(View.GONE);
        } else {
            // For other payment types, each row is hidden independently when its name is empty.
            if(purchaseName.length() == 0) {
                purchaseLayout.setVisibility(View.GONE);
            } else {
                purchaseNameTextView.setText(purchaseName);
            }

            if(issuerName.length() == 0) {
                issuerLayout.setVisibility(View.GONE);
            } else {
                issuerNameTextView.setText(issuerName);
            }
        }
        //추가라인 메세지
        if(printMsg.length() > 0) {
            // The visibility is set in both branches, so the row's state depends only on whether
            // the message has text.
            printMsgLayout.setVisibility(View.VISIBLE);
            printMsgTextView.setText(printMsg);
        } else {
            printMsgLayout.setVisibility(View.GONE);
        }
    }

    /**
     * CAT단말기연동 장치클래스 초기화 처리
     */
    private void initCatDevice() {
        // The CAT terminal address comes from the stored settings. The port is stored as text and
        // parsed, so an unset port (the "" default) throws NumberFormatException here, during
        // onCreate.
        String catIp = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "cat_ip", "");
        int catPort = Integer.parseInt(SharedPrefManager.getInstance(this).GetString("ConfigInfo", "cat_port", ""));
        catTerminalManager = new CatTerminalManager(this, catIp, catPort);
        // Of the listener callbacks, only OnPrintResult acts. This screen sends only print
        // commands to the terminal, so the approval, progress, error and info callbacks are left
        // empty.
        catTerminalManager.setCatRequestEventListener(new CatEventListener() {
            @Override
            public void OnApprovalResult(JSONObject originJsonObj, String resultCode, String resultMessage, String resultTranType, String resultDateTime, String authCardNumber, String buyCardNumber, String authNumber, String authDateTime, String batchNumber, String totalAmount, String authAmount, String vatAmount, String serviceAmount, String zeroPayMbrCode, String zeroPayExchangeRateInfo, String zeroPayExchangeRateDate, String zeroPayForeignAmount, String zeroPaySubtractPoint, String extraData1, String extraData2)
            {}
            @Override
            public void OnProgressChanged(String trouble) {}
            @Override
            public void OnError(String result, String desc) {}
            @Override
            public void OnInfoResult(String trouble, String loginSuccess, String businessNum, String toid, String collectYn, String autoTradeInfo, String policeNum, String memberNum) {}
            @Override
            public void OnPrintResult(String trouble) {
                // The progress dialog created by printProcess is dismissed and the field cleared,
                // so that a retry can create a new one.
                if (requestProcessDialog != null) {
                    requestProcessDialog.dismiss();
                    requestProcessDialog = null;
                }

                // A trouble code of "0" is treated as success and closes the screen. Any other
                // code is shown in parentheses in the retry dialog.
                if(trouble.equals("0")) {
                    finish();
                    overridePendingTransition(0, 0);
                } else {
                    // Yes calls printProcess again, which rebuilds the bytes and sends them to the
                    // same CAT manager. No closes the screen.
                    CommonDialog commonDialog = new CommonDialog(ReceiptPrintActivity.this, "영수증 출력 실패("+trouble+")\n재시도 하시겠습니까?", "예",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    printProcess();
                                }
                            }, "아니오",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                    overridePendingTransition(0, 0);
                                }
                            });
                    commonDialog.show();
                }
            }
        });
    }

    /**
     * 카드리더연동 장치클래스 초기화 처리
     */
    private void initReaderDevice() {
        // The reader type and detail type come from stored settings and are mapped to enum values
        // through getByCode.
        String readerType = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_type", "");
        String readerDetailType = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_detail_type", "");
        final Constants.ReaderType readerTypeEnum = Constants.ReaderType.getByCode(readerType);
        final Constants.ReaderDetailType readerDetailTypeEnum = Constants.ReaderDetailType.getByCode(readerDetailType);

        //단말기 타입에 따라 인터페이스 생성하도록한다.
        deviceManager = null;
        // The manager class is chosen by reader type, and for KOVAN also by detail type. A KOVAN
        // reader with another detail type, or any unlisted reader type, leaves deviceManager null
        // and no listener is attached.
        if(readerTypeEnum.equals(Constants.ReaderType.KOVAN)) { //코밴리더기일경우
            if (readerDetailTypeEnum.equals(Constants.ReaderDetailType.NOMAL_READER)) {
                deviceManager = new NormalReaderManager(this);
            } else if (readerDetailTypeEnum.equals(Constants.ReaderDetailType.MULTI_PAD)) {
                deviceManager = new MultiPadReaderManager(this);
            }
        } else if(readerTypeEnum.equals(Constants.ReaderType.PAX)) {
            deviceManager = new PaxReaderManager(this);
        } else if(readerTypeEnum.equals(Constants.ReaderType.C1IT))  {
            deviceManager = new C1itReaderManager(this);
        } else if(readerTypeEnum.equals(Constants.ReaderType.TELRENO)) {
            deviceManager = new ZoaReaderManager(this);
        } else if(readerTypeEnum.equals(Constants.ReaderType.PAX_BLE)) {
            deviceManager = new PaxBleReaderManager(this);
        }
        // The listener handles the printer's reply to ReceiptPrint. OnReadData and OnError act;
        // the payment-related callbacks stay empty because this screen only prints.
        if(deviceManager != null) deviceManager.SetReaderRequestEventListener(new ReaderRequestEventListener() {
            @Override
            public void OnReadData(byte[] readerData) {
                // The connection is dropped as soon as any reply arrives. printProcess calls
                // ConnectDevice again on every attempt, so a retry reconnects.
                deviceManager.DisconnectDevice(); //장치연결정보 해제처리

                boolean isSuccess = false;
                String errorMsg = "";

                // A C1IT reply whose second byte is 0xc6 is a device status packet, and its fifth
                // byte is the status. 0x30 is treated as success, 0x31 and 0x32 map to specific
                // messages, and any other byte maps to a generic error message.
                if(readerTypeEnum.equals(Constants.ReaderType.C1IT) && readerData[1] == (byte) 0xc6) { //장치에러 패킷일 경우(c1it기종)
                    switch (readerData[4]) {
                        case (byte) 0x30 :
                            isSuccess = true;
                            break;
                        case (byte) 0x31 :
                            errorMsg="용지 없음";
                            break;
                        case (byte) 0x32 :
                            errorMsg="전원 부족";
                            break;
                        default :
                            errorMsg="기타오류";
                    }
                } else if(readerTypeEnum.equals(Constants.ReaderType.TELRENO)) { //ZOA 리더기일 경우
                    // For TELRENO readers, the bytes returned by indexRangeData(4, 5) are read as
                    // text. P0 to P3 map to the listed printer errors, and any other value counts
                    // as success.
                    ByteArray byteArray = new ByteArray(readerData);
                    byte[] resultCode = byteArray.indexRangeData(4, 5);
                    String resultCodeStr = new String(resultCode);

                    switch (resultCodeStr) {
                        case "P0" : //용지 없음
                            errorMsg="용지 없음";
                            break;
                        case "P1" : //커버 열림
                            errorMsg="커버 열림";
                            break;
                        case "P2" : //예열 불량
                            errorMsg="예열 불량";
                            break;
                        case "P3" : //전원 부족
                            errorMsg="전원 부족";
                            break;
                        default : //성공
                            isSuccess = true;
                            break;
                    }
                }

                // The dialog is dismissed before the outcome is known. Other reader types, and
                // C1IT replies without the status marker, leave isSuccess false and reach the
                // retry dialog with an empty message.
                if (requestProcessDialog != null) {
                    requestProcessDialog.dismiss();
                    requestProcessDialog = null;
                }

                // On success the screen closes. On failure, Yes reconnects and prints again
                // through printProcess, and No closes the screen.
                if(isSuccess) {
                    finish();
                    overridePendingTransition(0, 0);
                } else {
                    CommonDialog commonDialog = new CommonDialog(ReceiptPrintActivity.this, "영수증 출력 실패\n"+errorMsg+"\n\n재시도 하시겠습니까?", "예",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    printProcess();
                                }
                            }, "아니오",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                    overridePendingTransition(0, 0);
                                }
                            });
                    commonDialog.show();
                }
            }

            @Override
            public void OnStoreInfoDownloadResult(boolean success, String message) {}
            @Override
            public void OnStatusCheck(boolean success, String readerId) {}
            @Override
            public void OnError(String code, String message) {
                // On an error the pending request is cancelled before the dialog is shown. The
                // reader's message becomes the detail line.
                deviceManager.RequestCancel();

                if (requestProcessDialog != null) {
                    requestProcessDialog.dismiss();
                    requestProcessDialog = null;
                }

                CommonDialog commonDialog = new CommonDialog(ReceiptPrintActivity.this, "영수증 출력 실패\n"+message+"\n\n재시도 하시겠습니까?", "예",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                printProcess();
                            }
                        }, "아니오",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                                overridePendingTransition(0, 0);
                            }
                        });
                commonDialog.show();
            }
            @Override
            public void OnMpmResult(JSONObject json, ApprovalResult approvalResult) {}
            @Override
            public void OnReceiveSignComplete() {}
            @Override
            public void OnReceiveSignRealtimeData(int x, int y) {}
            @Override
            public void OnReceivePinComplete(String encPin) {}
            @Override
            public void OnReceivePinLive(String pin) {}
            @Override
            public void OnIntegrityResult(boolean success) {}
            @Override
            public void OnKeyDownloadResult(boolean success, String message) {}
            @Override
            public void OnApprovalResult(JSONObject json, ApprovalResult approvalResult) {}
            @Override
            public void OnApprovalSearchResult(String resultData) {}
            @Override
            public void onReceiveNeedPinBlock(String errorCode) {}
            @Override
            public void onReceiveSelectAppeal(String errorCode, String message) {}
        });
    }

    /**
     * 프린터 출력처리
     */
    private void printProcess() {
        // Defaults when nothing is stored: the store copy is printed ("1") and the card copy is
        // not ("0").
        String receiptStoreYn = SharedPrefManager.getInstance(ReceiptPrintActivity.this).GetString("ConfigInfo", "receipt_store_yn", "1");
        String receiptCardYn = SharedPrefManager.getInstance(ReceiptPrintActivity.this).GetString("ConfigInfo", "receipt_card_yn", "0");
        String printerType = SharedPrefManager.getInstance(ReceiptPrintActivity.this).GetString("ConfigInfo", "printer_type", "");
        String readerType = SharedPrefManager.getInstance(ReceiptPrintActivity.this).GetString("ConfigInfo", "reader_type", "");
        final Constants.ReaderType readerTypeEnum = Constants.ReaderType.getByCode(readerType);
        final Constants.PrinterType printerTypeEnum = Constants.PrinterType.getByCode(printerType);
        String paymentType = getIntent().getStringExtra("paymentType"); //결제종류 를 구분 현금영수증, 간편결제 등등으로 구분
        String installPeriod = getIntent().getStringExtra("installPeriod");

        //할부결제일 경우 가맹점영수증도 출력되도록 처리
        if(!paymentType.equals("cashSave") && !installPeriod.equals("00") ) {
            // Installment payments always print the store copy. Example: creditCard with
            // installPeriod "03" and the store setting "0" still prints it.
            receiptStoreYn = "1";
        }

        //고객영수증, 가맹점영수증, 회원사 영수증 모두 출력안되게 설정했을 경우 바로 화면 종료처리되도록한다.
        if(customerPrintYn == false && !receiptStoreYn.equals("1") && !receiptCardYn.equals("1")) {
            // When no copy is selected, nothing is sent to any printer and the screen simply
            // closes.
            finish();
            overridePendingTransition(0, 0);
        } else {
            String tranType = getIntent().getStringExtra("tranType"); //결제인지 취소인지 구분
            String tid = getIntent().getStringExtra("tid");
            if(tid == null || tid.length() == 0) tid = SharedPrefManager.getInstance(ReceiptPrintActivity.this).GetString("StoreInfo", "store_tid", "");
            // The masked TID goes to the built-in and CAT receipts. The unmasked tid is sent in
            // the external-printer JSON.
            String maskedTid = tid;
            if(tid.length() > 3) {
                maskedTid = "***"+tid.substring(3);
            }
            String businessNumber = getIntent().getStringExtra("businessNumber");
            if(businessNumber == null || businessNumber.length() == 0) businessNumber = SharedPrefManager.getInstance(ReceiptPrintActivity.this).GetString("StoreInfo", "store_business_number", "");
            if(businessNumber.length() > 5) {
                businessNumber = businessNumber.substring(0, 3) + "-" + businessNumber.substring(3, 5) + "-" + businessNumber.substring(5);
            }
            String storeName = SharedPrefManager.getInstance(ReceiptPrintActivity.this).GetString("StoreInfo", "store_name", "");
            String storeBossName = SharedPrefManager.getInstance(ReceiptPrintActivity.this).GetString("StoreInfo", "store_boss_name", "");
            String storeTelNumber = SharedPrefManager.getInstance(ReceiptPrintActivity.this).GetString("StoreInfo", "store_tel_number", "");
            String storeAddress = SharedPrefManager.getInstance(ReceiptPrintActivity.this).GetString("StoreInfo", "store_address", "");
            String mbrCode = getIntent().getStringExtra("mbrCode"); //제로페이 구매자 번호
            String purchaseName = getIntent().getStringExtra("purchaseName"); //매입사명
            String issuerName = getIntent().getStringExtra("issuerName"); //발급사명
            String installPeriodText;
            // This uses the same purpose grouping as loadData, except that "03" and any other code
            // produce empty text, because there is no row to hide on paper.
            if(paymentType.equals("cashSave")) { //현금영수증인 경우
                if(installPeriod.equals("00") || installPeriod.equals("10") || installPeriod.equals("20") || installPeriod.equals("30")) {
                    installPeriodText = "개인소득공제";
                } else if(installPeriod.equals("01") || installPeriod.equals("11") || installPeriod.equals("21") || installPeriod.equals("31")) {
                    installPeriodText = "사업자지출증빙";
                } else if(installPeriod.equals("02") || installPeriod.equals("12") || installPeriod.equals("22") || installPeriod.equals("32")) {
                    installPeriodText = "자진발급";
                } else {
                    installPeriodText = "";
                }
            } else {
                if(installPeriod.equals("00")) {
                    installPeriodText = "일시불";
                } else {
                    // The month count is parsed exactly as on screen: "06" becomes "6개월", and a
                    // non-numeric code throws.
                    installPeriodText = Integer.parseInt(installPeriod)+"개월";
                }
            }
            //카드번호 또는 식별번호
            String cardNo = getIntent().getStringExtra("cardNo");
            String tranDateTime = getIntent().getStringExtra("tranDateTime");
            String formatDateTime = "";
            //문자열 자르기
            try {
                // This uses the same 2/2/2 and 2/2/rest split as loadData. A short or null value
                // leaves the printed date empty instead of failing.
                formatDateTime = tranDateTime.substring(0, 2) + "." + tranDateTime.substring(2, 4) + "." + tranDateTime.substring(4, 6) + " " + tranDateTime.substring(6, 8) + ":" + tranDateTime.substring(8, 10) + ":" + tranDateTime.substring(10);
            } catch (Exception e) {}
            String approvalNo = getIntent().getStringExtra("approvalNo");
            String receiptNo = getIntent().getStringExtra("receiptNo");
            String vatAmount = getIntent().getStringExtra("vatAmount");
            String serviceAmount = getIntent().getStringExtra("serviceAmount");
            String taxFreeAmount = getIntent().getStringExtra("taxFreeAmount");
            String totalAmount = getIntent().getStringExtra("totalAmount");
            // The net amount is recomputed from the extras exactly as in loadData, because
            // printProcess does not read the screen's text views.
            String amount = String.valueOf(Long.parseLong(totalAmount) - Long.parseLong(vatAmount) - Long.parseLong(serviceAmount) - Long.parseLong(taxFreeAmount));
            // The payment amount is always the same "totalAmount" extra as the total.
            String paymentAmount = getIntent().getStringExtra("totalAmount");
            String printMsg = getIntent().getStringExtra("printMsg");

            if(printMsg == null) printMsg = "";

            String dccFlag = getIntent().getStringExtra("dccFlag");
            if(dccFlag == null) dccFlag = "";

            // The DCC line is printed only for non-cash payments with a flag present: "N" selects
            // one text and any other non-empty value selects the other. Cash receipts and a
            // missing flag print no DCC line.
            if(!paymentType.equals("cashSave") && dccFlag.length() > 0) {
                if(dccFlag.equals("N")) {
                    dccFlag = "매입사 제출요망";
                } else {
                    dccFlag = "자동이체 전표";
                }
            } else {
                dccFlag = "";
            }

            String wcc = getIntent().getStringExtra("wcc");

            // When the reading method is missing it is treated as "I", so a card payment without
            // it prints as an IC read.
            if(wcc == null) wcc = "I";

            // The output path depends on the printer setting. The built-in printer or printer_type
            // "3" use the receipt builder, and the thermal printer uses the external app. Any
            // other printer type matches neither branch, so no output is started and the screen
            // stays open.
            if(printerTypeEnum.equals(Constants.PrinterType.INNER_READER) || printerType.equals("3")) { //내장프린터 또는 CAT 프린터 일경우
                boolean isAuthTran = tranType.equals("1");
                // These defaults remain when paymentType matches none of the groups below.
                KovanPrintDefine.AUTH_TYPE authType = KovanPrintDefine.AUTH_TYPE.AUTH_CREDIT;
                KovanPrintDefine.WCC_TYPE printWccType = KovanPrintDefine.WCC_TYPE.IC;

                //결제종류 및 카드읽기방식에 따른 영수증 구분 설정
                if(paymentType.equals("simplePay") || paymentType.equals("aliPay") || paymentType.equals("zeroPay") || paymentType.equals("MPM") || paymentType.equals("kakaoPay") || paymentType.equals("harexPay") || paymentType.equals("weChatPay")) {
                    // The simple-pay group takes the simple-pay approval or cancel type and is
                    // always marked as a barcode read, whatever the wcc value is.
                    if(tranType.equals("1")) {
                        authType = KovanPrintDefine.AUTH_TYPE.AUTH_SIMPLEPAY;
                    } else {
                        authType = KovanPrintDefine.AUTH_TYPE.CANCEL_SIMPLEPAY;
                    }
                    printWccType = KovanPrintDefine.WCC_TYPE.BACODE;
                } else if(paymentType.equals("cashSave")) {
                    // For cash receipts, "03" picks the print-only cash types. The reading method
                    // is SWIPE for "S", KEYIN for "K", and NONE otherwise, so the default "I"
                    // prints as NONE.
                    if(installPeriod.equals("03")) {
                        if(tranType.equals("1")) {
                            authType = KovanPrintDefine.AUTH_TYPE.AUTH_CASH_PRINT;
                        } else {
                            authType = KovanPrintDefine.AUTH_TYPE.CANCEL_CASH_PRINT;
                        }
                    } else {
                        if(tranType.equals("1")) {
                            authType = KovanPrintDefine.AUTH_TYPE.AUTH_CASH;
                        } else {
                            authType = KovanPrintDefine.AUTH_TYPE.CANCEL_CASH;
                        }
                    }

                    if (wcc.equals("S")) {
                        printWccType = KovanPrintDefine.WCC_TYPE.SWIPE;
                    } else if (wcc.equals("K")) {
                        printWccType = KovanPrintDefine.WCC_TYPE.KEYIN;
                    } else {
                        printWccType = KovanPrintDefine.WCC_TYPE.NONE;
                    }
                } else if(paymentType.equals("creditCard")) {
                    // For credit cards, IC ("I") and NFC ("F") share the normal credit types. Any
                    // other wcc value uses the swipe credit types, marked SWIPE for "S" and NONE
                    // otherwise. Example: "K" on a card approval gives AUTH_CREDIT_SWIP with NONE.
                    if(wcc.equals("I")) { //IC 읽기
                        if(tranType.equals("1")) {
                            authType = KovanPrintDefine.AUTH_TYPE.AUTH_CREDIT;
                        } else {
                            authType = KovanPrintDefine.AUTH_TYPE.CANCEL_CREDIT;
                        }
                        printWccType = KovanPrintDefine.WCC_TYPE.IC;
                    } else if(wcc.equals("F")) { //NFC 읽기
                        if(tranType.equals("1")) {
                            authType = KovanPrintDefine.AUTH_TYPE.AUTH_CREDIT;
                        } else {
                            authType = KovanPrintDefine.AUTH_TYPE.CANCEL_CREDIT;
                        }
                        printWccType = KovanPrintDefine.WCC_TYPE.NFC;
                    } else {
                        if(tranType.equals("1")) {
                            authType = KovanPrintDefine.AUTH_TYPE.AUTH_CREDIT_SWIP;
                        } else {
                            authType = KovanPrintDefine.AUTH_TYPE.CANCEL_CREDIT_SWIP;
                        }

                        if(wcc.equals("S")) { //전체 스윕일 경우
                            printWccType = KovanPrintDefine.WCC_TYPE.SWIPE;
                        } else {
                            printWccType = KovanPrintDefine.WCC_TYPE.NONE;
                        }
                    }
                }

                //C1IT 리더기일 경우 48자 양식, 그 외 42자 양식
                int receiptDesignType = 42;
                // The width only affects the built-in printer path. The CAT path always renders 48
                // columns.
                if(readerTypeEnum.equals(Constants.ReaderType.C1IT)) receiptDesignType = 48;

                //영수증 출력 할 인쇄양식 데이터 구성
                KovanReceiptBuilder receiptBuilder = new KovanReceiptBuilder();
                // One builder holds the shared receipt fields. On cancellations each amount gets a
                // leading "-" unless its raw text is exactly "0". Example: a cancelled total of
                // "11000" prints with a minus, while a VAT of "0" prints unsigned. setFee receives
                // the tax-free amount, and setsFee receives the service amount.
                receiptBuilder.setAuthType(authType).setTid(maskedTid).setBizNo(businessNumber).setBizName(storeName).setOwnerName(storeBossName).setBizTel(storeTelNumber)
                        .setBizAddr(storeAddress).setStoreNo(mbrCode).setPurchase(purchaseName).setIssuer(issuerName)
                        .setInstall(installPeriodText).setCardNo(cardNo).setAuthDt(formatDateTime).setAuthNo(approvalNo)
                        .setSerialNo(receiptNo)
                        .setAmount((!isAuthTran && !amount.equals("0") ? "-" : "") + UtilManager.ConvertCurrencyFormat(amount) + "원")
                        .setTax((!isAuthTran && !vatAmount.equals("0") ? "-" : "") + UtilManager.ConvertCurrencyFormat(vatAmount) + "원")
                        .setFee((!isAuthTran && !taxFreeAmount.equals("0") ? "-" : "") + UtilManager.ConvertCurrencyFormat(taxFreeAmount) + "원")
                        .setsFee((!isAuthTran && !serviceAmount.equals("0") ? "-" : "") + UtilManager.ConvertCurrencyFormat(serviceAmount) + "원")
                        .setTotalAmount((!isAuthTran && !totalAmount.equals("0") ? "-" : "") + UtilManager.ConvertCurrencyFormat(totalAmount) + "원")
                        .setPaymentAmount((!isAuthTran && !paymentAmount.equals("0") ? "-" : "") + UtilManager.ConvertCurrencyFormat(paymentAmount) + "원")
                        .setPrintMsg1(printMsg.trim()).setDccFlag(dccFlag).setWccType(printWccType);

                //알리페이 또는 위챗페이 처리시 줄추가(MPM결제시에만)
                if(getIntent().hasExtra("simplePayInfo")) {
                    // Only values longer than three characters that start with "MPM" add these
                    // lines. The 38 characters at positions 31 to 68 are split into rate info
                    // [0,10) (trimmed), rate date [10,18), foreign amount [18,28) and deducted
                    // points [28,38). The value must be at least 69 characters long.
                    String simplPayInfo = getIntent().getStringExtra("simplePayInfo");
                    if(simplPayInfo != null && simplPayInfo.length() > 3) {
                        if(simplPayInfo.startsWith("MPM")) {
                            simplPayInfo = simplPayInfo.substring(31, 69);
                            String zeroPayExchangeRateInfo = simplPayInfo.substring(0, 10).trim();
                            String zeroPayExchangeRateDate = simplPayInfo.substring(10, 18);
                            // The foreign amount is parsed to int to drop leading zeros. Example:
                            // "0000012345" becomes "12345".
                            String zeroPayForeignAmount = String.valueOf(Integer.parseInt(simplPayInfo.substring(18, 28)));
                            receiptBuilder.setExchangeRateInfo(zeroPayExchangeRateInfo);
                            receiptBuilder.setExchangeRateDate(zeroPayExchangeRateDate);
                            receiptBuilder.setForeignAmount(zeroPayForeignAmount);
                            if (!simplPayInfo.substring(28, 38).trim().isEmpty()) {
                                // The points line is added only when that slice is not blank, so a
                                // payment without points omits it.
                                receiptBuilder.setSubtractPoint(String.valueOf(Integer.parseInt(simplPayInfo.substring(28, 38))));
                            }
                        }
                    }
                }

                //서명이미지 있는지 체크 후 있을 경우 저장된 서명이미지 데이터 추가
                boolean isSignData = false;
                // The signature is attached only when "signYn" is "Y" and the image file exists.
                // Any exception while reading it is swallowed and the receipt prints without a
                // signature.
                String signDataEncodingBase64 = "";
                String signYn = getIntent().getStringExtra("signYn");
                if(signYn == null) signYn = "N";

                if(signYn.equals("Y")) {
                    try {
                        File file = new File(Constants.SignImagePath);
                        if(file.exists()) {
                            // NO_WRAP keeps the Base64 text on a single line with no line breaks.
                            signDataEncodingBase64 = Base64.encodeToString(UtilManager.GetSignImageByteArray(), Base64.NO_WRAP);
                            isSignData = true;
                        }
                    } catch (Exception e) {}
                    if(isSignData) {
                        receiptBuilder.setSignData(signDataEncodingBase64);
                    }
                }

                // The stored reader name and serial number identify which device ConnectDevice
                // should open.
                String readerSerialName = SharedPrefManager.getInstance(ReceiptPrintActivity.this).GetString("ConfigInfo", "reader_serial_name", ""); //내장프린터명
                String readerSerialNumber = SharedPrefManager.getInstance(ReceiptPrintActivity.this).GetString("ConfigInfo", "reader_serial_number", ""); //내장프린터 시리얼번호

                byte[] customerReceiptByteData = null;
                byte[] storeReceiptByteData = null;
                byte[] cardReceiptByteData = null;

                // This branch calls deviceManager directly, so it relies on initReaderDevice
                // having created a manager for the stored reader type.
                if(printerTypeEnum.equals(Constants.PrinterType.INNER_READER)) { //내장프린터 일경우
                    if(deviceManager.ConnectDevice(readerSerialName, readerSerialNumber)) {
                        // The progress dialog stays open until OnReadData or OnError dismisses it.
                        requestProcessDialog = new RequestProcessDialog(ReceiptPrintActivity.this, "영수증 출력중입니다.");
                        requestProcessDialog.show();

                        //서명이 있거나 2장 이상 출력할 경우 장치에 영수증 데이터를 그대로 전달
                        int printCopyCount = 0;
                        // The copies are counted. If a signature exists or more than one copy is
                        // needed, the built receipt and the three flags go to the device's own
                        // ReceiptPrint overload. Example: customer plus store gives 2, so the
                        // device handles it. One unsigned copy is rendered to bytes here instead.
                        if(customerPrintYn == true) printCopyCount++;
                        if(receiptStoreYn.equals("1")) printCopyCount++;
                        if(receiptCardYn.equals("1")) printCopyCount++;
                        if(signYn.equals("Y") || printCopyCount > 1) {
                            deviceManager.ReceiptPrint(receiptBuilder.build(), customerPrintYn, receiptStoreYn.equals("1"), receiptCardYn.equals("1"));
                        } else {
                            //C1IT일 경우 절취선이 밀려 따로 처리가 필요
                            if (readerTypeEnum.equals(Constants.ReaderType.C1IT)) {
                                //고객영수증일 경우
                                if (customerPrintYn == true) {
                                    // The same builder is reused, and setUserType is changed
                                    // before each build, so each byte array is stamped as the
                                    // customer, store or card copy.
                                    receiptBuilder.setUserType(KovanPrintDefine.USER_TYPE.CUSTOMER);

                                    // C1IT readers use a separate renderer because of the cut line
                                    // position.
                                    customerReceiptByteData = KovanPrintUtils.PrintReceiptByC1it(receiptDesignType, receiptBuilder.build());
                                }
                                //가맹점영수증 일 경우
                                if (receiptStoreYn.equals("1")) {
                                    receiptBuilder.setUserType(KovanPrintDefine.USER_TYPE.STORE);

                                    storeReceiptByteData = KovanPrintUtils.PrintReceiptByC1it(receiptDesignType, receiptBuilder.build());
                                }
                                //회원사영수증 일 경우
                                if (receiptCardYn.equals("1")) {
                                    receiptBuilder.setUserType(KovanPrintDefine.USER_TYPE.CARD);

                                    cardReceiptByteData = KovanPrintUtils.PrintReceiptByC1it(receiptDesignType, receiptBuilder.build());
                                }
                            } else {
                                //고객영수증일 경우
                                if (customerPrintYn == true) {
                                    receiptBuilder.setUserType(KovanPrintDefine.USER_TYPE.CUSTOMER);

                                    customerReceiptByteData = KovanPrintUtils.PrintReceipt(receiptDesignType, receiptBuilder.build());
                                }
                                //가맹점영수증 일 경우
                                if (receiptStoreYn.equals("1")) {
                                    receiptBuilder.setUserType(KovanPrintDefine.USER_TYPE.STORE);

                                    storeReceiptByteData = KovanPrintUtils.PrintReceipt(receiptDesignType, receiptBuilder.build());
                                }
                                //회원사영수증 일 경우
                                if (receiptCardYn.equals("1")) {
                                    receiptBuilder.setUserType(KovanPrintDefine.USER_TYPE.CARD);

                                    cardReceiptByteData = KovanPrintUtils.PrintReceipt(receiptDesignType, receiptBuilder.build());
                                }
                            }

                            // At most one copy reaches this point: more than one goes to the other
                            // branch, and none at all finished the screen earlier. So exactly one
                            // array here is non-null when it is merged.
                            byte[] resultByteData = UtilManager.MergeArrays(customerReceiptByteData, storeReceiptByteData, cardReceiptByteData);

                            deviceManager.ReceiptPrint(resultByteData);
                        }

                    } else {
                        // A failed connection offers a retry, which runs printProcess and tries
                        // ConnectDevice again.
                        CommonDialog dialog = new CommonDialog(ReceiptPrintActivity.this, "리더기 연결에 실패하였습니다.\n리더기 연결을 확인해주세요.\n\n재시도 하시겠습니까?", "예",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        printProcess();
                                    }
                                }, "아니오",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        finish();
                                        overridePendingTransition(0, 0);
                                    }
                                });
                        dialog.show();
                    }
                } else { //CAT 프린터 일경우
                    // CAT printing renders each selected copy at 48 columns, ignoring the reader
                    // type. The copies are merged in customer, store, card order, and the outcome
                    // arrives through OnPrintResult, which is set up in initCatDevice. This branch
                    // relies on catTerminalManager having been created in onCreate.
                    requestProcessDialog = new RequestProcessDialog(ReceiptPrintActivity.this, "영수증 출력중입니다.");
                    requestProcessDialog.show();

                    //CAT 프린터는 48자 양식으로 출력
                    //고객영수증일 경우
                    if(customerPrintYn == true) {
                        receiptBuilder.setUserType(KovanPrintDefine.USER_TYPE.CUSTOMER);

                        customerReceiptByteData = KovanPrintUtils.PrintReceipt(48, receiptBuilder.build());
                    }
                    //가맹점영수증 일 경우
                    if(receiptStoreYn.equals("1")) {
                        receiptBuilder.setUserType(KovanPrintDefine.USER_TYPE.STORE);

                        storeReceiptByteData = KovanPrintUtils.PrintReceipt(48, receiptBuilder.build());
                    }
                    //회원사영수증 일 경우
                    if(receiptCardYn.equals("1")) {
                        receiptBuilder.setUserType(KovanPrintDefine.USER_TYPE.CARD);

                        cardReceiptByteData = KovanPrintUtils.PrintReceipt(48, receiptBuilder.build());
                    }

                    byte[] resultByteData = UtilManager.MergeArrays(customerReceiptByteData, storeReceiptByteData, cardReceiptByteData);

                    //CAT프린터에 출력명령
                    catTerminalManager.printCat(resultByteData);
                }
            } else if(printerTypeEnum.equals(Constants.PrinterType.THERMAL_PRINTER)) { //외장프린터 일경우
                // The external app receives auth types as code strings from getCode(), with the
                // same default of a credit approval.
                String byFIXTran = KovanPrintDefine.AUTH_TYPE.AUTH_CREDIT.getCode();
                String wccMethod = "";

                //결제종류 및 카드읽기방식에 따른 영수증 구분 설정
                if(paymentType.equals("simplePay") || paymentType.equals("aliPay") || paymentType.equals("zeroPay") || paymentType.equals("MPM") || paymentType.equals("kakaoPay")  || paymentType.equals("harexPay") || paymentType.equals("weChatPay")) {
                    // The mapping mirrors the built-in branch, but produces a code string and a
                    // reading-method name instead of enum values.
                    if(tranType.equals("1")) {
                        byFIXTran = KovanPrintDefine.AUTH_TYPE.AUTH_SIMPLEPAY.getCode();
                    } else {
                        byFIXTran = KovanPrintDefine.AUTH_TYPE.CANCEL_SIMPLEPAY.getCode();
                    }
                    wccMethod = "BACODE";
                } else if(paymentType.equals("cashSave")) {
                    if(installPeriod.equals("03")) {
                        if(tranType.equals("1")) {
                            byFIXTran = KovanPrintDefine.AUTH_TYPE.AUTH_CASH_PRINT.getCode();
                        } else {
                            byFIXTran = KovanPrintDefine.AUTH_TYPE.CANCEL_CASH_PRINT.getCode();
                        }
                    } else {
                        if(tranType.equals("1")) {
                            byFIXTran = KovanPrintDefine.AUTH_TYPE.AUTH_CASH.getCode();
                        } else {
                            byFIXTran = KovanPrintDefine.AUTH_TYPE.CANCEL_CASH.getCode();
                        }
                    }

                    if (wcc.equals("S")) {
                        wccMethod = "SWIPE";
                    } else if (wcc.equals("K")) {
                        wccMethod = "KEYIN";
                    } else {
                        wccMethod = "NONE";
                    }
                } else if(paymentType.equals("creditCard")) {
                    if(wcc.equals("I")) { //IC 읽기
                        if(tranType.equals("1")) {
                            byFIXTran = KovanPrintDefine.AUTH_TYPE.AUTH_CREDIT.getCode();
                        } else {
                            byFIXTran = KovanPrintDefine.AUTH_TYPE.CANCEL_CREDIT.getCode();
                        }
                        wccMethod = "IC";
                    } else if(wcc.equals("F")) { //NFC 읽기
                        if(tranType.equals("1")) {
                            byFIXTran = KovanPrintDefine.AUTH_TYPE.AUTH_CREDIT.getCode();
                        } else {
                            byFIXTran = KovanPrintDefine.AUTH_TYPE.CANCEL_CREDIT.getCode();
                        }
                        wccMethod = "NFC";
                    } else {
                        if(tranType.equals("1")) {
                            byFIXTran = KovanPrintDefine.AUTH_TYPE.AUTH_CREDIT_SWIP.getCode();
                        } else {
                            byFIXTran = KovanPrintDefine.AUTH_TYPE.CANCEL_CREDIT_SWIP.getCode();
                        }

                        if(wcc.equals("S")) { //전체 스윕일 경우
                            wccMethod = "SWIPE";
                        } else {
                            wccMethod = "NONE";
                        }
                    }
                }

                // The signature is attached only when "signYn" is "Y" and the file exists.
                // Failures leave the string empty, and it is still sent under
                // bySignDataEncodingBase64.
                String signImageEncodingBase64 = "";
                String signYn = getIntent().getStringExtra("signYn");
                if(signYn == null) signYn = "N";

                if(signYn.equals("Y")) {
                    try {
                        File file = new File(Constants.SignImagePath);
                        if(file.exists()) {
                            signImageEncodingBase64 = Base64.encodeToString(UtilManager.GetSignImageByteArray(), Base64.NO_WRAP);
                        }
                    } catch (Exception e) {}
                }

                // This JSON carries raw values, unlike the built receipt. The TID is unmasked, and
                // byFIXBizNum is the extra taken directly, without the stored fallback or dash
                // formatting.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("byFIXTran", byFIXTran);
                    jsonObject.put("byFIXTID", tid);
                    jsonObject.put("byFIXBizNum", getIntent().getStringExtra("businessNumber"));
                    jsonObject.put("byFIXBizName", storeName);
                    jsonObject.put("byFIXOwnerName", storeBossName);
                    jsonObject.put("byFIXBizTel", storeTelNumber);
                    jsonObject.put("byFIXBizAddr", storeAddress);
                    jsonObject.put("byFIXCreditMbrCode", mbrCode);//제로페이
                    jsonObject.put("byFIXPurchaseName", purchaseName);
                    jsonObject.put("byFIXIssuerName", issuerName);
                    // The raw installPeriod code is sent, not the text built above.
                    jsonObject.put("byFIXInstall", installPeriod);
                    jsonObject.put("byFIXCardBinNum", cardNo);
                    // The date and time are split after six characters. A null value or one
                    // shorter than six characters throws here, and that exception is not caught by
                    // the JSONException handler.
                    jsonObject.put("byFIXSevDate", tranDateTime.substring(0, 6));
                    jsonObject.put("byFIXSevTime", tranDateTime.substring(6));
                    jsonObject.put("byFIXAuthno", approvalNo);
                    jsonObject.put("byFIXReceiptNum", receiptNo);
                    jsonObject.put("byFIXAmountNum", amount);
                    jsonObject.put("byFIXTaxNum", vatAmount);
                    jsonObject.put("byFIXServiceAmt", serviceAmount);
                    jsonObject.put("byFIXNOtaxAmt", taxFreeAmount);
                    jsonObject.put("byFIXServerMsg1", printMsg.trim()); //추가라인 메세지
                    // The customer flag is sent as the number 1 or 0, while the store and card
                    // flags are sent as the stored strings.
                    jsonObject.put("byCustomerYn", customerPrintYn?1:0);
                    jsonObject.put("byStoreYn", receiptStoreYn);
                    jsonObject.put("byCardYn", receiptCardYn);
                    jsonObject.put("byWCC", wccMethod);
                    jsonObject.put("bySignDataEncodingBase64", signImageEncodingBase64);

                    //알리페이 또는 위챗페이 처리시 줄추가(MPM결제시에만)
                    if(getIntent().hasExtra("simplePayInfo")) {
                        // The MPM slice is read with the same offsets as in the built-in branch,
                        // but only the "MPM" prefix is checked, so the value must be non-null and
                        // at least 69 characters long.
                        String simplPayInfo = getIntent().getStringExtra("simplePayInfo");

                        if(simplPayInfo.startsWith("MPM")) {
                            simplPayInfo = simplPayInfo.substring(31, 69);
                            String zeroPayExchangeRateInfo = simplPayInfo.substring(0, 10).trim();
                            String zeroPayExchangeRateDate = simplPayInfo.substring(10, 18);
                            String zeroPayForeignAmount = String.valueOf(Integer.parseInt(simplPayInfo.substring(18, 28)));
                            String zeroPaySubtractPoint = "";
                            if(!simplPayInfo.substring(28, 38).trim().isEmpty()) {
                                zeroPaySubtractPoint = String.valueOf(Integer.parseInt(simplPayInfo.substring(28, 38)));
                            }

                            jsonObject.put("byFIXExchangeRateInfo", zeroPayExchangeRateInfo); //환율정보
                            jsonObject.put("byFIXExchangeRateDate", zeroPayExchangeRateDate); //적용일자
                            jsonObject.put("byFIXForeignAmount", zeroPayForeignAmount); //해외결제금액
                            if(!zeroPaySubtractPoint.isEmpty())  jsonObject.put("byFIXSubtractPoint", zeroPaySubtractPoint); //차감 Point
                        }
                    }
                } catch (JSONException e) {
                    // A JSON failure is rethrown unchecked, which ends printing instead of showing
                    // a dialog.
                    throw new RuntimeException(e);
                }

                //영수증 출력Activity호출
                try {
                    // The request is an implicit ACTION_VIEW Intent to the device app's custom
                    // URI. byDeviceIndex is put into the JSON before toString, so it is part of
                    // the sent request.
                    Intent receiptPrintIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("devicecontrol_app://deviceprintactivity"));
                    receiptPrintIntent.putExtra("byActive", "OutSideFIXBillPrinter");
                    jsonObject.put("byDeviceIndex", "81");
                    receiptPrintIntent.putExtra("byRequest", jsonObject.toString());//전달하고자 하는 데이터
                    // The reply arrives in printLauncher. If no app handles the URI, launch throws
                    // and the dialog below offers a retry.
                    printLauncher.launch(receiptPrintIntent);
                } catch (Exception e) {
                    CommonDialog dialog = new CommonDialog(ReceiptPrintActivity.this, "영수증 출력 실패\n디바이스APP이 설치되었는지 확인해주세요.\n\n재시도 하시겠습니까?", "예",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    printProcess();
                                }
                            }, "아니오",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                    overridePendingTransition(0, 0);
                                }
                            });
                    dialog.show();
                }
            }
        }
    }

    /**
     * 뒤로가기 키 클릭 시 확인버튼과 동일하게 처리한다.
     */
    @Override
    public void onBackPressed() {
        //재출력일 경우
        String innerReprintYn = getIntent().getStringExtra("reprintYn");
        // The back key does not call super. It mirrors the close button, so leaving the screen
        // first prints the automatic copies unless this is a reprint.
        if (innerReprintYn != null && innerReprintYn.equals("Y")) {
            finish();
            overridePendingTransition(0, 0);
        } else { //정상 결제일 경우
            customerPrintYn = false;

            //현금영수증이 아니고 할부개월이 일시불이 아닌 경우 고객영수증 자동 출력
            if (!getIntent().getStringExtra("paymentType").equals("cashSave") && !getIntent().getStringExtra("installPeriod").equals("00")) {
                customerPrintYn = true;
            }

            printProcess(); //영수증 출력처리
        }
    }

    @Override
    protected void onDestroy() {
        //각 하드웨어키 담당 클래스 해제 처리
        if(deviceManager != null) {
            // The reader manager is released and its listener detached, so a late reply from the
            // reader cannot reach this destroyed activity. The field is then cleared.
            deviceManager.release();
            deviceManager.SetReaderRequestEventListener(null);
            deviceManager = null;
        }

        try {
            // System.gc only asks the runtime to collect garbage; any exception from it is
            // ignored.
            System.gc();
        } catch (Exception e) {}

        super.onDestroy();
    }
}
