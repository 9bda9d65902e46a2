package com.zallezo.appvpos.common;

import android.content.Context;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.zallezo.appvpos.device.usbreader.usbmodule.EncMSRManager;
import com.zallezo.appvpos.device.usbreader.usbmodule.FTDriverUtil;
import com.zallezo.appvpos.listener.ApprovalEventListener;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class ApprovalManager {

		private EncMSRManager encMSRManager;

	private ServiceHandler mServiceHandler;

	private int tSendDataLen = 0;
	private byte[] tSendData;

	private String approvalAction = "";
	private byte[] maskedCardNo;

	private ApprovalEventListener eventListener;
	private Context mContext;

	private JSONObject requestData = null;
	private StringBuilder storeDownDisplayInfo = new StringBuilder();

	private int storeDownCountrecv = 0;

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
}
