package com.zallezo.appvpos.device.usbreader.usbmodule;

import android.util.Base64;
import com.zallezo.appvpos.common.LogcatManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EncMSRManager {
    private String requestUnqNum;
    private boolean isDongleType;
    public static final byte EOT = 0x04;
    public static final byte ACK = 0x06;
    public static final byte NAK = 0x15;
    public static final byte STX =0x02;
    public static final byte FS = 0x1C;
    public static final byte ETX = 0x03;


    /**
     * One 2048-byte buffer is shared by every builder, and each call overwrites it from index 0.
     * Calls must not overlap. Callers get a trimmed copy, never this array. Input that runs past
     * 2048 bytes throws ArrayIndexOutOfBoundsException.
     */
    public byte[] packet = new byte[2048];
    private int packetLen = 0;

    public EncMSRManager() {
        setRequestUniqueNum();
    }

    public void setRequestUniqueNum() {
        Date date;
        SimpleDateFormat simpleDateFormat;
        String curTimeStr;

        // The number is the local time as HHmmss, six digits. Instances created in the same second
        // get the same value, and the values repeat every day.
        long curTime = System.currentTimeMillis();
        date = new Date(curTime);
        simpleDateFormat = new SimpleDateFormat("HHmmss");
        curTimeStr = simpleDateFormat.format(date);
        requestUnqNum = curTimeStr;
        LogcatManager.ShowLogcat(3, "[EncMSRManger] 전문일련번호: " +requestUnqNum);
    }

    /**
     * Passing a null Boolean throws NullPointerException when it is unboxed.
     */
    public void SetTypeOfSR (Boolean bool) {
        isDongleType = bool;
        LogcatManager.ShowLogcat(3, "[EncMSRManger] isDongleType Set" + bool);
    }

    public byte[] MakeRequestToReader(byte commandID, int seqNo, String eEtax) {
        String numberstr;
        byte calcVal;
        int packetIndex = 0;

        // seqNo must be 0..99 to give two digits. 100 formats as "100" and only "10" is sent. A
        // negative value such as -1 sends "-1".
        numberstr = String.format("%02d", seqNo);
        //STX
        packet[packetIndex++] = STX;
        //DATA LEN
        packet[packetIndex++] = 0x30;
        packet[packetIndex++] = 0x30;
        if (isDongleType) packet[packetIndex++] = 0x31;

        packet[packetIndex++] = commandID;
        //SEQ NUM
        packet[packetIndex++] = (byte) numberstr.charAt(0);
        packet[packetIndex++] = (byte) numberstr.charAt(1);
        //ETAX DATA
        System.arraycopy(eEtax.getBytes(), 0, packet, packetIndex, eEtax.length());
        packetIndex += eEtax.length();
        //ETX
        packet[packetIndex++] = ETX;
        // The length is packetIndex - 3, so it counts everything after STX and the two length
        // bytes, up to and including ETX. With no dongle and eEtax "AB" the bytes are
        // STX,'0','0',cmd,s1,s2,'A','B',ETX, so packetIndex is 9 and the length is 6. The dongle
        // byte 0x31 is counted as well.
        System.arraycopy(make2ByteLengh(packetIndex - 3), 0, packet, 1, 2);
        //LRC VAL
        calcVal = (byte) LRC(packet, packetIndex++);
        packet[packetIndex - 1] = calcVal;
        //호출부 맨 마지막 데이터까지 복사
        byte[] Retpacket = new byte[packetIndex];

        System.arraycopy(packet, 0, Retpacket, 0, Retpacket.length);
        LogcatManager.ShowLogcat(3, "[EncMSRManger] MakeRequestToReader Pakcet Len[" + Retpacket.length + "] CommandID[" + String.format("%02X", commandID & 0xFF) + "] SeQ[" + numberstr + "]");

        return Retpacket;
    }

    public byte[] MakeRequestToReaderByC1it(byte commandID, String eEtax) {
        byte calcVal;
        int packetIndex = 0;
        //STX
        packet[packetIndex ++] = STX;
        //DATA
        packet[packetIndex ++] = commandID;
        //DATA LEN
        packet[packetIndex ++] = 0x30;
        packet[packetIndex ++] = 0x30;

        System.arraycopy(eEtax.getBytes(), 0, packet, packetIndex, eEtax.length());
        packetIndex += eEtax.length();

        //ETX
        packet[packetIndex ++] = ETX;
        // In this layout the command sits at index 1 and the length at indexes 2-3, and the length
        // is packetIndex - 1. It therefore counts from the command through ETX, including the two
        // length bytes themselves. With eEtax "AB" the packet is STX,cmd,'0','0','A','B',ETX, so
        // packetIndex is 7 and the length is 6.
        System.arraycopy(make2ByteLengh(packetIndex - 1), 0, packet, 2, 2);
        //LRC calc
        calcVal =(byte)LRC(packet, packetIndex ++);
        packet[packetIndex - 1] = calcVal;
        //호출부 맨 마지막 데이터까지 복사
        byte [] Retpacket = new byte[packetIndex];
        System.arraycopy(packet, 0, Retpacket, 0, Retpacket.length);
        LogcatManager.ShowLogcat(3, "[EncMSRManger] MakeRequestToReader Pakcet Len["+ Retpacket.length +"]");

        return Retpacket;

    }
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

        // The 0x08 byte is written before the three Base64 values are decoded. Malformed Base64
        // throws IllegalArgumentException and leaves the buffer half filled.
        packet[packetIndex ++] = (byte)0x08;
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

        System.arraycopy(make2ByteLengh(packetIndex - 1), 0, packet, 2, 2);

        //LRC calc
        byte calcVal =(byte)LRC(packet, packetIndex ++);
        packet[packetIndex - 1] = calcVal;
        //호출부 맨 마지막 데이터까지 복사
        byte [] Retpacket = new byte[packetIndex];
        System.arraycopy(packet, 0, Retpacket, 0, Retpacket.length);
        LogcatManager.ShowLogcat(3, "[EncMSRManger] MakeRequestToReader Pakcet Len["+ Retpacket.length +"]");

        // Dmemset runs on the decoded arrays only after they have been copied. The same bytes
        // still remain in the shared packet buffer and in the returned copy.
        FTDriverUtil.Dmemset(IP1Byte);
        FTDriverUtil.Dmemset(IP2Byte);
        FTDriverUtil.Dmemset(IP3Byte);

        return Retpacket;
    }

    //1.
    public byte[] MakeRequestToSignPadInit() {
        int packetIndex = 0;
        byte calcVal;

        //STX
        packet[packetIndex ++] = STX;
        //DATA LEN
        packet[packetIndex ++] = 0x30;
        packet[packetIndex ++] = 0x30;

        packet[packetIndex ++] = 0x32;		//서명패드
        packet[packetIndex ++] = (byte)0xA0;
        //DATA
        packet[packetIndex ++] = 0x31;
        packet[packetIndex ++] = 0x31;
        //ETX
        packet[packetIndex ++] = ETX;
        // The length counts from the '2' device byte through ETX. Here that is 6: '2', 0xA0, '1',
        // '1', ETX plus... the count is packetIndex 8 - 3 = 5, so the length is 5.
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
        int packetIndex = 0;
        //STX
        packet[packetIndex ++] = STX;
        //DATA LEN
        packet[packetIndex ++] = 0x30;
        packet[packetIndex ++] = 0x30;

        packet[packetIndex ++] = 0x32;		//서명패드
        packet[packetIndex ++] = (byte)0xA1;

        packet[packetIndex ++] = (byte)0x30;
        packet[packetIndex ++] = (byte)0x30;
        // This is a fixed 16-byte field made of the literal digit string, sent the same every
        // time.
        for (int i = 0; i < "1234567890123456".length(); i++) {
            packet[packetIndex ++] = (byte)"1234567890123456".charAt(i);
        }

        byte[] msgByte;
        try {
            // The text is encoded as EUC-KR, so each Hangul character takes two bytes. A long Msg
            // can run past the buffer. That exception is caught too, and the partial packet is
            // returned.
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

            // Two FS bytes in a row leave an empty field between them.
            packet[packetIndex ++] = (byte)FS;

            //ETX
            packet[packetIndex ++] = ETX;

            System.arraycopy(make2ByteLengh(packetIndex - 3), 0, packet, 1, 2);

            //LRC calc
            byte calcVal =(byte)LRC(packet, packetIndex ++); packet[packetIndex - 1] = calcVal;
        } catch (Exception e) {
            //실패 시 그때까지 채운 길이만큼 반환
        }
        byte [] Retpacket = new byte[packetIndex];
        System.arraycopy(packet, 0, Retpacket, 0, Retpacket.length);
        LogcatManager.ShowLogcat(3, "[EncMSRManger] MakeRequestToSignPad Pakcet Len["+ Retpacket.length +"]");

        return Retpacket;
    }


    //3. 서명패드 중간 메시지 전송 (취소)
    public byte[] MakeRequestToSignPadReqeustCancel() {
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

        // For this packet packetIndex is 6 at this point, so the length is 3: the device byte, the
        // command and ETX.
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

            packet[packetIndex ++] = (byte)FS;
            msgByte = "입력완료".getBytes("euc-kr");
            for (int i = 0; i <msgByte.length; i++) {
                packet[packetIndex ++] = msgByte[i];
            }
            packet[packetIndex ++] = (byte)FS;

            // As in the signature pad message, two FS bytes in a row leave an empty field.
            packet[packetIndex ++] = (byte)FS;
            packet[packetIndex ++] = (byte)0x30;
            packet[packetIndex ++] = (byte)0x33;
            //ETX
            packet[packetIndex ++] = ETX;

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


}
