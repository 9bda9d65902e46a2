package com.zallezo.appvpos.device.usbreader.usbmodule;

import android.util.Base64;

import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.LogcatManager;

public class EncMSRManager {

	private boolean				isDongleType;
	/**
	 * This is a shared output buffer that every builder overwrites from index 0. Each method
	 * returns a copy trimmed to packetLen.
	 */
	public  byte[] 				packet				= new byte[2048];
	private int					packetLen			= 0;

	/**
	 * Rejects a decoded length below zero or above the given limit, so a corrupt length field
	 * stops the build with IllegalArgumentException instead of copying past the end of a buffer.
	 */
	private static int checkFieldLength(int len, int max) {
		if (len < 0 || len > max) {
			throw new IllegalArgumentException("field length out of range: " + len);
		}
		return len;
	}


	public byte[] MAKE_ISPEC_USE_BYTEBUFFER_C1Reader(String manageNum,
                                                     String paythrough,    // S0 , S1
                                                     String id,
                                                     String md,
                                                     String hb,
                                                     String version,
                                                     int enckey_len,
                                                     byte[] enckey,
                                                     String bankCode,
                                                     String payType,
                                                     String sAuth,
                                                     String sDate,
                                                     String termNo,
                                                     String sCardType,
                                                     String sag,
                                                     String sSvcType,
                                                     String sSerialNo,
                                                     String sMobileSec,
                                                     byte[] readerData,    // 리더기 응답 전문
                                                     String paySvcCode,
                                                     String sMac)
	{
		byte[]	btTransType		= new byte[2];			// 거래 구분
		byte[]	btFB			= {0x30,0x30};			// FALLBACK 코드
		int		iLen			= 0;
		int		iOffset			= 0 ;
		///////////////////////////////////////////////////////
		String 	iDcinServiceCode	= "";			// 서비스 코드
		byte[] 	btCardNo			= new byte[20];	// 카드번호
		byte[] 	btEncCardNo			= null;			// 암호화 된 카드번호
		int		iEncLen				= 0;

		byte[] 	btTranCount			= new byte[4];	// Transaction count

		byte[] 	btCdataLen			= new byte[4];	// 데이터 길이

		byte[] 	btCPasswdIndex		= new byte[2];	// 비밀번호 인덱스
		byte[] 	btCPasswdData		= new byte[32]; // 비밀번호 데이터
		int		iPasswdLen			= 0;

		byte[] 	btEmvFlag			= new byte[2];	// EMV FLAG
		byte[]	btEmvLen			= new byte[4];
		int		iEmvLen				= 0;
		byte[] 	btEmvData			= null;

		///////////////////////////////////////////////////////
		int 	j=0;

		byte[]	TermInfo=new byte[16];

		// Reader response bytes 4 to 19 are the terminal info later sent in the TA field. The
		// field data parsed below starts at byte 26, so readerData must be at least that long.
		for(int i=4;i<20;i++)
		{
			TermInfo[j++]=readerData[i];

		}

		j=0;
		byte[]	Enckey=new byte[readerData.length];
		for(int i=26;i<readerData.length;i++)
		{
			Enckey[j++]=readerData[i];
		}

		LogcatManager.ShowLogcat(3,"[EncMSRManger] 리더기 응답 전문 길이 : "+readerData.length);

		iOffset = 0 ;
		/* 거래 구분 */
		iLen = iLen + 1;
		// Each field advances iOffset by its width and then resets iLen. Keep this order when
		// adding fields, or every later field shifts.
		System.arraycopy(Enckey, iOffset , btTransType, 0, iLen);
		iOffset = iOffset + iLen;
		iLen = 0;
		LogcatManager.ShowLogcat(3,"[EncMSRManger] 거래 구분   : "+btTransType[0] );

		/* FB 사유코드 */
		iLen = iLen + 1;
		// The fallback reason is a single byte written into btFB[1]; btFB[0] stays '0'. The pair
		// therefore reads as a two-digit count from "00" to "09".
		System.arraycopy(Enckey, iOffset , btFB, 1, iLen);
		iOffset = iOffset + iLen;
		iLen = 0;
		LogcatManager.ShowLogcat(3,"[EncMSRManger] FB사유 코드 : "+FTDriverUtil.byteArrayToHexString(btFB));

		/* 마스킹 카드번호 */
		iLen = iLen + 20;
		System.arraycopy(Enckey, iOffset , btCardNo, 0, iLen);
		iOffset = iOffset + iLen;
		iLen = 0;
		LogcatManager.ShowLogcat(3,"마스킹 카드번호 : "+ FTDriverUtil.byteArrayToHexString(btCardNo) );

		/* 트랜잭션 카운트 */
		iLen = iLen + 4;
		System.arraycopy(Enckey, iOffset , btTranCount, 0, iLen);
		iOffset = iOffset + iLen;
		iLen = 0;
		LogcatManager.ShowLogcat(3,"Transaction Count : "+FTDriverUtil.byteArrayToHexString(btTranCount));

		/* 데이터 길이 */
		iLen = iLen + 4;
		System.arraycopy(Enckey, iOffset , btCdataLen, 0, iLen);
		iOffset = iOffset + iLen;
		iLen = 0;
		LogcatManager.ShowLogcat(3,"암호화 데이터길이 : "+FTDriverUtil.byteArrayToHexString(btCdataLen));

		// The length arrives as four ASCII decimal digits; subtracting 0x30 from each gives its
		// value, so bytes "0048" become 48. A non-digit byte yields a wrong or negative value,
		// which the range check below rejects.
		iEncLen = ((btCdataLen[0] & 0xff) - 0x30)*1000
					+ ((btCdataLen[1] & 0xff) - 0x30)*100
					+ ((btCdataLen[2] & 0xff) - 0x30)*10
					+ ((btCdataLen[3] & 0xff) - 0x30);
		// The encrypted card number must fit in the bytes still left after the fixed header fields
		// and also in the outgoing packet. Both limits are checked before the array is allocated
		// and copied.
		iEncLen = checkFieldLength(iEncLen, Math.min(Enckey.length - iOffset, this.packet.length));

		/* 암호화 카드 번호 */
		btEncCardNo = new byte[iEncLen];
		System.arraycopy(Enckey, iOffset , btEncCardNo, 0, iEncLen);
		LogcatManager.ShowLogcat(3,"암호화된 카드번호 : [" + iEncLen + "]" + FTDriverUtil.byteArrayToHexString(btEncCardNo));
		iOffset = iOffset + iEncLen;


		/* 비밀번호 인덱스 */
		iLen = iLen + 2;
		System.arraycopy(Enckey, iOffset , btCPasswdIndex, 0, iLen);
		iOffset = iOffset + iLen;
		iLen = 0;
		// The password index is two ASCII digits and also serves as the password length, so "16"
		// means 16 password bytes follow.
		iPasswdLen = ((btCPasswdIndex[0] & 0xff) - 0x30)*10 + ((btCPasswdIndex[1] & 0xff) - 0x30);
		// Capped at the 32-byte password buffer and at the bytes remaining. Zero is allowed and
		// means no password is present.
		iPasswdLen = checkFieldLength(iPasswdLen, Math.min(btCPasswdData.length, Enckey.length - iOffset));
		/* 비밀번호 */
		if(iPasswdLen > 0){  // 비밀번호가 있는 경우
			System.arraycopy(Enckey, iOffset , btCPasswdData, 0, iPasswdLen);
		}
		iOffset = iOffset + iPasswdLen;
		LogcatManager.ShowLogcat(3,"비밀번호 INDEX   : "+FTDriverUtil.byteArrayToHexString(btCPasswdIndex));
		LogcatManager.ShowLogcat(3,"비밀번호 DATA    : ["+iPasswdLen+"]");

		/* EMV FLAG */
		if(btTransType[0] == 'I'){

			/* EMV FLAG */
			iLen = iLen + 1;
			System.arraycopy(Enckey, iOffset , btEmvFlag , 0, iLen);
			iOffset = iOffset + iLen;
			iLen = 0;
			LogcatManager.ShowLogcat(3,"EMV FLAG         : "+btEmvFlag[0]);
			/* EMV 데이터 길이 */
			iLen = iLen + 4;
			System.arraycopy(Enckey, iOffset , btEmvLen, 0, iLen);
			iOffset = iOffset + iLen;
			iLen = 0;
			LogcatManager.ShowLogcat(3,"EMV 데이터길이  : "+FTDriverUtil.byteArrayToHexString(btEmvLen));

			iEmvLen = ((btEmvLen[0] & 0xff) - 0x30)*1000
					+ ((btEmvLen[1] & 0xff) - 0x30)*100
					+ ((btEmvLen[2] & 0xff) - 0x30)*10
					+ ((btEmvLen[3] & 0xff) - 0x30);
			// Same bounds rule as the card data. The EMV block is parsed only for IC ('I') reads,
			// and it must be read after the password so the offsets line up.
			iEmvLen = checkFieldLength(iEmvLen, Math.min(Enckey.length - iOffset, this.packet.length));

			/* EMV 데이터 */
			btEmvData = new byte[iEmvLen];
			System.arraycopy(Enckey, iOffset , btEmvData, 0, iEmvLen);
			iOffset = iOffset + iEmvLen;
			LogcatManager.ShowLogcat(3,"EMV 데이터["+Integer.toString(iEmvLen)+"] : "+FTDriverUtil.byteArrayToHexString(btEmvData));
		}

		// FB 카운트
		int iFBCount = 0;
		if( btTransType[0] == 'M' ){
			// Only magnetic ('M') reads produce a fallback count. For example, a reason byte of
			// '3' gives "03", which is 3.
			iFBCount = ((btFB[0]& 0xff)-0x30)*10 + ((btFB[1]& 0xff)-0x30);
		}

		// 서비스 코드
		switch (paythrough) {
			case "S0" :
				// IC reads and fallback reads keep the S0/S1 code. A plain swipe maps to "10" or
				// "11".
				if(btTransType[0] == 'I' || iFBCount > 0){
					iDcinServiceCode = "S0";
				}else{
					iDcinServiceCode = "10";
				}
				break;
			case "S1" :
				if(btTransType[0] == 'I' || iFBCount > 0){
					iDcinServiceCode = "S1";
				}else{
					iDcinServiceCode = "11";
				}
				break;
        }

		/****************************
		 ** Make Data Exchange format **
		 ****************************/
		iLen = 0;
		this.packet[iLen++] = 0x02;		// STX

		/* BASE CLASS */
		this.packet[iLen++] = 'I';

		/* FUNCTION ID */
		if(btTransType[0] == 'I'){
			// The function id is 'I' for IC or fallback and 'S' for a plain swipe. This must match
			// the service code chosen above.
			this.packet[iLen++] = 'I';
		}else if(iFBCount > 0){
			this.packet[iLen++] = 'I';
		}else{
			this.packet[iLen++] = 'S';
		}

		/* 전문 길이 (마지막에 채움) */
		System.arraycopy("0000".getBytes() , 0 , this.packet , 3 , 4);
		iLen = 7;

		System.arraycopy("DK1".getBytes() , 0 , this.packet , iLen , 3);
		iLen = iLen + 3;

		/* 서비스 구분 */
		System.arraycopy( iDcinServiceCode.getBytes() , 0 , this.packet , iLen , 2 );
		iLen = iLen + 2;

		/* DATA START SEPARATER*/
		this.packet[iLen++] = 0x1C;

		/* 가맹점 번호 */
		System.arraycopy( manageNum.getBytes() , 0 , this.packet , iLen , 10 );
		iLen = iLen + 10;

		/* FIELD SEPARATER*/
		this.packet[iLen++] = 0x1C;
		this.packet[iLen++] = 'E';

		/* 카드 번호 */
		System.arraycopy( btCardNo , 0 , this.packet , iLen , 20 );
		iLen = iLen + 20;

		/* Transaction count */
		System.arraycopy( btTranCount , 0 , this.packet , iLen , 4 );
		iLen = iLen + 4;

		/* 데이터 길이 */
		System.arraycopy( btCdataLen , 0 , this.packet , iLen , 4 );
		iLen = iLen + 4;

		/* 암호화된 카드 번호 */
		System.arraycopy( btEncCardNo , 0 , this.packet , iLen , iEncLen );
		iLen = iLen + iEncLen;

		/* FIELD SEPARATER*/
		this.packet[iLen++] = 0x1C;

		System.arraycopy( version.getBytes() , 0 , this.packet , iLen , 2 );
		iLen += 2;

		/* FIELD SEPARATER*/
		this.packet[iLen++] = 0x1C;

		System.arraycopy( id.getBytes() , 0 , this.packet , iLen , id.length());
		iLen += id.length();

		/* FIELD SEPARATER*/
		this.packet[iLen++] = 0x1C;

		System.arraycopy( sAuth.getBytes() , 0 , this.packet , iLen , sAuth.length() );
		iLen += sAuth.length();

		/* FIELD SEPARATER*/
		this.packet[iLen++] = 0x1C;

		System.arraycopy( sDate.getBytes() , 0 , this.packet , iLen , sDate.length() );
		iLen += sDate.length();

		/* FIELD SEPARATER*/
		this.packet[iLen++] = 0x1C;

		if( paythrough.equals("S1") ){
			System.arraycopy( md.getBytes() , 0 , this.packet , iLen , md.length() );
			iLen += md.length();
		}

		/* FIELD SEPARATER*/
		this.packet[iLen++] = 0x1C;

		if(paythrough.equals("S1")){
			System.arraycopy(  hb.getBytes() , 0 , this.packet , iLen , hb.length() );
			iLen += hb.length();
		}

		/* FIELD SEPARATER*/
		this.packet[iLen++] = 0x1C;
		this.packet[iLen++] = 0x1C;
		this.packet[iLen++] = 0x1C;

		/* 카드 타입 */
		if (sCardType.equals("S2") || sCardType.equals("Z2")) {
			this.packet[iLen++] = 'F';
		} else if (sCardType.equals("S3")) {
			this.packet[iLen++] = 'E';
		} else {
			this.packet[iLen++] = 'G';
		}

		this.packet[iLen++] = 0x1C;
		this.packet[iLen++] = 0x1C;
		this.packet[iLen++] = 0x1C;
		this.packet[iLen++] = 0x1C;

		// 키 데이터 길이 ("KOVN2" 5바이트 포함)
		if (enckey_len > 0) {
			// The length counts the 5-byte "KOVN2" prefix written below plus the key. A 32-byte
			// key gives "0037". With no key, both the length and the key are omitted but the
			// separators remain.
			System.arraycopy(String.format("%04d", enckey_len + 5).getBytes(), 0, this.packet, iLen, 4);
			iLen = iLen + 4;
		}

		/* FIELD SEPARATER*/
		this.packet[iLen++] = 0x1C;

		if ( enckey_len > 0)
		{
			System.arraycopy("KOVN2".getBytes(), 0, this.packet, iLen, 5);
			iLen = iLen + 5;

			/* 키 데이터 */
			System.arraycopy(enckey, 0, this.packet, iLen, enckey_len);
			iLen = iLen + enckey_len;
		}

		/* FIELD SEPARATER*/
		this.packet[iLen++] = 0x1C;

		/* OITR */
		System.arraycopy( "OITR".getBytes() , 0 , this.packet , iLen , 4 );
		iLen = iLen + 4;

		System.arraycopy( payType.getBytes() , 0 , this.packet , iLen , 6 );
		iLen = iLen + 6;

		/* FIELD SEPARATER*/
		this.packet[iLen++] = 0x1C;
		this.packet[iLen++] = 0x1C;

		// 간편결제 코드 (다음 구분자가 같은 위치에 기록됨)
		if(paySvcCode.length()==2 && paySvcCode.equals("GE")){
			System.arraycopy( paySvcCode.getBytes() , 0 , this.packet , iLen , 2 );
		}
		this.packet[iLen++] = 0x1C;
		this.packet[iLen++] = 0x1C;
		this.packet[iLen++] = 0x1C;

		// FB에서 간편결제
		if(iFBCount>0){
			System.arraycopy( "F".getBytes() , 0 , this.packet , iLen , 1);
			iLen += 1;
		}

		this.packet[iLen++] = 0x1C;
		this.packet[iLen++] = 0x1C;
		this.packet[iLen++] = 0x1C;

		System.arraycopy( "A".getBytes() , 0 , this.packet , iLen , 1 );
		iLen = iLen + 1;

		// FIELD SEPARATOR
		this.packet[iLen++] = 0x1C;

		/* 비밀번호 index */
		System.arraycopy( btCPasswdIndex , 0 , this.packet , iLen , 2 );
		iLen = iLen + 2;

		/* 비밀번호 데이터 */
		if( iPasswdLen > 0){
			System.arraycopy( btCPasswdData , 0 , this.packet , iLen , iPasswdLen );
			iLen = iLen + iPasswdLen;
		}

		/* EMV FLAG */
		if(btTransType[0] == 'I'){

			/* EMV FLAG */
			System.arraycopy( btEmvFlag , 0 , this.packet , iLen , 1 );
			iLen += 1;

			/* EMV 데이터 길이 */
			System.arraycopy( btEmvLen , 0 , this.packet , iLen , 4 );
			iLen += 4;

			/* EMV 데이터 */
			System.arraycopy( btEmvData , 0 , this.packet , iLen , btEmvData.length );
			iLen += btEmvData.length;
		}
		else{
			if(iFBCount>0){
				// For a fallback swipe without EMV data, a fixed "V0000" block takes the place of
				// the EMV flag and length.
				System.arraycopy( "V0000".getBytes() , 0 , this.packet , iLen , 5 );
				iLen += 5;
			}
		}

		/* FIELD SEPARATOR */
		this.packet[iLen++] = 0x1C;
		this.packet[iLen++] = 0x1C;
		this.packet[iLen++] = 0x1C;

		// 하위 필드 개수 = 기본 6개 (CT02, TF, SN, BN, KSC, TA) + FB + MB + UNQ + MAC
		int iCount=1;
		if(iFBCount>0){
			iCount++;
		}
		if(sag.equals("Y")){
			iCount++;
		}
		if(sSvcType.length()>0){
			iCount+=1;
			if(sMac!=null && sMac.length()>0){
				iCount+=1;
			}
		}

		System.arraycopy( String.format("%02d",iCount+5).getBytes() , 0, this.packet, iLen, 2);
		iLen += 2;

		this.packet[iLen++] = 0x1C;

		// CT02
		System.arraycopy( "CT02".getBytes() , 0 , this.packet , iLen , 4);
		iLen += 4;

		// TF -> 단말번호
		this.packet[iLen++] = 0x1C;
		System.arraycopy( "TF".getBytes() , 0 , this.packet , iLen , 2);
		iLen += 2;

		// 단말번호
		System.arraycopy( termNo.getBytes() , 0 , this.packet , iLen , termNo.length() );
		iLen += termNo.length();

		// SN
		this.packet[iLen++] = 0x1C;
		System.arraycopy( "SN".getBytes() , 0 , this.packet ,  iLen , 2 );
		iLen += 2;
		// The serial number is a fixed 12 bytes. bankCode, when present, is a fixed 10 bytes.
		System.arraycopy( sSerialNo.getBytes() , 0 , this.packet ,  iLen , 12 );
		iLen += 12;

		// BN
		this.packet[iLen++] = 0x1C;
		System.arraycopy( "BN".getBytes() , 0 , this.packet ,  iLen , 2 );
		iLen += 2;
		// An empty bankCode leaves only the "BN" tag.
		if(bankCode.length()>0){
			System.arraycopy( bankCode.getBytes() , 0 , this.packet , iLen , 10 );
			iLen += 10;
		}

		// KSC
		this.packet[iLen++] = 0x1C;
		System.arraycopy( "KSC".getBytes() , 0 , this.packet , iLen , 3 );
		iLen += 3;

		// TA -> TERMINAL 정보
		this.packet[iLen++] = 0x1C;
		System.arraycopy("TA".getBytes() , 0 , this.packet , iLen , "TA".length() );
		iLen += "TA".length();

		System.arraycopy( TermInfo , 0 , this.packet , iLen , TermInfo.length );
		iLen += TermInfo.length;

		// The app name is appended directly after the 16 terminal-info bytes within the same TA
		// subfield.
		String jSdrdata = Constants.AppName;
		System.arraycopy(jSdrdata.getBytes(), 0, this.packet , iLen , jSdrdata.length());
		iLen += jSdrdata.length();

		// FB값이 있는 경우
		this.packet[iLen++] = 0x1C;
		if(iFBCount>0){
			jSdrdata = "FB";
			jSdrdata = jSdrdata + String.format("%02d",iFBCount);
			System.arraycopy(jSdrdata.getBytes(), 0, this.packet , iLen , 4);
			iLen += 4;
			this.packet[iLen++] = 0x1C;
		}

		if(sag.equals("Y")){
			System.arraycopy("MB00".getBytes(), 0, this.packet , iLen , 4);
			iLen += 4;
			this.packet[iLen++] = 0x1C;
		}

		// 간편결제
		if(sSvcType.length()>0){
			System.arraycopy("UNQ".getBytes(), 0, this.packet , iLen , 3);
			iLen += 3;

			// sSvcType is Base64 text, and its decoded bytes are what go on the wire.
			byte[] kptiAuthcodearr = Base64.decode(sSvcType,Base64.NO_WRAP);
			System.arraycopy( kptiAuthcodearr , 0 , this.packet , iLen , kptiAuthcodearr.length );
			iLen += kptiAuthcodearr.length;
			this.packet[iLen++] = 0x1C;

			// MAC is only written when UNQ is, which matches how iCount counts it.
			if(!(sMac==null || sMac.length()<=0)){
				System.arraycopy( "MAC".getBytes() , 0 , this.packet , iLen , 3 );
				iLen += 3;
				System.arraycopy( sMac.getBytes() , 0 , this.packet , iLen , sMac.length() );
				iLen += sMac.length();
				this.packet[iLen++] = 0x1C;
			}
		}

		this.packet[iLen++] = 0x03;		// ETX

		// 전문 길이 = ETX 까지 + LRC 1바이트
		System.arraycopy(String.format("%04d", iLen + 1).getBytes(), 0, this.packet, 3, 4);
		// The LRC is computed over the first iLen bytes and stored right after ETX, so the length
		// field must already be filled in before this call.
		this.packet[iLen] = (byte)LRC(this.packet, iLen);
		this.packetLen = iLen + 1;

		byte[] TempPacket = new byte[this.packetLen];
		System.arraycopy(this.packet, 0, TempPacket, 0, TempPacket.length);

		// Buffers holding card, key and EMV data are wiped once the packet has been copied out.
		FTDriverUtil.Dmemset(TermInfo);
		FTDriverUtil.Dmemset(Enckey);
		FTDriverUtil.Dmemset(btCardNo);
		FTDriverUtil.Dmemset(btEncCardNo);
		FTDriverUtil.Dmemset(btEmvData);

		// The shared buffer is wiped too, which leaves the returned copy as the only place holding
		// the request.
		FTDriverUtil.Dmemset(this.packet);

		return TempPacket;
	}

