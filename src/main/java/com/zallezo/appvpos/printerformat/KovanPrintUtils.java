/*
 * Turns a KovanReceiptVo into bytes for a receipt printer. render writes each section into a
 * StringBuilder through helpers that measure width in EUC-KR bytes, so a Hangul character counts
 * as two columns. An empty value drops its line, and each optional section appears only when its
 * key fields are set. The text is encoded once, and then an optional signature raster and trailing
 * line feeds are appended. The three public entry points differ only in whether the signature is
 * added and how many feeds follow.
 */
package com.zallezo.appvpos.printerformat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;

/**
 * KovanReceiptVo 를 프린터 출력 데이터로 변환한다.
 * 출력 데이터는 EUC-KR 텍스트(줄바꿈 LF)이며 한글은 2칸을 차지한다. lineWidth 는 한 줄의 칸 수
 * (리더기 42, C1IT/CAT 48, PAX 상단프린터 32/48). 서명은 ESC/POS 래스터 이미지(GS v 0)로 넣는다.
 */
public class KovanPrintUtils {

    /**
     * Used both to encode the output and to measure columns, so the alignment matches what the
     * printer receives.
     */
    private static final Charset EUC_KR = Charset.forName("euc-kr");

    /** 리더기 내장프린터, CAT 프린터, 외부 프린터 출력 데이터 */
    public static byte[] PrintReceipt(int lineWidth, KovanReceiptVo vo) {
        // Adds the signature raster and five trailing line feeds.
        return render(lineWidth, vo, true, 5);
    }

    /** C1IT일 경우 절취선이 밀려 따로 처리가 필요: 장치가 출력 후 용지를 더 밀어내므로 끝 줄바꿈을 줄인다 */
    public static byte[] PrintReceiptByC1it(int lineWidth, KovanReceiptVo vo) {
        return render(lineWidth, vo, true, 2);
    }

    /** ZOA 리더기: 텍스트만 만든다 (서명과 줄바꿈은 ZOA Printer 가 따로 붙인다) */
    public static byte[] PrintReceiptByZoa(int lineWidth, KovanReceiptVo vo) {
        // Adds no signature and no trailing feeds, so the caller must append both itself.
        return render(lineWidth, vo, false, 0);
    }

    /** 프린터 설정화면의 테스트 출력 영수증 */
    public static KovanReceiptVo PrintTextDocument() {
        // Builds a fixed sample receipt. The sub-mall, point, coupon and exchange fields stay
        // null, so those sections are skipped.
        return new KovanReceiptBuilder().setAuthType(KovanPrintDefine.AUTH_TYPE.AUTH_CREDIT).setUserType(KovanPrintDefine.USER_TYPE.CUSTOMER)
                .setWccType(KovanPrintDefine.WCC_TYPE.IC).setTid("***4567890").setBizNo("123-45-12345").setBizName("테스트 가맹점")
                .setOwnerName("테스트").setBizTel("070-1234-5678").setBizAddr("테스트 주소").setPurchase("테스트카드").setIssuer("테스트카드")
                .setInstall("일시불").setCardNo("123456**********").setAuthDt("22.05.01 17:17:17").setAuthNo("12345678").setSerialNo("1")
                .setAmount("1,000원").setTax("100원").setFee("0원").setsFee("0원").setTotalAmount("1,100원").setPrintMsg1("테스트 출력입니다.").build();
    }

