/*
 * Sends print requests to VposReceiptActivity as a byRequest JSON string and checks where
 * byDeviceIndex sends them. With printer_type 3, index "99" goes to a CatTerminalStandIn at cat_ip
 * and cat_port. Index "01" goes to the device-control app, and its answer is relayed back. Results
 * come back as code 1 or 2, with a rtn_Response JSON string carrying the details.
 */
package com.zallezo.appvpos.apptoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.standin.CatTerminalStandIn;
import com.zallezo.standin.DeviceControlPrinter;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class VposReceiptActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPrefManager prefs = SharedPrefManager.getInstance(context);

    private VposReceiptActivity call(String byActive, JSONObject byRequest) {
        // The whole request travels as one JSON string, byRequest, rather than as separate extras.
        Intent intent = new Intent(context, VposReceiptActivity.class).putExtra("byActive", byActive).putExtra("byRequest", byRequest.toString());
        VposReceiptActivity activity = Robolectric.buildActivity(VposReceiptActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return activity;
    }

    /**
     * A credit-sale bill with fixed fields: amount 10000, tax 1000 and a masked card number. Only
     * byDeviceIndex differs between tests.
     */
    private static JSONObject creditBill(String deviceIndex) throws Exception {
        return new JSONObject().put("byDeviceIndex", deviceIndex).put("byFIXTran", "S0").put("byFIXAmountNum", "10000")
                .put("byFIXTaxNum", "1000").put("byFIXInstall", "00").put("byFIXAuthno", "12345678")
                .put("byFIXSevDate", "260105").put("byFIXSevTime", "093015").put("byFIXCardBinNum", "941012******1234");
    }

    @Test
    public void fixedBillPrintsOnCatPrinter() throws Exception {
        // The terminal listens on a system-chosen port and is closed when the try block ends.
        try (CatTerminalStandIn terminal = new CatTerminalStandIn(0)) {
            prefs.SetString("ConfigInfo", "printer_type", "3");
            prefs.SetString("ConfigInfo", "cat_ip", "127.0.0.1");
            prefs.SetString("ConfigInfo", "cat_port", String.valueOf(terminal.getPort()));
            prefs.SetString("StoreInfo", "store_business_number", "1234567890");

            VposReceiptActivity activity = call("OutSideFIXBillPrinter", creditBill("99"));
            // Polls for up to 10 seconds. idle() runs queued main-looper tasks without moving the
            // clock, and the sleep lets the terminal exchange progress on other threads.
            long end = System.currentTimeMillis() + 10000;
            while (!activity.isFinishing() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }

            ShadowActivity result = shadowOf(activity);

            assertEquals(1, result.getResultCode());
            Intent data = result.getResultIntent();
            assertEquals("OutSideFIXBillPrinter", data.getStringExtra("rtn_byActive"));
            // Here the LED code sits inside the rtn_Response JSON rather than in its own extra.
            assertEquals("0000", new JSONObject(data.getStringExtra("rtn_Response")).getString("rtn_LEDCode"));
        }
    }

    @Test
    public void billForExternalPrinterGoesToDeviceAppWithStoreInfoAndItsAnswerIsRelayed() throws Exception {
        prefs.SetString("StoreInfo", "store_tid", "1000000001");
        prefs.SetString("StoreInfo", "store_name", "테스트상점");
        VposReceiptActivity activity = call("OutSideFIXBillPrinter", creditBill("01"));

        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("devicecontrol_app://deviceprintactivity", started.getDataString());
        DeviceControlPrinter printer = new DeviceControlPrinter();
        // A paper-out printer turns the relayed answer into a refusal: code 2 with "용지 없음" as
        // rtn_ServerMsg1.
        printer.paperOut = true;
        printer.handle(started);
        shadowOf(activity).receiveResult(started, printer.resultCode, printer.resultData);

        assertEquals(2, shadowOf(activity).getResultCode());
        assertEquals("용지 없음", new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("rtn_Response")).getString("rtn_ServerMsg1"));
        // The forwarded request gains the stored store_tid and store_name as byFIXTID and
        // byFIXBizName, plus byCustomerYn "1".
        JSONObject sent = new JSONObject(started.getStringExtra("byRequest"));
        assertEquals("1000000001", sent.getString("byFIXTID"));
        assertEquals("테스트상점", sent.getString("byFIXBizName"));
        assertEquals("1", sent.getString("byCustomerYn"));
    }

    @Test
    public void kitchenPrintOnLocalIndexAndRequestWithoutDeviceIndexAreRefused() throws Exception {
        // A kitchen print on index "99" is refused with LED code 4009.
        ShadowActivity kitchen = shadowOf(call("OutSideFIXKichenPrinter", new JSONObject().put("byDeviceIndex", "99")));
        assertEquals(2, kitchen.getResultCode());
        assertEquals("4009", new JSONObject(kitchen.getResultIntent().getStringExtra("rtn_Response")).getString("rtn_LEDCode"));

        // A request with no byDeviceIndex is refused with a "요청데이터 오류" message.
        ShadowActivity bill = shadowOf(call("OutSideBillPrinter", new JSONObject().put("byBill", "AA==")));
        assertEquals(2, bill.getResultCode());
        assertTrue(bill.getResultIntent().getStringExtra("rtn_Response").contains("요청데이터 오류"));
    }
}
