package com.zallezo.appvpos.listener;

/**
 * Result of SignDialog: the compressed signature and its length.
 */
public interface SignEventListener {
    /**
     * The length comes beside the array; read signData by signDataLength.
     */
    void OnResult(boolean success, byte[] signData, int signDataLength);
}
