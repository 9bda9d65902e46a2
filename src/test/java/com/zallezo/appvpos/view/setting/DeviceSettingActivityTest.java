/*
 * Drives the device settings screen end to end under Robolectric. It picks a USB reader through
 * the screen's list dialogs and shows that saving is refused before the reader search has run. It
 * then runs the reader search screen, feeds its result back to the settings screen, saves, and
 * checks every key written to ConfigInfo. The class-level Config installs
 * UsbCardReaderStandIn.Connection as a Robolectric shadow for every activity the test builds.
 */
package com.zallezo.appvpos.view.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.standin.UsbCardReaderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbCardReaderStandIn.Connection.class)
public class DeviceSettingActivityTest {

    /**
     * Clicks the row that opens a list dialog, then picks entry item in the most recent alert
     * dialog. The click must show that dialog at once, or getLatestAlertDialog would return an
     * older dialog or null.
     */
    private static void choose(Activity activity, int viewId, int item) {
        activity.findViewById(viewId).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /**
     * Assumes the latest dialog's layout has messageTextView; if it does not, findViewById gives
     * null and getText throws NullPointerException.
     */
    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageTextView)).getText().toString();
    }

    @Test
    public void usbReaderChosenAndSearchedIsSavedForThePaymentScreens() {
        Context context = RuntimeEnvironment.getApplication();
        new UsbCardReaderStandIn("FT5A1B2C").plugIn(context);
        DeviceSettingActivity activity = Robolectric.buildActivity(DeviceSettingActivity.class).setup().get();

        // Hardware type is chosen by tapping its layout directly rather than through a list, and
        // is later expected as hard_ware_type "normal".
        activity.findViewById(R.id.hardwareNormalLayout).performClick();
        choose(activity, R.id.readerConnectTypeLayout, 0);   // USB
        choose(activity, R.id.readerTypeLayout, 0);          // "1" KOVAN
        choose(activity, R.id.readerDetailTypeLayout, 0);    // normal
        // Saving before the reader has been searched is refused with a prompt to check the reader
        // connection.
        activity.findViewById(R.id.saveButton).performClick();
        assertEquals("리더기 - 연결확인을 해주세요.", message());

        activity.findViewById(R.id.readerConfirmButton).performClick();
        // The search screen is only recorded as started for a result, so the test builds
        // ReaderSelectActivity from that intent itself and later passes its result back with
        // receiveResult.
        Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
        ReaderSelectActivity select = Robolectric.buildActivity(ReaderSelectActivity.class, search).setup().get();
        android.widget.ListView list = select.findViewById(R.id.dataListView);
        // Exactly one reader is listed, the one created with serial FT5A1B2C at the start.
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        select.findViewById(R.id.confirmButton).performClick();
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        assertEquals("(SN : FT5A1B2C)", ((TextView) activity.findViewById(R.id.selectedReaderTextView)).getText().toString());

        activity.findViewById(R.id.saveButton).performClick();
        assertEquals("장치설정을 저장하였습니다.", message());
        SharedPrefManager pref = SharedPrefManager.getInstance(context);
        // sign_pad_type, printer_type and barcode_type are never chosen by the test, so the
        // expected "1", "2" and "2" are values the screen saves without any choice.
        String[][] saved = {{"hard_ware_type", "normal"}, {"reader_connect_type", "usb"}, {"reader_type", "1"},
                {"reader_detail_type", "normal"}, {"reader_serial_name", "FTDI"}, {"reader_serial_number", "FT5A1B2C"},
                {"sign_pad_type", "1"}, {"printer_type", "2"}, {"barcode_type", "2"}};
        for (String[] key : saved) {
            // key[0] doubles as the failure message, so a mismatch names the preference key.
            assertEquals(key[0], key[1], pref.GetString("ConfigInfo", key[0], ""));
        }
    }
}
