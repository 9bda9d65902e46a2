/*
 * Wraps a card terminal reached over the network by IP and port, and turns its JSON replies into
 * calls on one CatEventListener. Requests go out through sendTransactionCat, getInfoCat, printCat
 * and sendCancelCat. Replies come back on the result listener registered in the constructor, which
 * maps terminal codes to the app's four-digit result codes. The latest transaction request is kept
 * in requestData, so the reply handler can pass it back and save the last approval's details to
 * shared preferences. A progress view opened by transaction and info requests is state shared
 * between the senders and the callbacks.
 */
package com.zallezo.appvpos.device;

import android.content.Context;
import android.graphics.Bitmap;

import com.zallezo.appvpos.common.AppLogManager;
import com.zallezo.appvpos.common.LogcatManager;
import com.zallezo.appvpos.common.ProgressView;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.listener.CatEventListener;
import com.zallezo.catTCPLinker.KovanCatManager;
import com.zallezo.catTCPLinker.listener.CatResultListener;

import org.json.JSONException;
import org.json.JSONObject;

public class CatTerminalManager {

    private Context context;
    private CatEventListener catEventListener;

    private ProgressView progressView;

    private final KovanCatManager kovanCatManager;

    /**
     * Set by sendTransactionCat and read by the transaction callback and saveLastTran; only one
     * request is held, so a reply is always paired with whichever request was sent last.
     */
    private JSONObject requestData;
    public CatTerminalManager(Context context, String terminalIp, int terminalPort) {
        this.context = context;

        // The result listener is attached once here, so every reply on this terminal link goes
        // through the callbacks below for the life of this object.
        kovanCatManager = new KovanCatManager(context, terminalIp, terminalPort, context.getFilesDir());
        kovanCatManager.setCatResultListener(new CatResultListener() {
            // The progress view is not closed here; in this class only a progress code other than
            // "0", or an info reply, closes the view opened by sendTransactionCat.
            @Override
            public void OnTransactionResult(JSONObject jsonData) {
                // optString gives "" for a missing ErrorCode, which is not "0", so it falls to
                // getError's default branch and code "5009".
                String errorCode = jsonData.optString("ErrorCode");
                logWrite("CatTerminal RECV JSON DATA");
                logWrite("단말기 응답 코드 = [" + errorCode + "]");

                // With ErrorCode "0" the terminal exchange completed, and LedCode then separates
                // an approval from a refusal.
                if (errorCode.equals("0")) {
                    String ledCode = jsonData.optString("LedCode");
                    logWrite("응답 코드 = [" + ledCode + "]");

                    // Without a listener nothing is delivered and nothing is saved, because the
                    // saveLastTran call also sits inside this check.
                    if (catEventListener != null) {
                        if (ledCode.equals("O")) {

                            //CAT 거래 성공시, last_auth 정보 저장
                            saveLastTran(jsonData);

                            String msg1 = jsonData.optString("Msg1");
                            logWrite("서버 메세지 = [" + msg1 + "]");

                            // The three parts are joined with no separator, so "AB", "" and "C"
                            // give "ABC".
                            String outputMsg = jsonData.optString("OutputMsg1") + jsonData.optString("OutputMsg2") + jsonData.optString("OutputMsg3");

                            // An approval is reported with result code "0000" and the request that
                            // produced it, followed by the reply fields in the order the listener
                            // takes them.
                            catEventListener.OnApprovalResult(
                                requestData,
                                "0000",
                                jsonData.optString("CardNum"),
                                jsonData.optString("StoreNum"),
                                jsonData.optString("ApprovalDate"),
                                jsonData.optString("Amount"),
                                jsonData.optString("Tax"),
                                jsonData.optString("ApprovalNum"),
                                jsonData.optString("IssuerFiCode"),
                                jsonData.optString("IssuerName"),
                                jsonData.optString("PurchaseFiCode"),
                                jsonData.optString("PurchaseName"),
                                    msg1,
                                    outputMsg,
                                    jsonData.optString("UniqueNum"),
                                    jsonData.optString("AvailablePoint"),
                                    jsonData.optString("UsePoint"),
                                    jsonData.optString("AccumulatedPoint"),
                                    jsonData.optString("ReceiptNum"),
                                    jsonData.optString("AtCode"),
                                    jsonData.optString("Wcc")
                            );

                        } else {
                            String msg = jsonData.optString("Msg1") + jsonData.optString("Msg2");
                            logWrite("서버 메세지 = [" + msg + "]");

                            // LedCode "R" maps to "8325", and every other value except "O",
                            // including a missing one, maps to "8324"; only msg carries text and
                            // the other fields are empty strings.
                            String resultCode;
                            if (ledCode.equals("R")) {
                                resultCode = "8325";
                            } else {
                                resultCode = "8324";
                            }

                            catEventListener.OnApprovalResult(
                                requestData,
                                resultCode,
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                msg,
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                ""
                            );
                        }
                    }
                } else {
                    // getError puts the text in slot 0 and the code in slot 1, so ErrorCode "5"
                    // reaches OnError with its text and "8001".
                    String[] message = getError(errorCode);

                    if (catEventListener != null) {
                        catEventListener.OnError(message[0], message[1]);
                    }
                }

            }

            @Override
            public void OnInfoResult(JSONObject jsonData) {
                // The view is closed before the code check, so it is removed on both success and
                // error.
                closeProgress();

                String errorCode = jsonData.optString("ErrorCode");

                if (errorCode.equals("0")) {
                    logWrite("단말기에서 가져온 TID [" + jsonData.optString("Tid") + "]");
                    logWrite("단말기에서 가져온 사업자 번호 [" + jsonData.optString("BusinessNum") + "]");

                    if (catEventListener != null) {
                        catEventListener.OnInfoResult(
                            "0000",
                            jsonData.optString("Tid"),
                            jsonData.optString("BusinessNum"),
                            jsonData.optString("StoreContact"),
                            jsonData.optString("StoreName"),
                            jsonData.optString("StoreAddress"),
                            jsonData.optString("OwnerName"),
                            jsonData.optString("ApprovalCenter")
                        );
                    }
                } else {
                    String[] message = getError(errorCode);

                    if (catEventListener != null) {
                        catEventListener.OnError(message[0], message[1]);
                    }
                }
            }

            @Override
            public void OnPrintResult(JSONObject jsonData) {
                if (catEventListener != null) {
                    // The raw terminal ErrorCode is passed through here without mapping, unlike in
                    // the other callbacks.
                    catEventListener.OnPrintResult(jsonData.optString("ErrorCode"));
                }
            }

            @Override
            public void OnProgressChanged(String progressCode) {
                // Code "0" leaves the progress view up and any other code closes it; every code is
                // still forwarded to the listener.
                if (!progressCode.equals("0")) {
                    closeProgress();
                }

                if (catEventListener != null) {
                    catEventListener.OnProgressChanged(progressCode);
                }
            }
        });
    }

