package com.zallezo.appvpos.listener;

/**
 * PIN entered on the on-screen PIN pad (PinView).
 */
public interface PinCompleteListener {
    /**
     * The PIN is a String, so leading zeros are kept.
     */
    void onComplete(String pin);
}
