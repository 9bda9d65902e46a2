/*
 * Builds the byte frames sent to a USB card reader and its sign or PIN pad, and the request
 * messages that carry card data the reader returned. Apart from MAKE_ISPEC_USE_MANG_BYTEBUFFER,
 * which edits a copy of its input, the builders write into the shared 2048-byte packet field from
 * index 0, end the frame with ETX and an XOR checksum from LRC over the bytes after STX, and
 * return a trimmed copy, so calls on one instance must not overlap. Builders that take a reader
 * response first strip a header whose size depends on the reader family and on the flag
 * SetTypeOfSR sets. They then walk ASCII-digit or binary length prefixes field by field.
 */
package com.zallezo.appvpos.device.usbreader.usbmodule;

import android.util.Base64;
import android.util.Log;

import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.LogcatManager;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class EncMSRManager {
    private static final int BUF_SIZE    = 2048;           // 전문 버퍼 크기
    /**
     * Six-character HHmmss string set by setRequestUniqueNum; in this class it is only assigned
     * and logged.
     */
    private String requestUnqNum;
    /**
     * False until SetTypeOfSR sets it. When true, MAKE_ISPEC_USE_BYTEBUFFER,
     * MakeRequestOfClientInfo and MAKE_ISPEC_USE_BYTEBUFFER_Cash skip a 9-byte reader header
     * instead of 8. MakeRequestOfKeyDownload_USE_BYTEBUFFER reads its command byte at index 4
     * instead of 3 and also skips 9 bytes, and MakeRequestToReader inserts a 0x31 byte after the
     * length.
     */
    private boolean isDongleType;
    /**
     * Framing control bytes. The methods here reference STX, FS and ETX; EOT, ACK and NAK are not
     * referenced inside this class.
     */
    public static final byte EOT = 0x04;
    public static final byte ACK = 0x06;
    public static final byte NAK = 0x15;
    public static final byte STX =0x02;
    public static final byte FS = 0x1C;
    public static final byte ETX = 0x03;


    /**
     * Shared output buffer. Each builder overwrites it from index 0 and returns a trimmed copy,
     * and several builders then hand it to FTDriverUtil.Dmemset, so do not read it as the last
     * frame after a call. A frame that would run past its 2048 bytes makes the write that crosses
     * the end throw an index exception.
     */
    public byte[] packet = new byte[2048];
    /**
     * Byte count of the last frame from a builder that records it: the request, client-info and
     * key-download builders. The reader-command, sign-pad and PIN-pad builders and
     * MAKE_ISPEC_USE_MANG_BYTEBUFFER leave it unchanged; it starts at 0.
     */
    private int packetLen = 0;

    /**
     * Stamps requestUnqNum as soon as the object exists; dongle framing stays off until
     * SetTypeOfSR is called.
     */
    public EncMSRManager() {
        setRequestUniqueNum();
    }

    /**
     * Formats the current time in the device's default time zone and keeps only hours, minutes and
     * seconds. A call at 14:05:09 yields "140509", and the same value recurs every day at that
     * second.
     */
    public void setRequestUniqueNum() {
        Date date;
        SimpleDateFormat simpleDateFormat;
        String curTimeStr;

        long curTime = System.currentTimeMillis();
        date = new Date(curTime);
        simpleDateFormat = new SimpleDateFormat("HHmmss");
        curTimeStr = simpleDateFormat.format(date);
        requestUnqNum = curTimeStr;
        LogcatManager.ShowLogcat(3, "[EncMSRManger] 전문일련번호: " +requestUnqNum);
    }

    /**
     * The boxed Boolean is unboxed into the primitive field, so passing null throws
     * NullPointerException. Call this before parsing any reader response, because the header
     * offsets in several builders depend on the flag.
     */
    public void SetTypeOfSR (Boolean bool) {
        isDongleType = bool;
        LogcatManager.ShowLogcat(3, "[EncMSRManger] isDongleType Set" + bool);
    }

    /**
     * Frames a reader command in this order: STX, two length bytes, an optional dongle byte,
     * commandID, two ASCII sequence digits, eEtax, ETX and the LRC byte. The length is binary,
     * high byte first, and counts every byte from the one after the length field through ETX.
     */
    public byte[] MakeRequestToReader(byte commandID, int seqNo, String eEtax) {
        String numberstr;
        byte calcVal;
        int packetIndex = 0;

        // %02d pads to two digits, so seqNo 7 becomes "07". Only the first two characters are
        // copied, so 123 sends "12" and -5 sends "-5".
        numberstr = String.format("%02d", seqNo);
        //STX
        packet[packetIndex++] = STX;
        //DATA LEN
        packet[packetIndex++] = 0x30;
        // Both length bytes are first written as ASCII zeros to occupy their slots; the binary
        // length replaces them after ETX is placed.
        packet[packetIndex++] = 0x30;
        // In dongle mode this extra byte lies inside the counted region, so the length grows by
        // one.
        if (isDongleType) packet[packetIndex++] = 0x31;

        // The command byte goes in as given, with no check against any list of commands.
        packet[packetIndex++] = commandID;
        //SEQ NUM
        packet[packetIndex++] = (byte) numberstr.charAt(0);
        packet[packetIndex++] = (byte) numberstr.charAt(1);
        //ETAX DATA
        System.arraycopy(eEtax.getBytes(), 0, packet, packetIndex, eEtax.length());
        packetIndex += eEtax.length();
        //ETX
        packet[packetIndex++] = ETX;
        // Worked example without dongle, seqNo 1 and eEtax "AB": STX at 0, length at 1-2, command
        // at 3, "01" at 4-5, "AB" at 6-7 and ETX at 8. packetIndex is then 9, and the length is 9
        // - 3 = 6, sent as 0x00 0x06.
        System.arraycopy(make2ByteLengh(packetIndex - 3), 0, packet, 1, 2);
        //LRC VAL
        calcVal = (byte) LRC(packet, packetIndex++);
        // LRC ran over index 1 up to ETX before the post-increment, so the checksum includes the
        // length bytes just written; that is why the length must be stored first. The increment
        // opened the slot the checksum now fills, so the example frame is 10 bytes.
        packet[packetIndex - 1] = calcVal;
        //호출부 맨 마지막 데이터까지 복사
        byte[] Retpacket = new byte[packetIndex];

        // The copy is trimmed to the frame size; packetLen is not updated by this builder.
        System.arraycopy(packet, 0, Retpacket, 0, Retpacket.length);
        LogcatManager.ShowLogcat(3, "[EncMSRManger] MakeRequestToReader Pakcet Len[" + Retpacket.length + "] CommandID[" + String.format("%02X", commandID & 0xFF) + "] SeQ[" + numberstr + "]");

        return Retpacket;
    }

    /**
     * Variant framing where the command byte follows STX directly and the two length bytes come
     * after it: STX, commandID, length, eEtax, ETX, LRC. Here the length counts everything after
     * STX through ETX, including the command byte and the length field itself.
     */
    public byte[] MakeRequestToReaderByC1it(byte commandID, String eEtax) {
        byte calcVal;
        int packetIndex = 0;
        //STX
        packet[packetIndex ++] = STX;
        //DATA
        packet[packetIndex ++] = commandID;
        //DATA LEN
        packet[packetIndex ++] = 0x30;
        // The two ASCII zeros at indexes 2-3 hold the slots that the binary length later
        // overwrites.
        packet[packetIndex ++] = 0x30;

        System.arraycopy(eEtax.getBytes(), 0, packet, packetIndex, eEtax.length());
        packetIndex += eEtax.length();

        //ETX
        packet[packetIndex ++] = ETX;
        // With eEtax "AB": STX at 0, command at 1, length at 2-3, "AB" at 4-5 and ETX at 6.
        // packetIndex is 7, and the length written is 7 - 1 = 6, as 0x00 0x06.
        System.arraycopy(make2ByteLengh(packetIndex - 1), 0, packet, 2, 2);
        //LRC calc
        calcVal =(byte)LRC(packet, packetIndex ++);
        // The checksum covers index 1 through ETX, so it includes the command byte and the length
        // just written; the example frame is 8 bytes.
        packet[packetIndex - 1] = calcVal;
        //호출부 맨 마지막 데이터까지 복사
        byte [] Retpacket = new byte[packetIndex];
        System.arraycopy(packet, 0, Retpacket, 0, Retpacket.length);
        LogcatManager.ShowLogcat(3, "[EncMSRManger] MakeRequestToReader Pakcet Len["+ Retpacket.length +"]");

        return Retpacket;

    }
    /**
     * Uses the same layout as MakeRequestToReaderByC1it with command byte 0xA1. After eEtax it
     * appends a 0x08 byte and then the raw bytes of three Base64 strings, back to back, with no
     * separators or per-field lengths between them.
     */
    public byte[] MakeRequestToReaderByC1itKeySync(String eEtax, String IP1, String IP2, String IP3) {
        int packetIndex = 0;
        //STX
        packet[packetIndex ++] = STX;
        //DATA
        packet[packetIndex ++] = (byte)0xA1;

        //DATA LEN
        packet[packetIndex ++] = 0x30;
        packet[packetIndex ++] = 0x30;

        System.arraycopy(eEtax.getBytes(), 0, packet, packetIndex, eEtax.length());
        packetIndex += eEtax.length();

        packet[packetIndex ++] = (byte)0x08;
        // Android Base64 with NO_WRAP. Input that is not valid Base64 makes decode throw
        // IllegalArgumentException after the 0x08 byte has been written but before any decoded
        // byte is placed.
        byte[] IP1Byte = Base64.decode(IP1, Base64.NO_WRAP);
        byte[] IP2Byte = Base64.decode(IP2, Base64.NO_WRAP);
        byte[] IP3Byte = Base64.decode(IP3, Base64.NO_WRAP);

        System.arraycopy(IP1Byte, 0, packet, packetIndex, IP1Byte.length);
        packetIndex += IP1Byte.length ;

        System.arraycopy(IP2Byte, 0, packet, packetIndex, IP2Byte.length);
        packetIndex += IP2Byte.length ;

        System.arraycopy(IP3Byte, 0, packet, packetIndex, IP3Byte.length);
        packetIndex += IP3Byte.length ;

        //ETX
        packet[packetIndex ++] = ETX;

        // The length counts from the command byte through ETX, as in MakeRequestToReaderByC1it.
        // With a 4-byte eEtax and three 16-byte decoded values, ETX lands at 57, packetIndex is 58
        // and the length is 57.
        System.arraycopy(make2ByteLengh(packetIndex - 1), 0, packet, 2, 2);

        //LRC calc
        byte calcVal =(byte)LRC(packet, packetIndex ++);
        packet[packetIndex - 1] = calcVal;
        //호출부 맨 마지막 데이터까지 복사
        byte [] Retpacket = new byte[packetIndex];
        System.arraycopy(packet, 0, Retpacket, 0, Retpacket.length);
        LogcatManager.ShowLogcat(3, "[EncMSRManger] MakeRequestToReader Pakcet Len["+ Retpacket.length +"]");

        // The decoded copies go to FTDriverUtil.Dmemset only after the returned frame has been
        // copied out; this builder does not pass the shared packet to it.
        FTDriverUtil.Dmemset(IP1Byte);
        FTDriverUtil.Dmemset(IP2Byte);
        FTDriverUtil.Dmemset(IP3Byte);

        return Retpacket;
    }

    //1.
    public byte[] MakeRequestToSignPadInit() {
        // Builds the pad init frame: STX, two binary length bytes, device byte 0x32, command 0xA0,
        // data '1','1', ETX and LRC. The length counts from the device byte through ETX. ETX lands
        // at 7, packetIndex is 8, the length is 8 - 3 = 5 (0x00 0x05) and the frame is 9 bytes.
        int packetIndex = 0;
        byte calcVal;

        //STX
        packet[packetIndex ++] = STX;
        //DATA LEN
        packet[packetIndex ++] = 0x30;
        // These ASCII zeros are overwritten by the binary length once ETX is in place.
        packet[packetIndex ++] = 0x30;

        packet[packetIndex ++] = 0x32;		//서명패드
        packet[packetIndex ++] = (byte)0xA0;
        //DATA
        packet[packetIndex ++] = 0x31;
        packet[packetIndex ++] = 0x31;
        //ETX
        packet[packetIndex ++] = ETX;
        System.arraycopy(make2ByteLengh(packetIndex - 3), 0, packet, 1, 2);

        //LRC calc
        calcVal =(byte)LRC(packet, packetIndex ++); packet[packetIndex - 1] = calcVal;

        byte [] Retpacket = new byte[packetIndex];
        System.arraycopy(packet, 0, Retpacket, 0, Retpacket.length);
        LogcatManager.ShowLogcat(3, "[EncMSRManger] MakeRequestToSignPadInit Pakcet Len["+ Retpacket.length +"]");

        return Retpacket;
    }

    //2. 서명패드 중간 메시지 전송
    public byte[] MakeRequestToSignPad(String Msg) {
        // Builds the amount message for the sign pad. The header matches MakeRequestToSignPadInit
        // but uses command 0xA1, followed by "00", a fixed 16-character field, the amount line, an
        // FS, a prompt line, two FS bytes, ETX and LRC. Text is EUC-KR, where each Hangul
        // character takes two bytes, and the loops copy byte by byte, so the length follows the
        // encoded size, not the character count.
        int packetIndex = 0;
        //STX
        packet[packetIndex ++] = STX;
        //DATA LEN
        packet[packetIndex ++] = 0x30;
        packet[packetIndex ++] = 0x30;

        packet[packetIndex ++] = 0x32;		//서명패드
        packet[packetIndex ++] = (byte)0xA1;

        // Two ASCII zeros come before the fixed 16-character field, which the loop copies one
        // character per byte.
        packet[packetIndex ++] = (byte)0x30;
        packet[packetIndex ++] = (byte)0x30;
        for (int i = 0; i < "1234567890123456".length(); i++) {
            packet[packetIndex ++] = (byte)"1234567890123456".charAt(i);
        }

        byte[] msgByte;
        try {
            // Msg is inserted as given between the label and the currency unit, with no formatting
            // or check of its digits. For Msg "15000" the line holds the label, "15000", then the
            // unit, all encoded in EUC-KR.
            msgByte = ("금액 : "+Msg+"원").getBytes("euc-kr");
            for (int i = 0; i <msgByte.length; i++) {
                packet[packetIndex ++] = msgByte[i];
            }
            packet[packetIndex ++] = (byte)FS;

            msgByte = "서명하세요".getBytes("euc-kr");
            for (int i = 0; i <msgByte.length; i++) {
                packet[packetIndex ++] = msgByte[i];
            }
            packet[packetIndex ++] = (byte)FS;

            // A second FS leaves an empty field between the prompt line and ETX.
            packet[packetIndex ++] = (byte)FS;

            //ETX
            packet[packetIndex ++] = ETX;

            // The length covers the device byte through ETX, message bytes included, so each extra
            // digit in Msg raises it by one.
            System.arraycopy(make2ByteLengh(packetIndex - 3), 0, packet, 1, 2);

            //LRC calc
            byte calcVal =(byte)LRC(packet, packetIndex ++); packet[packetIndex - 1] = calcVal;
        } catch (Exception e) {
            //실패 시 그때까지 채운 길이만큼 반환
        }
        // If encoding or copying throws inside the try block, packetIndex still points past the
        // last byte written, and the caller receives that much. If the failure came before the
        // length was set, the two length bytes still hold ASCII zeros and no ETX or checksum is
        // present.
        byte [] Retpacket = new byte[packetIndex];
        System.arraycopy(packet, 0, Retpacket, 0, Retpacket.length);
        LogcatManager.ShowLogcat(3, "[EncMSRManger] MakeRequestToSignPad Pakcet Len["+ Retpacket.length +"]");

        return Retpacket;
    }


    //3. 서명패드 중간 메시지 전송 (취소)
    public byte[] MakeRequestToSignPadReqeustCancel() {
        // Shortest pad frame: STX, length, 0x32, command 0xAC, ETX, LRC. ETX is at index 5,
        // packetIndex is 6, the length is 6 - 3 = 3, and the result is 7 bytes.
        int packetIndex = 0;
        byte calcVal;
        //STX
        packet[packetIndex ++] = STX;
        //DATA LEN
        packet[packetIndex ++] = 0x30;
        packet[packetIndex ++] = 0x30;

        packet[packetIndex ++] = 0x32;		//서명패드
        packet[packetIndex ++] = (byte)0xAC;
        //ETX
        packet[packetIndex ++] = ETX;

        // Both length bytes come out as 0x00 0x03 for this fixed frame.
        System.arraycopy(make2ByteLengh(packetIndex - 3), 0, packet, 1, 2);

        //LRC calc
        calcVal =(byte)LRC(packet, packetIndex ++); packet[packetIndex - 1] = calcVal;
        //호출부 맨 마지막 데이터까지 복사
        byte [] Retpacket = new byte[packetIndex];
        System.arraycopy(packet, 0, Retpacket, 0, Retpacket.length);
        LogcatManager.ShowLogcat(3, "[EncMSRManger] MakeRequestToSignPadReqeustCancel Pakcet Len["+ Retpacket.length +"]");

        return Retpacket;
    }

    //4. 서명패드 중간 메시지 전송 (완료요청)
    public byte[] MakeRequestToSignPadReqeustComplete() {
        // Same six-byte body as the cancel frame but with command byte 0xA2; the result is also 7
        // bytes with length 3.
        int packetIndex = 0;
        byte calcVal;
        //STX
        packet[packetIndex ++] = STX;
        //DATA LEN
        packet[packetIndex ++] = 0x30;
        packet[packetIndex ++] = 0x30;

        packet[packetIndex ++] = 0x32;		//서명패드
        packet[packetIndex ++] = (byte)0xA2;
        //ETX
        packet[packetIndex ++] = ETX;

        System.arraycopy(make2ByteLengh(packetIndex - 3), 0, packet, 1, 2);

        //LRC calc
        calcVal =(byte)LRC(packet, packetIndex ++); packet[packetIndex - 1] = calcVal;
        //호출부 맨 마지막 데이터까지 복사
        byte [] Retpacket = new byte[packetIndex];
        System.arraycopy(packet, 0, Retpacket, 0, Retpacket.length);
        LogcatManager.ShowLogcat(3, "[EncMSRManger] MakeRequestToSignPadReqeustCancel Pakcet Len["+ Retpacket.length +"]");

        return Retpacket;
    }

    //핀패드
    public byte[] MakeRequestToPinPad() {
        // Builds the PIN-pad prompt frame in this order: header with command 0xA3, ASCII
        // '1','1','3', the first EUC-KR label, FS, FS, the second label, FS, FS, ASCII "03", ETX
        // and LRC. On an exception the partly filled frame is returned without ETX or checksum, as
        // in MakeRequestToSignPad.
        byte calcVal;
        int packetIndex = 0;

        //STX
        packet[packetIndex ++] = STX;
        //DATA LEN
        packet[packetIndex ++] = 0x30;
        packet[packetIndex ++] = 0x30;

        packet[packetIndex ++] = 0x32;		//서명패드
        packet[packetIndex ++] = (byte)0xA3;
        //DATA
        packet[packetIndex ++] = 0x31;
        packet[packetIndex ++] = 0x31;
        packet[packetIndex ++] = 0x33;

        byte[] msgByte;
        try {
            msgByte = "식별번호 입력".getBytes("euc-kr");
            for (int i = 0; i <msgByte.length; i++) {
                packet[packetIndex ++] = msgByte[i];
            }
            packet[packetIndex ++] = (byte)FS;

            // The FS pair after each label leaves an empty field behind it.
            packet[packetIndex ++] = (byte)FS;
            msgByte = "입력완료".getBytes("euc-kr");
            for (int i = 0; i <msgByte.length; i++) {
                packet[packetIndex ++] = msgByte[i];
            }
            packet[packetIndex ++] = (byte)FS;

            packet[packetIndex ++] = (byte)FS;
            packet[packetIndex ++] = (byte)0x30;
            packet[packetIndex ++] = (byte)0x33;
            //ETX
            packet[packetIndex ++] = ETX;

            // The length counts the device byte through ETX; each Hangul character in the labels
            // contributes two bytes.
            System.arraycopy(make2ByteLengh(packetIndex - 3), 0, packet, 1, 2);

            //LRC calc
            calcVal =(byte)LRC(packet, packetIndex ++); packet[packetIndex - 1] = calcVal;
        } catch (Exception e) {
            //실패 시 그때까지 채운 길이만큼 반환
        }

        byte [] Retpacket = new byte[packetIndex];
        System.arraycopy(packet, 0, Retpacket, 0, Retpacket.length);
        LogcatManager.ShowLogcat(3, "[EncMSRManger] MakeRequestToPinPad Pakcet Len["+ Retpacket.length +"]");
        return Retpacket;
    }

    /**
     * Builds a PIN-pad request from JSON fields chosen by commandID ("A3", "A4", "A5" or "A7").
     * The frame holds STX, ASCII "00", device byte 0x32, the command byte, command-specific
     * fields, two EUC-KR display lines separated by FS, a fixed trailer, ETX and the checksum.
     * Missing JSON keys fall back to the defaults passed to optString.
     */
    public byte[] makeRequestPinToPinPad(JSONObject reqMsgData) {
        String sCmdID= reqMsgData.optString("commandID", "");
        int nLoc= 0;

        packet[nLoc++]= 0x02;
        // The two ASCII zeros at indexes 1-2 are replaced by the binary length once ETX is in
        // place.
        packet[nLoc++]= 0x30;
        packet[nLoc++]= 0x30;
        packet[nLoc++]= 0x32;

        // Any other commandID writes no command byte and no fields, and the second switch adds no
        // display text. The frame is then only the four header bytes, the trailer, ETX and the
        // checksum.
        switch(sCmdID) {
            case "A3":
                packet[nLoc++]= (byte)0xA3;
                // display_status defaults to "1" and maxInputLen to "13". Both are copied by
                // character count from their default-charset bytes, with no separator between
                // them.
                System.arraycopy(reqMsgData.optString("display_status", "1").getBytes(), 0, packet, nLoc, reqMsgData.optString("display_status", "1").length());
                nLoc+= reqMsgData.optString("display_status", "1").length();
                System.arraycopy(reqMsgData.optString("maxInputLen", "13").getBytes(), 0, packet, nLoc, reqMsgData.optString("maxInputLen", "13").length());
                nLoc+= reqMsgData.optString("maxInputLen", "13").length();
                break;
            case "A4":
                packet[nLoc++]= (byte)0xA4;
                // Card number, FS, then the key index (default "11"), the working key and the
                // minimum and maximum PIN lengths (defaults "04" and "06"), which run together
                // with no separators.
                System.arraycopy(reqMsgData.optString("cardNumber", "").getBytes(), 0, packet, nLoc, reqMsgData.optString("cardNumber", "").length());
                nLoc+= reqMsgData.optString("cardNumber", "").length();
                packet[nLoc++]= 0x1C;
                System.arraycopy(reqMsgData.optString("workingKeyIndex", "11").getBytes(), 0, packet, nLoc, reqMsgData.optString("workingKeyIndex", "11").length());
                nLoc+= reqMsgData.optString("workingKeyIndex", "11").length();
                System.arraycopy(reqMsgData.optString("workingKey", "").getBytes(), 0, packet, nLoc, reqMsgData.optString("workingKey", "").length());
                nLoc+= reqMsgData.optString("workingKey", "").length();
                System.arraycopy(reqMsgData.optString("minPasswdLength", "04").getBytes(), 0, packet, nLoc, reqMsgData.optString("minPasswdLength", "04").length());
                nLoc+= reqMsgData.optString("minPasswdLength", "04").length();
                System.arraycopy(reqMsgData.optString("maxPasswdLength", "06").getBytes(), 0, packet, nLoc, reqMsgData.optString("maxPasswdLength", "06").length());
                nLoc+= reqMsgData.optString("maxPasswdLength", "06").length();
                break;
            case "A5":
                packet[nLoc++]= (byte)0xA5;
                break;
            case "A7":
                packet[nLoc++]= (byte)0xA7;
                System.arraycopy(reqMsgData.optString("display_status", "1").getBytes(), 0, packet, nLoc, reqMsgData.optString("display_status", "1").length());
                nLoc+= reqMsgData.optString("display_status", "1").length();
                System.arraycopy(reqMsgData.optString("maxPasswdLength", "06").getBytes(), 0, packet, nLoc, reqMsgData.optString("maxPasswdLength", "06").length());
                nLoc+= reqMsgData.optString("maxPasswdLength", "06").length();
                break;
        }

        // A3 and A7 share default display lines, A4 uses its own first line, and A5 defaults to
        // empty lines. In each listed case the two lines are separated by one FS.
        // getBytes("euc-kr") can throw UnsupportedEncodingException, which the catch below turns
        // into a partial frame.
        try {
            byte[] btData;

            switch (sCmdID) {
                case "A3":
                case "A7":
                    btData= reqMsgData.optString("displayMsg1", "입력할 번호를").getBytes("euc-kr");
                    for(int i= 0; i < btData.length; i++)
                        packet[nLoc++]= btData[i];
                    packet[nLoc++]= 0x1C;
                    btData= reqMsgData.optString("displayMsg2", "선택해 주세요").getBytes("euc-kr");
                    for(int i= 0; i < btData.length; i++)
                        packet[nLoc++]= btData[i];
                    break;
                case "A4":
                    btData= reqMsgData.optString("displayMsg1", "비밀   번호를").getBytes("euc-kr");
                    for(int i= 0; i < btData.length; i++)
                        packet[nLoc++]= btData[i];
                    packet[nLoc++]= 0x1C;
                    btData= reqMsgData.optString("displayMsg2", "선택해 주세요").getBytes("euc-kr");
                    for(int i= 0; i < btData.length; i++)
                        packet[nLoc++]= btData[i];
                    break;
                case "A5":
                    btData= reqMsgData.optString("displayMsg1", "").getBytes("euc-kr");
                    for(int i= 0; i < btData.length; i++)
                        packet[nLoc++]= btData[i];
                    packet[nLoc++]= 0x1C;
                    btData= reqMsgData.optString("displayMsg2", "").getBytes("euc-kr");
                    for(int i= 0; i < btData.length; i++)
                        packet[nLoc++]= btData[i];
                    break;
            }

            // Fixed trailer after the display lines: three FS bytes and ASCII "01" before ETX.
            packet[nLoc++]= 0x1C;
            packet[nLoc++]= 0x1C;
            packet[nLoc++]= 0x1C;
            packet[nLoc++]= 0x30;
            packet[nLoc++]= 0x31;
            packet[nLoc++]= 0x03;

            // Worked example for "A5" with empty lines: header at 0-3, command at 4, FS between
            // the lines at 5, FS at 6-8, "01" at 9-10 and ETX at 11. nLoc is 12, so the length is
            // 12 - 3 = 9.
            System.arraycopy(make2ByteLengh(nLoc - 3), 0, packet, 1, 2);

            // The checksum covers index 1 through ETX and goes at index 12 in that example, giving
            // a 13-byte frame.
            byte btLrc= (byte)LRC(packet, nLoc);
            packet[nLoc++]= btLrc;
        }
        catch(Exception e) {
            // the packet is returned as far as it was built
        }

        byte[] btMakePacket= new byte[nLoc];

        System.arraycopy(packet, 0, btMakePacket, 0, nLoc);
        LogcatManager.ShowLogcat(3, "[EncMSRManger] MakeRequestToPinPad Pakcet Len[" + nLoc + "]");

        return btMakePacket;
    }


    /**
     * Returns the size recorded by the last builder that sets packetLen. It is 0 before any such
     * call, and the reader-command and pad builders do not change it.
     */
    public int GetLengthOfMakeISpec() {
        return packetLen;
    }

    /**
     * Splits the reader response (org_packet) into its fields and frames them,
     * together with the given values, into the outgoing request packet.
     */
    public byte[] MAKE_ISPEC_USE_BYTEBUFFER(String trx_code, String result, String encCardTrackNum, String aesEncCardTrack2, String aesEncCardTrack3, String aesCardFirm,
                                            int cusDataLen, byte[] cusData,
                                            String company, String dateTime, String fb_code, String ic_easy_flag, String fancy_code, String track_kind, String real_mac_y_n, String tr_uq_id_base64, byte[] org_packet, String aesIC_EMV, String aesIC_EMV_multi, Boolean cp_kovan, String card_number, String response_code_multi) {

        // cardKind starts as the caller's S0/S1 code. It selects the two-character response code
        // and decides whether the track 2 and track 3 values are sent.
        String cardKind = result;
        String pos_date = dateTime;
        // The body buffer has the full input size, and bytes past the copied tail stay zero.
        // Fixed-offset reads just beyond the real data therefore return zeros instead of failing,
        // as long as they stay within org_packet.length.
        byte [] packet_zero_data = new byte[org_packet.length];

        // Reader responses start with a header of 9 bytes in dongle mode and 8 otherwise; every
        // offset below is relative to the first byte after it.
        if ( isDongleType ) {
            for ( int i = 9, j = 0 ; i < org_packet.length ; i++, j++ ) packet_zero_data[j] = org_packet[i];
        }else{
            for ( int i = 8, j = 0 ; i < org_packet.length ; i++, j++ ) packet_zero_data[j] = org_packet[i];
        }

        LogcatManager.ShowLogcat(Log.DEBUG, "[EncMSRManger] 리더기 응답 전문 길이 : "+ org_packet.length);

        // Only index 0 is used. '1' and '5' mean an EMV block is present, and '2' means two
        // fallback digits sit at body offset 12.
        byte [] read_response_kind = new byte[2]; // 거래 구분 BYTE

        System.arraycopy( packet_zero_data , 0  , read_response_kind , 0  , 1 );

        LogcatManager.ShowLogcat(Log.DEBUG, "[EncMSRManger] 거래 구분   : "+ read_response_kind[0]);

        byte[] order = new byte[2];
        // Body offset 2 holds the order byte, which is compared with 'C' when choosing response
        // codes and when deciding whether multi-EMV data is sent.
        System.arraycopy( packet_zero_data, 2, order , 0 , 1 );

        //flash main
        if( String.valueOf(order[0]).equals("C") ){
            if( result.equals("S0") ) cardKind = "E5";
            else if( result.equals("S1") ) cardKind = "E6";
        }

        // Fields start at body offset 12; body bytes 1 and 3-11 are not read.
        int flag = 12;
        byte[] fb_code_fromPacket = new byte[2];
        byte[] card_num= new byte[20];
        byte[] tr_cnt = new byte[4];
        byte[] real_data_size = new byte[4];

        // For kind '2' the two fallback digits come first and push every later field two bytes
        // right, so the masked card number starts at 14 instead of 12.
        if ( read_response_kind[0] == ('2') ) {
            System.arraycopy( packet_zero_data, flag  , fb_code_fromPacket , 0 , 2 );
            flag += 2;
            LogcatManager.ShowLogcat(Log.DEBUG, "[EncMSRManger] FB사유 코드 : "+ FTDriverUtil.byteArrayToHexString( fb_code_fromPacket ));
        }
        System.arraycopy( packet_zero_data , flag  , card_num  , 0 , 20 );
        LogcatManager.ShowLogcat(Log.DEBUG, "마스킹 카드번호 : "+FTDriverUtil.byteArrayToHexString( card_num ) );
        flag += 20;
        // The five bytes after the masked card number are skipped unread.
        flag += 5;
        System.arraycopy( packet_zero_data , flag , tr_cnt  , 0  , 4 );
        LogcatManager.ShowLogcat(Log.DEBUG, "Transaction Count : "+FTDriverUtil.byteArrayToHexString( tr_cnt ) );
        flag += 4;
        System.arraycopy( packet_zero_data , flag , real_data_size  , 0  , 4 );
        flag += 4;
        LogcatManager.ShowLogcat(Log.DEBUG, "암호화 데이터길이 : " + FTDriverUtil.byteArrayToHexString( real_data_size ));
        // Four ASCII digits give the encrypted length: "0048" is 0*1000 + 0*100 + 4*10 + 8 = 48.
        // With kind '1' the card number sits at 12-31, the skipped bytes at 32-36, the count at
        // 37-40, the length at 41-44 and the data from 45.
        int aes_data_len =  ( ( real_data_size[0] & 0xFF ) - 0x30 ) *
                1000 +
                ( ( real_data_size[1] & 0xFF ) - 0x30 ) *
                100 +
                (  ( real_data_size[2] & 0xFF ) - 0x30 ) *
                10 + ( ( real_data_size[3] & 0xFF ) - 0x30 );

        // Non-digit bytes in the length can produce a negative value, and the allocation then
        // throws NegativeArraySizeException. A value larger than the rest of the body makes the
        // copy throw instead.
        byte[] aes_encrypt_data = new byte[aes_data_len];
        System.arraycopy( packet_zero_data , flag , aes_encrypt_data  , 0  , aes_data_len );
        flag += aes_data_len;

        LogcatManager.ShowLogcat(Log.DEBUG, "암호화된 카드번호 : [" + aes_data_len+"]" +FTDriverUtil.byteArrayToHexString( aes_encrypt_data) );


        byte [] pin_index  = new byte[2];
        System.arraycopy( packet_zero_data , flag  , pin_index  , 0  , 2 );
        flag += 2;
        // Two ASCII digits give the PIN block length, so "16" is 16. pin_data holds 32 bytes, so a
        // count above 32 makes the copy throw; a count of 0 copies nothing but still moves past
        // the two index digits.
        int pin_count = ( ( pin_index[0] & 0xFF ) - 0x30 ) *
                10 +
                ( ( pin_index[1] & 0xFF )  - 0x30 );
        byte[] pin_data  = new byte[32];
        if(pin_count > 0)System.arraycopy( packet_zero_data , flag  , pin_data  , 0  , pin_count );
        flag += pin_count;

        LogcatManager.ShowLogcat(Log.DEBUG, "비밀번호 INDEX   : "+FTDriverUtil.byteArrayToHexString( pin_index ) );
        LogcatManager.ShowLogcat(Log.DEBUG, "비밀번호 DATA    : [" + pin_count + "]" );

        byte [] emv_chip_flag  = new byte[2];
        byte [] emv_chip_length  = new byte[4];
        int emvchip_len = 0;
        byte[] emvchip_read_data = null;

        // Only kinds '1' and '5' carry an EMV flag byte, four ASCII length digits and that many
        // bytes of EMV data. For other kinds these stay empty, and the reader info follows the PIN
        // data directly.
        if ( read_response_kind[0] == '1' || read_response_kind[0] == '5') {
            System.arraycopy( packet_zero_data, flag, emv_chip_flag, 0, 1);
            LogcatManager.ShowLogcat(Log.DEBUG, "EMV FLAG         : " + emv_chip_flag[0]);
            flag += 1;

            System.arraycopy( packet_zero_data , flag , emv_chip_length  , 0  , 4 );
            flag += 4;
            LogcatManager.ShowLogcat(Log.DEBUG, "EMV 데이터길이  : " + FTDriverUtil.byteArrayToHexString( emv_chip_length  ) );

            // The same four-digit rule applies: "0210" gives 210 bytes of EMV data, which are
            // copied whole and echoed later with the original digits.
            emvchip_len = ( ( emv_chip_length[0] & 0xFF ) - 0x30 ) *
                    1000 +
                    ( ( emv_chip_length[1] & 0xFF ) - 0x30 ) *
                    100 +
                    (  ( emv_chip_length[2] & 0xFF ) - 0x30 ) *
                    10 +
                    ( ( emv_chip_length[3] & 0xFF ) - 0x30 );
            emvchip_read_data = new byte[emvchip_len];
            System.arraycopy( packet_zero_data, flag , emvchip_read_data, 0 , emvchip_len );
            flag += emvchip_len;
            LogcatManager.ShowLogcat(Log.DEBUG, "EMV 데이터["+Integer.toString( emvchip_len )+"] : "+FTDriverUtil.byteArrayToHexString( emvchip_read_data ));
        }

        byte[]  rdr_name  = new byte[16] ;
        byte[]  rdr_ver  = new byte[16] ;
        byte[]  rdr_serial  = new byte[10] ;

        // Reader name, version and serial are read at flag, flag + 16 and flag + 32 without moving
        // flag. The request later echoes the serial and the first parts of the name and version.
        System.arraycopy( packet_zero_data , flag + 0  , rdr_name  , 0  , 16 );
        LogcatManager.ShowLogcat(Log.DEBUG, "리더기 이름      : "+FTDriverUtil.byteArrayToHexString( rdr_name ) );
        System.arraycopy( packet_zero_data , flag + 16 , rdr_ver  , 0  , 16 );
        LogcatManager.ShowLogcat(Log.DEBUG, "리더기 버전      : "+FTDriverUtil.byteArrayToHexString( rdr_ver ) );
        System.arraycopy( packet_zero_data , flag + 32 , rdr_serial  , 0  , 10 );
        LogcatManager.ShowLogcat(Log.DEBUG, "리더기 시리얼    : "+FTDriverUtil.byteArrayToHexString( rdr_serial ) );

        // fbCode is the two fallback digits as a number, so "03" gives 3. It stays 0 for every
        // kind except '2' and later decides the 'F' flag, the V0000 chip field and the FB field.
        int fbCode = 0;
        if ( read_response_kind[0] == ('2') ) {
            fbCode = ( ( fb_code_fromPacket[0] & 0xFF ) - 0x30 ) * 10 + ( ( fb_code_fromPacket[1] & 0xFF ) - 0x30 );
        }

        String temp = "";
        // For S0 with kind '1' or '5', or with a positive fbCode, the response code is "E5" when
        // the order byte is 'C' and "S0" otherwise; a plain swipe gives "E1" or "10". S1 maps the
        // same way to "E6"/"S1" or "E2"/"11". Any other cardKind leaves temp empty.
        switch(cardKind) {
            case "S0":  //magnetic main
                temp = read_response_kind[0] == ('1') || read_response_kind[0] == ('5')  ? (order[0] == ('C') ? "E5" : "S0") :(	fbCode > 0 ? (order[0] == ('C') ? "E5" :  "S0"): (order[0] == ('C') ? "E1" : "10"));
                break;
            case "S1":  //magnetic sub
                temp = read_response_kind[0] == ('1') || read_response_kind[0] == ('5')? (order[0] == ('C') ? "E6" : "S1") :(fbCode > 0 ? (order[0] == ('C') ? "E6" :  "S1"): (order[0] == ('C') ? "E2" : "11"));
                break;
            default:
        }

        // Request header: STX, 'I', the interface byte, four length digits that are overwritten at
        // the end, "DK1" and the two-character response code.
        packet[0] = ( 0x02 );
        packet[1] = ( 'I' );
        // The interface byte is 'I' for EMV kinds '1' and '5' and for fallback swipes, otherwise
        // 'S'.
        packet[2] = (byte) (read_response_kind[0] == ('1') || read_response_kind[0] == ('5')? 'I': fbCode>0?'I':'S');
        flag = 3;
        byte[] proc_zero = "0000".getBytes();
        System.arraycopy( proc_zero , 0  , packet ,flag, proc_zero.length );
        flag += proc_zero.length;
        byte[] filed_dk1 = "DK1".getBytes();
        System.arraycopy( filed_dk1, 0  , packet ,flag, filed_dk1.length );
        flag += filed_dk1.length;
        byte[] response_code = temp.getBytes();
        // Exactly two bytes are copied from temp. When cardKind is neither S0 nor S1, temp is
        // empty and this copy throws IndexOutOfBoundsException.
        System.arraycopy( response_code, 0  , packet ,flag, 2 );
        flag += 2;
        packet[flag++] = (0x1C);

        // DKEI
        byte[] dkei = trx_code.getBytes();
        // trx_code must supply at least 10 bytes; only the first 10 are sent.
        System.arraycopy( dkei, 0  , packet ,flag, 10 );
        flag += 10;
        packet[flag++] = (0x1C);
        // 'E' opens the encrypted-card block: the masked number (20 bytes), the transaction count
        // (4), the reader's four length digits and the encrypted bytes, all echoed as read.
        packet[flag++] = ('E');

        //DKER	암호화 안된 마스킹카드번호
        System.arraycopy( card_num, 0  , packet , flag, card_num.length );
        flag += card_num.length;

        System.arraycopy( tr_cnt, 0  , packet , flag, tr_cnt.length );
        flag += tr_cnt.length;

        System.arraycopy( real_data_size, 0  , packet , flag, real_data_size.length );
        flag += real_data_size.length;//DKET

        System.arraycopy( aes_encrypt_data, 0  , packet , flag, aes_encrypt_data.length );
        flag += aes_encrypt_data.length;
        packet[flag++] = (0x1C);

        // aesCardFirm contributes exactly two bytes. Each following variable field is copied by
        // character count and closed by FS, so an empty string yields an empty field between
        // separators.
        byte[] card_firm = aesCardFirm.getBytes();
        System.arraycopy( card_firm, 0  , packet ,flag, 2 );
        flag += 2;
        packet[flag++] = (0x1C);

        System.arraycopy( encCardTrackNum.getBytes(), 0  , packet ,flag, encCardTrackNum.length() );
        flag += encCardTrackNum.length();
        packet[flag++] = (0x1C);

        System.arraycopy( fb_code.getBytes(), 0  , packet ,flag, fb_code.length() );
        flag += fb_code.length();
        packet[flag++] = (0x1C);

        System.arraycopy( ic_easy_flag.getBytes(), 0  , packet ,flag, ic_easy_flag.length() );
        flag += ic_easy_flag.length();
        packet[flag++] = (0x1C);

        // Track 2 and track 3 values are written only for cardKind S1. For S0 both fields are
        // empty, but their separators are still sent, so later fields keep the same separator
        // count.
        if ( cardKind .equals("S1") ) {
            System.arraycopy( aesEncCardTrack2.getBytes(), 0  , packet , flag, aesEncCardTrack2.length() );
            flag += aesEncCardTrack2.length();
        }
        packet[flag++] = (0x1C);
        if ( cardKind .equals("S1") ) {
            System.arraycopy( aesEncCardTrack3.getBytes(), 0  , packet , flag, aesEncCardTrack3.length() );
            flag += aesEncCardTrack3.length();
        }
        packet[flag++] = (0x1C);
        // Multi-application EMV text is sent only when it is non-empty and the order byte is 'C'.
        if (aesIC_EMV_multi.isEmpty() == false && order[0] == ('C') ) {
            System.arraycopy(aesIC_EMV_multi.getBytes(), 0, packet, flag, aesIC_EMV_multi.length());
            flag += aesIC_EMV_multi.length();
        }
        packet[flag++] = (0x1C);
        packet[flag++] = (0x1C);
        // Swipe action byte: track_kind "S2" or "Z2" gives 'F', "S3" gives 'E', and anything else
        // gives 'G'.
        byte swipe_action = ('G');
        switch(  track_kind ) {
            case "S2" :
            case "Z2" : swipe_action = ('F');break;
            case "S3" : swipe_action = ('E');break;
            default : break;
        }
        // SWPC
        packet[flag++] = (swipe_action);
        packet[flag++] = (0x1C);
        packet[flag++] = (0x1C);
        packet[flag++] = (0x1C);
        packet[flag++] = (0x1C);

        //추가 유저 데이터 추가 암호화 된 데이터 MOBI
        if ( cusDataLen > 0 ) {
            // The four-digit size counts the five-byte prefix written before cusData, so
            // cusDataLen 16 is sent as "0021". With cusDataLen 0 neither the size nor the data
            // appears, which leaves two adjacent separators.
            String cusSize = String.format("%04d",(cusDataLen+5));
            System.arraycopy( cusSize.getBytes(), 0, packet, flag, 4);
            flag += 4;
        }

        // 1C
        packet[flag++] = (0x1C);

        if ( cusDataLen > 0 ) {
            // cusData must hold at least cusDataLen bytes, or the copy after the prefix throws.
            byte[] appType = "KOVN2".getBytes();
            System.arraycopy(appType, 0, packet, flag, appType.length);
            flag += appType.length;

            System.arraycopy( cusData, 0, packet, flag, cusDataLen );
            flag += cusDataLen;
        }
        //1C
        packet[flag++] = (0x1C);

        //BM03
        byte[] bm03 = "OITR".getBytes();
        // The OITR tag is followed by the first six bytes of dateTime; a dateTime shorter than six
        // bytes makes the next copy throw.
        System.arraycopy( bm03, 0  , packet ,flag, bm03.length );
        flag += bm03.length;
        //DATE
        byte[] current_Date = pos_date.getBytes();
        System.arraycopy( current_Date, 0  , packet ,flag, 6 );
        flag += 6;
        //1C
        packet[flag++] = (0x1C);
        //TRID
        packet[flag++] = (0x1C);
        // Only the exact two-character value "GE" is written; any other aesIC_EMV leaves the field
        // empty.
        if(aesIC_EMV.length()==2) {
            if ( aesIC_EMV.equals("GE") ) {
                byte [] sGE = aesIC_EMV.getBytes();
                System.arraycopy( sGE, 0  , packet ,flag, 2 );
                flag += 2;
            }
        }
        //1C
        packet[flag++] = (0x1C);
        //1C
        packet[flag++] = (0x1C);
        //fb10
        packet[flag++] = (0x1C);
        // 'F' appears only when the reader reported a positive fallback code.
        if ( fbCode > 0 ) {
            byte [] fb = "F".getBytes();
            System.arraycopy( fb, 0  , packet ,flag, fb.length );
            flag += fb.length;
        }
        //1C
        packet[flag++] = (0x1C);
        //1C
        packet[flag++] = (0x1C);
        //emv chip std 성공및 fail
        if ( ( read_response_kind[0] == ('5') )  ) {
            // For kind '5' one byte is sent: 'T' when the EMV flag byte is 'T', otherwise 'N'.
            // Other kinds send nothing in this field.
            if ( emv_chip_flag[0] == ('T') ) {
                byte [] emv_chip = "T".getBytes();
                System.arraycopy( emv_chip, 0  , packet ,flag, emv_chip.length );
                flag += emv_chip.length;
            } else {
                byte [] emv_chip = "N".getBytes();
                System.arraycopy( emv_chip, 0  , packet ,flag, emv_chip.length );
                flag += emv_chip.length;
            }
        }
        //1C
        packet[flag++] = (0x1C);

        //A
        packet[flag++] = ('A');
        //1C
        packet[flag++] = (0x1C);
        // 비밀번호 index 값
        System.arraycopy( pin_index , 0  , packet , flag, pin_index.length);
        flag += pin_index.length;
        // 비밀번호 데이터
        if(pin_count > 0){
            // Only the counted PIN bytes are sent, not the whole 32-byte buffer; pin_index itself
            // was echoed just before.
            System.arraycopy( pin_data , 0  , packet , flag, pin_count);
            flag += pin_count;
        }

        // EMV kinds echo the flag byte, the reader's four ASCII length digits and the EMV data. A
        // fallback swipe sends the literal V0000 instead, and a plain swipe sends nothing before
        // the separators.
        if ( ( read_response_kind[0] == ('1') || read_response_kind[0] == ('5') ) ) {
            System.arraycopy( emv_chip_flag, 0, packet, flag, 1 );
            System.arraycopy( emv_chip_length , 0  , packet , flag+1, 4 );
            flag += 1;
            flag += 4;
            System.arraycopy( emvchip_read_data,  0, packet, flag, emvchip_len );
            flag += emvchip_len;
        }else if(fbCode > 0){
            //V0000
            byte[] chip_data = "V0000".getBytes();
            System.arraycopy( chip_data,  0, packet, flag, chip_data.length );
            flag += chip_data.length;
        }

        //1C
        packet[flag++] = (0x1C);
        //1C
        packet[flag++] = (0x1C);
        //1C

        packet[flag++] = (0x1C);

        //Bitmask 6개 고정
        int filed_cnt = 0;
        // The count is 6 for the fixed fields CT02, TF, SN00, BN, KSC and TA, plus one for each
        // optional field appended later: FB, MB00, UNQ, MAC, ILM and CP. A fallback with
        // real_mac_y_n "Y" and no other option gives 8, sent as "08".
        String ckecing_time = "";

        //FB10 SUPPORT
        if ( fbCode > 0 )filed_cnt+=1;

        if ( real_mac_y_n .equals("Y") )filed_cnt+=1;

        if( tr_uq_id_base64.length() > 0 ){
            filed_cnt+=1;
            if( response_code_multi != null && response_code_multi.length() > 0 ){filed_cnt+=1;}
        }

        // cp_kovan is a boxed Boolean, so null throws NullPointerException when it is unboxed
        // here.
        if ( cp_kovan ){
            filed_cnt+=1;
            if ( card_number.length() > 0 ){
                filed_cnt+=1;
            }
        }

        filed_cnt = filed_cnt+6;
        ckecing_time = String.format("%02d",filed_cnt);
        byte[] filed_count = ckecing_time.getBytes();
        System.arraycopy( filed_count, 0  , packet ,flag, filed_count.length );
        flag += filed_count.length;
        packet[flag++] = (0x1C);

        //CT02
        byte[] aes256CBC = "CT02".getBytes();
        System.arraycopy( aes256CBC, 0  , packet ,flag, aes256CBC.length );
        flag += aes256CBC.length;
        packet[flag++] = (0x1C);
        //TF01
        byte[] filed_tf = "TF".getBytes();
        // TF is followed directly by fancy_code, with no separator between tag and value.
        System.arraycopy( filed_tf, 0  , packet ,flag, filed_tf.length );
        flag += filed_tf.length;

        System.arraycopy( fancy_code.getBytes(), 0  , packet ,flag, fancy_code.length() );
        flag += fancy_code.length();
        //C
        packet[flag++] = (0x1C);

        //SN00
        byte[] filed_sn = "SN00".getBytes();
        // SN00 and the 10 serial bytes from the reader response form one 14-byte field.
        System.arraycopy( filed_sn, 0  , packet ,flag, filed_sn.length );
        flag += filed_sn.length;

        //handsrial
        System.arraycopy( rdr_serial , 0  , packet , flag, rdr_serial.length );
        flag += rdr_serial.length;
        packet[flag++] = (0x1C);

        //CP
        if ( cp_kovan ){
            // These fields appear only when cp_kovan is true, which is also the condition under
            // which they were counted. ILM carries encCardTrackNum reparsed as a number and
            // zero-padded to eight digits.
            byte[] filed_cp = "ILM".getBytes();
            System.arraycopy( filed_cp, 0  , packet ,flag, filed_cp.length );
            flag += filed_cp.length;
            // Long.parseLong throws NumberFormatException if encCardTrackNum is not a plain
            // integer. "1234" becomes "00001234", and a number wider than eight digits is cut to
            // its first eight characters by the copy.
            byte[] cardNum_cp = String.format("%08d",Long.parseLong(encCardTrackNum)).getBytes();
            System.arraycopy( cardNum_cp, 0  , packet ,flag, 8 );
            flag += 8;
            packet[flag++] = (0x1C);
            //CP
            if ( card_number.length() > 0 ){
                // CP and card_number are sent only when card_number is non-empty.
                byte[] cp_ids = "CP".getBytes();
                System.arraycopy( cp_ids, 0  , packet ,flag, cp_ids.length );
                flag += cp_ids.length;
                System.arraycopy( card_number.getBytes(), 0  , packet ,flag, card_number.length() );
                flag += card_number.length();
                packet[flag++] = (0x1C);
            }
        }
        //BN
        byte[] filed_bn = "BN".getBytes();
        System.arraycopy( filed_bn, 0  , packet ,flag, filed_bn.length );
        flag += filed_bn.length;
        // company must supply at least 10 bytes when non-empty; an empty company leaves only the
        // BN tag.
        if(company.length() > 0){
            byte[] filed_bank_name = company.getBytes();
            System.arraycopy( filed_bank_name, 0  , packet ,flag, 10 );
            flag += 10;
        }

        //C
        packet[flag++] = (0x1C);

        //KSC
        byte[] filed_ksc = "KSC".getBytes();
        System.arraycopy( filed_ksc, 0  , packet ,flag, filed_ksc.length );
        flag += filed_ksc.length;
        //C
        packet[flag++] = (0x1C);

        //TA
        byte[] filed_ta = "TA".getBytes();
        System.arraycopy( filed_ta, 0  , packet ,flag, filed_ta.length );
        flag += filed_ta.length;
        //
        System.arraycopy( rdr_name  , 0  , packet , flag, 12 );
        // The first 12 bytes of the name and the first 4 of the version fill 16 bytes after TA,
        // followed by Constants.AppName by character count, with no separators.
        flag += 12;
        System.arraycopy( rdr_ver, 0  , packet ,flag, 4 );
        flag += 4;

        byte[] filed_application = Constants.AppName.getBytes();
        System.arraycopy( filed_application, 0  , packet ,flag,  Constants.AppName.length());
        flag += Constants.AppName.length();
        packet[flag++] = (0x1C);

        //FB10
        if ( fbCode > 0 ) {

            // The fallback field is FB plus fbCode padded to two digits, so 3 gives "FB03". This
            // reassigns the fb_code parameter after its earlier field was already copied, so that
            // field is unaffected.
            fb_code = "FB"+String.format("%02d",fbCode);
            byte[] filed_fb = fb_code.getBytes();
            System.arraycopy( filed_fb, 0  , packet ,flag, 4);
            flag += 4;
            packet[flag++] = (0x1C);
        }

        // MB00 is sent only when real_mac_y_n is exactly "Y".
        if ( real_mac_y_n .equals("Y") ) {
            byte[] filed_mac = "MB00".getBytes();
            System.arraycopy( filed_mac, 0  , packet ,flag, filed_mac.length );
            flag += filed_mac.length;
            packet[flag++] = (0x1C);
        }

        if( tr_uq_id_base64.length() > 0 ) {
            //유니크 ID
            byte[] filed_unique_id = "UNQ".getBytes();
            System.arraycopy( filed_unique_id, 0  , packet ,flag, filed_unique_id.length );
            flag += filed_unique_id.length;

            // tr_uq_id_base64 is decoded with NO_WRAP and its raw bytes are sent after UNQ;
            // invalid Base64 throws IllegalArgumentException.
            byte[] filed_unique_id_val = Base64.decode( tr_uq_id_base64 ,Base64.NO_WRAP);

            System.arraycopy( filed_unique_id_val, 0  , packet ,flag, filed_unique_id_val.length );
            flag += filed_unique_id_val.length;

            packet[flag++] = (0x1C);
            // MAC and response_code_multi are sent only together with a unique ID. A non-empty
            // response_code_multi without tr_uq_id_base64 is left out, which matches how the field
            // count treats it.
            if ( response_code_multi != null && response_code_multi.length() > 0 ) {
                byte[] filed_mac_val = "MAC".getBytes();
                System.arraycopy( filed_mac_val, 0  , packet ,flag, filed_mac_val.length);
                flag += filed_mac_val.length;

                System.arraycopy( response_code_multi.getBytes(), 0  , packet ,flag, response_code_multi.length());
                flag += response_code_multi.length();
                packet[flag++] = (0x1C);
            }
        }
        //ETX
        packet[flag++] = (0x03);

        // 전체 길이 = ETX 까지 + LRC 1 byte
        String pos_value = String.format("%04d",flag+1);

        // ETX sits at flag - 1 and the checksum goes at flag, so flag + 1 is the full frame size.
        // If ETX lands at index 199, the digits are "0201".
        byte[] pos_len = pos_value.getBytes();
        System.arraycopy( pos_len, 0  , packet ,3, pos_len.length);

        // The length digits at indexes 3-6 are written before the checksum is taken, so LRC over
        // index 1 through ETX includes them.
        byte crc = (byte)LRC( packet, flag );


        packet[flag] = crc;

        packetLen = flag+1;

        byte [] result1 = new byte[packetLen];
        System.arraycopy(packet, 0, result1, 0, packetLen);

        // The parsed buffers and the shared packet go to FTDriverUtil.Dmemset only after result1
        // holds the frame; the order matters because packet is one of them.
        FTDriverUtil.Dmemset(packet_zero_data);
        FTDriverUtil.Dmemset(card_num);
        FTDriverUtil.Dmemset(aes_encrypt_data);
        FTDriverUtil.Dmemset(emvchip_read_data);
        FTDriverUtil.Dmemset(packet);
        return result1;
    }

    /**
     * Builds the same kind of request as MAKE_ISPEC_USE_BYTEBUFFER from a response with a 10-byte
     * header. Here the encrypted-data length is binary, the encrypted bytes are re-encoded as
     * Base64, types 'I' and 'N' carry PIN and EMV blocks, and only type 'M' turns its status digit
     * into a fallback code.
     */
    public byte[] MAKE_ISPEC_USE_BYTEBUFFER_ZoaReader(String modelNo, String issueSign, String pan, String svcCateCode
            , String emvCode, String svcCode, int kpk_keyIndexLen, byte[] kpk_keyIndex, String merchant_name, String tmsver
            , String panModeSign, String encKeyId, String merchant_num, String fallbackCode, String checkEscapeCard
            , String fido_struct, String reader_serial_no, String merchant_address, byte[] encCardInfo
            , String TokenTableFileSign, String mac_value){

        byte[] cardIndexBuff = new byte[20];

        byte[] encPanLen = new byte[2];

        // eftPacket keeps the full input size, and bytes past the copied tail stay zero.
        byte[] eftPacket = new byte[encCardInfo.length];

        int eftPos = 0;

        // Skips a fixed 10-byte header; isDongleType plays no part here.
        for(int i=10; i<encCardInfo.length; i++)
        {
            eftPacket[eftPos++] = encCardInfo[i];
        }

        LogcatManager.ShowLogcat(Log.DEBUG, "[EncMSRManger] 리더기 응답 전문 길이 : " + encCardInfo.length);

        byte[] transactionType = new byte[2];
        System.arraycopy(eftPacket, 0, transactionType, 0, 1);
        LogcatManager.ShowLogcat(Log.DEBUG, "[EncMSRManger] 거래 구분   : " + (int) transactionType[0]);

        // cardstate starts as two ASCII zeros, and only its second byte comes from body offset 1,
        // so the reader supplies a single digit: '3' gives "03".
        byte[] cardstate = { '0', '0' };
        System.arraycopy(eftPacket, 1, cardstate, 1, 1);
        LogcatManager.ShowLogcat(Log.DEBUG, "[EncMSRManger] FB사유 코드 : " + FTDriverUtil.byteArrayToHexString(cardstate));

        System.arraycopy(eftPacket, 2, cardIndexBuff, 0, 20);
        LogcatManager.ShowLogcat(Log.DEBUG, "마스킹 카드번호 : " + FTDriverUtil.byteArrayToHexString(cardIndexBuff));

        byte[] seqNo = new byte[4];
        System.arraycopy(eftPacket, 22, seqNo, 0, 4);
        LogcatManager.ShowLogcat(Log.DEBUG, "Transaction Count : " + FTDriverUtil.byteArrayToHexString(seqNo));

        byte[] encPAN = new byte[4];
        // The encrypted length is two binary bytes, high byte first, at offsets 26-27 rather than
        // ASCII digits. 0x00 0x40 gives 64, and the data starts at 28.
        System.arraycopy(eftPacket, 26, encPanLen, 0, 2);
        LogcatManager.ShowLogcat(Log.DEBUG, "암호화 데이터길이 : " + FTDriverUtil.byteArrayToHexString(encPAN));
        int encDataLen = (encPanLen[0] << 8) | (encPanLen[1] & 0xFF);
        byte[] encData = new byte[encDataLen];
        System.arraycopy(eftPacket, 28, encData, 0, encDataLen);

        // The encrypted bytes are sent Base64-encoded without line breaks, so both the outgoing
        // data and its length differ from what the reader sent.
        byte[] baseEnc64_data=Base64.encode(encData,Base64.NO_WRAP);

        // encPAN carries the encoded size as four decimal digits: 64 raw bytes encode to 88
        // characters, sent as "0088".
        System.arraycopy(String.format("%04d",baseEnc64_data.length).getBytes(), 0, encPAN, 0, 4);

        // eftPos now points past the encrypted data; only types 'I' and 'N' read further.
        eftPos = 28 + encDataLen;
        LogcatManager.ShowLogcat(Log.DEBUG, "암호화된 카드번호 : [" + encDataLen + "]" + FTDriverUtil.byteArrayToHexString(encData));

        byte[] pin_index = new byte[2];
        byte[] pin_mfk = new byte[32];
        byte[] emv_slip_type = new byte[2];
        byte[] emv_tag_len = new byte[4];

        int pinKeylen = 0;
        int len = 0;
        byte[] emvData = null;

        // Types 'I' and 'N' carry, in order, the PIN index, PIN data, an EMV flag byte, four ASCII
        // length digits and the EMV data. Other types skip all of it, and pin_index stays two zero
        // bytes, which are still echoed later.
        if(transactionType[0] == 'I' || transactionType[0] == 'N')
        {
            System.arraycopy(eftPacket, eftPos, pin_index, 0, 2); // PIN BLOCK INDEX
            eftPos += 2;

            // Two ASCII digits give the PIN block length, so "16" is 16. pin_mfk holds 32 bytes,
            // so a larger count makes the copy throw.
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
            // Four ASCII digits give the EMV length, so "0150" is 150. The data begins four bytes
            // after eftPos, which is not advanced past it because nothing later is read.
            len = ((emv_tag_len[0] & 0xFF) - 0x30) * 1000 + ((emv_tag_len[1] & 0xFF) - 0x30) * 100 + ((emv_tag_len[2] & 0xFF) - 0x30) * 10 + (emv_tag_len[3] & 0xFF) - 0x30;

            emvData = new byte[len];
            System.arraycopy(eftPacket, eftPos + 4, emvData, 0, len);
            LogcatManager.ShowLogcat(Log.DEBUG, "EMV 데이터[" + Integer.toString(len) + "] : " + FTDriverUtil.byteArrayToHexString(emvData));
        }

        int cancelCode = 0;
        if(transactionType[0] == 'M')
        {
            // Because the first digit is fixed at '0', cancelCode equals the single status digit;
            // every other type keeps it at 0.
            cancelCode = ((cardstate[0] & 0xFF) - 0x30) * 10 + (cardstate[1]& 0xFF) - 0x30;
        }

        String sendIssueSign;
        // S0 is sent as "S0" for EMV types or a fallback and as "10" for a plain swipe; S1
        // likewise becomes "S1" or "11".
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
            // Any other issueSign leaves this empty, and the fixed two-byte copy of it at step 6
            // then throws IndexOutOfBoundsException.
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
        // Exactly 10 bytes of modelNo were taken, so a shorter value throws and a longer one is
        // cut.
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
        // pan, panModeSign and encKeyId are copied by character count, and each is closed by FS.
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
            // svcCateCode and emvCode fill the two encrypted-track fields only for issueSign S1;
            // for S0 both fields stay empty.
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
            // kpk_keyIndexLen + 5 counts the five-byte prefix written before the key bytes, so a
            // 16-byte key gives "0021". With a length of 0 neither the size nor the key appears.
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
        // tmsver contributes exactly six bytes after OITR.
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
            // Type 'I' sends nothing here; only 'N' adds its one byte.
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
            // Only the counted PIN bytes are sent, not the whole 32-byte buffer.
            System.arraycopy(pin_mfk, 0, packet, pos, pinKeylen);
            pos += pinKeylen;
        }

        // 51. Comma
        packet[pos++] = 0x1C;

        // 52. EMV 데이터
        if((transactionType[0] == 'I') || (transactionType[0] == 'N'))
        {
            // EMV data is echoed with the reader's own four ASCII length digits. For 'M' with a
            // fallback the literal V0000 is sent instead, and a plain swipe sends nothing.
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

        // The count is 6 plus one each for FB (cancelCode > 0), MB00 (checkEscapeCard "Y"), UNQ
        // (non-empty fido_struct) and MAC (only together with UNQ), matching the optional fields
        // appended after APP TYPE. A fallback with an escape card and nothing else gives "08".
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
        // merchant_num follows TF directly, with no separator.
        pos += merchant_num.length();

        // 60. Comma
        packet[pos++] = 0x1C;

        // 61. 단말기 일련번호
        System.arraycopy("SN".getBytes(), 0, packet, pos, 2); // 고정값
        pos += 2;
        System.arraycopy(reader_serial_no.getBytes(), 0, packet, pos, 12);
        // reader_serial_no contributes exactly 12 bytes after SN.
        pos += 12;

        // 62. Comma
        packet[pos++] = 0x1C;

        // 63. 가맹점명
        System.arraycopy("BN".getBytes(), 0, packet, pos, 2); // 고정값
        pos += 2;
        if(merchant_name.length() > 0) {
            System.arraycopy(merchant_name.getBytes(), 0, packet, pos, 10);
            // merchant_name is sent as exactly 10 bytes when non-empty; an empty value leaves only
            // BN.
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
        // merchant_address contributes exactly 16 bytes after TA, followed directly by
        // Constants.AppName.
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

            // fido_struct is Base64 (NO_WRAP), and its decoded bytes are sent raw; invalid Base64
            // throws IllegalArgumentException.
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
        // posETX + 2 counts ETX and the checksum byte. With ETX at 180 the digits are "0182", the
        // checksum lands at 181 and the frame is 182 bytes.
        System.arraycopy(strData.getBytes(), 0, packet, 3, 4);

        // 74. LRC
        byte LRC_DATA = (byte)LRC(packet, pos);
        // The length digits are already in place, so the checksum over index 1 through ETX covers
        // them.
        packet[pos++] = LRC_DATA;

        packetLen = pos;

        byte[] buffer = new byte[pos];
        System.arraycopy(packet, 0, buffer, 0, pos);

        // Parsed copies and the shared packet go to FTDriverUtil.Dmemset only after buffer holds
        // the frame.
        FTDriverUtil.Dmemset(eftPacket);
        FTDriverUtil.Dmemset(cardIndexBuff);
        FTDriverUtil.Dmemset(encData);
        FTDriverUtil.Dmemset(emvData);
        FTDriverUtil.Dmemset(packet);
        if(baseEnc64_data != null) FTDriverUtil.Dmemset(baseEnc64_data);

        return buffer;
    }

	/**
	 * Accepts lengths from 0 through max and throws IllegalArgumentException otherwise, so (120,
	 * 100) throws and (100, 100) returns 100. When the remaining byte count makes max negative,
	 * every length is rejected.
	 */
	private static int checkFieldLength(int len, int max) {
		if (len < 0 || len > max) {
			throw new IllegalArgumentException("field length out of range: " + len);
		}
		return len;
	}

	/**
	 * Builds the request from a reader response whose terminal info sits at bytes 4-19 and whose
	 * card data starts at byte 26. Each decoded length is checked against the bytes left and the
	 * buffer size, and an out-of-range value throws IllegalArgumentException before its copy.
	 */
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
		// Preset to ASCII "00"; only the second digit comes from the response, so the fallback
		// count has one significant digit.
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

		// The 16 bytes at readerData[4..19] are kept and later sent unchanged after TA.
		byte[]	TermInfo=new byte[16];

		for(int i=4;i<20;i++)
		{
			TermInfo[j++]=readerData[i];

		}

		j=0;
		// Enckey is the card-data body: readerData from index 26 on, zero-padded to the input's
		// length.
		byte[]	Enckey=new byte[readerData.length];
		for(int i=26;i<readerData.length;i++)
		{
			Enckey[j++]=readerData[i];
		}

		LogcatManager.ShowLogcat(3,"[EncMSRManger] 리더기 응답 전문 길이 : "+readerData.length);

		iOffset = 0 ;
		/* 거래 구분 */
		iLen = iLen + 1;
		// Each field follows the same steps: iLen is set to the field width, bytes are copied from
		// iOffset, iOffset advances by iLen, and iLen returns to 0. Body layout: type at 0,
		// fallback digit at 1, masked card at 2-21, count at 22-25, length digits at 26-29 and
		// data from 30.
		System.arraycopy(Enckey, iOffset , btTransType, 0, iLen);
		iOffset = iOffset + iLen;
		iLen = 0;
		LogcatManager.ShowLogcat(3,"[EncMSRManger] 거래 구분   : "+btTransType[0] );

		/* FB 사유코드 */
		iLen = iLen + 1;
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

		// Four ASCII digits give the encrypted length, so "0120" is 120.
		iEncLen = ((btCdataLen[0] & 0xff) - 0x30)*1000
					+ ((btCdataLen[1] & 0xff) - 0x30)*100
					+ ((btCdataLen[2] & 0xff) - 0x30)*10
					+ ((btCdataLen[3] & 0xff) - 0x30);
		// The length may not exceed the bytes left in Enckey or the size of packet. With a
		// 200-byte body and iOffset 30 the limit is 170.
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
		// Two ASCII digits give the PIN block length. It must fit both the 32-byte buffer and the
		// bytes left, so "40" throws.
		iPasswdLen = ((btCPasswdIndex[0] & 0xff) - 0x30)*10 + ((btCPasswdIndex[1] & 0xff) - 0x30);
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
			// Only type 'I' carries the EMV flag, four length digits and the EMV data; other types
			// go straight to building.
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
			// The EMV length gets the same bound as the encrypted data: it must fit the remaining
			// body and the packet.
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
			// For type 'M' the fallback count is the preset '0' plus the received digit, so '2'
			// gives 2; other types keep 0.
			iFBCount = ((btFB[0]& 0xff)-0x30)*10 + ((btFB[1]& 0xff)-0x30);
		}

		// 서비스 코드
		switch (paythrough) {
			// paythrough S0 is sent as "S0" for type 'I' or a fallback and as "10" otherwise; S1
			// becomes "S1" or "11". Any other paythrough leaves the code empty, and its fixed
			// two-byte copy later throws IndexOutOfBoundsException.
			case "S0" :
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
			// The function byte is 'I' for an EMV read or a fallback swipe, otherwise 'S'.
			this.packet[iLen++] = 'I';
		}else if(iFBCount > 0){
			this.packet[iLen++] = 'I';
		}else{
			this.packet[iLen++] = 'S';
		}

		/* 전문 길이 (마지막에 채움) */
		System.arraycopy("0000".getBytes() , 0 , this.packet , 3 , 4);
		// The four length digits at 3-6 are overwritten at the end; writing resumes at index 7.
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
		// Exactly 10 bytes of manageNum are taken.
		iLen = iLen + 10;

		/* FIELD SEPARATER*/
		this.packet[iLen++] = 0x1C;
		// 'E' opens the card block: the masked number, the count, the reader's four length digits
		// and the encrypted bytes, echoed as received.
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

		// Exactly two bytes of version are sent; id, sAuth and sDate that follow are copied by
		// character count.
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
			// md and hb fill the track fields only for paythrough S1; otherwise both fields are
			// empty between separators.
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
			// Card type byte: "S2" or "Z2" gives 'F', "S3" gives 'E', and anything else gives 'G'.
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
			// enckey_len + 5 counts the five-byte prefix written before enckey, so 32 gives
			// "0037". When enckey_len is 0, neither the size nor the key is sent.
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

		// payType contributes exactly six bytes after OITR.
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
			// 'F' appears only when the fallback count is above 0.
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
			// EMV data is echoed with the reader's four ASCII length digits. A fallback swipe
			// sends V0000 instead, and a plain swipe sends nothing.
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
		// iCount starts at 1, and 5 is added when it is formatted, so the total is 6 plus the
		// optional fields. sag "Y" with a non-empty sSvcType and an empty sMac gives 1 + 1 + 1 + 5
		// = 8, sent as "08".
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
		// termNo follows TF directly and is copied by character count.
		iLen += termNo.length();

		// SN
		this.packet[iLen++] = 0x1C;
		System.arraycopy( "SN".getBytes() , 0 , this.packet ,  iLen , 2 );
		iLen += 2;
		// sSerialNo contributes exactly 12 bytes.
		System.arraycopy( sSerialNo.getBytes() , 0 , this.packet ,  iLen , 12 );
		iLen += 12;

		// BN
		this.packet[iLen++] = 0x1C;
		System.arraycopy( "BN".getBytes() , 0 , this.packet ,  iLen , 2 );
		iLen += 2;
		if(bankCode.length()>0){
			// bankCode is sent as exactly 10 bytes when non-empty; an empty value leaves only BN.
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

		// The 16 terminal-info bytes from readerData[4..19], followed by Constants.AppName, form
		// the TA field.
		System.arraycopy( TermInfo , 0 , this.packet , iLen , TermInfo.length );
		iLen += TermInfo.length;

		String jSdrdata = Constants.AppName;
		System.arraycopy(jSdrdata.getBytes(), 0, this.packet , iLen , jSdrdata.length());
		iLen += jSdrdata.length();

		// FB값이 있는 경우
		this.packet[iLen++] = 0x1C;
		if(iFBCount>0){
			// The fallback field is FB plus the count padded to two digits, such as "FB02", closed
			// by its own FS.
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

			// sSvcType is Base64 (NO_WRAP), and its decoded bytes are sent raw after UNQ; MAC and
			// sMac can follow only inside this branch.
			byte[] kptiAuthcodearr = Base64.decode(sSvcType,Base64.NO_WRAP);
			System.arraycopy( kptiAuthcodearr , 0 , this.packet , iLen , kptiAuthcodearr.length );
			iLen += kptiAuthcodearr.length;
			this.packet[iLen++] = 0x1C;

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
		// iLen points just past ETX, so iLen + 1 is the frame size and iLen is the checksum slot;
		// the digits are written first so that the checksum covers them. ETX at 250 gives "0252"
		// and a 252-byte frame.
		this.packet[iLen] = (byte)LRC(this.packet, iLen);
		this.packetLen = iLen + 1;

		byte[] TempPacket = new byte[this.packetLen];
		System.arraycopy(this.packet, 0, TempPacket, 0, TempPacket.length);

		// Parsed buffers and the shared packet go to FTDriverUtil.Dmemset only after TempPacket
		// holds the frame.
		FTDriverUtil.Dmemset(TermInfo);
		FTDriverUtil.Dmemset(Enckey);
		FTDriverUtil.Dmemset(btCardNo);
		FTDriverUtil.Dmemset(btEncCardNo);
		FTDriverUtil.Dmemset(btEmvData);

		FTDriverUtil.Dmemset(this.packet);

		return TempPacket;
	}

	/**
	 * Builds the merchant-info download request: STX, one byte of manageNum, 10 bytes of devId,
	 * then FS-separated fields for the reader serial with "00" prepended, gubun, NC00 plus decoded
	 * mOpt, org and bizType, then ETX and the checksum. The frame has no length field, and only
	 * the serial is taken from byReadClientData.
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

		// The body copy keeps the input's size; the 9-byte or 8-byte header is dropped and the
		// rest is read as text.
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

		// The text is decoded with the platform default charset, so the substring offsets below
		// line up byte for byte only for single-byte content such as ASCII.
		String sClientData = new String(btClientData);
		iOffset		= 0	;
		iLen		= 1	;
		// Text layout: one type character, 16 name characters at 1-16, 16 version characters at
		// 17-32 and 10 serial characters at 33-42. iOffset steps past each field, and the logs
		// read each field back with substring.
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
		// The 10 serial characters become 12 with the "00" prefix, so "1234567890" becomes
		// "001234567890".
		String sSdrdata = "00" + sClientData.substring( iOffset - 10, iOffset );
		LogcatManager.ShowLogcat(3,"리더기 시리얼    : "+sSdrdata);

		/****************************
		 ** Make Data Exchange format **
		 ****************************/
		iLen = 0 ;
		this.packet[iLen++] = 0x02;		// STX
		// Only the first byte of manageNum is sent, directly after STX.
		System.arraycopy(manageNum.getBytes(), 0, this.packet, iLen, 1);
		iLen += 1;
		LogcatManager.ShowLogcat(3,"제조원 코드    : ");
		// devId must supply at least 10 bytes.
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
			// mOpt is Base64 (NO_WRAP). Its decoded bytes follow the four NC00 characters
			// directly, and invalid Base64 throws IllegalArgumentException.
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
		// iLen points just past ETX, so LRC covers index 1 through ETX and the checksum lands at
		// iLen. This frame has no length field to fill beforehand.
		this.packet[iLen] = (byte) LRC(this.packet, iLen);
		packetLen = iLen + 1;

		byte[] TempPacket = new byte[packetLen];
		System.arraycopy(packet, 0, TempPacket, 0, TempPacket.length);

		return TempPacket;
	}

	/**
	 * Builds the same request as MakeRequestOfClientInfo for a reader whose response has a 4-byte
	 * header and carries the serial elsewhere; isDongleType plays no part.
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

		// Only the 4-byte header is skipped before the text is decoded.
		for(int i=4;i<byReadClientData.length;i++)
		{
			btClientData[j++]=byReadClientData[i];
		}

		String sClientData = new String(btClientData);

		/* 리더기 시리얼 */
		iOffset = 16 + 12;
		// The serial is the 12 characters at text offsets 16-27 and is sent without a prefix. A
		// response under 32 bytes makes substring throw StringIndexOutOfBoundsException.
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
        // Builds the merchant-info request at fixed offsets: STX, one byte of READER_TYPE, 10
        // vendor bytes at 2-11, FS at 12 and the reader serial from 13. FS-separated fields follow
        // for the terminal type, NC00 plus the decoded bitmap, the additional info and the version
        // string, ending with ETX and the checksum. There is no length field, and isDongleType is
        // not consulted.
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

        // The serial is characters 16-27 of the text after a 4-byte header; a response under 28
        // bytes makes substring throw StringIndexOutOfBoundsException.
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
        // m_strTerminalVendorCode must supply at least 10 bytes for indexes 2-11.
        System.arraycopy(m_strTerminalVendorCode.getBytes(), 0, packet, 2, 10);
        packet[12] = 0x1C;
        /**********************************/
        /** 단말기 디바이스 시리얼번호(12) */
        /**********************************/

        LogcatManager.ShowLogcat(3, "리더기 시리얼ㅇㅇㅇㅇㅇ");

        System.arraycopy(POS_SYS_SRL_NO.getBytes(), 0, packet, 13, POS_SYS_SRL_NO.length());
        packet[13 + POS_SYS_SRL_NO.length()] = 0x1C;
        // With a 12-character serial the FS goes at 25 and offset starts at 26.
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
        	// ENCRYPTED_BITMAP is Base64 (NO_WRAP), and its decoded bytes follow NC00 directly.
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
        // ETX sits at offset, so LRC up to offset + 1 covers everything after STX through ETX, and
        // the checksum goes right after ETX; the frame is offset + 2 bytes.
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

        // Builds the key-download request from a reader response. The command byte, at index 4 in
        // dongle mode and 3 otherwise, selects the layout: "B1" reads only a key version, while
        // "B2" also reads a key type, four length digits and the key data. The request carries
        // "EC" or "EK" and either two empty fields or the length and data.
        byte[] rebuildByteArray = new byte[rawByteArray.length];
        String order = "";

        /* 동글 여부에 따라 구분값 위치와 데이터 시작 위치가 다름 */
        int i =0 , j=0;
        if(isDongleType){

            // The byte is formatted as two uppercase hex digits, so 0xB2 becomes "B2" for the
            // string switches.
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

        // The body starts with one category byte and one institution byte.
        System.arraycopy(rebuildByteArray, offset, REQ_TYPE_CATEGORY,  0, 1);    offset += 1;        LogcatManager.ShowLogcat(3, "거래 구분   : " + REQ_TYPE_CATEGORY[0]);
        System.arraycopy(rebuildByteArray, offset, REQ_INSTN_ID,  0, 1);    offset += 1;        LogcatManager.ShowLogcat(3, "기관 코드   : " + REQ_INSTN_ID[0]);

        // Any command other than B1 or B2 reads no key fields. The reader info then starts at body
        // offset 2, and the request uses "EK" with no data block.
        switch (order){
            case "B1" :
                System.arraycopy(rebuildByteArray, offset, ENC_KEY_VERS,  0, 2);    offset += 2;        LogcatManager.ShowLogcat(3, "Key version   : " + FTDriverUtil.byteArrayToHexString(ENC_KEY_VERS));
                break;
            case "B2" :
                System.arraycopy(rebuildByteArray, offset, ENC_KEY_TYPE,  0, 1);    offset += 1;        LogcatManager.ShowLogcat(3, "Key 구분  : " + ENC_KEY_TYPE[0]);
                System.arraycopy(rebuildByteArray, offset, ENC_KEY_VERS,  0, 2);    offset += 2;        LogcatManager.ShowLogcat(3, "Key version   : " + FTDriverUtil.byteArrayToHexString(ENC_KEY_VERS));
                System.arraycopy(rebuildByteArray, offset, ENC_KEY_VERS_LEN,  0, 4);    offset += 4;        LogcatManager.ShowLogcat(3, "암호화 데이터 길이 : " + FTDriverUtil.byteArrayToHexString(ENC_KEY_VERS_LEN));

                // Four ASCII digits, with '0' as 48: "0256" gives 256.
                int keyParamLen = (((int) ENC_KEY_VERS_LEN[0] & 0xFF) - 48) * 1000 + (((int) ENC_KEY_VERS_LEN[1] & 0xFF) - 48) * 100 + (((int) ENC_KEY_VERS_LEN[2] & 0xFF) - 48) * 10 + (((int) ENC_KEY_VERS_LEN[3] & 0xFF) - 48 );
                // 수신 데이터 및 전송 버퍼 범위 내로 길이 제한
                keyParamLen = boundedLength(keyParamLen, rebuildByteArray.length - offset - 42);
                // There are two caps. The data must leave 42 body bytes for the 16-byte name,
                // 16-byte version and 10-byte serial read afterwards. It must also fit packet
                // after its 129 fixed bytes (68 before the data and 61 after it), which allows at
                // most 1919 bytes. boundedLength turns a negative value into 0.
                keyParamLen = boundedLength(keyParamLen, packet.length - 129);
                ENC_KEY_VERS_VAL = new byte[keyParamLen];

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

        // The 12-byte serial is "00" followed by the 10 received bytes; the request sends both the
        // 10-byte form and the prefixed 12-byte form.
        System.arraycopy("00".getBytes() , 0, POS_SYS_SRL_NO, 0, 2);                                  // 리더기 시리얼
        System.arraycopy(rebuildByteArray, offset, POS_SYS_SRL_NO,  2, 10);         offset += 10;   LogcatManager.ShowLogcat(3, "리더기 시리얼    : " + FTDriverUtil.byteArrayToHexString(POS_SYS_SRL_NO));         // 리더기 시리얼

        /**********************************************/
        /* Packet Setting                             */
        /**********************************************/
        packet[0] = (byte)0x02;
        // 0x49 and 0x53 are ASCII 'I' and 'S'.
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
            // B1 is sent as "EC", and every other command, B2 included, as "EK".
            System.arraycopy("EC".getBytes() , 0, packet, 10, 2);
        }
        else{
            System.arraycopy("EK".getBytes() , 0, packet, 10, 2);
        }
        // Fixed offsets follow: device version at 13-22, READER_TYPE at 24-33, hardware ID at
        // 35-50, 'H' at 52, 'R' at 54 and key version at 56-57, each closed by FS, then FS bytes
        // at 59-62. Each string input must supply at least its field width, or its copy throws.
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
        // B1 adds two FS bytes, and the trailer starts at 65. B2 writes the four received length
        // digits at 63-66, FS at 67, the data from 68 and one FS, so 100 data bytes move the
        // trailer to 169. Any other command starts the trailer at 63.
        switch (order){
            case "B1" :
                packet[63] = 0x1C;
                packet[64] = 0x1C;
                len = 65;
                break;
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
        // Next the serial is written twice, each copy closed by FS: first the 10 received bytes,
        // taken from index 2 of POS_SYS_SRL_NO, then all 12 bytes with the "00" prefix.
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
        // len is one past ETX, so len + 1 is the frame size and len is the checksum slot. For B1
        // the trailer ends with ETX at 123, the digits are "0125" and the frame is 125 bytes. The
        // digits are written before LRC runs, so the checksum covers them.
        byte LRC = (byte)LRC(packet, len);
        packet[len++] = LRC;

        packetLen = len;

        byte[] RequestStr = new byte[len];
        System.arraycopy(packet, 0, RequestStr, 0, len);
        // secure view
        FTDriverUtil.Dmemset(ENC_KEY_VERS_VAL);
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

        // Here the command byte is rawByteArray[1], and the reader info comes from the separate
        // respData array at fixed offsets; B1 carries key data and B0 only a version.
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
                // The key version is respData[38..39] for both B1 and B0.
                System.arraycopy(respData, 38, ENC_KEY_VERS,  0, 2);    LogcatManager.ShowLogcat(3, "Key version   : " + FTDriverUtil.byteArrayToHexString(ENC_KEY_VERS));
                int n = 0, k = 4;
                // Key data begins after a 4-byte header: four ASCII length digits, then the key
                // bytes.
                while (k < rawByteArray.length) {
                    rebuildByteArray[n] = rawByteArray[k];
                    k++; n++;
                }
                System.arraycopy(rebuildByteArray, 0, ENC_KEY_VERS_LEN,  0, 4);      LogcatManager.ShowLogcat(3, "암호화 데이터 길이 : " + FTDriverUtil.byteArrayToHexString(ENC_KEY_VERS_LEN));

                int keyParamLen = (((int) ENC_KEY_VERS_LEN[0] & 0xFF) - 48) * 1000 + (((int) ENC_KEY_VERS_LEN[1] & 0xFF) - 48) * 100 + (((int) ENC_KEY_VERS_LEN[2] & 0xFF) - 48) * 10 + (((int) ENC_KEY_VERS_LEN[3] & 0xFF) - 48 );
                // 수신 데이터 및 전송 버퍼(Base64 인코딩 후) 범위 내로 길이 제한
                keyParamLen = boundedLength(keyParamLen, rebuildByteArray.length - 4);
                // The second cap keeps the Base64 form within packet after its 129 fixed bytes.
                // (2048 - 129) / 4 * 3 = 479 * 3 = 1437 raw bytes encode to 1916 characters, which
                // still fits.
                keyParamLen = boundedLength(keyParamLen, ((packet.length - 129) / 4) * 3);
                ENC_KEY_VERS_VAL = new byte[keyParamLen];

                if(keyParamLen > 9999) {
                    System.arraycopy(rebuildByteArray, 4, ENC_KEY_VERS_VAL,  0, 9999);
                }else{
                    System.arraycopy(rebuildByteArray, 4, ENC_KEY_VERS_VAL,  0, keyParamLen);
                }


                // The key bytes are sent Base64-encoded with NO_WRAP, and the length field gives
                // the encoded size: 96 raw bytes become 128 characters, sent as "0128".
                encodedBytes = Base64.encode(ENC_KEY_VERS_VAL, Base64.NO_WRAP);
                encodedValBase64 = String.format("%04d" , encodedBytes.length);

                LogcatManager.ShowLogcat(3, "암호화 데이터   : " + FTDriverUtil.byteArrayToHexString(ENC_KEY_VERS_VAL));
                break;
            case "B0" :
                System.arraycopy(respData, 38, ENC_KEY_VERS,  0, 2);    LogcatManager.ShowLogcat(3, "Key version   : " + FTDriverUtil.byteArrayToHexString(ENC_KEY_VERS));
                break;
        }

        // respData layout used here: name at 4-19, serial at 20-31, version at 32-36 and key
        // version at 38-39.
        System.arraycopy(respData, 4, HW_ID,  0, 16);       LogcatManager.ShowLogcat(3, "리더기 이름      : " + FTDriverUtil.byteArrayToHexString(HW_ID));        // 리더기 이름
        System.arraycopy(respData, 20, POS_SYS_SRL_NO,  0,12);                                                        LogcatManager.ShowLogcat(3, "리더기 시리얼    : " + FTDriverUtil.byteArrayToHexString(POS_SYS_SRL_NO));         // 리더기 시리얼
        // 리더기 버전: 응답 5 byte 뒤를 공백으로 채움
        System.arraycopy(respData, 32, FIRM_VERS,  0, 5);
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
            // In this builder B0 is sent as "EC", and every other command, B1 included, as "EK".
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
        switch (order){
            // B0 adds two FS bytes, and the trailer starts at 65. B1 writes the encoded length,
            // FS, the Base64 text and FS. Any other command starts the trailer at 63.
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
        // The serial is written twice, each closed by FS: bytes 2-11 and then all 12 bytes as
        // received. Unlike MakeRequestOfKeyDownload_USE_BYTEBUFFER, no "00" prefix is added.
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
        // The length digits go in before the checksum, so LRC over index 1 through ETX covers
        // them; the frame is len + 1 bytes.
        byte LRC = (byte)LRC(packet, len);
        packet[len++] = LRC;

        packetLen = len;
        byte[] RequestStr = new byte[len];
        System.arraycopy(packet, 0, RequestStr, 0, len);

        FTDriverUtil.Dmemset(ENC_KEY_VERS_VAL);
        FTDriverUtil.Dmemset(packet);
        if(encodedBytes != null)
            FTDriverUtil.Dmemset(encodedBytes);
        return RequestStr;
    }

    private static int boundedLength(int len, int max) {
        if (max < 0) max = 0;
        if (len < 0) return 0;
        return Math.min(len, max);
    }

    /**
     *
     * @param Serial4Byte : DUID - 10Byte
     * @param Serial10Byte : ID - 10Byte
     * @param EncKeiInfo : key name - 16Byte
     * @param EncKeiInfoLen : key data from the reader (byte[1] : B0 / B1)
     * @param KeyInfoBuf :  reader info buffer (name, serial, version, key version)
     * @return : key Download Request command for MSR Key Download
     */
    public  byte[] MakeRequestOfKeyDownload_USE_BYTEBUFFER_C1Reader(
            String Serial4Byte,
            String Serial10Byte,
            String EncKeiInfo,
            byte[] EncKeiInfoLen,
            byte[] KeyInfoBuf
        ) {
		// Uses the same request layout as MakeRequestOfKeyDownload_USE_BYTEBUFFER_ZoaReader, but
		// B1 key data is sent raw with its length re-formatted as four digits. A malformed or
		// oversized length throws IllegalArgumentException instead of being clamped.
		int Index =0;
		int length=0;
		// The command is byte 1 of EncKeiInfoLen as two uppercase hex digits, so 0xB1 becomes
		// "B1". Any value other than B0 or B1 leaves KeyVersion at zero and sends "EK" with no
		// data block.
		String cmdcode_para2 = String.format("%02X", EncKeiInfoLen[1] & 0xff);
        byte[] pRequest = null;
        byte[] EncDeck = new byte[EncKeiInfoLen.length];
        byte[] KeyVersion = new byte[2];				/*Key Unit 2Byte*/
        byte[] EncLen = new byte[4];
        byte[] EncodedDataBuffer1 =null;
		String EncLenStr = new String();

        switch(cmdcode_para2)
        {
        case "B1" :
            byte[] KeyDivCode = new byte[2];
            System.arraycopy("R".getBytes(), 0, KeyDivCode, 0,1);
            LogcatManager.ShowLogcat(3, "Key 구분  : "+KeyDivCode[0]);

            System.arraycopy(KeyInfoBuf,38, KeyVersion, 0, 2);
            LogcatManager.ShowLogcat(3, "Key version   : "+ FTDriverUtil.byteArrayToHexString(KeyVersion));


            // 앞의 4바이트를 건너뛴 나머지 데이터
            Index=0;
            for( int ii =4; ii < EncKeiInfoLen.length ; ii++) {
                EncDeck[Index] = EncKeiInfoLen[ii];
                Index++;
            }
            System.arraycopy(EncDeck, 0, EncLen, 0, 4);	//암호화된 데이터 길이 - ASCII 숫자 4자리
            LogcatManager.ShowLogcat(3, "암호화 데이터 길이 : "+FTDriverUtil.byteArrayToHexString(EncLen));
            // Bytes are signed, so any byte above 0x7F is negative and also fails the lower-bound
            // check.
            for (byte digit : EncLen) {
                if (digit < 0x30 || digit > 0x39) {
                    throw new IllegalArgumentException("Invalid encrypted data length");
                }
            }

            // ASCII digits become a number: "0120" gives 0*1000 + 1*100 + 2*10 + 0 = 120.
            length = 0;
            length=(EncLen[0]&0xff)-(byte)0x30;
            length*=1000;
            length+=((EncLen[1]&0xff)-(byte)0x30)*100;
            length+=((EncLen[2]&0xff)-(byte)0x30)*10;
            length+=((EncLen[3]&0xff)-(byte)0x30);

            // 고정 필드(129Byte) + 암호화 데이터가 packet 크기를 넘지 않아야 함
            if (length > EncDeck.length - 4 || length > packet.length - 129) {
                throw new IllegalArgumentException("Invalid encrypted data length");
            }

            // This allocation is reached only when the length fits both the received key bytes and
            // the frame after its 129 fixed bytes.
            EncodedDataBuffer1 = new byte[length];

            if( length > 9999) {
                System.arraycopy(EncDeck, 4, EncodedDataBuffer1,  0, 9999);
            } else {
                System.arraycopy(EncDeck, 4, EncodedDataBuffer1,  0, length);
            }

            // Re-formatting the parsed length reproduces the four received digits, so 120 becomes
            // "0120".
            EncLenStr = String.format("%04d", length);
            LogcatManager.ShowLogcat(3, "암호화 데이터   : "+ FTDriverUtil.byteArrayToHexString(EncodedDataBuffer1));
            break;

        case "B0" :
            System.arraycopy(KeyInfoBuf,38, KeyVersion, 0, 2);
            LogcatManager.ShowLogcat(3, "Key version   : "+ FTDriverUtil.byteArrayToHexString(KeyVersion));
            break;

        default:
            //Nothing...
            break;
        }

        /**<basic format>
         STX			0x02
         'I' 'S'
         Length 	- 4Byte ASCII
         Command 	D  K   1
         Version 	E  K / E C (B0)
         *: 1C
         ID 		- 10Byte
         *: 1C
         DUID 		- 10Byte
         *: 1C
         key name 	- 16Byte
         *: 1C
         'H'		- 1Byte
         *: 1C
         'R'		- 1Byte
         *: 1C
         key Version- 2Byte
         *: 1C 1C 1C 1C 1C
         B1 : Enc data Len - 4Byte, 1C, Enc data, 1C
         B0 : 1C 1C
         STM name 16Byte
         *: 1C
         STM version 16Byte
         *: 1C
         STM serial - 10Byte (from offset 2)
         *: 1C
         STM serial - 12Byte
         *: 1C
         ETX	0x03
         LRC
         **/

        byte[] stm_name = new byte[16];
        // KeyInfoBuf layout: name at 4-19, serial at 20-31, version at 32-36 padded with 11 spaces
        // to 16 bytes, and key version at 38-39.
        System.arraycopy(KeyInfoBuf,4, stm_name, 0, 16);
        LogcatManager.ShowLogcat(3, "리더기 이름      : "+FTDriverUtil.byteArrayToHexString(stm_name));

        byte[] stm_date = new byte[12];
        System.arraycopy(KeyInfoBuf,20, stm_date, 0, 12);
        LogcatManager.ShowLogcat(3, "리더기 시리얼    : "+FTDriverUtil.byteArrayToHexString(stm_date));

        byte[] stm_version = new byte[16];
        System.arraycopy(KeyInfoBuf,32, stm_version, 0, 5);
        byte[] temp_version = "           ".getBytes();
        System.arraycopy(temp_version, 0, stm_version, 5,11);
        LogcatManager.ShowLogcat(3, "리더기 버전      : "+FTDriverUtil.byteArrayToHexString(stm_version));

        packet[0] = 0x02;	//STX
        packet[1] = 0x49;	//I
        packet[2] = 0x53;	//S
        System.arraycopy(new String("0000").getBytes(), 0, packet, 3,4);			//Length : 0000
        System.arraycopy(new String("DK1").getBytes(), 0, packet, 7,3);			//Deck command
        if( cmdcode_para2.equals("B0")) {
            System.arraycopy(new String("EC").getBytes(), 0, packet, 10,2);			//Version : EC
        } else {
            System.arraycopy(new String("EK").getBytes(), 0, packet, 10,2);			//Version : EK
        }

        packet[12] = 0x1C;		//FS
        System.arraycopy( Serial10Byte.getBytes(), 0, packet, 13, 10);	//ID-10Byte
        packet[23] = 0x1C;		//FS
        System.arraycopy( Serial4Byte.getBytes(), 0, packet, 24, 10);	//DUID - 10Byte
        packet[34] = 0x1C;		//FS
        System.arraycopy( EncKeiInfo.getBytes(), 0, packet, 35, 16);	//Key Name
        packet[51] = 0x1C;		//FS
        System.arraycopy("H".getBytes(), 0, packet, 52,1);				//Key 구분
        packet[53] = 0x1C;		//FS
        System.arraycopy("R".getBytes(), 0, packet, 54,1);				//Key 구분
        packet[55] = 0x1C;		//FS
        System.arraycopy(KeyVersion, 0, packet, 56, 2);		//Key Version
        packet[58] = 0x1C;		//FS
        packet[59] = 0x1C;		//FS
        packet[60] = 0x1C;		//FS
        packet[61] = 0x1C;		//FS
        packet[62] = 0x1C;		//FS

        Index=63;
        switch (cmdcode_para2) {
            case "B1":
                System.arraycopy( EncLenStr.getBytes(), 0, packet, Index, 4);	//Enc data Len
                Index+=4;
                packet[Index++] = 0x1C;		//FS
                System.arraycopy( EncodedDataBuffer1, 0, packet, Index, EncodedDataBuffer1.length);	//Enc data
                Index+=EncodedDataBuffer1.length;
                packet[Index++] = 0x1C;		//FS
                break;
            case "B0":
                packet[Index++] = 0x1C;		//FS
                packet[Index++] = 0x1C;		//FS
                break;
            default:
                //Nothing...
                break;
        }

        System.arraycopy( stm_name, 0, packet, Index, 16);	//STM name
        Index+=16;
        packet[Index++] = 0x1C;		//FS
        System.arraycopy( stm_version, 0, packet, Index, 16);		//STM version
        Index+=16;
        packet[Index++] = 0x1C;		//FS
        // The serial goes out twice, first bytes 2-11 and then all 12, each closed by FS.
        System.arraycopy( stm_date, 2, packet, Index, 10);	//STM serial - 10Byte
        Index+=10;
        packet[Index++] = 0x1C;		//FS
        System.arraycopy( stm_date, 0, packet, Index, 12);	//STM serial - 12Byte
        Index+=12;
        packet[Index++] = 0x1C;	//FS
        packet[Index++] = 0x03;							//ETX
        // Index is one past ETX, and Index + 1 counts the checksum byte. LRC runs after the digits
        // are in place, so it covers them.
        String strLength = String.format("%04d",(Index+1));
        System.arraycopy(strLength.getBytes(), 0, packet, 3,4);//length : packet.size()

        int LRC=LRC(packet,Index);
        byte Lrc = (byte)(LRC);
        packet[Index++] = Lrc;								//LRC

        packetLen=Index;

        pRequest =new byte[packetLen];
        System.arraycopy(packet, 0, pRequest, 0, packetLen);
        FTDriverUtil.Dmemset(EncodedDataBuffer1);
        FTDriverUtil.Dmemset(packet);

		return pRequest;
	}





	
	/**
	 * Splits a length into two bytes, high byte first, so 300 gives 0x01 0x2C. Only the low 16
	 * bits survive, so 65536 would be sent as 0x00 0x00.
	 */
	public static byte[] make2ByteLengh(int length) {
		byte[] LengthOfData = new byte[2];
        LengthOfData[1] = (byte)length;
        LengthOfData[0] = (byte)(length >>> 8);
		return LengthOfData;
	}
	
	/** <summary>
	 *  * Calculate LRC
	 * </summary>
	 * <param name="pData"></param>
	 * <param name="Datalen"></param>
	 * <returns></returns>*/
	public static int LRC(byte[] pData, int Datalen) {
		// XORs pData[1] through pData[Datalen - 1], skipping index 0 (STX). Callers pass the index
		// right after ETX, so the checksum covers every byte from the first after STX through ETX.
		// Bytes 0x41 and 0x03 after STX give 0x42, and a Datalen of 0 or 1 returns 0.
		int xLRC = 0;
		for (int i = 1; i < Datalen; i++) {
			xLRC ^=(int) (pData[i]&0xff);
		}
		return xLRC;
	}

	/**
	 * Takes a complete frame of length bytes, copies all but its last byte (the old checksum),
	 * rewrites the two-character code at indexes 10-11, recomputes the checksum and writes length
	 * as four digits at 3-6. length must be at least 12 so that indexes 10-11 exist in the copy.
	 */
	public byte[] MAKE_ISPEC_USE_MANG_BYTEBUFFER(byte[] inBuf, int length) {

		byte[] pRequest = new byte[length];
		System.arraycopy(inBuf, 0, pRequest, 0, length - 1);		//마지막 1바이트(LRC) 제외
		// %c formats the bytes at 10 and 11 as characters, so bytes 'S','0' give "S0".
		String REQ_CODE = String.format("%c%c", pRequest[10], pRequest[11]);
		LogcatManager.ShowLogcat(3, "망취소 구분 코드 :[" + REQ_CODE + "]");


		// Code mapping: "S0" and "S1" both become "S1", "G2" becomes "G3", and any other code
		// becomes "11".
		if (REQ_CODE.equals("S0")) {
			pRequest[10] = (byte) 0x53;//  S
			pRequest[11] = (byte) 0x31;//  1

		} else if (REQ_CODE.equals("S1")) {
			pRequest[10] = (byte) 0x53;//  S
			pRequest[11] = (byte) 0x31;//  1

		} else if (REQ_CODE.equals("G2")) {
			pRequest[10] = (byte) 0x47;//  G
			pRequest[11] = (byte) 0x33;//  3

		} else {
			pRequest[10] = (byte) 0x31;//  1
			pRequest[11] = (byte) 0x31;//  1
		}

		// n2LRCSize is the old checksum index: for length 150 the XOR covers 1-148 and lands at
		// 149, and the length digits become "0150".
		int n2LRCSize = length > 0 ? length - 1 : 0;
		int Lrc = LRC(pRequest, n2LRCSize);
		pRequest[n2LRCSize++] = (byte) Lrc;
		String strLength = String.format("%04d", n2LRCSize);
		System.arraycopy(strLength.getBytes(), 0, pRequest, 3, 4);//length : packet.size()

		byte[] bytEMVRequest = new byte[n2LRCSize];
		System.arraycopy(pRequest, 0, bytEMVRequest, 0, n2LRCSize);
		FTDriverUtil.Dmemset(pRequest);

		return bytEMVRequest;
	}

    /**
     * Builds a cash-receipt request. When keyInData is present it sends tranCode "D1" (tranType
     * "41") or "D2" with the keyed data. Otherwise it parses the reader response as
     * MAKE_ISPEC_USE_BYTEBUFFER does and sends "41" or "42" with the encrypted card block. "D2"
     * and "42" also carry the approval number and date of the transaction being cancelled.
     */
    public byte[] MAKE_ISPEC_USE_BYTEBUFFER_Cash(String terminalId, String tranType, String amount, String orgApprovalNo, String orgApprovalDate, String cashReceiptType, String businessNo, String oitrValue, String tax, String serviceCharge, String tfValue, String entryMode, String keyInData, String mobileFlag, String uniqueData, byte[] readerData, String geCode) {
        byte[] fallbackReason = {48, 48};
        Arrays.fill(new byte[1024], (byte) 32);
        byte[] maskedCardNo = new byte[20];
        byte[] transactionCount = new byte[4];
        byte[] encDataLength = new byte[4];
        byte[] encCardNo = new byte[512];
        byte[] readerName = new byte[16];
        byte[] readerVersion = new byte[16];
        byte[] readerSerial = new byte[10];
        LogcatManager.ShowLogcat(3, "리더기 응답 전문 길이 : " + readerData.length);
        byte[] body = new byte[readerData.length];
        String tranCode;
        int encLength;
        if (keyInData.length() > 0) {
            if (tranType.equals("41")) {
                tranCode = "D1";
            } else {
                tranCode = "D2";
            }
            encLength = 0;
        } else {
            if (tranType.equals("41")) {
                tranCode = "41";
            } else {
                tranCode = "42";
            }
            // Strip the reader response header
            if (this.isDongleType) {
                // The reader header is 9 bytes in dongle mode and 8 otherwise.
                int src = 9;
                int dst = 0;
                while (src < readerData.length) {
                    body[dst] = readerData[src];
                    src++;
                    dst++;
                }
            } else {
                int src = 8;
                int dst = 0;
                while (src < readerData.length) {
                    body[dst] = readerData[src];
                    src++;
                    dst++;
                }
            }
            byte[] cardType = new byte[2];
            System.arraycopy(body, 0, cardType, 0, 1);
            LogcatManager.ShowLogcat(3, "MSR/IC 구분   : " + ((int) cardType[0]));
            int offset;
            // 50 is ASCII '2': the two fallback digits come first and shift the card number from
            // 12 to 14.
            if (cardType[0] == 50) {
                System.arraycopy(body, 12, fallbackReason, 0, 2);
                LogcatManager.ShowLogcat(3, "FB사유 코드   : " + FTDriverUtil.byteArrayToHexString(fallbackReason));
                offset = 14;
            } else {
                offset = 12;
            }
            Arrays.fill(maskedCardNo, (byte) 32);
            System.arraycopy(body, offset, maskedCardNo, 0, 20);
            LogcatManager.ShowLogcat(3, "마스킹 카드번호   : " + FTDriverUtil.byteArrayToHexString(maskedCardNo));
            // Offsets relative to the card number: five bytes are skipped after its 20, the count
            // is at +25, the four length digits at +29 and the data at +33.
            System.arraycopy(body, offset + 25, transactionCount, 0, 4);
            LogcatManager.ShowLogcat(3, "Transaction Count : " + FTDriverUtil.byteArrayToHexString(transactionCount));
            System.arraycopy(body, offset + 29, encDataLength, 0, 4);
            int encOffset = offset + 33;
            LogcatManager.ShowLogcat(3, "암호화 데이터길이 : " + FTDriverUtil.byteArrayToHexString(encDataLength));
            // Lengths are sent as ASCII digits
            encLength = ((encDataLength[0] & 255) - 48) * 1000 + ((encDataLength[1] & 255) - 48) * 100 + ((encDataLength[2] & 255) - 48) * 10 + ((encDataLength[3] & 255) - 48);
            LogcatManager.ShowLogcat(3, "암호화 데이터길이2 : " + Integer.toString(encLength));
            // encCardNo holds 512 bytes, so a length above 512 makes this copy throw; "0064"
            // copies 64 bytes.
            System.arraycopy(body, encOffset, encCardNo, 0, encLength);
            LogcatManager.ShowLogcat(3, "암호화된 카드번호1 : [" + Integer.toString(encLength) + "]" + FTDriverUtil.byteArrayToHexString(encCardNo));
            int pinOffset = encOffset + encLength;
            LogcatManager.ShowLogcat(3, "암호화된 카드번호2 : [" + Integer.toString(encLength) + "]" + FTDriverUtil.byteArrayToHexString(encCardNo));
            byte[] pinIndex = new byte[2];
            System.arraycopy(body, pinOffset, pinIndex, 0, 2);
            int pinDataOffset = pinOffset + 2;
            // Two ASCII digits give the PIN length; pinData holds up to 32 bytes.
            int pinLength = ((pinIndex[0] & 255) - 48) * 10 + ((pinIndex[1] & 255) - 48);
            byte[] pinData = new byte[32];
            if (pinLength > 0) {
                System.arraycopy(body, pinDataOffset, pinData, 0, pinLength);
            }
            int pos = pinDataOffset + pinLength;
            LogcatManager.ShowLogcat(3, "비밀번호 INDEX   : " + FTDriverUtil.byteArrayToHexString(pinIndex));
            LogcatManager.ShowLogcat(3, "비밀번호 DATA    : " + FTDriverUtil.byteArrayToHexString(pinData));
            // 49 is ASCII '1'. Only that kind has the EMV flag, four digits and EMV data before
            // the reader info.
            if (cardType[0] == 49) {
                byte[] emvFlag = new byte[2];
                byte[] emvLengthBytes = new byte[4];
                System.arraycopy(body, pos, emvFlag, 0, 1);
                LogcatManager.ShowLogcat(3, "EMV FLAG         : " + ((int) emvFlag[0]));
                System.arraycopy(body, pos + 1, emvLengthBytes, 0, 4);
                pos += 5;
                LogcatManager.ShowLogcat(3, "EMV 데이터길이  : " + FTDriverUtil.byteArrayToHexString(emvLengthBytes));
                int emvLength = ((emvLengthBytes[0] & 255) - 48) * 1000 + ((emvLengthBytes[1] & 255) - 48) * 100 + ((emvLengthBytes[2] & 255) - 48) * 10 + ((emvLengthBytes[3] & 255) - 48);
                byte[] emvData = new byte[emvLength];
                System.arraycopy(body, pos, emvData, 0, emvLength);
                pos += emvLength;
                LogcatManager.ShowLogcat(3, "EMV 데이터[" + Integer.toString(emvLength) + "] : " + FTDriverUtil.byteArrayToHexString(emvData));
            }
            System.arraycopy(body, pos, readerName, 0, 16);
            LogcatManager.ShowLogcat(3, "리더기 이름      : " + FTDriverUtil.byteArrayToHexString(readerName));
            System.arraycopy(body, pos + 16, readerVersion, 0, 16);
            pos += 32;
            LogcatManager.ShowLogcat(3, "리더기 버전      : " + FTDriverUtil.byteArrayToHexString(readerVersion));
            System.arraycopy(body, pos, readerSerial, 0, 10);
            LogcatManager.ShowLogcat(3, "리더기 시리얼    : " + FTDriverUtil.byteArrayToHexString(readerSerial));
            if (cardType[0] == 50) {
                byte reasonHigh = fallbackReason[0];
                byte reasonLow = fallbackReason[1];
            }
        }
        // Header: STX, 'I' (73), then 'S' (83) for card-read codes "41"/"42" or 'K' (75) for keyed
        // codes, followed by the four length digits and "DK1" or "POS".
        this.packet[0] = 2;
        this.packet[1] = 73;
        if (tranCode.equals("41") || tranCode.equals("42")) {
            this.packet[2] = 83;
        } else {
            this.packet[2] = 75;
        }
        System.arraycopy("0000".getBytes(), 0, this.packet, 3, 4);
        if (tranCode.equals("41") || tranCode.equals("42")) {
            System.arraycopy("DK1".getBytes(), 0, this.packet, 7, 3);
        } else {
            System.arraycopy("POS".getBytes(), 0, this.packet, 7, 3);
        }
        System.arraycopy(tranCode.getBytes(), 0, this.packet, 10, 2);
        this.packet[12] = 28;
        // terminalId must supply 10 bytes; 28 is FS.
        System.arraycopy(terminalId.getBytes(), 0, this.packet, 13, 10);
        this.packet[23] = 28;
        int index;
        if (tranCode.equals("D1") || tranCode.equals("D2")) {
            LogcatManager.ShowLogcat(3, "Track2    : 생략");
            int length = keyInData.toString().length();
            String.format("%02d", Integer.valueOf(length));
            System.arraycopy(keyInData.getBytes(), 0, this.packet, 24, length);
            index = 24 + length;
        } else {
            this.packet[24] = 69;
            System.arraycopy(maskedCardNo, 0, this.packet, 25, 20);
            System.arraycopy(transactionCount, 0, this.packet, 45, 4);
            System.arraycopy(encDataLength, 0, this.packet, 49, 4);
            System.arraycopy(encCardNo, 0, this.packet, 53, encLength);
            index = 53 + encLength;
        }
        this.packet[index] = 28;
        System.arraycopy(cashReceiptType.getBytes(), 0, this.packet, index + 1, 2);
        index += 3;
        this.packet[index++] = 28;
        System.arraycopy(amount.getBytes(), 0, this.packet, index, amount.length());
        index += amount.length();
        this.packet[index++] = 28;
        System.arraycopy(tax.getBytes(), 0, this.packet, index, tax.length());
        index += tax.length();
        this.packet[index++] = 28;
        System.arraycopy(serviceCharge.getBytes(), 0, this.packet, index, serviceCharge.length());
        index += serviceCharge.length();
        this.packet[index++] = 28;
        if (tranCode.equals("D2") || tranCode.equals("42")) {
            System.arraycopy(orgApprovalNo.getBytes(), 0, this.packet, index, orgApprovalNo.length());
            index += orgApprovalNo.length();
            LogcatManager.ShowLogcat(3, "원거래 승인번호      : " + orgApprovalNo);
        }
        this.packet[index++] = 28;
        if (tranCode.equals("D2") || tranCode.equals("42")) {
            System.arraycopy(orgApprovalDate.getBytes(), 0, this.packet, index, orgApprovalDate.length());
            index += orgApprovalDate.length();
            LogcatManager.ShowLogcat(3, "원거래 승인일자      : " + orgApprovalDate);
        }
        this.packet[index++] = 28;
        this.packet[index++] = 28;
        this.packet[index++] = 28;
        if (entryMode.equals("S2") || entryMode.equals("Z2")) {
            this.packet[index] = 70;
        } else if (entryMode.equals("S3")) {
            this.packet[index] = 69;
        } else {
            this.packet[index] = 71;
        }
        index++;
        this.packet[index] = 28;
        this.packet[index + 1] = 28;
        this.packet[index + 2] = 28;
        this.packet[index + 3] = 28;
        this.packet[index + 4] = 28;
        this.packet[index + 5] = 28;
        System.arraycopy("OITR".getBytes(), 0, this.packet, index + 6, 4);
        System.arraycopy(oitrValue.getBytes(), 0, this.packet, index + 10, 6);
        this.packet[index + 16] = 28;
        this.packet[index + 17] = 28;
        if (geCode.length() == 2 && geCode.equals("GE")) {
            System.arraycopy(geCode.getBytes(), 0, this.packet, index + 18, 2);
        }
        this.packet[index + 18] = 28;
        this.packet[index + 19] = 28;
        this.packet[index + 20] = 28;
        this.packet[index + 21] = 28;
        this.packet[index + 22] = 28;
        this.packet[index + 23] = 28;
        System.arraycopy("A".getBytes(), 0, this.packet, index + 24, 1);
        this.packet[index + 25] = 28;
        this.packet[index + 26] = 28;
        this.packet[index + 27] = 28;
        this.packet[index + 28] = 28;
        // Number of option fields that follow
        int optionCount = mobileFlag.equals("Y") ? 1 : 0;
        if (uniqueData.length() > 0) {
            optionCount++;
        }
        System.arraycopy(String.format("%02d", Integer.valueOf(optionCount + 6)).getBytes(), 0, this.packet, index + 29, 2);
        this.packet[index + 31] = 28;
        System.arraycopy("CT02".getBytes(), 0, this.packet, index + 32, 4);
        this.packet[index + 36] = 28;
        System.arraycopy("TF".getBytes(), 0, this.packet, index + 37, 2);
        index += 39;
        System.arraycopy(tfValue.getBytes(), 0, this.packet, index, tfValue.length());
        index += tfValue.length();
        this.packet[index] = 28;
        System.arraycopy("SN00".getBytes(), 0, this.packet, index + 1, 4);
        System.arraycopy(readerSerial, 0, this.packet, index + 5, 10);
        this.packet[index + 15] = 28;
        System.arraycopy("BN".getBytes(), 0, this.packet, index + 16, 2);
        index += 18;
        if (businessNo.length() > 0) {
            System.arraycopy(businessNo.getBytes(), 0, this.packet, index, 10);
            index += 10;
        }
        this.packet[index] = 28;
        System.arraycopy("KSC".getBytes(), 0, this.packet, index + 1, 3);
        this.packet[index + 4] = 28;
        index += 5;
        System.arraycopy("TA".getBytes(), 0, this.packet, index, "TA".length());
        index += "TA".length();
        if (readerName[0] != 0 && readerVersion[0] != 0) {
            System.arraycopy(readerName, 0, this.packet, index, 12);
            System.arraycopy(readerVersion, 0, this.packet, index + 12, 4);
        } else {
            System.arraycopy("################".getBytes(), 0, this.packet, index, 16);
        }
        index += 16;
        String appName = Constants.AppName;
        System.arraycopy(appName.getBytes(), 0, this.packet, index, appName.length());
        index += appName.length();
        this.packet[index++] = 28;
        if (mobileFlag.equals("Y")) {
            System.arraycopy("MB00".getBytes(), 0, this.packet, index, 4);
            this.packet[index + 4] = 28;
            index += 5;
        }
        if (uniqueData.length() > 0) {
            System.arraycopy("UNQ".getBytes(), 0, this.packet, index, 3);
            index += 3;
            byte[] decoded = Base64.decode(uniqueData, 2);
            System.arraycopy(decoded, 0, this.packet, index, decoded.length);
            this.packet[index + decoded.length] = 28;
            index = index + decoded.length + 1;
        }
        this.packet[index] = 3;
        int lrcIndex = index + 1;
        int totalLength = index + 2;
        System.arraycopy(String.format("%04d", Integer.valueOf(totalLength)).getBytes(), 0, this.packet, 3, 4);
        byte lrc = (byte) LRC(this.packet, lrcIndex);
        this.packet[lrcIndex] = lrc;
        this.packetLen = totalLength;
        byte[] result = new byte[totalLength];
        System.arraycopy(this.packet, 0, result, 0, totalLength);
        FTDriverUtil.Dmemset(body);
        FTDriverUtil.Dmemset(maskedCardNo);
        FTDriverUtil.Dmemset(this.packet);
        return result;
    }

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

    public byte[] MAKE_ISPEC_USE_BYTEBUFFER_Cash_C1Reader(String tid, String cardnum, String slip, String OrgAP, String OrgDate, String StatusCode, String jtSABUN,
                                                          String storecode, String sendDate, String sendTime, String result, String ServEntri, String track1, String cardorgcode,
                                                          String CashMemo, String jtHP, String jtName, byte[] readtext, String ReaderJong)
    {
        String tempStr1, tempStr2;
        int i, j;
        int len;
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
        packetExmsrData = new byte[readtext.length];

        if(track1.length() > 0)
        {
            if(cardnum.equals("41")) tempStr1 = "D1";
            else tempStr1 = "D2";
        }
        else
        {
            if(cardnum.equals("41")) tempStr1 = "41";
            else tempStr1 = "42";

            for (j = 0, i = 4; i < 20; i++) Ta_D[j++] = readtext[i];
            for (j = 0, i = 26; i < readtext.length; i++) packetExmsrData[j++] = readtext[i];

            byte[] MsrIcmsrIc = new byte[2];

            System.arraycopy(packetExmsrData, 0, MsrIcmsrIc, 0, 1); // MSR/IC 구분
            LogcatManager.ShowLogcat(Log.DEBUG, "MSR/IC 구분   : " + MsrIcmsrIc[0]);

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
            checkRange(30, len, packetExmsrData.length);
            Enc_track2 = new byte[len];
            System.arraycopy(packetExmsrData, 30, Enc_track2, 0, len);//Enc_track2
            System.arraycopy(packetExmsrData, 30, Enc_track2, 0, len);
            LogcatManager.ShowLogcat(Log.DEBUG, "암호화된 카드번호 : [" + len + "]" + FTDriverUtil.byteArrayToHexString(Enc_track2));

            System.arraycopy(packetExmsrData, 30 + len, PinIndex, 0, 2);

            i = 30 + len + 2;
            len = (PinIndex[0] & 0xFF) - 0x30;
            len = (len * 10) + (PinIndex[1] & 0xFF) - 0x30;
            PinData = new byte[32];
            checkRange(0, len, PinData.length);
            checkRange(i, len, packetExmsrData.length);
            if(len > 0) System.arraycopy(packetExmsrData, i, PinData, 0, len);
            i = i + len;
            LogcatManager.ShowLogcat(Log.DEBUG, "비밀번호 INDEX   : " + FTDriverUtil.byteArrayToHexString(PinIndex));
            LogcatManager.ShowLogcat(Log.DEBUG, "비밀번호 DATA    : " + FTDriverUtil.byteArrayToHexString(PinData));

            byte[] readtextEMV = new byte[2];
            byte[] readtextEMV_LEN = new byte[4];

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
                checkRange(i, len, packetExmsrData.length);
                byte[] emv_data = new byte[len];

                System.arraycopy(packetExmsrData, i, emv_data, 0, len);
                LogcatManager.ShowLogcat(Log.DEBUG, "EMV 데이터[" + Integer.toString(len) + "] : " + FTDriverUtil.byteArrayToHexString(emv_data));
            }

            if (MsrIcmsrIc[0] == 0x4D)//MSR
            {
                if ((sendCode[0] == '1') && (sendCode[1] == '3')) { // FallBack이면서 13 인경우..
                }
            }
        }

        packet[0] = 2;
        packet[1] = 'I'; // recipientproduct code
        if (tempStr1.equals("41") || tempStr1.equals("42")) packet[2] = 'S';
        else packet[2] = 'K';
        System.arraycopy("0000".getBytes(), 0, packet, 3, 4);  // 전문길이
        if(tempStr1.equals("41") || tempStr1.equals("42")) System.arraycopy("DK1".getBytes(), 0, packet, 7, 3);  // SEVICECODE 솔루션
        else System.arraycopy("POS".getBytes(), 0, packet, 7, 3);  // SEVICECODE 솔루션
        System.arraycopy(tempStr1.getBytes(), 0, packet, 10, 2);  // 거래구분코드
        packet[12] = Catecode1;  // Catecode1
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
            packet[24] = 'E';  // N(신규카드),E(ENCTRACK)
            System.arraycopy(Track2, 0, packet, 24 + 1, 20);  // Track2
            i = 24 + 1 + 20;
            System.arraycopy(TransactionCount, 0, packet, i, 4);//Transaction Count
            i = i + 4;
            System.arraycopy(EncLength, 0, packet, i, 4);
            i = i + 4;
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
            byte[] temp_cash_data = Base64.decode(CashMemo, Base64.NO_WRAP);
            System.arraycopy(temp_cash_data, 0, packet, i, temp_cash_data.length);
            i = i + temp_cash_data.length;
            packet[i] = Catecode1;  // Catecode1
            i++;
        }
        // ETX
        packet[i] = 0x03;
        i++;
        tempStr2  = String.format("%04d",i+1);// 전문길이
        System.arraycopy(tempStr2.getBytes(), 0, packet, 3, 4);
        packet[i] = (byte) LRC(packet, i);// LRC
        packetLen = i + 1;

        byte[] packetData = new byte[packetLen];
        System.arraycopy(packet,0,packetData, 0,packetLen);

        FTDriverUtil.Dmemset(packetExmsrData);
        FTDriverUtil.Dmemset(Track2);
        FTDriverUtil.Dmemset(packet);

        return packetData;
    }

    private static void checkRange(int offset, int len, int limit) {
        if (len < 0 || offset < 0 || offset > limit - len) {
            throw new IllegalArgumentException("length out of range: " + len);
        }
    }

    public byte[] MAKE_ISPEC_USE_BYTEBUFFER_SimplePay(String deviceID ,
                                                      String workingCase ,
                                                      String totalPayAmount ,
                                                      String oriAuthNumber ,
                                                      String oriAuthDate ,
                                                      String installment ,
                                                      int encryptDataLength ,
                                                      byte[] encryptData ,
                                                      String hhprodCode ,
                                                      String oriTradeNumber ,
                                                      String vanNumber ,
                                                      String vatAmount ,
                                                      String hhPartnerCode,
                                                      String hhSendingStr ,
                                                      String posDataCode,
                                                      long discountAmount ,
                                                      String    useMbs ,
                                                      String    uniqueNumber,
                                                      String    userNationCode,
                                                      String    payGateCode,
                                                      String    cardNumber){


        byte[] buffer = new byte[1024];
        Arrays.fill(buffer, (byte) (32));




        packet[0] = 2;   // STX
        packet[1] = 'I';
        if( workingCase.equals("10") ||  workingCase.equals("11") ){

            packet[2] = 'S';
        }
        else if( workingCase.equals("Z0") ||  workingCase.equals("Z1")){

            packet[2] = 'Z';
        }
        else if( workingCase.equals("B0") ||  workingCase.equals("B1") ||  workingCase.equals("BA") ||  workingCase.equals("BB") ){

            packet[2] = 'B';
        }
        else if( workingCase.equals("S0") ||  workingCase.equals("S1")){

            packet[2] = 'Q';
        }
        else if( workingCase.equals("BC") ||  workingCase.equals("BD")){

            packet[2] = 'Q';

        }
        else{
            packet[2] = 'S';
        }


        // length placeholder, filled in once the packet is complete
        System.arraycopy("0000".getBytes(), 0, packet, 3, 4);
        System.arraycopy("POS".getBytes(), 0, packet, 7, 3);
        System.arraycopy(workingCase.getBytes(), 0, packet, 10, 2);

        int curPos = 12;
        if( (payGateCode.equals("harexPay")) ) {
            if( workingCase.equals("10") ){
                if(cardNumber!=null && cardNumber.length()>0){
                    System.arraycopy(cardNumber.getBytes(), 0, packet, curPos, cardNumber.length());
                    curPos +=  cardNumber.length();
                }
            }
            else if( workingCase.equals("11") ){
                // HRP tag followed by its 4-digit data length
                System.arraycopy("HRP".getBytes(), 0, packet, 12, 3);

                byte[] dataLength = (String.format("%04d", 60)).getBytes();
                System.arraycopy(dataLength, 0, packet, 15, 4);

                // "OTC" padded with spaces to 40 bytes
                System.arraycopy("OTC".getBytes(), 0, packet, 19, 3);
                System.arraycopy("                                        ".getBytes(), 0, packet, 22, 37);

                if(hhSendingStr.length() >= 18 ){
                    System.arraycopy(hhSendingStr.getBytes(), 6, packet, 59, 12);
                    System.arraycopy("                    ".getBytes(), 0, packet, 71, 8);
                }
                else {
                    System.arraycopy("                    ".getBytes(), 0, packet, 59, 20);
                }

                curPos = 79;
            }


        }



        packet[curPos++] = 28;   // FS
        System.arraycopy(deviceID.getBytes(), 0, packet, curPos, 10);
        curPos += 10;
        packet[curPos++] = 28;

        // Track2 / Chip Data
        LogcatManager.ShowLogcat(Log.DEBUG, "Track2    : \uc0dd\ub7b5");

        if (!workingCase.equals("S0") && !workingCase.equals("S1"))
        {
            System.arraycopy(hhSendingStr.getBytes(), 0, packet, curPos, hhSendingStr.length());
            curPos += hhSendingStr.length();
        }
        packet[curPos++] = 28;

        System.arraycopy(installment.getBytes(), 0, packet, curPos, 2);
        curPos += 2;
        packet[curPos++] = 28;

        totalPayAmount = String.valueOf(Long.parseLong(totalPayAmount) - discountAmount);
        System.arraycopy(totalPayAmount.getBytes(), 0, packet, curPos, totalPayAmount.length());
        curPos += totalPayAmount.length();
        packet[curPos++] = 28;

        System.arraycopy(vanNumber.getBytes(), 0, packet, curPos, vanNumber.length());
        curPos += vanNumber.length();
        packet[curPos++] = 28;

        System.arraycopy(vatAmount.getBytes(), 0, packet, curPos, vatAmount.length());
        curPos += vatAmount.length();
        packet[curPos++] = 28;


        // original approval number (cancellation only)
        if( workingCase.equals("11") ||  workingCase.equals("Z1")
                ||  workingCase.equals("B1") ||  workingCase.equals("S1") ||  workingCase.equals("BB")){

            System.arraycopy(oriAuthNumber.getBytes(), 0, packet, curPos, oriAuthNumber.length());
            curPos += oriAuthNumber.length();

            LogcatManager.ShowLogcat(Log.DEBUG ,"\uc6d0\uac70\ub798 \uc2b9\uc778\ubc88\ud638      : " + oriAuthNumber);
        }
        packet[curPos++] = 28;

        // original approval date (cancellation only)
        if( workingCase.equals("11") ||  workingCase.equals("Z1")
                ||  workingCase.equals("B1") ||  workingCase.equals("S1") ||  workingCase.equals("BB")){
            System.arraycopy(oriAuthDate.getBytes(), 0, packet, curPos, oriAuthDate.length());
            curPos += oriAuthDate.length();

            LogcatManager.ShowLogcat(Log.DEBUG ,"\uc6d0\uac70\ub798 \uc2b9\uc778\uc77c\uc790      : " + oriAuthDate);
        }
        packet[curPos++] = 28;

        packet[curPos++] = 28;
        packet[curPos++] = 28;

        // payment gateway flag
        if( (payGateCode.equals("harexPay")) ) {
            packet[curPos++] = 'H';
        }
        else if(payGateCode.equals("weChatPay") )
        {
            packet[curPos++] = 'C';
        }
        else if(payGateCode.equals("aliPay"))
        {
            packet[curPos++] = 'K';
        }
        else {
            packet[curPos++] = 'G';
        }


        packet[curPos++] = 28;
        packet[curPos++] = 28;
        packet[curPos++] = 28;
        packet[curPos++] = 28;

        ///////////////////////////////////////
        // encrypted data length
        if (encryptDataLength > 0)
        {
            byte[] middenCcolumn = (String.format("%04d", (encryptDataLength + 5))).getBytes();
            System.arraycopy(middenCcolumn, 0, packet, curPos, 4);
            curPos += 4;
        }

        packet[curPos++] = 28;
        if (encryptDataLength > 0)
        {
            System.arraycopy("KOVN2".getBytes(), 0, packet, curPos, 5);
            curPos += 5;

            System.arraycopy(encryptData, 0, packet, curPos, encryptDataLength);
            curPos += encryptDataLength;
        }

        packet[curPos++] = 28;

        //////////////////////////////////////////////////////////////////////////////////
        // original trade number
        System.arraycopy("OITR".getBytes(), 0, packet, curPos, 4);
        System.arraycopy(oriTradeNumber.getBytes(), 0, packet, curPos + 4, 6);
        curPos += 10;
        packet[curPos++] = 28;

        packet[curPos++] = 28;


        //////////////////////////////////////////////////////////////////////////////////
        // nation code (overwritten by the separators that follow)
        if (userNationCode.length() == 2)
        {
            if (userNationCode.equals("GE"))
            {
                System.arraycopy(userNationCode.getBytes(), 0, packet, curPos, 2);
            }
        }
        packet[curPos++] = 28;
        packet[curPos++] = 28;
        packet[curPos++] = 28;
        packet[curPos++] = 28;
        packet[curPos++] = 28;
        packet[curPos++] = 28;


        System.arraycopy("A".getBytes(), 0, packet, curPos, 1);
        curPos += 1;
        packet[curPos++] = 28;


        //////////////////////////////////////////////////////////////////////////////////
        // Chip Data
        if ((workingCase.equals("S0")) || (workingCase.equals("S1")))
        {
            System.arraycopy("00Q".getBytes(), 0, packet, curPos, "00Q".length());
            System.arraycopy(String.format("%04d", hhSendingStr.length()).getBytes(), 0, packet, curPos + 3, 4);
            curPos += 7;
            System.arraycopy(hhSendingStr.getBytes(), 0, packet, curPos, hhSendingStr.length());
            curPos += hhSendingStr.length();
        }
        packet[curPos++] = 28;


        //////////////////////////////////////////////////////////////////////////////////
        // TLV count
        packet[curPos++] = 28;
        packet[curPos++] = 28;

        int tlvCount = 0;
        if (useMbs.equals("Y"))
        {
            tlvCount++;
        }

        if(uniqueNumber.length() > 0 ) {
            tlvCount++;
        }

        if(posDataCode != null && posDataCode.length() > 0 )  {
            tlvCount++;
        }

        tlvCount += 5;
        byte[] tagCount = (String.format("%02d", tlvCount)).getBytes();
        System.arraycopy(tagCount, 0, packet, curPos, 2);
        curPos += 2;
        packet[curPos++] = 28;

        System.arraycopy("CT02".getBytes(), 0, packet, curPos, 4);
        curPos += 4;
        packet[curPos++] = 28;
        System.arraycopy("TF".getBytes(), 0, packet, curPos, 2);
        curPos += 2;

        System.arraycopy(hhPartnerCode.getBytes(), 0, packet, curPos, hhPartnerCode.length());
        curPos += hhPartnerCode.length();
        packet[curPos++] = 28;

        System.arraycopy("BN".getBytes(), 0, packet, curPos, 2);
        curPos += 2;

        if(hhprodCode.length() > 0) {
            System.arraycopy(hhprodCode.getBytes(), 0, packet, curPos, 10);
            curPos += 10;
        }
        packet[curPos++] = 28;

        System.arraycopy("KSC".getBytes(), 0, packet, curPos, 3);
        curPos += 3;
        packet[curPos++] = 28;


        System.arraycopy("TA".getBytes(), 0, packet, curPos, "TA".length());
        curPos += "TA".length();
        System.arraycopy("################".getBytes(), 0, packet, curPos, 16);
        curPos += 16;
        System.arraycopy(Constants.AppName.getBytes(), 0, packet, curPos, Constants.AppName.length());
        curPos += Constants.AppName.length();
        packet[curPos++] = 28;

        if( (useMbs.equals("Y")) )
        {
            System.arraycopy("MB00".getBytes(), 0, packet, curPos, 4);
            curPos += 4;
            packet[curPos++] = 28;
        }

        if(posDataCode != null && posDataCode.length() > 0) {
            System.arraycopy(posDataCode.getBytes(), 0, packet, curPos, posDataCode.length());
            curPos += posDataCode.length();
            packet[curPos++] = 28;
        }

        if(uniqueNumber.length() > 0 ) {
            System.arraycopy("UNQ".getBytes(), 0, packet, curPos, 3);
            curPos += 3;

            byte[] enc_UniqueNumber = Base64.decode(uniqueNumber, Base64.NO_WRAP);
            System.arraycopy(enc_UniqueNumber, 0, packet, curPos, enc_UniqueNumber.length);
            curPos += enc_UniqueNumber.length;
            packet[curPos++] = 28;
        }

        packet[curPos++] = 3;   // ETX
        // total length includes the LRC byte that follows ETX
        byte[] strLen = (String.format("%04d", curPos + 1)).getBytes();
        System.arraycopy(strLen, 0, packet, 3, 4);
        byte lrc = (byte) LRC(packet, curPos);
        packet[curPos++] = lrc;

        packetLen = curPos;

        byte[] sendbyte = new byte[packetLen];
        System.arraycopy(packet, 0, sendbyte, 0, packetLen);
        FTDriverUtil.Dmemset(packet);
        return sendbyte;
    }

    public byte[] MAKE_ISPEC_USE_BYTEBUFFER_MPM( String deviceID ,
                                                 String workingCase ,
                                                 String totalPayAmount ,
                                                 String oriAuthNumber ,
                                                 String oriAuthDate ,
                                                 String installment ,
                                                 int encryptDataLength ,
                                                 byte[] encryptData ,
                                                 String hhprodCode ,
                                                 String oriTradeNumber ,
                                                 String vanNumber ,
                                                 String vatAmount ,
                                                 String hhPartnerCode,
                                                 String hhSendingStr ,
                                                 String posDataCode,
                                                 long discountAmount ,
                                                 String    useMbs ,
                                                 String    uniqueNumber,
                                                 String    userNationCode,
                                                 String    payGateCode,
                                                 String    cardNumber,
                                                 String    productInfo){


        byte[] buffer = new byte[1024];
        Arrays.fill(buffer, (byte) (32));

        packet[0] = 2;   // STX
        packet[1] = 'I';
        packet[2] = 'B';

        // length placeholder, filled in once the packet is complete
        System.arraycopy("0000".getBytes(), 0, packet, 3, 4);
        System.arraycopy("POS".getBytes(), 0, packet, 7, 3);
        System.arraycopy(workingCase.getBytes(), 0, packet, 10, 2);

        packet[12] = 28;   // FS
        System.arraycopy(deviceID.getBytes(), 0, packet, 13, 10);
        packet[23] = 28;

        int curPos = 24;
        System.arraycopy(cardNumber.getBytes(), 0, packet, curPos, cardNumber.length());
        curPos += cardNumber.length();
        packet[curPos++] = 28;

        System.arraycopy(installment.getBytes(), 0, packet, curPos, 2);
        curPos += 2;
        packet[curPos++] = 28;

        totalPayAmount = String.valueOf(Long.parseLong(totalPayAmount) - discountAmount);
        System.arraycopy(totalPayAmount.getBytes(), 0, packet, curPos, totalPayAmount.length());
        curPos += totalPayAmount.length();
        packet[curPos++] = 28;

        System.arraycopy(vanNumber.getBytes(), 0, packet, curPos, vanNumber.length());
        curPos += vanNumber.length();
        packet[curPos++] = 28;

        System.arraycopy(vatAmount.getBytes(), 0, packet, curPos, vatAmount.length());
        curPos += vatAmount.length();
        packet[curPos++] = 28;


        // original approval number (cancellation only)
        if( workingCase.equals("11") ||  workingCase.equals("Z1")
                ||  workingCase.equals("B1") ||  workingCase.equals("S1") ||  workingCase.equals("BB")
                || workingCase.equals("G3")){

            System.arraycopy(oriAuthNumber.getBytes(), 0, packet, curPos, oriAuthNumber.length());
            curPos += oriAuthNumber.length();

            LogcatManager.ShowLogcat(Log.DEBUG ,"\uc6d0\uac70\ub798 \uc2b9\uc778\ubc88\ud638      : " + oriAuthNumber);
        }
        packet[curPos++] = 28;

        // original approval date (cancellation only)
        if( workingCase.equals("11") ||  workingCase.equals("Z1")
                ||  workingCase.equals("B1") ||  workingCase.equals("S1") ||  workingCase.equals("BB")
                || workingCase.equals("G3")){
            System.arraycopy(oriAuthDate.getBytes(), 0, packet, curPos, oriAuthDate.length());
            curPos += oriAuthDate.length();

            LogcatManager.ShowLogcat(Log.DEBUG ,"\uc6d0\uac70\ub798 \uc2b9\uc778\uc77c\uc790      : " + oriAuthDate);
        }
        packet[curPos++] = 28;

        packet[curPos++] = 28;
        packet[curPos++] = 28;

        System.arraycopy(productInfo.getBytes(), 0, packet, curPos, productInfo.length());
        curPos += productInfo.length();
        packet[curPos++] = 28;

        packet[curPos++] = 28;
        packet[curPos++] = 28;
        packet[curPos++] = 28;

        ///////////////////////////////////////
        // encrypted data length
        if (encryptDataLength > 0)
        {
            byte[] middenCcolumn = (String.format("%04d", (encryptDataLength + 5))).getBytes();
            System.arraycopy(middenCcolumn, 0, packet, curPos, 4);
            curPos += 4;
        }

        packet[curPos++] = 28;
        if (encryptDataLength > 0)
        {
            System.arraycopy("KOVN2".getBytes(), 0, packet, curPos, 5);
            curPos += 5;

            System.arraycopy(encryptData, 0, packet, curPos, encryptDataLength);
            curPos += encryptDataLength;
        }

        packet[curPos++] = 28;

        //////////////////////////////////////////////////////////////////////////////////
        // original trade number
        System.arraycopy("OITR".getBytes(), 0, packet, curPos, 4);
        System.arraycopy(oriTradeNumber.getBytes(), 0, packet, curPos + 4, 6);
        curPos += 10;
        packet[curPos++] = 28;

        packet[curPos++] = 28;


        //////////////////////////////////////////////////////////////////////////////////
        // nation code (overwritten by the separators that follow)
        if (userNationCode.length() == 2)
        {
            if (userNationCode.equals("GE"))
            {
                System.arraycopy(userNationCode.getBytes(), 0, packet, curPos, 2);
            }
        }
        packet[curPos++] = 28;
        packet[curPos++] = 28;
        packet[curPos++] = 28;
        packet[curPos++] = 28;
        packet[curPos++] = 28;
        packet[curPos++] = 28;


        System.arraycopy("A".getBytes(), 0, packet, curPos, 1);
        curPos += 1;
        packet[curPos++] = 28;


        //////////////////////////////////////////////////////////////////////////////////
        // Chip Data
        if ((workingCase.equals("S0")) || (workingCase.equals("S1")))
        {
            System.arraycopy("00Q".getBytes(), 0, packet, curPos, "00Q".length());
            System.arraycopy(String.format("%04d", hhSendingStr.length()).getBytes(), 0, packet, curPos + 3, 4);
            curPos += 7;
            System.arraycopy(hhSendingStr.getBytes(), 0, packet, curPos, hhSendingStr.length());
            curPos += hhSendingStr.length();
        }
        packet[curPos++] = 28;


        //////////////////////////////////////////////////////////////////////////////////
        // TLV count
        packet[curPos++] = 28;
        packet[curPos++] = 28;

        int tlvCount = 0;
        if (useMbs.equals("Y"))
        {
            tlvCount++;
        }

        if(uniqueNumber.length() > 0 ) {
            tlvCount++;
        }

        if(posDataCode != null && posDataCode.length() > 0 )  {
            tlvCount++;
        }

        tlvCount += 5;
        byte[] tagCount = (String.format("%02d", tlvCount)).getBytes();
        System.arraycopy(tagCount, 0, packet, curPos, 2);
        curPos += 2;
        packet[curPos++] = 28;

        System.arraycopy("CT02".getBytes(), 0, packet, curPos, 4);
        curPos += 4;
        packet[curPos++] = 28;
        System.arraycopy("TF".getBytes(), 0, packet, curPos, 2);
        curPos += 2;

        System.arraycopy(hhPartnerCode.getBytes(), 0, packet, curPos, hhPartnerCode.length());
        curPos += hhPartnerCode.length();
        packet[curPos++] = 28;

        System.arraycopy("BN".getBytes(), 0, packet, curPos, 2);
        curPos += 2;

        if(hhprodCode.length() > 0) {
            System.arraycopy(hhprodCode.getBytes(), 0, packet, curPos, 10);
            curPos += 10;
        }
        packet[curPos++] = 28;

        System.arraycopy("KSC".getBytes(), 0, packet, curPos, 3);
        curPos += 3;
        packet[curPos++] = 28;


        System.arraycopy("TA".getBytes(), 0, packet, curPos, "TA".length());
        curPos += "TA".length();
        System.arraycopy("################".getBytes(), 0, packet, curPos, 16);
        curPos += 16;
        System.arraycopy(Constants.AppName.getBytes(), 0, packet, curPos, Constants.AppName.length());
        curPos += Constants.AppName.length();
        packet[curPos++] = 28;

        if( (useMbs.equals("Y")) )
        {
            System.arraycopy("MB00".getBytes(), 0, packet, curPos, 4);
            curPos += 4;
            packet[curPos++] = 28;
        }

        if(posDataCode != null && posDataCode.length() > 0) {
            System.arraycopy(posDataCode.getBytes(), 0, packet, curPos, posDataCode.length());
            curPos += posDataCode.length();
            packet[curPos++] = 28;
        }

        if(uniqueNumber.length() > 0 ) {
            System.arraycopy("UNQ".getBytes(), 0, packet, curPos, 3);
            curPos += 3;

            byte[] enc_UniqueNumber = Base64.decode(uniqueNumber, Base64.NO_WRAP);
            System.arraycopy(enc_UniqueNumber, 0, packet, curPos, enc_UniqueNumber.length);
            curPos += enc_UniqueNumber.length;
            packet[curPos++] = 28;
        }

        packet[curPos++] = 3;   // ETX
        // total length includes the LRC byte that follows ETX
        byte[] strLen = (String.format("%04d", curPos + 1)).getBytes();
        System.arraycopy(strLen, 0, packet, 3, 4);
        byte lrc = (byte) LRC(packet, curPos);
        packet[curPos++] = lrc;

        packetLen = curPos;

        byte[] sendbyte = new byte[packetLen];
        System.arraycopy(packet, 0, sendbyte, 0, packetLen);
        FTDriverUtil.Dmemset(packet);
        return sendbyte;
    }




    public byte[] markByte(byte[] input, String mark){
        byte[] mark_byte = new byte[18];
        if (input.length <= 6 || input.length > 18) {
            return input;
        }
        int j = 0;
        int cardlimit = 0;
        for (int i = 0; i < input.length; i++) {
            if (input[i] == ' ') {
                mark_byte[j++] = input[i];
                continue;
            }
            cardlimit++;
            if (cardlimit > 8) {
                mark_byte[j++] = (byte) '*';
            } else {
                mark_byte[j++] = input[i];
            }
        }
        return mark_byte;
    }

    public String markForCashUnderThirteen(String paramString) {
        String stripped = paramString.replace(" ", "");
        switch(stripped.length()) {
            default:
                if (stripped.length() <= 18)
                    return this.mark(paramString, "*");
                return paramString;
            case 13:
                return stripped.substring(0, 6) + "*******";
            case 11:
                return stripped.substring(0, 3)+"****" + stripped.substring(7,11);
            case 10:
                if ((stripped.startsWith("010")) || (stripped.startsWith("011")) || (stripped.startsWith("016")) || (stripped.startsWith("017")) || (stripped.startsWith("018")) || (stripped.startsWith("019")))
                    return stripped.substring(0, 3) + "***" + stripped.substring(6, 10);
                return stripped.substring(0, 2)+"****" + stripped.substring(6,10);

        }
    }

    public String mark(String paramString1, String paramString2) {
        if (paramString1.length() > 6) {
            int count = 0 ;
            String ret_value = "";

            for (int i = 0; i < paramString1.length(); i++){

                char checkChar = paramString1.charAt(i);

                if (checkChar == ' '){
                    ret_value += checkChar;
                    continue;
                }
                if(++count > 8){
                    ret_value += "*";
                }else{
                    ret_value += checkChar;
                }
            }
            return ret_value;
        }else{
            return paramString1;
        }
    }


}
