/*
 * Computes and verifies SHA-256 checksums of strings, represented as hex text produced by
 * ECRUtils.byte2Hex.
 */
package com.pax.ecradapter.ecrsdk.protocol.checksum;

import com.pax.ecradapter.ecrcore.utils.ECRUtils;
import com.pax.ecradapter.ecrcore.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA256ChecksumStrategy extends ChecksumStrategy {

    @Override
    public byte[] getChecksum(byte[] payload) {
        return new byte[0];
    }

    @Override
    public String getChecksum(String payload) {
        if (payload != null) {
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("SHA-256");
                // Hashes the UTF-8 bytes, so the result does not depend on the platform charset.
                digest.update(payload.getBytes("UTF-8"));

                byte[] hash = digest.digest();
                String checksum = ECRUtils.byte2Hex(hash);

                return checksum;
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                LogUtil.e(e);
            }
        }
        // A null payload, or a missing algorithm or encoding (logged), yields an empty string
        // instead of an exception.
        return "";
    }

    @Override
    public int getChecksumLength() {
        return 0;
    }

    @Override
    public boolean check(String data, String checksum) {
        if (checksum == null || data == null) {
            return false;
        }
        String b = getChecksum(data);
        // Exact, case-sensitive comparison, so the expected checksum must match byte2Hex's output
        // format.
        return checksum.equals(b);
    }

    @Override
    public boolean check(byte[] data, byte[] checksum) {
        return false;
    }
}
