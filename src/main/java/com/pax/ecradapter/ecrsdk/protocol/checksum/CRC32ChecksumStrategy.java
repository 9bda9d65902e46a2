/*
 * Computes and verifies four-byte CRC32 checksums over byte arrays.
 */
package com.pax.ecradapter.ecrsdk.protocol.checksum;

import com.pax.ecradapter.ecrcore.utils.ECRUtils;

import java.util.Arrays;

public class CRC32ChecksumStrategy extends ChecksumStrategy {
    /**
     * CRC校验码长度
     */
    public final static int LENGTH = 4;

    @Override
    public byte[] getChecksum(byte[] b) {
        byte[] result = new byte[LENGTH];
        if (b != null) {
            // Takes bytes 4 to 7 of the array that ECRUtils.long2Bytes returns for the CRC value;
            // a null input leaves all four result bytes zero.
            long lrc = ECRUtils.getCRC32((byte[]) b);
            // long转换为byte
            byte[] longBytes = ECRUtils.long2Bytes(lrc);
            // 截取后四个
            System.arraycopy(longBytes, 4, result, 0, 4);
        }
        return result;
    }

    @Override
    public boolean check(String data, String checksum) {
        return false;
    }

    @Override
    public boolean check(byte[] data, byte[] checksum) {
        if (checksum == null || data == null) {
            return false;
        }
        // Recomputes the checksum over data and compares byte by byte, so checksum must be exactly
        // LENGTH bytes in the same order; a null argument gives false.
        byte[] b = getChecksum(data);
        return Arrays.equals(checksum, b);
    }

    @Override
    public String getChecksum(String data) {
        return null;
    }

    @Override
    public int getChecksumLength() {
        return LENGTH;
    }
}
