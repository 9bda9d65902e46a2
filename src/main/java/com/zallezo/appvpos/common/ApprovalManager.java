package com.zallezo.appvpos.common;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.zallezo.appvpos.device.usbreader.usbmodule.EncMSRManager;
import com.zallezo.appvpos.device.usbreader.usbmodule.FTDriverUtil;
import com.zallezo.appvpos.listener.ApprovalEventListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.Arrays;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 승인 관리를 처리하는 Class이다.
 */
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
            // Each request type has its own default host and port (tcpConnect reads the ones set in
            // ConfigInfo). Store download, key download and payment each use a different endpoint, so a new request type needs its own branch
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
            // Only the length of the outgoing request goes to logcat.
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
	 * Builds the request bytes for key download, store download and card or cash payment approvals,
	 * then opens the connection and logs the outgoing data.
	 */
	public void ApprovalProcess(String action, byte[] sendMessage, byte[] sendTime, int tSOCTimeout)
	{
		approvalAction = action;
		// requestData must be set before this call; it starts as null, and the first optString
		// here would throw a NullPointerException.
		AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "단말기번호[" + requestData.optString("tid") + "]");
		AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "사업자번호[" + requestData.optString("businessNumber") + "]");
		LogcatManager.ShowLogcat(3, "단말기번호[" + requestData.optString("tid") + "]");
		LogcatManager.ShowLogcat(3, "사업자번호[" + requestData.optString("businessNumber") + "]");

		//현재 가맹점 정보
		String currentStoreInfo =  SharedPrefManager.getInstance(mContext).GetString("StoreInfo", "store_unique_number", "");
		String current_android_mac =  SharedPrefManager.getInstance(mContext).GetString("StoreInfo", "user_androidid", "");


		if(approvalAction.equals("keydown")) //키다운로드
		{
			AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "키 다운로드 ApprovalProcess");
			LogcatManager.ShowLogcat(3, "키 다운로드 ApprovalProcess");
			tSendData = encMSRManager.MakeRequestOfKeyDownload_USE_BYTEBUFFER(requestData.optString("businessNumber"),
					requestData.optString("tid"), "CJ-IOO00-1907221", sendMessage);
		}
		else if(approvalAction.equals("storedown")) //가맹점다운로드
		{
			//등록된 사업자번호와 다운로드하려는 사업자번호가 일치하면 가맹점 고유번호를 넣어주고,
			//일치하지 않으면 넣지 않는다.
			String enteredBusinessNumber = SharedPrefManager.getInstance(mContext).GetString("StoreInfo", "store_business_number", "");
			String enteredStoreNumber = "";
			// The stored store number is sent only when a business number is registered and it
			// equals the one being downloaded; an empty registration never matches, so an empty
			// store number is sent.
			if(enteredBusinessNumber.length() > 0 && requestData.optString("businessNumber").equals(enteredBusinessNumber)) {
				enteredStoreNumber = currentStoreInfo;
			}

			// Store-download display text and receive count are reset before each store download
			// so results from an earlier download do not carry over.
			storeDownDisplayInfo = null;
			storeDownDisplayInfo = new StringBuilder();
			storeDownCountrecv = 0;

			AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "가맹점 다운로드 ApprovalProcess");
			LogcatManager.ShowLogcat(3, "가맹점 다운로드 ApprovalProcess");
			tSendData = encMSRManager.MakeRequestOfClientInfo("p",
					requestData.optString("businessNumber"), "    ", "    ", requestData.optString("tid"),
					"CJ-IOO00-1907221", enteredStoreNumber, sendMessage);
		}
		else if(requestData.optString("transCode").equals("41") || requestData.optString("transCode").equals("42")) // 캐시
		{
			// The installment field is recoded for cash: under 41 the codes "00" and "02" send
			// "00" and "01" sends "01"; under 42 the same codes send "10", "11" and "10". For
			// example, transCode 42 with installPeriod "01" sends "11".
			String installment = "00";
			switch (requestData.optString("installPeriod"))
			{
				case "00":
					if(requestData.optString("transCode").equals("41"))
					{
						installment = "00";
					}
					else
					{
						installment = "10";
					}
					break;

				case "01":
					if(requestData.optString("transCode").equals("41"))
					{
						installment = "01";
					}
					else
					{
						installment = "11";
					}
					break;

				case "02":
					if(requestData.optString("transCode").equals("41"))
					{
						installment = "00";
					}
					else
					{
						installment = "10";
					}
					break;

				// Codes 12, 22 and 32 map to 10, 20 and 30 regardless of transCode; any other
				// value is passed through unchanged.
				case "12":
					installment = "10";
					break;

				case "22":
					installment = "20";
					break;

				case "32":
					installment = "30";
					break;

				default:
					installment = requestData.optString("installPeriod");
					break;
			}

			tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER_Cash(requestData.optString("tid"), requestData.optString("transCode"),
					requestData.optString("orgAmount"), requestData.optString("orgApprovalNo"),
					requestData.optString("orgTranDate"), installment, requestData.optString("businessNumber"),
					requestData.optString("tranSerial"), requestData.optString("vatAmount"), requestData.optString("serviceAmount"),
					requestData.optString("taxFreeAmount"), requestData.optString("seumGbun"), requestData.optString("inputData"),
					requestData.optString("multiUse"), currentStoreInfo,  sendMessage, requestData.optString("offPgToggle"));
		}
		else if(requestData.optString("paymentType").equals("simplePay") || requestData.optString("paymentType").equals("zeroPay") ||
				requestData.optString("paymentType").equals("kakaoPay") || requestData.optString("paymentType").equals("aliPay") ||
				requestData.optString("paymentType").equals("weChatPay") || requestData.optString("paymentType").equals("tossPay")) //간편결제
		{
               tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER_SimplePay(requestData.optString("tid"), requestData.optString("transCode"), requestData.optString("orgAmount"),
                       requestData.optString("orgApprovalNo"), requestData.optString("orgTranDate"), requestData.optString("installPeriod"), tSOCTimeout, sendTime,
                       requestData.optString("businessNumber"), requestData.optString("tranSerial"), requestData.optString("vatAmount"), requestData.optString("serviceAmount"),
                       requestData.optString("taxFreeAmount"), requestData.optString("inputData"), requestData.optString("simplePayInfo"),
                       Long.parseLong(requestData.optString("discountAmount")), requestData.optString("multiUse"), currentStoreInfo,  requestData.optString("offPgToggle"),
                       requestData.optString("paymentType"), "");
		}
		else if(requestData.optString("paymentType").equals("harexPay")) //하렉스 간편결제
		{
			tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER_SimplePay(requestData.optString("tid"), requestData.optString("transCode"), requestData.optString("orgAmount"),
					requestData.optString("orgApprovalNo"), requestData.optString("orgTranDate"), requestData.optString("installPeriod"), tSOCTimeout, sendTime,
					requestData.optString("businessNumber"), requestData.optString("tranSerial"), requestData.optString("vatAmount"), requestData.optString("serviceAmount"),
					requestData.optString("taxFreeAmount"), requestData.optString("inputData"), "",
					Long.parseLong(requestData.optString("discountAmount")), requestData.optString("multiUse"), currentStoreInfo,  requestData.optString("offPgToggle"),
					requestData.optString("paymentType"), requestData.optString("simplePayInfo"));
		}
		else if(requestData.optString("paymentType").equals("MPM"))
		{
			tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER_MPM(requestData.optString("tid"), requestData.optString("transCode"), requestData.optString("orgAmount"),
					requestData.optString("orgApprovalNo"), requestData.optString("orgTranDate"), requestData.optString("installPeriod"), tSOCTimeout, sendTime,
					requestData.optString("businessNumber"), requestData.optString("tranSerial"), requestData.optString("vatAmount"), requestData.optString("serviceAmount"),
					requestData.optString("taxFreeAmount"), requestData.optString("inputData"), "",
					Long.parseLong(requestData.optString("discountAmount")), requestData.optString("multiUse"), currentStoreInfo,  requestData.optString("offPgToggle"),
					requestData.optString("paymentType"), requestData.optString("inputData"), requestData.optString("mpmCode"));
		}
		else if(requestData.optString("paymentType").equals("donationCreditCard")) //기부카드
		{
			tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER(requestData.optString("tid"), requestData.optString("transCode"), requestData.optString("orgAmount"),
					requestData.optString("orgApprovalNo"), requestData.optString("orgTranDate"), requestData.optString("installPeriod"), tSOCTimeout, sendTime,
					requestData.optString("businessNumber"), requestData.optString("tranSerial"), requestData.optString("vatAmount"), requestData.optString("serviceAmount"),
					requestData.optString("taxFreeAmount"), requestData.optString("seumGbun"),
					requestData.optString("multiUse"), currentStoreInfo, sendMessage, requestData.optString("offPgToggle"), "",true, requestData.optString("idNo"), current_android_mac);
		}
		else // 카드
		{
			tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER(requestData.optString("tid"), requestData.optString("transCode"), requestData.optString("orgAmount"),
					requestData.optString("orgApprovalNo"), requestData.optString("orgTranDate"), requestData.optString("installPeriod"), tSOCTimeout, sendTime,
					requestData.optString("businessNumber"), requestData.optString("tranSerial"), requestData.optString("vatAmount"), requestData.optString("serviceAmount"),
					requestData.optString("taxFreeAmount"), requestData.optString("seumGbun"),
					requestData.optString("multiUse"), currentStoreInfo, sendMessage, requestData.optString("offPgToggle"), "", false, "", current_android_mac);
		}

		// The length is read back from encMSRManager after the build, so it reflects whichever
		// builder ran in the branches above; read it before any other call that builds a request.
		tSendDataLen = encMSRManager.GetLengthOfMakeISpec();

		try
		{
			if (approvalAction.equals("storedown")) {
				tcpConnect("203.0.113.5", 1999); //5번서버

				AppLogManager.LogWrite(mContext, getClass().getSimpleName(),"5번 서버 접속 완료");
				LogcatManager.ShowLogcat(3,"5번 서버 접속 완료");

			} else if (approvalAction.equals("keydown")) {

				tcpConnect("203.0.113.197", 13336);

				AppLogManager.LogWrite(mContext, getClass().getSimpleName(),"KEY다운로드 서버 접속 완료");
				LogcatManager.ShowLogcat(3,"KEY다운로드 서버 접속 완료");
			} else {

				AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "요청 금액[" + requestData.optString("totalAmount") + "]");
				AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "거래 타입[" + requestData.optString("paymentType") + "]");
				AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "거래 코드[" + requestData.optString("transCode") + "]");
				LogcatManager.ShowLogcat(3, "요청 금액[" + requestData.optString("totalAmount") + "]");
				LogcatManager.ShowLogcat(3, "거래 타입[" + requestData.optString("paymentType") + "]");
				LogcatManager.ShowLogcat(3, "거래 코드[" + requestData.optString("transCode") + "]");

				tcpConnect("203.0.113.197", 5317); //197번 서버
				AppLogManager.LogWrite(mContext, getClass().getSimpleName(),"197 서버 접속 완료");
				LogcatManager.ShowLogcat(3,"197 서버 접속 완료");
			}

			// A fixed 300 ms pause follows the connect and comes before the send-length log.
			Thread.sleep(300);

			AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "전문 전송  ");
			AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "APP -> VAN HEXString ["+ tSendDataLen + "]");
			LogcatManager.ShowLogcat(3, "전문 전송  " );
			LogcatManager.ShowLogcat(3, "APP -> VAN HEXString ["+ tSendDataLen + "]");

		} catch (Exception e) {
			AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "Approval Proc Error ["+e.toString()+"]");
			LogcatManager.ShowLogcat(3,"Approval Proc Error ["+e.toString()+"]");

			if(null != eventListener)
				eventListener.OnError("통신오류");
		}
	}

    /*
     * Builds the request message for key download, store download or a payment approval, then opens
     * the server connection for it. The built message and its length stay in tSendData and
     * tSendDataLen, so a later rebuild can reuse them.
     */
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

    /*
     * Builds a request for the card reader flow and sends it over TCP to one of three hosts; the
     * action string picks both the payload builder and the host.
     */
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

    /*
     * Builds the request message for the chosen action, opens a TCP connection to the matching server
     * and reports connection failures through the listener. requestData, encMSRManager and mContext
     * must be set before either entry method runs; the code dereferences them without checks.
     */
    /**
     * p_Action selects the branch: "keydown", "storedown", or anything else for payment, cancel
     * and query. krn and kek are passed through to the message builders unchanged. icGubun is used
     * only by the card and simple pay builders.
     */
    public void ApprovalProcessByZoaReader(String p_Action, byte[] krn, byte[] kek, int icGubun){
        approvalAction = p_Action;

        AppLogManager.LogWrite(mContext,this.getClass().getSimpleName(),"단말기번호["+requestData.optString("tid")+"]");
        AppLogManager.LogWrite(mContext,this.getClass().getSimpleName(),"사업자번호["+requestData.optString("businessNumber")+"]");
        LogcatManager.ShowLogcat(3, "단말기번호["+requestData.optString("tid")+"]");
        LogcatManager.ShowLogcat(3, "사업자번호["+requestData.optString("businessNumber")+"]");

        String uniqueNumber="";
        uniqueNumber = SharedPrefManager.getInstance(mContext).GetString("StoreInfo", "store_unique_number", "");
        String androidId="";
        androidId = SharedPrefManager.getInstance(mContext).GetString("StoreInfo", "user_androidid", "");

        if(p_Action.equals("keydown")){                             // 키 다운로드
            AppLogManager.LogWrite(mContext,this.getClass().getSimpleName(),"키 다운로드 ApprovalProcess");
            LogcatManager.ShowLogcat(3, "키 다운로드 ApprovalProcess");
            tSendData = encMSRManager.MakeRequestOfKeyDownload_USE_BYTEBUFFER(requestData.optString("businessNumber"),requestData.optString("tid"),"XX-XXXXX-XXXXXXX", krn);
        }else if (p_Action.equals("storedown")){                    // 가맹점 다운로드

            String storeBusinessNumber = SharedPrefManager.getInstance(mContext).GetString("StoreInfo", "store_business_number", "");
            // The saved unique number is sent only when a store business number is stored and
            // matches the request. With no stored number, or a different business, an empty unique
            // number goes out instead.
            if(storeBusinessNumber.length()<=0||!requestData.optString("businessNumber").equals(storeBusinessNumber))
            {
                uniqueNumber = "";
            }

            // Display text and the receive counter start fresh on every store download, so nothing
            // carries over from an earlier run.
            storeDownDisplayInfo = null;
            storeDownDisplayInfo = new StringBuilder();

            storeDownCountrecv = 0;                                     //TCP recv message count = 0으로 초기화
            AppLogManager.LogWrite(mContext,this.getClass().getSimpleName(),"가맹점 다운로드 ApprovalProcess");
            LogcatManager.ShowLogcat(3, "가맹점 다운로드 ApprovalProcess");
            tSendData = encMSRManager.MakeRequestOfClientInfoByZoaReader("p", requestData.optString("businessNumber"), "    ", "    ",requestData.optString("tid"), "XX-XXXXX-XXXXXXX",uniqueNumber,krn);
        }else{		//결제,취소,조회,승인 join

            String S_fManufacturing = SharedPrefManager.getInstance(mContext).GetString("ConfigInfo", "device_serial_number", "");
            String S_fModelName = SharedPrefManager.getInstance(mContext).GetString("ConfigInfo", "device_name", "");
            // The model name is cut to 12 characters and the version to 4 characters. deviceInfo
            // is therefore at most 16 characters. Example: model "ABCDEFGHIJKLMN" becomes
            // "ABCDEFGHIJKL".
            if(S_fModelName.length()>12){
                S_fModelName = S_fModelName.substring(0,12);
            }
            String S_fVersionName = SharedPrefManager.getInstance(mContext).GetString("ConfigInfo", "device_version", "");
            if(S_fVersionName.length()>4){
                S_fVersionName = S_fVersionName.substring(0,4);
            }

            // 모델명(최대 12자리) + 버전(최대 4자리)
            String deviceInfo = S_fModelName + S_fVersionName ;


            // Transaction codes 41 and 42 take the cash builder. For these codes installPeriod is
            // remapped before sending.
            if(requestData.optString("transCode").equals("41") || requestData.optString("transCode").equals("42")){

                String tempInstallPeriod = "";
                // Codes "00" and "02" both map to "00" under transCode 41 and to "10" under 42.
                // Code "01" maps to "01" or "11" the same way. Codes "12", "22" and "32" map to
                // "10", "20" and "30" whatever the transCode. Any other value is sent as it came
                // in.
                switch (requestData.optString("installPeriod"))
                {
                    case "00":
                        if(requestData.optString("transCode").equals("41")){
                            tempInstallPeriod = "00";//지속
                        }else{
                            tempInstallPeriod = "10";//만료
                        }
                        break;
                    case "01":
                        if(requestData.optString("transCode").equals("41")){
                            tempInstallPeriod = "01";//지속
                        }else{
                            tempInstallPeriod = "11";//만료
                        }
                        break;
                    case "02":
                        if(requestData.optString("transCode").equals("41")){
                            tempInstallPeriod = "00";//지속
                        }else{
                            tempInstallPeriod = "10";//만료
                        }
                        break;
                    case "12" :
                        tempInstallPeriod = "10";
                        break;
                    case "22" :
                        tempInstallPeriod = "20";
                        break;
                    case "32" :
                        tempInstallPeriod = "30";
                        break;
                    default:
                        tempInstallPeriod = requestData.optString("installPeriod");
                }

                tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER_Cash_ZoaReader(requestData.optString("tid"),
                        requestData.optString("transCode"),requestData.optString("orgAmount"),requestData.optString("orgApprovalNo"),
                        requestData.optString("orgTranDate"),tempInstallPeriod,requestData.optString("businessNumber"),
                        requestData.optString("tranSerial"),requestData.optString("vatAmount"),requestData.optString("serviceAmount"),
                        requestData.optString("taxFreeAmount"),requestData.optString("seumGbun"), requestData.optString("inputData"), requestData.optString("multiUse"),
                        uniqueNumber,S_fManufacturing,deviceInfo, krn, requestData.optString("offPgToggle"));
            }else{
                // These six paymentType values share the simple pay builder, with simplePayInfo in
                // the info slot and "" as the last argument. harexPay uses the same builder but
                // swaps them: "" goes in the info slot and simplePayInfo moves to the last
                // argument.
                if(requestData.optString("paymentType").equals("simplePay")
                        ||requestData.optString("paymentType").equals("zeroPay")
                        ||requestData.optString("paymentType").equals("kakaoPay")
                        ||requestData.optString("paymentType").equals("aliPay")
                        ||requestData.optString("paymentType").equals("weChatPay")
                        ||requestData.optString("paymentType").equals("tossPay")){

                    // Long.parseLong throws NumberFormatException if discountAmount is missing or
                    // not a number. This is outside the try block, so the exception reaches the
                    // caller and OnError is never sent.
                    tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER_SimplePay(requestData.optString("tid"),
                            requestData.optString("transCode"),requestData.optString("orgAmount"),requestData.optString("orgApprovalNo"),
                            requestData.optString("orgTranDate"),requestData.optString("installPeriod"),icGubun,kek,requestData.optString("businessNumber"),
                            requestData.optString("tranSerial"),requestData.optString("vatAmount"),requestData.optString("serviceAmount"),
                            requestData.optString("taxFreeAmount"),requestData.optString("inputData"), requestData.optString("simplePayInfo"),Long.parseLong(requestData.optString("discountAmount")), requestData.optString("multiUse"),
                            uniqueNumber,requestData.optString("offPgToggle"),requestData.optString("paymentType"),"");
                }else if(requestData.optString("paymentType").equals("harexPay")){

                    tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER_SimplePay(requestData.optString("tid"),
                            requestData.optString("transCode"),requestData.optString("orgAmount"),requestData.optString("orgApprovalNo"),
                            requestData.optString("orgTranDate"),requestData.optString("installPeriod"),icGubun,kek,requestData.optString("businessNumber"),
                            requestData.optString("tranSerial"),requestData.optString("vatAmount"),requestData.optString("serviceAmount"),
                            requestData.optString("taxFreeAmount"),requestData.optString("inputData"), "",Long.parseLong(requestData.optString("discountAmount")), requestData.optString("multiUse"),
                            uniqueNumber,requestData.optString("offPgToggle"),requestData.optString("paymentType"),requestData.optString("simplePayInfo"));
                }else if(requestData.optString("paymentType").equals("MPM")){
                    // For MPM, inputData is passed twice, once as input data and once next to
                    // mpmCode.
                    tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER_MPM(requestData.optString("tid"),
                            requestData.optString("transCode"),requestData.optString("orgAmount"),requestData.optString("orgApprovalNo"),
                            requestData.optString("orgTranDate"),requestData.optString("installPeriod"),icGubun,kek,requestData.optString("businessNumber"),
                            requestData.optString("tranSerial"),requestData.optString("vatAmount"),requestData.optString("serviceAmount"),
                            requestData.optString("taxFreeAmount"),requestData.optString("inputData"), "",Long.parseLong(requestData.optString("discountAmount")), requestData.optString("multiUse"),
                            uniqueNumber,requestData.optString("offPgToggle"),requestData.optString("paymentType"),requestData.optString("inputData"),requestData.optString("mpmCode"));
                }else{
                    //결제/취소
                    tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER_ZoaReader( requestData.optString("tid"),
                            requestData.optString("transCode"),requestData.optString("orgAmount"),requestData.optString("orgApprovalNo"),
                            requestData.optString("orgTranDate"),requestData.optString("installPeriod"),icGubun,kek,requestData.optString("businessNumber"),
                            requestData.optString("tranSerial"),requestData.optString("vatAmount"),requestData.optString("serviceAmount"),
                            requestData.optString("taxFreeAmount"),requestData.optString("seumGbun"), requestData.optString("multiUse"),
                            uniqueNumber, S_fManufacturing, deviceInfo, krn, requestData.optString("offPgToggle"), androidId);
                }
            }
        }




        // The length is read from the manager after building, not taken from tSendData.length. It
        // is used only in the log lines that follow.
        tSendDataLen = encMSRManager.GetLengthOfMakeISpec();
        try {

            // Each action uses its own server: store download uses port 1999, key download uses
            // port 13336, and all other actions use port 5317.
            if(p_Action.equals("storedown")){
                tcpConnect("203.0.113.5",1999);         // 가맹점 다운로드
                AppLogManager.LogWrite(mContext,this.getClass().getSimpleName(),"5번 서버 접속 완료");
                LogcatManager.ShowLogcat(3, "5번 서버 접속 완료");
            }else if(p_Action.equals("keydown")){
                tcpConnect("203.0.113.197",13336);     //키다운로드

                AppLogManager.LogWrite(mContext,this.getClass().getSimpleName(),"KEY다운로드 서버 접속 완료");
                LogcatManager.ShowLogcat(3, "KEY다운로드 서버 접속 완료");
            }else{
                AppLogManager.LogWrite(mContext,this.getClass().getSimpleName(),"요청 금액["+requestData.optString("totalAmount")+"]");
                LogcatManager.ShowLogcat(3, "요청 금액["+requestData.optString("totalAmount")+"]");
                tcpConnect("203.0.113.197",5317);  //일반 결제,취소
                AppLogManager.LogWrite(mContext,this.getClass().getSimpleName(),"197 서버 접속 완료");
                LogcatManager.ShowLogcat(3, "197 서버 접속 완료");
            }

            // Waits 300 ms after the connection is made and before the send is logged. Removing
            // this changes the timing between connect and the steps that follow.
            Thread.sleep(300);

            AppLogManager.LogWrite(mContext,this.getClass().getSimpleName(),"전문 전송  ");
            AppLogManager.LogWrite(mContext,this.getClass().getSimpleName(),"APP -> VAN HEXString ["+tSendDataLen+"]");

            LogcatManager.ShowLogcat(3, "전문 전송  ");
            LogcatManager.ShowLogcat(3, "APP -> VAN HEXString ["+tSendDataLen+"]");   //APP Log

        }catch (Exception t) {
            AppLogManager.LogWrite(mContext,this.getClass().getSimpleName(),"Approval Proc Error ["+t.toString()+"]");
            LogcatManager.ShowLogcat(3, "Approval Proc Error ["+t.toString()+"]");
            if(eventListener!=null){
                eventListener.OnError("통신오류");
            }
        }
    }

    /**
     * Key download variant that builds the request with seed128 and enc instead of krn. Unlike the
     * keydown branch of ApprovalProcessByZoaReader, it reads no shared preferences. It always
     * connects to the key download port, 13336.
     */
    public void ApprovalProcessByZoaReaderKeyDownload(String p_Action, byte[] seed128, byte[] enc){
        approvalAction = p_Action;

        AppLogManager.LogWrite(mContext,this.getClass().getSimpleName(),"단말기번호["+requestData.optString("tid")+"]");
        AppLogManager.LogWrite(mContext,this.getClass().getSimpleName(),"사업자번호["+requestData.optString("businessNumber")+"]");
        LogcatManager.ShowLogcat(3, "단말기번호["+requestData.optString("tid")+"]");
        LogcatManager.ShowLogcat(3, "사업자번호["+requestData.optString("businessNumber")+"]");

        AppLogManager.LogWrite(mContext,this.getClass().getSimpleName(),"키 다운로드 ApprovalProcess");
        LogcatManager.ShowLogcat(3, "키 다운로드 ApprovalProcess");
        tSendData = encMSRManager.MakeRequestOfKeyDownload_USE_BYTEBUFFER_ZoaReader(requestData.optString("businessNumber"),requestData.optString("tid"),"XX-XXXXX-XXXXXXX", seed128, enc);

        // As in the main method, the length comes from the manager's last build and is used only
        // for logging.
        tSendDataLen = encMSRManager.GetLengthOfMakeISpec();
        try {

            tcpConnect("203.0.113.197",13336);     //키다운로드

            AppLogManager.LogWrite(mContext,this.getClass().getSimpleName(),"KEY다운로드 서버 접속 완료");
            LogcatManager.ShowLogcat(3, "KEY다운로드 서버 접속 완료");

            Thread.sleep(300);

            AppLogManager.LogWrite(mContext,this.getClass().getSimpleName(),"전문 전송  ");
            AppLogManager.LogWrite(mContext,this.getClass().getSimpleName(),"APP -> VAN HEXString ["+tSendDataLen+"]");

            LogcatManager.ShowLogcat(3, "전문 전송  ");
            LogcatManager.ShowLogcat(3, "APP -> VAN HEXString ["+tSendDataLen+"]");   //APP Log

        }catch (Exception t) {
            AppLogManager.LogWrite(mContext,this.getClass().getSimpleName(),"Approval Proc Error ["+t.toString()+"]");
            LogcatManager.ShowLogcat(3, "Approval Proc Error ["+t.toString()+"]");
            if(eventListener!=null){
                eventListener.OnError("통신오류");
            }
        }
    }

    /*
     * Builds a VAN request packet for the C1 reader path and opens the TCP link for it; requestData,
     * encMSRManager and mContext must already be set, since this method dereferences them without null
     * checks.
     */
    /**
     * The action string picks both the packet builder and the server: "keydown" and "storedown"
     * are exact matches, and any other value is treated as an approval request.
     */
    public void ApprovalProcessByC1Reader(String action, byte[] packetEncKey) {
        approvalAction = action;

        // optString returns "" for missing keys, so absent fields are logged and sent as empty
        // strings rather than failing here.
        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "단말기번호[" + requestData.optString("tid") + "]");
        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "사업자번호[" + requestData.optString("businessNumber") + "]");

        LogcatManager.ShowLogcat(Log.DEBUG, "단말기번호[" + requestData.optString("tid") + "]");
        LogcatManager.ShowLogcat(Log.DEBUG, "사업자번호[" + requestData.optString("businessNumber") + "]");

        String storeUniqueNumber = SharedPrefManager.getInstance(mContext).GetString("StoreInfo", "store_unique_number", "");
        String user_androidid = SharedPrefManager.getInstance(mContext).GetString("StoreInfo", "user_androidid", "");

        if (action.equals("keydown")){  //KEY 다운로드
            AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "키 다운로드 ApprovalProcess");
            LogcatManager.ShowLogcat(Log.DEBUG, "키 다운로드 ApprovalProcess");

            tSendData = encMSRManager.MakeRequestOfKeyDownload_USE_BYTEBUFFER(requestData.optString("businessNumber"), requestData.optString("tid"), "CJ-IOO00-1907221", packetEncKey);

        }else if (action.equals("storedown")){                //가맹점 다운로드

            String storeBusinessNumber = SharedPrefManager.getInstance(mContext).GetString("StoreInfo", "store_business_number", "");
            String storeUniqueNumberTmp = "";
            // The stored unique number is sent only when a business number is stored and it
            // matches the request. Otherwise an empty key is sent, so that a different business
            // does not reuse another store's key.
            if (storeBusinessNumber.length() > 0){
                if (requestData.optString("businessNumber").equals(storeBusinessNumber)){
                    storeUniqueNumberTmp = storeUniqueNumber;
                }
            }

            // This resets the accumulated store-download display text and the receive counter
            // before a new store download, so results from an earlier run do not carry over.
            storeDownDisplayInfo = null;
            storeDownDisplayInfo = new StringBuilder();
            storeDownCountrecv = 0;

            AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "가맹점 다운로드 ApprovalProcess");
            LogcatManager.ShowLogcat(Log.DEBUG, "가맹점 다운로드 ApprovalProcess");

            tSendData = encMSRManager.MakeRequestOfClientInfoByC1Reader("p", requestData.optString("businessNumber"), "    ", "    ", requestData.optString("tid"), "CJ-IOO00-1907221", storeUniqueNumberTmp, packetEncKey);

        }else{      //승인 요청

            String serialNumber = SharedPrefManager.getInstance(mContext).GetString("ConfigInfo", "device_serial_number", "");
            String distributor = SharedPrefManager.getInstance(mContext).GetString("ConfigInfo", "device_name", "");   //모델명

            // The model name is cut to at most 12 characters and the version to 4, so deviceInfo
            // is at most 16 characters. For example, a 15-character name and version "1.0.3" give
            // 12 + "1.0." = 16.
            if (distributor.length() > 12){
                distributor = distributor.substring(0, 12);
            }

            String software = SharedPrefManager.getInstance(mContext).GetString("ConfigInfo", "device_version", "");  //프로그램버전

            if (software.length() > 4){
                software = software.substring(0, 4);
            }

            // No padding is added, so shorter values give a shorter deviceInfo.
            String deviceInfo = distributor + software;

            String strInstallPeriod = "00";

            // Codes "41" and "42" both go through the cash builder below, with the installment
            // field remapped; all other transCodes fall through to the payment, barcode and
            // simple-pay branches.
            if  (requestData.optString("transCode").equals("41") || requestData.optString("transCode").equals("42")){     //취소의 경우
                // For "00", "01" and "02" the result depends on transCode: "41" keeps the low form
                // ("00" and "02" become "00", "01" stays "01"), and "42" adds ten ("10", "11",
                // "10"). Any value not listed, including an empty string, is passed through
                // unchanged.
                switch (requestData.optString("installPeriod"))        //할부개월 변환: 12 -> 10, 22 -> 20, 32 -> 30, 00/01/02 는 거래구분에 따라 변환
                {
                    default:
                        strInstallPeriod = requestData.optString("installPeriod");
                        break;

                    case "00":
                        if  (requestData.optString("transCode").equals("41"))
                            strInstallPeriod = "00";
                        else
                            strInstallPeriod = "10";

                        break;
                    case "01":
                        if  (requestData.optString("transCode").equals("41"))
                            strInstallPeriod = "01";
                        else
                            strInstallPeriod = "11";

                        break;
                    case "02":
                        if  (requestData.optString("transCode").equals("41"))
                            strInstallPeriod = "00";
                        else
                            strInstallPeriod = "10";

                        break;
                    case "12":
                        strInstallPeriod = "10";
                        break;
                    case "22":
                        strInstallPeriod = "20";
                        break;
                    case "32":
                        strInstallPeriod = "30";
                        break;
                }

                tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER_Cash_C1Reader(requestData.optString("tid")     //가맹점 ID (단말기번호)
                        , requestData.optString("transCode")                //거래구분
                        , requestData.optString("orgAmount")           		//사용금액
                        , requestData.optString("orgApprovalNo")     	    //사용승인번호
                        , requestData.optString("orgTranDate")       		//거래일자(승인)
                        , strInstallPeriod                                  //거치(할부)개월
                        , requestData.optString("businessNumber")          //사업자번호
                        , requestData.optString("tranSerial")
                        , requestData.optString("vatAmount")          	//부가세액
                        , requestData.optString("serviceAmount")    	//봉사료
                        , requestData.optString("taxFreeAmount")          					//면세금액
                        , requestData.optString("seumGbun")          								//SeumGbun
                        , requestData.optString("inputData")           //seumKey
                        , requestData.optString("multiUse")           //app multi결제
                        , storeUniqueNumber           //가맹점 키
                        , serialNumber, deviceInfo, packetEncKey, requestData.optString("offPgToggle") );

            }else{          //결제, 바코드, 간편결제 일 경우

                // Only these exact, case-sensitive paymentType values use the SimplePay builder
                // with simplePayInfo in the info slot and an empty last argument. harexPay uses
                // the same builder with the two swapped.
                if (requestData.optString("paymentType").equals("simplePay")   //간편결제
                        || requestData.optString("paymentType").equals("zeroPay")
                        || requestData.optString("paymentType").equals("kakaoPay")
                        || requestData.optString("paymentType").equals("aliPay")
                        || requestData.optString("paymentType").equals("weChatPay")
                        || requestData.optString("paymentType").equals("tossPay")
                ){
                    tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER_SimplePay(requestData.optString("tid")     //가맹점 ID (단말기번호)
                            , requestData.optString("transCode")                //거래구분
                            , requestData.optString("orgAmount")           		//사용금액
                            , requestData.optString("orgApprovalNo")     	    //사용승인번호
                            , requestData.optString("orgTranDate")       		//거래일자(승인)
                            , requestData.optString("installPeriod") 		//거치(할부)개월
                            , 0
                            , null
                            , requestData.optString("businessNumber")          //사업자번호
                            , requestData.optString("tranSerial")
                            , requestData.optString("vatAmount")          	//부가세액
                            , requestData.optString("serviceAmount")    	//봉사료
                            , requestData.optString("taxFreeAmount")          					//면세금액
                            , requestData.optString("inputData")           //seumKey
                            , requestData.optString("simplePayInfo")          //simplePayInfo
                            , Long.parseLong(requestData.optString("discountAmount"))           		//할인금액
                            , requestData.optString("multiUse")           		//app multi결제
                            , storeUniqueNumber   //가맹점 키
                            , requestData.optString("offPgToggle")
                            , requestData.optString("paymentType")
                            , "");
                } else if (requestData.optString("paymentType").equals("harexPay")) {
                    // Same builder as the simple-pay branch, but simplePayInfo goes in the last
                    // argument and the info slot gets "".
                    tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER_SimplePay(requestData.optString("tid")     //가맹점 ID (단말기번호)
                            , requestData.optString("transCode")                //거래구분
                            , requestData.optString("orgAmount")           		//사용금액
                            , requestData.optString("orgApprovalNo")     	    //사용승인번호
                            , requestData.optString("orgTranDate")       		//거래일자(승인)
                            , requestData.optString("installPeriod") 		//거치(할부)개월
                            , 0
                            , null
                            , requestData.optString("businessNumber")          //사업자번호
                            , requestData.optString("tranSerial")
                            , requestData.optString("vatAmount")          	//부가세액
                            , requestData.optString("serviceAmount")    	//봉사료
                            , requestData.optString("taxFreeAmount")          					//면세금액
                            , requestData.optString("inputData")           //seumKey
                            , ""
                            , Long.parseLong(requestData.optString("discountAmount"))           		//할인금액
                            , requestData.optString("multiUse")           		//app multi결제
                            , storeUniqueNumber   //가맹점 키
                            , requestData.optString("offPgToggle")
                            , requestData.optString("paymentType")
                            , requestData.optString("simplePayInfo"));          //simplePayInfo
                } else if (requestData.optString("paymentType").equals("MPM")) {
                    // MPM passes inputData twice, once as seumKey and again after paymentType,
                    // followed by mpmCode.
                    tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER_MPM(requestData.optString("tid")     //가맹점 ID (단말기번호)
                            , requestData.optString("transCode")                //거래구분
                            , requestData.optString("orgAmount")           		//사용금액
                            , requestData.optString("orgApprovalNo")     	    //사용승인번호
                            , requestData.optString("orgTranDate")       		//거래일자(승인)
                            , requestData.optString("installPeriod") 		//거치(할부)개월
                            , 0
                            , null
                            , requestData.optString("businessNumber")          //사업자번호
                            , requestData.optString("tranSerial")
                            , requestData.optString("vatAmount")          	//부가세액
                            , requestData.optString("serviceAmount")    	//봉사료
                            , requestData.optString("taxFreeAmount")          					//면세금액
                            , requestData.optString("inputData")           //seumKey
                            , ""
                            , Long.parseLong(requestData.optString("discountAmount"))           		//할인금액
                            , requestData.optString("multiUse")           		//app multi결제
                            , storeUniqueNumber   //가맹점 키
                            , requestData.optString("offPgToggle")
                            , requestData.optString("paymentType")
                            , requestData.optString("inputData")
                            , requestData.optString("mpmCode"));
                }else{
                    // This is the card-reader path for every other paymentType, including an empty
                    // one. It is the only builder that receives user_androidid.
                    tSendData = encMSRManager.MAKE_ISPEC_USE_BYTEBUFFER_C1Reader(requestData.optString("tid")     //가맹점 ID (단말기번호)
                            , requestData.optString("transCode")                //거래구분
                            , requestData.optString("orgAmount")           		//사용금액
                            , requestData.optString("orgApprovalNo")     	    //사용승인번호
                            , requestData.optString("orgTranDate")       		//거래일자(승인)
                            , requestData.optString("installPeriod") 		//거치(할부)개월
                            , 0
                            , null
                            , requestData.optString("businessNumber")          //사업자번호
                            , requestData.optString("tranSerial")
                            , requestData.optString("vatAmount")          	//부가세액
                            , requestData.optString("serviceAmount")    	//봉사료
                            , requestData.optString("taxFreeAmount")          					//면세금액
                            , requestData.optString("seumGbun")          								//SeumGbun
                            , requestData.optString("multiUse")           //app multi결제
                            , storeUniqueNumber           //가맹점 키
                            , serialNumber, deviceInfo, packetEncKey, requestData.optString("offPgToggle"), user_androidid );
                }
            }

        }


        // Read right after a builder call so the length matches the packet just built; it is only
        // logged here, not used to size or slice tSendData.
        tSendDataLen = encMSRManager.GetLengthOfMakeISpec();

        try {
            if (action.equals("storedown")){
                // Each action connects to its own default host and port (settings in ConfigInfo):
                // storedown to 1999, keydown to 13336, and approvals to 5317.
                tcpConnect("203.0.113.5", 1999);
                AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "5번 서버 접속 완료");
                LogcatManager.ShowLogcat(Log.DEBUG, "5번 서버 접속 완료");


            }else if(action.equals("keydown")){
                tcpConnect("203.0.113.197", 13336);
                AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "KEY다운로드 서버 접속 완료");
                LogcatManager.ShowLogcat(Log.DEBUG, "KEY다운로드 서버 접속 완료");

            }else{
                AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "요청 금액[" + requestData.optString("totalAmount") + "]");
                LogcatManager.ShowLogcat(Log.DEBUG, "요청 금액[" + requestData.optString("totalAmount") + "]");

                tcpConnect("203.0.113.197", 5317);
                AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "197 서버 접속 완료");
                LogcatManager.ShowLogcat(Log.DEBUG, "197 서버 접속 완료");
            }

            // Runs only after tcpConnect returns without throwing; an exception there skips the
            // send logging and goes to the catch, which reports a generic communication error.
            Thread.sleep(300);

            AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "전문 전송  ");
            AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "APP -> VAN HEXString [" + tSendDataLen + "]");

            LogcatManager.ShowLogcat(Log.DEBUG, "전문 전송  ");
            LogcatManager.ShowLogcat(Log.DEBUG, "APP -> VAN HEXString [" + tSendDataLen + "]");

        }catch (Exception e){
            // Every exception in this block ends here, so callers see only the OnError message and
            // no rethrow.
            AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "Approval Proc Error [" + e.toString() + "]");
            LogcatManager.ShowLogcat(Log.DEBUG, "Approval Proc Error [" + e.toString() + "]");

            // Without a listener the failure is only logged, and the caller gets no signal.
            if (eventListener != null){
                eventListener.OnError("통신오류");
            }
        }
    }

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
            LogcatManager.ShowLogcat(3, "APP -> VAN HEXString [" + tSendDataLen + "]");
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
        // 서버 주소(IP, 포트)는 ConfigInfo 설정(van_auth_*, van_keydown_*, van_storedown_*)에서 읽고, 없으면 넘겨받은 주소를 쓴다.
        String serverKey = serverPort == 1999 ? "van_storedown" : serverPort == 13336 ? "van_keydown" : "van_auth";
        serverIp = SharedPrefManager.getInstance(mContext).GetString("ConfigInfo", serverKey + "_ip", serverIp);
        serverPort = Integer.parseInt(SharedPrefManager.getInstance(mContext).GetString("ConfigInfo", serverKey + "_port", String.valueOf(serverPort)));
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

	///////////////////////////////////////////////////////////////////////////
	private void recvToSocket(byte[] cBuff)
	{
		byte[] cAckBuff = {0x06}; // ACK
		AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "DATA RECV byte ["+cBuff.length+"]");

		int nSendSize = 0;
		byte[] cSendBuff = null;

		if(approvalAction.equals("storedown")){
			if(cBuff[2] == 0x45)
			{
				AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "RecvToSocket Recv END code");
				LogcatManager.ShowLogcat(3, "RecvToSocket Recv END code");
				Message msg = mServiceHandler.obtainMessage();
				msg.what = -2; //END, 성공 및 실패시 모두 END 이벤트를 발생 시킴
				mServiceHandler.sendMessage(msg);
				if(cBuff[3] == 0x4F){
					if(eventListener != null)
					{
						eventListener.OnStoreDownResult(true, "");
					}
				}
				else
				{
					AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "RESP Msg"+storeDownDisplayInfo);
					LogcatManager.ShowLogcat(3, "RESP Msg"+storeDownDisplayInfo);

					//리스너가 연결되어 있을 때만 결과 전달
					if(eventListener != null)
					{
						eventListener.OnStoreDownResult(false,storeDownDisplayInfo.toString());
					}
				}
			}
			else
			{
				AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "RecvToSocket Recv RESP Msg");
				LogcatManager.ShowLogcat(3, "RecvToSocket Recv RESP Msg");
				LogcatManager.ShowLogcat(3, new String(cBuff, Charset.forName("euc-kr")));

				nSendSize = 1;
				cSendBuff = FTDriverUtil.CutPacketStxtoETX(cBuff);

				String responseMessage = new String(cSendBuff, Charset.forName("euc-kr"));

				if (responseMessage.charAt(0) == 'L') {
					switch (responseMessage.substring(1, 5)) {
						case "1400":
							SharedPrefManager.getInstance(mContext).SetString("StoreInfo", "store_name", responseMessage.substring(5).trim());
							break;
						case "1401":
							SharedPrefManager.getInstance(mContext).SetString("StoreInfo", "store_address", responseMessage.substring(5).trim());
							break;
						case "1402":
							SharedPrefManager.getInstance(mContext).SetString("StoreInfo", "store_boss_name", responseMessage.substring(5).trim());
							break;
						case "1240":
							SharedPrefManager.getInstance(mContext).SetString("StoreInfo", "store_center_tel_number", responseMessage.substring(5).trim());
							break;
						case "1230":
							SharedPrefManager.getInstance(mContext).SetString("StoreInfo", "store_tel_number", responseMessage.substring(5).trim());
							break;
						case "1701":
							SharedPrefManager.getInstance(mContext).SetString("StoreInfo", "submall_store_business_number", responseMessage.substring(5).trim());
							break;
						case "1702":
							SharedPrefManager.getInstance(mContext).SetString("StoreInfo", "submall_store_name", responseMessage.substring(5).trim());
							break;
						case "1703":
							SharedPrefManager.getInstance(mContext).SetString("StoreInfo", "submall_store_boss_name", responseMessage.substring(5).trim());
							break;
						case "1704":
							SharedPrefManager.getInstance(mContext).SetString("StoreInfo", "submall_store_address", responseMessage.substring(5).trim());
							break;
						case "1705":
							SharedPrefManager.getInstance(mContext).SetString("StoreInfo", "submall_detail_store_address", responseMessage.substring(5).trim());
							break;
						case "1706":
							SharedPrefManager.getInstance(mContext).SetString("StoreInfo", "submall_store_tel_number", responseMessage.substring(5).trim());
							break;
						case "1600":
							// 1 byte
							SharedPrefManager.getInstance(mContext).SetString("StoreInfo", "store_multi_use", responseMessage.substring(5, 6));
							break;
						case "1800":
							if (responseMessage.substring(5).length() > 0) {
								String strUniqueNum = responseMessage.substring(5);
								String strBase64UniqueNum = "";

								if (strUniqueNum.length() > 15) {
									strUniqueNum = strUniqueNum.substring(0, 15);
								}

								strBase64UniqueNum = Base64.encodeToString(strUniqueNum.getBytes(), Base64.NO_WRAP);

								SharedPrefManager.getInstance(mContext).SetString("StoreInfo", "store_unique_number", strBase64UniqueNum);
							} else {
								SharedPrefManager.getInstance(mContext).SetString("StoreInfo", "store_unique_number", "");
							}
							break;
						default:
							break;
					}
				} else if (responseMessage.charAt(0) == '*') {
					if (storeDownCountrecv > 2) {
						storeDownDisplayInfo.append(responseMessage.substring(3));
					}
				}

				storeDownCountrecv++;
				tSendDataLen = nSendSize;
				//수신 확인(ACK) 응답 준비
				System.arraycopy(cAckBuff, 0, tSendData, 0, nSendSize);

				Message msg = mServiceHandler.obtainMessage();
				msg.what = 7;
				mServiceHandler.sendMessage(msg);
			}
		}else if(approvalAction.equals("keydown"))
		{
			Message msg = mServiceHandler.obtainMessage();
			msg.what = -2; //END
			mServiceHandler.sendMessage(msg);
			if(new String(cBuff).split("\u001c")[1].equals("O")){
				String cardIndicater = new String(cBuff).split("\u001c")[10];
				if(Integer.parseInt(cardIndicater) > 0){
					String encryptedData1 = new String(cBuff).split("\u001c")[9];
					String encryptedData2 = new String(cBuff).split("\u001c")[11];

					String keyDownResponse = "01R"+cardIndicater+encryptedData2+encryptedData1;

					if(eventListener != null)
					{
						eventListener.OnKeyDownResult(
								true
								,"B2"
								,keyDownResponse
								,"");
					}

				}else{
					String encryptedData1 = new String(cBuff).split("\u001c")[6];
					String encryptedData2 = new String(cBuff).split("\u001c")[7];
					String encryptedData3 = new String(cBuff).split("\u001c")[8];
					String DESKey = encryptedData1+encryptedData2+encryptedData3;
					String keyDownResponse = "01R"+DESKey;
					if(eventListener != null)
					{
						eventListener.OnKeyDownResult(
								true
								,"B1"
								,keyDownResponse
								,"");
					}
				}
			}else {
				String errorMessage = new String(cBuff);
				if(eventListener != null)
				{
					eventListener.OnError("KEY \ub2e4\uc6b4\ub85c\ub4dc \uac70\uc808 \ucc98\ub9ac\ub418\uc5c8\uc2b5\ub2c8\ub2e4.");
				}
			}
		}else {
			Message msg = mServiceHandler.obtainMessage();
			msg.what = -2; //END
			mServiceHandler.sendMessage(msg);
			AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "RecvToSocket Receive Data [" + new String(cBuff, Charset.forName("euc-kr")) + "]");
			String WCC = new String(cBuff, Charset.forName("euc-kr")).split("\u001c")[0].substring(2, 3);
			String serverMessage = new String(cBuff, Charset.forName("euc-kr")).split("\u001c")[1];
			String approvalNo = new String(cBuff, Charset.forName("euc-kr")).split("\u001c")[2];
			String isApproval = new String(cBuff, Charset.forName("euc-kr")).split("\u001c")[3];
			String cardIssuerCode = new String(cBuff, Charset.forName("euc-kr")).split("\u001c")[4];
			String cardIssuerName = new String(cBuff, Charset.forName("euc-kr")).split("\u001c")[5];
			String cardMemberCode = new String(cBuff, Charset.forName("euc-kr")).split("\u001c")[6];
			String bcTransactionDateTime = new String(cBuff, Charset.forName("euc-kr")).split("\u001c")[7];
			String receiptCount = new String(cBuff, Charset.forName("euc-kr")).split("\u001c")[8];
			String seqNumber = new String(cBuff, Charset.forName("euc-kr")).split("\u001c")[9];
			String cardType = new String(cBuff, Charset.forName("euc-kr")).split("\u001c")[10];
			String businessNum = new String(cBuff, Charset.forName("euc-kr")).split("\u001c")[11];
			String businessEtc = new String(cBuff, Charset.forName("euc-kr")).split("\u001c")[12];
			String gaPoint = new String(cBuff, Charset.forName("euc-kr")).split("\u001c")[17];
			String balPoint = new String(cBuff, Charset.forName("euc-kr")).split("\u001c")[18];
			String nuPoint = new String(cBuff, Charset.forName("euc-kr")).split("\u001c")[19];
			String printData1 = new String(cBuff, Charset.forName("euc-kr")).split("\u001c")[20];
			String printData2 = new String(cBuff, Charset.forName("euc-kr")).split("\u001c")[21];
			String printData3 = new String(cBuff, Charset.forName("euc-kr")).split("\u001c")[22];
			String totAmount = new String(cBuff, Charset.forName("euc-kr")).split("\u001c")[25];
			String totVat = new String(cBuff, Charset.forName("euc-kr")).split("\u001c")[26];
			String secondApprovalFlag = new String(cBuff, Charset.forName("euc-kr")).split("\u001c")[27];
			String LEDCodeTwo = new String(cBuff, Charset.forName("euc-kr")).split("\u001c")[28];
			String discountTypecode = new String(cBuff, Charset.forName("euc-kr")).split("\u001c")[29];
			String discountTypeName = new String(cBuff, Charset.forName("euc-kr")).split("\u001c")[30];
			String dataUseYn = new String(cBuff, Charset.forName("euc-kr")).split("\u001c")[31];
			String BCSpecialAutRequestData = new String(cBuff, Charset.forName("euc-kr")).split("\u001c")[32];
			String BCSpecialAutResponseData = new String(cBuff, Charset.forName("euc-kr")).split("\u001c")[33];

			if(requestData.optString("transCode").equals("99"))
			{
				String serverMsg;

				if(isApproval.equals("O"))
				{
					serverMsg = "\uc11c\ubc84 \uc751\ub2f5 \uc5c6\uc74c(\ub9dd\ucde8\uc18c \uc644\ub8cc)";
				}
				else
				{
					serverMsg = "\uc11c\ubc84 \uc751\ub2f5 \uc5c6\uc74c(\ub9dd\ucde8\uc18c \ubbf8\uc644\ub8cc)";
				}

				ApprovalResult approvalResult = ApprovalResult.builder()
														  .resultCode("8003")
														  .serverMsg(serverMsg).build();

				AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "RecvToSocket Set Mang Rtn");
				LogcatManager.ShowLogcat(3, "RecvToSocket Set Mang Rtn");

				//리스너가 연결되어 있을 때만 결과 전달
				if(eventListener != null)
				{
					eventListener.OnApprovalResult(approvalResult);
				}

				requestData = null;
			}
				/*MPM 조회 요청*/
			else if(requestData.optString("paymentType").equals("MPM")
					&& requestData.optString("requestType").equals("search"))
			{
				String receiveZeroPayInfo = "";
				String searchMsg = "";

				try {
					searchMsg = new String(cBuff, Charset.forName("euc-kr")).split("\u001c")[46];
					receiveZeroPayInfo = new String(cBuff, Charset.forName("euc-kr")).split("\u001c")[47];

					if (receiveZeroPayInfo.length() > 1) {
						if (!searchMsg.isEmpty()) {
							int len = searchMsg.length() + 23 + 47;
							receiveZeroPayInfo = receiveZeroPayInfo.substring(0, 3) +
									String.format("%04d", len) +
									receiveZeroPayInfo.substring(7, 69) +
									searchMsg;
						}
					} else {
						receiveZeroPayInfo = "";
					}
				} catch (Exception e) {
					Log.d("ApprovalManager", "ApprovalProcessByC1ReaderSearch: " + e.toString());
					receiveZeroPayInfo = "";
				}

				String  errorCode = "0000";

				if(isApproval.equals("O"))
				{
					approvalNo = approvalNo.trim();
				}
				else if(isApproval.equals("R")) //거절에 대한 예외처리
				{
					errorCode = "8325";
					serverMessage = serverMessage + " " +approvalNo;
					approvalNo = "";
				}
				else
				{
					errorCode = "8324";
					serverMessage = serverMessage+ " " +approvalNo;
					approvalNo = "";
				}


				String printMessage = printData1+printData2+printData3;

				if (bcTransactionDateTime.length() > 12)
				{
					bcTransactionDateTime = bcTransactionDateTime.substring(0, 12);
				}

				if (balPoint == null || balPoint.length() == 0)
				{
					balPoint = "0";
				}

				if (gaPoint == null || gaPoint.length() == 0)
				{
					gaPoint = "0";
				}
				if (nuPoint == null || nuPoint.length() == 0)
				{
					nuPoint = "0";
				}

				//부가세
				if (totVat == null || totVat.length() == 0)
				{
					totVat = "0";
				}

				//VAN / 오프PG 구분은 첫 글자
				if(seqNumber == null || seqNumber.isEmpty()){
					seqNumber = " ";
				}
				String vanOrOffpgGubun = seqNumber.substring(0, 1);

				ApprovalResult approvalResult = ApprovalResult
						.builder()
						.resultCode(errorCode)
						.cardBinNum("")
						.creditMbrCode(cardMemberCode)
						.respServerTime(bcTransactionDateTime)
						.amountNum(totAmount)
						.taxNum(totVat)
						.approvalNo(approvalNo)
						.issuerCode(cardIssuerCode)
						.issuerName(cardIssuerName)
						.purchaseCode(businessNum)
						.purchaseName(businessEtc)
						.serverMsg(serverMessage)
						.printMsg(printMessage)
						.vanUniqueTranNum(BCSpecialAutRequestData)
						.gaPoint(gaPoint)
						.balPoint(balPoint)
						.nuPoint(nuPoint)
						.receiptNo(receiptCount)
						.dccFlag(cardType)
						.wcc(WCC)
						.searchResultInfo(receiveZeroPayInfo)
						.vanOrOffpgGubun(vanOrOffpgGubun)
						.serverPointHalbu(dataUseYn)
						.build();

				if(eventListener != null)
				{
					eventListener.OnApprovalMpmResult(approvalResult);
				}

				requestData = null;
			}
			else
			{
				AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "RecvToSocket Resp LED["+isApproval+"]");
				LogcatManager.ShowLogcat(3, "RecvToSocket Resp LED["+isApproval+"]");

				if(isApproval.equals("O"))
				{
					boolean isSearch = false;

					//카카오/토스 조회 응답은 인덱스 47번 데이터의 조회 플래그로 판단함.
					String receiveRocNiceInfo = "";
					if(requestData.optString("paymentType").equals("kakaoPay")
							|| requestData.optString("paymentType").equals("tossPay"))
					{
						if(requestData.optString("requestType").equals("search"))
						{
							try {
								int arrayCounter = new String(cBuff, Charset.forName("euc-kr")).split("\u001c").length;

								if(arrayCounter > 47)
								{
									String[] searchInfo = new String(cBuff, Charset.forName("euc-kr")).split("\u001c")[47].split("\u0003");
									if(searchInfo.length > 1)
										receiveRocNiceInfo = searchInfo[0];
									else
										receiveRocNiceInfo = "";
								}
								else
									receiveRocNiceInfo = "";
							} catch (Exception e) {
								receiveRocNiceInfo = "";
							}

							if(receiveRocNiceInfo.startsWith("SPS") && Integer.parseInt(receiveRocNiceInfo.substring(3,7)) >= 168) isSearch = receiveRocNiceInfo.substring(14,18).equals("TTOY");
						}

					} else if (requestData.optString("paymentType").equals("harexPay") &&
							requestData.optString("requestType").equals("search")) {
						isSearch = true;
						try {
							int arrayCounter = new String(cBuff, Charset.forName("euc-kr")).split("\u001c").length;

							if(arrayCounter > 47)
							{
								String[] searchInfo = new String(cBuff, Charset.forName("euc-kr")).split("\u001c")[47].split("\u0003");
								if(searchInfo.length > 1)
									receiveRocNiceInfo = searchInfo[0];
								else
									receiveRocNiceInfo = "";
							}
							else
								receiveRocNiceInfo = "";
						} catch (Exception e) {
							receiveRocNiceInfo = "";
						}
					}

					if(isSearch == true && receiveRocNiceInfo.isEmpty() == false){

						//조회인 경우 조회 결과 콜백으로 돌려줌
						if(eventListener != null)
						{
							eventListener.OnApprovalSearchResult(receiveRocNiceInfo);
						}
					}
					else
					{
						String printMessage;
						String cardBinNum = "";

						approvalNo = approvalNo.trim();
						printMessage = printData1+printData2+printData3;

						if(requestData.optString("transCode").equals("41")
								|| requestData.optString("transCode").equals("42"))
						{
							if(requestData.optString("inputData").length() > 0)
							{
								cardBinNum = encMSRManager.markForCashUnderThirteen(requestData.optString("inputData"));
							}
							else
							{
								if(maskedCardNo != null && FTDriverUtil.byteArrayToHexString(maskedCardNo).length() > 0)
								{
									byte[] mask;
									mask = encMSRManager.markByte(maskedCardNo , "*");
									cardBinNum = new String(mask);
								}
								else
								{
									cardBinNum = "      ";
								}
							}
						}
						else if(requestData.optString("transCode").equals("10")
								|| requestData.optString("transCode").equals("11"))
						{

							String sourceCardPreData = requestData.optString("inputData");
							String sourceCardData= "";

							if(sourceCardPreData.indexOf("=") > 0)//track2에 조합된 정보에 = 있으면 자름
							{
								sourceCardData = sourceCardPreData.substring(0,sourceCardPreData.indexOf("="));
							}
							else//아니면 할것없다.
							{
								sourceCardData = sourceCardPreData;
							}

							cardBinNum = encMSRManager.mark(sourceCardData, "*");
						}
						else
						{
							if(requestData.optString("paymentType").equals("simplePay")
									|| requestData.optString("paymentType").equals("zeroPay")
									|| requestData.optString("paymentType").equals("kakaoPay")
									|| requestData.optString("paymentType").equals("aliPay")
									|| requestData.optString("paymentType").equals("weChatPay")
									|| requestData.optString("paymentType").equals("tossPay"))
							{

								String movingSourceCardData = requestData.optString("inputData");
								String EmvCardInfo= "";

								if(movingSourceCardData.indexOf("=") > 0)//track2에 조합된 정보에 = 있으면 자름
								{
									EmvCardInfo = movingSourceCardData.substring(0,movingSourceCardData.indexOf("="));
								}
								else//아니면 할것없다.
								{
									EmvCardInfo = movingSourceCardData;
								}

								//EMV QR 코드 마스킹
								if(EmvCardInfo.length() >= 7 && EmvCardInfo.substring(0, 7).equals("hQVDUFY"))
								{
									try {
										cardBinNum = new EmvQrConvertManager().GetMaskingCardDataFromEmvQR(EmvCardInfo);

										if (cardBinNum == null) {
											cardBinNum = "";
										}
									}
									catch (Exception ex)
									{
										cardBinNum = "";
									}
								}else{
									if(EmvCardInfo.length() > 0){
										cardBinNum = encMSRManager.mark(EmvCardInfo, "*");
									}else{
										cardBinNum = "";
									}
								}

							}
							else
							{
								if(maskedCardNo != null && FTDriverUtil.byteArrayToHexString(maskedCardNo).length() > 0)
								{
									byte[] mask;
									mask = encMSRManager.markByte(maskedCardNo , "*");
									cardBinNum = new String(mask);
								}
								else
								{
									cardBinNum = "";
								}
							}
						}

						if(bcTransactionDateTime.length() > 12)
						{
							bcTransactionDateTime = bcTransactionDateTime.substring(0, 12);
						}

						//외부결제 결과 Data Info Set
						if( requestData.has("outSideApprYn") && !requestData.optString("outSideApprYn").equals("N"))
						{
							JSONObject resultCallbackData = new JSONObject();
							try {
								resultCallbackData.put("rtn_Authno", approvalNo);
								resultCallbackData.put("rtn_Tran", requestData.optString("transCode"));
								resultCallbackData.put("rtn_TranSerial", requestData.optString("tranSerial"));
								resultCallbackData.put("rtn_LEDCode", "0000");
								resultCallbackData.put("rtn_AmountNum", totAmount);//승인금액
								resultCallbackData.put("rtn_TaxNum", totVat);//부가세금
								resultCallbackData.put("rtn_IssuerCode", cardIssuerCode);//카드발급사코드
								resultCallbackData.put("rtn_IssuerName", cardIssuerName);//카드발급사명
								resultCallbackData.put("rtn_PurchaseCode", businessNum);//매입사코드
								resultCallbackData.put("rtn_PurchaseName", businessEtc);//매입사명
								resultCallbackData.put("rtn_CardBinNum", cardBinNum);//카드번호
								resultCallbackData.put("rtn_TranDate", (bcTransactionDateTime.length() >= 6 ? bcTransactionDateTime.substring(0, 6) : "000000"));//거래일자(yymmdd)
								resultCallbackData.put("rtn_TranTime", (bcTransactionDateTime.length() >= 12 ? bcTransactionDateTime.substring(6, 12) : "000000"));//거래시간(HHMMSS)
								resultCallbackData.put("rtn_MbrCode", cardMemberCode);//가맹점번호
								resultCallbackData.put("rtn_TranType", requestData.optString("tranType"));//거래구분
								resultCallbackData.put("rtn_InstallPeriod", requestData.optString("installPeriod"));//할부기간

								//승인결과 저장
								SharedPrefManager.getInstance(mContext)
										.SetString("LastAuthInfo", "last_auth_info_build", resultCallbackData.toString());
							} catch (JSONException e) {
								throw new RuntimeException(e);
							}

						}
						//마지막 거래정보 Data 저장
						else
						{
							SharedPrefManager.getInstance(mContext).SetString("LastAuthInfo","last_auth_info_payment_type", requestData.optString("paymentType"));
							SharedPrefManager.getInstance(mContext).SetString("LastAuthInfo","last_auth_info_tran_type", requestData.optString("tranType"));
							SharedPrefManager.getInstance(mContext).SetString("LastAuthInfo","last_auth_info_approval_no", approvalNo);
							SharedPrefManager.getInstance(mContext).SetString("LastAuthInfo","last_auth_info_tran_date", bcTransactionDateTime.substring(0, 6));
							SharedPrefManager.getInstance(mContext).SetString("LastAuthInfo","last_auth_info_amount", requestData.optString("amount"));
							SharedPrefManager.getInstance(mContext).SetString("LastAuthInfo","last_auth_info_install_period", requestData.optString("installPeriod"));
							SharedPrefManager.getInstance(mContext).SetString("LastAuthInfo","last_auth_info_tax_free_amount", String.valueOf(Long.parseLong(requestData.optString("taxFreeAmount"))));
							SharedPrefManager.getInstance(mContext).SetString("LastAuthInfo","last_auth_info_service_amount", requestData.optString("serviceAmount"));
							SharedPrefManager.getInstance(mContext).SetString("LastAuthInfo","last_auth_info_vat_amount", requestData.optString("vatAmount"));
							SharedPrefManager.getInstance(mContext).SetString("LastAuthInfo","last_auth_info_total_amount", requestData.optString("totalAmount"));
							SharedPrefManager.getInstance(mContext).SetString("LastAuthInfo","last_auth_info_receipt_no", receiptCount);
							SharedPrefManager.getInstance(mContext).SetString("LastAuthInfo","last_auth_info_card_bin", cardBinNum);
							SharedPrefManager.getInstance(mContext).SetString("LastAuthInfo","last_auth_info_mbr_code", cardMemberCode);
							SharedPrefManager.getInstance(mContext).SetString("LastAuthInfo","last_auth_info_tran_datetime", bcTransactionDateTime);
							SharedPrefManager.getInstance(mContext).SetString("LastAuthInfo","last_auth_info_purchase", businessEtc);
							SharedPrefManager.getInstance(mContext).SetString("LastAuthInfo","last_auth_info_issuer", cardIssuerName);
							SharedPrefManager.getInstance(mContext).SetString("LastAuthInfo","last_auth_info_dcc_flag", cardType);
							SharedPrefManager.getInstance(mContext).SetString("LastAuthInfo","last_auth_info_wcc", WCC);
						}

						AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "RecvToSocket Set MSG_STATE_OK");
						LogcatManager.ShowLogcat(3, "RecvToSocket Set MSG_STATE_OK");

						if(seqNumber == null || seqNumber.isEmpty())
						{
							seqNumber = " ";
						}

						String vanOrOffpgGubun = seqNumber.substring(0,1);


						ApprovalResult approvalResult = ApprovalResult.builder()
																  .resultCode("0000")
																  .cardBinNum(cardBinNum)
																  .creditMbrCode(cardMemberCode)
																  .respServerTime(bcTransactionDateTime)
																  .amountNum(totAmount)
																  .taxNum(totVat)
																  .approvalNo(approvalNo)
																  .issuerCode(cardIssuerCode)
																  .issuerName(cardIssuerName)
																  .purchaseCode(businessNum)
																  .purchaseName(businessEtc)
																  .serverMsg(serverMessage)
																  .printMsg(printMessage)
																  .vanUniqueTranNum(BCSpecialAutRequestData)
																  .gaPoint(gaPoint)
																  .balPoint(balPoint)
																  .nuPoint(nuPoint)
																  .receiptNo(receiptCount)
																  .dccFlag(cardType)
																  .wcc(WCC)
																  .searchResultInfo(receiveRocNiceInfo)
																  .vanOrOffpgGubun(vanOrOffpgGubun)
																  .serverPointHalbu(dataUseYn)
																  .build();

						//리스너가 연결되어 있을 때만 결과 전달
						if(eventListener != null)
						{
							eventListener.OnApprovalResult(approvalResult);
						}

						requestData = null;
					}
				}
				else //Error일경우
				{
					String LEDCode;

					if(isApproval.equals("R"))
					{
						LEDCode = "8325";
					}
					else
					{
						LEDCode = "8324";
					}

					serverMessage = serverMessage+approvalNo;

					AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "RecvToSocket Set MSG_STATE_NG");
					LogcatManager.ShowLogcat(3, "RecvToSocket Set MSG_STATE_NG");

					AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "RecvToSocket Resp serverMsg["+serverMessage+"]");
					LogcatManager.ShowLogcat(3, "RecvToSocket Resp serverMsg["+serverMessage+"]");

					ApprovalResult approvalResult = ApprovalResult.builder()
																  .resultCode(LEDCode)
																  .respServerTime(bcTransactionDateTime)
																  .serverMsg(serverMessage).build();

					//리스너가 연결되어 있을 때만 결과 전달
					if(eventListener != null)
					{
						eventListener.OnApprovalResult(approvalResult);
					}

					requestData = null;
				}
			}

			if(maskedCardNo != null)
			{
				FTDriverUtil.Dmemset(maskedCardNo);
			}
		}

		if(cBuff != null){ FTDriverUtil.Dmemset(cBuff); }
		if(cSendBuff != null){ FTDriverUtil.Dmemset(cSendBuff); }
	}
