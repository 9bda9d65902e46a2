/*
 * Contract for checksum strategies: compute, verify and report checksum length, over byte arrays
 * or strings.
 */
package com.pax.ecradapter.ecrsdk.protocol.checksum;

/**
 * 校验策略
 */
public interface IChecksumStrategy {
    byte[] getChecksum(byte[] payload);

    String getChecksum(String payload);

    int getChecksumLength();

    boolean check(String data, String checksum);

    boolean check(byte[] data, byte[] checksum);
}
