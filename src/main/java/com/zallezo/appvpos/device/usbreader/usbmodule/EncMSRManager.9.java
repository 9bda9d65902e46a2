package com.zallezo.appvpos.device.usbreader.usbmodule;

import android.util.Base64;

import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.LogcatManager;
import java.util.Arrays;

public class EncMSRManager {
	public byte[] packet = new byte[2048];
	private int packetLen= 0;
	
	public byte[] MAKE_ISPEC_USE_BYTEBUFFER_Cash_ZoaReader(String cardNo, String cardCDCLi, String masterCode, String authKey, String authDate, String periodMonth, String periodDate, String c2_merId, String c3_TmnNo, 
			String c5_TrdDTime, String giftno, String city_code, String c0_DataId, String AddInfo, String CashQuota, String merInfo, String CashAmount, byte[] authInfoData, String c7_DayInstallment)
	{
		byte[]  b_FBST	= {0x30, 0x30};
		Arrays.fill(new byte[1024], (byte)0x20);
		byte[] 	b_cardNo = new byte[20];
		byte[]  TransactionCount = new byte[4];
		byte[]  b_encDataSize = new byte[4];
		byte[]  b_encLenRaw = new byte[2];
		byte[]  b_EncData;
		String Uni_Fld;
		String Fld_8					= "DK1";
		String c2_TrdTy					= "POS";

		LogcatManager.ShowLogcat(3,"리더기 응답 전문 길이 : " + authInfoData.length);	
		byte data[] = new byte[authInfoData.length];
		if(c0_DataId.length()>0){
			b_EncData = null;
			if(cardCDCLi.equals("41")){
				Uni_Fld = "D1";
			} else {
				Uni_Fld = "D2";
			}
		} else {
			if(cardCDCLi.equals("41")){
				Uni_Fld = "41";
			} else {
				Uni_Fld = "42";
			}
			
			// Skip the 10-byte reader response header
			for (int i=10; i < data.length; i++)
		    {
				data[i-10] = authInfoData[i];
		    }
			
			byte kindNM[]	= new byte[2];
			
			System.arraycopy(data, 0, kindNM, 0, 1);
			LogcatManager.ShowLogcat(3,"MSR/IC 구분   : " + kindNM[0]);
			
			System.arraycopy(data, 1, b_FBST, 1, 1);
			LogcatManager.ShowLogcat(3,"FB사유 코드   : " + FTDriverUtil.byteArrayToHexString(b_FBST));
			
			Arrays.fill(b_cardNo, (byte)0x20);
			System.arraycopy(data, 2, b_cardNo, 0, 20);
			LogcatManager.ShowLogcat(3,"마스킹 카드번호   : " +  FTDriverUtil.byteArrayToHexString(b_cardNo));
			
			System.arraycopy(data, 22, TransactionCount, 0, 4);
			LogcatManager.ShowLogcat(3,"Transaction Count : " +  FTDriverUtil.byteArrayToHexString(TransactionCount));
			
			System.arraycopy(data, 26, b_encLenRaw, 0, 2);
			LogcatManager.ShowLogcat(3,"암호화 데이터길이 : " +  FTDriverUtil.byteArrayToHexString(b_encDataSize));
			
			int encDataLen = b_encLenRaw[0] << 8 | b_encLenRaw[1] & 0xFF;
			byte[] temp_data = new byte[encDataLen];
			System.arraycopy(data, 28, temp_data, 0, encDataLen);
			b_EncData = Base64.encode(temp_data, Base64.NO_WRAP);
			// 4-digit decimal length of the Base64 encoded data
			System.arraycopy(String.format("%04d",b_EncData.length).getBytes(), 0, b_encDataSize, 0, 4);
			int deviceData = 28 + encDataLen;
			LogcatManager.ShowLogcat(3,"암호화된 카드번호 : [" + encDataLen + "]" + FTDriverUtil.byteArrayToHexString(temp_data));
			
			// IC card: PIN block and EMV data follow the encrypted card data
			if(kindNM[0] == (byte)0x49) {
				byte PINIndex[]	= new byte[2];
				System.arraycopy(data, deviceData, PINIndex, 0, 2);
				int index = encDataLen+30;
				int pinDataLen = (((PINIndex[0]&0xFF) - 0x30)*10) + (((PINIndex[1]&0xFF) - 0x30));
				
				byte PinData[] = new byte[32];
				if(pinDataLen>0)
				{
					System.arraycopy(data, index, PinData, 0, pinDataLen);
				}
				index +=pinDataLen;
				byte emvflag[] 		= new byte[2];
				LogcatManager.ShowLogcat(3,"비밀번호 INDEX   : " + FTDriverUtil.byteArrayToHexString(PINIndex));
				LogcatManager.ShowLogcat(3,"비밀번호 DATA    : [" + pinDataLen + "]");
				
				System.arraycopy(data, index, emvflag, 0, 1);
				LogcatManager.ShowLogcat(3,"EMV FLAG         : " + emvflag[0]);
				
				byte EMV_DATA_LEN[] = new byte[4];
				System.arraycopy(data, index+1, EMV_DATA_LEN, 0, 4);	
				LogcatManager.ShowLogcat(3,"EMV 데이터길이  : " + FTDriverUtil.byteArrayToHexString(EMV_DATA_LEN));
				int lenByte1 = ((EMV_DATA_LEN[0]&0xFF)-0x30)*1000;
				int lenByte2 = ((EMV_DATA_LEN[1]&0xFF)-0x30)*100;
				int lenByte3 = ((EMV_DATA_LEN[2]&0xFF)-0x30)*10;
				int lenByte4 = (EMV_DATA_LEN[3]&0xFF)-0x30;
				int emvLen = lenByte1+lenByte2+lenByte3+lenByte4;
				byte EMV_DATA[] = new byte[emvLen];
				
				System.arraycopy(data, index+5, EMV_DATA, 0, emvLen);
				LogcatManager.ShowLogcat(3,"EMV 데이터[" + Integer.toString(emvLen)  + "] : " + FTDriverUtil.byteArrayToHexString(EMV_DATA));
			}
		}
		
		packet[0] = 0x02;
		packet[1] = 0x49;
		
		if(Uni_Fld.equals("41") || Uni_Fld.equals("42")) {
			packet[2] = 0x53;
		}
		else{
			packet[2] = 0x4B;
		}
		
		// Total length placeholder, recalculated at the end
		System.arraycopy("0000".getBytes(), 0, packet, 3, 4);
		if(Uni_Fld.equals("41") || Uni_Fld.equals("42")) {
			System.arraycopy(Fld_8.getBytes(), 0, packet, 7, Fld_8.length());
		}
		else {
			System.arraycopy(c2_TrdTy.getBytes(), 0, packet, 7, c2_TrdTy.length());
		}
		System.arraycopy(Uni_Fld.getBytes(), 0, packet, 10, Uni_Fld.length());

		packet[12] = 0x1c;
		System.arraycopy(cardNo.getBytes(), 0, packet, 13, 10);
		packet[23] = 0x1c;
		
		int pos;
		if(!Uni_Fld.equals("D1") && !Uni_Fld.equals("D2")) {
			packet[24] = 0x45;
			System.arraycopy(b_cardNo, 0, packet, 25, 20);
			System.arraycopy(TransactionCount, 0, packet, 45, 4);
			System.arraycopy(b_encDataSize, 0, packet, 49, 4);
			System.arraycopy(b_EncData, 0, packet, 53, b_EncData.length);
			pos = 53 + b_EncData.length;
		}
		else{ 
			LogcatManager.ShowLogcat(3,"Track2    : 생략" );	
			int trackLen = c0_DataId.toString().length();
			System.arraycopy(c0_DataId.getBytes(),  0, packet, 24, trackLen);	
			pos = 24 + trackLen;
		}
		packet[pos] = 0x1C; // FS
		System.arraycopy(periodMonth.getBytes(), 0, packet, pos+1,  2);
		packet[pos+3] = 0x1C; // FS
		pos += 4;
		
		System.arraycopy(masterCode.getBytes(), 0, packet, pos, masterCode.length());
		pos += masterCode.length();
		packet[pos++] = 0x1C; // FS
		System.arraycopy(c3_TmnNo.getBytes(), 0, packet, pos, c3_TmnNo.length());
		pos += c3_TmnNo.length();
		packet[pos++] = 0x1C; // FS
		System.arraycopy(c5_TrdDTime.getBytes(), 0, packet, pos, c5_TrdDTime.length());
		pos += c5_TrdDTime.length();
		packet[pos++] = 0x1C; // FS
		
		if(Uni_Fld.equals("D2") || Uni_Fld.equals("42")) {
			System.arraycopy(authKey.getBytes(), 0, packet, pos, authKey.length());
			pos += authKey.length();
			LogcatManager.ShowLogcat(3,"원거래 승인번호      : " + authKey);
		}
		packet[pos++] = 0x1C; // FS
		if(Uni_Fld.equals("D2") || Uni_Fld.equals("42")) {
			System.arraycopy(authDate.getBytes(), 0, packet, pos, authDate.length());
			pos += authDate.length();
			LogcatManager.ShowLogcat(3,"원거래 승인일자      : " + authDate);
		}
		packet[pos+0] = 0x1C;
		packet[pos+1] = 0x1C;
		packet[pos+2] = 0x1C;
		
		if(city_code.equals("S2") || city_code.equals("Z2")){
			packet[pos+3] = 0x46;
		} else if(city_code.equals("S3")){
			packet[pos+3] = 0x45;
		} else {
			packet[pos+3] = 0x47;
		}
		pos += 4;
		
		packet[pos+0] = 0x1C;
		packet[pos+1] = 0x1C;
		packet[pos+2] = 0x1C;
		packet[pos+3] = 0x1C;
		packet[pos+4] = 0x1C;
		packet[pos+5] = 0x1C;
		System.arraycopy("OITR".getBytes(), 0, packet, pos+6, 4); 
		
		System.arraycopy(c2_merId.getBytes(), 0, packet, pos+10, 6); 
		packet[pos+16] 	= 0x1C;
		packet[pos+17] = 0x1C; 
		if(((c7_DayInstallment.length()==2)) && (c7_DayInstallment.equals("GE")))
			System.arraycopy(c7_DayInstallment.getBytes(), 0, packet, pos+18, 2);
		packet[pos+18] = 0x1C;
		packet[pos+19] = 0x1C;
		
		packet[pos+20] 	= 0x1C;
		packet[pos+21] 	= 0x1C;
		packet[pos+22] 	= 0x1C;
		packet[pos+23] 	= 0x1C;
		
		System.arraycopy("A".getBytes(), 0, packet, pos+24, 1);
		packet[pos+25] = 0x1C; 
		packet[pos+26] = 0x1C; 
		packet[pos+27] = 0x1C;
		packet[pos+28] = 0x1C;
		
		int retCnt = AddInfo.equals("Y")?1:0;
		retCnt = CashQuota.length()>0?retCnt+1:retCnt;
		String apprMsgLen = String.format("%02d",(6+retCnt));
		System.arraycopy(apprMsgLen.getBytes(), 0, packet, pos+29, 2);
		packet[pos+31] = 0x1C;
		System.arraycopy("CT02".getBytes(), 0, packet, pos+32, 4);
		packet[pos+36] = 0x1C; 
		System.arraycopy("TF".getBytes(),0,  packet, pos+37, 2);
		pos += 39;
		
		System.arraycopy(giftno.getBytes(), 0,  packet, pos,  giftno.length());
		pos += giftno.length();
		packet[pos] = 0x1C;
		
		System.arraycopy("SN".getBytes(), 0,  packet, pos+1, 2);
		System.arraycopy(merInfo.getBytes(), 0, packet, pos+3, 12);
		packet[pos+15] = 0x1c;
		
		System.arraycopy("BN".getBytes(), 0, packet, pos+16, 2);
		int bnEnd = pos+18;
		if(periodDate.length()>0){
			System.arraycopy(periodDate.getBytes(), 0, packet, bnEnd, 10);
			bnEnd = pos+28;
		}
		packet[bnEnd] = 0x1c;
		
		System.arraycopy("KSC".getBytes(), 0,  packet, bnEnd+1, 3);
		packet[bnEnd+4] 	= 0x1C;
		int taPos = bnEnd+5;
		System.arraycopy("TA".getBytes(), 0,  packet, taPos, "TA".length());
		taPos += "TA".length();
		System.arraycopy(CashAmount.getBytes(), 0, packet, taPos, 16);
		taPos += 16;
		String AppName = Constants.AppName;
		System.arraycopy(AppName.getBytes(), 0, packet, taPos, AppName.length());
		taPos += AppName.length();
		packet[taPos] 	= 0x1C;
		
		int mbPos = taPos+1;
		if(AddInfo.equals("Y")){
			System.arraycopy("MB00".getBytes(), 0, packet, mbPos, 4); 
			packet[taPos+5] = 0x1C;
			mbPos = taPos+6;
		}
		
		if(CashQuota.length()>0)
		{
			System.arraycopy("UNQ".getBytes(), 0, packet, mbPos, 3); 
			mbPos += 3;
			byte tmpUNQ[];
			tmpUNQ = Base64.decode(CashQuota, Base64.NO_WRAP);
			System.arraycopy(tmpUNQ, 0, packet, mbPos, tmpUNQ.length); 	
			mbPos += tmpUNQ.length;
			packet[mbPos] 	= 0x1C;
			mbPos += 1;			
		}
		
		// ETX, followed by the LRC byte
		packet[mbPos] 	= 0x03;
		int struct_len = mbPos+2;
		
		// 전체길이 재계산
		System.arraycopy(String.format("%04d",struct_len).getBytes(), 0, packet, 3, 4);
		packet[struct_len-1] = (byte) LRC(packet,struct_len-1);
		packetLen = struct_len;
		byte tmpPacket[] = new byte[struct_len];
		System.arraycopy(packet, 0, tmpPacket, 0, struct_len);	
		
		FTDriverUtil.Dmemset(data);
		FTDriverUtil.Dmemset(b_cardNo);		
		FTDriverUtil.Dmemset(packet);		
		if(b_EncData != null)
			FTDriverUtil.Dmemset(b_EncData);
		
		return tmpPacket;
	}
}
