/*
 * Static helpers for building and showing protocol text: a date-based transaction number, an
 * 80-space filler, an XOR checksum, masking of identification numbers, and mapping result codes to
 * Korean messages. maskNum relies on getIdType, which keeps only digits and '*' and chooses a
 * category from the length and a leading "01".
 */
package com.zallezo.catTCPLinker.TextManager;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

public class TextUtil {
    public static String tranUniqueNum() {
        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
        // Six date digits followed by six spaces, twelve characters in all.
        String uniqueNum = sdf.format(d)+"      ";

        return uniqueNum;
    }

    /**
     * XORs every byte in turn, and an empty array gives 0; for example {0x02, 0x41, 0x03} gives
     * 0x02^0x41 = 0x43, then 0x43^0x03 = 0x40.
     */
    public static byte getLRC(byte[] data) {
        byte LRC = 0;
        for (byte byteData : data) {
            LRC ^= byteData;
        }
        return LRC;
    }

    public static String filler() {
        String filler = String.join("", Collections.nCopies(80," "));

        return filler;
    }

    public static String maskNum(String id) {
        if (id == null) return "";

        // 숫자와 '*'만 남기고 제거
        id = id.replaceAll("[^0-9*]", "");

        // id is already filtered here, so the filtering repeated inside getIdType changes nothing.
        IdType type = getIdType(id);

        switch (type) {
            case PHONE:
                // An 11-digit number such as "01012345678" becomes "010-****-5678", and a 10-digit
                // one keeps 3 and 4 digits around "***"; a phone-length value containing '*'
                // matches neither and drops to the final return.
                if(id.matches("^(01[0-9])(\\d{4})(\\d{4})$")){ // 010-1234-1234 형식
                    return id.replaceAll("^(01[0-9])(\\d{4})(\\d{4})$", "$1-****-$3");
                } else if(id.matches("^(01[0-9])(\\d{3})(\\d{4})$")){ // 010-123-1234 형식
                    return id.replaceAll("^(01[0-9])(\\d{3})(\\d{4})$", "$1-***-$3");
                }
                break;
            case JUMIN:
                // "9001011234567" becomes "900101-1******"; if the value contains '*', the pattern
                // does not match and the filtered string is returned unmasked.
                id = id.replaceAll("^(\\d{6})(\\d{1})(\\d{6})$", "$1-$2******");
                return id;
            case BIZNUM:
                // "1234567890" becomes "123-**-*****".
                id = id.replaceAll("^(\\d{3})(\\d{2})(\\d{5})$", "$1-**-*****");
                return id;
            case CARD:
                // Every length from 15 up is accepted: 16 digits "1234567812345678" give
                // "1234-5678-****-********", with one star for each character after the eighth.
                String first = id.substring(0, 4);
                String second = id.substring(4, 8);
                String third = "*".repeat(id.substring(8).length());
                return first + "-" + second + "-****-" + third;
        }

        // Reached for UNKNOWN and for phone-length values that fit neither pattern, which come
        // back filtered but unmasked.
        return id;
    }

    private static IdType getIdType(String id) {
        if (id == null) return IdType.UNKNOWN;

        // 숫자와 '*'만 남기고 제거
        id = id.replaceAll("[^0-9*]", "");

        int len = id.length();

        // Order matters: a 10-character value starting with "01" is taken as PHONE before the
        // BIZNUM length check can match it.
        if (len >= 15) return IdType.CARD;
        if (len == 10 && id.startsWith("01")) return IdType.PHONE;
        if (len == 11 && id.startsWith("01")) return IdType.PHONE;
        if (len == 13) return IdType.JUMIN;
        if (len == 10) return IdType.BIZNUM;
        return IdType.UNKNOWN;
    }

    /**
     * Codes 1 to 7 have fixed texts; any other value, including 0, looks up sendError_code by
     * constant name, which throws IllegalArgumentException for an unknown name and
     * NullPointerException for null.
     */
    public static String getResult(int connectResult, String sendError_code) {
        switch (connectResult) {
            case 1 -> {
                return "연결 실패";
            }
            case 2 -> {
                return "단말기 요청 실패";
            }
            case 3 -> {
                return "단말기 응답 실패(타임아웃)";
            }
            case 4 -> {
                return "단말기 취소";
            }
            case 5 -> {
                return "사용자 취소";
            }
            case 6 -> {
                return "IC 카드를 제거 후 다시 시도";
            }
            case 7 -> {
                return "단말기 망 취소";
            }
        }

        return Enum.valueOf(Led_Code.class, sendError_code).getMsg();
    }

    /**
     * The one-letter constant names must match the received code exactly, because getResult
     * resolves them with Enum.valueOf.
     */
    public enum Led_Code {
        O("정상"),
        H("전화 요망"),
        N("거절"),
        X("거절, 전화 요망"),
        R("기취소 거래"),
        P("PIN 오류");

        private String msg;

        Led_Code(String msg) {
            this.msg = msg;
        }

        public String getMsg() {
            return msg;
        }
    }

    private enum IdType {
        PHONE,      // 휴대폰 번호
        JUMIN,      // 주민등록번호
        BIZNUM,     // 사업자번호
        UNKNOWN,
        CARD        // 카드번호
    }
}
