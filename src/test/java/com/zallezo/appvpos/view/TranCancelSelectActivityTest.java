/*
 * Runs a last-transaction cancel from start to finish against a CatTerminalStandIn on a local
 * port. First, a card sale is sent directly through CatTerminalManager so that the app records it
 * as the last approval. Then the cancel menu passes that transaction to PaymentActivity, whose
 * payment button sends the cancel. The shared preferences hold both the terminal address and the
 * stored last-transaction type, and the test polls that type to know when each leg has finished. A
 * second tap on the menu then checks that a cancel left as the last transaction is not offered
 * again.
 */
package com.zallezo.appvpos.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.device.CatTerminalManager;
import com.zallezo.appvpos.dialog.ApprovalFailDialog;
import com.zallezo.appvpos.dialog.ApprovalSuccessDialog;
import com.zallezo.appvpos.listener.CatEventListener;
import com.zallezo.appvpos.view.payment.PaymentActivity;
import com.zallezo.standin.CatTerminalStandIn;

import java.lang.reflect.Proxy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TranCancelSelectActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPrefManager pref = SharedPrefManager.getInstance(context);

    @Test
    public void lastTransactionIsCancelledOnCatTerminal() throws Exception {
        // The terminal is closed by try-with-resources when the test ends, and the port it reports
        // through getPort is the one written into cat_port below.
        try (CatTerminalStandIn terminal = new CatTerminalStandIn(0)) {
            pref.SetString("ConfigInfo", "hard_ware_type", "cat");
            pref.SetString("ConfigInfo", "cat_ip", "127.0.0.1");
            pref.SetString("ConfigInfo", "cat_port", String.valueOf(terminal.getPort()));
            pref.SetString("StoreInfo", "store_tid", "1000000001");
            // The earlier sale, approved by the terminal, is what the app stores as the last transaction
            CatTerminalManager cat = new CatTerminalManager(context, "127.0.0.1", terminal.getPort());
            // The listener is a dynamic proxy whose methods all return null, so the terminal's
            // events during this direct sale reach no screen.
            cat.setCatRequestEventListener((CatEventListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{CatEventListener.class}, (p, m, a) -> null));
            // tranType 1 is the sale type that the cancel later replaces with 2. The amounts are
            // zero-padded strings (10,000 plus 1,000 tax), while TotalAmount is the number 11000.
            cat.sendTransactionCat(new JSONObject().put("paymentType", "creditCard")
                    .put("tranType", "1").put("TranCode", "X0").put("Halbu", "00").put("Amount", "000010000").put("Tax", "000001000")
                    .put("ServiceFee", "000000000").put("NonTax", "000000000").put("TotalAmount", 11000).put("OrgApprovalNum", ""));
            // The send finishes off the main thread, so the test polls until the stored type reads
            // 1. Because await returns quietly at its 15 s limit, a timeout shows up only in the
            // assertions further down.
            await(() -> pref.GetString("LastAuthInfo", "last_auth_info_tran_type", "").equals("1"));

            // setup runs create, start and resume, so the layout and its click listeners exist
            // before performClick.
            TranCancelSelectActivity menu = Robolectric.buildActivity(TranCancelSelectActivity.class).setup().get();
            menu.findViewById(R.id.lastTranLayout).performClick();
            // Robolectric records the started intent without launching it, so the test builds the
            // PaymentActivity from that intent by hand.
            Intent cancel = shadowOf(menu).getNextStartedActivity();
            assertEquals(PaymentActivity.class.getName(), cancel.getComponent().getClassName());
            PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, cancel).setup().get();
            payment.findViewById(R.id.paymentButton).performClick();

            // Either approval dialog ends the wait, so a refused cancel fails on the message
            // assertion below rather than by timing out.
            await(() -> ShadowDialog.getLatestDialog() instanceof ApprovalSuccessDialog || ShadowDialog.getLatestDialog() instanceof ApprovalFailDialog);
            Dialog done = ShadowDialog.getLatestDialog();
            assertEquals("거래취소가 완료 되었습니다.", ((TextView) done.findViewById(R.id.messageTextView)).getText().toString());
            // The cancel overwrites the stored last-transaction type with 2, which is what the
            // second menu tap checks against.
            assertEquals("2", pref.GetString("LastAuthInfo", "last_auth_info_tran_type", ""));

            // The cancel is now the last transaction: nothing is left to cancel
            menu.findViewById(R.id.lastTranLayout).performClick();
            // With 2 stored, the menu shows this message in a dialog instead of starting a
            // payment.
            assertEquals("직전 승인거래가 존재하지 않습니다.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageTextView)).getText().toString());
            // getNextStartedActivity removes each intent it returns, and the first cancel intent
            // was already taken, so null means the second click started nothing.
            assertNull(shadowOf(menu).getNextStartedActivity());
        }
    }

    /**
     * Polls done every 20 ms for up to 15 s and drains the main looper each round so posted
     * callbacks and dialog shows run. On timeout it returns without failing and leaves failure to
     * the caller's assertions.
     */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
