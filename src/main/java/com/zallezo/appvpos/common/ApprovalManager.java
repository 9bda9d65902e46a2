package com.zallezo.appvpos.common;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.zallezo.appvpos.device.usbreader.usbmodule.EncMSRManager;
import com.zallezo.appvpos.device.usbreader.usbmodule.FTDriverUtil;
import com.zallezo.appvpos.listener.ApprovalEventListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import org.json.JSONObject;

public class ApprovalManager {

    public static final int MSG_CLIENT_STOP = 1;
    public static final int MSG_ERROR = -1;
    public static final int MSG_SERVER_STOP = -2;
    public static final int MSG_STOP = 2;
    public static final int MSG_CONNECT = 0;
    public static final int MSG_SR_COMMAND_RECV = 4;
    public static final int MSG_RECV = 5;
    public static final int MSG_REQUEST_KEYDOWN = 6;
    public static final int MSG_NETWORK_WRITE = 7;
    public static final int MSG_SERVER_TIMEOUT = 8;
    public static final int MSG_START = 3;
    public static final int TEST_MSG = 9;
    public static final int MSG_WATING_COUNT = 11;
    public static final int MSG_WATING_COUNT_DONE = 12;
    public static final int MSG_OUTSIDE_CANCEL = 13;
    public static final int MSG_SEND_AC_DONE = 14;
    public static final int MSG_RECV_ERROR = 15;

    public static final int MSG_STATE_OK = 1;
    public static final int MSG_STATE_NG = 2;
    public static final int MSG_ERROR_SOCKET_CREATE = 10;

    private ApprovalEventListener eventListener;

    private Context mContext;

    private HandlerThread thread;
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;

    private Handler mMainHandler;
    private JSONObject requestData = null;
    private EncMSRManager encMSRManager;
    private String approvalAction = "";

    private byte[] tSendData;
    private byte[] maskedCardNo;
    private int tSendDataLen = 0;

    private StringBuilder storeDownDisplayInfo = new StringBuilder();
    private int storeDownCountrecv = 0;

    private int countOFMangCancel = 1;
    private int  MAX_COUNT_CANCEL;

