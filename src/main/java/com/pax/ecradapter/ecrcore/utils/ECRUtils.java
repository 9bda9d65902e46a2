/*
 * Static byte helpers for messages: hex text, CRC32, 8-byte big-endian longs, array joining and a
 * null-aware comparison.
 */
package com.pax.ecradapter.ecrcore.utils;

import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * 字节处理工具
 */
public class ECRUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * byte[] 转为十六进制字符串，String 原样返回；空数据、其他类型返回 null
     */
    public static String ObjectToBcdStr(Object obj) {
        if (obj instanceof byte[]) {
            byte[] b = (byte[]) obj;
            // An empty array gives null, not an empty string.
            return b.length == 0 ? null : byte2Hex(b);
        }
        if (obj instanceof String) {
            return (String) obj;
        }
        return null;
    }

    /**
     * 小写十六进制字符串
     */
    public static String byte2Hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0x0F undoes sign extension: byte 0xAB is -85, -85 >> 4 is -6, and -6 &
            // 0x0F is 10, which gives 'a', then 'b'.
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    public static long getCRC32(byte[] bytes) {
        CRC32 crc32 = new CRC32();
        // The value lies between 0 and 2^32 - 1, so it fits the low four bytes of long2Bytes.
        crc32.update(bytes);
        return crc32.getValue();
    }

    /**
     * long 转 8 字节（高位在前）
     */
    public static byte[] long2Bytes(long value) {
        byte[] result = new byte[8];
        for (int i = 7; i >= 0; i--) {
            // Fills from the last byte: 0x0102 gives result[7] = 0x02, result[6] = 0x01 and zeros
            // before them.
            result[i] = (byte) value;
            value >>= 8;
        }
        return result;
    }

    /**
     * 拼接两个数组；第一个为 null 时返回 null
     */
    public static byte[] byteMerger(byte[] first, byte[] second) {
        if (first == null) return null;
        // A null second returns first itself, not a copy.
        if (second == null) return first;
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public static boolean checkEqual(byte[] a, byte[] b) {
        // Unlike Arrays.equals, two nulls count as unequal.
        return a != null && b != null && Arrays.equals(a, b);
    }
}
