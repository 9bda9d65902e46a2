package com.zallezo.appvpos.common;

import java.util.regex.Pattern;

/**
 * 바코드 및 QR 코드 문자열의 유효성을 검사하고 유형을 식별하는 유틸리티 클래스입니다.
 * 정규 표현식(Pattern)을 사용하여 패턴을 매칭합니다.
 */
public class BarcodeManager {

    /**
     * 주어진 문자열이 특정 바코드 유형의 패턴과 일치하는지 검사합니다.
     *
     * @param symbol 검사할 문자열
     * @param type   검사할 바코드 유형 (BarcodeType)
     * @return 일치하면 true, 아니면 false
     */
    public static boolean isValid(String symbol, BarcodeType type) {
        // A null symbol or type is reported as no match instead of throwing, so identifyBarcode
        // returns null for a null input.
        if (symbol == null || type == null) {
            return false;
        }
        // Pattern.matches needs the whole string to match and compiles the regex on every call.
        // The ^ and $ anchors are therefore redundant but harmless.
        return Pattern.matches(type.getRegex(), symbol);
    }

    /**
     * 입력된 문자열이 어떤 바코드 유형에 해당하는지 식별합니다.
     * 정의된 우선순위에 따라 순차적으로 검사하며, 일치하는 첫 번째 결과를 반환합니다.
     *
     * @param symbol 검사할 문자열
     * @return 식별된 BarcodeType. 매칭되는 패턴이 없으면 null.
     */
    public static BarcodeType identifyBarcode(String symbol) {
        // Declaration order of BarcodeType is the priority order. TYPE_AppCard accepts any 21
        // characters, so a 21-digit string starting with 25–30 is reported as app, not ali.
        // Reordering the constants changes results.
        for (BarcodeType type : BarcodeType.values()) {
            if (isValid(symbol, type)) {
                return type;
            }
        }
        return null;
    }

    /**
     * 바코드 유형별 정규표현식 및 설명을 정의하는 열거형입니다.
     */
    public enum BarcodeType {
        // 카카오페이 (281006 + 18자리)
        TYPE_Kakaopay("^281006[0-9]{18}$", "kakao"),
        
        // 제로페이 QR (3- + 23자리 영숫자하이픈)
        TYPE_ZeroPay_QR("^3-[a-zA-Z0-9-]{23}$", "zero"),
        
        // 제로페이 바코드 (800088 + 18자리)
        TYPE_ZeroPay_BA("^800088[0-9]{18}$", "zero"),
        
        // 제로페이 취소용 QR (4-ZP + 42자리)
        TYPE_ZeroPay_VOID_QR("^4-ZP[a-zA-Z0-9-]{42}$", "zero"),

        // EMV QR (Head "hQVDUFY" 로 시작)
        TYPE_EmvQR("^hQVDUFY[a-zA-Z0-9+/]*={0,2}$", "emv_qr"),

        // 앱카드 등 (총 21자리 단순 체크)
        TYPE_AppCard("^.{21}$", "app"),
        
        // 위챗페이 (1[0-5] + 16자리)
        TYPE_WeChatpay("^1[0-5][0-9]{16}$", "weChat"),
        
        // 알리페이 (25~30 시작 + 15~22자리)
        TYPE_Alipay("^(2[5-9]|30)[0-9]{15,22}$", "ali"),
        
        // 하렉스페이 (77 + 16자리 영숫자)
        TYPE_Harex("^77[a-zA-Z0-9]{16}$", "harex"),
        
        // 토스페이 (7055000[1-3] + 16자리)
        TYPE_TossPay("^7055000[1-3][0-9]{16}$", "toss");

        /**
         * Patterns are matched in full against the raw input, with no trimming, so surrounding
         * spaces or a newline cause a mismatch.
         */
        private final String regex;
        /**
         * The description is not unique: three ZeroPay types share "zero", so it cannot map back
         * to a single type.
         */
        private final String description;

        BarcodeType(String regex, String description) {
            this.regex = regex;
            this.description = description;
        }

        public String getRegex() {
            return regex;
        }

        public String getDescription() {
            return description;
        }
    }
}
