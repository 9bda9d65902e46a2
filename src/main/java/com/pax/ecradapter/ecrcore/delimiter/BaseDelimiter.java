/*
 * Supplies the byte sequence that ends a frame; subclasses choose the bytes.
 */
package com.pax.ecradapter.ecrcore.delimiter;

/**
 * 帧分隔符
 */
public abstract class BaseDelimiter {
    public abstract byte[] getDelimiterBytes();
}
