/*
 * Launches VposInfoActivity with a byActive value and reads the result it sets. The cases are a
 * store-info query, a refusal for an unknown request, and a printer search answered through
 * DeviceControlPrinter. call() idles the main looper for 50 ms after setup, so work queued during
 * start has run before the result is read.
 */
package com.zallezo.appvpos.apptoapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.standin.DeviceControlPrinter;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class VposInfoActivityTest {

    /**
     * Returns the shadow rather than the activity, because each test only inspects result codes,
     * extras and started activities.
     */
    private ShadowActivity call(String byActive) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VposInfoActivity.class).putExtra("byActive", byActive);
        VposInfoActivity activity = Robolectric.buildActivity(VposInfoActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        return shadowOf(activity);
    }

    @Test
    public void storeInfoQueryReturnsStoredStore() {
        SharedPrefManager prefs = SharedPrefManager.getInstance(RuntimeEnvironment.getApplication());
        prefs.SetString("StoreInfo", "store_business_number", "1234567890");
        prefs.SetString("StoreInfo", "store_tid", "1000000001");
        prefs.SetString("StoreInfo", "store_name", "테스트상점");
        // Stored as "bluetooth" but reported as "BT" in rtn_readerConnType.
        prefs.SetString("ConfigInfo", "reader_connect_type", "bluetooth");

        ShadowActivity result = call("OutSideinfodn");

        assertEquals(1, result.getResultCode());
        Intent data = result.getResultIntent();
        assertEquals("0000", data.getStringExtra("rtn_LEDCode"));
        assertEquals("1234567890", data.getStringExtra("rtn_Busi"));
        assertEquals("1000000001", data.getStringExtra("rtn_TID"));
        assertEquals("테스트상점", data.getStringExtra("rtn_StoreName"));
        assertEquals("BT", data.getStringExtra("rtn_readerConnType"));
    }

    @Test
    public void storeInfoWithoutBusinessNumberAndUnknownRequest() {
        // With no business number stored, the query still returns code 1 but with LED code 4009.
        // An unknown byActive gets code 2 and 9999.
        ShadowActivity noStore = call("OutSideinfodn");
        assertEquals(1, noStore.getResultCode());
        assertEquals("4009", noStore.getResultIntent().getStringExtra("rtn_LEDCode"));

        ShadowActivity unknown = call("OutSideWhatever");
        assertEquals(2, unknown.getResultCode());
        assertEquals("9999", unknown.getResultIntent().getStringExtra("rtn_LEDCode"));
    }

    @Test
    public void printerSearchReturnsTheDeviceAppsPrinters() throws Exception {
        ShadowActivity info = call("OutSideSerchPrinter");
        // The search is started for result. The printer object answers it with one LAN printer 48
        // wide, and receiveResult hands that answer back to the activity.
        Intent search = info.getNextStartedActivityForResult().intent;
        DeviceControlPrinter deviceApp = new DeviceControlPrinter();
        deviceApp.connectPrinter("LAN", 48, true, false);
        deviceApp.handle(search);
        info.receiveResult(search, deviceApp.resultCode, deviceApp.resultData);

        assertEquals(1, info.getResultCode());
        JSONObject response = new JSONObject(info.getResultIntent().getStringExtra("rtn_Response"));
        // The relayed JSON gives the count as two digits, "01", and the width as the string "48".
        assertEquals("01", response.getString("rtn_PrintDeviceCount"));
        assertEquals("48", response.getJSONArray("rtn_PrintDeviceList").getJSONObject(0).getString("rtn_PrintSizeWidth"));
    }
}
