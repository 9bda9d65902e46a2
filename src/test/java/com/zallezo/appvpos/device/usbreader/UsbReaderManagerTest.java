/*
 * Tests the serial-port reader managers NormalReaderManager and MultiPadReaderManager against a
 * UsbCardReaderStandIn attached through Robolectric's USB shadows, with a VanApprovalServer for
 * approvals. The Connection shadow carries the reader's traffic, and PermissionDialog replaces the
 * permission request by keeping the PendingIntent it is given. listen attaches a listener that
 * stores a few callbacks under short keys in events, and await advances the main looper until a
 * key appears. Tests cover a card read and approval on each manager, a signature on the pad, a
 * reader timeout, a pulled cable, and a permission granted after the connect has failed.
 */
package com.zallezo.appvpos.device.usbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.zallezo.appvpos.common.ApprovalResult;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.device.DeviceManager;
import com.zallezo.appvpos.listener.ReaderRequestEventListener;
import com.zallezo.standin.UsbCardReaderStandIn;
import com.zallezo.standin.VanApprovalServer;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbCardReaderStandIn.Connection.class, UsbReaderManagerTest.PermissionDialog.class})
public class UsbReaderManagerTest {
    private static final String SERIAL = "FT5A1B2C";
    private final Context context = RuntimeEnvironment.getApplication();
    // Keyed by short names; each callback replaces its entry, except points, which appends.
    private final Map<String, Object> events = new ConcurrentHashMap<>();
    private final UsbCardReaderStandIn reader = new UsbCardReaderStandIn(SERIAL);
    private VanApprovalServer van;

    @Before
    public void setUp() throws Exception {
        van = VanApprovalServer.start(0);
        SharedPrefManager.getInstance(context).SetString("ConfigInfo", "van_auth_ip", "127.0.0.1");
        SharedPrefManager.getInstance(context).SetString("ConfigInfo", "van_auth_port", String.valueOf(van.getPort()));
        // Each test starts with the reader attached.
        reader.plugIn(context);
    }

    @After
    public void tearDown() throws Exception {
        van.close();
    }

    @Test
    public void normalReaderCardReadIsApprovedAndReaderReset() throws Exception {
        // The card is already in the reader before the manager is even created.
        reader.insertCard("9410123456781234=28122011234500000000");
        DeviceManager manager = listen(new NormalReaderManager(context));

        assertTrue(manager.ConnectDevice("FTDI", SERIAL));
        manager.SendTransaction(creditRequest());
        byte[] read = (byte[]) await("read");
        // Bytes 22 to 39 hold the card number with all but the first six and last four digits
        // masked, padded with spaces to 18.
        assertEquals("941012******1234  ", new String(read, 22, 18));

        // The approval must still succeed after the reader is disconnected.
        manager.DisconnectDevice();
        manager.ApprovalRequest(read);
        ApprovalResult result = (ApprovalResult) await("approval");
        assertEquals("0000", result.getResultCode());
        // The reported amount is the request's amount field 45455, not the 50000 total.
        assertEquals("45455", result.getAmountNum());
    }

    @Test
    public void multiPadCardReadSignedOnPadIsApproved() throws Exception {
        // The pad will report two points, (10,20) and (30,40).
        reader.setSignature(10, 20, 30, 40);
        DeviceManager manager = listen(new MultiPadReaderManager(context));
        assertTrue(manager.ConnectDevice("FTDI", SERIAL));
        manager.SendTransaction(creditRequest());
        // This time the card goes in after the transaction has started.
        reader.insertCard("9410123456781234=28122011234500000000");
        byte[] read = (byte[]) await("read");
        // The multi-pad read holds the same masked number one byte later, from 23.
        assertEquals("941012******1234  ", new String(read, 23, 18));
        // The first manager lets go of the device before the pad manager connects to the same
        // serial.
        manager.DisconnectDevice();

        DeviceManager pad = listen(new MultiPadReaderManager(context));
        assertTrue(pad.ConnectDevice("FTDI", SERIAL));
        pad.SignPadRequest("50,000", "sign");
        await("points");
        pad.SignPadRequestComplete();
        // SignPadRequestComplete is called after the points have arrived, and the pad answers with
        // OnReceiveSignComplete.
        await("signed");
        assertEquals("10,20 30,40", events.get("points"));

        // The four-byte signature and its length go with the earlier card read into the approval.
        manager.ApprovalRequestBySign(read, "SIGN".getBytes(), 4);
        assertEquals("0000", ((ApprovalResult) await("approval")).getResultCode());
    }

