/*
 * Checks that the list dialog splits its item string into rows. Tapping a row must report success,
 * the row index and that row's text through the listener, and then close the dialog.
 */
package com.zallezo.appvpos.dialog;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.ListView;

import com.zallezo.appvpos.R;
import com.zallezo.appvpos.listener.PinpadEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectListDialogTest {

    @Test
    public void chosenAidIndexComesBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The three slots hold ok, data and index, in the order OnResultComplate receives them.
        Object[] result = new Object[3];
        // The item string holds two entries, each followed by two spaces, and the dialog is
        // expected to show them as two rows.
        SelectListDialog dialog = new SelectListDialog(activity, "", "AID", "2A0000000031010  A0000000041010  ", new PinpadEventListener() {
            @Override public void OnResultComplate(boolean ok, String data, int index) { result[0] = ok; result[1] = data; result[2] = index; }
            @Override public void OnResultCancle() {}
            @Override public void OnError(String code, String msg) {}
            @Override public void OnResultPinLive(String value) {}
        });
        dialog.show();

        ListView list = dialog.findViewById(R.id.dataListView);
        assertEquals(2, list.getAdapter().getCount());
        // Clicks position 1, the second row, with id 1. The data only has to contain the second
        // entry, so any padding around it does not matter.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        assertEquals(true, result[0]);
        assertEquals(1, result[2]);
        assertTrue(((String) result[1]).contains("A0000000041010"));
        assertFalse(dialog.isShowing());
    }
}
