package com.zallezo.appvpos.apptoapp;

import android.content.Intent;
import android.util.Base64;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.ProgressView;
import com.zallezo.appvpos.common.UtilManager;
import com.zallezo.appvpos.device.DeviceManager;
import com.zallezo.appvpos.device.usbreader.usbmodule.FTDriverUtil;

import java.io.File;
import org.json.JSONObject;

/**
 * 승인 Activity<br>
 * 카드를 읽어서 승인을 진행한다.
 */
public class VposAuthActivity extends AppCompatActivity{

	/* Progress */
	private ProgressView loadProgressView = null;

	/* Field */
	private Constants.HardwareType hardwareTypeEnum; // 장치 타입 저장 변수

    /* 결제 관련 변수 */
    private String paymentType = "";
    private String base64SignData = "";
    private String simplePayBarcodeData = "";
    private String easyAuthInfo = "";
    
    private byte[] requestData = null;
	private Intent successIntent = new Intent();

	/* 리더 매니저 */
	private DeviceManager deviceManager = null;


	/**
	 * 해외카드가 UnionPay인지 체크한다.
	 *
	 * @param readerData 수신받은 리더 데이터 byte[]
	 * @param readerType 리더 구분
	 * @return UnionPay인지의 여부
	 */
	boolean isOverseasUnionPay(byte[] readerData, String readerType){
		boolean bool = false;

		// Data of 42 bytes or fewer is never treated as UnionPay. The length check also keeps
		// index 10 or 11 in range.
		if(readerData.length > 42){
			int overseaIndex = readerType.equals(Constants.ReaderDetailType.NOMAL_READER.getCode()) ? 10 : 11; // Nomal=10, 그 외=11 해외카드 여부 값이 들어가있는 인덱스
			String overseaValue = String.valueOf((char)readerData[overseaIndex]);

			/*
			 * 67('C'): UnionPay 카드
			 */
			if(overseaValue.equals(String.valueOf((char)67))){
				bool = true;
			}
		}

		return bool;
	}

	/**
	 * 수신받은 리더 데이터에서 카드번호만 추출해서 리턴한다.
	 *
	 * @param readerData 수신받은 리더 데이터 byte[]
	 * @param readerType 리더 구분
	 * @return 카드번호
	 */
	String getMaskedCardNumber(byte[] readerData, String readerType){
		String cardNum = "";
		int cardNumSttIdx = 22, cardNumEndIdx = 40;

		// With 42 bytes or fewer this returns "". Indices shift by 1 for non-normal readers and by
		// 2 more when the flag byte is 50 ('2'), so the largest end index is 43.
		if(readerData.length > 42){

			if(readerType.equals(Constants.ReaderDetailType.NOMAL_READER.getCode())){

				if(readerData[8] == 50){
					cardNumSttIdx += 2; cardNumEndIdx += 2;
				}

			}else{
				cardNumSttIdx++; cardNumEndIdx++;

				if(readerData[9] == 50){
					cardNumSttIdx += 2; cardNumEndIdx += 2;
				}
			}

			for(int i=cardNumSttIdx; i<cardNumEndIdx; i++){
				cardNum += (char) readerData[i];
			}

		}
		// Trimming drops the space padding of the fixed 18-byte field.
		cardNum = cardNum.trim();

		return cardNum;
	}

