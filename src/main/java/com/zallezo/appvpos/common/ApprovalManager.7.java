package com.zallezo.appvpos.common;

import android.content.Context;
import android.os.Message;

import com.zallezo.appvpos.device.usbreader.usbmodule.EncMSRManager;
import com.zallezo.appvpos.device.usbreader.usbmodule.FTDriverUtil;
import com.zallezo.appvpos.listener.ApprovalEventListener;
import java.nio.charset.Charset;
import org.json.JSONObject;

/**
 * 승인 관리를 처리하는 Class이다.
 */

public class ApprovalManager {

    private Context mContext;
    private ApprovalEventListener eventListener;

    private ServiceHandler mServiceHandler;
    // TCP Socket Client
    private TCPClient client;

    // 암호화를 구현해 놓은 라이브러리 모듈 변수
    private EncMSRManager encMSRManager;

    private JSONObject requestData = null;
    private String approvalAction = "";

    private byte[] tSendData;
    private int tSendDataLen = 0;
    private StringBuilder storeDownDisplayInfo = new StringBuilder();
    private int storeDownCountrecv = 0;

    /* C1Reader로 결재 프로세스를 실행한다 */
    public void ApprovalProcessByC1Reader(String action,byte[] REQ_NonSync_Buf,byte[] iData,int iData_len) {
        // The action picks the builder and the server. "keydown" and "storedown" are special, and
        // every other value is handled as an approval.
        approvalAction = action;

        // requestData has to be set before this is called. It starts as null, and this is its
        // first use.
        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "단말기번호[" + requestData.optString("tid") + "]");
        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "사업자번호[" + requestData.optString("businessNumber") + "]");
        LogcatManager.ShowLogcat(3, "단말기번호[" + requestData.optString("tid") + "]");
        LogcatManager.ShowLogcat(3, "사업자번호[" + requestData.optString("businessNumber") + "]");
        // An empty string is the fallback when a value is not stored, and the empty value is then
        // sent as it is.
        String unique_number = SharedPrefManager.getInstance(mContext).GetString("StoreInfo", "store_unique_number", "");
        String android_id = SharedPrefManager.getInstance(mContext).GetString("StoreInfo", "user_androidid", "");
        if (action.equals("keydown")) {
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "키 다운로드 ApprovalProcess");
            LogcatManager.ShowLogcat(3, "키 다운로드 ApprovalProcess");
            /** 리더기 시리얼 번호 하드코딩 */
            tSendData = encMSRManager.MakeRequestOfKeyDownload_USE_BYTEBUFFER(requestData.optString("businessNumber"), requestData.optString("tid"), "CJ-IOO00-1907221",REQ_NonSync_Buf);
        } else if (action.equals("storedown")) {
            //가맹점 정보 다운로드
            String store_business_number = SharedPrefManager.getInstance(mContext).GetString("StoreInfo", "store_business_number", "");
            String store_unique_no = "";
            // The stored unique number is sent only when a business number is stored and the
            // request's businessNumber matches it exactly. Otherwise the field goes out empty.
            if (store_business_number.length() > 0) {
                if (requestData.optString("businessNumber").equals(store_business_number)) {
                    store_unique_no = unique_number;
                }
            }
            // The display buffer and receive counter are reset for each store download, so data
            // from an earlier download does not carry over.
            storeDownDisplayInfo = null;
            storeDownDisplayInfo = new StringBuilder();

            storeDownCountrecv = 0;
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "가맹점 다운로드 ApprovalProcess");
            LogcatManager.ShowLogcat(3, "가맹점 다운로드 ApprovalProcess");
            tSendData = encMSRManager.MakeRequestOfClientInfoByC1Reader("p", requestData.optString("businessNumber"), "    ", "    ", requestData.optString("tid"), "CJ-IOO00-1907221", store_unique_no,REQ_NonSync_Buf);
        } else {
            /* 단말정보용 변수 */
            String serialNumber = SharedPrefManager.getInstance(mContext).GetString("ConfigInfo", "device_serial_number", "");
            String model = SharedPrefManager.getInstance(mContext).GetString("ConfigInfo", "device_name", "");
            String temp_model = "";
            // The model is cut to at most 12 characters and the version to at most 4, so the
            // combined value is at most 16. For example, a 15-character model with version "1.0.3"
            // gives the first 12 characters followed by "1.0.".
            if (model.length() > 12) {
                temp_model = model.substring(0, 12);
            } else {
                temp_model = model;
            }
            String ver = SharedPrefManager.getInstance(mContext).GetString("ConfigInfo", "device_version", "");
            String temp_ver = "";
            if (ver.length() > 4) {
                temp_ver = ver.substring(0, 4);
            } else {
                temp_ver = ver;
            }
            // Short or empty values are concatenated as they are, without padding.
            String ConstructModelVer = temp_model + temp_ver;

            // transCodes 41 and 42 always go to the cash builder, whatever paymentType says, so a
            // cash request never reaches the simple-pay, MPM or card builders below.
            if (requestData.optString("transCode").equals("41") || requestData.optString("transCode").equals("42")) {
                // 현금 거래용 구분 코드로 변환
                String installPeriod = requestData.optString("installPeriod");
                // transCode 41 keeps 00 and 01 as they are, and 42 turns them into 10 and 11. 02
                // is treated like 00. 12, 22 and 32 become 10, 20 and 30 whatever the transCode
                // is. Any other value is passed on unchanged.
                switch (installPeriod) {
                    case "00":
                        installPeriod = requestData.optString("transCode").equals("41") ? "00" : "10";
                        break;
                    case "01":
                        installPeriod = requestData.optString("transCode").equals("41") ? "01" : "11";
                        break;
                    case "02":
                        installPeriod = requestData.optString("transCode").equals("41") ? "00" : "10";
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
                }
                tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER_Cash_C1Reader(
                        requestData.optString("tid"),
                        requestData.optString("transCode"),
                        requestData.optString("orgAmount"),
                        requestData.optString("orgApprovalNo"),
                        requestData.optString("orgTranDate"),
                        installPeriod,
                        requestData.optString("businessNumber"),
                        requestData.optString("tranSerial"),
                        requestData.optString("vatAmount"),
                        requestData.optString("serviceAmount"),
                        requestData.optString("taxFreeAmount"),
                        requestData.optString("seumGbun"),
                        requestData.optString("inputData"),
                        requestData.optString("multiUse"),
                        unique_number,
                        serialNumber,
                        ConstructModelVer,
                        REQ_NonSync_Buf, requestData.optString("offPgToggle")
                );
            } else {
                // These six paymentTypes share one builder. They pass simplePayInfo in the
                // fifteenth argument and an empty last argument.
                if(requestData.optString("paymentType").equals("simplePay") || requestData.optString("paymentType").equals("zeroPay") || requestData.optString("paymentType").equals("kakaoPay") || requestData.optString("paymentType").equals("aliPay") || requestData.optString("paymentType").equals("weChatPay") || requestData.optString("paymentType").equals("tossPay")) {
                    tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER_SimplePay(
                            requestData.optString("tid"),
                            requestData.optString("transCode"),
                            requestData.optString("orgAmount"),
                            requestData.optString("orgApprovalNo"),
                            requestData.optString("orgTranDate"),
                            requestData.optString("installPeriod"),
                            iData_len,
                            iData,
                            requestData.optString("businessNumber"),
                            requestData.optString("tranSerial"),
                            requestData.optString("vatAmount"),
                            requestData.optString("serviceAmount"),
                            requestData.optString("taxFreeAmount"),
                            requestData.optString("inputData"),
                            requestData.optString("simplePayInfo"),
                            Long.parseLong(requestData.optString("discountAmount")),
                            requestData.optString("multiUse"),
                            unique_number,
                            requestData.optString("offPgToggle"),
                            requestData.optString("paymentType"),
                            ""
                    );
                } else if(requestData.optString("paymentType").equals("harexPay")) {
                    // harexPay uses the same builder but swaps the two: the fifteenth argument is
                    // empty and simplePayInfo goes last.
                    tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER_SimplePay(
                            requestData.optString("tid"),
                            requestData.optString("transCode"),
                            requestData.optString("orgAmount"),
                            requestData.optString("orgApprovalNo"),
                            requestData.optString("orgTranDate"),
                            requestData.optString("installPeriod"),
                            iData_len,
                            iData,
                            requestData.optString("businessNumber"),
                            requestData.optString("tranSerial"),
                            requestData.optString("vatAmount"),
                            requestData.optString("serviceAmount"),
                            requestData.optString("taxFreeAmount"),
                            requestData.optString("inputData"),
                            "",
                            Long.parseLong(requestData.optString("discountAmount")),
                            requestData.optString("multiUse"),
                            unique_number,
                            requestData.optString("offPgToggle"),
                            requestData.optString("paymentType"),
                            requestData.optString("simplePayInfo")
                    );
                } else if(requestData.optString("paymentType").equals("MPM")) {
                    // MPM passes inputData twice, once in its usual place and once before mpmCode.
                    tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER_MPM(
                            requestData.optString("tid"),
                            requestData.optString("transCode"),
                            requestData.optString("orgAmount"),
                            requestData.optString("orgApprovalNo"),
                            requestData.optString("orgTranDate"),
                            requestData.optString("installPeriod"),
                            iData_len,
                            iData,
                            requestData.optString("businessNumber"),
                            requestData.optString("tranSerial"),
                            requestData.optString("vatAmount"),
                            requestData.optString("serviceAmount"),
                            requestData.optString("taxFreeAmount"),
                            requestData.optString("inputData"),
                            "",
                            Long.parseLong(requestData.optString("discountAmount")),
                            requestData.optString("multiUse"),
                            unique_number,
                            requestData.optString("offPgToggle"),
                            requestData.optString("paymentType"),
                            requestData.optString("inputData"),
                            requestData.optString("mpmCode")
                    );
                } else {
                    // Any paymentType not listed above, including a missing one, is built as a
                    // reader card request that also carries the device serial, the model and
                    // version, and the android id.
                    tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER_C1Reader(
                            requestData.optString("tid"),
                            requestData.optString("transCode"),
                            requestData.optString("orgAmount"),
                            requestData.optString("orgApprovalNo"),
                            requestData.optString("orgTranDate"),
                            requestData.optString("installPeriod"),
                            iData_len,
                            iData,
                            requestData.optString("businessNumber"),
                            requestData.optString("tranSerial"),
                            requestData.optString("vatAmount"),
                            requestData.optString("serviceAmount"),
                            requestData.optString("taxFreeAmount"),
                            requestData.optString("seumGbun"),
                            requestData.optString("multiUse"),
                            unique_number,
                            serialNumber,
                            ConstructModelVer,
                            REQ_NonSync_Buf,
                            requestData.optString("offPgToggle"),
                            android_id
                    );
                }
            }
        }

        // This reads the length of the message the builder produced last. It has to come after the
        // Make call in every branch, or it would report a previous message's length.
        tSendDataLen = encMSRManager.GetLengthOfMakeISpec();

        try {
            // Each action connects to its own host and port. Key download here and in
            // ApprovalProcessByC1ReaderKeyDownload use the same endpoint.
            if (action.equals("storedown")) {
                String serverHost = "203.0.113.5";
                int serverPort = 1999;
                tcpConnect(serverHost, serverPort);      // TCP 연결
                AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "5번 서버 접속 완료");
                LogcatManager.ShowLogcat(3, "5번 서버 접속 완료");
            } else if (action.equals("keydown")) {
                String serverHost = "203.0.113.197";
                int serverPort = 13336;
                tcpConnect(serverHost, serverPort);      // TCP 연결
                AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "KEY다운로드 서버 접속 완료");
                LogcatManager.ShowLogcat(3, "KEY다운로드 서버 접속 완료");
            } else {
                // The total amount is logged only for approvals, not for key or store downloads.
                AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "요청 금액[" + requestData.optString("totalAmount") + "]");
                LogcatManager.ShowLogcat(3, "요청 금액[" + requestData.optString("totalAmount") + "]");
                String serverHost = "203.0.113.197";
                int serverPort = 5317;
                tcpConnect(serverHost, serverPort);      // TCP 연결
                AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "197 서버 접속 완료");
                LogcatManager.ShowLogcat(3, "197 서버 접속 완료");
            }
            // tcpConnect only starts the client thread and returns. This 300 ms pause gives the
            // new client time to run before the send is logged.
            Thread.sleep(300);

            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "전문 전송  ");
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "APP -> VAN HEXString [" + tSendDataLen + "]");
            LogcatManager.ShowLogcat(3, "전문 전송  ");
            LogcatManager.ShowLogcat(3, "APP -> VAN HEXString [" + tSendDataLen + "] [" + FTDriverUtil.byteArrayToHexString(tSendData) + "]");
            LogcatManager.ShowLogcat(3, "APP -> VAN String [" + tSendDataLen + "] [" + new String(tSendData, Charset.forName("euc-kr")) + "]");
        } catch (Exception e) {
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "Approval Proc Error [" + e.toString() + "]");
            LogcatManager.ShowLogcat(3, "Approval Proc Error [" + e.toString() + "]");
            if (eventListener != null) {
                eventListener.OnError("통신오류");
            }
        }
    }

    /* C1Reader로 키 다운로드 프로세스를 실행한다 */
    public void ApprovalProcessByC1ReaderKeyDownload(String action, byte[] iData, byte [] buffer) {

        approvalAction = action;

        // requestData must be set before key download too, or this line throws.
        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "단말기번호[" + requestData.optString("tid") + "]");
        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "사업자번호[" + requestData.optString("businessNumber") + "]");
        LogcatManager.ShowLogcat(3, "단말기번호[" + requestData.optString("tid") + "]");
        LogcatManager.ShowLogcat(3, "사업자번호[" + requestData.optString("businessNumber") + "]");

        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "키 다운로드 ApprovalProcess");
        LogcatManager.ShowLogcat(3, "키 다운로드 ApprovalProcess");

        /** 리더기 시리얼 번호 하드코딩 */
        tSendData = encMSRManager.MakeRequestOfKeyDownload_USE_BYTEBUFFER_C1Reader(requestData.optString("businessNumber"), requestData.optString("tid"), "CJ-IOO00-1907221",iData,buffer);

        // As above, this has to follow the key download builder so the length matches tSendData.
        tSendDataLen = encMSRManager.GetLengthOfMakeISpec();

        try {
            String serverHost = "203.0.113.197";
            int serverPort = 13336;
            tcpConnect(serverHost, serverPort);      // TCP 연결
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "KEY다운로드 서버 접속 완료");
            LogcatManager.ShowLogcat(3, "KEY다운로드 서버 접속 완료");


            // This is the same 300 ms pause after starting the client, as in the approval path.
            Thread.sleep(300);

            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "전문 전송  ");
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "APP -> VAN HEXString [" + tSendDataLen + "]");
            LogcatManager.ShowLogcat(3, "전문 전송  ");
            LogcatManager.ShowLogcat(3, "APP -> VAN HEXString [" + tSendDataLen + "] [" + FTDriverUtil.byteArrayToHexString(tSendData) + "]");
            LogcatManager.ShowLogcat(3, "APP -> VAN String [" + tSendDataLen + "] [" + new String(tSendData, Charset.forName("euc-kr")) + "]");
        } catch (Exception e) {
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "Approval Proc Error [" + e.toString() + "]");
            LogcatManager.ShowLogcat(3, "Approval Proc Error [" + e.toString() + "]");
            if (eventListener != null) {
                eventListener.OnError("통신오류");
            }
        }

    }


    /**
     * The timeout is in milliseconds. aliPay and weChatPay get 35000, and every other paymentType,
     * including an empty one, gets 30000.
     */
    private int getTimeOut(){
        int timeout = 30000;  //30초
        //alipay,wechat은 5초 추가
        if(requestData.optString("paymentType").equals("aliPay") || requestData.optString("paymentType").equals("weChatPay")){
            timeout = timeout + 5000;
        }

        return timeout;
    }

    /* TCP 연결한다 */
    private void tcpConnect(String serverIp, int serverPort) {
        // Each call builds a fresh TCPClient using the current request's timeout. A start failure
        // is reported through OnError and is not rethrown, so the caller's try block carries on.
        if (null == client) {
            try {
                client = new TCPClient(serverIp, serverPort,getTimeOut());
                client.start();
            }
            catch(RuntimeException e) {
                AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "4에러 발생" + e);
                LogcatManager.ShowLogcat(3, "4에러 발생" + e);
                if (eventListener != null) {
                    eventListener.OnError("서버 접속 실패");
                }
            }
        } else {
            // An existing client is quit before it is replaced, so only one client field is live
            // at a time. The "이미 접속 중" log below is written even though a new connection was just
            // started.
            client.quit();
            try {
                client = new TCPClient(serverIp, serverPort,getTimeOut());
                client.start();
            } catch(RuntimeException e) {
                AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "4에러 발생" + e);
                LogcatManager.ShowLogcat(3, "4에러 발생" + e);
                if (eventListener != null) {
                    eventListener.OnError("서버 접속 실패");
                }
            }
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "이미 접속 중 IP[" + serverIp + "] , PORT[" + serverPort + "]");
            LogcatManager.ShowLogcat(3, "이미 접속 중 IP[" + serverIp + "] , PORT[" + serverPort + "]");
        }
    }

    /**
     * Closing is handed to mServiceHandler as message what = 1 rather than done here. When no
     * client exists, nothing is posted.
     */
    private void tcpClose() {
        if (null != client) {
            Message message = mServiceHandler.obtainMessage();
            message.what = 1;
            mServiceHandler.sendMessage(message);
        }
    }

}
