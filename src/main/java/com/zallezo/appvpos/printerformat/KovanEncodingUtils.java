package com.zallezo.appvpos.printerformat;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 디코딩 유틸 (MPM QR 문자열, 서명 이미지 데이터)
 */
public class KovanEncodingUtils {

    /**
     * Base64 문자열을 UTF-8 문자열로 디코딩
     */
    public static String getBase64Decode(String b64) {
        // Bytes that are not valid UTF-8 become U+FFFD instead of failing.
        return new String(getBase64DecodeByte(b64), StandardCharsets.UTF_8);
    }

    /**
     * Base64 문자열을 바이트 배열로 디코딩
     */
    public static byte[] getBase64DecodeByte(String b64) {
        // Badly padded input makes Base64.decode throw IllegalArgumentException.
        return Base64.decode(b64, Base64.DEFAULT);
    }
}
