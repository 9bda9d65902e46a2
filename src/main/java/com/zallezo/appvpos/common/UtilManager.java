package com.zallezo.appvpos.common;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

public class UtilManager {

    /** "10000" becomes "10,000"; text that is not a whole number comes back unchanged. */
    public static String ConvertCurrencyFormat(String amount) {
        if (amount == null) return "";
        try {
            // Leading and trailing spaces are trimmed. "-1000" gives "-1,000". Decimals, other
            // text and values outside the long range come back unchanged.
            return new DecimalFormat("#,###").format(Long.parseLong(amount.trim()));
        } catch (NumberFormatException e) {
            return amount;
        }
    }

    /** Point amounts on the receipt, grouped the same way as money amounts. */
    public static String formatWithComma(String value) {
        return ConvertCurrencyFormat(value);
    }

    /** Masks point member info for the receipt: only the first 3 and last 4 characters show. */
    public static String maskText(String text) {
        // Seven characters or fewer are masked completely, and null gives "". Example:
        // "01012345678" gives "010****5678".
        if (text == null || text.length() <= 7) return text == null ? "" : text.replaceAll(".", "*");
        StringBuilder sb = new StringBuilder(text.substring(0, 3));
        for (int i = 3; i < text.length() - 4; i++) sb.append('*');
        return sb.append(text.substring(text.length() - 4)).toString();
    }

    /** Joins the arrays in order; a null array (a copy that was not selected) adds nothing. */
    public static byte[] MergeArrays(byte[] first, byte[] second, byte[] third) {
        int length = 0;
        for (byte[] array : new byte[][]{first, second, third}) {
            if (array != null) length += array.length;
        }
        byte[] merged = new byte[length];
        int pos = 0;
        for (byte[] array : new byte[][]{first, second, third}) {
            if (array == null) continue;
            System.arraycopy(array, 0, merged, pos, array.length);
            pos += array.length;
        }
        return merged;
    }

    /** The saved signature image (BMP) at Constants.SignImagePath. */
    public static byte[] GetSignImageByteArray() throws IOException {
        return Files.readAllBytes(new File(Constants.SignImagePath).toPath());
    }

    /**
     * The 1-bit signature BMP as the TELRENO reader prints it: rows top to bottom, 8 pixels a
     * byte with the left pixel in the high bit, a set bit for each dark (palette 0) pixel.
     */
    public static byte[] GetSignImageDataByZoa(byte[] bmp) {
        // BMP header fields, little-endian: pixel data offset at 10, width at 18, height at 22.
        int offset = readInt(bmp, 10);
        int width = readInt(bmp, 18);
        int height = readInt(bmp, 22);
        // BMP rows are padded to 4 bytes, but output rows are not. Width 128 gives 16 and 16;
        // width 100 gives 16 in the file and 13 in the output.
        int rowSize = ((width + 31) / 32) * 4;
        int lineBytes = (width + 7) / 8;
        byte[] data = new byte[lineBytes * height];
        for (int row = 0; row < height; row++) {
            // BMP stores the bottom row first.
            int src = offset + (height - 1 - row) * rowSize;
            for (int i = 0; i < lineBytes; i++) {
                data[row * lineBytes + i] = (byte) ~bmp[src + i];
            }
        }
        return data;
    }

    private static int readInt(byte[] bytes, int pos) {
        // Little-endian 32-bit read, the order BMP header fields use.
        return (bytes[pos] & 0xFF) | (bytes[pos + 1] & 0xFF) << 8 | (bytes[pos + 2] & 0xFF) << 16 | (bytes[pos + 3] & 0xFF) << 24;
    }

