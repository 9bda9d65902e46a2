package com.zallezo.appvpos.view.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.zallezo.appvpos.R;
import com.zallezo.standin.UsbCardReaderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbCardReaderStandIn.Connection.class)
public class ReaderSelectActivityTest {

    @Test
    public void usbSearchListsTheStandInReaderAndReturnsThePickedOne() {
        Context context = RuntimeEnvironment.getApplication();
        new UsbCardReaderStandIn("FT5A1B2C").plugIn(context);
        Intent start = new Intent(context, ReaderSelectActivity.class).putExtra("reader_type", "1").putExtra("reader_detail_type", "normal");
        ReaderSelectActivity activity = Robolectric.buildActivity(ReaderSelectActivity.class, start).setup().get();

        ListView list = activity.findViewById(R.id.dataListView);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        activity.findViewById(R.id.confirmButton).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("FTDI", result.getStringExtra("serial_name"));
        assertEquals("FT5A1B2C", result.getStringExtra("serial_number"));
        assertEquals("FT5A1B2C", result.getStringExtra("setting_serial_number"));
    }
}