    @Test
    public void silentReaderTimesOutAndUnpluggedReaderReportsLostConnection() throws Exception {
        SharedPrefManager.getInstance(context).SetString("ConfigInfo", "reader_timeout", "1");
        // With reader_timeout 1, a reader that does not answer ends in device_timeout.
        reader.setAnswering(false);
        DeviceManager silent = listen(new NormalReaderManager(context));
        assertTrue(silent.ConnectDevice("FTDI", SERIAL));
        silent.SendTransaction(creditRequest());
        assertEquals("device_timeout", await("error"));

        events.clear();
        reader.setAnswering(true);
        SharedPrefManager.getInstance(context).SetString("ConfigInfo", "reader_timeout", "20");   // no deadline before the pulled cable
        DeviceManager manager = listen(new NormalReaderManager(context));
        assertTrue(manager.ConnectDevice("FTDI", SERIAL));
        manager.SendTransaction(creditRequest());
        // Pulled mid-transaction, the lost link is reported with the code connect.
        reader.unplug(context);
        assertEquals("connect", await("error"));
        // Once the cable is pulled, the serial can no longer be opened.
        assertFalse(manager.ConnectDevice("FTDI", SERIAL));
    }

    @Test
    public void permissionGrantedAfterTheRequestOpensTheReader() throws Exception {
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = usb.getDeviceList().values().iterator().next();
        shadowOf(usb).revokePermission(device, context.getPackageName());
        DeviceManager manager = listen(new NormalReaderManager(context));
        // Without permission the connect fails, and the manager's permission request is caught by
        // PermissionDialog.
        assertFalse(manager.ConnectDevice("FTDI", SERIAL));

        // the user allows it: the system sends the app's PendingIntent with the result
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        // Sending the kept PendingIntent with the device and the granted flag plays the system's
        // reply.
        PermissionDialog.asked.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Idling delivers that broadcast to the manager's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // the grant opened the port and started its receive loop, which reports the pulled cable
        reader.unplug(context);
        assertEquals("connect", await("error"));
    }

    /** The system's USB permission dialog: keeps the PendingIntent the app asks with. */
    @Implements(UsbManager.class)
    public static class PermissionDialog extends ShadowUsbManager {
        /**
         * Static, so it holds the last request from any test until another replaces it.
         */
        static PendingIntent asked;

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
            // No dialog is shown and nothing is granted; the test sends the result itself.
            asked = pendingIntent;
        }
    }

    private DeviceManager listen(DeviceManager manager) {
        manager.SetReaderRequestEventListener(new ReaderRequestEventListener() {
            // Only the code is kept for errors, not the message.
            public void OnError(String code, String message) { events.put("error", code); }
            public void OnReadData(byte[] data) { events.put("read", data); }
            public void OnApprovalResult(JSONObject request, ApprovalResult result) { events.put("approval", result); }
            public void OnMpmResult(JSONObject request, ApprovalResult result) { }
            public void OnApprovalSearchResult(String data) { }
            public void OnKeyDownloadResult(boolean success, String message) { }
            public void OnStoreInfoDownloadResult(boolean success, String message) { }
            public void OnStatusCheck(boolean success, String serial) { }
            public void OnIntegrityResult(boolean success) { }
            public void OnReceivePinComplete(String pin) { }
            public void OnReceivePinLive(String pin) { }
            public void OnReceiveSignComplete() { events.put("signed", true); }
            // merge appends each later point after a space, giving "10,20 30,40" for two points.
            public void OnReceiveSignRealtimeData(int x, int y) { events.merge("points", x + "," + y, (a, b) -> a + " " + b); }
            public void onReceiveSelectAppeal(String type, String list) { }
            public void onReceiveNeedPinBlock(String type) { }
        });
        return manager;
    }

    /**
     * The main looper's clock moves on while the test waits, so the receiver's 3-second cable
     * debounce runs 3 s after the receiver has the detach, whatever else the queue holds.
     */
    private Object await(String event) throws Exception {
        // Bounded at 10 seconds of wall time, and each pass moves the looper clock 100 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!events.containsKey(event) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // On failure the message lists the keys that did arrive.
        assertTrue("no " + event + " in " + events.keySet(), events.containsKey(event));
        return events.get(event);
    }

    private static JSONObject creditRequest() throws Exception {
        // amount 45455 plus vatAmount 4545 makes the 50000 total, passed here as a number rather
        // than a string.
        return new JSONObject().put("paymentType", "creditCard").put("tranType", "1").put("tid", "1234567890")
                .put("businessNumber", "2148612345").put("transCode", "S0").put("amount", "45455").put("orgAmount", "45455")
                .put("vatAmount", "4545").put("serviceAmount", "0").put("taxFreeAmount", "00000000").put("totalAmount", 50000)
                .put("orgApprovalNo", "").put("orgTranDate", "").put("installPeriod", "00").put("tranSerial", "093015")
                .put("seumGbun", "  ").put("multiUse", "").put("requestDateTime", "20261214093015");
    }
}
