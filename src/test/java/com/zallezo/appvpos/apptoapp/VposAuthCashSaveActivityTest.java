/*
 * Robolectric test that the cash-receipt activity, launched with a JSON request while
 * hard_ware_type is "cat", sends a cancel transaction to a terminal socket. Preferences point
 * cat_ip and cat_port at a local ServerSocket that listens as the terminal. The activity is driven
 * by filling the number field and clicking pay, and the first frame it sends is read and checked.
 */
package com.zallezo.appvpos.apptoapp;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.SharedPrefManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class VposAuthCashSaveActivityTest {

    /** A calling app's CAT cash-receipt cancel carries its type in TranCode only. */
    @Test
    public void catCancelSendsTheCancelReceiptType() throws Exception {
        try (ServerSocket terminal = new ServerSocket(0)) {
            SharedPrefManager pref = SharedPrefManager.getInstance(RuntimeEnvironment.getApplication());
            pref.SetString("ConfigInfo", "hard_ware_type", "cat");
            pref.SetString("ConfigInfo", "cat_ip", "127.0.0.1");
            pref.SetString("ConfigInfo", "cat_port", String.valueOf(terminal.getLocalPort()));
            // The request has no receipt-type field of its own. The check expects TranCode "42" to
            // be followed by a "10" field and then the nine-digit amount.
            JSONObject request = new JSONObject().put("TranCode", "42").put("Amount", "000010000")
                    .put("OrgTranDate", "241201").put("OrgApprovalNum", "00000001");
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), VposAuthCashSaveActivity.class)
                    .putExtra("requestData", request.toString());
            // setup() runs the full create, start and resume cycle, so the views found below
            // exist.
            VposAuthCashSaveActivity activity = Robolectric.buildActivity(VposAuthCashSaveActivity.class, intent).setup().get();

            ((EditText) activity.findViewById(R.id.cardNoEditText)).setText("01012345678");
            activity.findViewById(R.id.paymentButton).performClick();

            terminal.setSoTimeout(10000);
            try (Socket link = terminal.accept()) {
                link.setSoTimeout(10000);
                InputStream in = link.getInputStream();
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) != -1 && b != 0x03) frame.write(b);
                // The frame is decoded as EUC-KR and also used as the assertion message, so a
                // failure shows what was sent. The 0x1C separators divide TranCode, the "10" field
                // and the amount.
                assertTrue(frame.toString("EUC-KR"), frame.toString("EUC-KR").contains("42\u001C10\u001C000010000"));
            }
        }
    }
}
