package com.zallezo.appvpos.device.usbreader.usbmodule;

import android.util.Base64;
import android.util.Log;

import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.LogcatManager;
import java.util.Arrays;

/**
 * Builds framed request packets in the form STX, header, FS-separated (byte 28) fields, ETX, LRC.
 * It also masks card and phone numbers for display. Instances are not safe to share between
 * threads, because the packet buffer is shared state.
 */
public class EncMSRManager {

    public byte[] packet = new byte[2048];
    private int packetLen = 0;



    /**
     * Builds a simple-pay request. The field order and the empty separators are positional, so
     * adding or removing an FS shifts every later field.
     */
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
        // The working case picks the service letter at byte 2. Unlisted cases fall back to 'S',
        // the same as "10"/"11".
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
        // Only harexPay adds data before the first separator. For other gateways, curPos stays 12
        // and the FS follows the working case directly.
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

                // The declared 60 covers bytes 19 to 78: the 3-byte "OTC", 37 spaces, and 20 bytes
                // of data or padding. curPos = 79 below depends on this.
                byte[] dataLength = (String.format("%04d", 60)).getBytes();
                System.arraycopy(dataLength, 0, packet, 15, 4);

                // "OTC" padded with spaces to 40 bytes
                System.arraycopy("OTC".getBytes(), 0, packet, 19, 3);
                System.arraycopy("                                        ".getBytes(), 0, packet, 22, 37);

                // Bytes 6 to 17 of hhSendingStr are copied, so it needs at least 18 characters.
                // Shorter input gets 20 spaces instead.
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
        // Exactly 10 bytes are copied, so deviceID must supply at least 10 bytes.
        System.arraycopy(deviceID.getBytes(), 0, packet, curPos, 10);
        curPos += 10;
        packet[curPos++] = 28;

        // Track2 / Chip Data
        LogcatManager.ShowLogcat(Log.DEBUG, "Track2    : \uc0dd\ub7b5");

        // For S0/S1 this field stays empty, and hhSendingStr goes into the chip data field further
        // down instead.
        if (!workingCase.equals("S0") && !workingCase.equals("S1"))
        {
            System.arraycopy(hhSendingStr.getBytes(), 0, packet, curPos, hhSendingStr.length());
            curPos += hhSendingStr.length();
        }
        packet[curPos++] = 28;

        // Installment always takes exactly 2 bytes, so the caller must pass a two-character value
        // such as "00".
        System.arraycopy(installment.getBytes(), 0, packet, curPos, 2);
        curPos += 2;
        packet[curPos++] = 28;

        // The discount is subtracted before sending. A non-numeric totalPayAmount throws
        // NumberFormatException. Example: "10000" with a discount of 1500 is sent as "8500".
        totalPayAmount = String.valueOf(Long.parseLong(totalPayAmount) - discountAmount);
        // Field lengths here are counted in chars while bytes come from getBytes(). Values must
        // therefore be single-byte text for the offsets to line up.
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
            // The declared length adds 5 for the "KOVN2" prefix written in front of the encrypted
            // bytes. Example: 100 encrypted bytes give "0105".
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
        // Exactly 6 bytes are taken after "OITR", so oriTradeNumber must be at least 6 bytes long,
        // or arraycopy throws.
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
            // Chip data is framed as "00Q", then the 4-digit length of hhSendingStr, then the
            // data. Example: 150 characters give "00Q0150".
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

        // The 5 fixed tags always written below are CT02, TF, BN, KSC and TA. The optional ones
        // are MB00, the POS data code and UNQ, so all present gives "08". This count must stay in
        // step with the tags actually appended.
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
            // A non-empty hhprodCode must be at least 10 bytes, because exactly 10 are copied. An
            // empty one leaves the BN tag with no value.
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
        // The TA value is 16 '#' characters followed by the application name, with no length
        // prefix.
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

            // The unique number arrives Base64 text and is sent as raw decoded bytes after "UNQ".
            // Invalid Base64 makes decode throw IllegalArgumentException.
            byte[] enc_UniqueNumber = Base64.decode(uniqueNumber, Base64.NO_WRAP);
            System.arraycopy(enc_UniqueNumber, 0, packet, curPos, enc_UniqueNumber.length);
            curPos += enc_UniqueNumber.length;
            packet[curPos++] = 28;
        }

        packet[curPos++] = 3;   // ETX
        // total length includes the LRC byte that follows ETX
        byte[] strLen = (String.format("%04d", curPos + 1)).getBytes();
        System.arraycopy(strLen, 0, packet, 3, 4);
        // The LRC is computed over the first curPos bytes, STX through ETX. That means the length
        // field must already be filled in, and the LRC byte itself is left out.
        byte lrc = (byte) LRC(packet, curPos);
        packet[curPos++] = lrc;

        packetLen = curPos;

        byte[] sendbyte = new byte[packetLen];
        System.arraycopy(packet, 0, sendbyte, 0, packetLen);
        // packet is an instance field reused for every call. Only the copied sendbyte is returned,
        // so callers never hold the shared buffer.
        FTDriverUtil.Dmemset(packet);
        return sendbyte;
    }

    /**
     * Builds an MPM request. It always uses service letter 'B' and always puts cardNumber in the
     * first data field. Unlike the simple-pay builder, cardNumber must not be null here, and
     * productInfo gets its own field.
     */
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




    /**
     * Returns input unchanged unless it is 7 to 18 bytes long. Spaces are kept. The first 8
     * non-space bytes are kept and the rest become '*'. The result is always 18 bytes, zero-filled
     * past the input length. Example: "1234567890123456" gives "12345678********" followed by two
     * zero bytes.
     */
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

    /**
     * Masking depends on the digit count once spaces are removed. 13 digits keep the first 6, as
     * in "1234567890123" to "123456*******". 11 digits hide the middle four, as in "01012345678"
     * to "010****5678".
     */
    public String markForCashUnderThirteen(String paramString) {
        String stripped = paramString.replace(" ", "");
        switch(stripped.length()) {
            default:
                // Other lengths up to 18 go to mark with the original spaced string. Longer input
                // is returned unmasked.
                if (stripped.length() <= 18)
                    return this.mark(paramString, "*");
                return paramString;
            case 13:
                return stripped.substring(0, 6) + "*******";
            case 11:
                return stripped.substring(0, 3)+"****" + stripped.substring(7,11);
            case 10:
                // Ten digits starting with a listed mobile prefix keep 3 digits and mask 3, as in
                // "0161234567" to "016***4567". Other ten-digit numbers keep 2 and mask 4, as in
                // "0212345678" to "02****5678".
                if ((stripped.startsWith("010")) || (stripped.startsWith("011")) || (stripped.startsWith("016")) || (stripped.startsWith("017")) || (stripped.startsWith("018")) || (stripped.startsWith("019")))
                    return stripped.substring(0, 3) + "***" + stripped.substring(6, 10);
                return stripped.substring(0, 2)+"****" + stripped.substring(6,10);

        }
    }

    /**
     * Strings of 6 characters or fewer are returned as they are. Longer ones keep spaces and the
     * first 8 other characters, then replace the rest with '*'. Example: "1234 5678 9012" gives
     * "1234 5678 ****".
     */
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
