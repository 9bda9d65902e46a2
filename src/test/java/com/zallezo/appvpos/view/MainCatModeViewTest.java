/*
 * Runs main-screen CAT-mode sales end to end under Robolectric. Keypad presses on MainActivity
 * lead to approval by a CAT terminal object on a local port, then to the receipt screen, the
 * printer hand-off or a cash-receipt approval. One more test runs the USB card-reader prompt
 * instead. setUp saves CAT main and hardware types, a loopback IP and a store TID, and each
 * terminal test saves cat_port before building MainActivity. Approval replies arrive off the main
 * thread, so waits drain the main looper in a loop with a wall-clock limit.
 */
package com.zallezo.appvpos.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.dialog.ApprovalSuccessDialog;
import com.zallezo.appvpos.dialog.PaymentProcessDialog;
import com.zallezo.appvpos.view.payment.PaymentActivity;
import com.zallezo.appvpos.view.payment.PaymentActivityTest;
import com.zallezo.appvpos.view.payment.PaymentCashSaveActivity;
import com.zallezo.appvpos.view.payment.ReceiptPrintActivity;
import com.zallezo.standin.CatTerminalStandIn;
import com.zallezo.standin.DeviceControlPrinter;
import com.zallezo.standin.UsbCardReaderStandIn;