//-------------------------------------------------------------------------------------------------------------//

    /*
     * Holds code translation for approval processing; the only member shown is a lookup from a numeric
     * issuer purchase code to a two-character code.
     */
    // Maps a numeric issuer purchase code to the issuer code used for purchase; unknown codes give two spaces.
    private String changeCodeOfIssuerPurchase(String s)
    {
        String sRet = "  ";
        // Integer.parseInt accepts surrounding zeros and a sign, so "007" and "7" both map to
        // "AR"; null, empty, spaced or non-numeric input throws NumberFormatException before
        // anything is logged, so callers must trim and validate first.
        int code = Integer.parseInt(s);
        // The raw input is logged before the lookup and the result after it, so each call writes a
        // pair of entries to both the app log and logcat.
        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "ChangeCodeOfIssuerPurchase ["+s+"]");
        LogcatManager.ShowLogcat(Log.DEBUG, "ChangeCodeOfIssuerPurchase ["+s+"]");
        // Several groups share one result, so the mapping is many-to-one and cannot be reversed:
        // "AT" comes from 88, 21, 26 and 28, "AG" from 4, 6, 19, 29, 78 and 79, "AP" from 45, 46
        // and 85 to 87, "AH" from 3 and 43, "AC" from 5, 25, 33 and 80 to 82.
        switch (code)
        {
            // Every branch assigns exactly two characters, so the result always has length two and
            // can fill a fixed-width field without padding.
            case 1:
            {
                sRet = "AA";
            }
            break;

            case 2:
            {
                sRet = "AN";
            }
            break;

            case 3:
            {
                sRet = "AH";
            }
            break;

            case 4:
            case 6:
            case 19:
            case 29:
            {
                sRet = "AG";
            }
            break;

            case 7:
            case 9:
            {
                sRet = "AR";
            }
            break;

            // Case order has no effect on the result; a value may appear in only one case label,
            // so adding a code that already exists elsewhere fails to compile rather than silently
            // overriding.
            case 88:
            {
                sRet = "AT";
            }
            break;

            case 8:
            {
                sRet = "AQ";
            }
            break;

            case 10:
            case 11:
            case 16:
            {
                sRet = "AI";
            }
            break;

            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            case 18:
            {
                sRet = "AZ";
            }
            break;

            case 20:
            case 22:
            case 24:
            case 83:
            case 84:
            {
                sRet = "AV";
            }
            break;

            case 21:
            case 26:
            case 28:
            {
                sRet = "AT";
            }
            break;

            case 23:
            {
                sRet = "AD";
            }
            break;

            case  27:
            case  53:
            {
                sRet = "BA";
            }
            break;

            case 31:
            {
                sRet = "AJ";
            }
            break;

            case 5:
            case 25:
            case 33:
            case 80:
            case 81:
            case 82:
            {
                sRet = "AC";
            }
            break;

            case 34:
            {
                sRet = "AF";
            }
            break;

            case  35:
            {
                sRet = "AY";
            }
            break;

            case 37:
            {
                sRet = "AX";
            }
            break;

            case 39:
            {
                sRet = "AE";
            }
            break;

            case 32:
            {
                sRet = "AM";
            }
            break;

            case 43:
            {
                sRet = "AH";
            }
            break;

            case 45:
            case 46:
            {
                sRet = "AP";
            }
            break;

            case 47:
            case 48:
            case 49:
            {
                sRet = "AU";
            }
            break;

            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            {
                sRet = "AW";
            }
            break;

            case 78:
            case 79:
            {
                sRet = "AG";
            }
            break;

            case 85:
            case 86:
            case 87:
            {
                sRet = "AP";
            }
            break;

            case 218:
            {
                sRet = "BB";
            }
            break;

            case 230:
            {
                sRet = "AL";
            }
            break;

            case 240:
            {
                sRet = "AO";
            }
            break;

            case 263:
            {
                sRet = "AB";
            }
            break;

            case 278:
            {
                sRet = "AS";
            }
            break;

            case 287:
            {
                sRet = "AK";
            }
            break;

            // From here the results are numeric strings that keep their leading zero, such as 100
            // giving "01" and 300 giving "03"; they must stay strings, since converting to int
            // would drop the zero and break the two-character width.
            case 100:
            {
                sRet = "01";
            }
            break;

            case 200:
            {
                sRet = "02";
            }
            break;

            case 201:
            {
                sRet = "11";
            }
            break;

            case 202:
            {
                sRet = "13";
            }
            break;

            case 203:
            {
                sRet = "15";
            }
            break;

            case 205:
            {
                sRet = "12";
            }
            break;

            case 206:
            {
                sRet = "16";
            }
            break;

            case 207:
            {
                sRet = "39";
            }
            break;

            // 3060 sits among the 3xx codes but is a separate four-digit value; it does not match
            // 306, which maps to "05".
            case 3060:
            {
                sRet = "40";
            }
            break;

            case 300:
            {
                sRet = "03";
            }
            break;

            case 301:
            {
                sRet = "14";
            }
            break;

            case 302:
            {
                sRet = "22";
            }
            break;

            case 303:
            {
                sRet = "23";
            }
            break;

            case 304:
            {
                sRet = "24";
            }
            break;

            case 306:
            case 600:
            {
                sRet = "05";
            }
            break;

            case 310:
            {
                sRet = "29";
            }
            break;

            case 400:
            case 401:
            {
                sRet = "06";
            }
            break;

            case 500:
            {
                sRet = "07";
            }
            break;

            case 5000:
            {
                sRet = "38";
            }
            break;

            case 5100 :
            {
                sRet = "51";
            }
            break;

            case 5200:
            {
                sRet = "52";
            }
            break;

            case 5220:
            {
                sRet = "53";
            }
            break;

            case 5250:
            {
                sRet = "54";
            }
            break;

            case 5350:
            {
                sRet = "61";
            }
            break;

            case 5410 :

            {
                sRet = "62";
            }
            break;

            case 5420 :

            {
                sRet = "60";
            }
            break;

            case 5440 :

            {
                sRet = "63";
            }
            break;

            case 5480 :

            {
                sRet = "64";
            }
            break;

            case 5520 :

            {
                sRet = "57";
            }
            break;

            case 5640 :

            {
                sRet = "55";
            }
            break;

            case 5870 :

            {
                sRet = "41";
            }
            break;

            case 5880 :

            {
                sRet = "65";
            }
            break;

            case 5890 :

            {
                sRet = "58";
            }
            break;


            // 5240 is listed after 5890 yet matches only its own value; position in the switch
            // does not imply a range.
            case 5240 :

            {
                sRet = "59";
            }
            break;

            case 5910 :

            {
                sRet = "56";
            }
            break;

            case 6000:
            {
                sRet = "42";
            }
            break;

            case 6100:
            {
                sRet = "66";
            }
            break;

            case 700:
            {
                sRet = "31";
            }
            break;

            case 800:
            {
                sRet = "08";
            }
            break;

            case 801:
            {
                sRet = "32";
            }
            break;

            case 900:
            case 901:
            {
                sRet = "33";
            }
            break;

            case 1000:
            {
                sRet = "34";
            }
            break;

            case 1100:
            {
                sRet = "35";
            }
            break;

            case 1200:
            {
                sRet = "36";
            }
            break;

            // Any code not listed, including zero and negative numbers, yields two spaces; this
            // repeats the initial value of sRet, so callers can check for two spaces to detect an
            // unmapped code.
            default:
                sRet = "  ";
                break;
        }

        // The logged result for an unmapped code appears as two spaces between the brackets.
        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "ChangeCodeOfIssuerPurchase ["+sRet+"]");
        LogcatManager.ShowLogcat(Log.DEBUG, "ChangeCodeOfIssuerPurchase ["+sRet+"]");


        return sRet;
    }

    private Socket socket;

    private BufferedOutputStream networkWriter;
    private BufferedInputStream networkReader;
    private TCPClient client;
    public InputStream inputStream;

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case -2:
                case 1:
                case 2:
                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "CONNECT CLOSE");
                    LogcatManager.ShowLogcat(3, "CONNECT CLOSE");
                    // quit closes the socket and posts message 1 to the main handler.
                    client.quit();
                    client = null;
                    break;
                case 7: {
                    // 소켓 연결이 성공하면 요청 전문을 전송한다.
                    Message msg_process = mMainHandler.obtainMessage();
                    try {
                        // Only tSendDataLen bytes of tSendData are sent; the buffer may be longer.
                        networkWriter.write(tSendData, 0, tSendDataLen);
                        networkWriter.flush();
                        // 디버그 모드에서는 스토어 다운로드가 아닐 때 공백 1024바이트를 뒤에 붙여 전송한다.
                        if (!approvalAction.equals("storedown") && Constants.IsDebug) {
                            // The 1024 bytes of 0x20 go after the request on the same stream.
                            byte[] sendpadding = new byte[1024];
                            Arrays.fill(sendpadding, (byte) 0x20);
                            networkWriter.write(sendpadding, 0, sendpadding.length);
                            networkWriter.flush();
                        }


                        // Message 3 is sent only for "approval", and only after the write and
                        // flush succeeded.
                        if (approvalAction.equals("approval"))
                        {
                            msg_process.what = 3;
                            mMainHandler.sendMessage(msg_process);
                        }

                        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "DATA SEND byte [" + tSendDataLen + "] ");
                        LogcatManager.ShowLogcat(3, "DATA SEND byte [" + tSendDataLen + "] ");

                    } catch (IOException e) {
                        // A send failure reports -1 to the main handler but leaves the client
                        // connected.
                        msg_process.what = -1;
                        mMainHandler.sendMessage(msg_process);

                        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "\uc804\ubb38 \uc804\uc1a1 \uc5d0\ub7ec \ubc1c\uc0dd" + e);
                        LogcatManager.ShowLogcat(3, "\uc804\ubb38 \uc804\uc1a1 \uc5d0\ub7ec \ubc1c\uc0dd" + e);
                    }
                    break;
                }

                case 8: {

                    // A second timeout for an already closed client is ignored here.
                    if (client == null) {
                        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "MSG_SERVER_TIMEOUT client null");
                        LogcatManager.ShowLogcat(3, "MSG_SERVER_TIMEOUT client null");
                        return;
                    }

                    //여기서 요청이 전송될 때 뭐뭘 하고 있었는지 값에 따라 아래같이 처리를 다르게 해야함
                    client.quit();
                    client = null;

                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "MSG_SERVER_TIMEOUT [" + approvalAction + "] [" + requestData.optString("transCode") + "]contOfMangCancel [" + countOFMangCancel + "]");
                    LogcatManager.ShowLogcat(3, "MSG_SERVER_TIMEOUT [" + approvalAction + "] [" + requestData.optString("transCode") + "]contOfMangCancel [" + countOFMangCancel + "]MAX_COUNT [" + MAX_COUNT_CANCEL + "]");

                    String transCode = requestData.optString("transCode");
                    if (approvalAction.equals("approval")
                            && (transCode.equals("S0") || transCode.equals("10") || transCode.equals("99") || transCode.equals("G2"))) {
                        //승인요청에 대해서 서버 응답이 없으면 망취소를 최대 횟수까지 시도

                        if (countOFMangCancel <= MAX_COUNT_CANCEL)
                        {
                            approvalProcessByMangCancel();
                            countOFMangCancel += 1;
                        } else {

                            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "RecvToSocket Set Mang Rtn");
                            LogcatManager.ShowLogcat(3, "RecvToSocket Set Mang Rtn");

                            ApprovalResult approvalRtn = ApprovalResult.builder()
                                    .resultCode("8003")
                                    .serverMsg("\uc11c\ubc84 \uc751\ub2f5 \uc5c6\uc74c(\ub9dd\ucde8\uc18c \ubbf8\uc644\ub8cc)")
                                    .build();

                            if (eventListener != null) {
                                eventListener.OnApprovalResult(approvalRtn);
                            }

                            // After exhaustion the counter and requestData are cleared, so the
                            // next request starts fresh.
                            countOFMangCancel = 1;
                            requestData = null;
                        }

                    } else {
                        // Other actions or transCodes get no retry, only OnError.
                        if (eventListener != null) {
                            eventListener.OnError("\ud1b5\uc2e0 \uc624\ub958");
                        }
                    }

                    break;
                }
            }
        }
    }

    /**
     * 서버와 TCP 통신을 수행하는 스레드
     *
     */
    public class TCPClient extends Thread {

        Boolean loop;
        SocketAddress socketAddress;
        private final int connection_timeout;
        private final int mangCancel_timeout = 2000;
        private String thread_ip;
        private int thread_port;
        /**
         * Each read takes up to 1024 bytes; whole frames are gathered in responseBuffer.
         */
        public  byte[] buffer = new byte[1024];
        public  byte[] bufferbuilder = new byte[1024];
        public int EncLen = 0;
        public int countindex = 0;
        public int STX_flag = 0;
        public int ETX_flag = 0;
        public int MAX_Counter= 0;

        public TCPClient(String ip, int port, int connectionTimeout) throws RuntimeException {
            this.thread_ip = ip;
            this.thread_port = port;
            this.connection_timeout = connectionTimeout;

            // InetSocketAddress resolves a host name here, on the caller's thread, before the
            // thread runs.
            socketAddress = new InetSocketAddress(thread_ip, thread_port);
        }

        /**
         * start TCP socket
         *
         */
        @Override
        public void run() {

            //최초 소켓 생성 및 연결
            try {
                socket = new Socket();
                // The same value bounds both the connect and each blocking read.
                socket.setSoTimeout(connection_timeout);
                socket.setKeepAlive(true);
                socket.setTcpNoDelay(true);
                socket.getReceiveBufferSize();//수신버퍼 읽어오기
                socket.connect(socketAddress, connection_timeout);
                networkWriter = new BufferedOutputStream(new DataOutputStream(socket.getOutputStream()));
                inputStream = socket.getInputStream();
                // Message 7 makes the service handler send the request, so sending starts only
                // after a successful connect.
                Message msg = mServiceHandler.obtainMessage();
                msg.what = 7;
                mServiceHandler.sendMessage(msg); // send msg "connect ok"
                loop = true;
                AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "Connect To [" + thread_ip + "] [" + thread_port + "]");
            } catch (SocketTimeoutException e) {
                AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[CONNECT][TIMEOUT] [" + e.getMessage() + "]");
                // With loop false the receive loop is skipped, and the failure is reported to the
                // main handler as message 10.
                loop = false;
                Message msg = mMainHandler.obtainMessage();
                msg.what = 10;
                msg.obj = "\uc18c\ucf13\uc744 \uc0dd\uc131\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4.";
                mMainHandler.sendMessage(msg);
            } catch (IOException e) {
                AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[CONNECT][IO_ERROR] [" + e.getMessage() + "]");
                loop = false;
                Message msg = mMainHandler.obtainMessage();
                msg.what = 10;
                msg.obj = "\uc18c\ucf13\uc744 \uc0dd\uc131\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4.";
                mMainHandler.sendMessage(msg);
            }catch (Exception e) {
                AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[CONNECT][UNKNOWN_ERROR] " + e.getMessage());
                loop = false;
                Message msg = mMainHandler.obtainMessage();
                msg.what = 10;
                msg.obj = "\uc18c\ucf13\uc744 \uc0dd\uc131\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4.";
                mMainHandler.sendMessage(msg);
            }

            long expireTimeMs = System.currentTimeMillis() + connection_timeout;

            // requestData must be set before the thread starts, because it is read here even when
            // connecting failed.
            if (requestData.optString("transCode").equals("99")) {
                // With transCode "99" the deadline is mangCancel_timeout (2000 ms) instead of
                // connection_timeout.
                expireTimeMs = System.currentTimeMillis() + mangCancel_timeout; // 망취소인 경우 타임아웃을 2초로 변경
            }

            // 응답 데이터 누적용 버퍼
            ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream(500);

            //응답 전문 받는 함수
            while (loop) {
                try {
                    // The deadline is only checked between reads. A blocked read is bounded by the
                    // socket's SO_TIMEOUT instead, which goes to the SocketTimeoutException
                    // branch.
                    if (System.currentTimeMillis() >= expireTimeMs) {
                        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][TIMEOUT] Over expireTimeMs [" + expireTimeMs + "] currentTime [" + System.currentTimeMillis() + "]");
                        LogcatManager.ShowLogcat(3, "Recv TIMEOUT Over expireTimeMs [" + expireTimeMs + "] currentTime [" + System.currentTimeMillis() + "]");
                        loop = false;
                        Message msg = mServiceHandler.obtainMessage();
                        msg.what = 8;
                        mServiceHandler.sendMessage(msg);
                    } else {

                        int byteRead = 0;
                        // When the socket is closed, byteRead stays 0 and the loop spins until the
                        // deadline passes.
                        if (!socket.isClosed()) {
                            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][READ_ATTEMPT]");
                            byteRead = inputStream.read(buffer, 0, 1024);
                            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][READ] byteRead=" + byteRead);
                        }

                        if (byteRead > 0) {
                            MAX_Counter = 0;

                            // 스토어 다운로드 중에는 데이터가 들어올 때마다 타임아웃을 연장한다.
                            if (approvalAction.equals("storedown")) {
                                // Each read during store download pushes the deadline forward, so
                                // only a silent gap of connection_timeout ends it.
                                expireTimeMs = System.currentTimeMillis() + connection_timeout;
                            }

                            while (MAX_Counter < byteRead) {

                                // Any 0x02 sets STX_flag, even in the middle of a frame; it
                                // neither restarts nor clears responseBuffer.
                                if (buffer[MAX_Counter] == 0x02) {
                                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][STX_DETECTED] index=" + MAX_Counter);
                                    STX_flag = 1;
                                }

                                if (buffer[MAX_Counter] == 0x03) {
                                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][ETX_DETECTED] index=" + MAX_Counter);
                                    ETX_flag = 1;
                                }

                                if (STX_flag == 1) {
                                    responseBuffer.write(buffer[MAX_Counter]);
                                    countindex += 1;
                                }

                                // Only used when no header length was parsed. countindex already
                                // counts the ETX, so completion waits for one more byte. For
                                // example, ETX as the 10th stored byte gives EncLen 11.
                                if (ETX_flag == 1 && EncLen == 0) { //data end
                                    EncLen = countindex + 1;
                                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][ETX_DETECTED 2ND] ETX flag =" + EncLen + " countindex =" + countindex);
                                }

                                // A header length is tried from the 8th stored byte on, and again
                                // on every byte until EncLen is set.
                                if (countindex > 7 && EncLen == 0) {
                                    // 누적된 데이터에서 길이 파싱 시도
                                    bufferbuilder = responseBuffer.toByteArray();
                                    int parsedLen = parseHeaderLength(bufferbuilder);

                                    if (parsedLen > 0) {
                                        EncLen = parsedLen;
                                        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][HEADER_LENGTH] length=" + EncLen);
                                    } else {
                                        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][HEADER_INVALID] [" + FTDriverUtil.byteArrayToHexString(bufferbuilder)+"]");
                                    }
                                }

                                //전문 수신 완료 처리 - EncLen 길이만큼 도달하면 즉시 완료
                                if (countindex == EncLen && STX_flag == 1) {
                                    // toByteArray returns a copy, so the reset below cannot change
                                    // the packet handed to recvToSocket.
                                    final byte[] completePacket = responseBuffer.toByteArray();
                                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][COMPLETE] length=" + EncLen + ", totalReceived=" + countindex);

                                    if (approvalAction.equals("storedown")) {
                                        //스토어 다운로드는 세 번째 바이트가 "E"일 때 종료
                                        if (completePacket.length > 2 && completePacket[2] == (byte) 0x45) {
                                            loop = false;
                                            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][LOOP_STOP] \uc751\ub2f5 \ucc98\ub9ac \ud6c4 \ub8e8\ud504 \uc885\ub8cc");
                                        }
                                    } else {
                                        loop = false;
                                        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][LOOP_STOP] \uc751\ub2f5 \ucc98\ub9ac \ud6c4 \ub8e8\ud504 \uc885\ub8cc");
                                    }

                                    // 버퍼 및 카운터 초기화
                                    responseBuffer.reset();
                                    EncLen = 0;
                                    STX_flag = 0;
                                    ETX_flag = 0;
                                    countindex = 0;

                                    // The packet is handled on the main handler's thread, not on
                                    // this receive thread.
                                    mMainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            recvToSocket(completePacket);
                                        }
                                    });
                                    // Leaving the byte loop here drops any bytes after the
                                    // completed frame in this read, because buffer is cleared
                                    // next.
                                    break;
                                }
                                MAX_Counter++;
                            }
                            // 버퍼는 다음 읽기를 위해 지우되, responseBuffer(누적 데이터)는 유지
                            Arrays.fill(buffer, (byte) 0x00);
                        } else if (byteRead == -1) {
                            // 스트림 종료 (서버가 연결을 끊음)
                            // 단, 이미 정상적으로 완료된 경우에는 경고 로그 없이 처리
                            if (EncLen > 0 && countindex == EncLen) {
                                // 이미 완료된 상태 - 정상적인 종료
                                AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][CLOSED_AFTER_COMPLETE] server closed after full response");
                                // 리소스 정리
                                responseBuffer.reset();
                                EncLen = 0;
                                STX_flag = 0;
                                ETX_flag = 0;
                                countindex = 0;
                            } else if (countindex > 0) {
                                // 아직 완료되지 않았는데 스트림이 닫힌 경우
                                AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][CLOSED_INCOMPLETE] received=" + countindex + ", expected=" + EncLen);
                                loop = false;
                                Message msg = mServiceHandler.obtainMessage();
                                msg.what = 8;
                                mServiceHandler.sendMessage(msg);
                            } else {
                                // 아무 데이터도 받지 못하고 닫힌 경우
                                AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][CLOSED_NO_DATA]");
                                loop = false;
                                Message msg = mServiceHandler.obtainMessage();
                                msg.what = 8;
                                mServiceHandler.sendMessage(msg);
                            }
                            // 스트림이 닫혔으므로 수신 루프를 빠져나간다.
                            break;
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // Read timeouts and socket errors go to the service handler as message 8,
                    // which may retry; other errors quit and report 15 to the main handler.
                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][TIMEOUT] " + e.getMessage());
                    loop = false;
                    Message msg = mServiceHandler.obtainMessage();
                    msg.what = 8;
                    mServiceHandler.sendMessage(msg);
                } catch (InterruptedIOException e) {
                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][InterruptedIOException] " + e.getMessage());
                    loop = false;
                    quit();
                    Message msg = mMainHandler.obtainMessage();
                    msg.what = 15;
                    msg.obj = "\uc811\uc18d\uc744 \uc911\ub2e8\ud569\ub2c8\ub2e4.";
                    mMainHandler.sendMessage(msg);
                } catch (ArrayIndexOutOfBoundsException e) {
                    loop = false;
                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][BUFFER_OVERFLOW] " + e.getMessage());
                    quit();
                    Message msg = mMainHandler.obtainMessage();
                    msg.what = 15;
                    msg.obj = "\uc811\uc18d\uc744 \uc911\ub2e8\ud569\ub2c8\ub2e4.";
                    mMainHandler.sendMessage(msg);
                } catch (SocketException e) {
                    loop = false;
                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][SOCKET_EXCEPTION] " + e.getMessage());
                    Message msg = mServiceHandler.obtainMessage();
                    msg.what = 8;
                    mServiceHandler.sendMessage(msg);
                } catch (IOException e) {
                    loop = false;
                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][IOException] " + e.getMessage());
                    quit();
                    Message msg = mMainHandler.obtainMessage();
                    msg.what = 15;
                    msg.obj = "\uc811\uc18d\uc744 \uc911\ub2e8\ud569\ub2c8\ub2e4.";
                    mMainHandler.sendMessage(msg);
                } catch (Exception e) {
                    loop = false;
                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "UNCAUGHT RECV ERR " + Log.getStackTraceString(e));
                    quit();
                    Message msg = mMainHandler.obtainMessage();
                    msg.what = 15;
                    msg.obj = "\uc811\uc18d\uc744 \uc911\ub2e8\ud569\ub2c8\ub2e4.";
                    mMainHandler.sendMessage(msg);
                }
            } // while loop end
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][LOOP_END]");
            
            // 루프 종료 시 리소스 정리
            try {
                responseBuffer.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }


        /**
         * quit the TCP socket
         *
         */
        public void quit() {
            // Clearing loop first stops the receive loop even when socket is already null.
            loop = false;
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[QUIT] Called");
            try {
                if (socket != null) {
                    socket.close();
                    // Clearing socket means a second quit neither closes it again nor posts
                    // another message 1.
                    socket = null;
                    Message msg = mMainHandler.obtainMessage();
                    msg.what = 1;
                    msg.obj = "\uc811\uc18d\uc744 \uc911\ub2e8\ud569\ub2c8\ub2e4.";
                    mMainHandler.sendMessage(msg);
                }
            } catch (IOException e) {
                AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[QUIT][IOException] " + e);
            }
        }

        /**
         * 누적 버퍼에서 header 길이 파싱 (STX 'I' + 4자리 길이)
         * @param bytes 누적 데이터
         * @return 성공 시 길이(>0), 실패 시 -1
         */
        private int parseHeaderLength(byte[] bytes) {
            // Layout is STX, 'I', one type byte, then four ASCII digits, so at least 7 bytes are
            // needed.
            if (bytes == null || bytes.length < 7) {
                return -1;
            }
            if (bytes[0] != 0x02) { // STX
                return -1;
            }
            if (bytes[1] != 'I') {   // 전문 타입
                return -1;
            }
            // 길이 파싱
            for(int i = 3; i<=6; i++)
            {
                // Any non-digit in the length field makes the header invalid.
                if(!(bytes[i]>=0x30 && bytes[i]<=0x39)) return -1;
            }

            // bytes[3] 천의 자리 bytes[4]  백의자리 bytes[5] 십의자리 bytes[6] STX + I + TYPE + 길이4 최소7바이트
            int len = (( bytes[3] - '0') * 1000) + (( bytes[4] - '0')*100) + (( bytes[5] - '0') *10) + ( bytes[6] - '0');
            return len;
        }

    }
}
