package com.zallezo.appvpos.listener;

import com.zallezo.appvpos.common.ApprovalResult;

/**
 * Results of ApprovalManager's exchanges with the VAN server.
 */
public interface ApprovalEventListener {
    void OnApprovalResult(ApprovalResult approvalResult);

    void OnApprovalMpmResult(ApprovalResult approvalResult);

    /**
     * The search reply arrives as an unparsed JSON string, so each implementer parses it itself.
     */
    void OnApprovalSearchResult(String jsonStr);

    void OnStoreDownResult(boolean bResult, String strMsg);

    // msgCode is "B1" or "B2".
    void OnKeyDownResult(boolean bResult, String msgCode, String msgData, String dummy);

    void OnError(String message);
}
