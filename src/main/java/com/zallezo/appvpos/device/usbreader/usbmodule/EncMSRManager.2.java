package com.zallezo.appvpos.device.usbreader.usbmodule;
import com.zallezo.appvpos.common.LogcatManager;

import org.json.JSONObject;

public class EncMSRManager {
    /**
     * Shared buffer reused by every call. Bytes past the current packet keep earlier content, so
     * only the first nLoc bytes are ever returned. Calls must not overlap.
     */
    public byte[] packet= new byte[2048];
    private int packetLen= 0x00;

    public byte[] makeRequestPinToPinPad(JSONObject reqMsgData) {
        String sCmdID= reqMsgData.optString("commandID", "");
        int nLoc= 0;

        // Byte 0 is 0x02. Bytes 1 and 2 are placeholders that are overwritten once the total
        // length is known. Byte 3 stays 0x32.
        packet[nLoc++]= 0x02;
        packet[nLoc++]= 0x30;
        packet[nLoc++]= 0x30;
        packet[nLoc++]= 0x32;

        // An unmatched commandID writes no command byte and no fields, but the trailer is still
        // added below.
        switch(sCmdID) {
            case "A3":
                packet[nLoc++]= (byte)0xA3;
                // The copy count is the String's char count, so it equals the byte count only when
                // getBytes() yields one byte per char.
                System.arraycopy(reqMsgData.optString("display_status", "1").getBytes(), 0, packet, nLoc, reqMsgData.optString("display_status", "1").length());
                nLoc+= reqMsgData.optString("display_status", "1").length();
                System.arraycopy(reqMsgData.optString("maxInputLen", "13").getBytes(), 0, packet, nLoc, reqMsgData.optString("maxInputLen", "13").length());
                nLoc+= reqMsgData.optString("maxInputLen", "13").length();
                break;
            case "A4":
                packet[nLoc++]= (byte)0xA4;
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

        try {
            byte[] btData;

            // Messages are encoded as EUC-KR. An encoding failure or a write past the 2048-byte
            // buffer is caught below, leaving the packet without its trailer and check byte.
            switch (sCmdID) {
                case "A3":
                case "A7":
                    btData= reqMsgData.optString("displayMsg1", "입력할 번호를").getBytes("euc-kr");
                    for(int i= 0; i < btData.length; i++)
                        packet[nLoc++]= btData[i];
                    // 0x1C separates displayMsg1 from displayMsg2.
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

            // The trailer ends with 0x03, and nLoc then points just past it.
            packet[nLoc++]= 0x1C;
            packet[nLoc++]= 0x1C;
            packet[nLoc++]= 0x1C;
            packet[nLoc++]= 0x30;
            packet[nLoc++]= 0x31;
            packet[nLoc++]= 0x03;

            // The length excludes the first three bytes but includes the 0x03. For example, A5
            // with empty messages gives nLoc = 12, so the value passed is 9.
            System.arraycopy(make2ByteLengh(nLoc - 3), 0, packet, 1, 2);

            // The check byte is computed over the first nLoc bytes, up to and including 0x03,
            // after the length is filled in. So the length must be written first.
            byte btLrc= (byte)LRC(packet, nLoc);
            packet[nLoc++]= btLrc;
        }
        catch(Exception e) {
            // the packet is returned as far as it was built
        }

        // The result is a copy, so later calls that reuse the buffer do not alter it.
        byte[] btMakePacket= new byte[nLoc];

        System.arraycopy(packet, 0, btMakePacket, 0, nLoc);
        LogcatManager.ShowLogcat(3, "[EncMSRManger] MakeRequestToPinPad Pakcet Len[" + nLoc + "]");

        return btMakePacket;
    }


    public int GetLengthOfMakeISpec() {
        return packetLen;
    }
}
