/*
 * Checks several UtilManager helpers: array merging, amount formatting, the stored integrity log,
 * and a signature bitmap saved as a 1-bit BMP and then turned into printer data.
 */
package com.zallezo.appvpos.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UtilManagerTest {

    @Test
    public void mergeArraysSkipsCopiesThatWereNotSelected() {
        // Null arguments are skipped, and all nulls give an empty array rather than null.
        assertArrayEquals(new byte[]{1, 2, 3}, UtilManager.MergeArrays(new byte[]{1}, null, new byte[]{2, 3}));
        assertArrayEquals(new byte[0], UtilManager.MergeArrays(null, null, null));
    }

    @Test
    public void amountsGetThousandSeparators() {
        assertEquals("1,234,000", UtilManager.ConvertCurrencyFormat("1234000"));
        assertEquals("0", UtilManager.ConvertCurrencyFormat("0"));
        assertEquals("-50,000", UtilManager.ConvertCurrencyFormat("-50000"));
    }

    @Test
    public void integrityResultsListNewestFirst() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        UtilManager.SaveIntegrityResult(app, "reader", "fail");
        // Saved second, so it is listed first.
        UtilManager.SaveIntegrityResult(app, "reader", "success");

        JSONArray list = UtilManager.GetIntegrityList(app);
        assertEquals(2, list.length());
        assertEquals("success", list.getJSONObject(0).getString("result"));
        assertEquals("reader", list.getJSONObject(1).getString("type"));
        // The stored date is eight characters long.
        assertEquals(8, list.getJSONObject(0).getString("date").length());
    }

    /**
     * NATIVE graphics mode gives the Bitmap real pixel data, which the saved BMP is built from.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void savedSignatureIsA128x64BmpAndPrintsDarkPixels() throws Exception {
        new File(Constants.SignImagePath).getParentFile().mkdirs();
        Bitmap sign = Bitmap.createBitmap(128, 64, Bitmap.Config.ARGB_8888);
        sign.eraseColor(Color.WHITE);
        sign.setPixel(0, 0, Color.BLACK);

        UtilManager.saveBitmapFile(RuntimeEnvironment.getApplication(), sign);
        byte[] bmp = UtilManager.GetSignImageByteArray();
        // At one bit per pixel, 128 × 64 is 16 bytes a row times 64 rows, or 1024 bytes. The
        // 62-byte header is 14 file bytes, 40 info bytes and an 8-byte two-colour palette.
        assertEquals(62 + 1024, bmp.length);
        assertEquals('B', bmp[0]);
        // BMP rows are bottom-up: the top-left pixel is in the last row, white pixels are 1.
        assertEquals(0x7F, bmp[62 + 63 * 16] & 0xFF);

        byte[] print = UtilManager.GetSignImageDataByZoa(bmp);
        assertEquals(1024, print.length);
        // The print data flips the sense: the single black pixel sets the top bit of the first
        // byte, 0x80, and the all-white last byte is 0.
        assertEquals(0x80, print[0] & 0xFF);
        assertEquals(0, print[1023]);
    }
}
