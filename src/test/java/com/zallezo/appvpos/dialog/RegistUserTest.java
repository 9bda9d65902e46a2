package com.zallezo.appvpos.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.standin.RegistServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistUserTest {
    private RegistServerStandIn server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new RegistServerStandIn(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPrefManager.getInstance(activity).SetString("ConfigInfo", "regist_server_ip", "127.0.0.1");
        SharedPrefManager.getInstance(activity).SetString("ConfigInfo", "regist_server_port", String.valueOf(server.getPort()));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static void fill(Dialog dialog, String agency, String installer, String phone) {
        ((EditText) dialog.findViewById(R.id.agencyCodeEditText)).setText(agency);
        ((EditText) dialog.findViewById(R.id.installerEditText)).setText(installer);
        ((EditText) dialog.findViewById(R.id.phoneNumberEditText)).setText(phone);
    }

    @Test
    public void registrationHandsTheRegisteredMacToTheCaller() throws Exception {
        String[] mac = new String[1];
        RegistUser dialog = new RegistUser(activity, "1234567890", (agency, installer, phone, macAddr) -> mac[0] = macAddr);
        dialog.show();
        fill(dialog, "A001", "홍길동", "01012345678");
        dialog.findViewById(R.id.requestButton).performClick();

        long end = System.currentTimeMillis() + 10000;
        while (ShadowDialog.getLatestDialog() == dialog && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("사용자 등록이 완료되었습니다.", ((TextView) done.findViewById(R.id.messageTextView)).getText().toString());
        done.findViewById(R.id.confirmButton).performClick();
        assertEquals("a1b2c3d4e5f60718", mac[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void emptyFieldOrMissingTerminalIdIsRefused() {
        RegistUser dialog = new RegistUser(activity, "1234567890", (a, i, p, m) -> fail());
        dialog.show();
        fill(dialog, "A001", "홍길동", "   ");
        assertFalse(dialog.findViewById(R.id.requestButton).isEnabled());
        fill(dialog, "A001", "홍길동", "01012345678");
        assertTrue(dialog.findViewById(R.id.requestButton).isEnabled());

        RegistUser noTid = new RegistUser(activity, null, (a, i, p, m) -> fail());
        noTid.show();
        fill(noTid, "A001", "홍길동", "01012345678");
        noTid.findViewById(R.id.requestButton).performClick();
        assertEquals("단말기 ID가 없습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(noTid.isShowing());
    }
}
