/*
 * Checks that the integrity screen runs a reader check and records its outcome. With a reader that
 * answers, reader_integrity_result becomes "O" and the first row reads 정상. After the reader stops
 * answering and reader_timeout is set to "1", a second check records "X" and adds a second row.
 * The reader preferences are written before the activity is built.
 */
package com.zallezo.appvpos.view.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbCardReaderStandIn.Connection.class)
public class IntegrityActivityTest {

    @Test
    public void readerIntegrityCheckRecordsTheReadersAnswer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UsbCardReaderStandIn reader = new UsbCardReaderStandIn("FT5A1B2C");
        reader.plugIn(context);
        SharedPrefManager pref = SharedPrefManager.getInstance(context);
        pref.SetString("ConfigInfo", "reader_type", "1");
        pref.SetString("ConfigInfo", "reader_detail_type", "normal");
        pref.SetString("ConfigInfo", "reader_serial_name", "FTDI");
        pref.SetString("ConfigInfo", "reader_serial_number", "FT5A1B2C");
        IntegrityActivity activity = Robolectric.buildActivity(IntegrityActivity.class).setup().get();

        activity.findViewById(R.id.readerIntegrityButton).performClick();
        ListView list = activity.findViewById(R.id.dataListView);
        // The check completes asynchronously. The test therefore polls for up to 10 seconds,
        // sleeping 10 ms and running queued main-looper tasks each round, until the first row
        // appears. On timeout it falls through to the asserts, which then fail.
        long end = System.currentTimeMillis() + 10000;
        while (list.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The default here is "X", the opposite of the expected value, so a missing key fails the
        // assert instead of passing.
        assertEquals("O", pref.GetString("ConfigInfo", "reader_integrity_result", "X"));
        TextView result = list.getAdapter().getView(0, null, list).findViewById(R.id.resultTextView);
        assertEquals("정상", result.getText().toString());

        // A reader that does not answer is recorded as a failed check.
        reader.setAnswering(false);
        // A small timeout lets the unanswered check end soon. Rows accumulate across checks, so
        // the wait below is for a count of 2, not 1.
        pref.SetString("ConfigInfo", "reader_timeout", "1");
        activity.findViewById(R.id.readerIntegrityButton).performClick();
        end = System.currentTimeMillis() + 10000;
        while (list.getAdapter().getCount() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The default is "O" here for the same reason: a missing key must not match the expected
        // value.
        assertEquals("X", pref.GetString("ConfigInfo", "reader_integrity_result", "O"));
        assertTrue(list.getAdapter().getCount() == 2);
    }
}
