package com.zallezo.appvpos.device.usbreader.usbmodule;

import android.util.Base64;
import android.util.Log;

import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.LogcatManager;
import java.util.Arrays;

public class EncMSRManager {

    /**
     * This instance buffer is overwritten on every call and zeroed before returning. Callers must
     * use the returned copy, not this field.
     */
    public byte[] packet = new byte[2048];
    private int packetLen = 0;

    public byte[] MAKE_ISPEC_USE_BYTEBUFFER_Cash_C1Reader(String tid, String cardnum, String slip, String OrgAP, String OrgDate, String StatusCode, String jtSABUN,
                                                          String storecode, String sendDate, String sendTime, String result, String ServEntri, String track1, String cardorgcode,
                                                          String CashMemo, String jtHP, String jtName, byte[] readtext, String ReaderJong)
    {
        String tempStr1, tempStr2;
        int i, j;
        int len;
        // ASCII 28 (file separator) delimits every field below. Empty optional fields still keep
        // their separator, so field positions stay fixed.
        byte Catecode1 = 28;
        String ProgramName = "OITR";// 프로그램 명 (고정)
        String IFKeyName = "TA";

        byte[] sendCode = {'0','0'};
        byte[] filler = new byte[1024];
        Arrays.fill(filler, (byte) 32);
        byte[] packetExmsrData;
        byte[] Track2 = new byte[20];
        byte[] TransactionCount = new byte[4];
        byte[] EncLength = new byte[4];
        byte[] Enc_track2 = new byte[512];
        byte[] PinIndex = new byte[2];
        byte[] PinData = new byte[32];
        byte[] Ta_D = new byte[16];
        String TaRandom ="################";

        LogcatManager.ShowLogcat(Log.DEBUG,"리더기 응답 전문 길이 : " + readtext.length);
        // Sized to the whole response, so the copy from offset 26 leaves the last 26 bytes zero.
        packetExmsrData = new byte[readtext.length];

        // A non-empty track1 selects the D1/D2 path, which skips parsing the reader response.
        // Track2, Enc_track2 and Ta_D then stay at their initial contents and are not sent.
        if(track1.length() > 0)
        {
            if(cardnum.equals("41")) tempStr1 = "D1";
            else tempStr1 = "D2";
        }
        else
        {
            if(cardnum.equals("41")) tempStr1 = "41";
            else tempStr1 = "42";

            // Bytes 4..19 of the reader response become the 16-byte random value sent later in the
            // TA field. The payload parsed below starts at byte 26.
            for (j = 0, i = 4; i < 20; i++) Ta_D[j++] = readtext[i];
            for (j = 0, i = 26; i < readtext.length; i++) packetExmsrData[j++] = readtext[i];

            byte[] MsrIcmsrIc = new byte[2];

            System.arraycopy(packetExmsrData, 0, MsrIcmsrIc, 0, 1); // MSR/IC 구분
            LogcatManager.ShowLogcat(Log.DEBUG, "MSR/IC 구분   : " + MsrIcmsrIc[0]);

            // Only the second byte of sendCode is taken from the reader. The first byte stays '0'.
            System.arraycopy(packetExmsrData, 1, sendCode, 1, 1); // FB사유 코드
            LogcatManager.ShowLogcat(Log.DEBUG, "FB사유 코드   : " + FTDriverUtil.byteArrayToHexString(sendCode));

            Arrays.fill(Track2, (byte) 32);
            System.arraycopy(packetExmsrData, 2, Track2, 0, 20); // 마스킹 카드번호 : Track1 마스킹 번호 20자리
            LogcatManager.ShowLogcat(Log.DEBUG, "마스킹 카드번호   : " + FTDriverUtil.byteArrayToHexString(Track2));

            System.arraycopy(packetExmsrData, 22, TransactionCount, 0, 4);//Transaction Count
            LogcatManager.ShowLogcat(Log.DEBUG, "Transaction Count : " + FTDriverUtil.byteArrayToHexString(TransactionCount));


            System.arraycopy(packetExmsrData, 26, EncLength, 0, 4);
            LogcatManager.ShowLogcat(Log.DEBUG, "암호화 데이터길이 : " + FTDriverUtil.byteArrayToHexString(EncLength));
            // ASCII 숫자 4자리 -> 길이
            len = (EncLength[0] & 0xFF) - 0x30;
            len = (len * 1000);
            len = len + ((EncLength[1] & 0xFF) - 0x30) * 100;
            len = len + ((EncLength[2] & 0xFF) - 0x30) * 10;
            len = len + ((EncLength[3] & 0xFF) - 0x30);
            // The encrypted track must fit between offset 30 and the end of the reader payload, or
            // the copy below would read past it.
            checkRange(30, len, packetExmsrData.length);
            Enc_track2 = new byte[len];
            System.arraycopy(packetExmsrData, 30, Enc_track2, 0, len);//Enc_track2
            System.arraycopy(packetExmsrData, 30, Enc_track2, 0, len);
            LogcatManager.ShowLogcat(Log.DEBUG, "암호화된 카드번호 : [" + len + "]" + FTDriverUtil.byteArrayToHexString(Enc_track2));

            System.arraycopy(packetExmsrData, 30 + len, PinIndex, 0, 2);

            // i now points just past the two PinIndex bytes, at the start of the PIN data.
            i = 30 + len + 2;
            // PIN length is two ASCII digits, for example "16" gives 16. Zero is allowed and
            // leaves PinData all zero bytes.
            len = (PinIndex[0] & 0xFF) - 0x30;
            len = (len * 10) + (PinIndex[1] & 0xFF) - 0x30;
            PinData = new byte[32];
            // Both checks run before the copy: the PIN must fit the 32-byte buffer and also lie
            // inside the payload.
            checkRange(0, len, PinData.length);
            checkRange(i, len, packetExmsrData.length);
            if(len > 0) System.arraycopy(packetExmsrData, i, PinData, 0, len);
            i = i + len;
            LogcatManager.ShowLogcat(Log.DEBUG, "비밀번호 INDEX   : " + FTDriverUtil.byteArrayToHexString(PinIndex));
            LogcatManager.ShowLogcat(Log.DEBUG, "비밀번호 DATA    : " + FTDriverUtil.byteArrayToHexString(PinData));

            byte[] readtextEMV = new byte[2];
            byte[] readtextEMV_LEN = new byte[4];

            // 0x49 is ASCII 'I' (IC). The EMV block follows the PIN data here.
            if (MsrIcmsrIc[0] == 0x49)//IC
            {
                System.arraycopy(packetExmsrData, i, readtextEMV, 0, 1); // EMV_FLAG.
                LogcatManager.ShowLogcat(Log.DEBUG, "EMV FLAG         : " + readtextEMV[0]);
                i++; // SKIP READTEXTEMV

                System.arraycopy(packetExmsrData, i, readtextEMV_LEN, 0, 4);
                LogcatManager.ShowLogcat(Log.DEBUG, "EMV 데이터길이  : " + FTDriverUtil.byteArrayToHexString(readtextEMV_LEN));
                i = i + 4;
                //-- data length --
                len = (readtextEMV_LEN[0] & 0xFF) - 0x30;
                len = (len * 1000);
                len = len + ((readtextEMV_LEN[1] & 0xFF) - 0x30) * 100;
                len = len + ((readtextEMV_LEN[2] & 0xFF) - 0x30) * 10;
                len = len + ((readtextEMV_LEN[3] & 0xFF) - 0x30);
                // The EMV length is checked against the payload the same way as the encrypted
                // track.
                checkRange(i, len, packetExmsrData.length);
                byte[] emv_data = new byte[len];

                System.arraycopy(packetExmsrData, i, emv_data, 0, len);
                LogcatManager.ShowLogcat(Log.DEBUG, "EMV 데이터[" + Integer.toString(len) + "] : " + FTDriverUtil.byteArrayToHexString(emv_data));
            }

            // 0x4D is ASCII 'M' (MSR).
            if (MsrIcmsrIc[0] == 0x4D)//MSR
            {
                if ((sendCode[0] == '1') && (sendCode[1] == '3')) { // FallBack이면서 13 인경우..
                }
            }
        }

        // STX opens the frame and ETX (0x03) closes it near the end.
        packet[0] = 2;
        packet[1] = 'I'; // recipientproduct code
        // Codes 41/42 get 'S' and service "DK1". The D1/D2 retry codes get 'K' and "POS".
        if (tempStr1.equals("41") || tempStr1.equals("42")) packet[2] = 'S';
        else packet[2] = 'K';
        // Placeholder for the total length, overwritten once the frame is complete.
        System.arraycopy("0000".getBytes(), 0, packet, 3, 4);  // 전문길이
        if(tempStr1.equals("41") || tempStr1.equals("42")) System.arraycopy("DK1".getBytes(), 0, packet, 7, 3);  // SEVICECODE 솔루션
        else System.arraycopy("POS".getBytes(), 0, packet, 7, 3);  // SEVICECODE 솔루션
        System.arraycopy(tempStr1.getBytes(), 0, packet, 10, 2);  // 거래구분코드
        packet[12] = Catecode1;  // Catecode1
        // Fixed-width copies like this one need tid to have at least 10 bytes, or arraycopy
        // throws. The same applies to jtHP (12), storecode (6) and a non-empty jtSABUN (10).
        System.arraycopy(tid.getBytes(), 0, packet, 13, 10);  // 밴사 TERMINAL ID
        packet[23] = Catecode1;  // Catecode1
        if (tempStr1.equals("D1") || tempStr1.equals("D2")) // 재결제
        {
            LogcatManager.ShowLogcat(Log.DEBUG, "Track2    : " + "생략");
            int len2 = track1.toString().length();
            String.format("%02d", len2);
            System.arraycopy(track1.getBytes(), 0, packet, 24, len2);  // Track2
            i = 24 + len2;  // Catecode1
        }
        else// 일반결제
        {
            // 'E' marks the encrypted-track layout: masked number, transaction count, ASCII
            // length, then the encrypted bytes.
            packet[24] = 'E';  // N(신규카드),E(ENCTRACK)
            System.arraycopy(Track2, 0, packet, 24 + 1, 20);  // Track2
            i = 24 + 1 + 20;
            System.arraycopy(TransactionCount, 0, packet, i, 4);//Transaction Count
            i = i + 4;
            System.arraycopy(EncLength, 0, packet, i, 4);
            i = i + 4;
            // Guards the 2048-byte frame against a long encrypted track.
            checkRange(i, Enc_track2.length, packet.length);
            System.arraycopy(Enc_track2, 0, packet, i, Enc_track2.length);//Enc_track2
            i = i + Enc_track2.length;
        }
        packet[i] = Catecode1;  // Catecode1
        System.arraycopy(StatusCode.getBytes(), 0, packet, i + 1, 2);  // STATUSCODE
        packet[i + 3] = Catecode1;  // Catecode1
        System.arraycopy(slip.getBytes(), 0, packet, i + 4, slip.length());  // BILLNO
        i = i + 4 + slip.length();
        packet[i] = Catecode1;  // Catecode1
        i++;
        System.arraycopy(sendDate.getBytes(), 0, packet, i, sendDate.length());  // 거래일자
        i = i + sendDate.length();
        packet[i] = Catecode1;  // Catecode1
        i++;
        System.arraycopy(sendTime.getBytes(), 0, packet, i, sendTime.length());  // 거래시간
        i = i + sendTime.length();
        packet[i] = Catecode1;  // Catecode1
        i++;
        // Only D2 and 42 carry the original approval number and date. Other codes leave these
        // fields empty between separators.
        if (tempStr1.equals("D2") || tempStr1.equals("42")) // 재결제
        {
            System.arraycopy(OrgAP.getBytes(), 0, packet, i, OrgAP.length());  // 원거래승인번호
            i = i + OrgAP.length();
            LogcatManager.ShowLogcat(Log.DEBUG,"원거래 승인번호      : " + OrgAP);
        }
        packet[i] = Catecode1;  // Catecode1
        i++;
        if (tempStr1.equals("D2") || tempStr1.equals("42")) // 재결제
        {
            System.arraycopy(OrgDate.getBytes(), 0, packet, i, OrgDate.length());  // 원거래 승인일자
            i = i + OrgDate.length();
            LogcatManager.ShowLogcat(Log.DEBUG, "원거래 승인일자      : " + OrgDate);
        }
        packet[i] = Catecode1;  // Catecode1
        i++;
        packet[i] = Catecode1;  // Catecode1
        i++;
        packet[i] = Catecode1;  // Catecode1
        i++;
        // S2 or Z2 maps to 'F', S3 maps to 'E', and anything else maps to 'G'.
        if (ServEntri.equals("S2") || ServEntri.equals("Z2")) packet[i] = 'F';  // FALLBACK
        else if (ServEntri.equals("S3")) packet[i] = 'E';  // 복합단말기(포인트물품권)
        else packet[i] = 'G';  // 카드리스단말기
        i++;
        packet[i] = Catecode1;  // Catecode1
        i++;
        packet[i] = Catecode1;  // Catecode1
        i++;
        packet[i] = Catecode1;  // Catecode1
        i++;
        packet[i] = Catecode1;  // Catecode1
        i++;
        packet[i] = Catecode1;  // Catecode1
        i++;
        packet[i] = Catecode1;  // Catecode1
        i++;
        System.arraycopy(ProgramName.getBytes(), 0, packet, i, 4);  // IF KEYNAME,
        i = i + 4;
        System.arraycopy(storecode.getBytes(), 0, packet, i, 6);  // 고정STORECODE
        i = i + 6;
        packet[i] = Catecode1;  // Catecode1
        i++;
        packet[i] = Catecode1;  // Catecode1
        i++;
        if(ReaderJong.length() == 2 && ReaderJong.equals("GE")) System.arraycopy(ReaderJong.getBytes(), 0, packet, i, 2);
        packet[i] = Catecode1;  // Catecode1
        i++;
        packet[i] = Catecode1;  // Catecode1
        i++;
        packet[i] = Catecode1;  // Catecode1
        i++;
        packet[i] = Catecode1;  // Catecode1
        i++;
        packet[i] = Catecode1;  // Catecode1
        i++;
        packet[i] = Catecode1;  // Catecode1
        i++;
        System.arraycopy("A".getBytes(), 0, packet, i, 1);  // 1BYTE
        i++;
        packet[i] = Catecode1;  // Catecode1
        i++;
        packet[i] = Catecode1;  // Catecode1
        i++;
        packet[i] = Catecode1;  // Catecode1
        i++;
        packet[i] = Catecode1;  // Catecode1
        i++;

        // Six blocks are always present. The card-org and cash-memo blocks each add one, giving
        // "06" to "08" as two digits.
        int CntBlock = 6;
        if(cardorgcode.equals("Y")) CntBlock++;
        if(CashMemo.length() > 0) CntBlock++;

        tempStr2  = String.format("%02d",CntBlock);
        System.arraycopy(tempStr2.getBytes(), 0, packet, i, tempStr2.length());  // 블럭수
        i = i + tempStr2.length();
        packet[i] = Catecode1;  // Catecode1
        i++;
        //-- CAT Information --
        System.arraycopy("CT02".getBytes(), 0, packet, i, 4);  // CAT BLOCK 명시
        i = i + 4;
        packet[i] = Catecode1;  // Catecode1
        i++;
        System.arraycopy("TF".getBytes(), 0, packet, i, 2);  // TID 정보
        i = i + 2;
        System.arraycopy(result.getBytes(), 0, packet, i, result.length());
        i = i + result.length();
        packet[i] = Catecode1;  // Catecode1
        i++;
        System.arraycopy("SN".getBytes(), 0, packet, i, 2);  // 단말기 일련번호  IF 추가
        i = i + 2;
        System.arraycopy(jtHP.getBytes(), 0, packet, i, 12);
        i = i + 12;
        packet[i] = Catecode1;  // Catecode1
        i++;
        System.arraycopy("BN".getBytes(), 0, packet, i, 2);  // 사업자 번호
        i = i + 2;
        if(jtSABUN.length() > 0)
        {
            System.arraycopy(jtSABUN.getBytes(), 0, packet, i, 10);
            i = i + 10;
        }
        packet[i] = Catecode1;  // Catecode1
        i++;
        //-- IC Information --
        System.arraycopy("KSC".getBytes(), 0, packet, i, 3);  // 결제사업자코드-CAT Info
        i = i + 3;
        packet[i] = Catecode1;  // Catecode1
        i++;
        System.arraycopy(IFKeyName.getBytes(), 0, packet, i, IFKeyName.length());  // IF004(RANDOM KEY)
        i = i + IFKeyName.length();

        // The D codes have no reader data, so a fixed 16-character value fills the TA field
        // instead.
        if(tempStr1.equals("D1") || tempStr1.equals("D2")) System.arraycopy(TaRandom.getBytes(), 0, packet, i, 16);
        else System.arraycopy(Ta_D, 0, packet, i, 16);

        i = i + 16;
        String chkIp = Constants.AppName;
        System.arraycopy(chkIp.getBytes(), 0, packet, i, chkIp.length());  // 앱 이름
        i = i + chkIp.length();
        packet[i] = Catecode1;  // Catecode1
        i++;
        //-- Card ORG Info --
        if(cardorgcode.equals("Y"))
        {
            System.arraycopy("MB00".getBytes(), 0, packet, i, 4);  // 발급사코드
            i = i + 4;
            packet[i] = Catecode1;  // Catecode1
            i++;
        }
        //-- CASH Memo -- 현금영수증 관련
        if(CashMemo.length() > 0)
        {
            System.arraycopy("UNQ".getBytes(), 0, packet, i, 3);  // UNQ
            i = i + 3;
            // The memo arrives Base64-encoded and is placed into the frame as raw decoded bytes. A
            // long memo is not range-checked against the buffer.
            byte[] temp_cash_data = Base64.decode(CashMemo, Base64.NO_WRAP);
            System.arraycopy(temp_cash_data, 0, packet, i, temp_cash_data.length);
            i = i + temp_cash_data.length;
            packet[i] = Catecode1;  // Catecode1
            i++;
        }
        // ETX
        packet[i] = 0x03;
        i++;
        // After ETX, i is the index of the LRC byte, so i + 1 is the full frame length including
        // LRC. For example, ETX at 199 gives i = 200 and length "0201".
        tempStr2  = String.format("%04d",i+1);// 전문길이
        System.arraycopy(tempStr2.getBytes(), 0, packet, 3, 4);
        // The LRC is computed over the frame before position i and stored as the final byte.
        packet[i] = (byte) LRC(packet, i);// LRC
        packetLen = i + 1;

        byte[] packetData = new byte[packetLen];
        System.arraycopy(packet,0,packetData, 0,packetLen);

        // Wiping happens only after packetData has been copied out, so the returned bytes are not
        // cleared.
        FTDriverUtil.Dmemset(packetExmsrData);
        FTDriverUtil.Dmemset(Track2);
        FTDriverUtil.Dmemset(packet);

        return packetData;
    }

    /**
     * Throws unless 0 <= offset and 0 <= len and offset + len <= limit. The test is written as
     * offset > limit - len so a large len cannot overflow the sum.
     */
    private static void checkRange(int offset, int len, int limit) {
        if (len < 0 || offset < 0 || offset > limit - len) {
            throw new IllegalArgumentException("length out of range: " + len);
        }
    }

}
