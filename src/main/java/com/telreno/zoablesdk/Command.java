/*
 * Builds the byte frames sent to a card reader and parses the frames it returns. Each builder
 * method fills a frame with STX, a command byte, a two-byte length and a payload. The length
 * counts the whole frame up to the last payload byte. makeLrcData must then be applied to append
 * ETX and the LRC before the frame is sent. make reads a received frame back into a CMDInfo,
 * taking the command byte, the payload and, for some commands, a result byte. The constants give
 * request codes, their matching response codes and reserved result codes, and VAN_CODE is mutable
 * shared state that KeySync reads.
 */
package com.telreno.zoablesdk;

import android.util.Base64;

import com.telreno.zoablesdk.Utils.ByteArray;
import com.telreno.zoablesdk.Utils.Utils;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Command {
    //control code
    public static final byte CMD_KOV_KEY_SYNC_RES		= (byte) 0xB1;
    public static final byte CMD_KOV_KEY_USING_RES		= (byte) 0xB2;
    public static final byte CMD_KOV_TRADE_RES			= (byte) 0xB3;
    public static final byte CMD_KOV_IC_COMPLETE_RES	= (byte) 0xB4;
    public static final byte CMD_KOV_VERIFY_RES		= (byte) 0xB5;
    public static final byte CMD_KOV_PUBLIC_KEY_RES	= (byte) 0xC2;
    public static final byte CMD_KOV_GET_INFO_RES      = (byte) 0xB0;
    public static final byte CMD_KOV_FALLBACK_RES		= (byte) 0xBA;


    /**
     * Requests sent to the reader; each one here except the reset has a response code in the block
     * above, for example the trade request 0xA3 with 0xB3 and the public key request 0xC1 with
     * 0xC2.
     */
    public static final byte CMD_KOV_PUBLIC_KEY	= (byte) 0xC1;
    public static final byte CMD_KOV_KEY_SYNC	= (byte) 0xA1;
    public static final byte CMD_KOV_KEY_USING	= (byte) 0xA2;
    public static final byte CMD_KOV_TRADE		= (byte) 0xA3;
    public static final byte CMD_KOV_IC_COMPLETE= (byte) 0xA4;
    public static final byte CMD_KOV_VERIFY		= (byte) 0xA5;
    public static final byte CMD_KOV_GET_INFO   = (byte) 0xA0;
    public static final byte CMD_KOV_RESET		= (byte) 0xAC;
    /*
     * KOV PAY COMMAND
     */
    public static final byte CMD_ACK   = (byte) 0x06;
    /**
     * make compares byte 1 of a received frame with CMD_NAK, and stamps CMD_ACK as the returnCode
     * of every other frame it accepts.
     */
    public static final byte CMD_NAK   = (byte) 0x15;
    public static final byte CMD_EOT   = (byte) 0x04;

    /*
     * CMD
     */

    public static final byte CMD_ZOA_IC_TEST		= (byte) 0x32;	// IC Test
    public static final byte CMD_ZOA_KEY_RESET 	= (byte) 0x28;	// 키 다운로드 초기화
    public static final byte CMD_ZOA_MSR_TEST		= (byte) 0x31; 	// MSR Test

    /*
     * RES CMD
     */

    public static final byte CMD_ZOA_KEY_RESET_RES 	= (byte) 0x28;	// 키 다운로드 초기화 응답
    public static final byte CMD_ZOA_IC_TEST_RES		= (byte) 0x42;	// IC Test 응답
    public static final byte CMD_ZOA_MSR_TEST_RES		= (byte) 0x41;	// MSR Test 응답

    /**
     * Device commands use 0xEn for the request and 0xFn for the response with the same n, as
     * serial does with 0xE1 and 0xF1.
     */
    public static final byte CMD_ZOA_SERIAL			= (byte) 0xE1;
    public static final byte CMD_ZOA_SERIAL_RES		= (byte) 0xF1;

    public static final byte CMD_ZOA_POWER_OFF_RES			= (byte) 0xF7;
    public static final byte CMD_ZOA_BATTERY			= (byte) 0xE5;
    public static final byte CMD_ZOA_BATTERY_RES		= (byte) 0xF5;
    public static final byte CMD_ZOA_FACTORY_RESET		= (byte) 0xE6;
    public static final byte CMD_ZOA_PRINTER			= (byte) 0xE8;
    public static final byte CMD_ZOA_PRINTER_RES		= (byte) 0xF8;
    public static final byte CMD_ZOA_POWER_AUTO_OFF	= (byte) 0xE9;
    public static final byte CMD_ZOA_POWER_AUTO_OFF_RES= (byte) 0xF9;
    public static final byte CMD_ZOA_PRINTER_BMP		= (byte) 0xEA;
    public static final byte CMD_ZOA_PRINTER_BMP_RES	= (byte) 0xFA;

    //////// Firmware Update Protocol /////////////////////////////////////////
    public static final byte CMD_ZOA_FIRMWARE_PUSH = (byte) 0xE3;
    public static final byte CMD_ZOA_FIRMWARE_PUSH_RES = (byte) 0xF3;

    public static final byte CMD_ZOA_FIRMWARE_READY = (byte) 0xe2;
    public static final byte CMD_ZOA_FIRMWARE_READY_RES = (byte) 0xf2;

    public static final byte CMD_ZOA_FIRMWARE_COMPLETE = (byte) 0xf4;

    /////// Function Id-Reserved Response Code ///////////
    public static final byte RC_USE_ICCARD			= 97;           //reserved code, ic 카드 사용, 응답시
    public static final byte RC_MSR_ERROR          = 98;             //reserved code, msr error, 응답시
    public static final byte RC_TIMEOUT			= 99;         //reserved code, timeout, 응답시
    public static final byte RC_NOCARD				= 100;          //reserved code, nocard, 응답시

    public static final byte RC_KEY_EXCHANGE		= 103;           //reserved code, keyexchange 성공, 응답시

    //integrity
    public static final byte RC_VERIFY_FAIL		= 105;            //reserved code


    public static final char FS 				= 0x1C;
    /**
     * First byte of every frame the builders below produce.
     */
    public static final byte STX 				= 0x02;
    /**
     * Not counted in the length field; makeLrcData appends it just before the LRC.
     */
    public static final byte ETX 				= 0x03;
    public static final byte RC_PUBLIC_KEY 		= 102;              //reserved code
    /**
     * Not final, so KeySync writes whatever value this holds at call time into byte 18 of its
     * frame.
     */
    public static byte VAN_CODE 				= 0x08;
    /**
     * Index of the command byte in every frame; bytes 2 and 3 hold the length.
     */
    public static final int F_CONTROL_CMD_BYTE = 1;
    /**
     * Header size, so it is both the payload offset and the smallest length value make accepts.
     */
    public static final int F_CONTROL_DAT_BYTE = 4;
    /**
     * A four-byte header plus at least one more byte; make returns null for a shorter or null
     * buffer.
     */
    public static final int MIN_CMD_LENGTH = 5;

    /**
     * Parsed form of one received frame; only make fills it.
     */
    public static class CMDInfo {
        public byte cmd;
        public String stringValue;
        public byte[] bytesValue;
        /**
         * CMD_ACK for every accepted non-NAK frame; left at 0 for a NAK.
         */
        public byte returnCode;
        /**
         * First payload byte for selected commands, payload byte 16 for a trade response,
         * otherwise 0.
         */
        public byte resultCode;
    }

    /**
     * Parses a raw received frame and returns null when the buffer is null, shorter than
     * MIN_CMD_LENGTH or carries an impossible length, and a CMDInfo otherwise. Bytes after the
     * counted length, such as ETX and the LRC, are not examined.
     */
    public static CMDInfo make(byte[] data) {
        CMDInfo cmd = null;
        if (data != null && data.length >= MIN_CMD_LENGTH) {
            // A NAK is recognised before the length is read, so its length field and payload are
            // never checked.
            if (data[1] == CMD_NAK) { //NACK
                cmd = new CMDInfo();
                cmd.cmd				= CMD_NAK;
                cmd.stringValue		= "";
                cmd.bytesValue		= null;
                cmd.resultCode 		= 0x00;

            } else {
                cmd = new CMDInfo();
                cmd.cmd			= data[F_CONTROL_CMD_BYTE];
                // The length is read with Utils.byte2Int and counts the frame from STX through the
                // last payload byte, just as the builders write it.
                byte[] lenbytes = {(byte)data[2], (byte)data[3]};
                int len = Utils.byte2Int(lenbytes);
                // A length below the header size or beyond the received buffer cannot describe a
                // payload, so the frame is rejected rather than read out of bounds.
                if (len < F_CONTROL_DAT_BYTE || len > data.length) {
                    return null;
                }
                // The payload is bytes 4 to len-1; for a 12-byte buffer whose length field says
                // 10, that is 6 bytes at indices 4 to 9, and ETX and the LRC are left out.
                byte[] datbytes = Utils.getBytesBuffer(data, F_CONTROL_DAT_BYTE, len-F_CONTROL_DAT_BYTE);
                // Decoded with the platform default charset; bytesValue keeps the raw payload.
                cmd.stringValue		= new String(datbytes);
                cmd.bytesValue		= datbytes;
                cmd.returnCode 		= CMD_ACK;

                // For these five command bytes the first payload byte becomes the result code, and
                // an empty payload keeps 0.
                if (cmd.cmd == CMD_KOV_TRADE || cmd.cmd == CMD_KOV_VERIFY || cmd.cmd == CMD_KOV_KEY_USING ||
                        cmd.cmd == CMD_KOV_FALLBACK_RES || cmd.cmd == CMD_ZOA_POWER_AUTO_OFF) {
                    byte result = 0x00;
                    if (datbytes != null && datbytes.length > 0) {
                        result = datbytes[0];
                    }
                    cmd.resultCode 		= (byte) result;
                }

                if (cmd.cmd == CMD_KOV_TRADE_RES) {
                    byte result = 0x00;
                    if (len > 0) {
                        try {
                            // This needs a length field of at least 21, which gives 17 payload
                            // bytes.
                            result = (byte) datbytes[16];	// ICCHECK.
                        }catch (ArrayIndexOutOfBoundsException e) {
                            // A shorter payload yields 97, the RC_USE_ICCARD value, instead of an
                            // exception.
                            result = 97;
                        }
                    }
                    cmd.resultCode 		= (byte) result;
                }
            }
        }

        return cmd;
    }


    /**
     * Seals a built frame for sending: it copies the frame, appends ETX, then appends one LRC byte
     * that Utils.makeLRC computes over everything including ETX, so a 4-byte header-only frame
     * becomes 6 bytes. The length field inside is not changed and still leaves out ETX and the
     * LRC.
     */
    public static byte[] makeLrcData(byte[] data) {
        byte[] tmp = new byte[data.length+1];
        System.arraycopy(data, 0, tmp, 0, data.length);
        tmp[data.length] = ETX;

        byte[] tmpData = new byte[tmp.length+1];
        System.arraycopy(tmp, 0, tmpData, 0, tmp.length);
        tmpData[tmp.length] = Utils.makeLRC(tmp);

        return tmpData;
    }

    /**
     * Header-only frame: the length field is 4, the header itself, with no payload. The other
     * no-argument builders below follow the same pattern with their own command byte.
     */
    public static byte[] ReaderInit(){
        byte[] data=new byte[4];
        byte[] len=Utils.intTo2ByteArray(data.length);

        data[0]= STX;
        data[1]= (byte)CMD_KOV_RESET;
        data[2]= len[0];
        data[3]= len[1];

        return data;
    }

    public static byte[] ReaderIntegrityCheck(){
        byte[] data=new byte[4];
        byte[] len=Utils.intTo2ByteArray(data.length);

        data[0]= STX;
        data[1]= CMD_KOV_VERIFY;
        data[2]= len[0];
        data[3]= len[1];

        return data;
    }

    public static byte[] TestICCard(){
        byte[] data=new byte[4];
        byte[] len=Utils.intTo2ByteArray(data.length);

        data[0]= STX;
        data[1]= CMD_ZOA_IC_TEST;
        data[2]= len[0];
        data[3]= len[1];

        return data;
    }

    public static byte[] TestMsr(){
        byte[] data=new byte[4];
        byte[] len=Utils.intTo2ByteArray(data.length);

        data[0]= STX;
        data[1]= CMD_ZOA_MSR_TEST;
        data[2]= len[0];
        data[3]= len[1];

        return data;
    }

    /**
     * The payload is siv's bytes followed by pki's, so a 16-character siv with a 256-byte pki
     * gives a length field of 276.
     */
    public static byte[] Publickey(String siv, byte[] pki) {
        byte[] data;
        byte[] len;

        data = new byte[4 + siv.length() + pki.length];
        len = Utils.intTo2ByteArray(data.length);

        data[0] = STX;
        data[1] = CMD_KOV_PUBLIC_KEY;
        data[2] = len[0];
        data[3] = len[1];

        byte[] plain = new byte[siv.length() + pki.length];
        System.arraycopy(siv.getBytes(), 0, plain, 0, siv.getBytes().length);
        System.arraycopy(pki, 0, plain, siv.getBytes().length, pki.length);

        System.arraycopy(plain, 0, data, 4, plain.length);

        return data;
    }

    /**
     * Same layout as the byte[] overload, with pki sent as its string bytes.
     */
    public static byte[] Publickey(String siv, String pki) {
        byte[] data;
        byte[] len;

        data = new byte[4 + siv.length() + pki.length()];
        len = Utils.intTo2ByteArray(data.length);

        data[0] = STX;
        data[1] = CMD_KOV_PUBLIC_KEY;
        data[2] = len[0];
        data[3] = len[1];

        byte[] plain = new byte[siv.length() + pki.length()];
        System.arraycopy(siv.getBytes(), 0, plain, 0, siv.getBytes().length);
        System.arraycopy(pki.getBytes(), 0, plain, siv.getBytes().length, pki.getBytes().length);

        System.arraycopy(plain, 0, data, 4, plain.length);

        return data;
    }

    public static byte[] GetSystemInfo(){
        byte[] data;
        byte[] len;

        // The header plus the 14-character yyyyMMddHHmmss timestamp gives a length field of 18.
        data = new byte[18];
        len = Utils.intTo2ByteArray(data.length);

        String date = getDate("yyyyMMddHHmmss");

        data[0] = STX;
        data[1] = CMD_KOV_GET_INFO;
        data[2] = len[0];
        data[3] = len[1];

        System.arraycopy(date.getBytes(), 0, data, 4, date.getBytes().length);

        return data;
    }

    public static byte[] KeySync(String enckey, String keyhash, String enckey2) {
        byte[] data;
        byte[] len;

        // 339 = 4 header + 14 timestamp + 1 VAN code + 32 + 32 + 256 for the three decoded Base64
        // fields at offsets 19, 51 and 83.
        data = new byte[339];
        len = Utils.intTo2ByteArray(data.length);

        String date = getDate("yyyyMMddHHmmss");

        data[0] = STX;
        data[1] = CMD_KOV_KEY_SYNC;
        data[2] = len[0];
        data[3] = len[1];

        System.arraycopy(date.getBytes(), 0, data, 4, date.getBytes().length);

        // Van Code
        data[18] = (byte) VAN_CODE;

        // Each decoded field is written at a fixed offset, so the decoded sizes must match the
        // slot widths noted alongside.
        byte[] enckey_data = Base64.decode(enckey, Base64.DEFAULT);
        System.arraycopy(enckey_data, 0, data, 19, enckey_data.length);  // 32 bytes

        byte[] keyhash_data = Base64.decode(keyhash, Base64.DEFAULT);
        System.arraycopy(keyhash_data, 0, data, 51, keyhash_data.length);  // 32 bytes

        byte[] enckey2_data = Base64.decode(enckey2, Base64.DEFAULT);
        System.arraycopy(enckey2_data, 0, data, 83, enckey2_data.length);  // 256 bytes

        return data;

    }

    /**
     * After the 14-byte timestamp the payload holds the decoded key's length as 4-character
     * decimal text, then the key bytes, then traceid2's bytes.
     */
    public static byte[] KeyDownload(String traceid1, String tmk, String traceid2) {
        byte[] dataLen_Format;
        byte[] len;

        byte[] tmk_Data = Base64.decode(tmk, Base64.DEFAULT);

        // The decoded key's byte count as decimal text, passed through Utils.leftPad with width 4
        // and the filler '0'.
        dataLen_Format = Utils.leftPad(String.valueOf(tmk_Data.length), 4, "0").getBytes();

        byte[] Key_traceID2_bytes = traceid2.getBytes();
        String date = getDate("yyyyMMddHHmmss");

        ByteArray byteArray = new ByteArray();
        byteArray.Add(dataLen_Format);
        byteArray.Add(tmk_Data);
        byteArray.Add(Key_traceID2_bytes);

        // Total size is the 4-byte header, the timestamp and the three appended parts, which start
        // at the fixed offset 18 right after the timestamp.
        byte[] data = new byte[date.length() + byteArray.getlength() + 4];
        len = Utils.intTo2ByteArray(data.length);

        data[0] = STX;
        data[1] = CMD_KOV_KEY_USING;
        data[2] = len[0];
        data[3] = len[1];

        try {
            System.arraycopy(date.getBytes(), 0, data, 4, date.getBytes().length);
            System.arraycopy(byteArray.value(), 0, data, 18,  byteArray.getlength());

        } catch (ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
            return null;
        }

        return data;
    }

    public static byte[] Trade(String amount, String tip, String installMonth, String buyerInfo) {
        byte[] data;
        byte[] len;

        // The four fields are joined without separators, so the caller fixes their widths; ZoaSdk
        // passes buyerInfo through Utils.StringFillValue with width 10 first.
        byte[] signData = new StringBuffer().append(amount)
                .append(tip)
                .append(installMonth)
                .append(buyerInfo).toString().getBytes();

        // The fixed 30-byte frame leaves 26 payload bytes; a shorter concatenation leaves trailing
        // zero bytes and a longer one makes arraycopy throw.
        data = new byte[30];
        len = Utils.intTo2ByteArray(data.length);

        data[0] = STX;
        data[1] = CMD_KOV_TRADE;
        data[2] = len[0];
        data[3] = len[1];

        System.arraycopy(signData, 0, data, 4, signData.length);

        return data;
    }

    public static byte[] ICComplete(String icScriptBase64) {
        byte[] data;
        byte[] len;

        // The Base64 text is sent as its characters and is not decoded.
        byte[] icCompleteData = icScriptBase64.getBytes();

        data = new byte[4 + icCompleteData.length];
        len = Utils.intTo2ByteArray(data.length);

        data[0] = STX;
        data[1] = CMD_KOV_IC_COMPLETE;
        data[2] = len[0];
        data[3] = len[1];

        System.arraycopy(icCompleteData, 0, data, 4, icCompleteData.length);

        return data;
    }

    public static byte[]SerialPush(String serial){
        byte[] serialArr = serial.getBytes();

        // The fixed 16-byte frame holds up to 12 serial bytes, with zeros after a shorter serial.
        byte[] data = new byte[16];
        byte[] len = Utils.intTo2ByteArray(data.length);

        data[0] = STX;
        data[1] = CMD_ZOA_SERIAL;
        data[2] = len[0];
        data[3] = len[1];

        System.arraycopy(serialArr, 0, data, 4, serialArr.length);

        return data;
    }

    //////////////////// firmware version, firmware data len
    public static byte[]FirmwareReady(String firmwareVersion, int firmwareLength){
        // The payload is the version text followed by the length as 10 zero-padded decimal digits;
        // version 1.0.3 and length 123456 give 1.0.30000123456 and a length field of 19.
        int firmwareDataLen = (firmwareVersion.length() + 10);
        byte[] data = new byte[4 + firmwareDataLen];
        byte[] len  = Utils.intTo2ByteArray(data.length);

        String sfLength = String.valueOf(firmwareLength);
        byte[] firmwareLen = sfLength.getBytes();
        byte[] firmwareLen10 = new byte[10];

        // left-pad the length with '0' to 10 digits
        for(int i=0; i<firmwareLen10.length; i++){
            firmwareLen10[i] = (byte) 0x30;
        }

        // Right-aligns the digits over the '0' bytes; a non-negative int has at most 10 digits, so
        // it always fits.
        System.arraycopy(firmwareLen, 0, firmwareLen10, 10 - firmwareLen.length, firmwareLen.length);

        String firmwareVersionPlusFirmwareLen10 = firmwareVersion.concat(new String(firmwareLen10));

        data[0] = STX;
        data[1] = CMD_ZOA_FIRMWARE_READY;
        data[2] = len[0];
        data[3] = len[1];

        System.arraycopy(firmwareVersionPlusFirmwareLen10.getBytes(), 0, data, 4, firmwareVersionPlusFirmwareLen10.getBytes().length);

        return data;
    }

    public static byte[] FirmwarePush(int partSeq, int partCount, byte[] partData){
        // Header, 2-byte part sequence, 2-byte part count, then the part bytes, so the length
        // field is 8 plus the part size; both numbers use the same Utils.intTo2ByteArray encoding
        // as the length.
        byte[] data = new byte[8 + partData.length];
        byte[] len = Utils.intTo2ByteArray(data.length);
        byte[] partSeqArr = Utils.intTo2ByteArray(partSeq);
        byte[] partCountArr = Utils.intTo2ByteArray(partCount);

        data[0] = STX;
        data[1] = CMD_ZOA_FIRMWARE_PUSH;
        data[2] = len[0];
        data[3] = len[1];

        data[4] = partSeqArr[0];
        data[5] = partSeqArr[1];

        data[6] = partCountArr[0];
        data[7] = partCountArr[1];

        System.arraycopy(partData, 0, data, 8, partData.length);

        return data;
    }


    //*******************************************//  Device Battery
    public static byte[] DeviceBattery(){
        // Header-only request for the battery state, answered with CMD_ZOA_BATTERY_RES.
        byte[] data = new byte[4];
        byte[] len = Utils.intTo2ByteArray(data.length);

        data[0] = STX;
        data[1] = CMD_ZOA_BATTERY;
        data[2] = len[0];
        data[3] = len[1];

        return data;
    }
    //*******************************************//  Device Factory Reset
    public static byte[] FactoryReset(){
        // Header-only; no response code is defined for factory reset.
        byte[] data = new byte[4];
        byte[] len = Utils.intTo2ByteArray(data.length);

        data[0] = STX;
        data[1] = CMD_ZOA_FACTORY_RESET;
        data[2] = len[0];
        data[3] = len[1];

        return data;
    }
    //*******************************************//  Device KEY Download Reset
    public static byte[] KeyDownloadReset(){
        // Header-only; its response reuses the same 0x28 code.
        byte[] data = new byte[4];
        byte[] len = Utils.intTo2ByteArray(data.length);

        data[0] = STX;
        data[1] = CMD_ZOA_KEY_RESET;
        data[2] = len[0];
        data[3] = len[1];

        return data;
    }

    //*******************************************//  Device Printer
    public static byte[] Printer(String printStr){
        // Text is encoded as EUC-KR, where each Korean character takes two bytes, so the frame
        // length follows the encoded size, not the string length.
        byte[] print_Str = printStr.getBytes(Charset.forName("euc-kr"));
        byte[] data = new byte[4 + print_Str.length];
        byte[] len = Utils.intTo2ByteArray(data.length);

        data[0] = STX;
        data[1] = CMD_ZOA_PRINTER;
        data[2] = len[0];
        data[3] = len[1];

        System.arraycopy(print_Str, 0, data, 4, print_Str.length);

        return data;
    }
    //*******************************************//  Device Auto Power Off
    public static byte[] DevicePowerOff(){
        // Sends CMD_ZOA_POWER_AUTO_OFF with no payload; make treats the first payload byte of a
        // frame with this code as its result code.
        byte[] data = new byte[4];
        byte[] len = Utils.intTo2ByteArray(data.length);

        data[0] = STX;
        data[1] = CMD_ZOA_POWER_AUTO_OFF;
        data[2] = len[0];
        data[3] = len[1];

        return data;
    }
    //*******************************************//  Device Printer bmp
    public static byte[] Printer_Bmp(byte[] dataArr){
        // Bitmap bytes are copied unchanged after the header.
        byte[] data = new byte[4 + dataArr.length];
        byte[] len = Utils.intTo2ByteArray(data.length);

        data[0] = STX;
        data[1] = CMD_ZOA_PRINTER_BMP;
        data[2] = len[0];
        data[3] = len[1];

        System.arraycopy(dataArr, 0, data, 4, dataArr.length);

        return data;
    }

    /**
     * Formats the current time with the given pattern in the default locale and time zone. An
     * invalid pattern is caught and yields an empty string, and then the timestamp bytes in
     * GetSystemInfo and KeySync stay zero.
     */
    public static String getDate(String dateFormat) {
        String date = "";
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
            date = formatter.format(new Date());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return date;
    }
}
