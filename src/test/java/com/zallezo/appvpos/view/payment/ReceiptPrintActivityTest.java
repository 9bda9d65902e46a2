/*
 * Checks ReceiptPrintActivity's two print paths for one fixed credit-card receipt built by
 * receipt. With printer_type 2, the close button sends an intent that DeviceControlPrinter
 * answers, and a paper-out answer brings up a retry dialog whose OK sends the print again. With
 * hard_ware_type cat and printer_type 3, the receipt goes to a CatTerminalStandIn on a local port,
 * and the screen must finish by itself. print carries each request to the printer and returns its
 * result to the activity.
 */
package com.zallezo.appvpos.view.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.dialog.CommonDialog;
import com.zallezo.standin.CatTerminalStandIn;
import com.zallezo.standin.DeviceControlPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReceiptPrintActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPrefManager pref = SharedPrefManager.getInstance(context);

    @Test
    public void thermalPrinterGetsTheReceiptAndAFailedPrintIsRetried() {
        // printer_type 2 sends the receipt to the device app as an intent.
        pref.SetString("ConfigInfo", "printer_type", "2");
        ReceiptPrintActivity activity = Robolectric.buildActivity(ReceiptPrintActivity.class, receipt()).setup().get();
        DeviceControlPrinter printer = new DeviceControlPrinter();
        // With paperOut set, the printer's answer makes the app show the retry dialog checked
        // below.
        printer.paperOut = true;
        activity.findViewById(R.id.closeButton).performClick();
        print(activity, printer);
        // The retry dialog is the latest dialog right after the failed result is returned.
        CommonDialog retry = (CommonDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) retry.findViewById(R.id.messageTextView)).getText().toString().contains("용지 없음"));

        printer.paperOut = false;
        // OK on the retry dialog sends a fresh print intent, which print then answers
        // successfully.
        retry.findViewById(R.id.okButton).performClick();
        print(activity, printer);
        // byFIXAuthno and byFIXAmountNum come from the approvalNo and amount extras; the amount is
        // 10000, not totalAmount 11000.
        assertEquals("87654321", printer.lastRequest.optString("byFIXAuthno"));
        assertEquals("10000", printer.lastRequest.optString("byFIXAmountNum"));
        // A successful print finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void catPrinterPrintsOnTheTerminal() throws Exception {
        try (CatTerminalStandIn terminal = new CatTerminalStandIn(0)) {
            pref.SetString("ConfigInfo", "hard_ware_type", "cat");
            // printer_type 3 with the terminal's address prints on the terminal instead of the
            // device app.
            pref.SetString("ConfigInfo", "printer_type", "3");
            pref.SetString("ConfigInfo", "cat_ip", "127.0.0.1");
            pref.SetString("ConfigInfo", "cat_port", String.valueOf(terminal.getPort()));
            ReceiptPrintActivity activity = Robolectric.buildActivity(ReceiptPrintActivity.class, receipt()).setup().get();
            activity.findViewById(R.id.closeButton).performClick();
            // Reuses PaymentActivityTest.await, which fails after 10 s if the terminal print never
            // finishes the screen.
            PaymentActivityTest.await(() -> activity.isFinishing() ? true : null);
        }
    }

    private void print(ReceiptPrintActivity activity, DeviceControlPrinter printer) {
        // Each call takes the next started intent, so the retry's intent is read by the second
        // call.
        Intent request = shadowOf(activity).getNextStartedActivity();
        // Print requests must target this device-app URI.
        assertEquals("devicecontrol_app://deviceprintactivity", request.getDataString());
        printer.handle(request);
        shadowOf(activity).receiveResult(request, printer.resultCode, printer.resultData);
    }

    private Intent receipt() {
        // Fixed extras for one approved credit-card sale; amount, VAT and total are separate
        // fields, with approvalNo and amount checked in the printer request.
        return new Intent(context, ReceiptPrintActivity.class).putExtra("tranType", "1").putExtra("paymentType", "creditCard")
                .putExtra("receiptNo", "0001").putExtra("installPeriod", "00").putExtra("cardNo", "9410-1234-****-****")
                .putExtra("tranDateTime", "261214093015").putExtra("amount", "10000").putExtra("vatAmount", "1000")
                .putExtra("serviceAmount", "0").putExtra("taxFreeAmount", "0").putExtra("totalAmount", "11000")
                .putExtra("approvalNo", "87654321").putExtra("mbrCode", "").putExtra("purchaseName", "스탠드인매입")
                .putExtra("issuerName", "스탠드인카드").putExtra("printMsg", "").putExtra("dccFlag", "").putExtra("wcc", "I").putExtra("signYn", "N");
    }
}
