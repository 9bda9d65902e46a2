package com.zallezo.appvpos.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefManagerTest {

    @Test
    public void settingsRoundTripPerFileWithDefaults() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPrefManager pref = SharedPrefManager.getInstance(app);
        pref.SetString("ConfigInfo", "hard_ware_type", "cat");
        pref.SetString("StoreInfo", "store_tid", "1234567890");

        assertEquals("cat", pref.GetString("ConfigInfo", "hard_ware_type", "normal"));
        assertEquals("1234567890", SharedPrefManager.getInstance(app).GetString("StoreInfo", "store_tid", ""));
        // Files are separate: the same key in another file falls back to its default.
        assertEquals("", pref.GetString("ConfigInfo", "store_tid", ""));
        assertNull(pref.GetString("LastAuthInfo", "last_auth_info_build", null));
    }

    @Test
    public void activityBeforeOnCreateReadsSavedSettings() {
        SharedPrefManager.getInstance(RuntimeEnvironment.getApplication())
                .SetString("ConfigInfo", "hard_ware_type", "kiosk");

        // As in ReceiptPrintActivity's field initialiser: the activity is not attached yet.
        Activity notAttached = new Activity();
        assertEquals("kiosk", SharedPrefManager.getInstance(notAttached).GetString("ConfigInfo", "hard_ware_type", "normal"));
    }
}