    /**
     * Builds the outbound payment request and owns the background HandlerThread plus a main-thread
     * Handler that turns message codes into listener errors. The thread is started here and is not
     * stopped anywhere in this class.
     */
    public ApprovalManager(Context context, JSONObject requestData, EncMSRManager encMSRManager) {
        mContext = context;
        this.requestData = requestData;
        this.encMSRManager = encMSRManager;

        approvalAction = "";
        thread = new HandlerThread("HandlerThread");
        thread.start();
        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "Handler Thread start");
        LogcatManager.ShowLogcat(3, "Handler Thread start");
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        // The no-argument Handler binds to the looper of the constructing thread, so the
        // constructor must run on a thread that has a Looper, normally the main thread.
        mMainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only MSG_ERROR, MSG_ERROR_SOCKET_CREATE and MSG_RECV_ERROR report errors
                // explicitly. Any code not listed in the switch also falls into the default branch
                // and reports a communication error, so a new message code must be added here or
                // it will surface as an error.
                switch (msg.what) {
                    case MSG_CLIENT_STOP:
                    case MSG_SERVER_STOP:
                    case MSG_START:
                        break;
                    case MSG_ERROR: {
                        if (eventListener != null) {
                            eventListener.OnError("전문 요청 실패");
                        }
                    }
                    break;
                    case MSG_ERROR_SOCKET_CREATE: {
                        //소켓생성 실패
                        if (eventListener != null) {
                            eventListener.OnError("VAN 접속 실패");
                        }
                    }
                    break;
                    case MSG_RECV:
                        break;
                    // These progress codes are accepted and ignored on purpose, so they never
                    // reach the default error branch.
                    case MSG_WATING_COUNT:
                    case MSG_WATING_COUNT_DONE:
                    case MSG_OUTSIDE_CANCEL:
                    case MSG_SEND_AC_DONE:
                    {

                    }
                    break;
                    case MSG_RECV_ERROR:
                    {
                        if (eventListener != null) {
                            eventListener.OnError("통신 에러 발생");
                        }
                    }
                    break;
                    default:{
                        if (eventListener != null) {
                            eventListener.OnError("통신 에러 발생");
                        }
                    }
                }
                super.handleMessage(msg);
            }
        };

        // Throws NumberFormatException if the stored "socketMaxCountCancel" value is not an
        // integer; "1" applies only when the key is absent.
        MAX_COUNT_CANCEL=Integer.parseInt(SharedPrefManager.getInstance(mContext).GetString("ConfigInfo", "socketMaxCountCancel", "1"));

    }

    public void SetApprovalEventListener(ApprovalEventListener listener) {
        eventListener = listener;
    }

    /**
     * Wipes the request buffer and closes the stream fields. Close failures are swallowed so each
     * later close still runs. The fields are not set to null, so calling this again only repeats
     * the close calls.
     */
    public void InitMemory() {
        if (tSendData != null) {
            FTDriverUtil.Dmemset(tSendData);
        }
        if (networkReader != null) {
            try {
                networkReader.close();
            } catch (Exception e) {
            }
        }
        if (networkWriter != null) {
            try {
                networkWriter.close();
            } catch (Exception e) {
            }
        }
        if(inputStream != null){
            try{
                inputStream.close();
            }catch (Exception e){

            }
        }
    }

    /*마스킹 카드번호*/
    public void SetMaskedCardNum(byte[] cardNum) {
        maskedCardNo = cardNum;
    }

    /**
     * The name selects the request type: "keydown" builds a key download request, "storedown"
     * builds a store download request, and anything else builds a payment request chosen from
     * transCode and paymentType. The choice also decides which server host and port are used.
     */
    public void ApprovalProcess(String name, byte[] encCardnum) {
        approvalAction = name;

        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "단말기번호[" + requestData.optString("tid") + "]");
        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "사업자번호[" + requestData.optString("businessNumber") + "]");
        LogcatManager.ShowLogcat(3, "단말기번호[" + requestData.optString("tid") + "]");
        LogcatManager.ShowLogcat(3, "사업자번호[" + requestData.optString("businessNumber") + "]");

        String storeUniqueNumber = SharedPrefManager.getInstance(mContext).GetString("StoreInfo", "store_unique_number", "");
        String androidid = SharedPrefManager.getInstance(mContext).GetString("StoreInfo", "user_androidid", "");

        if (approvalAction.equals("keydown")) {
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "키 다운로드 ApprovalProcess");
            LogcatManager.ShowLogcat(3, "키 다운로드 ApprovalProcess");
            tSendData = encMSRManager.MakeRequestOfKeyDownload_USE_BYTEBUFFER(requestData.optString("businessNumber"), requestData.optString("tid"), "SOFTWARE-ID-0000", encCardnum);
        } else if (approvalAction.equals("storedown")) {
            String storeBusinessNumber = SharedPrefManager.getInstance(mContext).GetString("StoreInfo", "store_business_number", "");
            String unique_number = "";
            // The saved unique number is sent only when a store business number is stored and it
            // matches the request's business number. Otherwise the field is sent empty.
            if (storeBusinessNumber.length() > 0) {
                if (requestData.optString("businessNumber").equals(storeBusinessNumber)) {
                    unique_number = storeUniqueNumber;
                }
            }
            // Clears the display text and receive counter from any earlier store download, so data
            // from one run does not mix into the next.
            storeDownDisplayInfo = null;
            storeDownDisplayInfo = new StringBuilder();
            storeDownCountrecv = 0;
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "가맹점 다운로드 ApprovalProcess");
            LogcatManager.ShowLogcat(3, "가맹점 다운로드 ApprovalProcess");

            tSendData = encMSRManager.MakeRequestOfClientInfo("p", requestData.optString("businessNumber"), "    ", "    ",
                    requestData.optString("tid"), "SOFTWARE-ID-0000", unique_number, encCardnum);
        } else {
            // transCode 41 and 42 take the cash path, and the install period is rewritten first.
            // 00 and 02 become 00 for 41 and 10 for 42, 01 becomes 01 or 11 the same way, and 12,
            // 22 and 32 become 10, 20 and 30 whichever code applies. Any other value passes
            // through unchanged; for example, "03" with code 42 is sent as "03".
            if (requestData.optString("transCode").equals("41")
                    || requestData.optString("transCode").equals("42")) {
                String installPeriodTemp = "";
                switch (requestData.optString("installPeriod")) {
                    case "00": {
                        if (requestData.optString("transCode").equals("41")) {
                            installPeriodTemp = "00";
                        } else {
                            installPeriodTemp = "10";
                        }
                    }
                    break;
                    case "01": {
                        if (requestData.optString("transCode").equals("41")) {
                            installPeriodTemp = "01";
                        } else {
                            installPeriodTemp = "11";
                        }
                    }
                    break;
                    case "02": {
                        if (requestData.optString("transCode").equals("41")) {
                            installPeriodTemp = "00";
                        } else {
                            installPeriodTemp = "10";
                        }
                    }
                    break;
                    case "12": {
                        installPeriodTemp = "10";
                    }
                    break;
                    case "22": {
                        installPeriodTemp = "20";
                    }
                    break;
                    case "32": {
                        installPeriodTemp = "30";
                    }
                    break;
                    default:
                        installPeriodTemp = requestData.optString("installPeriod");
                        break;
                }
                tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER_Cash(requestData.optString("tid"), requestData.optString("transCode"), requestData.optString("orgAmount"),
                        requestData.optString("orgApprovalNo"), requestData.optString("orgTranDate"), installPeriodTemp, requestData.optString("businessNumber"), requestData.optString("tranSerial"),
                        requestData.optString("vatAmount"), requestData.optString("serviceAmount"), requestData.optString("taxFreeAmount"), requestData.optString("seumGbun"),
                        requestData.optString("inputData"), requestData.optString("multiUse"), storeUniqueNumber, encCardnum, requestData.optString("offPgToggle"));
            } else {
                // Every simple-pay brand listed here shares one builder with simplePayInfo in its
                // normal slot. harexPay sends the same info in the last argument and leaves the
                // normal slot empty.
                if (requestData.optString("paymentType").equals("simplePay") || requestData.optString("paymentType").equals("zeroPay") || requestData.optString("paymentType").equals("kakaoPay")
                        || requestData.optString("paymentType").equals("aliPay") || requestData.optString("paymentType").equals("weChatPay") || requestData.optString("paymentType").equals("tossPay")) {
                    tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER_SimplePay(requestData.optString("tid"), requestData.optString("transCode"), requestData.optString("orgAmount"),
                            requestData.optString("orgApprovalNo"), requestData.optString("orgTranDate"), requestData.optString("installPeriod"), 0, null, requestData.optString("businessNumber"),
                            requestData.optString("tranSerial"), requestData.optString("vatAmount"), requestData.optString("serviceAmount"), requestData.optString("taxFreeAmount"),
                            requestData.optString("inputData"), requestData.optString("simplePayInfo"), Long.parseLong(requestData.optString("discountAmount")), requestData.optString("multiUse"), storeUniqueNumber,
                            requestData.optString("offPgToggle"), requestData.optString("paymentType"), "");
                } else if (requestData.optString("paymentType").equals("harexPay")) {
                    tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER_SimplePay(requestData.optString("tid"), requestData.optString("transCode"), requestData.optString("orgAmount"),
                            requestData.optString("orgApprovalNo"), requestData.optString("orgTranDate"), requestData.optString("installPeriod"), 0, null, requestData.optString("businessNumber"),
                            requestData.optString("tranSerial"), requestData.optString("vatAmount"), requestData.optString("serviceAmount"), requestData.optString("taxFreeAmount"),
                            requestData.optString("inputData"), "", Long.parseLong(requestData.optString("discountAmount")), requestData.optString("multiUse"), storeUniqueNumber,
                            requestData.optString("offPgToggle"), requestData.optString("paymentType"), requestData.optString("simplePayInfo"));
                } else if (requestData.optString("paymentType").equals("MPM")) {
                    // MPM passes inputData twice: once as the normal input and once as a separate
                    // argument next to mpmCode.
                    tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER_MPM(requestData.optString("tid"), requestData.optString("transCode"), requestData.optString("orgAmount"),
                            requestData.optString("orgApprovalNo"), requestData.optString("orgTranDate"), requestData.optString("installPeriod"), 0, null, requestData.optString("businessNumber"),
                            requestData.optString("tranSerial"), requestData.optString("vatAmount"), requestData.optString("serviceAmount"), requestData.optString("taxFreeAmount"),
                            requestData.optString("inputData"), "", Long.parseLong(requestData.optString("discountAmount")), requestData.optString("multiUse"), storeUniqueNumber,
                            requestData.optString("offPgToggle"), requestData.optString("paymentType"), requestData.optString("inputData"), requestData.optString("mpmCode"));
                } else if(requestData.optString("paymentType").equals("donationCreditCard")){
                    // A donation differs from the plain card request only in the flag set to true
                    // and the idNo that is passed along.
                    tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER(requestData.optString("tid"), requestData.optString("transCode"), requestData.optString("orgAmount"),
                            requestData.optString("orgApprovalNo"), requestData.optString("orgTranDate"),
                            requestData.optString("installPeriod"), 0, null,
                            requestData.optString("businessNumber"), requestData.optString("tranSerial"), requestData.optString("vatAmount"),
                            requestData.optString("serviceAmount"), requestData.optString("taxFreeAmount"), requestData.optString("seumGbun"),
                            requestData.optString("multiUse"), storeUniqueNumber, encCardnum, requestData.optString("offPgToggle"), "",true,requestData.optString("idNo"),androidid);
                } else {
                    tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER(requestData.optString("tid"), requestData.optString("transCode"), requestData.optString("orgAmount"),
                            requestData.optString("orgApprovalNo"), requestData.optString("orgTranDate"),
                            requestData.optString("installPeriod"), 0, null,
                            requestData.optString("businessNumber"), requestData.optString("tranSerial"), requestData.optString("vatAmount"),
                            requestData.optString("serviceAmount"), requestData.optString("taxFreeAmount"), requestData.optString("seumGbun"),
                            requestData.optString("multiUse"), storeUniqueNumber, encCardnum, requestData.optString("offPgToggle"), "",false,"",androidid);
                }
            }
        }
        // The length is read from the builder after the call, so it always describes the request
        // that was just built, whichever branch built it.
        tSendDataLen = encMSRManager.GetLengthOfMakeISpec();

        try {
            // Each request type has a fixed host and port. Store download, key download and
            // payment each use a different endpoint, so a new request type needs its own branch
            // here.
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
            // Waits briefly after connecting before the request is logged.
            Thread.sleep(300);
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "전문 전송  ");

            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "APP -> VAN HEXString [" + tSendDataLen + "]");
            LogcatManager.ShowLogcat(3, "전문 전송  ");
            // The hex dump and the text dump, which is decoded as EUC-KR, contain the whole
            // outgoing request including encCardnum, and they go to logcat.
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

    private Socket socket;

    private BufferedOutputStream networkWriter;
    private BufferedInputStream networkReader;
    private TCPClient client;
    public InputStream inputStream;
}
