/*
 * Ends frames with CR LF; each call returns a new array.
 */
package com.pax.ecradapter.ecrcore.delimiter;

/**
 * 换行分隔符 CR LF
 */
public class LineDelimiter extends BaseDelimiter {

    public LineDelimiter() {
    }

    @Override
    public byte[] getDelimiterBytes() {
        return new byte[]{0x0D, 0x0A};
    }
}
