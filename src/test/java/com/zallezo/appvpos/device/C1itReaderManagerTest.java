/*
 * Exercises C1itReaderManager with a C1itReaderStandIn and a local VanApprovalServer: scanning,
 * connecting, a credit sale, a dropped link, key download and receipt printing. setUp clears the
 * C1itSdkManager singleton and its connected flag, grants the Bluetooth permissions and stores the
 * reader's details. connect() then attaches a Proxy listener that records every callback into
 * events, which await() polls. Callbacks are recorded only once connect() has set that listener.
 */
package com.zallezo.appvpos.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.solvero.lib.ble.bleDevice;
import com.zallezo.appvpos.common.ApprovalResult;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.device.ble.C1itSdkManager;
import com.zallezo.appvpos.listener.ReaderRequestEventListener;
import com.zallezo.standin.C1itReaderStandIn;
import com.zallezo.standin.VanApprovalServer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class C1itReaderManagerTest {
    private static final String MAC = "00:11:22:33:44:55";

    /**
     * Keyed by callback method name and holding that call's arguments; a repeated callback
     * overwrites the earlier entry.
     */
    private final Map<String, Object[]> events = new ConcurrentHashMap<>();
    private Activity activity;
    private C1itReaderStandIn reader;
    private C1itReaderManager manager;
    private VanApprovalServer van;

    @Before
    public void setUp() throws Exception {
        // The SDK manager is a process-wide singleton; each test starts with a reader not yet connected
        Field instance = C1itSdkManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        C1itSdkManager.IsReaderConnectedYn = false;

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With both permissions granted, the scan entry reports hasPermission true.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        reader = new C1itReaderStandIn("KOV-C1IT", MAC, "C1IT00012345", "1.02");
        reader.powerOn();

        van = VanApprovalServer.start(0);
        SharedPrefManager pref = SharedPrefManager.getInstance(activity);
        pref.SetString("ConfigInfo", "van_auth_ip", "127.0.0.1");
        pref.SetString("ConfigInfo", "van_auth_port", String.valueOf(van.getPort()));
        // The reader as the store download registered it
        pref.SetString("ConfigInfo", "device_serial_number", reader.serial);
        pref.SetString("ConfigInfo", "device_name", reader.name);
        pref.SetString("ConfigInfo", "device_version", reader.version);
    }

    @After
    public void tearDown() throws Exception {
        // RequestCancel runs only if the test created a manager.
        if (manager != null) manager.RequestCancel();
        van.close();
    }

    @Test
    public void scanConnectAndCreditApproval() throws Exception {
        JSONArray[] found = new JSONArray[1];
        manager = new C1itReaderManager(activity, list -> found[0] = list);
        manager.GetDeviceList();
        // Moves the simulated clock past the whole scan period, so the scan ends and the list
        // callback runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(bleDevice.SCAN_PERIOD));

        assertEquals(1, found[0].length());
        // The serial_number field carries the MAC address.
        assertEquals(MAC, found[0].getJSONObject(0).getString("serial_number"));
        assertTrue(found[0].getJSONObject(0).getBoolean("hasPermission"));

        connectAndPay();
        byte[] card = (byte[]) await("OnReadData")[0];
        assertEquals((byte) 0xB3, card[1]);

        manager.ApprovalRequest(card);
        // Argument 1 of OnApprovalResult is the ApprovalResult.
        ApprovalResult result = (ApprovalResult) await("OnApprovalResult")[1];
        assertEquals("0000", result.getResultCode());
        // The reported amount is orgAmount, 15000, which equals amount plus VAT: 13637 + 1363.
        assertEquals("15000", result.getAmountNum());
        assertTrue(result.getApprovalNo().matches("\\d{8}"));
    }

    @Test
    public void readerDroppingMidPaymentReportsConnectionError() throws Exception {
        manager = new C1itReaderManager(activity);
        // Set before the sale, so the link drops during the trade.
        reader.dropOnTrade = true;
        connectAndPay();

        // OnError's first argument names the failure, "connect". The connected flag is then
        // cleared, and no card data arrives.
        assertEquals("connect", await("OnError")[0]);
        assertFalse(C1itSdkManager.IsReaderConnectedYn);
        assertFalse(events.containsKey("OnReadData"));
    }

    @Test
    public void keyDownloadSyncsAndUsesTheVanKeys() throws Exception {
        SharedPrefManager pref = SharedPrefManager.getInstance(activity);
        pref.SetString("ConfigInfo", "van_keydown_ip", "127.0.0.1");
        // Key download uses the same local server as approvals.
        pref.SetString("ConfigInfo", "van_keydown_port", String.valueOf(van.getPort()));
        manager = new C1itReaderManager(activity);
        connect();
        manager.KeyDownload(new JSONObject().put("tid", "1234567890").put("businessNumber", "2148612345"));
        // OnKeyDownloadResult's first argument is the success flag.
        assertEquals(true, await("OnKeyDownloadResult")[0]);
    }

    @Test
    public void receiptPrintIsPrintedByTheReader() throws Exception {
        manager = new C1itReaderManager(activity);
        connect();
        // The text is sent as EUC-KR bytes, and printed() gives back the same text.
        manager.ReceiptPrint("합계 15,000원\n".getBytes("euc-kr"));
        // Byte 4 of the reply is ASCII '0'.
        assertEquals('0', ((byte[]) await("OnReadData")[0])[4]);
        assertEquals("합계 15,000원\n", reader.printed());
    }

    private void connectAndPay() throws Exception {
        connect();
        manager.SendTransaction(new JSONObject().put("paymentType", "credit").put("tranType", "1").put("tid", "1234567890")
                .put("businessNumber", "2148612345").put("transCode", "S0").put("amount", "13637").put("orgAmount", "15000")
                .put("vatAmount", "1363").put("serviceAmount", "0").put("taxFreeAmount", "00000000").put("totalAmount", "15000")
                .put("orgApprovalNo", "").put("orgTranDate", "").put("installPeriod", "00").put("tranSerial", "093015")
                .put("seumGbun", "  ").put("multiUse", "").put("requestDateTime", "20250102093015"));
    }

    private void connect() throws Exception {
        // ConnectDevice must return true, and idling the main looper lets queued tasks run before
        // the connected flag is checked.
        assertTrue(manager.ConnectDevice("KOV-C1IT", MAC));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(C1itSdkManager.IsReaderConnectedYn);

        // A dynamic Proxy implements every ReaderRequestEventListener method at once. It stores
        // each call's arguments under the method name and returns null.
        manager.SetReaderRequestEventListener((ReaderRequestEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ReaderRequestEventListener.class}, (proxy, method, args) -> {
                    // Callbacks without arguments pass null, which is stored as an empty array so
                    // await can still return it.
                    events.put(method.getName(), args == null ? new Object[0] : args);
                    return null;
                }));
    }

    private Object[] await(String event) throws InterruptedException {
        // Waits up to 15 seconds; on failure the message lists the callbacks that did arrive.
        long end = System.currentTimeMillis() + 15000;
        while (!events.containsKey(event) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(event + " not received, got " + events.keySet(), events.containsKey(event));
        return events.get(event);
    }
}
