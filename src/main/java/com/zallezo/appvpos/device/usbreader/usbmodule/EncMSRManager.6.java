package com.zallezo.appvpos.device.usbreader.usbmodule;

import android.util.Base64;
import com.zallezo.appvpos.common.LogcatManager;

public class EncMSRManager {
	private int packetLen = 0;
	public byte[] packet = new byte[2048];

    private boolean isDongleType;


    // 가맹점 정보 등록 - 요청
    public byte[] MakeRequestOfClientInfoByC1Reader(
            String READER_TYPE ,
            String m_strTerminalVendorCode ,
            String m_strTerminalType ,
            String m_strMfmCode ,
            String m_strAdditionalTerminalInfo ,
            String encrypted_c1_ver_str,
            String ENCRYPTED_BITMAP ,
            byte[] req
    ) {
        LogcatManager.ShowLogcat(3, "가맹점 정보 다운로드 시작 ");

        //POS_SYS_SRL_NO : (리더기 시리얼번호) C1수신값 시리얼번호 추출하기.
        byte[] c1_ret = new byte[req.length];
        int i = 4;
        int j = 0;
        while (i < req.length) {
            c1_ret[j] = req[i];
            i++;
            j++;
        }
        String c1_recv = new String(c1_ret);

        // The reader serial is characters 16 to 27 of the C1 reply after its 4-byte header. A
        // shorter reply throws StringIndexOutOfBoundsException.
        String POS_SYS_SRL_NO = c1_recv.substring(16, 28);
        LogcatManager.ShowLogcat(3, "리더기 시리얼    : " + POS_SYS_SRL_NO);


        /**********************************************/
        /* Packet Setting                             */
        /**********************************************/
        packet[0] = (byte)0x02;
        /**********************************/
        /** 리더기 구분 (1)               */
        /**********************************/
        System.arraycopy(READER_TYPE.getBytes(), 0, packet, 1, 1);
        /**********************************/
        /** 제조원 코드 (10)              */
        /**********************************/
        // VAN_CORP_CODE   : 제조원 코드
        LogcatManager.ShowLogcat(3, "제조원 코드    : ");
        System.arraycopy(m_strTerminalVendorCode.getBytes(), 0, packet, 2, 10);
        packet[12] = 0x1C;
        /**********************************/
        /** 단말기 디바이스 시리얼번호(12) */
        /**********************************/

        LogcatManager.ShowLogcat(3, "리더기 시리얼ㅇㅇㅇㅇㅇ");

        // The 12-character serial sits at 13..24, with a 0x1C separator at 25. Later fields use a
        // running offset.
        System.arraycopy(POS_SYS_SRL_NO.getBytes(), 0, packet, 13, POS_SYS_SRL_NO.length());
        packet[13 + POS_SYS_SRL_NO.length()] = 0x1C;
        int offset = 14 + POS_SYS_SRL_NO.length();
        /**********************************/
        /** 단말기 모델명                 */
        /**********************************/
        System.arraycopy(m_strTerminalType.getBytes(), 0, packet, offset, m_strTerminalType.length());
        offset += m_strTerminalType.length();
        packet[offset++] = 0x1C;
        /**********************************/
        /** 결재수단                      */
        /**********************************/
        System.arraycopy("NC00".getBytes(), 0, packet, offset, m_strMfmCode.length());
        offset += "NC00".length();
        /**********************************/
        /** Bitmap                        */
        /**********************************/
        if (ENCRYPTED_BITMAP.length() > 0) {
        	// The bitmap arrives Base64 and is sent as raw decoded bytes.
        	byte[] tmp = Base64.decode(ENCRYPTED_BITMAP, Base64.NO_WRAP);
        	System.arraycopy(tmp, 0, packet, offset, tmp.length);
        	offset += tmp.length;
        }
        packet[offset++] = 0x1C;

        /**********************************/
        /** 추가 입력사항                 */
        /**********************************/
        System.arraycopy(m_strAdditionalTerminalInfo.getBytes(), 0, packet, offset, m_strAdditionalTerminalInfo.length());
        offset += m_strAdditionalTerminalInfo.length();
        packet[offset++] = 0x1C;
        /**********************************/
        /** 암호화형식 C1 펌웨어 버전      */
        /**********************************/
        System.arraycopy(encrypted_c1_ver_str.getBytes(), 0, packet, offset, encrypted_c1_ver_str.length());
        offset += encrypted_c1_ver_str.length();


        /***** 종료부분 *******/
        packet[offset] = 0x03;
        // The LRC covers everything from STX through ETX, which is offset+1 bytes.
        byte LRC = (byte)LRC(packet, offset + 1);
        packet[offset + 1] = LRC;

        packetLen = offset + 2;

        byte[] RequestStr = new byte[packetLen];
        System.arraycopy(packet, 0, RequestStr, 0, packetLen);


        return RequestStr;
    }

