/*
 * Builds receipt values with the builder and renders them to EUC-KR printer bytes through the
 * print utilities. The checks cover three things: the printed text holds the fields that were set,
 * every line fits the width, and a signature raster appears where expected. The first print
 * argument is the line width in bytes, which the first test checks against every printed line.
 */
package com.zallezo.appvpos.printerformat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.Charset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KovanReceiptTest {

    private static final Charset EUC_KR = Charset.forName("euc-kr");

    /**
     * Fields shared by every receipt here. sign is put in front of the amount, tax and total so
     * that a cancellation can print negative values.
     */
    private static KovanReceiptBuilder sale(KovanPrintDefine.AUTH_TYPE type, String sign) {
        return new KovanReceiptBuilder().setAuthType(type).setWccType(KovanPrintDefine.WCC_TYPE.IC)
                .setBizName("한빛상회").setTid("***4567890").setCardNo("940912******1234").setInstall("일시불")
                .setAuthNo("30012345").setAmount(sign + "10,000원").setTax(sign + "1,000원").setTotalAmount(sign + "11,000원")
                .setOrgDt("24.01.15");
    }

    @Test
    public void approvedAndCancelledCreditReceiptsHoldWhatWasSet() {
        KovanReceiptBuilder builder = sale(KovanPrintDefine.AUTH_TYPE.AUTH_CREDIT, "");
        // The same builder is reused; only the user type changes between the customer copy and the
        // store copy.
        String customer = new String(KovanPrintUtils.PrintReceipt(42, builder.setUserType(KovanPrintDefine.USER_TYPE.CUSTOMER).build()), EUC_KR);
        String store = new String(KovanPrintUtils.PrintReceipt(42, builder.setUserType(KovanPrintDefine.USER_TYPE.STORE).build()), EUC_KR);
        assertTrue(customer.contains("신용승인 (고객용)"));
        assertTrue(store.contains("신용승인 (가맹점용)"));
        assertTrue(customer.contains("940912******1234"));
        assertTrue(customer.contains("30012345"));
        assertTrue(customer.contains("11,000원"));
        // Width is counted in EUC-KR bytes, where each Hangul character takes two bytes.
        for (String line : customer.split("\n")) assertTrue(line, line.getBytes(EUC_KR).length <= 42);
        // The total is right-aligned. The label "합계" takes 4 bytes and "11,000원" takes 8 (six
        // ASCII characters plus 2), so 42 - 4 - 8 = 30 spaces fill the gap.
        assertTrue(customer.contains("합계" + " ".repeat(42 - 4 - 8) + "11,000원\n"));

        // The cancellation goes through the other print entry, at width 48, with negative amounts.
        String cancel = new String(KovanPrintUtils.PrintReceiptByC1it(48, sale(KovanPrintDefine.AUTH_TYPE.CANCEL_CREDIT, "-").build()), EUC_KR);
        assertTrue(cancel.contains("신용취소"));
        assertTrue(cancel.contains("-10,000원"));
        assertTrue(cancel.contains("-11,000원"));
        assertTrue(cancel.contains("30012345"));
        assertTrue(cancel.contains("940912******1234"));
        assertTrue(cancel.contains("24.01.15"));
    }

    @Test
    public void signatureIsRasterisedExceptForZoa() {
        // 16x2 1-bit BMP, palette 0 = black: row bytes (bottom-up) 0xFF 0xFF / 0x00 0x0F
        byte[] bmp = new byte[62 + 8];
        // Header fields: "BM", pixel data offset 62, info header size 40, width 16, height 2, 1
        // plane, 1 bit per pixel.
        bmp[0] = 'B'; bmp[1] = 'M'; bmp[10] = 62; bmp[14] = 40; bmp[18] = 16; bmp[22] = 2; bmp[26] = 1; bmp[28] = 1;
        // Palette entry 1 at offset 58 is white; entry 0 at offset 54 stays zero, which is black.
        bmp[58] = (byte) 0xFF; bmp[59] = (byte) 0xFF; bmp[60] = (byte) 0xFF;
        // Rows are padded to 4 bytes and stored bottom-up. The bottom row at 62 is all white, and
        // the top row at 66 is 0x00 0x0F: 12 black pixels, then 4 white.
        bmp[62] = (byte) 0xFF; bmp[63] = (byte) 0xFF; bmp[66] = 0x00; bmp[67] = 0x0F;
        KovanReceiptVo vo = sale(KovanPrintDefine.AUTH_TYPE.AUTH_CREDIT, "").setSignData(Base64.encodeToString(bmp, Base64.NO_WRAP)).build();

        byte[] printed = KovanPrintUtils.PrintReceipt(42, vo);
        // GS v 0 raster with mode 0, 2 bytes wide and 2 rows high. Rows go top-down with 1 meaning
        // black, so the top row becomes 0xFF 0xF0 and the white bottom row becomes 0x00 0x00.
        byte[] raster = {0x1D, 0x76, 0x30, 0, 2, 0, 2, 0, (byte) 0xFF, (byte) 0xF0, 0, 0};
        String text = new String(printed, EUC_KR);
        int at = text.indexOf("서명\n");
        assertTrue(at > 0);
        // Re-encoding the text up to and including "서명\n" (two Hangul characters and a newline)
        // gives the byte offset where the raster should start.
        int start = new String(printed, EUC_KR).substring(0, at + 3).getBytes(EUC_KR).length;
        byte[] got = new byte[raster.length];
        System.arraycopy(printed, start, got, 0, raster.length);
        assertArrayEquals(raster, got);
        // The Zoa layout prints no signature section at all.
        assertFalse(new String(KovanPrintUtils.PrintReceiptByZoa(42, vo), EUC_KR).contains("서명"));
    }
}
