/*
 * Exercises ZoaReaderManager over Robolectric's Bluetooth shadows, with a ZoaReaderStandIn
 * answering on the GATT link and a VanApprovalServer on a local port for approvals. setUp makes
 * one bonded device visible to the LE scanner. A connection interceptor joins each GATT connection
 * to the reader's callback, service and notify characteristic. A dynamic-proxy listener records
 * every callback with its arguments, and waitFor pumps the main looper until a named one shows up.
 * The tests cover a scan, a connect that reads the serial, a credit approval followed by a receipt
 * with a signature image, and a payment tried after the reader has gone.
 */
package com.zallezo.appvpos.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.zallezo.appvpos.common.ApprovalResult;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.device.ble.ZoaSdkManager;
import com.zallezo.appvpos.listener.ReaderRequestEventListener;
import com.zallezo.appvpos.printerformat.KovanPrintDefine;
import com.zallezo.appvpos.printerformat.KovanReceiptBuilder;
import com.zallezo.standin.VanApprovalServer;
import com.zallezo.standin.ZoaReaderStandIn;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
public class ZoaReaderManagerTest {
    /**
     * NAME and ADDR are what the shadow device reports; SERIAL is what the reader itself returns
     * on a status check.
     */
    private static final String NAME = "TP01-STANDIN", ADDR = "00:11:22:33:AA:BB", SERIAL = "ZS0000000001";
    private final Application context = RuntimeEnvironment.getApplication();
    private final ZoaReaderStandIn reader = new ZoaReaderStandIn(NAME, SERIAL, "9410123456785678");
    /**
     * Copy-on-write lets waitFor iterate the list while calls are appended, without a
     * ConcurrentModificationException.
     */
    private final List<Object[]> events = new CopyOnWriteArrayList<>();
    private final AtomicReference<JSONArray> found = new AtomicReference<>();
    /**
     * found::set receives the device list the manager reports after a scan.
     */
    private final ZoaReaderManager manager = new ZoaReaderManager(context, found::set);
    private VanApprovalServer van;

