/*
 * Extracts a masked card number from a Base64-encoded EMV QR payload. The public method decodes
 * Base64 to bytes, renders them as uppercase hex, and finds top-level tag 61. It then parses that
 * template's inner TLV for the AID (4F) and Track 2 (57) into a private holder. Track 2 becomes a
 * digit string with '=' as the separator, and the part before it is masked and returned. All
 * offsets count hex characters, two per byte. Bad input, a missing tag 61, a missing PAN or an
 * exception each yield null, and no state is kept between calls.
 */
package com.zallezo.appvpos.common;

import android.util.Base64;
import android.util.Log;

/**
 * EMV QR 관련 기능을 담당하는 매니저 클래스
 * Base64 디코딩 및 TLV 파싱을 통해 카드번호를 추출합니다.
 */
public class EmvQrConvertManager {

    private static final String TAG = "EmvQrConvert";

    /**
     * EMV QR Base64 문자열에서 마스킹된 카드번호를 추출합니다.
     * 
     * @param base64Qr EMV QR Base64 인코딩 문자열
     * @return 마스킹된 카드번호, 실패 시 null
     */
    public String GetMaskingCardDataFromEmvQR(String base64Qr) {
        // Decoding runs only when the length is a multiple of 4: a 24-character string proceeds,
        // while a 23-character string returns null at once.
        if (base64Qr == null || base64Qr.isEmpty() || base64Qr.length() % 4 != 0) {
            return null;
        }

        try {
            // 1. Base64 디코딩
            byte[] decodedBytes = Base64.decode(base64Qr, Base64.NO_WRAP);
            // Each byte becomes two hex characters, so 3 decoded bytes give 6 characters; every
            // later index counts these characters.
            String hexData = byteArrayToHexString(decodedBytes);

            // 2. TAG 61 찾기 및 가변 테이블 데이터 추출
            String TagStringHex = getTemplatevalueOfTag61Hex(hexData); // TAG 추출
            if (TagStringHex == null || TagStringHex.isEmpty()) {
                Log.e(TAG, "Tag 61을 찾을 수 없거나 데이터가 비어있습니다.");
                return null;
            }

            // 3. Tag61에 대한 데이터 추출
            HexString_Playload_CPV01 payloadData = getTag61ValuePaser(TagStringHex);
            // Only the masked PAN leaves this method. The AID and Track 2 fields are filled but
            // not returned.
            if(payloadData != null && payloadData.getCardPan() != null)
                return payloadData.getCardPan();

        } catch (Exception e) {
            // Covers IllegalArgumentException from Base64.decode and NumberFormatException from
            // parsing non-hex length or tag text, turning both into null.
            Log.e(TAG, "QR 처리 중 예외 발생: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * 바이트 배열을 대문자 HEX 문자열로 변환
     */
    private String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // & 0xFF를 통해 부호를 제거하고 2자리 16진수로 포맷
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * 16진 문자열을 정수로 변환
     */
    private int integerToHexDataLen(String hexData) {
        // Used only to test the low five bits of a tag byte.
        return Integer.parseInt(hexData, 16);
    }

    /**
     * Tag 61 내부 TLV에서 AID(4F)와 Track2(57) 데이터를 추출
     */
    private HexString_Playload_CPV01 getTag61ValuePaser(String input)
    {
        // Walks the template one TLV at a time. A truncated header or value stops the loop but
        // keeps what was already read, and a repeated 4F or 57 overwrites the earlier value.
        HexString_Playload_CPV01 payloadData  = new HexString_Playload_CPV01();
        int idx = 0;
        int total = input.length();
        String Tag57Data = null;
        String TempAID = null;
        int TempAIDLen = 0;

        // 디코딩 Logic
        while (idx < total) {
            // Tag 읽기
            if (idx + 2 > total) break;

            String tag = input.substring(idx, idx + 2).toUpperCase();
            idx = idx+ 2;

            // 2바이트 Tag
            if ((integerToHexDataLen(tag) & 0x1F) == 0x1F) {
                if (idx + 2 > total) break;
                tag = tag + input.substring(idx, idx + 2).toUpperCase();
                idx = idx+ 2;
            }

            // length Info road
            if (idx + 2 > total) break;
            int len = Integer.parseInt(input.substring(idx, idx + 2), 16);
            idx = idx + 2;

            // 멀티 바이트 length
            if ((len & 0x80) != 0) {
                int lenBytes = len & 0x7F;
                if (idx + lenBytes * 2 > total) break;
                len = Integer.parseInt(input.substring(idx, idx + lenBytes * 2), 16);
                idx = idx + lenBytes * 2;
            }

            // The length is in bytes, so the value spans len * 2 hex characters.
            if (idx + len * 2 > total) break;
            String value = input.substring(idx, idx + len * 2);
            idx += len * 2;

            if(tag.equals("4F"))
            {
                // This stores hex characters, not bytes: a 7-byte AID gives 14.
                TempAIDLen = len*2;
                TempAID = value;
            }else if(tag.equals("57"))
                Tag57Data = value;
        }

        // AID Data
        if(TempAID == null || TempAID.isEmpty()  || !Character.isLetterOrDigit(TempAID.charAt(0)))
            payloadData.setAIDLen(0);
        else
        {
            // The AID is set only when present and starting with a letter or digit; otherwise AID
            // stays null and AIDLen is 0.
            payloadData.setAID(TempAID);
            payloadData.setAIDLen(TempAIDLen);
        }

        // TRACK2 Data
        if(Tag57Data == null || Tag57Data.length() < 4)
            return payloadData;

            // 구분자 D는 '='로 변환, 패딩 F 이후는 버림
        StringBuilder converted = new StringBuilder();
        // Example: "12345678D2512F" becomes "12345678=2512", since D maps to '=' and the F padding
        // ends the copy.
        for (int i = 0; i < Tag57Data.length(); i++) {
            char ch = Tag57Data.charAt(i);
            if (ch == 'D' || ch == 'd') {
                converted.append('=');
            } else if(ch == 'F' || ch == 'f')
            {
                break;
            }
            else {
                converted.append(ch);
            }
        }

        payloadData.setTrack2Len(converted.length());
        payloadData.setTrack2(converted.toString());

        // PAN
        String data = converted.toString();
        int delim = data.indexOf('=');
        // Without a separator, the whole converted string is taken as the PAN.
        if (delim == -1) delim = data.length();

        // A Track 2 that starts with the separator gives delim 0, which leaves cardPan null.
        if(delim > 0)
        {
            payloadData.setCardPan(mark(data.substring(0, delim),"*"));
            // Records the unmasked PAN length, not the masked one.
            payloadData.setCardPanLen(delim);
        }
        return payloadData;
    }

    /**
     * 마스킹처리 - 공백을 제외한 앞 8자리 이후를 마스킹
     */
    private String mark(String input, String mask){
        // A null input returns "". Input of 6 characters or fewer is returned unchanged. Longer
        // input keeps its first 8 non-space characters and keeps spaces, replacing every later
        // character with the mask: "1234567890123456" becomes "12345678********".
        if(input == null){
            return "";
        }
        StringBuilder maskedString = new StringBuilder();
        if(input.length() > 6){
            int count = 0;
            for (int i = 0; i < input.length(); i++) {
                char c = input.charAt(i);
                if (c == ' ') {
                    maskedString.append(c);
                } else {
                    count++;
                    if (count > 8) {
                        maskedString.append(mask);
                    } else {
                        maskedString.append(c);
                    }
                }
            }
        }else{
            maskedString.append(input);
        }
        return maskedString.toString();
    }

    /**
     * TAG 추출 - 기본
     */
    private String  getTemplatevalueOfTag61Hex(String input)
    {
        // Scans only the top level and always reads single-byte tags, returning the value of the
        // first tag 61. A truncated header breaks to the null at the end, and a truncated value
        // returns null directly.
        int idx = 0;
        int total = input.length();
        // 1. TLV 파싱 로직
        while (idx < total) {
            // Tag 읽기
            if (idx + 2 > total) break;

            String tag = input.substring(idx, idx + 2).toUpperCase();
            idx = idx+ 2;

            // length Info road
            if (idx + 2 > total) break;
            int len = Integer.parseInt(input.substring(idx, idx + 2), 16);
            idx = idx+ 2;

            // 멀티 바이트 length
            if ((len & 0x80) != 0) {
                int lenBytes = len & 0x7F;
                if (idx + lenBytes * 2 > total) break;
                len = Integer.parseInt(input.substring(idx, idx + lenBytes * 2), 16);
                idx = idx+ lenBytes * 2;
            }

            if (idx + len * 2 > total) return null;
            String value = input.substring(idx, idx + len * 2);
            idx += len*2;

            // A tag 61 nested inside another template is not searched, because the loop steps over
            // whole values.
            if(tag.equals("61")) return value;
        }

        return null; // Tag 61이 없으면 null
    }

    // HexString Payload CPV01 전용 구조체
    private static class HexString_Playload_CPV01 {
        /**
         * AIDLen counts hex characters, while track2Len and cardPanLen count characters of the
         * converted Track 2 string.
         */
        private String  AID;
        private  int AIDLen;
        private int track2Len;
        private String track2;
        private int cardPanLen;
        private String cardPan;

        // Getter/Setter
        public int getAIDLen() { return AIDLen; }
        public void setAIDLen(int len) { this.AIDLen = len; }

        public String getAID() { return AID; }
        public void setAID(String val) { this.AID = val; }

        public int getTrack2Len() { return track2Len; }
        public void setTrack2Len(int len) { this.track2Len = len; }

        public String getTrack2() { return track2; }
        public void setTrack2(String val) { this.track2 = val; }

        public int getCardPanLen() { return cardPanLen; }
        public void setCardPanLen(int len) { this.cardPanLen = len; }

        public String getCardPan() { return cardPan; }
        public void setCardPan(String val) { this.cardPan = val; }
    }
}