import java.nio.charset.Charset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainCatModeViewTest {
    private final SharedPrefManager pref = SharedPrefManager.getInstance(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        pref.SetString("ConfigInfo", "main_type", "cat");
        pref.SetString("ConfigInfo", "hard_ware_type", "cat");
        pref.SetString("ConfigInfo", "cat_ip", "127.0.0.1");
        pref.SetString("StoreInfo", "store_tid", "1000000001");
    }

    @Test
    public void keypadSaleIsApprovedByCatTerminalAndOpensCustomerReceipt() throws Exception {
        // try-with-resources closes the terminal at the end of each test.
        try (CatTerminalStandIn terminal = new CatTerminalStandIn(0)) {
            MainActivity main = sell(terminal);

            // 11,000 with VAT included: net 10,000 and VAT 1,000 sent to the terminal, lump sum
            Intent receipt = shadowOf(main).getNextStartedActivity();
            assertEquals(ReceiptPrintActivity.class.getName(), receipt.getComponent().getClassName());
            // Joins six extras with spaces. Net 10,000 and VAT 1,000 are zero-padded to 9 digits,
            // the total 11000 is not padded, and 00000001 is the approval number the terminal
            // returned.
            assertEquals("1 00 000010000 000001000 11000 00000001", receipt.getStringExtra("tranType") + " " + receipt.getStringExtra("installPeriod") + " "
                    + receipt.getStringExtra("amount") + " " + receipt.getStringExtra("vatAmount") + " " + receipt.getStringExtra("totalAmount") + " " + receipt.getStringExtra("approvalNo"));
            // The approval number is also saved as the last authorization.
            assertEquals("00000001", pref.GetString("LastAuthInfo", "last_auth_info_approval_no", ""));
        }
    }

    @Test
    public void withoutCustomerReceiptTheStoreCopyGoesToTheDeviceAppPrinter() throws Exception {
        // Customer receipt off and printer_type "2": the next started activity is the print
        // request, which DeviceControlPrinter handles.
        pref.SetString("ConfigInfo", "receipt_customer_yn", "0");
        pref.SetString("ConfigInfo", "printer_type", "2");
        try (CatTerminalStandIn terminal = new CatTerminalStandIn(0)) {
            MainActivity main = sell(terminal);
            Intent print = shadowOf(main).getNextStartedActivity();
            DeviceControlPrinter printer = new DeviceControlPrinter();
            printer.handle(print);
            // Returning the printer's result to MainActivity ends the sale, after which the amount
            // display is cleared.
            shadowOf(main).receiveResult(print, printer.resultCode, printer.resultData);
            String bill = new String(printer.lastBill, Charset.forName("EUC-KR"));
            assertTrue(bill, bill.contains("11,000") && bill.contains("00000001"));
            assertEquals("", ((TextView) main.findViewById(R.id.amountTextView)).getText().toString());
        }
    }

    @Test
    public void cashReceiptWithTheIdentifierKeyedIsApprovedByCatTerminal() throws Exception {
        try (CatTerminalStandIn terminal = new CatTerminalStandIn(0)) {
            pref.SetString("ConfigInfo", "cat_port", String.valueOf(terminal.getPort()));   // a CAT setup saves no sign_pad_type
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // 1 then 000 keys 1,000, and the cash button opens PaymentActivity.
            press(main, R.id.num1Button, R.id.num000Button, R.id.cashButton);
            PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            payment.findViewById(R.id.paymentButton).performClick();
            // The payment screen's button leads to the cash-receipt screen, where the identifier
            // is typed into cardNoEditText.
            PaymentCashSaveActivity cashSave = Robolectric.buildActivity(PaymentCashSaveActivity.class, shadowOf(payment).getNextStartedActivity()).setup().get();
            ((EditText) cashSave.findViewById(R.id.cardNoEditText)).setText("01012345678");
            cashSave.findViewById(R.id.paymentButton).performClick();
            // The supplier returns null until the success dialog appears, so the helper keeps
            // polling until it gets a non-null value.
            PaymentActivityTest.await(() -> ShadowDialog.getLatestDialog() instanceof ApprovalSuccessDialog ? true : null);
            // Dismissing the success dialog lets the cash screen set its result; requestData holds
            // JSON text that includes approvalNo.
            ShadowDialog.getLatestDialog().dismiss();
            shadowOf(Looper.getMainLooper()).idle();
            String result = shadowOf(cashSave).getResultIntent().getStringExtra("requestData");
            assertTrue(result, result.contains("\"approvalNo\":\"00000001\""));
        }
    }

    /** Keys 11,000 on the keypad home, pays on the terminal and closes the success dialog. */
    private MainActivity sell(CatTerminalStandIn terminal) throws Exception {
        pref.SetString("ConfigInfo", "cat_port", String.valueOf(terminal.getPort()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        press(main, R.id.num1Button, R.id.num1Button, R.id.num000Button, R.id.paymentButton);
        // Waits up to 15 seconds. If no success dialog appears, the confirm click below fails the
        // test.
        long end = System.currentTimeMillis() + 15000;
        while (!(ShadowDialog.getLatestDialog() instanceof ApprovalSuccessDialog) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Confirm closes the success dialog, and draining the looper runs the navigation that
        // follows.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * The Config shadow lets the USB reader object answer connection calls, so plugIn presents a
     * device the app can open.
     */
    @Test
    @Config(shadows = UsbCardReaderStandIn.Connection.class)
    public void cancelOnTheUsbCardPromptClosesIt() throws Exception {
        // Normal hardware with reader type "1", and serial FT5A1B2C matching the plugged-in
        // reader.
        pref.SetString("ConfigInfo", "hard_ware_type", "normal");
        pref.SetString("ConfigInfo", "reader_type", "1");
        pref.SetString("ConfigInfo", "reader_detail_type", "normal");
        pref.SetString("ConfigInfo", "reader_serial_name", "FTDI");
        pref.SetString("ConfigInfo", "reader_serial_number", "FT5A1B2C");
        pref.SetString("ConfigInfo", "reader_integrity_result", "O");
        UsbCardReaderStandIn reader = new UsbCardReaderStandIn("FT5A1B2C");
        reader.plugIn(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        press(main, R.id.num1Button, R.id.num000Button, R.id.paymentButton);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof PaymentProcessDialog);
        // Up to 1000 rounds of 10 ms, until the reader reports that a card read is under way.
        for (int i = 0; i < 1000 && !reader.isReading(); i++) {   // the reader is reset, then asked for the card
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // Cancel is pressed during an active read, and the dialog may close only after the reader
        // work responds, hence the polling.
        prompt.findViewById(R.id.cancelButton).performClick();
        long end = System.currentTimeMillis() + 10000;
        while (prompt.isShowing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(prompt.isShowing());
    }

    @Test
    public void keypadLimitsAmountAndSendsInstallmentAmountsToPaymentScreen() {
        pref.SetString("ConfigInfo", "cat_port", "9100");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView amount = main.findViewById(R.id.amountTextView);

        // The leading 0 is ignored, and 5, 000, 000, 00 build 500000000 (9 digits). The final 0
        // would make a tenth digit, so it is rejected.
        press(main, R.id.num0Button, R.id.num5Button, R.id.num000Button, R.id.num000Button, R.id.num00Button, R.id.num0Button);
        assertEquals("500,000,000", amount.getText().toString());          // leading 0 ignored, 9 digits at most
        // Four backspaces remove four digits: 500000000 becomes 50000.
        press(main, R.id.backLayout, R.id.backLayout, R.id.backLayout, R.id.backLayout);
        assertEquals("50,000", amount.getText().toString());

        // At the installment threshold the sale needs the payment screen
        press(main, R.id.paymentButton);
        Intent payment = shadowOf(main).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        // The amount is sent unformatted, without commas.
        assertEquals("50000", payment.getStringExtra("amount"));
        // Only the payment screen was started; no second activity follows.
        assertTrue(shadowOf(main).getNextStartedActivity() == null);
    }

    /**
     * Clicks each view in order; performClick runs the listeners synchronously.
     */
    private static void press(MainActivity main, int... ids) {
        for (int id : ids) main.findViewById(id).performClick();
    }
}
