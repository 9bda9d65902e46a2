/*
 * Checks that IntegrityCheckActivity, started with byTran S0 and a USB reader configured by serial
 * name and number, finishes by itself with RESULT_OK. It must also return the same byTran extra
 * and store O as reader_integrity_result in ConfigInfo.
 */
package com.zallezo.appvpos.view.integrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.standin.UsbCardReaderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbCardReaderStandIn.Connection.class)
public class IntegrityCheckActivityTest {

    @Test
    public void passedCheckReturnsOkWithTheTransactionCode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The plugged reader carries the same serial that reader_serial_number names below, and
        // the Connection shadow declared on the class backs the USB access.
        new UsbCardReaderStandIn("FT5A1B2C").plugIn(context);
        SharedPrefManager pref = SharedPrefManager.getInstance(context);
        pref.SetString("ConfigInfo", "reader_type", "1");
        pref.SetString("ConfigInfo", "reader_detail_type", "normal");
        pref.SetString("ConfigInfo", "reader_serial_name", "FTDI");
        pref.SetString("ConfigInfo", "reader_serial_number", "FT5A1B2C");

        // byTran is the value the activity is expected to hand back unchanged in its result
        // intent.
        Intent start = new Intent(context, IntegrityCheckActivity.class).putExtra("byTran", "S0");
        Activity activity = Robolectric.buildActivity(IntegrityCheckActivity.class, start).setup().get();
        // The check runs in the background. The loop drains the main looper every 10 ms until the
        // activity is finishing or 10 s pass, and the assertTrue below reports a timeout.
        long end = System.currentTimeMillis() + 10000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("S0", shadowOf(activity).getResultIntent().getStringExtra("byTran"));
        // The default X makes this assertion fail if the check never wrote a result.
        assertEquals("O", pref.GetString("ConfigInfo", "reader_integrity_result", "X"));
    }
}
