/*
 * Tests PaymentActivity's sale, cancel and cash-receipt flows against local devices. These include
 * a VanApprovalServer started per test, a UsbCardReaderStandIn plugged in before each test, and,
 * in some tests, a CatTerminalStandIn or PaxReaderStandIn. DeviceControlPrinter and
 * DeviceControlSignPad answer the intents the app sends to the device app. Every screen is opened
 * through open so tearDown can close it, and set writes configuration before the screen reads it.
 * Robolectric only records started activities, so the test builds each one from the captured
 * intent and returns its result with receiveResult. Background work is awaited by polling the main
 * looper until finalDialog finds an outcome, and receiptAfterSuccess then requires the success
 * dialog and the ReceiptPrintActivity intent that dismissing it starts.
 */
package com.zallezo.appvpos.view.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.dialog.ApprovalFailDialog;
import com.zallezo.appvpos.dialog.ApprovalProcessDialog;
import com.zallezo.appvpos.dialog.ApprovalSuccessDialog;
import com.zallezo.appvpos.dialog.CommonDialog;
import com.zallezo.appvpos.dialog.MpmDialog;
import com.zallezo.appvpos.dialog.ReaderSignView;
import com.zallezo.appvpos.dialog.SignDialog;
import com.zallezo.appvpos.dialog.PinpadDialog;
import com.zallezo.appvpos.dialog.SelectListDialog;
import com.zallezo.standin.CatTerminalStandIn;
import com.zallezo.standin.DeviceControlPrinter;
import com.zallezo.standin.DeviceControlSignPad;
import com.zallezo.standin.PaxReaderStandIn;
import com.zallezo.standin.UsbCardReaderStandIn;
import com.zallezo.standin.VanApprovalServer;