    // 키 다운로드 (가맹점  키) - 요청
    public byte[] MakeRequestOfKeyDownload_USE_BYTEBUFFER(
            String READER_TYPE ,
            String ENCRYPTED_DEVICE_VERSION_STR ,
            String ENCRYPTED_HW_ID_STR ,
            byte[] rawByteArray
    ) {

        byte[] rebuildByteArray = new byte[rawByteArray.length];
        String order = "";

        /* 동글 여부에 따라 구분값 위치와 데이터 시작 위치가 다름 */
        int i =0 , j=0;
        // A dongle frame has one extra leading byte. The order byte is at 4 instead of 3, and the
        // payload starts at 9 instead of 8. Every later offset depends on this start.
        if(isDongleType){

            order = String.format("%02X" , ((int)rawByteArray[4] & 0xFF));
            i = 9; j = 0;
            while (i < rawByteArray.length) {
                rebuildByteArray[j] = rawByteArray[i];
                i++; j++;
            }
        }else{
            order = String.format("%02X" , ((int)rawByteArray[3] & 0xFF));
            i = 8; j = 0;
            while (i < rawByteArray.length) {
                rebuildByteArray[j] = rawByteArray[i];
                i++; j++;
            }
        }

        byte[] REQ_TYPE_CATEGORY = new byte[2];                     // 요청 (거래)구분
        byte[] REQ_INSTN_ID      = new byte[2];                     // 기관코드
        byte[] ENC_KEY_TYPE      = new byte[2];                     // 암호화 타입
        byte[] ENC_KEY_VERS      = new byte[2];                     // Key 버전
        byte[] ENC_KEY_VERS_LEN  = new byte[4];                     // 파라미터 길이
        byte[] ENC_KEY_VERS_VAL  = null;                     // 파라미터 값
        byte[] HW_ID             = new byte[16];                    // 하드웨어 ID
        byte[] FIRM_VERS         = new byte[16];                    // 펌웨어 버전
        byte[] POS_SYS_SRL_NO    = new byte[12];                    // 리더기 시리얼번호

        int offset = 0;

        System.arraycopy(rebuildByteArray, offset, REQ_TYPE_CATEGORY,  0, 1);    offset += 1;        LogcatManager.ShowLogcat(3, "거래 구분   : " + REQ_TYPE_CATEGORY[0]);
        System.arraycopy(rebuildByteArray, offset, REQ_INSTN_ID,  0, 1);    offset += 1;        LogcatManager.ShowLogcat(3, "기관 코드   : " + REQ_INSTN_ID[0]);

        // Only B1 and B2 have key fields here. For any other order byte the key version stays
        // zero, and ENC_KEY_VERS_VAL stays null.
        switch (order){
            case "B1" :
                System.arraycopy(rebuildByteArray, offset, ENC_KEY_VERS,  0, 2);    offset += 2;        LogcatManager.ShowLogcat(3, "Key version   : " + FTDriverUtil.byteArrayToHexString(ENC_KEY_VERS));
                break;
            case "B2" :
                System.arraycopy(rebuildByteArray, offset, ENC_KEY_TYPE,  0, 1);    offset += 1;        LogcatManager.ShowLogcat(3, "Key 구분  : " + ENC_KEY_TYPE[0]);
                System.arraycopy(rebuildByteArray, offset, ENC_KEY_VERS,  0, 2);    offset += 2;        LogcatManager.ShowLogcat(3, "Key version   : " + FTDriverUtil.byteArrayToHexString(ENC_KEY_VERS));
                System.arraycopy(rebuildByteArray, offset, ENC_KEY_VERS_LEN,  0, 4);    offset += 4;        LogcatManager.ShowLogcat(3, "암호화 데이터 길이 : " + FTDriverUtil.byteArrayToHexString(ENC_KEY_VERS_LEN));

                // The four length bytes are ASCII decimal digits, e.g. "0128" gives
                // (48-48)*1000+(49-48)*100+(50-48)*10+(56-48) = 128. Non-digit bytes give a wrong
                // or negative value, which boundedLength then clamps.
                int keyParamLen = (((int) ENC_KEY_VERS_LEN[0] & 0xFF) - 48) * 1000 + (((int) ENC_KEY_VERS_LEN[1] & 0xFF) - 48) * 100 + (((int) ENC_KEY_VERS_LEN[2] & 0xFF) - 48) * 10 + (((int) ENC_KEY_VERS_LEN[3] & 0xFF) - 48 );
                // 수신 데이터 및 전송 버퍼 범위 내로 길이 제한
                keyParamLen = boundedLength(keyParamLen, rebuildByteArray.length - offset - 42);
                // Caps the value copied after offset 68 so the 0x1C separator, the 16+16+10+12
                // reader fields with their four separators, ETX and LRC still fit inside the
                // 2048-byte packet; 129 is the space reserved for that fixed header and tail.
                keyParamLen = boundedLength(keyParamLen, packet.length - 129);
                ENC_KEY_VERS_VAL = new byte[keyParamLen];

                // After the two caps keyParamLen is never above 1919, so this branch is never
                // taken and the copy always uses keyParamLen.
                if(keyParamLen > 9999) {
                    System.arraycopy(rebuildByteArray, offset, ENC_KEY_VERS_VAL,  0, 9999);
                    offset += 9999;
                }else{
                    System.arraycopy(rebuildByteArray, offset, ENC_KEY_VERS_VAL,  0, keyParamLen);
                    offset += keyParamLen;
                }
                LogcatManager.ShowLogcat(3, "암호화 데이터   : " + FTDriverUtil.byteArrayToHexString(ENC_KEY_VERS_VAL));
                break;
        }
        System.arraycopy(rebuildByteArray, offset, HW_ID,  0, 16);          offset += 16;       LogcatManager.ShowLogcat(3, "리더기 이름      : " + FTDriverUtil.byteArrayToHexString(HW_ID));        // 리더기 이름
        System.arraycopy(rebuildByteArray, offset, FIRM_VERS,  0, 16);      offset += 16;       LogcatManager.ShowLogcat(3, "리더기 버전      : " + FTDriverUtil.byteArrayToHexString(FIRM_VERS));    // 리더기 버전

        // The 12-byte serial is "00" plus the reader's 10 bytes. Later the packet carries the
        // 10-byte part and then the full 12-byte form.
        System.arraycopy("00".getBytes() , 0, POS_SYS_SRL_NO, 0, 2);                                  // 리더기 시리얼
        System.arraycopy(rebuildByteArray, offset, POS_SYS_SRL_NO,  2, 10);         offset += 10;   LogcatManager.ShowLogcat(3, "리더기 시리얼    : " + FTDriverUtil.byteArrayToHexString(POS_SYS_SRL_NO));         // 리더기 시리얼

        /**********************************************/
        /* Packet Setting                             */
        /**********************************************/
        packet[0] = (byte)0x02;
        // The bytes 0x49 0x53 are the ASCII header "IS" that follows STX.
        packet[1] = (byte)0x49;
        packet[2] = (byte)0x53;

        /**********************************/
        /** 전문길이 (4)                  */
        /**********************************/
        System.arraycopy("0000".getBytes() , 0, packet, 3, 4);
        /**********************************/
        /** 요청구분 (3)                  */
        /**********************************/
        System.arraycopy("DK1".getBytes() , 0, packet, 7, 3);      // 요청구분 (3자리)
        /**********************************/
        /** 전문종류 (2)                  */
        /**********************************/
        if(order.equals("B1")){
            System.arraycopy("EC".getBytes() , 0, packet, 10, 2);
        }
        else{
            System.arraycopy("EK".getBytes() , 0, packet, 10, 2);
        }
        packet[12] = 0x1C;
        /**********************************/
        /** 단말기 펌웨어 버전 (10)       */
        /**********************************/
        System.arraycopy(ENCRYPTED_DEVICE_VERSION_STR.getBytes() , 0, packet, 13, 10);
        packet[23] = 0x1C;
        /**********************************/
        /** 단말기 모델명 (10)            */
        /**********************************/
        System.arraycopy(READER_TYPE.getBytes() , 0, packet, 24, 10);
        packet[34] = 0x1C;
        /**********************************/
        /** 리더기 이름 (16)              */
        /**********************************/
        System.arraycopy(ENCRYPTED_HW_ID_STR.getBytes() , 0, packet, 35, 16);
        packet[51] = 0x1C;
        /**********************************/
        /** 애플구분 (1)                  */
        /**********************************/
        System.arraycopy("H".getBytes() , 0, packet, 52, 1);
        packet[53] = 0x1C;
        /**********************************/
        /** 기관코드 (1)                  */
        /**********************************/
        System.arraycopy("R".getBytes() , 0, packet, 54, 1);
        packet[55] = 0x1C;
        /**********************************/
        /** Key 버전 (2)                  */
        /**********************************/
        System.arraycopy(ENC_KEY_VERS , 0, packet, 56, 2);
        // Positions 58..62 are five separators in a row. The blank reserved fields between them
        // carry no bytes.
        packet[58] = 0x1C;
        /**********************************/
        /** 예비공백                      */
        /**********************************/
        packet[59] = 0x1C;
        packet[60] = 0x1C;

        packet[61] = 0x1C;
        packet[62] = 0x1C;

        /**********************************/
        /** 암호화 데이터 길이 / 데이터   */
        /**********************************/

        int len = 63;
        // An order that is neither B1 nor B2 leaves len at 63, so the reader fields overwrite
        // packet[63] and no empty separators are written for the key data.
        switch (order){
            case "B1" :
                packet[63] = 0x1C;
                packet[64] = 0x1C;
                len = 65;
                break;
            // The 4 ASCII length digits go out as they came in, not recomputed, so they only match
            // the data when the length was not capped.
            case "B2" :
                System.arraycopy(ENC_KEY_VERS_LEN, 0 , packet, 63, 4);
                packet[67] = 0x1C;
                System.arraycopy(ENC_KEY_VERS_VAL, 0 , packet, 68, ENC_KEY_VERS_VAL.length);
                len = 68 + ENC_KEY_VERS_VAL.length;
                packet[len] = 0x1C;
                len++;
                break;
        }

        /**********************************/
        /** 리더기 이름 (16)              */
        /**********************************/
        System.arraycopy(HW_ID , 0, packet,len, 16);       len += 16;
        packet[len] = 0x1C; len++;
        /**********************************/
        /** 리더기 버전 (16)              */
        /**********************************/
        System.arraycopy(FIRM_VERS , 0, packet,len, 16);    len += 16;
        packet[len] = 0x1C; len++;

        /**********************************/
        /** 리더기 시리얼 (10)              */
        /**********************************/
        System.arraycopy(POS_SYS_SRL_NO , 2, packet, len, 10); len += 10;
        packet[len] = 0x1C; len++;
        /**********************************/
        /** 리더기 시리얼 HEX (12)              */
        /**********************************/
        System.arraycopy(POS_SYS_SRL_NO, 0, packet, len ,12); len += 12;
        packet[len] = 0x1C; len++;

        /***** 종료부분 *******/
        packet[len++] = 0x03;                                                // 종료상태
        /**************************/
        /**   LRC Packet Copy    **/
        /**************************/
        // 전문길이 = ETX 까지의 길이 + LRC 1 byte
        System.arraycopy(String.format("%04d", len + 1).getBytes(), 0, packet, 3, 4);
        // The LRC covers packet[0..len-1], which includes STX, ETX and the length field just
        // written, so the length must be set before this call.
        byte LRC = (byte)LRC(packet, len);
        packet[len++] = LRC;

        packetLen = len;

        byte[] RequestStr = new byte[len];
        System.arraycopy(packet, 0, RequestStr, 0, len);
        // secure view
        FTDriverUtil.Dmemset(ENC_KEY_VERS_VAL);
        // packet is reused by every Make* call, so the copy above must happen before this wipe.
        FTDriverUtil.Dmemset(packet);

        return RequestStr;
    }

