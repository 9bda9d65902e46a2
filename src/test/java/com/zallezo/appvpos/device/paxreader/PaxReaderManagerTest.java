/*
 * Tests PaxReaderManager over USB, with PaxReaderStandIn's UsbLink shadow carrying the reader's
 * traffic and a VanApprovalServer on a local port for approvals and key downloads. setUp resets
 * the library singleton, clears the static event map, points the approval address at the server,
 * builds a manager with the recording listener and plugs the reader in. tearDown releases the
 * manager and closes the server. The recorder keeps only the latest arguments for each callback
 * name, and await polls for a name while idling the main looper. Tests cover an approval, a key
 * download, permission and attach or detach handling, and the reader timeout.
 */
package com.zallezo.appvpos.device.paxreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.pax.gl.commhelper.impl.PaxGLComm;
import com.zallezo.appvpos.common.ApprovalResult;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.listener.ReaderRequestEventListener;
import com.zallezo.standin.PaxReaderStandIn;
import com.zallezo.standin.VanApprovalServer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaxReaderStandIn.UsbLink.class)
public class PaxReaderManagerTest {
    /**
     * Static so PaxBleReaderManagerTest can share it; keyed by callback name, so a later call
     * replaces an earlier one's arguments.
     */
    static final Map<String, Object[]> events = new ConcurrentHashMap<>();
    private final Application context = RuntimeEnvironment.getApplication();
    private final PaxReaderStandIn reader = new PaxReaderStandIn("D135", "1.00", "PX00012345");
    private PaxReaderManager manager;
    private VanApprovalServer van;

    @Before
    public void setUp() throws Exception {
        // PaxGLComm keeps a static instance that would otherwise carry an earlier test's link.
        resetSingleton(PaxGLComm.class, "sInstance");
        events.clear();
        van = VanApprovalServer.start(0);
        SharedPrefManager pref = SharedPrefManager.getInstance(context);
        pref.SetString("ConfigInfo", "van_auth_ip", "127.0.0.1");
        pref.SetString("ConfigInfo", "van_auth_port", String.valueOf(van.getPort()));
        manager = new PaxReaderManager(context);
        manager.SetReaderRequestEventListener(recorder());
        reader.plugIn(context);
    }

    @After
    public void tearDown() throws Exception {
        manager.release();
        van.close();
    }

    @Test
    public void creditApprovalOverUsb() throws Exception {
        // Permission is granted before connecting, so ConnectDevice need not wait for it.
        usbManager().grantPermission(reader.usbDevice);
        assertTrue(manager.ConnectDevice("D135", deviceSerial()));

        manager.SendTransaction(credit());
        byte[] card = (byte[]) await("OnReadData")[0];
        assertEquals((byte) 0xD2, card[4]);

        manager.ApprovalRequest(card);
        ApprovalResult result = (ApprovalResult) await("OnApprovalResult")[1];
        assertEquals("0000", result.getResultCode());
        // The reported amount is the 15000 total, not the request's amount field of 13637.
        assertEquals("15000", result.getAmountNum());
        // The approval number must be exactly eight digits.
        assertTrue(result.getApprovalNo().matches("\\d{8}"));
    }

    @Test
    public void keyDownloadOverUsb() throws Exception {
        // Key download has its own address pair, pointed here at the same local server.
        SharedPrefManager.getInstance(context).SetString("ConfigInfo", "van_keydown_ip", "127.0.0.1");
        SharedPrefManager.getInstance(context).SetString("ConfigInfo", "van_keydown_port", String.valueOf(van.getPort()));
        usbManager().grantPermission(reader.usbDevice);
        assertTrue(manager.ConnectDevice("D135", deviceSerial()));

        manager.KeyDownload(new JSONObject().put("tid", "1234567890").put("businessNumber", "2148612345"));
        // OnKeyDownloadResult's first argument is the success flag.
        assertEquals(true, await("OnKeyDownloadResult")[0]);
    }