import java.io.File;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbCardReaderStandIn.Connection.class)
public class PaymentActivityTest {
    /**
     * Shared by the plugged reader and reader_serial_number, so the configured reader and the
     * plugged one agree.
     */
    private static final String SERIAL = "FT5A1B2C";
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPrefManager pref = SharedPrefManager.getInstance(context);
    private final UsbCardReaderStandIn reader = new UsbCardReaderStandIn(SERIAL);
    private VanApprovalServer van;
    /**
     * Every controller built by open, in the order opened; tearDown walks them all.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // A new server for each test; its reported port goes into van_auth_port just below.
        van = VanApprovalServer.start(0);
        set("ConfigInfo", "van_auth_ip", "127.0.0.1", "van_auth_port", String.valueOf(van.getPort()),
                "reader_type", "1", "reader_detail_type", "normal", "reader_serial_name", "FTDI", "reader_serial_number", SERIAL,
                "barcode_type", "2");
        set("StoreInfo", "store_tid", "1234567890", "store_business_number", "2148612345");
        // Plugged in after the reader settings that name its serial are written.
        reader.plugIn(context);
    }

    @After
    public void tearDown() throws Exception {
        // The screens close as the app closes them, which releases their readers. A reader left
        // waiting would time out later and show its error during another test.
        screens.forEach(screen -> screen.pause().stop().destroy());
        // The server is closed only after the screens are destroyed.
        van.close();
    }

    @Test
    public void creditSaleAndItsCancelWithUsbReader() throws Exception {
        reader.insertCard("9410123456781234=28122011234500000000");
        // approve presses pay and returns the receipt intent, whose tranDateTime and approvalNo
        // extras then identify the original for the cancel.
        Intent receipt = approve(start("creditCard", "30000"));
        assertEquals("30000", receipt.getStringExtra("totalAmount"));
        String approvalNo = receipt.getStringExtra("approvalNo");
        assertEquals(8, approvalNo.length());

        // tranType 2 makes the screen a cancel with original date and approval number fields. The
        // first six characters of the sale's tranDateTime are entered as the original date.
        PaymentActivity cancel = start(new Intent().putExtra("paymentType", "creditCard").putExtra("tranType", "2"), "30000");
        ((EditText) cancel.findViewById(R.id.orgTranDateEditText)).setText(receipt.getStringExtra("tranDateTime").substring(0, 6));
        ((EditText) cancel.findViewById(R.id.orgApprovalNoEditText)).setText(approvalNo);
        // Only the cancel's receipt intent carries tranType 2, so this confirms the second
        // approval was the cancel.
        assertEquals("2", approve(cancel).getStringExtra("tranType"));
    }

    @Test
    public void creditSaleOnCatTerminal() throws Exception {
        // hard_ware_type cat with the terminal's address switches the app from the USB reader to
        // the terminal. No card is inserted for this test.
        try (CatTerminalStandIn terminal = new CatTerminalStandIn(0)) {
            set("ConfigInfo", "hard_ware_type", "cat", "cat_ip", "127.0.0.1", "cat_port", String.valueOf(terminal.getPort()));
            Intent receipt = approve(start("creditCard", "10000"));
            // The masked card number and approval number are the values the terminal returns,
            // checked as they reach the receipt intent.
            assertEquals("9410-1234-****-********", receipt.getStringExtra("cardNo"));
            assertEquals("00000001", receipt.getStringExtra("approvalNo"));
        }
    }

    @Test
    public void kakaoPayOnCatTerminalTakesTheBarcodeOnTheTerminal() throws Exception {
        try (CatTerminalStandIn terminal = new CatTerminalStandIn(0)) {
            terminal.enteredNumber = "281006123456789012345678";   // scanned on the terminal
            set("ConfigInfo", "hard_ware_type", "cat", "cat_ip", "127.0.0.1", "cat_port", String.valueOf(terminal.getPort()), "barcode_type", "3");
            // With barcode_type 3 set above, approve can press pay and go straight to the receipt
            // without a BarcodeInputActivity being opened.
            Intent receipt = approve(start("kakaoPay", "20000"));
            assertEquals("2810-0612-****-****************", receipt.getStringExtra("cardNo"));   // the scanned barcode, masked
            assertEquals("K", receipt.getStringExtra("wcc"));
        }
    }

    @Test
    public void emptyAmountIsRefused() {
        // An empty amount is refused on the click itself, so the dialog is checked without any
        // await.
        PaymentActivity activity = start("creditCard", "");
        activity.findViewById(R.id.paymentButton).performClick();
        assertEquals("결제할 금액을 입력해주세요.", message(ShadowDialog.getLatestDialog()));
        // null means the refusal started no other screen.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cashReceiptIssuedAndPrintedOnTheThermalPrinter() throws Exception {
        set("ConfigInfo", "sign_pad_type", "1", "receipt_customer_yn", "0", "printer_type", "2");
        // cashSave opens PaymentCashSaveActivity to take the receipt identifier instead of reading
        // a card.
        PaymentActivity activity = start("cashSave", "15000");
        activity.findViewById(R.id.paymentButton).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        // The captured intent is built into the real screen; its result must later be passed back
        // by hand.
        PaymentCashSaveActivity cashSave = open(PaymentCashSaveActivity.class, request);
        ((EditText) cashSave.findViewById(R.id.cardNoEditText)).setText("01012345678");
        cashSave.findViewById(R.id.paymentButton).performClick();
        // The VAN request runs off the main thread, and await polls until one of the three final
        // dialog types is showing.
        Dialog done = await(PaymentActivityTest::finalDialog);
        assertTrue(message(done), done instanceof ApprovalSuccessDialog);
        // Dismissing the success dialog is what lets PaymentCashSaveActivity finish.
        done.dismiss();
        // The ternary turns false into null because await treats only null as not done yet.
        await(() -> cashSave.isFinishing() ? true : null);
        // Delivering cashSave's result makes PaymentActivity start the print intent read next.
        shadowOf(activity).receiveResult(request, shadowOf(cashSave).getResultCode(), shadowOf(cashSave).getResultIntent());

        // customer copy off: the store copy goes straight to the device app's printer
        Intent print = shadowOf(activity).getNextStartedActivity();
        // DeviceControlPrinter answers the print intent and keeps the bill bytes and the result to
        // return.
        DeviceControlPrinter printer = new DeviceControlPrinter();
        printer.handle(print);
        shadowOf(activity).receiveResult(print, printer.resultCode, printer.resultData);
        // The bill bytes decode as EUC-KR. The check looks for the comma-grouped amount and only
        // the first three digits of the identifier.
        String bill = new String(printer.lastBill, Charset.forName("EUC-KR"));
        assertTrue(bill, bill.contains("15,000") && bill.contains("01012345678".substring(0, 3)));
        // Printing the store copy is the last step, so PaymentActivity finishes afterwards.
        assertTrue(activity.isFinishing());
    }

    // Reads the USB reader stand-in answers: the cash-receipt identifier (AE) and the multi-pad's barcode (C8)

    @Test
    public void cashReceiptIdentifierReadByTheUsbReader() throws Exception {
        set("ConfigInfo", "sign_pad_type", "1");
        PaymentActivity activity = start("cashSave", "15000");
        activity.findViewById(R.id.paymentButton).performClick();
        PaymentCashSaveActivity cashSave = open(PaymentCashSaveActivity.class, shadowOf(activity).getNextStartedActivity());
        // readerButton asks the USB reader for the identifier rather than using the typed field.
        cashSave.findViewById(R.id.readerButton).performClick();
        // Waits until the reader is actually waiting, so the identifier is handed over only after
        // the request.
        await(() -> reader.isReading() ? true : null);
        reader.setIdentifier("01012345678");
        // No payment button is pressed here; the read identifier alone carries the flow to the
        // final dialog.
        Dialog done = await(PaymentActivityTest::finalDialog);
        assertTrue(message(done), done instanceof ApprovalSuccessDialog);
        done.dismiss();
        await(() -> cashSave.isFinishing() ? true : null);
        // requestData is a JSON string in the screen's result, checked by substring below.
        String result = shadowOf(cashSave).getResultIntent().getStringExtra("requestData");
        assertTrue(result, result.contains("\"cardBinNum\":\"010123"));   // the VAN's answer to the identifier read
    }

    @Test
    public void cashReceiptIdentifierKeyedOnTheMultiPad() throws Exception {
        set("ConfigInfo", "reader_detail_type", "multi", "sign_pad_type", "2");
        // The keyed number is queued on the reader before the screen asks the pad for it.
        reader.setPinEntry("01012345678");
        PaymentActivity activity = start("cashSave", "15000");
        activity.findViewById(R.id.paymentButton).performClick();
        PaymentCashSaveActivity cashSave = open(PaymentCashSaveActivity.class, shadowOf(activity).getNextStartedActivity());
        // pinRequestButton asks the multi-pad for the number instead of the USB card read.
        cashSave.findViewById(R.id.pinRequestButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the pad request follows after 500 ms
        EditText number = cashSave.findViewById(R.id.cardNoEditText);
        // The keyed number lands in cardNoEditText, and pay is pressed only once it is there.
        await(() -> number.length() > 0 ? true : null);
        cashSave.findViewById(R.id.paymentButton).performClick();
        Dialog done = await(PaymentActivityTest::finalDialog);
        assertTrue(message(done), done instanceof ApprovalSuccessDialog);
    }

    @Test
    public void simplePayBarcodeReadByTheMultiPad() throws Exception {
        set("ConfigInfo", "reader_detail_type", "multi", "barcode_type", "1");
        // barcode_type 1 and the multi reader set above make BarcodeInputActivity wait for a
        // barcode from the pad.
        PaymentActivity activity = start("simplePay", "20000");
        activity.findViewById(R.id.paymentButton).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        BarcodeInputActivity input = open(BarcodeInputActivity.class, scan);
        // The barcode is given only once the reader is waiting, or the request would miss it.
        await(() -> reader.isReading() ? true : null);
        reader.setBarcode("941012345678901234567");
        // The screen finishes by itself once the barcode arrives, and its result is then passed
        // back.
        await(() -> input.isFinishing() ? true : null);
        shadowOf(activity).receiveResult(scan, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        assertEquals("94101234********", receiptAfterSuccess(activity).getStringExtra("cardNo"));   // from the read barcode
    }

    @Test
    public void appCardBarcodeTypedInBarcodeInputActivity() throws Exception {
        PaymentActivity activity = start("simplePay", "20000");
        activity.findViewById(R.id.paymentButton).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        BarcodeInputActivity input = open(BarcodeInputActivity.class, scan);
        ((EditText) input.findViewById(R.id.barcodeEditText)).setText("941012345678901234567");
        // Typing and pressing pay finish BarcodeInputActivity on the click, so its result is read
        // without waiting.
        input.findViewById(R.id.paymentButton).performClick();
        shadowOf(activity).receiveResult(scan, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        Intent receipt = receiptAfterSuccess(activity);
        assertEquals("simplePay", receipt.getStringExtra("paymentType"));
        assertEquals("20000", receipt.getStringExtra("totalAmount"));
    }

    @Test
    public void merchantQrSaleInMpmDialog() throws Exception {
        PaymentActivity activity = start("overseasSimplePay", "12000");
        // The type layout opens a list dialog in which the item at index 3 is clicked.
        activity.findViewById(R.id.overseasSimplePayTypeLayout).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);   // Max Me
        activity.findViewById(R.id.paymentButton).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        BarcodeInputActivity input = open(BarcodeInputActivity.class, scan);
        // mpmButton ends the barcode screen with a result that leads to the QR dialog instead of a
        // scanned code.
        input.findViewById(R.id.mpmButton).performClick();
        shadowOf(activity).receiveResult(scan, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());

        // Waits for an MpmDialog whose message reads this prompt, not merely for any MpmDialog.
        MpmDialog qr = (MpmDialog) await(() -> ShadowDialog.getLatestDialog() instanceof MpmDialog
                && "결제를 진행해 주세요".contentEquals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msgTextView)).getText()) ? ShadowDialog.getLatestDialog() : null);
        // A drawable on qrImageView shows that the QR image was set.
        assertNotNull(((ImageView) qr.findViewById(R.id.qrImageView)).getDrawable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));   // the G2 poll
        Intent receipt = receiptAfterSuccess(activity);
        assertEquals("12000", receipt.getStringExtra("totalAmount"));
        // The 20-character card number matches the masked-OTC length checked in the kakaoPay test.
        assertEquals(20, receipt.getStringExtra("cardNo").length());
    }

    // Multi-pad: the customer signs on the pad's own screen

    @Test
    public void multiPadSaleOver50000SignedOnThePadIsApproved() throws Exception {
        set("ConfigInfo", "reader_detail_type", "multi", "sign_pad_type", "2");
        // The folder of SignImagePath must exist for the signature image the app saves.
        new File(Constants.SignImagePath).getParentFile().mkdirs();
        reader.insertCard("9410123456781234=28122011234500000000");
        // The stroke the pad reports once the sign dialog asks for it.
        reader.setSignature(10, 20, 30, 40);
        // 60000 is above 50,000, the amount over which these tests expect a signature.
        PaymentActivity activity = start("creditCard", "60000");
        activity.findViewById(R.id.paymentButton).performClick();
        Dialog sign = await(() -> ShadowDialog.getLatestDialog() instanceof SignDialog ? ShadowDialog.getLatestDialog() : null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the dialog asks the pad after 1 s
        // The pad's drawing view is the first child of signLayout.
        ReaderSignView pad = (ReaderSignView) ((ViewGroup) sign.findViewById(R.id.signLayout)).getChildAt(0);
        await(() -> pad.GetIsDraw() ? pad : null);   // the strokes drawn on the pad
        // Completing the dialog with drawn strokes sends the approval.
        sign.findViewById(R.id.completeButton).performClick();
        assertEquals("60000", receiptAfterSuccess(activity).getStringExtra("totalAmount"));
    }

    // VAN kakao pay search and its second leg, VAN cancel check, CAT signature and Wcc

    @Test
    public void kakaoPayWay1SearchThenApprovalWithTheOtc() throws Exception {
        // With barcode_type 2 from setUp, scan types the code into BarcodeInputActivity.
        PaymentActivity activity = start("kakaoPay", "20000");
        scan(activity, "281006123456789012345678");   // last digit even: the VAN answers WAY1
        await(() -> {   // the app sends the second leg a second after the search answer
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // finalDialog returns null until an outcome shows, so the loop repeats, and each round
            // moves the clock on by 100 ms so the delayed second leg fires.
            return finalDialog();
        });
        Intent receipt = receiptAfterSuccess(activity);
        assertEquals("20000", receipt.getStringExtra("totalAmount"));
        assertEquals(8, receipt.getStringExtra("approvalNo").length());
        // A 20-character number differs from the 24-digit scanned barcode, which shows that the
        // OTC was used.
        assertEquals(20, receipt.getStringExtra("cardNo").length());   // the masked OTC, not the barcode

        PaymentActivity installment = start("kakaoPay", "60000");   // kakao money takes no installment
        // Opens the installment period list, in which the item at index 1 is chosen.
        installment.findViewById(R.id.installPeriodLayout).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // 3개월
        scan(installment, "281006123456789012345678");
        // The refusal arrives as a final dialog carrying this message.
        assertEquals("카카오머니는 할부거래를 지원하지 않습니다.", message(await(PaymentActivityTest::finalDialog)));
        // No ApprovalProcessDialog may remain showing after the refusal.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ApprovalProcessDialog && d.isShowing()));
    }

    @Test
    public void kakaoPayWay2SearchThenSignedApprovalWithTheOtc() throws Exception {
        set("ConfigInfo", "sign_pad_type", "4");
        // sign_pad_type 4 set above sends the signature request to the device app as an intent.
        PaymentActivity activity = start("kakaoPay", "60000");
        scan(activity, "281006123456789012345677");   // last digit odd: WAY2, signed over 50,000
        // getNextStartedActivity stays null until the app starts the sign intent, so await keeps
        // polling.
        Intent sign = await(() -> shadowOf(activity).getNextStartedActivity());
        // DeviceControlSignPad answers the sign intent with a result to feed back.
        DeviceControlSignPad pad = new DeviceControlSignPad();
        pad.handle(sign);
        shadowOf(activity).receiveResult(sign, pad.resultCode, pad.resultData);
        Intent receipt = receiptAfterSuccess(activity);
        // signYn Y shows that the signature returned by the device app reached the receipt.
        assertEquals("Y", receipt.getStringExtra("signYn"));
        assertEquals(8, receipt.getStringExtra("approvalNo").length());
    }

    @Test
    public void cancelOfAnApprovalTheVanNeverIssuedIsRefused() throws Exception {
        reader.insertCard("9410123456781234=28122011234500000000");
        // This cancel names an approval that no sale in this test produced, so the VAN has no
        // original to match.
        PaymentActivity cancel = start(new Intent().putExtra("paymentType", "creditCard").putExtra("tranType", "2"), "30000");
        ((EditText) cancel.findViewById(R.id.orgTranDateEditText)).setText("261214");
        ((EditText) cancel.findViewById(R.id.orgApprovalNoEditText)).setText("12345678");
        cancel.findViewById(R.id.paymentButton).performClick();
        Dialog done = await(PaymentActivityTest::finalDialog);
        // Failure reasons are read from reasonTextView, not from the messageTextView used by
        // message.
        String reason = ((TextView) done.findViewById(R.id.reasonTextView)).getText().toString();
        // The VAN server refuses with a reason containing this text, shown in an
        // ApprovalFailDialog.
        assertTrue(reason, done instanceof ApprovalFailDialog && reason.contains("원거래 없음"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void catSaleOverFiftyThousandPrintsTheTerminalSignatureAndIcMark() throws Exception {
        // The native graphics mode named above gives real bitmap pixels, so the signature bytes
        // can be checked, and the signature folder must exist first.
        new File(Constants.SignImagePath).getParentFile().mkdirs();
        try (CatTerminalStandIn terminal = new CatTerminalStandIn(0)) {
            terminal.signature = new int[]{0, 32, 127, 32};   // one line across row 32
            set("ConfigInfo", "hard_ware_type", "cat", "cat_ip", "127.0.0.1", "cat_port", String.valueOf(terminal.getPort()), "printer_type", "2");
            Intent receipt = approve(start("creditCard", "60000"));
            // The receipt intent is built into ReceiptPrintActivity; closing it sends the print
            // intent handled below.
            ReceiptPrintActivity screen = open(ReceiptPrintActivity.class, receipt);
            screen.findViewById(R.id.closeButton).performClick();
            DeviceControlPrinter printer = new DeviceControlPrinter();
            printer.handle(shadowOf(screen).getNextStartedActivity());
            // byWCC IC is the IC mark printed for this terminal sale.
            assertEquals("IC", printer.lastRequest.optString("byWCC"));
            // Flag 0 is Base64.DEFAULT.
            byte[] sign = android.util.Base64.decode(printer.lastRequest.optString("bySignDataEncodingBase64"), 0);
            // Row 32 is stored 63 - 32 = 31 rows up from the bottom, so the byte is 62 + 31 * 16 +
            // 5 = 563, covering pixels 40 to 47 of the line; row 10 gives 62 + 53 * 16 + 5 = 915.
            assertEquals(0, sign[62 + (63 - 32) * 16 + 5]);   // bottom-up rows of 16 bytes after the 62-byte header: ink
            assertEquals(-1, sign[62 + (63 - 10) * 16 + 5]);   // white
        }
    }

    /**
     * Presses pay, types the barcode into the BarcodeInputActivity the app starts and returns its
     * result. The flow then continues in the background, and callers await the outcome.
     */
    private void scan(PaymentActivity activity, String barcode) {
        activity.findViewById(R.id.paymentButton).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        BarcodeInputActivity input = open(BarcodeInputActivity.class, scan);
        ((EditText) input.findViewById(R.id.barcodeEditText)).setText(barcode);
        input.findViewById(R.id.paymentButton).performClick();
        shadowOf(activity).receiveResult(scan, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
    }

    // Overseas UnionPay card: PIN on the device-app pad

    @Test
    public void overseasUnionPaySaleWithPinOnTheDeviceAppPad() throws Exception {
        // The Bluetooth address passed to powerOn is the one written to reader_serial_number
        // below.
        PaxReaderStandIn pax = new PaxReaderStandIn("D135-BLE", "1.00", "PX00067890");
        pax.overseasUnionPay = true;
        pax.powerOn("00:11:22:33:44:66");
        // The Bluetooth connect and scan permissions are granted so the app can reach the reader.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        set("ConfigInfo", "reader_type", "5", "reader_serial_name", "D135-BLE", "reader_serial_number", "00:11:22:33:44:66", "sign_pad_type", "4");
        PaymentActivity activity = start("creditCard", "30000");
        activity.findViewById(R.id.paymentButton).performClick();

        // The card read runs in the background, so await polls until the app has started the PIN
        // intent for a result.
        Intent pin = await(() -> shadowOf(activity).getNextStartedActivityForResult()).intent;
        DeviceControlSignPad pad = new DeviceControlSignPad();
        pad.handle(pin);
        // shownMsg2 records the second message line the app asked the pad to show.
        assertEquals("비밀번호를 입력하세요", pad.shownMsg2);
        shadowOf(activity).receiveResult(pin, pad.resultCode, pad.resultData);
        assertEquals("30000", receiptAfterSuccess(activity).getStringExtra("totalAmount"));
    }

    // USB reader: an overseas UnionPay card's PIN on the multi-pad, and a card with several applications

    @Test
    public void overseasUnionPaySaleTakesThePinOnTheMultiPad() throws Exception {
        set("ConfigInfo", "reader_detail_type", "multi", "sign_pad_type", "2");
        // The overseas UnionPay card asks for a PIN, which setPinEntry queues on the pad.
        reader.insertOverseasUnionPayCard("6250123456781234=28122011234500000000");
        reader.setPinEntry("1234");
        PaymentActivity activity = start("creditCard", "30000");
        activity.findViewById(R.id.paymentButton).performClick();
        // The PinpadDialog shows first, then the clock is moved on so its delayed pad request
        // runs.
        await(() -> ShadowDialog.getLatestDialog() instanceof PinpadDialog ? true : null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the pad request follows after 500 ms
        assertEquals("30000", receiptAfterSuccess(activity).getStringExtra("totalAmount"));
    }

    @Test
    public void applicationChosenInSelectListDialog() throws Exception {
        set("ConfigInfo", "sign_pad_type", "1");
        // Two application labels make the card offer a choice.
        reader.insertCard("9410123456781234=28122011234500000000", "VISA CREDIT", "LOCAL DEBIT");
        PaymentActivity activity = start("creditCard", "30000");
        activity.findViewById(R.id.paymentButton).performClick();
        Dialog choice = await(() -> ShadowDialog.getLatestDialog() instanceof SelectListDialog ? ShadowDialog.getLatestDialog() : null);
        ListView list = choice.findViewById(R.id.dataListView);
        // One row per application label given to insertCard.
        assertEquals(2, list.getCount());
        // Position 1 picks the second application.
        list.performItemClick(null, 1, 1);
        assertEquals("30000", receiptAfterSuccess(activity).getStringExtra("totalAmount"));
    }

    @Test
    public void applicationChosenOnTheDeviceAppPad() throws Exception {
        set("ConfigInfo", "sign_pad_type", "4");
        reader.insertCard("9410123456781234=28122011234500000000", "VISA CREDIT", "LOCAL DEBIT");
        PaymentActivity activity = start("creditCard", "30000");
        activity.findViewById(R.id.paymentButton).performClick();
        Intent choice = await(() -> shadowOf(activity).getNextStartedActivity());
        DeviceControlSignPad pad = new DeviceControlSignPad();
        // aidChoice 1 makes the pad answer with the second application.
        pad.aidChoice = 1;
        pad.handle(choice);
        shadowOf(activity).receiveResult(choice, pad.resultCode, pad.resultData);
        assertEquals("30000", receiptAfterSuccess(activity).getStringExtra("totalAmount"));
    }

    /**
     * Starts a sale-type screen with only paymentType set.
     */
    private PaymentActivity start(String paymentType, String amount) {
        return start(new Intent().putExtra("paymentType", paymentType), amount);
    }

    /**
     * The caller's intent gets its class set here. The amount is typed after setup, once the field
     * exists.
     */
    private PaymentActivity start(Intent intent, String amount) {
        PaymentActivity activity = open(PaymentActivity.class, intent.setClass(context, PaymentActivity.class));
        ((EditText) activity.findViewById(R.id.amountEditText)).setText(amount);
        return activity;
    }

    /** Opens a screen; tearDown closes it again. */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent);
        // Recorded so tearDown pauses, stops and destroys it.
        screens.add(screen);
        return screen.setup().get();
    }