	/**
	 * Builds the merchant-info download request from the reader's client-info response. The reader
	 * serial is taken from the response, and the other fields come from the arguments.
	 */
	public byte[] MakeRequestOfClientInfo(String manageNum,
										  String devId,
										  String gubun,
										  String DATA,
										  String org,
										  String bizType,
										  String mOpt,
										  byte[] byReadClientData
	) {

		LogcatManager.ShowLogcat(3,"가맹점 정보 다운로드 시작 ");

		int		iOffset			= 0 ;
		int 	iLen 			= 0			;		// 전문 길이

		byte[]	btClientData= new byte[byReadClientData.length];	// 가맹점 정보
		int j=0;

		// 리더기 응답 헤더를 건너뜀 (동글 타입 9바이트, 그 외 8바이트)
		if( isDongleType == true ){

			for(int i=9;i<byReadClientData.length;i++)
			{
				btClientData[j++]=byReadClientData[i];

			}
		}else{
			for(int i=8;i<byReadClientData.length;i++)
			{
				btClientData[j++]=byReadClientData[i];

			}
		}

		String sClientData = new String(btClientData);
		iOffset		= 0	;
		iLen		= 1	;
		iOffset		= iOffset + iLen			;
		iLen		= 0							;
		LogcatManager.ShowLogcat(3,"거래 구분   : "+ sClientData.substring( 0, 1 ));

		/* 리더기 이름 */
		iLen = iLen + 16;
		iOffset = iOffset + iLen;
		iLen = 0;
		LogcatManager.ShowLogcat(3,"리더기 이름      : "+sClientData.substring( iOffset - 16, iOffset ));

		/* 리더기 버전 */
		iLen = iLen + 16;
		iOffset = iOffset + iLen;
		iLen = 0;
		LogcatManager.ShowLogcat(3,"리더기 버전      : "+sClientData.substring( iOffset - 16, iOffset ));

		/* 리더기 시리얼 */
		iLen = iLen + 10;
		iOffset = iOffset + iLen;
		iLen = 0;
		// The reader reports a 10-character serial. Padding it with "00" gives the 12 characters
		// used in the request.
		String sSdrdata = "00" + sClientData.substring( iOffset - 10, iOffset );
		LogcatManager.ShowLogcat(3,"리더기 시리얼    : "+sSdrdata);

		/****************************
		 ** Make Data Exchange format **
		 ****************************/
		iLen = 0 ;
		this.packet[iLen++] = 0x02;		// STX
		// Only the first byte of manageNum is sent, followed by exactly 10 bytes of devId.
		System.arraycopy(manageNum.getBytes(), 0, this.packet, iLen, 1);
		iLen += 1;
		LogcatManager.ShowLogcat(3,"제조원 코드    : ");
		System.arraycopy(devId.getBytes(), 0, this.packet, iLen, 10);
		iLen = iLen + 10;
		this.packet[iLen++] = 0x1C;
		LogcatManager.ShowLogcat(3,"리더기 시리얼ㅇㅇㅇㅇㅇ");
		System.arraycopy(sSdrdata.getBytes(), 0, this.packet, iLen, sSdrdata.length());
		iLen = iLen + sSdrdata.length();
		this.packet[iLen++] = 0x1C;
		System.arraycopy(gubun.getBytes(), 0, this.packet, iLen, gubun.length());
		iLen = iLen + gubun.length();
		this.packet[iLen++] = 0x1C;
		System.arraycopy("NC00".getBytes(), 0, this.packet, iLen, DATA.length());
		iLen = iLen + "NC00".length();
		if( mOpt.length()>0){
			// mOpt is Base64 text whose decoded bytes are appended after "NC00". An empty mOpt
			// adds nothing.
			byte[] kptimopt= Base64.decode(mOpt,Base64.NO_WRAP);
			System.arraycopy( kptimopt , 0 , this.packet , iLen , kptimopt.length );
			iLen = iLen + kptimopt.length;
		}
		this.packet[iLen++] = 0x1C;
		System.arraycopy(org.getBytes(), 0, this.packet, iLen, org.length());
		iLen = iLen + org.length();
		this.packet[iLen++] = 0x1C;
		System.arraycopy(bizType.getBytes(), 0, this.packet, iLen, bizType.length());
		iLen = iLen + bizType.length();
		this.packet[iLen++] = 0x03;		// ETX
		// Unlike the payment request, this packet has no length field. The LRC is stored right
		// after ETX.
		this.packet[iLen] = (byte) LRC(this.packet, iLen);
		packetLen = iLen + 1;

		byte[] TempPacket = new byte[packetLen];
		System.arraycopy(packet, 0, TempPacket, 0, TempPacket.length);

		return TempPacket;
	}