    @Before
    public void setUp() {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDR);
        shadowOf(device).setName(NAME);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        // Runs on each connectGatt to this device: the reader wraps the app's callback, exposes
        // its service and notify characteristic, and reports the link as connected.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt g = shadowOf(gatt);
            g.setGattCallback(reader.link(gatt, g.getGattCallback()));
            g.addDiscoverableService(reader.service);
            g.allowCharacteristicNotification(reader.notify);
            g.notifyConnection(ADDR);
        });
        // The connected flag is static, so it is reset here or a previous test's connection would
        // carry into this one.
        ZoaSdkManager.IsReaderConnectedYn = false;
        manager.SetReaderRequestEventListener(listener());
    }

    @After
    public void tearDown() throws Exception {
        if (van != null) van.close();
    }

    @Test
    public void scanFindsReaderThenConnectsAndReadsItsSerial() throws Exception {
        manager.GetDeviceList();
        // Moving the looper clock five seconds lets the scan run and deliver its list to found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        JSONObject item = found.get().getJSONObject(0);
        assertEquals(NAME, item.getString("device_name"));
        // The list reports the Bluetooth address under serial_number; the reader's own serial
        // comes only from the status check.
        assertEquals(ADDR, item.getString("serial_number"));
        assertTrue(item.getBoolean("hasPermission"));

        connect();
        manager.StatusCheck();
        assertEquals(SERIAL, waitFor("OnStatusCheck")[1]);
    }

    @Test
    public void creditApprovalThenReceiptOnReaderPrinter() throws Exception {
        connect();
        SharedPrefManager.getInstance(context).SetString("ConfigInfo", "device_serial_number", SERIAL); // saved by the store download
        van = VanApprovalServer.start(0);
        SharedPrefManager.getInstance(context).SetString("ConfigInfo", "van_auth_ip", "127.0.0.1");
        SharedPrefManager.getInstance(context).SetString("ConfigInfo", "van_auth_port", String.valueOf(van.getPort()));

        // The proxy listener turns the reader's card read into ApprovalRequest, so this one call
        // leads through to OnApprovalResult.
        manager.SendTransaction(credit("15000"));
        ApprovalResult r = (ApprovalResult) waitFor("OnApprovalResult")[1];
        assertEquals("0000", r.getResultCode());
        assertEquals("15000", r.getAmountNum());

        // the customer's signature: a 128x64 1-bit BMP, white but for ink in the first 4 dots of the bottom row
        byte[] sign = new byte[62 + 1024];
        // The pixel area starts at 62 and holds 64 rows of 16 bytes, 1024 in all, filled with
        // 0xFF; BMP offsets 10, 18 and 22 hold the pixel offset, width and height.
        java.util.Arrays.fill(sign, 62, sign.length, (byte) 0xFF);
        sign[10] = 62;
        sign[18] = (byte) 128;
        sign[22] = 64;
        // BMP rows run bottom-up, so offset 62 is the first byte of the bottom row.
        sign[62] = 0x0F;
        // Cleared so waitFor finds the printer's reply and not the card read recorded earlier
        // under the same name.
        events.clear();
        manager.ReceiptPrint(new KovanReceiptBuilder().setAuthType(KovanPrintDefine.AUTH_TYPE.AUTH_CREDIT)
                .setWccType(KovanPrintDefine.WCC_TYPE.IC).setCardNo("941012******5678").setAuthNo(r.getApprovalNo())
                .setAmount("15,000원").setTotalAmount("15,000원").setSignData(android.util.Base64.encodeToString(sign, 0)).build(), true, false, false);
        byte[] reply = (byte[]) waitFor("OnReadData")[0];
        // Bytes 4 and 5 of the reply carry the print result as two ASCII characters.
        assertEquals("00", new String(reply, 4, 2));
        // The printed text must carry the customer-copy title and the approval number from the VAN
        // reply.
        assertTrue(reader.printed().contains("신용승인 (고객용)"));
        assertTrue(reader.printed().contains(r.getApprovalNo()));
        byte[] printedSign = reader.printedImages().get(0);
        assertEquals(1024, printedSign.length);
        // Row 63 starts at 63 × 16 = 1008: the printed image runs top-down so the bottom row comes
        // last, and its first byte 0x0F arrives inverted as 0xF0.
        assertEquals((byte) 0xF0, printedSign[63 * 16]);
    }

    @Test
    public void readerSwitchedOffMakesPaymentFailWithConnectError() throws Exception {
        connect();
        reader.drop();
        // Idling delivers the reader's disconnect to the manager, which clears the static flag.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ZoaSdkManager.IsReaderConnectedYn);

        manager.SendTransaction(credit("15000"));
        Object[] error = waitFor("OnError");
        // With no link the payment fails with the device_timeout code and a connection-failure
        // message.
        assertEquals("device_timeout", error[0]);
        assertEquals("리더기 연결 실패", error[1]);
    }

    private void connect() {
        // ConnectDevice must return true, but the flag is set only after idling has run the GATT
        // callbacks.
        assertTrue(manager.ConnectDevice(NAME, ADDR));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ZoaSdkManager.IsReaderConnectedYn);
    }

    private static JSONObject credit(String amount) throws Exception {
        // orgAmount repeats the total, and vatAmount is fixed at 1364 whatever the amount.
        return new JSONObject().put("paymentType", "credit").put("tid", "1234567890").put("businessNumber", "2148612345")
                .put("transCode", "S0").put("totalAmount", amount).put("orgAmount", amount).put("vatAmount", "1364")
                .put("serviceAmount", "0").put("taxFreeAmount", "00000000").put("orgApprovalNo", "").put("orgTranDate", "")
                .put("installPeriod", "00").put("tranSerial", "093015").put("seumGbun", "  ").put("multiUse", "")
                .put("offPgToggle", "").put("requestDateTime", "20250102093015");
    }

    // records every call; a card read (B3) goes on to approval as the payment screen does
    private ReaderRequestEventListener listener() {
        return (ReaderRequestEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ReaderRequestEventListener.class}, (proxy, method, args) -> {
                    // Each callback, whatever its signature, is appended with its method name and
                    // arguments, and the proxy returns null.
                    events.add(new Object[]{method.getName(), args});
                    if (method.getName().equals("OnReadData") && ((byte[]) args[0])[1] == (byte) 0xB3) {
                        manager.ApprovalRequest((byte[]) args[0]);
                    }
                    return null;
                });
    }

    private Object[] waitFor(String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The oldest matching call wins, which is why tests clear events before waiting on a
            // name already recorded.
            for (Object[] e : events) if (e[0].equals(name)) return (Object[]) e[1];
            Thread.sleep(20);
        }
        // This assertion fails the test, with the name and how many other calls were seen; the
        // return below is never reached.
        assertNotNull(name + " not called: " + events.size() + " other calls", null);
        return null;
    }
}
