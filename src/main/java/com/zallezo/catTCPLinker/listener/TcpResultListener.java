/*
 * Callback for a TCP result with its state code, and progress updates.
 */
package com.zallezo.catTCPLinker.listener;

public interface TcpResultListener {

    void OnTcpResult(int commState, byte[] result);

    void OnTcpProgressChanged(int commProgress);

}
