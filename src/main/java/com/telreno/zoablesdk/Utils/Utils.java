package com.telreno.zoablesdk.Utils;

import com.solvero.lib.POSHelper;

/**
 * Frame helpers of the command builder. The byte helpers are the same as the C1IT library's
 * POSHelper and are handed on to it.
 */
public class Utils {
    // 2-byte big-endian value, or -1 when the array is not 2 bytes long
    public static int byte2Int(byte[] arg) { return POSHelper.byte2Int(arg); }

    public static byte[] getBytesBuffer(byte[] source, int position, int size) { return POSHelper.getBytesBuffer(source, position, size); }

    // XOR of every byte after STX
    public static byte makeLRC(byte[] data) { return POSHelper.makeLRC(data); }

    public static byte[] intTo2ByteArray(int value) { return POSHelper.intTo2ByteArray(value); }

    // "16" -> "0016" with (4, "0"); a longer value is returned as it is
    public static String leftPad(String value, int width, String pad) {
        // A null value throws.
        StringBuilder sb = new StringBuilder(value);
        while (sb.length() < width) sb.insert(0, pad);
        return sb.toString();
    }

    // fixed-width numeric field: filled on the left, so the value keeps its meaning
    public static String StringFillValue(String value, int width, String fill) {
        return leftPad(value, width, fill);
    }
}
