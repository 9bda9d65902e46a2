package com.zallezo.appvpos.common;

import android.content.Context;
import android.util.Log;

import com.zallezo.appvpos.device.usbreader.usbmodule.EncMSRManager;
import com.zallezo.appvpos.device.usbreader.usbmodule.FTDriverUtil;
import com.zallezo.appvpos.listener.ApprovalEventListener;
import java.nio.charset.Charset;
import org.json.JSONObject;

/**
 * Builds a VAN request packet for the C1 reader path and opens the TCP link for it; requestData,
 * encMSRManager and mContext must already be set, since this method dereferences them without null
 * checks.
 */
public class ApprovalManager {
    private Context mContext;

    private EncMSRManager encMSRManager;

    private JSONObject requestData = null;

    private String approvalAction = "";
    private int tSendDataLen = 0;
    private byte[] tSendData;                                                   //Packet 생성

    private StringBuilder storeDownDisplayInfo = new StringBuilder();
    private int storeDownCountrecv = 0;

    private ApprovalEventListener eventListener;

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
                // Each action connects to its own fixed host and port: storedown to 1999, keydown
                // to 13336, and approvals to 5317.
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
            LogcatManager.ShowLogcat(Log.DEBUG, "APP -> VAN HEXString [" + tSendDataLen + "] [" + FTDriverUtil.byteArrayToHexString(tSendData) + "]");
            // Decodes the packet as EUC-KR only for the log line; binary fields in the packet may
            // show as replacement characters, which does not change tSendData.
            LogcatManager.ShowLogcat(Log.DEBUG, "APP -> VAN String [" + tSendDataLen + "] [" + new String(tSendData, Charset.forName("euc-kr")) + "]");

        }catch (Exception e){
            // Every exception in this block ends here, including a null tSendData reaching the hex
            // dump, so callers see only the OnError message and no rethrow.
            AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "Approval Proc Error [" + e.toString() + "]");
            LogcatManager.ShowLogcat(Log.DEBUG, "Approval Proc Error [" + e.toString() + "]");

            // Without a listener the failure is only logged, and the caller gets no signal.
            if (eventListener != null){
                eventListener.OnError("통신오류");
            }
        }
    }
}
