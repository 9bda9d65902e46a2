package com.zallezo.appvpos.common;

import android.content.Context;

import com.zallezo.appvpos.device.usbreader.usbmodule.EncMSRManager;
import com.zallezo.appvpos.listener.ApprovalEventListener;
import org.json.JSONObject;

/**
 * Builds a request for the card reader flow and sends it over TCP to one of three hosts; the
 * action string picks both the payload builder and the host.
 */
public class ApprovalManager {

    private Context mContext;
    private StringBuilder storeDownDisplayInfo = new StringBuilder();
    private int storeDownCountrecv = 0;
    private EncMSRManager encMSRManager;
    private ApprovalEventListener eventListener;
    private JSONObject requestData = null;
    private String approvalAction = "";
    private byte[] tSendData;
    private int tSendDataLen = 0;

    /**
     * action "keydown" and "storedown" are matched exactly; any other value, including an empty
     * string, is treated as a payment request. requestData and encMSRManager must be set before
     * the call, or the first log line throws NullPointerException.
     */
    public void ApprovalProcessByZoaReader(String action, byte[] badge) {
        approvalAction = action;

        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "단말기번호[" + requestData.optString("tid") + "]");
        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "사업자번호[" + requestData.optString("businessNumber") + "]");

        LogcatManager.ShowLogcat(3, "단말기번호[" + requestData.optString("tid") + "]");
        LogcatManager.ShowLogcat(3, "사업자번호[" + requestData.optString("businessNumber") + "]");

        String mpmCode = "";
        String storeUniqueNumber = SharedPrefManager.getInstance(mContext).GetString("StoreInfo", "store_unique_number", "");
        String userAndroidId = SharedPrefManager.getInstance(mContext).GetString("StoreInfo", "user_androidid", "");

        if (action.equals("keydown")) {
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "키 다운로드 ApprovalProcess");
            LogcatManager.ShowLogcat(3, "키 다운로드 ApprovalProcess");

            tSendData = encMSRManager.MakeRequestOfKeyDownload_USE_BYTEBUFFER(requestData.optString("businessNumber"), requestData.optString("tid"), "CJ-IOO00-1907221", badge);
        } else if (action.equals("storedown")) {
            String store_business_number = SharedPrefManager.getInstance(mContext).GetString("StoreInfo", "store_business_number", "");

            // The saved store number is sent as mpmCode only when a saved business number exists
            // and matches the request; otherwise mpmCode stays empty.
            if (store_business_number.length() > 0 && requestData.optString("businessNumber").equals(store_business_number)) {
                mpmCode = storeUniqueNumber;
            }

            // Reset per store download so info and counts from an earlier download do not carry
            // into this one.
            storeDownDisplayInfo = null;
            storeDownDisplayInfo = new StringBuilder();
            storeDownCountrecv = 0;

            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "가맹점 다운로드 ApprovalProcess");
            LogcatManager.ShowLogcat(3, "가맹점 다운로드 ApprovalProcess");

            tSendData = encMSRManager.MakeRequestOfClientInfoByZoaReader("p", requestData.optString("businessNumber"), "    ", "    ", requestData.optString("tid"), "CJ-IOO00-1907221", mpmCode, badge);
        } else {
            String device_serial_number = SharedPrefManager.getInstance(mContext).GetString("ConfigInfo", "device_serial_number", "");
            String device_name = SharedPrefManager.getInstance(mContext).GetString("ConfigInfo", "device_name", "");

            // device_name is forced to exactly 16 characters: longer names are cut, shorter ones
            // are left-padded with '#'. For example "POS1" becomes "############POS1". Spaces
            // inside the name also turn into '#'.
            if (device_name.length() > 16) {
                device_name = device_name.substring(0, 16);
            }

            if (device_name.length() < 16) {
                String format = "%16." + 16 + "s";
                device_name = String.format(format, device_name).replace(' ', '#');
            }

            // Transaction codes 41 and 42 take the cash path, whose installment field is remapped
            // below. The mapped value is passed on; the untouched request value is used by every
            // other path.
            if (requestData.optString("transCode").equals("41") || requestData.optString("transCode").equals("42")) {

                String installPeriod = requestData.optString("installPeriod");

                // Mapping: "00" and "02" become "00" for code 41 and "10" for code 42; "01"
                // becomes "01" or "11"; "12", "22" and "32" become "10", "20" and "30" for either
                // code; anything else passes through unchanged.
                switch (installPeriod) {
                    case "00":
                        if (requestData.optString("transCode").equals("41")) {
                            installPeriod = "00";
                        } else {
                            installPeriod = "10";
                        }

                        break;
                    case "01":
                        if (requestData.optString("transCode").equals("41")) {
                            installPeriod = "01";
                        } else {
                            installPeriod = "11";
                        }

                        break;
                    case "02":
                        if (requestData.optString("transCode").equals("41")) {
                            installPeriod = "00";
                        } else {
                            installPeriod = "10";
                        }

                        break;
                    case "12":
                        installPeriod = "10";
                        break;
                    case "22":
                        installPeriod = "20";
                        break;
                    case "32":
                        installPeriod = "30";
                        break;
                    default:
                        installPeriod = requestData.optString("installPeriod");
                        break;
                }

                tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER_Cash_ZoaReader(requestData.optString("tid"), requestData.optString("transCode"), requestData.optString("orgAmount"), requestData.optString("orgApprovalNo"), requestData.optString("orgTranDate"), installPeriod, requestData.optString("businessNumber"), requestData.optString("tranSerial"), requestData.optString("vatAmount"), requestData.optString("serviceAmount"), requestData.optString("taxFreeAmount"), requestData.optString("seumGbun"), requestData.optString("inputData"), requestData.optString("multiUse"), storeUniqueNumber, device_serial_number, device_name, badge, requestData.optString("offPgToggle"));
            } else if ( requestData.optString("paymentType").equals("simplePay") ||
                        requestData.optString("paymentType").equals("zeroPay") ||
                        requestData.optString("paymentType").equals("kakaoPay") ||
                        requestData.optString("paymentType").equals("aliPay") ||
                        requestData.optString("paymentType").equals("weChatPay") ||
                        requestData.optString("paymentType").equals("tossPay")) {

                // Long.parseLong throws NumberFormatException when discountAmount is missing or
                // blank, since optString then gives "". This is outside the try block, so it
                // reaches the caller and OnError is not fired.
                tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER_SimplePay(requestData.optString("tid"), requestData.optString("transCode"), requestData.optString("orgAmount"), requestData.optString("orgApprovalNo"), requestData.optString("orgTranDate"), requestData.optString("installPeriod"), 0, null, requestData.optString("businessNumber"), requestData.optString("tranSerial"), requestData.optString("vatAmount"), requestData.optString("serviceAmount"), requestData.optString("taxFreeAmount"), requestData.optString("inputData"), requestData.optString("simplePayInfo"), Long.parseLong(requestData.optString("discountAmount")), requestData.optString("multiUse"), storeUniqueNumber, requestData.optString("offPgToggle"), requestData.optString("paymentType"), "");
            } else if (requestData.optString("paymentType").equals("harexPay")) {

                // harexPay moves simplePayInfo to the last argument and sends an empty string in
                // its usual place.
                tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER_SimplePay(requestData.optString("tid"), requestData.optString("transCode"), requestData.optString("orgAmount"), requestData.optString("orgApprovalNo"), requestData.optString("orgTranDate"), requestData.optString("installPeriod"), 0, null, requestData.optString("businessNumber"), requestData.optString("tranSerial"), requestData.optString("vatAmount"), requestData.optString("serviceAmount"), requestData.optString("taxFreeAmount"), requestData.optString("inputData"), "", Long.parseLong(requestData.optString("discountAmount")), requestData.optString("multiUse"), storeUniqueNumber, requestData.optString("offPgToggle"), requestData.optString("paymentType"), requestData.optString("simplePayInfo"));
            } else if (requestData.optString("paymentType").equals("MPM")) {

                // MPM passes inputData twice, once in the shared slot and once next to mpmCode.
                tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER_MPM(requestData.optString("tid"), requestData.optString("transCode"), requestData.optString("orgAmount"), requestData.optString("orgApprovalNo"), requestData.optString("orgTranDate"), requestData.optString("installPeriod"), 0, null, requestData.optString("businessNumber"), requestData.optString("tranSerial"), requestData.optString("vatAmount"), requestData.optString("serviceAmount"), requestData.optString("taxFreeAmount"), requestData.optString("inputData"), "", Long.parseLong(requestData.optString("discountAmount")), requestData.optString("multiUse"), storeUniqueNumber, requestData.optString("offPgToggle"), requestData.optString("paymentType"), requestData.optString("inputData"), requestData.optString("mpmCode"));
            } else {

                tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER_ZoaReader(requestData.optString("tid"), requestData.optString("transCode"), requestData.optString("orgAmount"), requestData.optString("orgApprovalNo"), requestData.optString("orgTranDate"), requestData.optString("installPeriod"), 0, null, requestData.optString("businessNumber"), requestData.optString("tranSerial"), requestData.optString("vatAmount"), requestData.optString("serviceAmount"), requestData.optString("taxFreeAmount"), requestData.optString("seumGbun"), requestData.optString("multiUse"), storeUniqueNumber, device_serial_number, device_name, badge, requestData.optString("offPgToggle"), userAndroidId);
            }
        }

        // Read after building, so the length matches whichever payload was just made in tSendData.
        tSendDataLen = encMSRManager.GetLengthOfMakeISpec();

        // Only connection and send steps are covered here. Any exception is logged and reported to
        // the listener as a communication error instead of being thrown.
        try {
            // The host and port follow the same action test as the payload builder above, so a new
            // action needs a branch in both places.
            if (action.equals("storedown")) {
                tcpConnect("203.0.113.5", 1999);       // 5번 서버
                AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "5번 서버 접속 완료");
                LogcatManager.ShowLogcat(3, "5번 서버 접속 완료");
            } else if (action.equals("keydown")) {
                tcpConnect("203.0.113.197", 13336);   // 키다운로드 서버
                AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "KEY다운로드 서버 접속 완료");
                LogcatManager.ShowLogcat(3, "KEY다운로드 서버 접속 완료");
            } else {
                AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "요청 금액[" + requestData.optString("totalAmount") + "]");
                LogcatManager.ShowLogcat(3, "요청 금액[" + requestData.optString("totalAmount") + "]");

                tcpConnect("203.0.113.197", 5317);    // 197번 서버
                AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "197 서버 접속 완료");
                LogcatManager.ShowLogcat(3, "197 서버 접속 완료");
            }

            // Waits 300 ms after connecting, before logging the send.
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
}
