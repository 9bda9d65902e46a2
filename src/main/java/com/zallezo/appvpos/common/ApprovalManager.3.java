package com.zallezo.appvpos.common;

import android.content.Context;

import com.zallezo.appvpos.device.usbreader.usbmodule.EncMSRManager;
import com.zallezo.appvpos.device.usbreader.usbmodule.FTDriverUtil;
import com.zallezo.appvpos.listener.ApprovalEventListener;
import java.nio.charset.Charset;
import org.json.JSONObject;

/**
 * Builds the request message for key download, store download or a payment approval, then opens
 * the server connection for it. The built message and its length stay in tSendData and
 * tSendDataLen, so a later rebuild can reuse them.
 */
public class ApprovalManager {
    private JSONObject requestData = null;

    private ApprovalEventListener eventListener;

    private Context mContext;
    private EncMSRManager encMSRManager;

    private byte[] tSendData;
    private int tSendDataLen = 0;

    private String approvalAction = "";

    private StringBuilder storeDownDisplayInfo = new StringBuilder();
    private int storeDownCountrecv = 0;

    /**
     * requestData must be set before this runs. Fields are read with optString, so a missing field
     * is sent as an empty string rather than raising an error. "keydown" and "storedown" pick
     * their own message; any other action is handled as an approval chosen by transCode and
     * paymentType.
     */
    public void ApprovalProcess(String action, byte[] trackData, byte[] maskedTrack, int talkMode, String simplePayInfo) {
        approvalAction = action;

        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "단말기번호[" + requestData.optString("tid") + "]");
        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "사업자번호[" + requestData.optString("businessNumber") + "]");
        LogcatManager.ShowLogcat(3, "단말기번호[" + requestData.optString("tid") + "]");
        LogcatManager.ShowLogcat(3, "사업자번호[" + requestData.optString("businessNumber") + "]");

        String sStoreUniqueNumber = SharedPrefManager.getInstance(mContext).GetString("StoreInfo", "store_unique_number", "");
        String sUserAndroidId = SharedPrefManager.getInstance(mContext).GetString("StoreInfo", "user_androidid", "");

        // approvalAction is the receiver of equals here, so a null action throws before any
        // message is built.
        if (approvalAction.equals("keydown")) {
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "키 다운로드 ApprovalProcess");
            LogcatManager.ShowLogcat(3, "키 다운로드 ApprovalProcess");

            tSendData = encMSRManager.MakeRequestOfKeyDownload_USE_BYTEBUFFER
                    (
                            requestData.optString("businessNumber"),
                            requestData.optString("tid"),
                            "CJ-IOO00-1907221",
                            trackData
                    );

        } else if (approvalAction.equals("storedown")) {
            String sBusinessNumber = SharedPrefManager.getInstance(mContext).GetString("StoreInfo", "store_business_number", "");

            String sStoreUniqueNumberResult = "";

            // The stored unique number is sent only when a business number is saved and it equals
            // the one in the request. Otherwise an empty value goes out, so a number saved for
            // another business is never reused.
            if (sBusinessNumber.length() > 0 && requestData.optString("businessNumber").equals(sBusinessNumber)) {
                sStoreUniqueNumberResult = sStoreUniqueNumber;
            }

            // Clears the display text and the receive counter before each store download, so data
            // from an earlier download cannot mix into this one.
            storeDownDisplayInfo = null;
            storeDownDisplayInfo = new StringBuilder();

            storeDownCountrecv = 0;

            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "가맹점 다운로드 ApprovalProcess");
            LogcatManager.ShowLogcat(3, "가맹점 다운로드 ApprovalProcess");

            tSendData = encMSRManager.MakeRequestOfClientInfo
                    (
                            "p",
                            requestData.optString("businessNumber"),
                            "    ",
                            "    ",
                            requestData.optString("tid"),
                            "CJ-IOO00-1907221",
                            sStoreUniqueNumberResult,
                            trackData
                    );
        } else if (requestData.optString("transCode").equals("41") || requestData.optString("transCode").equals("42")) {
            // Cash request: derive the code sent in place of the install period from installPeriod and transCode
            String tmpsignInfo = "00";

            // Maps installPeriod together with transCode to the two-character code sent in that
            // slot. For example, "01" gives "01" under 41 and "11" under 42, and "02" maps like
            // "00". "12", "22" and "32" give "10", "20" and "30" for either code. Any other value
            // is sent unchanged.
            switch (requestData.optString("installPeriod")) {
                case "00":
                    if (requestData.optString("transCode").equals("41")) {
                        tmpsignInfo = "00";
                    } else {
                        tmpsignInfo = "10";
                    }
                    break;
                case "01":
                    if (requestData.optString("transCode").equals("41")) {
                        tmpsignInfo = "01";
                    } else {
                        tmpsignInfo = "11";
                    }
                    break;
                case "02":
                    if (requestData.optString("transCode").equals("41")) {
                        tmpsignInfo = "00";
                    } else {
                        tmpsignInfo = "10";
                    }
                    break;
                case "12":
                    tmpsignInfo = "10";
                    break;
                case "22":
                    tmpsignInfo = "20";
                    break;
                case "32":
                    tmpsignInfo = "30";
                    break;
                default:
                    tmpsignInfo = requestData.optString("installPeriod");
                    break;
            }

            tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER_Cash
                    (
                            requestData.optString("tid"),
                            requestData.optString("transCode"),
                            requestData.optString("orgAmount"),
                            requestData.optString("orgApprovalNo"),
                            requestData.optString("orgTranDate"),
                            tmpsignInfo,
                            requestData.optString("businessNumber"),
                            requestData.optString("tranSerial"),
                            requestData.optString("vatAmount"),
                            requestData.optString("serviceAmount"),
                            requestData.optString("taxFreeAmount"),
                            requestData.optString("seumGbun"),
                            requestData.optString("inputData"),
                            requestData.optString("multiUse"),
                            sStoreUniqueNumber,
                            trackData,
                            requestData.optString("offPgToggle")
                    );
        } else {
            // These paymentType values share one builder call. simplePayInfo is read from
            // requestData here, not from the method argument.
            if (requestData.optString("paymentType").equals("simplePay") || requestData.optString("paymentType").equals("zeroPay")
                    || requestData.optString("paymentType").equals("kakaoPay") || requestData.optString("paymentType").equals("aliPay") || requestData.optString("paymentType").equals("weChatPay")
                    || requestData.optString("paymentType").equals("tossPay")) {
                // discountAmount must be present and numeric. Long.parseLong throws on an empty or
                // non-numeric string, and this call runs before the try block, so the exception
                // reaches the caller and the listener is not notified.
                tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER_SimplePay
                        (
                                requestData.optString("tid"),
                                requestData.optString("transCode"),
                                requestData.optString("orgAmount"),
                                requestData.optString("orgApprovalNo"),
                                requestData.optString("orgTranDate"),
                                requestData.optString("installPeriod"),
                                talkMode,
                                maskedTrack,
                                requestData.optString("businessNumber"),
                                requestData.optString("tranSerial"),
                                requestData.optString("vatAmount"),
                                requestData.optString("serviceAmount"),
                                requestData.optString("taxFreeAmount"),
                                requestData.optString("inputData"),
                                requestData.optString("simplePayInfo"),
                                Long.parseLong(requestData.optString("discountAmount")),
                                requestData.optString("multiUse"),
                                sStoreUniqueNumber,
                                requestData.optString("offPgToggle"),
                                requestData.optString("paymentType"),
                                ""
                        );

            } else if (requestData.optString("paymentType").equals("harexPay")) {
                // Same builder as above, but the slot that held simplePayInfo is left empty and
                // simplePayInfo goes in the last argument instead.
                tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER_SimplePay
                        (
                                requestData.optString("tid"),
                                requestData.optString("transCode"),
                                requestData.optString("orgAmount"),
                                requestData.optString("orgApprovalNo"),
                                requestData.optString("orgTranDate"),
                                requestData.optString("installPeriod"),
                                talkMode,
                                maskedTrack,
                                requestData.optString("businessNumber"),
                                requestData.optString("tranSerial"),
                                requestData.optString("vatAmount"),
                                requestData.optString("serviceAmount"),
                                requestData.optString("taxFreeAmount"),
                                requestData.optString("inputData"),
                                "",
                                Long.parseLong(requestData.optString("discountAmount")),
                                requestData.optString("multiUse"),
                                sStoreUniqueNumber,
                                requestData.optString("offPgToggle"),
                                requestData.optString("paymentType"),
                                requestData.optString("simplePayInfo")
                        );
            } else if (requestData.optString("paymentType").equals("MPM")) {
                // inputData is passed twice, once in the common slot and once next to mpmCode.
                tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER_MPM
                        (
                                requestData.optString("tid"),
                                requestData.optString("transCode"),
                                requestData.optString("orgAmount"),
                                requestData.optString("orgApprovalNo"),
                                requestData.optString("orgTranDate"),
                                requestData.optString("installPeriod"),
                                talkMode,
                                maskedTrack,
                                requestData.optString("businessNumber"),
                                requestData.optString("tranSerial"),
                                requestData.optString("vatAmount"),
                                requestData.optString("serviceAmount"),
                                requestData.optString("taxFreeAmount"),
                                requestData.optString("inputData"),
                                "",
                                Long.parseLong(requestData.optString("discountAmount")),
                                requestData.optString("multiUse"),
                                sStoreUniqueNumber,
                                requestData.optString("offPgToggle"),
                                requestData.optString("paymentType"),
                                requestData.optString("inputData"),
                                requestData.optString("mpmCode")
                        );
            } else if (requestData.optString("paymentType").equals("donationCreditCard")) {
                // The donation card path passes true with the request's idNo. The plain card path
                // below passes false with an empty id. Both use the simplePayInfo method argument,
                // not the requestData field.
                tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER
                        (
                                requestData.optString("tid"),
                                requestData.optString("transCode"),
                                requestData.optString("orgAmount"),
                                requestData.optString("orgApprovalNo"),
                                requestData.optString("orgTranDate"),
                                requestData.optString("installPeriod"),
                                talkMode,
                                maskedTrack,
                                requestData.optString("businessNumber"),
                                requestData.optString("tranSerial"),
                                requestData.optString("vatAmount"),
                                requestData.optString("serviceAmount"),
                                requestData.optString("taxFreeAmount"),
                                requestData.optString("seumGbun"),
                                requestData.optString("multiUse"),
                                sStoreUniqueNumber,
                                trackData,
                                requestData.optString("offPgToggle"),
                                simplePayInfo,
                                true,
                                requestData.optString("idNo"),
                                sUserAndroidId
                        );
            } else {
                // Default card approval, used for any paymentType not matched above, including an
                // empty one.
                tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER
                        (
                                requestData.optString("tid"),
                                requestData.optString("transCode"),
                                requestData.optString("orgAmount"),
                                requestData.optString("orgApprovalNo"),
                                requestData.optString("orgTranDate"),
                                requestData.optString("installPeriod"),
                                talkMode,
                                maskedTrack,
                                requestData.optString("businessNumber"),
                                requestData.optString("tranSerial"),
                                requestData.optString("vatAmount"),
                                requestData.optString("serviceAmount"),
                                requestData.optString("taxFreeAmount"),
                                requestData.optString("seumGbun"),
                                requestData.optString("multiUse"),
                                sStoreUniqueNumber,
                                trackData,
                                requestData.optString("offPgToggle"),
                                simplePayInfo,
                                false,
                                "",
                                sUserAndroidId
                        );
            }

        }

        // The length is read from the builder after the message is made, so it always matches the
        // message just assigned to tSendData.
        tSendDataLen = encMSRManager.GetLengthOfMakeISpec();

        // The server is chosen by action: one for store download, one for key download, and a
        // shared one for every approval type.
        try {
            if (approvalAction.equals("storedown")) {
                tcpConnect("203.0.113.5", 1999);
                AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "5번 서버 접속 완료");
                LogcatManager.ShowLogcat(3, "5번 서버 접속 완료");
            } else if (approvalAction.equals("keydown")) {
                tcpConnect("203.0.113.197", 13336);
                AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "KEY다운로드 서버 접속 완료");
                LogcatManager.ShowLogcat(3, "KEY다운로드 서버 접속 완료");
            } else {
                AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "요청 금액[" + requestData.optString("totalAmount") + "]");
                AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "거래 타입[" + requestData.optString("paymentType") + "]");
                AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "거래 코드[" + requestData.optString("transCode") + "]");
                LogcatManager.ShowLogcat(3, "요청 금액[" + requestData.optString("totalAmount") + "]");
                LogcatManager.ShowLogcat(3, "거래 타입[" + requestData.optString("paymentType") + "]");
                LogcatManager.ShowLogcat(3, "거래 코드[" + requestData.optString("transCode") + "]");

                tcpConnect("203.0.113.197", 5317);
                AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "197 서버 접속 완료");
                LogcatManager.ShowLogcat(3, "197 서버 접속 완료");
            }

            // Waits 300 ms after connecting before the send is logged. This adds a fixed delay to
            // every request.
            Thread.sleep(300);
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "전문 전송  ");
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "APP -> VAN HEXString [" + tSendDataLen + "]");

            LogcatManager.ShowLogcat(3, "전문 전송  ");
            LogcatManager.ShowLogcat(3, "APP -> VAN HEXString [" + tSendDataLen + "]");

        } catch (Exception e) {
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "Approval Proc Error [" + e.toString() + "]");
            LogcatManager.ShowLogcat(3, "Approval Proc Error [" + e.toString() + "]");

            if (eventListener != null) {
                eventListener.OnError("통신오류");
            }
        }
    }

    /**
     * Rebuilds the previous message for a "99" cancel and sends it to the approval server. It must
     * run after ApprovalProcess, because it reads tSendData and tSendDataLen from that call.
     */
    private void approvalProcessByMangCancel() {
        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "단말기번호[" + requestData.optString("tid") + "]");
        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "사업자번호[" + requestData.optString("businessNumber") + "]");
        LogcatManager.ShowLogcat(3, "단말기번호[" + requestData.optString("tid") + "]");
        LogcatManager.ShowLogcat(3, "사업자번호[" + requestData.optString("businessNumber") + "]");

        try {
            // transCode is set to "99" before the rebuild, so the changed code stays in
            // requestData for everything that reads it afterwards. A failing put is ignored.
            requestData.put("transCode", "99"); // 거래코드
        } catch (Exception e) {
        }

        // The new message replaces tSendData, and the length is read again, so tSendData and
        // tSendDataLen stay paired.
        tSendData = encMSRManager.MAKE_ISPEC_USE_MANG_BYTEBUFFER(tSendData, tSendDataLen);
        tSendDataLen = encMSRManager.GetLengthOfMakeISpec();

        try {
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "요청 금액[" + requestData.optString("totalAmount") + "]");
            LogcatManager.ShowLogcat(3, "요청 금액[" + requestData.optString("totalAmount") + "]");

            // The cancel always goes to the same server and port as an ordinary approval.
            tcpConnect("203.0.113.197", 5317);
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "197 서버 접속 완료");
            LogcatManager.ShowLogcat(3, "197 서버 접속 완료");

            Thread.sleep(300);
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "전문 전송  ");
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "APP -> VAN HEXString [" + tSendDataLen + "]");

            LogcatManager.ShowLogcat(3, "전문 전송  ");
            LogcatManager.ShowLogcat(3, "APP -> VAN HEXString [" + tSendDataLen + "]");
        } catch (Exception e) {
            // Errors are handled as in ApprovalProcess: logged, then reported once to the listener
            // if one is set.
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "Approval Proc Error [" + e.toString() + "]");
            LogcatManager.ShowLogcat(3, "Approval Proc Error [" + e.toString() + "]");

            if (eventListener != null) {
                eventListener.OnError("통신오류");
            }
        }
    }

}