	/**
	 * Same request layout as MakeRequestOfClientInfo, but for this reader the response header is 4
	 * bytes and only the serial is read.
	 */
	public byte[] MakeRequestOfClientInfoByZoaReader(String manageNum,
										  String devId,
										  String gubun,
										  String DATA,
										  String org,
										  String bizType,
										  String mOpt,
										  byte[] byReadClientData
	) {

		LogcatManager.ShowLogcat(3,"가맹점 정보 다운로드 시작 ");

		int		iOffset			= 0 ;
		int 	iLen 			= 0			;		// 전문 길이

		byte[]	btClientData= new byte[byReadClientData.length];	// 가맹점 정보
		int j=0;

		for(int i=4;i<byReadClientData.length;i++)
		{
			btClientData[j++]=byReadClientData[i];
		}

		String sClientData = new String(btClientData);

		/* 리더기 시리얼 */
		iOffset = 16 + 12;
		String sSdrdata = sClientData.substring( iOffset - 12, iOffset );
		LogcatManager.ShowLogcat(3,"리더기 시리얼    : "+sSdrdata);

		/****************************
		 ** Make Data Exchange format **
		 ****************************/
		iLen = 0 ;
		this.packet[iLen++] = 0x02;		// STX
		System.arraycopy(manageNum.getBytes(), 0, this.packet, iLen, 1);
		iLen += 1;
		LogcatManager.ShowLogcat(3,"제조원 코드    : ");
		System.arraycopy(devId.getBytes(), 0, this.packet, iLen, 10);
		iLen = iLen + 10;
		this.packet[iLen++] = 0x1C;
		LogcatManager.ShowLogcat(3,"리더기 시리얼ㅇㅇㅇㅇㅇ");
		System.arraycopy(sSdrdata.getBytes(), 0, this.packet, iLen, sSdrdata.length());
		iLen = iLen + sSdrdata.length();
		this.packet[iLen++] = 0x1C;
		System.arraycopy(gubun.getBytes(), 0, this.packet, iLen, gubun.length());
		iLen = iLen + gubun.length();
		this.packet[iLen++] = 0x1C;
		System.arraycopy("NC00".getBytes(), 0, this.packet, iLen, DATA.length());
		iLen = iLen + "NC00".length();
		if( mOpt.length()>0){
			byte[] kptimopt= Base64.decode(mOpt,Base64.NO_WRAP);
			System.arraycopy( kptimopt , 0 , this.packet , iLen , kptimopt.length );
			iLen = iLen + kptimopt.length;
		}
		this.packet[iLen++] = 0x1C;
		System.arraycopy(org.getBytes(), 0, this.packet, iLen, org.length());
		iLen = iLen + org.length();
		this.packet[iLen++] = 0x1C;
		System.arraycopy(bizType.getBytes(), 0, this.packet, iLen, bizType.length());
		iLen = iLen + bizType.length();
		this.packet[iLen++] = 0x03;		// ETX
		this.packet[iLen] = (byte)LRC(this.packet, iLen);
		packetLen = iLen + 1;

		byte[] TempPacket = new byte[packetLen];
		System.arraycopy(packet, 0, TempPacket, 0, TempPacket.length);

		return TempPacket;
	}
}
