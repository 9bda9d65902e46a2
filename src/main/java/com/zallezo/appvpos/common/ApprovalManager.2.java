package com.zallezo.appvpos.common;

import android.content.Context;

import com.zallezo.appvpos.device.usbreader.usbmodule.EncMSRManager;
import com.zallezo.appvpos.device.usbreader.usbmodule.FTDriverUtil;
import com.zallezo.appvpos.listener.ApprovalEventListener;
import java.nio.charset.Charset;
import org.json.JSONObject;

public class ApprovalManager {

	private ApprovalEventListener eventListener;
	private byte[] tSendData;
	private JSONObject requestData = null;
	private String approvalAction = "";
	private int tSendDataLen = 0;
	private Context mContext;
	private EncMSRManager encMSRManager;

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

	private int storeDownCountrecv = 0;
	private StringBuilder storeDownDisplayInfo = new StringBuilder();
}
