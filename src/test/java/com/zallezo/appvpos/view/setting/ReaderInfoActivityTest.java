package com.zallezo.appvpos.view.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.device.ble.ZoaSdkManager;
import com.zallezo.appvpos.dialog.RegistUser;
import com.zallezo.standin.RegistServerStandIn;
import com.zallezo.standin.UsbCardReaderStandIn;
import com.zallezo.standin.VanApprovalServer;
import com.zallezo.standin.ZoaReaderStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReaderInfoActivityTest {
    /**
     * NAME and ADDR are saved as reader_serial_name and reader_serial_number. The BLE test looks
     * up the remote device by the same ADDR, so the two must match.
     */
    private static final String NAME = "TP01-STANDIN", ADDR = "00:11:22:33:AA:BB";
    /**
     * These are instance fields, so JUnit creates them afresh for each test method.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPrefManager pref = SharedPrefManager.getInstance(context);
    private VanApprovalServer van;
    private RegistServerStandIn regist;

    /**
     * Only the servers a test started are non-null; each one is closed after the test.
     */
    @After
    public void tearDown() throws Exception {
        if (van != null) van.close();
        if (regist != null) regist.close();
    }

    /**
     * Saves reader type "4" with NAME and ADDR, builds the screen, and types the given TID and a
     * fixed 10-digit business number. The TID length decides the registration path: a 10-digit TID
     * opens the form, while "12345" is refused.
     */
    private ReaderInfoActivity open(String tid) {
        pref.SetString("ConfigInfo", "reader_type", "4");
        pref.SetString("ConfigInfo", "reader_serial_name", NAME);
        pref.SetString("ConfigInfo", "reader_serial_number", ADDR);
        ReaderInfoActivity activity = Robolectric.buildActivity(ReaderInfoActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.tidEditText)).setText(tid);
        ((EditText) activity.findViewById(R.id.businessNumberEditText)).setText("2148612345");
        return activity;
    }

    private static void fill(Dialog dialog, String agency, String installer, String phone) {
        ((EditText) dialog.findViewById(R.id.agencyCodeEditText)).setText(agency);
        ((EditText) dialog.findViewById(R.id.installerEditText)).setText(installer);
        ((EditText) dialog.findViewById(R.id.phoneNumberEditText)).setText(phone);
    }

    @Test
    public void registrationSavesTheMacTheServerRegistered() throws Exception {
        // Started with port 0; the port it actually got is written to regist_server_port on the
        // next lines.
        regist = new RegistServerStandIn(0);
        pref.SetString("ConfigInfo", "regist_server_ip", "127.0.0.1");
        pref.SetString("ConfigInfo", "regist_server_port", String.valueOf(regist.getPort()));
        // This ANDROID_ID is the value later expected under StoreInfo/user_androidid.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        ReaderInfoActivity activity = open("1234567890");

        activity.findViewById(R.id.RegistButton).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        assertTrue(form instanceof RegistUser);
        fill(form, "A001", "홍길동", "01012345678");
        form.findViewById(R.id.requestButton).performClick();
        // Passing the form as the baseline makes the wait skip the form itself and return the next
        // message dialog.
        Dialog done = awaitDialog(form);
        assertEquals("사용자 등록이 완료되었습니다.", ((TextView) done.findViewById(R.id.messageTextView)).getText().toString());
        done.findViewById(R.id.confirmButton).performClick();
        assertEquals("a1b2c3d4e5f60718", pref.GetString("StoreInfo", "user_androidid", ""));
    }

    @Test
    public void registrationWithAnEmptyFieldIsRefused() {
        ReaderInfoActivity activity = open("12345");
        activity.findViewById(R.id.RegistButton).performClick();
        // A 5-digit TID is refused before the form opens, with a message asking for 10 digits.
        assertEquals("TID(단말기번호) 10자리를 입력해주세요.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageTextView)).getText().toString());

        ((EditText) activity.findViewById(R.id.tidEditText)).setText("1234567890");
        activity.findViewById(R.id.RegistButton).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        // A phone field made only of spaces keeps the request button disabled, so whitespace
        // counts as empty.
        fill(form, "A001", "홍길동", "   ");
        assertFalse(form.findViewById(R.id.requestButton).isEnabled());
    }

    @Test
    public void storeAndKeyDownloadThroughTheReaderAndVan() throws Exception {
        ZoaReaderStandIn reader = new ZoaReaderStandIn(NAME, "ZS0000000001", "9410123456785678");
        // The connect and scan permissions are granted and the device is marked bonded before the
        // screen tries to reach it.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // Each GATT connection to ADDR is wired to the reader. reader.link wraps the callback, the
        // reader's service is made discoverable and its notify characteristic notifiable, and the
        // connection is reported. The screen's BLE code then talks to the reader in-process.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt g = shadowOf(gatt);
            g.setGattCallback(reader.link(gatt, g.getGattCallback()));
            g.addDiscoverableService(reader.service);
            g.allowCharacteristicNotification(reader.notify);
            g.notifyConnection(ADDR);
        });
        // IsReaderConnectedYn is static, so it is cleared here; a true value left by earlier code
        // in the same JVM would otherwise carry over.
        ZoaSdkManager.IsReaderConnectedYn = false;

        // One VAN server answers both store download and key download; the loop writes the _ip and
        // _port keys for each.
        van = VanApprovalServer.start(0);
        for (String server : new String[]{"van_storedown", "van_keydown"}) {
            pref.SetString("ConfigInfo", server + "_ip", "127.0.0.1");
            pref.SetString("ConfigInfo", server + "_port", String.valueOf(van.getPort()));
        }
        // user_androidid is set directly, as if registration had already run.
        pref.SetString("StoreInfo", "user_androidid", "a1b2c3d4e5f60718");
        ReaderInfoActivity activity = open("1234567890");

        activity.findViewById(R.id.storeInfoButton).performClick();
        assertEquals("가맹점 다운로드를 완료하였습니다.", awaitMessage());
        assertEquals("1234567890", pref.GetString("StoreInfo", "store_tid", ""));
        // The saved store name and address contain the TID and business number typed in open(),
        // which ties the saved store to this request.
        assertEquals("가맹점 1234567890", pref.GetString("StoreInfo", "store_name", ""));
        assertEquals("사업자 2148612345", pref.GetString("StoreInfo", "store_address", ""));

        activity.findViewById(R.id.keyDownButton).performClick();
        assertEquals("리더기 KEY 다운로드를 완료하였습니다.", awaitMessage());

        // With the store downloaded, leaving goes back without reopening the settings menu.
        activity.onBackPressed();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    @Config(shadows = UsbCardReaderStandIn.Connection.class)
    public void keyDownloadThroughTheUsbReaderAndVan() throws Exception {
        new UsbCardReaderStandIn("FT5A1B2C").plugIn(context);
        van = VanApprovalServer.start(0);
        pref.SetString("ConfigInfo", "van_keydown_ip", "127.0.0.1");
        pref.SetString("ConfigInfo", "van_keydown_port", String.valueOf(van.getPort()));
        pref.SetString("StoreInfo", "user_androidid", "a1b2c3d4e5f60718");
        // store_tid is set directly because this test runs no store download.
        pref.SetString("StoreInfo", "store_tid", "1234567890");
        ReaderInfoActivity activity = open("1234567890");
        // open() saved reader type "4" with the BLE name, so the USB reader keys are written after
        // the screen is built. The test relies on the key download reading them when the button is
        // clicked.
        pref.SetString("ConfigInfo", "reader_type", "1");
        pref.SetString("ConfigInfo", "reader_detail_type", "normal");
        pref.SetString("ConfigInfo", "reader_serial_name", "FTDI");
        pref.SetString("ConfigInfo", "reader_serial_number", "FT5A1B2C");

        activity.findViewById(R.id.keyDownButton).performClick();
        assertEquals("리더기 KEY 다운로드를 완료하였습니다.", awaitMessage());
    }

    // The next message dialog the screen shows after 'before'.
    private static Dialog awaitDialog(Dialog before) throws Exception {
        // Polls for up to 15 seconds. Each round runs pending main-looper tasks and returns the
        // latest dialog if it differs from before, is showing and has a messageTextView. It throws
        // AssertionError when no such dialog appears in time.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != before && latest != null && latest.isShowing() && latest.findViewById(R.id.messageTextView) != null) {
                return latest;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no dialog");
    }

    private static String awaitMessage() throws Exception {
        // The dialog that is latest before waiting is the baseline, so only a dialog shown after
        // the click counts. The text is read after dismiss, from the dismissed dialog's own view.
        Dialog dialog = awaitDialog(ShadowDialog.getLatestDialog());
        dialog.dismiss();
        return ((TextView) dialog.findViewById(R.id.messageTextView)).getText().toString();
    }
}
