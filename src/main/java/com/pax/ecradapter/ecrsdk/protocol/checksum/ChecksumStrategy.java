package com.pax.ecradapter.ecrsdk.protocol.checksum;

/**
 * 校验策略
 */
public abstract class ChecksumStrategy implements IChecksumStrategy {
}