    private static byte[] render(int width, KovanReceiptVo vo, boolean withSign, int feedLines) {
        StringBuilder sb = new StringBuilder();
        // For cash codes the card-number and installment lines get different labels below.
        boolean cash = vo.authType.isCash();

        // If both titles come from NONE, the string is a single space, which trims to empty; the
        // header is then a line of padding only.
        center(sb, width, vo.authType.title + " " + vo.userType.title);
        rule(sb, width, '=');
        item(sb, width, "가맹점명", vo.bizName);
        item(sb, width, "사업자번호", vo.bizNo);
        item(sb, width, "대표자", vo.ownerName);
        item(sb, width, "전화번호", vo.bizTel);
        text(sb, width, vo.bizAddr);
        item(sb, width, "TID", vo.tid);
        // Either field alone opens the sub-mall block, and each line inside it is still dropped if
        // its value is empty.
        if (notEmpty(vo.subMallBizName) || notEmpty(vo.subMallBizNo)) {
            rule(sb, width, '-');
            item(sb, width, "하위가맹점", vo.subMallBizName);
            item(sb, width, "사업자번호", vo.subMallBizNo);
            item(sb, width, "대표자", vo.subMallOwnerName);
            item(sb, width, "전화번호", vo.subMallBizTel);
            text(sb, width, join(vo.subMallBizAddr, vo.subMallBizDetailAddr));
        }
        rule(sb, width, '-');
        item(sb, width, "매입사", vo.purchase);
        item(sb, width, "발급사", vo.issuer);
        item(sb, width, cash ? "식별번호" : "카드번호", vo.cardNo);
        // idNo gets its own line, whatever the cash switch above chose.
        item(sb, width, "식별번호", vo.idNo);
        item(sb, width, "거래방식", vo.wccType.title);
        item(sb, width, cash ? "거래구분" : "할부", vo.install);
        item(sb, width, "거래일시", vo.authDt);
        item(sb, width, "원거래일자", vo.orgDt);
        item(sb, width, "승인번호", vo.authNo);
        item(sb, width, "전표번호", vo.serialNo);
        item(sb, width, "가맹점번호", vo.storeNo);
        // Shown only when the list has entries and the count is not "00"; a null count does not
        // hide the list.
        if (vo.menuList != null && vo.menuList.length() > 0 && !"00".equals(vo.menuListCount)) {
            rule(sb, width, '-');
            // Each array element becomes one text entry, wrapped at the line width.
            for (int i = 0; i < vo.menuList.length(); i++) text(sb, width, menuText(vo.menuList.opt(i)));
        }
        rule(sb, width, '-');
        item(sb, width, "금액", vo.amount);
        item(sb, width, "부가세", vo.tax);
        item(sb, width, "봉사료", vo.sFee);
        item(sb, width, "면세", vo.fee);
        item(sb, width, "쿠폰할인", vo.couponAmount);
        item(sb, width, "합계", vo.totalAmount);
        item(sb, width, "결제금액", vo.paymentAmount);
        if (notEmpty(vo.exchangeRateInfo) || notEmpty(vo.foreignAmount)) {
            rule(sb, width, '-');
            item(sb, width, "환율정보", vo.exchangeRateInfo);
            item(sb, width, "적용일자", vo.exchangeRateDate);
            item(sb, width, "해외결제금액", vo.foreignAmount);
            item(sb, width, "차감 Point", vo.subtractPoint);
        }
        if (notEmpty(vo.pointType)) {
            rule(sb, width, '-');
            item(sb, width, "포인트", join(vo.pointIssuer, vo.pointType));
            item(sb, width, "회원정보", vo.pointMemberInfo);
            // The used-points line appears only for point types that end in "USE".
            if (vo.pointType.endsWith("USE")) item(sb, width, "사용포인트", vo.pointUseAmount);
            item(sb, width, "적립포인트", vo.pointSaveAmount);
            item(sb, width, "잔여포인트", vo.pointBalance);
        }
        if (notEmpty(vo.dccFlag) || notEmpty(vo.printMsg1) || notEmpty(vo.printMsg2) || notEmpty(vo.printMsg3)) {
            rule(sb, width, '-');
            text(sb, width, vo.dccFlag);
            text(sb, width, vo.printMsg1);
            text(sb, width, vo.printMsg2);
            text(sb, width, vo.printMsg3);
        }
        if (notEmpty(vo.couponDiscountValue)) {
            // couponCutting defaults to "1" in KovanReceiptVo, so the coupon gets a centred cut
            // line unless some other value is set.
            if ("1".equals(vo.couponCutting)) center(sb, width, "- - - 절취선 - - -");
            else rule(sb, width, '-');
            center(sb, width, "할인쿠폰");
            // Any discount type other than "AMOUNT", including null, prints a percent sign.
            item(sb, width, "할인", vo.couponDiscountValue + ("AMOUNT".equals(vo.couponDiscountType) ? "원" : "%"));
            // An empty string here makes item skip the line.
            item(sb, width, "기준금액", notEmpty(vo.couponStandardAmount) ? vo.couponStandardAmount + "원 이상" : "");
            item(sb, width, "유효기간", join(vo.couponStartDate, notEmpty(vo.couponEndDate) ? "~ " + vo.couponEndDate : ""));
            item(sb, width, "가맹점ID", vo.shopId);
        }
        rule(sb, width, '=');

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The text is encoded before the raster is written, so the raw image bytes never go
        // through the charset.
        out.writeBytes(sb.toString().getBytes(EUC_KR));
        // signData holds Base64 text of a 1-bit BMP; it is decoded only when this call includes
        // the signature.
        if (withSign && notEmpty(vo.signData)) {
            out.writeBytes("서명\n".getBytes(EUC_KR));
            out.writeBytes(signRaster(KovanEncodingUtils.getBase64DecodeByte(vo.signData)));
            out.write('\n');
        }
        // Trailing feeds: 5 from PrintReceipt, 2 from PrintReceiptByC1it, 0 from
        // PrintReceiptByZoa.
        for (int i = 0; i < feedLines; i++) out.write('\n');
        return out.toByteArray();
    }

