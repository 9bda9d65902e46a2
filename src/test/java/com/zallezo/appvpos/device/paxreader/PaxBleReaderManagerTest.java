/*
 * Runs PaxBleReaderManager through a Bluetooth scan, a connect, a credit card read and approval,
 * and a key download. A PaxReaderStandIn plays the reader, and one VanApprovalServer serves both
 * the approval and key-download addresses. The static event map, recorder, credit request, await
 * and resetSingleton come from PaxReaderManagerTest. So the shared map is cleared and the two
 * library singletons are reset before anything is built.
 */
package com.zallezo.appvpos.device.paxreader;

import static com.zallezo.appvpos.device.paxreader.PaxReaderManagerTest.await;
import static com.zallezo.appvpos.device.paxreader.PaxReaderManagerTest.credit;
import static com.zallezo.appvpos.device.paxreader.PaxReaderManagerTest.events;
import static com.zallezo.appvpos.device.paxreader.PaxReaderManagerTest.recorder;
import static com.zallezo.appvpos.device.paxreader.PaxReaderManagerTest.resetSingleton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.pax.gl.commhelper.impl.PaxGLComm;
import com.zallezo.appvpos.common.ApprovalResult;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.standin.PaxReaderStandIn;
import com.zallezo.standin.VanApprovalServer;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaxBleReaderManagerTest {
    private static final String MAC = "00:11:22:33:44:66";

    @Test
    public void scanCreditApprovalAndKeyDownloadOverBle() throws Exception {
        // Both singletons are static and would otherwise keep a channel from an earlier test.
        resetSingleton(PaxGLComm.class, "sInstance");
        resetSingleton(BleClientChannel.class, "mInstance");
        // events is static and shared with PaxReaderManagerTest.
        events.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        PaxReaderStandIn reader = new PaxReaderStandIn("D135-BLE", "1.00", "PX00067890");
        // The reader is advertising under MAC before the scan starts.
        reader.powerOn(MAC);
        try (VanApprovalServer van = VanApprovalServer.start(0)) {
            SharedPrefManager.getInstance(activity).SetString("ConfigInfo", "van_auth_ip", "127.0.0.1");
            SharedPrefManager.getInstance(activity).SetString("ConfigInfo", "van_auth_port", String.valueOf(van.getPort()));
            SharedPrefManager.getInstance(activity).SetString("ConfigInfo", "van_keydown_ip", "127.0.0.1");
            SharedPrefManager.getInstance(activity).SetString("ConfigInfo", "van_keydown_port", String.valueOf(van.getPort()));

            // The callback fills this one-element array, as a lambda can only assign through an
            // effectively final reference.
            JSONArray[] found = new JSONArray[1];
            PaxBleReaderManager manager = new PaxBleReaderManager(activity, list -> found[0] = list);
            manager.GetDeviceList();
            // Five seconds of looper time lets the scan finish and report.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            // serial_number holds the Bluetooth address for a BLE reader.
            assertEquals(MAC, found[0].getJSONObject(0).getString("serial_number"));

            assertTrue(manager.ConnectDevice("D135-BLE", MAC));
            // The recorder is attached after the connect, so only the transaction's callbacks are
            // kept.
            manager.SetReaderRequestEventListener(recorder());
            manager.SendTransaction(credit());
            byte[] card = (byte[]) await("OnReadData")[0];
            assertEquals((byte) 0xD2, card[4]);

            // The card read goes back unchanged as the approval input.
            manager.ApprovalRequest(card);
            ApprovalResult result = (ApprovalResult) await("OnApprovalResult")[1];
            assertEquals("0000", result.getResultCode());
            // The reported amount is the request's totalAmount.
            assertEquals("15000", result.getAmountNum());

            manager.KeyDownload(new JSONObject().put("tid", "1234567890").put("businessNumber", "2148612345"));
            assertEquals(true, await("OnKeyDownloadResult")[0]);
            // Released inside the try, so the link closes before the VAN server does.
            manager.release();
        }
    }
}