    // 키 다운로드 (가맹점  키) - 요청
    public byte[] MakeRequestOfKeyDownload_USE_BYTEBUFFER_ZoaReader(
            String READER_TYPE ,
            String ENCRYPTED_DEVICE_VERSION_STR ,
            String ENCRYPTED_HW_ID_STR ,
            byte[] rawByteArray,
            byte[] respData
    ) {

        // ZoaReader frames carry the order byte at index 1. B0 requests the key check ("EC"), and
        // any other order is sent as "EK".
        String order = String.format("%02X" , ((int)rawByteArray[1] & 0xFF));

        byte[] rebuildByteArray = new byte[rawByteArray.length];

        byte[] ENC_KEY_TYPE      = new byte[2];                     // 암호화 타입
        byte[] ENC_KEY_VERS      = new byte[2];                     // Key 버전
        byte[] ENC_KEY_VERS_LEN  = new byte[4];                     // 파라미터 길이
        byte[] ENC_KEY_VERS_VAL  = null;                     // 파라미터 값
        byte[] HW_ID             = new byte[16];                    // 하드웨어 ID
        byte[] FIRM_VERS         = new byte[16];                    // 펌웨어 버전
        byte[] POS_SYS_SRL_NO    = new byte[12];                    // 리더기 시리얼번호
        String encodedValBase64  = new String();                     // Base64 인코딩 데이터 길이 (4자리)
        byte[] encodedBytes      = null;                            // Base64 인코딩 데이터

        switch (order){
            case "B1" :
                System.arraycopy("R".getBytes() , 0, ENC_KEY_TYPE, 0, 1);
                LogcatManager.ShowLogcat(3, "Key 구분  : " + ENC_KEY_TYPE[0]);
                // Key version comes from respData at 38..39, HW_ID from 4..19, serial from 20..31
                // and firmware from 32..36, so respData must be at least 40 bytes.
                System.arraycopy(respData, 38, ENC_KEY_VERS,  0, 2);    LogcatManager.ShowLogcat(3, "Key version   : " + FTDriverUtil.byteArrayToHexString(ENC_KEY_VERS));
                int n = 0, k = 4;
                while (k < rawByteArray.length) {
                    rebuildByteArray[n] = rawByteArray[k];
                    k++; n++;
                }
                System.arraycopy(rebuildByteArray, 0, ENC_KEY_VERS_LEN,  0, 4);      LogcatManager.ShowLogcat(3, "암호화 데이터 길이 : " + FTDriverUtil.byteArrayToHexString(ENC_KEY_VERS_LEN));

                int keyParamLen = (((int) ENC_KEY_VERS_LEN[0] & 0xFF) - 48) * 1000 + (((int) ENC_KEY_VERS_LEN[1] & 0xFF) - 48) * 100 + (((int) ENC_KEY_VERS_LEN[2] & 0xFF) - 48) * 10 + (((int) ENC_KEY_VERS_LEN[3] & 0xFF) - 48 );
                // 수신 데이터 및 전송 버퍼(Base64 인코딩 후) 범위 내로 길이 제한
                keyParamLen = boundedLength(keyParamLen, rebuildByteArray.length - 4);
                // Base64 turns every 3 input bytes into 4 output bytes, so the raw length is
                // capped at 3/4 of the free packet space: (2048-129)/4*3 = 479*3 = 1437 raw bytes,
                // which encode to at most 1916 bytes.
                keyParamLen = boundedLength(keyParamLen, ((packet.length - 129) / 4) * 3);
                ENC_KEY_VERS_VAL = new byte[keyParamLen];

                // After the caps keyParamLen is never above 1437, so only the else branch runs.
                if(keyParamLen > 9999) {
                    System.arraycopy(rebuildByteArray, 4, ENC_KEY_VERS_VAL,  0, 9999);
                }else{
                    System.arraycopy(rebuildByteArray, 4, ENC_KEY_VERS_VAL,  0, keyParamLen);
                }


                encodedBytes = Base64.encode(ENC_KEY_VERS_VAL, Base64.NO_WRAP);
                encodedValBase64 = String.format("%04d" , encodedBytes.length);

                LogcatManager.ShowLogcat(3, "암호화 데이터   : " + FTDriverUtil.byteArrayToHexString(ENC_KEY_VERS_VAL));
                break;
            case "B0" :
                System.arraycopy(respData, 38, ENC_KEY_VERS,  0, 2);    LogcatManager.ShowLogcat(3, "Key version   : " + FTDriverUtil.byteArrayToHexString(ENC_KEY_VERS));
                break;
        }

        System.arraycopy(respData, 4, HW_ID,  0, 16);       LogcatManager.ShowLogcat(3, "리더기 이름      : " + FTDriverUtil.byteArrayToHexString(HW_ID));        // 리더기 이름
        System.arraycopy(respData, 20, POS_SYS_SRL_NO,  0,12);                                                        LogcatManager.ShowLogcat(3, "리더기 시리얼    : " + FTDriverUtil.byteArrayToHexString(POS_SYS_SRL_NO));         // 리더기 시리얼
        // 리더기 버전: 응답 5 byte 뒤를 공백으로 채움
        System.arraycopy(respData, 32, FIRM_VERS,  0, 5);
        // Only 5 firmware bytes come back, and 11 spaces pad it to the 16-byte field sent below.
        System.arraycopy("           ".getBytes() , 0, FIRM_VERS, 5, 11);
        LogcatManager.ShowLogcat(3, "리더기 버전      : " + FTDriverUtil.byteArrayToHexString(FIRM_VERS));    // 리더기 버전

        /**********************************************/
        /* Packet Setting                             */
        /**********************************************/
        packet[0] = (byte)0x02;
        packet[1] = (byte)0x49;
        packet[2] = (byte)0x53;

        /**********************************/
        /** 전문길이 (4)                  */
        /**********************************/
        System.arraycopy("0000".getBytes() , 0, packet, 3, 4);
        /**********************************/
        /** 요청구분 (3)                  */
        /**********************************/
        System.arraycopy("DK1".getBytes() , 0, packet, 7, 3);      // 요청구분 (3자리)
        /**********************************/
        /** 전문종류 (2)                  */
        /**********************************/
        if(order.equals("B0")){
            System.arraycopy("EC".getBytes() , 0, packet, 10, 2);
        }
        else{
            System.arraycopy("EK".getBytes() , 0, packet, 10, 2);
        }
        packet[12] = 0x1C;
        /**********************************/
        /** 단말기 펌웨어 버전 (10)       */
        /**********************************/
        System.arraycopy(ENCRYPTED_DEVICE_VERSION_STR.getBytes() , 0, packet, 13, 10);
        packet[23] = 0x1C;
        /**********************************/
        /** 단말기 모델명 (10)            */
        /**********************************/
        System.arraycopy(READER_TYPE.getBytes() , 0, packet, 24, 10);
        packet[34] = 0x1C;
        /**********************************/
        /** 리더기 이름 (16)              */
        /**********************************/
        System.arraycopy(ENCRYPTED_HW_ID_STR.getBytes() , 0, packet, 35, 16);
        packet[51] = 0x1C;
        /**********************************/
        /** 애플구분 (1)                  */
        /**********************************/
        System.arraycopy("H".getBytes() , 0, packet, 52, 1);
        packet[53] = 0x1C;
        /**********************************/
        /** 기관코드 (1)                  */
        /**********************************/
        System.arraycopy("R".getBytes() , 0, packet, 54, 1);
        packet[55] = 0x1C;
        /**********************************/
        /** Key 버전 (2)                  */
        /**********************************/
        System.arraycopy(ENC_KEY_VERS , 0, packet, 56, 2);
        packet[58] = 0x1C;
        /**********************************/
        /** 예비공백                      */
        /**********************************/
        packet[59] = 0x1C;
        packet[60] = 0x1C;

        packet[61] = 0x1C;
        packet[62] = 0x1C;

        /**********************************/
        /** 암호화 데이터 길이 / 데이터   */
        /**********************************/

        int len = 63;
        // B1 sends the Base64 text, and its length is the 4-digit count of encoded bytes, not of
        // raw bytes.
        switch (order){
            case "B0" :
                packet[63] = 0x1C;
                packet[64] = 0x1C;
                len = 65;
                break;
            case "B1" :
                System.arraycopy(encodedValBase64.getBytes(), 0, packet, 63, 4);
                packet[67] = 0x1C;
                System.arraycopy(encodedBytes, 0, packet, 68, encodedBytes.length);
                len = 68 + encodedBytes.length;
                packet[len] = 0x1C;
                len++;
                break;
        }
        /**********************************/
        /** 리더기 이름 (16)              */
        /**********************************/
        System.arraycopy(HW_ID , 0, packet,len, 16);       len += 16;
        packet[len] = 0x1C; len++;
        /**********************************/
        /** 리더기 버전 (16)              */
        /**********************************/
        System.arraycopy(FIRM_VERS , 0, packet,len, 16);    len += 16;
        packet[len] = 0x1C; len++;

        /**********************************/
        /** 리더기 시리얼 (10)              */
        /**********************************/
        System.arraycopy(POS_SYS_SRL_NO , 2, packet, len, 10); len += 10;
        packet[len] = 0x1C; len++;
        /**********************************/
        /** 리더기 시리얼 HEX (12)              */
        /**********************************/
        System.arraycopy(POS_SYS_SRL_NO, 0, packet, len ,12); len += 12;
        packet[len] = 0x1C; len++;

        /***** 종료부분 *******/
        packet[len++] = 0x03;                                                // 종료상태
        /**************************/
        /**   LRC Packet Copy    **/
        /**************************/
        // 전문길이 = ETX 까지의 길이 + LRC 1 byte
        System.arraycopy(String.format("%04d", len + 1).getBytes(), 0, packet, 3, 4);
        byte LRC = (byte)LRC(packet, len);
        packet[len++] = LRC;

        packetLen = len;
        byte[] RequestStr = new byte[len];
        System.arraycopy(packet, 0, RequestStr, 0, len);

        // The Base64 copy of the key is wiped too. It is null for B0 and for unknown orders.
        FTDriverUtil.Dmemset(ENC_KEY_VERS_VAL);
        FTDriverUtil.Dmemset(packet);
        if(encodedBytes != null)
            FTDriverUtil.Dmemset(encodedBytes);
        return RequestStr;
    }

    /**
     * Clamps len into [0, max] and treats a negative max as 0, so a corrupt length field or a
     * short frame gives an empty copy and never a negative array size.
     */
    private static int boundedLength(int len, int max) {
        if (max < 0) max = 0;
        if (len < 0) return 0;
        return Math.min(len, max);
    }

}
