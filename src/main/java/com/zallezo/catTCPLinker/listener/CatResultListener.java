/*
 * Callback for JSON transaction, info and print results, and transaction progress text.
 */
package com.zallezo.catTCPLinker.listener;

import org.json.JSONObject;

public interface CatResultListener {

	void OnTransactionResult(JSONObject jsonObject);

	void OnInfoResult(JSONObject jsonObject);

	void OnPrintResult(JSONObject jsonObject);

	void OnProgressChanged(String transactionState);

}