    /**
     * The callbacks read this field when a reply arrives, so it can be set after construction;
     * while it is null, results are dropped silently.
     */
    public void setCatRequestEventListener(CatEventListener catEventListener) {
        this.catEventListener = catEventListener;
    }

    public void sendTransactionCat(JSONObject jsonData) {
        logWrite("CatTerminal SEND JSON DATA");

        showProgress();

        // Stored before the send, so the reply callback sees this request however soon it runs.
        requestData = jsonData;
        kovanCatManager.sendTransactionCAT(jsonData, false);
    }

    public void sendCancelCat() {
        logWrite("CatTerminal Send Cancel");
        kovanCatManager.sendCancelCAT();
    }

    public void getInfoCat() {
        logWrite("CatTerminal Get Info");

        showProgress();
        kovanCatManager.getInfoCAT();
    }

    public void printCat(byte[] data) {
        // data must be non-null, because its length is read for the log line before anything is
        // sent.
        logWrite("CatTerminal SEND PrintData [" + data.length + "]");
        kovanCatManager.printCAT(data);
    }

    //단말기 터치로 받은 서명 이미지
    public Bitmap getSignBitmap() {
        return kovanCatManager.getSignBitmap();
    }

    //단말기 터치로 받은 서명 데이터
    public byte[] getSignData() {
        return kovanCatManager.getSignData();
    }

    /**
     * Maps a terminal error code to a two-slot array holding the text, then the app code. Codes
     * "1" to "3" share "5008", "4" and "5" share "8001", "6" gives "5004", "7" gives "8002", and
     * anything else, including "", gives "5009".
     */
    private String[] getError(String errCode) {
        String[] message = new String[2];

        switch (errCode) {
            case "4":
            case "5":
                message[0] = "거래중 사용자 중단 요청";
                message[1] = "8001";
                break;
            case "7":
                message[0] = "단말기 자체 망취소";
                message[1] = "8002";
                break;
            case "6":
                message[0] = "IC 카드 삽입 되어 있음";
                message[1] = "5004";
                break;
            case "1":
            case "2":
            case "3":
                message[0] = "단말기 통신 오류";
                message[1] = "5008";
                break;
            default:
                message[0] = "기타 오류";
                message[1] = "5009";
                break;
        }

        return message;
    }

