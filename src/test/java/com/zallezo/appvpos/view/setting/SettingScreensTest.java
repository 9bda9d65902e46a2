/*
 * Robolectric tests of the settings screens: admin login with the built-in and a device-set
 * password, saving the main type and receipt-copy choices, and choosing, saving and redisplaying a
 * logo. Each test builds the activity fully and drives it by view id. Dialogs are checked through
 * ShadowDialog, started activities through the activity shadow, and stored values through
 * SharedPrefManager. NATIVE graphics mode lets the logo test create and compress a real PNG
 * bitmap.
 */
package com.zallezo.appvpos.view.setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.dialog.AdminLoginFailDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingScreensTest {

    private static void click(Activity a, int id) { a.findViewById(id).performClick(); }

    /**
     * Presses confirm on the newest dialog, for screens that ask for confirmation before saving or
     * finishing.
     */
    private static void confirmLatestDialog() { ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton).performClick(); }

    @Test
    public void wrongAdminPasswordIsRefusedAndTheRightOneOpensTheMenu() {
        Activity login = Robolectric.buildActivity(AdminLoginActivity.class).setup().get();
        EditText password = login.findViewById(R.id.passwordEditText);
        // A wrong password must show the fail dialog, start no activity and keep the login screen
        // open.
        password.setText("0000");
        click(login, R.id.loginButton);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AdminLoginFailDialog);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());

        password.setText("1234");
        click(login, R.id.loginButton);
        // getNextStartedActivity takes the next started intent from the queue. This one is the
        // first intent, because the failed attempt above started none.
        assertEquals(SettingMainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void anAdminPasswordSetForTheDeviceReplacesTheBuiltInOne() {
        Activity login = Robolectric.buildActivity(AdminLoginActivity.class).setup().get();
        // The preference is set after the activity is built, so the login check must read it at
        // click time.
        SharedPrefManager.getInstance(login).SetString("ConfigInfo", "admin_password", "5678");
        EditText password = login.findViewById(R.id.passwordEditText);
        password.setText("1234");
        click(login, R.id.loginButton);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AdminLoginFailDialog);

        password.setText("5678");
        click(login, R.id.loginButton);
        assertEquals(SettingMainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainTypeAndReceiptCopiesAreSavedUnderTheKeysTheScreensRead() {
        Activity mainType = Robolectric.buildActivity(MainTypeSettingActivity.class).setup().get();
        // Choosing cat mode and saving opens a confirmation dialog, and the screen finishes only
        // after confirm is pressed.
        click(mainType, R.id.catModeLayout);
        click(mainType, R.id.saveButton);
        confirmLatestDialog();
        assertTrue(mainType.isFinishing());

        Activity receipt = Robolectric.buildActivity(ReceiptPrintSettingActivity.class).setup().get();
        click(receipt, R.id.customerNoLayout);
        click(receipt, R.id.cardYesLayout);
        // No dialog is confirmed here; the values asserted below are read straight after the save
        // click.
        click(receipt, R.id.saveButton);

        SharedPrefManager pref = SharedPrefManager.getInstance(receipt);
        // Each default passed to GetString differs from the expected value, so a match proves a
        // value was written. The exception is receipt_store_yn, whose default "1" equals the
        // expected value, so that line only shows nothing else was stored.
        assertEquals("cat", pref.GetString("ConfigInfo", "main_type", "normal"));
        assertEquals("0", pref.GetString("ConfigInfo", "receipt_customer_yn", "1"));
        assertEquals("1", pref.GetString("ConfigInfo", "receipt_store_yn", "1"));
        assertEquals("1", pref.GetString("ConfigInfo", "receipt_card_yn", "0"));
    }

    @Test
    public void chosenLogoIsSavedAndShownAgain() throws Exception {
        LogoSettingActivity logo = Robolectric.buildActivity(LogoSettingActivity.class).setup().get();
        click(logo, R.id.saveButton);
        // Saving with no picked image shows this message; it is confirmed so that the flow can go
        // on.
        assertEquals("변경된 로고이미지가 없습니다.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageTextView)).getText().toString());
        confirmLatestDialog();

        File picked = new File(logo.getFilesDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // An 8x8 PNG written to the files directory serves as the picked image.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(logo, R.id.logoLayout);
        // The logo click starts a chooser for a result, and receiveResult answers it with the file
        // Uri as if the user had picked it.
        Intent chooser = shadowOf(logo).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(logo).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        click(logo, R.id.saveButton);
        confirmLatestDialog();
        assertTrue(logo.isFinishing());
        // The expected path is the cache directory path with "top_logo.png" appended directly,
        // with no separator added.
        assertTrue(new File(logo.getCacheDir().getPath() + "top_logo.png").exists());

        Activity again = Robolectric.buildActivity(LogoSettingActivity.class).setup().get();
        // A new instance of the screen shows the saved logo: the default logo image is hidden,
        // while the intro default image stays visible.
        assertEquals(View.GONE, again.findViewById(R.id.logoDefaultImageView).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.introLogoDefaultImageView).getVisibility());
    }
}
