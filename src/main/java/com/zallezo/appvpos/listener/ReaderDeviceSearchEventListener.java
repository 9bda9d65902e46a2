package com.zallezo.appvpos.listener;

import org.json.JSONArray;

/**
 * Readers found by a BLE search: items {device_name, serial_number, hasPermission}.
 */
public interface ReaderDeviceSearchEventListener {
    /**
     * May be called off the UI thread; ReaderSelectActivity posts it to the UI thread first.
     */
    void OnResult(JSONArray deviceList);
}
