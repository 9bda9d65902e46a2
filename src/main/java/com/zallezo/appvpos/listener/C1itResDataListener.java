package com.zallezo.appvpos.listener;

/**
 * Reply of the C1IT BLE reader: the raw frame, or an error.
 */
public interface C1itResDataListener {
    /**
     * The frame is handed over raw; parsing is left to the receiver.
     */
    void OnResult(byte[] data);

    void OnError(String code, String message);
}