	/**
	 * 성공 Intent 생성
	 *
	 * @param jsonObj 서버에서 받은 응답전문 파싱한 JSONObject
	 * @param ledCode LED 출력 코드
	 * @param cardBinNum BIN번호
	 * @param creditMbrCode 신용카드 회원사 코드
	 * @param sevDate 거래일시
	 * @param realAmtStr 거래금액
	 * @param taxStr 세금
	 * @param authNum 승인번호 or 인증결과번호
	 * @param issCode 발급사 코드
	 * @param issName 발급사 이름
	 * @param purCode 매입사 코드
	 * @param purName 매입사 이름
	 * @param msg1 서버 메시지
	 * @param printMsg1 영수증 메시지
	 * @param Unq 고유거래번호
	 * @param sweetPoint 가맹점 부담포인트
	 * @param balPoint 잔여포인트
	 * @param nuPoint 누적포인트
	 * @param aidBalance EMV 밸런스 값
	 * @param overseasInfo 해외카드 정보
	 * @param vanOrOffpgGubun VAN/OFPG 구분
	 * @param installAlt 전문으로 받는 할부텀 str 값
	 */
	private void makeSuccessIntent(JSONObject jsonObj , String ledCode, String cardBinNum, String creditMbrCode
		, String sevDate, String realAmtStr, String taxStr, String authNum, String issCode, String issName, String purCode
		, String purName, String msg1, String printMsg1, String Unq, String sweetPoint, String balPoint, String nuPoint
		, String aidBalance, String overseasInfo, String vanOrOffpgGubun, String installAlt) {

		/* 결제 결과 코드 설정 (결제창으로...) */
		successIntent.putExtra("rtn_LEDCode", ledCode);            // LED 출력정보
		successIntent.putExtra("rtn_ServerMsg1", msg1);            // 서버 메시지
		successIntent.putExtra("rtn_byActive", getIntent().getStringExtra("byActive"));
		successIntent.putExtra("rtn_Tran", getIntent().getStringExtra("byTran"));
		successIntent.putExtra("rtn_CardBinNum", cardBinNum);            // 카드BIN번호
		String installStr = getIntent().getStringExtra("byInstall");
		// The response fallback applies only when the caller sent no term and the response has
		// both keys. CAT hardware reads "Halbu" and every other type reads "installPeriod".
		if((installStr == null || installStr.length() == 0) && (jsonObj != null && jsonObj.has("installPeriod") && jsonObj.has("Halbu"))){
			if(hardwareTypeEnum.equals(Constants.HardwareType.CAT)){
				installStr = jsonObj.optString("Halbu");
			}else{
				installStr = jsonObj.optString("installPeriod");
			}
		}
		if(installStr == null){
			installStr = "";
		}else {
			// parseInt throws on a non-numeric or empty install string, such as an empty byInstall
			// with no fallback in jsonObj. Terms of 60 months or more are swapped for the raw text
			// from the message, but only when installAlt is non-empty.
			if (Integer.parseInt(installStr) >= 60) { // 60개월 이상은 전문 받은 str로...
				if (installAlt != null && !installAlt.isEmpty()) {
					installStr = installAlt;
				}
			}
		}
		successIntent.putExtra("rtn_Install", installStr);
		successIntent.putExtra("rtn_AmountNum", realAmtStr);            // 총금액
		successIntent.putExtra("rtn_TaxNum", taxStr);                // 세금
		// sevDate must hold at least 6 characters; the first 6 go out as the date and everything
		// after as the time, e.g. "240315142530" gives "240315" and "142530". A shorter value
		// throws StringIndexOutOfBoundsException.
		successIntent.putExtra("rtn_SevDate", sevDate.substring(0, 6));                    // 거래날짜 yyMMdd
		successIntent.putExtra("rtn_SevTime", sevDate.substring(6));                    // 거래시간
		successIntent.putExtra("rtn_Authno", authNum);                // 승인번호 or 인증결과코드
		successIntent.putExtra("rtn_CreditMbrCode", creditMbrCode);                // 신용카드 회원사 코드
		successIntent.putExtra("rtn_IssuerName", issName);            // 발급사명
		successIntent.putExtra("rtn_PurchaseName", purName);        // 매입사명
		successIntent.putExtra("rtn_PrintMsg1", printMsg1);            // 영수증 출력정보
		successIntent.putExtra("rtn_IssuerCode", issCode);            // 발급사 코드
		successIntent.putExtra("rtn_PurchaseCode", purCode);        // 매입사 코드
		successIntent.putExtra("rtn_BalPoint", balPoint);            // 잔여포인트
		successIntent.putExtra("rtn_GaPoint", sweetPoint);            // 가맹점 부담포인트
		successIntent.putExtra("rtn_NuPoint", nuPoint);                // 누적포인트

		// Unq carries the 18-character unique transaction number followed by the card type code.
		// With 20 characters, indices 18..19 become rtn_CardTypeGubun and 0..17 rtn_VANUnqTranNum;
		// with 18 or fewer, the card type is empty and Unq passes through unchanged.
		String cardTypeGubun = Unq.length() > 18 ? Unq.substring(18) : "";
		successIntent.putExtra("rtn_CardTypeGubun", cardTypeGubun);            // 카드구분
		// This must run after line 174, because that line reads the tail that this line drops.
		Unq = Unq.length() > 18 ? Unq.substring(0, 18) : Unq;
		successIntent.putExtra("rtn_VANUnqTranNum", Unq);            // VAN 고유거래번호


		/* 사인데이터부분 */
		String base64SignDataStr = "";
		// The signature is sent only when signing occurred and the image file exists. Any read or
		// encode failure leaves an empty string, so the key is always present.
		if( base64SignData.length() > 0 ){
			try{
				if(new File(Constants.SignImagePath).exists()) {
					byte[] signByte = UtilManager.GetSignImageByteArray();
					base64SignDataStr = Base64.encodeToString(signByte, Base64.NO_WRAP);
				}
			}catch(Exception e){
				// 실패 시 빈 값으로 전달
			}
		}
		successIntent.putExtra("rtn_SignDataEncodingBase64", base64SignDataStr);

		String cardNumTmp = "";
		String easyAuthInfoTmp = "";
		// Barcode and easy-auth data are exposed only for simplePay; other payment types get empty
		// strings instead of stale values.
		if( paymentType.equals("simplePay") ) {
			cardNumTmp = simplePayBarcodeData;
			easyAuthInfoTmp = easyAuthInfo;
		}
		successIntent.putExtra("rtn_AppCardNum", cardNumTmp);        // 간편결제 바코드 데이터
		successIntent.putExtra("rtn_easyAuthInfo", easyAuthInfoTmp); // 간편결제 인증 정보

		String orgDate = getIntent().getStringExtra("byOrgDate");
		successIntent.putExtra("rtn_OrgDate", orgDate);            // 원거래일자
		String orgAuth = getIntent().getStringExtra("byOrgAuth");
		successIntent.putExtra("rtn_OrgAuth", orgAuth);            // 원승인번호(or 원인증결과코드)
		String tranSerial = getIntent().getStringExtra("byTranSerial");
		successIntent.putExtra("rtn_TranSerial", tranSerial);        // 거래일련번호
		String SfeeAmt = getIntent().getStringExtra("bySfeeAmt");
		successIntent.putExtra("rtn_SfeeAmt", SfeeAmt);            // 봉사료금액
		String FreeAmt = getIntent().getStringExtra("byFreeAmt");
		successIntent.putExtra("rtn_FreeAmt", FreeAmt);            // 면세금액

		/*
		 * 해외카드 관련
		 * */
		if( overseasInfo != null ){
			if( !overseasInfo.equals("") && overseasInfo.startsWith("MPM") ){
				// An "MPM" value must be at least 69 characters long. Indices 31..68 form a
				// 38-character block: rate (0-9), rate date (10-17), foreign amount (18-27) and
				// deducted points (28-37).
				overseasInfo = overseasInfo.substring(31, 69);
				successIntent.putExtra("rtn_ExchangeRateInfo", overseasInfo.substring(0, 10).trim()); // 환율정보
				successIntent.putExtra("rtn_ExchangeRateDate", overseasInfo.substring(10, 18));       // 환율기준일자
				// The amount field must be all digits, since parseInt fails on spaces or blanks
				// and aborts building the intent. Parsing removes leading zeros, so "0000012345"
				// becomes "12345".
				successIntent.putExtra("rtn_ForeignAmount", String.valueOf((Integer.parseInt(overseasInfo.substring(18, 28))))); // 외화금액

				// The points field is optional; when it is blank the extra is left off entirely
				// rather than sent as an empty value.
				if( !overseasInfo.substring(28, 38).trim().isEmpty() ){
					successIntent.putExtra("rtn_SubtractPoint", String.valueOf((Integer.parseInt(overseasInfo.substring(28, 38))))); // 차감포인트
				}
			}
		}

		Log.d("VPOS", "VposAuthActivity - successIntent vanOrOffpgGubun: " + vanOrOffpgGubun);

		 // The VAN/OFPG flag is added only when non-empty, so receivers must treat a missing key
		 // as unknown.
		 if( vanOrOffpgGubun != null && !vanOrOffpgGubun.isEmpty() ){
		 	successIntent.putExtra("rtn_OfpgVanGubun", vanOrOffpgGubun);    // VAN/OFPG 구분
		 }else{
			 Log.d("VPOS", "VposAuthActivity - successIntent vanOrOffpgGubun is null or empty");
		 }

	}


	@Override
	protected void onDestroy() {
		this.loadProgressView = null;
		// The request buffer is cleared before the activity goes away so card data does not linger
		// in memory.
		if(this.requestData != null){
			FTDriverUtil.Dmemset(this.requestData);
		}

		if(this.deviceManager != null){
			// The reader is released before its listener is detached, and the reference is then
			// dropped.
			deviceManager.release();
			deviceManager.SetReaderRequestEventListener(null);
			deviceManager = null;
		}

		try {
			System.gc();
		} catch (Exception e1) {
		}
		super.onDestroy();
	}

	/**
	 * progress를 닫는다.
	 *
	 */
	private void closeProgress() {
		if (this.loadProgressView != null && this.loadProgressView.isShowing()) {
			this.loadProgressView.Unload();
		}
	}

}