    @Test
    public void attachPermissionAndDetachThroughTheReceiver() throws Exception {
        // Idling first lets the attach from setUp reach the manager before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        JSONArray list = manager.GetDeviceList();
        assertEquals(1, list.length());
        // No permission has been granted at this point.
        assertFalse(list.getJSONObject(0).getBoolean("hasPermission"));

        // The user allows access in the system dialog while the connect waits for it
        new Thread(() -> {
            // The grant comes 300 ms later from another thread, while ConnectDevice is waiting for
            // it.
            sleep(300);
            usbManager().grantPermission(reader.usbDevice);
        }).start();
        assertTrue(manager.ConnectDevice("D135", deviceSerial()));
        manager.StatusCheck();
        assertEquals(reader.serial, await("OnStatusCheck")[1]);

        // A short glitch (detach and attach within 2 s) keeps the link and asks for a retry
        reader.unplug();
        // 500 ms stays within the 2-second window, so the replug counts as a short glitch and the
        // session is kept.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        reader.plugIn(context);
        usbManager().grantPermission(reader.usbDevice);
        shadowOf(Looper.getMainLooper()).idle();
        // The reconnection is reported through OnError with a message asking for a retry.
        assertEquals("리더기 재연결됨. 다시 시도해주세요.", await("OnError")[1]);

        // Unplugged for good: after 2 s the session is closed
        events.clear();
        reader.unplug();
        // Moving the looper the full 2 seconds lets the detach take effect, and the user is told
        // by a toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("케이블 제거 완료", ShadowToast.getTextOfLatestToast());

        // Plugged in again: the receiver reconnects by itself
        reader.plugIn(context);
        usbManager().grantPermission(reader.usbDevice);
        shadowOf(Looper.getMainLooper()).idle();
        // A toast confirms the reconnect, and a status check then works without another
        // ConnectDevice.
        assertEquals("케이블 재연결 완료", ShadowToast.getTextOfLatestToast());
        manager.StatusCheck();
        assertEquals(reader.serial, await("OnStatusCheck")[1]);
    }

    @Test
    public void readerThatDoesNotAnswerTimesOut() throws Exception {
        connectWithOneSecondTimeout();
        // From here the reader ignores requests.
        reader.silent = true;

        manager.SendTransaction(credit());
        assertEquals("device_timeout", await("OnError")[0]);
        // A timed-out transaction reports no card data.
        assertFalse(events.containsKey("OnReadData"));
    }

    @Test
    public void answeredReadIsNotFollowedByATimeout() throws Exception {
        connectWithOneSecondTimeout();

        manager.SendTransaction(credit());
        await("OnReadData");
        // 1.5 s of wall time passes the 1-second timeout, so an OnError after idling would mean
        // the answered read still timed out.
        sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.containsKey("OnError"));
    }

    private void connectWithOneSecondTimeout() throws Exception {
        // The setting is stored first, then the old manager is released and a new one built and
        // connected with it in place.
        SharedPrefManager.getInstance(context).SetString("ConfigInfo", "reader_timeout", "1");
        manager.release();
        manager = new PaxReaderManager(context);
        manager.SetReaderRequestEventListener(recorder());
        usbManager().grantPermission(reader.usbDevice);
        assertTrue(manager.ConnectDevice("D135", deviceSerial()));
    }

    private UsbManager usbManager() {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    private String deviceSerial() throws Exception {
        // The first listed device gives the serial ConnectDevice expects.
        return manager.GetDeviceList().getJSONObject(0).getString("serial_number");
    }

    static void resetSingleton(Class<?> type, String field) throws Exception {
        Field instance = type.getDeclaredField(field);
        instance.setAccessible(true);
        // The target is null because the field is static; setting it to null clears the instance.
        instance.set(null, null);
    }

    static ReaderRequestEventListener recorder() {
        return (ReaderRequestEventListener) Proxy.newProxyInstance(ReaderRequestEventListener.class.getClassLoader(),
                new Class[]{ReaderRequestEventListener.class}, (proxy, method, args) -> {
                    // ConcurrentHashMap rejects null values, so callbacks with no arguments are
                    // stored as an empty array.
                    events.put(method.getName(), args == null ? new Object[0] : args);
                    return null;
                });
    }

    static JSONObject credit() throws Exception {
        // amount 13637 plus vatAmount 1363 makes the 15000 total, and orgAmount repeats that
        // total.
        return new JSONObject().put("paymentType", "credit").put("tranType", "1").put("tid", "1234567890")
                .put("businessNumber", "2148612345").put("transCode", "S0").put("amount", "13637").put("orgAmount", "15000")
                .put("vatAmount", "1363").put("serviceAmount", "0").put("taxFreeAmount", "00000000").put("totalAmount", "15000")
                .put("orgApprovalNo", "").put("orgTranDate", "").put("installPeriod", "00").put("tranSerial", "093015")
                .put("seumGbun", "  ").put("multiUse", "").put("requestDateTime", "20250102093015");
    }

    static Object[] await(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!events.containsKey(event) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // On failure the message carries the last OnError arguments, if any.
        assertTrue(event + " not received, OnError " + Arrays.toString(events.get("OnError")), events.containsKey(event));
        return events.get(event);
    }

    private static void sleep(long ms) {
        try {
            // An interrupted sleep just ends early.
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }
}
