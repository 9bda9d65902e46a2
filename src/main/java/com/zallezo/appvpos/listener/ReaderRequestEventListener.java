/*
 * Callbacks a reader manager uses to hand the requesting screen its results: errors, raw frames,
 * approval and MPM outcomes, approval searches, key and store-info downloads, status and integrity
 * checks, finished and live PIN input, realtime signature points and signature completion, appeal
 * selection, and requests for a PIN block.
 */
package com.zallezo.appvpos.listener;

import com.zallezo.appvpos.common.ApprovalResult;

import org.json.JSONObject;

/**
 * Results of a reader manager (DeviceManager) to the screen that made the request.
 */
public interface ReaderRequestEventListener {
    void OnError(String code, String message);

    void OnReadData(byte[] data);

    void OnApprovalResult(JSONObject requestData, ApprovalResult result);

    void OnMpmResult(JSONObject requestData, ApprovalResult result);

    void OnApprovalSearchResult(String data);

    void OnKeyDownloadResult(boolean success, String message);

    void OnStoreInfoDownloadResult(boolean success, String message);

    void OnStatusCheck(boolean success, String serialOrMsg);

    void OnIntegrityResult(boolean success);

    void OnReceivePinComplete(String pin);

    void OnReceivePinLive(String value);

    // (-99, -99) marks a reset of the pad.
    void OnReceiveSignRealtimeData(int x, int y);

    void OnReceiveSignComplete();

    void onReceiveSelectAppeal(String type, String data);

    void onReceiveNeedPinBlock(String transactionType);
}