    /** 1비트 BMP(서명 이미지)를 ESC/POS 래스터 이미지 명령(GS v 0)으로 변환 */
    private static byte[] signRaster(byte[] bmp) {
        // Reads the BMP header fields: the pixel-data offset at byte 10, the width at 18 and the
        // height at 22, each little-endian.
        int offset = le32(bmp, 10), w = le32(bmp, 18), h = le32(bmp, 22);
        // BMP rows are padded to a multiple of 4 bytes, but the raster needs only ceil(w/8) bytes
        // per row. For w=100: rowBytes = (131/32)*4 = 16 and xBytes = 107/8 = 13, so 3 padding
        // bytes per row are skipped.
        int rowBytes = ((w + 31) / 32) * 4, xBytes = (w + 7) / 8;
        // 팔레트 0번 색이 어두우면 비트 0 이 검은점이므로 반전한다
        boolean zeroIsBlack = (bmp[54] & 0xFF) + (bmp[55] & 0xFF) + (bmp[56] & 0xFF) < 384;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // GS v 0 with mode 0, then the width in bytes and the height in dots, each as a low byte
        // followed by a high byte; for xBytes=13 that is 0x0D, 0x00.
        out.writeBytes(new byte[]{0x1D, 0x76, 0x30, 0x00, (byte) xBytes, (byte) (xBytes >> 8), (byte) h, (byte) (h >> 8)});
        // BMP rows with a positive height are stored bottom-up, so the loop starts at the last
        // stored row and prints the top of the image first.
        for (int y = h - 1; y >= 0; y--) {
            for (int x = 0; x < xBytes; x++) {
                int b = bmp[offset + y * rowBytes + x] & 0xFF;
                // ~b is an int, and write keeps only its low 8 bits, so the result is the inverted
                // byte.
                out.write(zeroIsBlack ? ~b : b);
            }
        }
        return out.toByteArray();
    }

    private static int le32(byte[] b, int i) {
        // Each byte is masked before shifting so that sign extension of negative bytes does not
        // corrupt the higher bits.
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8 | (b[i + 2] & 0xFF) << 16 | (b[i + 3] & 0xFF) << 24;
    }

    private static String menuText(Object item) {
        // Elements that are not objects print in their string form.
        if (!(item instanceof JSONObject)) return String.valueOf(item);
        JSONObject obj = (JSONObject) item;
        StringBuilder sb = new StringBuilder();
        // Prints only the values, not the keys, joined by single spaces, in the order
        // JSONObject.keys() returns them.
        for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(obj.optString(keys.next()));
        }
        return sb.toString();
    }

    private static boolean notEmpty(String s) {
        // A string of only whitespace counts as empty.
        return s != null && s.trim().length() > 0;
    }

    private static String join(String a, String b) {
        // Trims both parts and joins them with one space, dropping empty ones: join(" A ", null)
        // gives "A", and join(null, null) gives "".
        return ((notEmpty(a) ? a.trim() : "") + " " + (notEmpty(b) ? b.trim() : "")).trim();
    }

    private static int cols(String s) {
        // The column count is the EUC-KR byte count: 1 for ASCII and 2 for a Hangul syllable.
        return s.getBytes(EUC_KR).length;
    }

    private static void rule(StringBuilder sb, int width, char c) {
        sb.append(String.valueOf(c).repeat(width)).append('\n');
    }

    private static void center(StringBuilder sb, int width, String s) {
        s = s.trim();
        // Left padding is (width - cols)/2, rounded down and clamped at 0 for text wider than the
        // line. With width 42, a 17-column string gets 12 spaces.
        sb.append(" ".repeat(Math.max(0, (width - cols(s)) / 2))).append(s).append('\n');
    }

    /** "항목명      값" 한 줄 (값은 오른쪽 정렬). 값이 없으면 줄을 만들지 않는다 */
    private static void item(StringBuilder sb, int width, String label, String value) {
        if (!notEmpty(value)) return;
        value = value.trim();
        // Width 42, label "TID" (3 columns) and a 10-column value give a gap of 29 spaces.
        int gap = width - cols(label) - cols(value);
        // At least one space must separate label and value. Otherwise the label takes a line of
        // its own and the value is wrapped below it.
        if (gap >= 1) {
            sb.append(label).append(" ".repeat(gap)).append(value).append('\n');
        } else {
            sb.append(label).append('\n');
            text(sb, width, value);
        }
    }

    /** 긴 문자열은 한글이 잘리지 않도록 칸 수 기준으로 줄바꿈 */
    private static void text(StringBuilder sb, int width, String s) {
        if (!notEmpty(s)) return;
        int used = 0;
        for (char ch : s.trim().toCharArray()) {
            int w = cols(String.valueOf(ch));
            // Breaks before a character that would overflow, so a two-column character is never
            // split. At width 42 with 41 columns used, a Hangul character starts a new line.
            if (used + w > width) {
                sb.append('\n');
                used = 0;
            }
            sb.append(ch);
            used += w;
        }
        // The text always ends with a newline, even when it fits on one line.
        sb.append('\n');
    }
}
