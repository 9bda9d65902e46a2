package com.zallezo.appvpos.device.usbreader.usbmodule;

import android.util.Base64;
import android.util.Log;

import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.LogcatManager;

public class EncMSRManager {
    public byte[] packet = new byte[2048];
    private int packetLen = 0;

    public byte[] MAKE_ISPEC_USE_BYTEBUFFER_ZoaReader(String modelNo, String issueSign, String pan, String svcCateCode
            , String emvCode, String svcCode, int kpk_keyIndexLen, byte[] kpk_keyIndex, String merchant_name, String tmsver
            , String panModeSign, String encKeyId, String merchant_num, String fallbackCode, String checkEscapeCard
            , String fido_struct, String reader_serial_no, String merchant_address, byte[] encCardInfo
            , String TokenTableFileSign, String mac_value){

        byte[] cardIndexBuff = new byte[20];

        byte[] encPanLen = new byte[2];

        byte[] eftPacket = new byte[encCardInfo.length];

        int eftPos = 0;

        for(int i=10; i<encCardInfo.length; i++)
        {
            eftPacket[eftPos++] = encCardInfo[i];
        }

        LogcatManager.ShowLogcat(Log.DEBUG, "[EncMSRManger] 리더기 응답 전문 길이 : " + encCardInfo.length);

        byte[] transactionType = new byte[2];
        System.arraycopy(eftPacket, 0, transactionType, 0, 1);
        LogcatManager.ShowLogcat(Log.DEBUG, "[EncMSRManger] 거래 구분   : " + (int) transactionType[0]);

        byte[] cardstate = { '0', '0' };
        System.arraycopy(eftPacket, 1, cardstate, 1, 1);
        LogcatManager.ShowLogcat(Log.DEBUG, "[EncMSRManger] FB사유 코드 : " + FTDriverUtil.byteArrayToHexString(cardstate));

        System.arraycopy(eftPacket, 2, cardIndexBuff, 0, 20);
        LogcatManager.ShowLogcat(Log.DEBUG, "마스킹 카드번호 : " + FTDriverUtil.byteArrayToHexString(cardIndexBuff));

        byte[] seqNo = new byte[4];
        System.arraycopy(eftPacket, 22, seqNo, 0, 4);
        LogcatManager.ShowLogcat(Log.DEBUG, "Transaction Count : " + FTDriverUtil.byteArrayToHexString(seqNo));

        byte[] encPAN = new byte[4];
        System.arraycopy(eftPacket, 26, encPanLen, 0, 2);
        LogcatManager.ShowLogcat(Log.DEBUG, "암호화 데이터길이 : " + FTDriverUtil.byteArrayToHexString(encPAN));
        int encDataLen = (encPanLen[0] << 8) | (encPanLen[1] & 0xFF);
        byte[] encData = new byte[encDataLen];
        System.arraycopy(eftPacket, 28, encData, 0, encDataLen);

        byte[] baseEnc64_data=Base64.encode(encData,Base64.NO_WRAP);

        System.arraycopy(String.format("%04d",baseEnc64_data.length).getBytes(), 0, encPAN, 0, 4);

        eftPos = 28 + encDataLen;
        LogcatManager.ShowLogcat(Log.DEBUG, "암호화된 카드번호 : [" + encDataLen + "]" + FTDriverUtil.byteArrayToHexString(encData));

        byte[] pin_index = new byte[2];
        byte[] pin_mfk = new byte[32];
        byte[] emv_slip_type = new byte[2];
        byte[] emv_tag_len = new byte[4];

        int pinKeylen = 0;
        int len = 0;
        byte[] emvData = null;

        if(transactionType[0] == 'I' || transactionType[0] == 'N')
        {
            System.arraycopy(eftPacket, eftPos, pin_index, 0, 2); // PIN BLOCK INDEX
            eftPos += 2;

            pinKeylen = (pin_index[0] & 0xFF) - 0x30;
            pinKeylen = pinKeylen * 10 + ((pin_index[1]  & 0xFF) - 0x30);

            if(pinKeylen > 0)
                System.arraycopy(eftPacket, eftPos, pin_mfk, 0, pinKeylen); // PIN DATA
            eftPos += pinKeylen;

            LogcatManager.ShowLogcat(Log.DEBUG, "비밀번호 INDEX   : " + FTDriverUtil.byteArrayToHexString(pin_index));
            LogcatManager.ShowLogcat(Log.DEBUG, "비밀번호 DATA    : [" + pinKeylen + "]");


            System.arraycopy(eftPacket, eftPos, emv_slip_type, 0, 1);
            LogcatManager.ShowLogcat(Log.DEBUG, "EMV FLAG         : " + (int)emv_slip_type[0]);

            eftPos++;
            System.arraycopy(eftPacket, eftPos, emv_tag_len, 0, 4);
            LogcatManager.ShowLogcat(Log.DEBUG, "EMV 데이터길이  : " + FTDriverUtil.byteArrayToHexString(emv_tag_len));
            len = ((emv_tag_len[0] & 0xFF) - 0x30) * 1000 + ((emv_tag_len[1] & 0xFF) - 0x30) * 100 + ((emv_tag_len[2] & 0xFF) - 0x30) * 10 + (emv_tag_len[3] & 0xFF) - 0x30;

            emvData = new byte[len];
            System.arraycopy(eftPacket, eftPos + 4, emvData, 0, len);
            LogcatManager.ShowLogcat(Log.DEBUG, "EMV 데이터[" + Integer.toString(len) + "] : " + FTDriverUtil.byteArrayToHexString(emvData));
        }

        int cancelCode = 0;
        if(transactionType[0] == 'M')
        {
            cancelCode = ((cardstate[0] & 0xFF) - 0x30) * 10 + (cardstate[1]& 0xFF) - 0x30;
        }

        String sendIssueSign;
        if(issueSign.equals("S0"))
        {
            if((transactionType[0] == 'I') || (transactionType[0] == 'N') || (cancelCode > 0))
                sendIssueSign = "S0";
            else
                sendIssueSign = "10";
        }
        else if(issueSign.equals("S1"))
        {
            if((transactionType[0] == 'I') || (transactionType[0] == 'N') || (cancelCode > 0))
                sendIssueSign = "S1";
            else
                sendIssueSign = "11";
        }
        else
        {
            sendIssueSign = "";
        }

        int pos = 0;
        // 1. <stx>
        packet[pos++] = (byte)0x02;

        // 2. ZoneCommand 'I'
        packet[pos++] = (byte)'I';

        // 3. DeviceRead InterFace 'I' (IC:'I','N' 또는 Fallback), 'S' (MS)
        if((transactionType[0] == 'I') || (transactionType[0] == 'N'))
            packet[pos++] = (byte)'I';
        else
        {
            if(cancelCode > 0)
                packet[pos++] = (byte)'I';
            else
                packet[pos++] = (byte)'S';
        }

        // 4. 전문 길이 (ETX 뒤에 채움)
        System.arraycopy("0000".getBytes(), 0, packet, pos, 4);
        pos += 4;

        // 5. KeyType
        System.arraycopy("DK1".getBytes(), 0, packet, pos, 3);
        pos += 3;

        // 6. IssueSign
        System.arraycopy(sendIssueSign.getBytes(), 0, packet, pos, 2);
        pos += 2;

        // 7. Comma
        packet[pos++] = 0x1C;

        // 7.1 Model No
        System.arraycopy(modelNo.getBytes(), 0, packet, pos, 10);
        pos += 10;

        // 8. Comma
        packet[pos++] = 0x1C;

        // 9. <Enc>
        packet[pos++] = 0x45;

        // 10. Enc Info
        System.arraycopy(cardIndexBuff, 0, packet, pos, 20);
        pos += 20;

        // 11. EMV Transaction Count
        System.arraycopy(seqNo, 0, packet, pos, 4);
        pos += 4;

        // 12. 암호화 데이터 길이
        System.arraycopy(encPAN, 0, packet, pos, 4);
        pos += 4;

        // 13. 암호화 데이터
        System.arraycopy(baseEnc64_data, 0, packet, pos, baseEnc64_data.length);
        pos += baseEnc64_data.length;

        // 14. Comma
        packet[pos++] = 0x1C;

        // 15. 서비스코드
        System.arraycopy(svcCode.getBytes(), 0, packet, pos, 2);
        pos += 2;

        // 16. Comma
        packet[pos++] = 0x1C;

        // 17. Track2
        System.arraycopy(pan.getBytes(), 0, packet, pos, pan.length());
        pos += pan.length();

        // 18. Comma
        packet[pos++] = 0x1C;

        // 19. Track3
        System.arraycopy(panModeSign.getBytes(), 0, packet, pos, panModeSign.length());
        pos += panModeSign.length();

        // 20. Comma
        packet[pos++] = 0x1C;

        // 21. Encryption Key Id
        System.arraycopy(encKeyId.getBytes(), 0, packet, pos, encKeyId.length());
        pos += encKeyId.length();

        // 22. Comma
        packet[pos++] = 0x1C;

        // 23. EncryptTrack2
        if(issueSign.equals("S1")) {
            System.arraycopy(svcCateCode.getBytes(), 0, packet, pos, svcCateCode.length());
            pos += svcCateCode.length();
        }

        // 24. Comma
        packet[pos++] = 0x1C;

        // 25. EncryptTrack3
        if(issueSign.equals("S1")) {
            System.arraycopy(emvCode.getBytes(), 0, packet, pos, emvCode.length());
            pos += emvCode.length();
        }

        // 26. Comma
        packet[pos++] = 0x1C;

        // 27. Comma(마스킹 RRN은 공백)
        packet[pos++] = 0x1C;

        // 28. Comma(마스킹 APPROVALNO은 공백)
        packet[pos++] = 0x1C;

        // 29. Comma(마스킹 APPROVAL DATE은 공백)
        packet[pos++] = 0x1C;

        // 30. Card Direction
        if(fallbackCode.equals("S2") || fallbackCode.equals("Z2"))
            packet[pos++] = 'F';
        else if(fallbackCode.equals("S3"))
            packet[pos++] = 'E';
        else
            packet[pos++] = 'G';

        // 31. Comma
        packet[pos++] = 0x1C;

        // 32. Comma, Comma
        packet[pos++] = 0x1C;
        packet[pos++] = 0x1C;

        // 33. Comma
        packet[pos++] = 0x1C;

        // 34. Reader Group ID
        if(kpk_keyIndexLen > 0) {
            String tmskpk_length = String.format("%04d", kpk_keyIndexLen + 5);
            System.arraycopy(tmskpk_length.getBytes(), 0, packet, pos, 4);
            pos += 4;
        }
        packet[pos++] = 0x1C;

        // 34.1 TMS KPK
        if(kpk_keyIndexLen > 0) {
            System.arraycopy("KOVN2".getBytes(), 0, packet, pos, 5);
            pos +=5;

            System.arraycopy(kpk_keyIndex, 0, packet, pos, kpk_keyIndexLen);
            pos += kpk_keyIndexLen;
        }

        // 35. Comma
        packet[pos++] = 0x1C;

        // 36. Reader Modified Version
        System.arraycopy("OITR".getBytes(), 0, packet, pos, 4);
        pos += 4;
        System.arraycopy(tmsver.getBytes(), 0, packet, pos, 6);
        pos += 6;

        // 37. Comma
        packet[pos++] = 0x1C;

        // 38. Comma
        packet[pos++] = 0x1C;

        // 39. Token Table Version Sign (pos는 그대로 두어 뒤의 Comma로 덮임)
        if((TokenTableFileSign.length() == 2) && (TokenTableFileSign.equals("GE")))
        {
            System.arraycopy(TokenTableFileSign.getBytes(), 0, packet, pos, 2);
        }

        // 40. Comma
        packet[pos++] = 0x1C;

        // 41. Comma, Comma
        packet[pos++] = 0x1C;
        packet[pos++] = 0x1C;

        // 42. Fallback 여부
        if(cancelCode > 0) {
            System.arraycopy("F".getBytes(), 0, packet, pos, 1);
            pos++;
        }

        // 43. Comma
        packet[pos++] = 0x1C;

        // 44. Comma
        packet[pos++] = 0x1C;

        // 45. 거래 구분 'N'이면 EMV FLAG에 따라 'T' 또는 'N'
        if(transactionType[0] == 'N')
        {
            if(emv_slip_type[0] == 'T')
            {
                System.arraycopy("T".getBytes(), 0, packet, pos, 1);
            }
            else
            {
                System.arraycopy("N".getBytes(), 0, packet, pos, 1);
            }
            pos++;
        }

        // 46. Comma
        packet[pos++] = 0x1C;

        // 47. 결제방법
        System.arraycopy("A".getBytes(), 0, packet, pos, 1); // 고정
        pos += 1;

        // 48. Comma
        packet[pos++] = 0x1C;

        // 49. 비밀번호 INDEX
        System.arraycopy(pin_index, 0, packet, pos, 2);
        pos += 2;

        // 50. 비밀번호 DATA
        if(pinKeylen > 0) {
            System.arraycopy(pin_mfk, 0, packet, pos, pinKeylen);
            pos += pinKeylen;
        }

        // 51. Comma
        packet[pos++] = 0x1C;

        // 52. EMV 데이터
        if((transactionType[0] == 'I') || (transactionType[0] == 'N'))
        {
            System.arraycopy(emv_slip_type, 0, packet, pos, 1);
            pos += 1;
            System.arraycopy(emv_tag_len, 0, packet, pos, 4);
            pos += 4;
            System.arraycopy(emvData, 0, packet, pos, len);
            pos += len;
        }
        else // V0000
        {
            if(cancelCode > 0) {
                System.arraycopy("V0000".getBytes(), 0, packet, pos, 5);
                pos += 5;
            }
        }

        // 53. Comma, Comma, Comma
        packet[pos++] = 0x1C;
        packet[pos++] = 0x1C;
        packet[pos++] = 0x1C;

        int fieldcnt = 0;
        String _fieldcnt = "";

        // 54. 필드개수
        if(cancelCode > 0)
            fieldcnt++;
        if(checkEscapeCard.equals("Y"))
            fieldcnt++;
        if(fido_struct.length() > 0)
        {
            fieldcnt++;
            if(mac_value != null && mac_value.length() > 0)
                fieldcnt++;
        }

        _fieldcnt = String.format("%02d", 6 + fieldcnt); // 필수 6개
        System.arraycopy(_fieldcnt.getBytes(), 0, packet, pos, 2);
        pos += 2;

        // 55. Comma
        packet[pos++] = 0x1C;

        // 56. 카드사코드
        System.arraycopy("CT02".getBytes(), 0, packet, pos, 4);
        pos += 4;

        // 57. Comma
        packet[pos++] = 0x1C;

        // 58. 앱분류코드
        System.arraycopy("TF".getBytes(), 0, packet, pos, 2);
        pos += 2;

        // 59. 상점번호
        System.arraycopy(merchant_num.getBytes(), 0, packet, pos, merchant_num.length());
        pos += merchant_num.length();

        // 60. Comma
        packet[pos++] = 0x1C;

        // 61. 단말기 일련번호
        System.arraycopy("SN".getBytes(), 0, packet, pos, 2); // 고정값
        pos += 2;
        System.arraycopy(reader_serial_no.getBytes(), 0, packet, pos, 12);
        pos += 12;

        // 62. Comma
        packet[pos++] = 0x1C;

        // 63. 가맹점명
        System.arraycopy("BN".getBytes(), 0, packet, pos, 2); // 고정값
        pos += 2;
        if(merchant_name.length() > 0) {
            System.arraycopy(merchant_name.getBytes(), 0, packet, pos, 10);
            pos += 10;
        }

        // 64. Comma
        packet[pos++] = 0x1C;

        // 65. 가맹점주소
        System.arraycopy("KSC".getBytes(), 0, packet, pos, 3); // 고정값
        pos += 3;
        packet[pos++] = (byte)0x1C;

        System.arraycopy("TA".getBytes(), 0, packet, pos, "TA".length());
        pos += "TA".length();

        System.arraycopy(merchant_address.getBytes(), 0, packet, pos, 16);
        pos += 16;

        // 66. APP TYPE
        System.arraycopy(Constants.AppName.getBytes(), 0, packet, pos, Constants.AppName.length()); // 고정값
        pos += Constants.AppName.length();
        packet[pos++] = 0x1C;

        // 67. Fallback 사유 코드
        if(cancelCode > 0) {
            System.arraycopy(("FB"+String.format("%02d", cancelCode)).getBytes(), 0, packet, pos, 4);
            pos += 4;

            packet[pos++] = 0x1C; // Comma
        }

        // 68. Escape Card 여부
        if(checkEscapeCard.equals("Y")) {
            System.arraycopy("MB00".getBytes(), 0, packet, pos, 4);
            pos += 4;

            packet[pos++] = 0x1C; // Comma
        }

        // 69. 단말기 고유번호
        if(fido_struct.length() > 0) {
            System.arraycopy("UNQ".getBytes(), 0, packet, pos, 3); // 고정값
            pos += 3;

            byte[] fido_decode = Base64.decode(fido_struct, Base64.NO_WRAP);
            System.arraycopy(fido_decode, 0, packet, pos, fido_decode.length);
            pos += fido_decode.length;

            // 70. Comma
            packet[pos++] = 0x1C;

            // 71. MAC값
            if (mac_value != null && mac_value.length() > 0) {
                System.arraycopy("MAC".getBytes(), 0, packet, pos, 3); // 고정값
                pos += 3;

                System.arraycopy(mac_value.getBytes(), 0, packet, pos, mac_value.length());
                pos += mac_value.length();

                packet[pos++] = 0x1C; // Comma
            }
        }

        // 72. ETX
        int posETX = pos;
        packet[pos++] = 0x03;

        // 73. LENGTH (ETX와 LRC까지 포함)
        String strData = String.format("%04d", posETX + 2);
        System.arraycopy(strData.getBytes(), 0, packet, 3, 4);

        // 74. LRC
        byte LRC_DATA = (byte)LRC(packet, pos);
        packet[pos++] = LRC_DATA;

        packetLen = pos;

        byte[] buffer = new byte[pos];
        System.arraycopy(packet, 0, buffer, 0, pos);

        FTDriverUtil.Dmemset(eftPacket);
        FTDriverUtil.Dmemset(cardIndexBuff);
        FTDriverUtil.Dmemset(encData);
        FTDriverUtil.Dmemset(emvData);
        FTDriverUtil.Dmemset(packet);
        if(baseEnc64_data != null) FTDriverUtil.Dmemset(baseEnc64_data);

        return buffer;
    }

}