    private Intent approve(PaymentActivity activity) throws Exception {
        activity.findViewById(R.id.paymentButton).performClick();
        return receiptAfterSuccess(activity);
    }

    /** Waits for the success dialog; closing it opens the customer receipt screen. */
    private Intent receiptAfterSuccess(Activity activity) throws Exception {
        Dialog done = await(PaymentActivityTest::finalDialog);
        assertTrue(message(done), done instanceof ApprovalSuccessDialog);
        // Dismissing runs the listener that starts ReceiptPrintActivity, and idle lets any posted
        // part of that run.
        done.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        Intent receipt = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReceiptPrintActivity.class.getName(), receipt.getComponent().getClassName());
        return receipt;
    }

    /**
     * Only these three types count as an outcome. Any other latest dialog, such as a progress
     * dialog, gives null, so await keeps polling.
     */
    private static Dialog finalDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof ApprovalSuccessDialog || d instanceof CommonDialog || d instanceof ApprovalFailDialog ? d : null;
    }

    private static String message(Dialog d) {
        TextView t = d == null ? null : d.findViewById(R.id.messageTextView);
        // Falls back to the dialog's toString or "null", so assertion messages always have text.
        return t == null ? String.valueOf(d) : t.getText().toString();
    }

    private void set(String file, String... keyValues) {
        // keyValues must hold key, value pairs; an odd count fails with
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) pref.SetString(file, keyValues[i], keyValues[i + 1]);
    }

    /**
     * Polls every 10 ms for up to 10 s, draining the main looper each round, and fails with "timed
     * out" if probe still gives null. It is public so ReceiptPrintActivityTest reuses it.
     */
    public static <T> T await(Supplier<T> probe) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        T value;
        while ((value = probe.get()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("timed out", value);
        return value;
    }
}