    // 서명 Bitmap을 128x64 1비트 BMP로 변환하여 Constants.SignImagePath에 저장함 (SignDialog와 같은 형식)
    public static void saveBitmapFile(Context context, Bitmap src_bmp) {
        // Any size is scaled to exactly 128x64, which the fixed header and the loop below rely on.
        // The mutable ARGB_8888 copy gives getPixels 32-bit colours.
        Bitmap mb = Bitmap.createScaledBitmap(src_bmp, 128, 64, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] idata = new int[mb.getHeight() * mb.getWidth()];
        mb.getPixels(idata, 0, mb.getWidth(), 0, 0, mb.getWidth(), mb.getHeight());
        // 62-byte header for a 128x64, 1 bit per pixel BMP with a black/white palette.
        byte[] bmpHeader = {
            0x42, 0x4D, (byte) 0x3E, 0x04, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x3E, 0x00, 0x00, 0x00, 0x28,
            0x00, 0x00, 0x00, (byte) 0x80, 0x00, 0x00, 0x00, 0x40,
            0x00, 0x00, 0x00, 0x01, 0x00, 0x01, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x04, 0x00, 0x00, (byte) 0xC4,
            (byte) 0x0E, 0x00, 0x00, (byte) 0xC4, (byte) 0x0E, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00};

        // 픽셀 값의 하위 바이트가 0이면 0, 아니면 1로 치환하여 8픽셀을 1바이트로 묶음
        // 왼쪽 픽셀이 상위 비트, BMP는 아래 줄부터 저장되므로 행 순서를 뒤집음
        byte[] bdata = new byte[64 * 16];
        for (int cnt = 0; cnt < (128 * 64) / 8; cnt++) {
            // cnt 0, the top-left 8 pixels, goes to index 1008, the start of the last stored row.
            // cnt 1023 goes to index 15.
            int rd = (cnt % 16) + ((63 - (cnt / 16)) * 16);
            int dr = cnt * 8;
            int temp = 0;
            for (int bit = 0; bit < 8; bit++) {
                // The low byte is the blue channel, so pure red counts as 0 just like black.
                if ((idata[dr + 7 - bit] & 0x000000FF) != 0) {
                    temp |= (1 << bit);
                }
            }
            bdata[rd] = (byte) temp;
        }

        //이전에 서명이미지가 있으면 삭제.
        try {
            // The old file is removed first, so no earlier signature stays in place when the file
            // below cannot be opened.
            File file = new File(Constants.SignImagePath);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
        }

        try {
            String path = Constants.SignImagePath;
            AppLogManager.LogWrite(context, "UtilManager", path);
            LogcatManager.ShowLogcat(Log.DEBUG, path);

            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path));
            // 62 header bytes, then 1024 pixel bytes: 16 bytes a row times 64 rows.
            bos.write(bmpHeader, 0, 62);
            bos.write(bdata, 0, 64 * 16);
            bos.close();
        } catch (IOException e) {
            AppLogManager.LogWrite(context, "UtilManager", "[UtilManager] SignImage save IOException [" + e.getMessage() + "]");
            LogcatManager.ShowLogcat(Log.DEBUG, "[UtilManager] SignImage save IOException [" + e.getMessage() + "]");
        }
    }

    /** Whether the Bluetooth reader service (service.BluetoothService) is running. */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // MAX_VALUE puts no limit on how many services are listed.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.zallezo.appvpos.service.BluetoothService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** Saved integrity check results, newest first: {date yyyyMMdd, time HHmmss, type, result}. */
    public static JSONArray GetIntegrityList(Context context) {
        try {
            // A missing list reads as "[]", and unreadable JSON as an empty list.
            return new JSONArray(SharedPrefManager.getInstance(context).GetString("ConfigInfo", "integrity_list", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public static void SaveIntegrityResult(Context context, String type, String result) {
        Date now = new Date();
        // The new result goes first and the saved ones follow, keeping the list newest first.
        JSONArray list = new JSONArray();
        try {
            list.put(new JSONObject()
                    .put("date", new SimpleDateFormat("yyyyMMdd").format(now))
                    .put("time", new SimpleDateFormat("HHmmss").format(now))
                    .put("type", type)
                    .put("result", result));
            JSONArray saved = GetIntegrityList(context);
            for (int i = 0; i < saved.length(); i++) list.put(saved.get(i));
        } catch (JSONException e) {
        }
        // The list grows with every call; this code never removes an entry.
        SharedPrefManager.getInstance(context).SetString("ConfigInfo", "integrity_list", list.toString());
    }

    /** The device's own IPv4 address, or "" when it has none. */
    public static String returnToIp4Adress() {
        try {
            // The first non-loopback IPv4 address of the first interface listed wins. Any error,
            // including no interfaces at all, gives "".
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }
}
