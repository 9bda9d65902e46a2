/*
 * Callback interface with five methods through which CatTerminalManager reports to its caller:
 * approval results, terminal info, print results, progress codes and errors. Only the methods are
 * declared here, so which ones fire for a given request depends on the implementing caller.
 */
package com.zallezo.appvpos.listener;

import org.json.JSONObject;

/**
 * Results of CatTerminalManager's requests to the CAT terminal.
 */
public interface CatEventListener {
    /**
     * Also passes back the JSONObject request that produced the approval, next to the terminal's
     * result fields.
     */
    void OnApprovalResult(JSONObject requestData, String resultCode, String cardBinNum, String creditMbrCode,
                          String respServerTime, String amountNum, String taxNum, String approvalNo, String issuerCode,
                          String issuerName, String purchaseCode, String purchaseName, String serverMsg, String printMsg,
                          String vanUniqueTranNum, String gaPoint, String balPoint, String nuPoint, String receiptNo,
                          String dccFlag, String wcc);

    void OnInfoResult(String resultCode, String tid, String businessNum, String storeContact, String storeName,
                      String storeAddress, String ownerName, String approvalCenter);

    void OnPrintResult(String errorCode);

    /**
     * Called with progress codes between a request and its final result.
     */
    void OnProgressChanged(String progressCode);

    /**
     * Carries a message together with the result code that caused it.
     */
    void OnError(String message, String resultCode);
}
