/*
 * Drives VposAuthActivity the way a calling app would. request() builds the intent extras, start()
 * launches the activity under Robolectric, and await() pumps the main looper while the approval
 * runs against a VanApprovalServer on a local port. setUp() runs before each test: it starts that
 * server, writes the reader, sign-pad and store settings into SharedPrefManager, and plugs the
 * card reader in. Each test then answers any sign-pad or dialog step by hand and checks the result
 * code and the rtn_ extras present once the activity is finishing.
 */
package com.zallezo.appvpos.apptoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.standin.DeviceControlSignPad;
import com.zallezo.standin.UsbCardReaderStandIn;
import com.zallezo.standin.VanApprovalServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbCardReaderStandIn.Connection.class)
public class VposAuthActivityTest {
    /**
     * TID is stored as store_tid in setUp and also sent as byTID, so the two always match.
     */
    private static final String SERIAL = "FT5A1B2C", TID = "1000000001";
    private final Context context = RuntimeEnvironment.getApplication();
    private final UsbCardReaderStandIn reader = new UsbCardReaderStandIn(SERIAL);
    private VanApprovalServer van;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; getPort() reads back the bound one, which is
        // written to van_auth_port below.
        van = VanApprovalServer.start(0);
        SharedPrefManager prefs = SharedPrefManager.getInstance(context);
        prefs.SetString("ConfigInfo", "van_auth_ip", "127.0.0.1");
        prefs.SetString("ConfigInfo", "van_auth_port", String.valueOf(van.getPort()));
        prefs.SetString("ConfigInfo", "reader_type", "1");
        prefs.SetString("ConfigInfo", "reader_detail_type", "normal");
        prefs.SetString("ConfigInfo", "reader_serial_name", "FTDI");
        // The reader plugged in below uses the same SERIAL.
        prefs.SetString("ConfigInfo", "reader_serial_number", SERIAL);
        prefs.SetString("ConfigInfo", "reader_integrity_result", "O");
        prefs.SetString("ConfigInfo", "sign_pad_type", "4");
        prefs.SetString("StoreInfo", "store_tid", TID);
        prefs.SetString("StoreInfo", "store_business_number", "2148612345");
        reader.plugIn(context);
    }

    @After
    public void tearDown() throws Exception {
        // Closed after each test, so the next setUp starts a new server on a newly chosen port.
        van.close();
    }

    /**
     * Sets ten request extras. A putExtra on the returned intent replaces one of them, as the
     * print-only test does with byInstall. A null byTaxAmt is stored as a null extra.
     */
    private static Intent request(String byActive, String byTran, String byAmt, String byTaxAmt) {
        return new Intent(RuntimeEnvironment.getApplication(), VposAuthActivity.class).putExtra("byActive", byActive)
                .putExtra("byTran", byTran).putExtra("byAmt", byAmt).putExtra("byTaxAmt", byTaxAmt).putExtra("bySfeeAmt", "0")
                .putExtra("byFreeAmt", "0").putExtra("byInstall", "00").putExtra("byTID", TID).putExtra("bySeumGbun", "  ")
                .putExtra("byTranSerial", "000001");
    }

    private static VposAuthActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(VposAuthActivity.class, intent).setup().get();
    }

    /**
     * Polls for up to 15 seconds of wall time. Each round runs 100 ms of main-looper time and then
     * sleeps 10 ms so socket work on other threads can progress. The final check fails with "timed
     * out" if the condition never held.
     */
    private static void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void creditSaleSignedOnDeviceAppReturnsApproval() throws Exception {
        // The card is already in the reader when the activity starts.
        reader.insertCard("9410123456781234=28122011234500000000");
        VposAuthActivity activity = start(request("OutSideAppr", "S0", "54546", "5454"));
        ShadowActivity shadow = shadowOf(activity);

        // Over 50,000원 with the external sign pad: the device-control app takes the signature
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        // The peek inside await leaves the request queued; get removes it. The same intent goes to
        // receiveResult, so the answer is matched to this request.
        Intent signRequest = shadow.getNextStartedActivityForResult().intent;
        assertEquals("devicecontrol_app://devicesignactivity", signRequest.getDataString());
        DeviceControlSignPad pad = new DeviceControlSignPad();
        pad.handle(signRequest);
        // The shown amount is byAmt plus byTaxAmt: 54546 + 5454 = 60,000.
        assertEquals("금액 : 60,000원", pad.shownMsg1);
        shadow.receiveResult(signRequest, pad.resultCode, pad.resultData);

        await(activity::isFinishing);
        // Result code 1 marks an approval; the refusal cases below finish with 2.
        assertEquals(1, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertEquals("0000", result.getStringExtra("rtn_LEDCode"));
        assertEquals("OutSideAppr", result.getStringExtra("rtn_byActive"));
        assertEquals("S0", result.getStringExtra("rtn_Tran"));
        assertEquals("00", result.getStringExtra("rtn_Install"));
        // The approval number is checked as eight digits and the server date as six.
        assertTrue(result.getStringExtra("rtn_Authno").matches("\\d{8}"));
        assertTrue(result.getStringExtra("rtn_SevDate").matches("\\d{6}"));
        assertEquals("000001", result.getStringExtra("rtn_TranSerial"));
    }

    @Test
    public void cashReceiptWithIdentifierTypedInDialogReturnsApproval() throws Exception {
        VposAuthActivity activity = start(request("OutSideAppr", "41", "10000", "1000"));
        // Waits for the cash-receipt dialog itself, since a latest dialog without cardNoEditText
        // does not satisfy the check.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.cardNoEditText) != null);
        Dialog cashSave = ShadowDialog.getLatestDialog();
        ((EditText) cashSave.findViewById(R.id.cardNoEditText)).setText("01012345678");
        cashSave.findViewById(R.id.paymentButton).performClick();

        await(activity::isFinishing);
        assertEquals(1, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("0000", result.getStringExtra("rtn_LEDCode"));
        assertEquals("41", result.getStringExtra("rtn_Tran"));
        assertTrue(result.getStringExtra("rtn_Authno").matches("\\d{8}"));
    }

    @Test
    public void printOnlyCashReceiptWithoutTaxExtraReturnsApproved() throws Exception {
        // byTaxAmt is null and byInstall is replaced with "03". The activity still finishes with
        // code 1 and LED code 0000.
        VposAuthActivity activity = start(request("OutSideAppr", "41", "10000", null).putExtra("byInstall", "03"));
        await(activity::isFinishing);
        assertEquals(1, shadowOf(activity).getResultCode());
        assertEquals("0000", shadowOf(activity).getResultIntent().getStringExtra("rtn_LEDCode"));
    }

    @Test
    public void cancelWithoutOriginalDateAndUnknownRequestAreRefused() throws Exception {
        // An S1 cancel carries the original approval number but no original date extra. It is
        // refused with code 2, LED 9999 and a message asking for the six-digit original approval
        // date.
        VposAuthActivity cancel = start(request("OutSideAppr", "S1", "10000", "1000").putExtra("byOrgAuth", "12345678"));
        await(cancel::isFinishing);
        assertEquals(2, shadowOf(cancel).getResultCode());
        assertEquals("9999", shadowOf(cancel).getResultIntent().getStringExtra("rtn_LEDCode"));
        assertEquals("원거래 승인일자 6자리를 입력해주세요.", shadowOf(cancel).getResultIntent().getStringExtra("rtn_ServerMsg1"));

        // An unrecognised byActive is refused the same way, and rtn_byActive echoes the value
        // sent.
        VposAuthActivity unknown = start(request("OutSideRefund", "S0", "10000", "1000"));
        await(unknown::isFinishing);
        assertEquals(2, shadowOf(unknown).getResultCode());
        assertEquals("9999", shadowOf(unknown).getResultIntent().getStringExtra("rtn_LEDCode"));
        assertEquals("OutSideRefund", shadowOf(unknown).getResultIntent().getStringExtra("rtn_byActive"));
    }
}
