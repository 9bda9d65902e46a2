package com.zallezo.appvpos.listener;

/**
 * Frames and errors from a reader channel (USB or BLE) to its reader manager.
 */
public interface ReaderReceiveEventListener {
    /**
     * USB and BLE channels share this callback, so handlers must not assume the transport.
     */
    void OnReceiveData(byte[] data);

    // code is "connect" or "device_timeout".
    void OnError(String code, String message);
}
