/*
 * Checks which setup screen MainActivity opens at start, depending on saved config. With nothing
 * saved, it shows the normal main view and opens device setup once. A saved reader serial opens
 * reader info instead. CAT hardware opens device setup on every start.
 */
package com.zallezo.appvpos.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.view.setting.DeviceSettingActivity;
import com.zallezo.appvpos.view.setting.ReaderInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final SharedPrefManager pref = SharedPrefManager.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void firstStartWithoutReaderOpensDeviceSetupOnlyOnce() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // With no hardware type saved, the first child of contentsLayout is the normal main view.
        assertTrue(((ViewGroup) main.findViewById(R.id.contentsLayout)).getChildAt(0) instanceof MainNormalView);
        assertEquals(DeviceSettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The first start request was already consumed above, so null here means pause and resume
        // did not open setup again.
        controller.pause().resume();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void readerWithoutStoreOpensReaderInfoAndCatWithoutAddressOpensDeviceSetup() {
        // Only a reader serial is saved; this test saves no store info.
        pref.SetString("ConfigInfo", "reader_serial_number", "FT5A1B2C");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ReaderInfoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // CAT hardware is checked on every start, not once
        pref.SetString("ConfigInfo", "hard_ware_type", "cat");
        for (int i = 0; i < 2; i++) {
            // A fresh activity is built on each pass, so both starts must open device setup.
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(DeviceSettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