    private void saveLastTran(JSONObject jsonData){

        // Amounts are parsed from the stored request, not the terminal reply. A missing or
        // non-numeric Amount throws NumberFormatException here, before anything is written or the
        // listener is called. A missing or non-numeric Tax, ServiceFee or NonTax counts as 0.
        int tax = requestData.optInt("Tax", 0);
        int amount = Integer.parseInt(requestData.optString("Amount")) + tax;
        int serviceAmount = requestData.optInt("ServiceFee", 0);
        int nonTax = requestData.optInt("NonTax", 0);

        // If outSideApprYn is present and not "N", one JSON string is stored under
        // last_auth_info_build; if it is absent or "N", each field is stored under its own key.
        if(requestData.has("outSideApprYn") && !requestData.optString("outSideApprYn").equals("N")){

            JSONObject buildObj = new JSONObject();

            try {

                buildObj.put("rtn_Authno", jsonData.optString("ApprovalNum"));
                buildObj.put("rtn_Tran", requestData.optString("TranCode"));
                buildObj.put("rtn_TranSerial", requestData.optString("tranSerial"));
                buildObj.put("rtn_LEDCode", jsonData.optString("LedCode"));

                // The stored amount includes tax: Amount "10000" with Tax 1000 stores "11000" here
                // and "1000" as rtn_TaxNum.
                buildObj.put("rtn_AmountNum", String.valueOf(amount));
                buildObj.put("rtn_TaxNum", String.valueOf(tax));

                buildObj.put("rtn_IssuerCode", jsonData.optString("IssuerFiCode"));
                buildObj.put("rtn_IssuerName", jsonData.optString("IssuerName"));
                buildObj.put("rtn_PurchaseCode", jsonData.optString("PurchaseFiCode"));
                buildObj.put("rtn_PurchaseName", jsonData.optString("PurchaseName"));

                buildObj.put("rtn_CardBinNum", jsonData.optString("CardNum"));

                SharedPrefManager.getInstance(context).SetString("LastAuthInfo", "last_auth_info_build", buildObj.toString());

            } catch (JSONException e) {
                // A JSONException from put is rethrown unchecked, so it escapes
                // OnTransactionResult before the listener is called.
                throw new RuntimeException(e);
            }
        }
        else{
            // Each field is a separate SetString call in the LastAuthInfo group, so an exception
            // partway through comes after the earlier calls have already been made.
            SharedPrefManager.getInstance(context).SetString("LastAuthInfo", "last_auth_info_payment_type", requestData.optString("paymentType"));
            SharedPrefManager.getInstance(context).SetString("LastAuthInfo", "last_auth_info_tran_type", requestData.optString("tranType"));
            SharedPrefManager.getInstance(context).SetString("LastAuthInfo", "last_auth_info_approval_no", jsonData.optString("ApprovalNum"));

            // Only the first six characters of ApprovalDate are kept; a shorter value, including a
            // missing one, throws StringIndexOutOfBoundsException.
            SharedPrefManager.getInstance(context).SetString("LastAuthInfo", "last_auth_info_tran_date", jsonData.optString("ApprovalDate").substring(0,6));
            SharedPrefManager.getInstance(context).SetString("LastAuthInfo", "last_auth_info_amount", String.valueOf(amount));
            SharedPrefManager.getInstance(context).SetString("LastAuthInfo", "last_auth_info_install_period", requestData.optString("Halbu"));
            SharedPrefManager.getInstance(context).SetString("LastAuthInfo", "last_auth_info_tax_free_amount", String.valueOf(nonTax));

            SharedPrefManager.getInstance(context).SetString("LastAuthInfo", "last_auth_info_service_amount", String.valueOf(serviceAmount));
            SharedPrefManager.getInstance(context).SetString("LastAuthInfo", "last_auth_info_vat_amount", String.valueOf(tax));

            // TotalAmount is copied from the request as given, not computed from the amount,
            // service and tax-free values above.
            SharedPrefManager.getInstance(context).SetString("LastAuthInfo", "last_auth_info_total_amount", requestData.optString("TotalAmount"));
            SharedPrefManager.getInstance(context).SetString("LastAuthInfo", "last_auth_info_receipt_no", jsonData.optString("ReceiptNum"));

            SharedPrefManager.getInstance(context).SetString("LastAuthInfo", "last_auth_info_card_bin", jsonData.optString("CardNum"));
            SharedPrefManager.getInstance(context).SetString("LastAuthInfo", "last_auth_info_mbr_code", jsonData.optString("StoreNum"));
            SharedPrefManager.getInstance(context).SetString("LastAuthInfo", "last_auth_info_tran_datetime", jsonData.optString("ApprovalDate"));
            SharedPrefManager.getInstance(context).SetString("LastAuthInfo", "last_auth_info_purchase", jsonData.optString("PurchaseName"));
            SharedPrefManager.getInstance(context).SetString("LastAuthInfo", "last_auth_info_issuer", jsonData.optString("IssuerName"));

            SharedPrefManager.getInstance(context).SetString("LastAuthInfo", "last_auth_info_dcc_flag", jsonData.optString("AtCode"));
            SharedPrefManager.getInstance(context).SetString("LastAuthInfo", "last_auth_info_wcc", jsonData.optString("Wcc"));

        }

    }

    /**
     * Every message goes both to AppLogManager, tagged with this class's simple name, and to
     * LogcatManager at level 3.
     */
    private void logWrite(String text) {
        AppLogManager.LogWrite(context, getClass().getSimpleName(), text);
        LogcatManager.ShowLogcat(3, text);
    }

    /**
     * Each call creates a new view, and closeProgress only removes the view referenced last.
     */
    private void showProgress() {
        progressView = new ProgressView(context);
        progressView.show();
    }

    private void closeProgress() {
        if (progressView != null) {
            // The reference is cleared only while the view is showing; a view that was already
            // dismissed keeps its reference until the next showProgress replaces it.
            if (progressView.isShowing()) {
                progressView.Unload();
                progressView = null;
            }
        }
    }
}
