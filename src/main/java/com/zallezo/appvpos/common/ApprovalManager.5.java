package com.zallezo.appvpos.common;

import android.content.Context;

import com.zallezo.appvpos.device.usbreader.usbmodule.EncMSRManager;
import com.zallezo.appvpos.device.usbreader.usbmodule.FTDriverUtil;
import com.zallezo.appvpos.listener.ApprovalEventListener;
import java.nio.charset.Charset;
import org.json.JSONObject;

/**
 * Builds the request message for the chosen action, opens a TCP connection to the matching server
 * and reports connection failures through the listener. requestData, encMSRManager and mContext
 * must be set before either entry method runs; the code dereferences them without checks.
 */
public class ApprovalManager{

    /* **************************************************************************************
     * Variable
     * ************************************************************************************** */
    private Context                 mContext;               //메인컨텍스트

    private String                  approvalAction  = "";       //승인, 취소, 단말기장애조회, 키다운로드, 가맹점다운로드
    private JSONObject              requestData     = null;     //요청받은 데이터
    private EncMSRManager           encMSRManager;         //암복호화매니저

    private byte[]                  tSendData;                  //보낼 데이터
    private int                     tSendDataLen= 0;
    private ApprovalEventListener   eventListener;         //승인매니저 이벤트 리스너

    private StringBuilder           storeDownDisplayInfo = new StringBuilder();

    private int                     storeDownCountrecv = 0;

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
}
