// Stand-in for the SemiLink protocol library, POS ("slave") side (vendor library, not available): only what the
// ECR adapter calls. Frames are a 4-byte big-endian length followed by the data, the same as the ECR-side stand-in.
package com.pax.slave.unitedprotocollibrary.exception;

/**
 * Codes: -101 send failed, -102 receive failed, -103 bad frame.
 */
public class ProtocolException extends RuntimeException {
    private final int exceptionCode;

    public ProtocolException(int exceptionCode) {
        super("protocol error " + exceptionCode);
        this.exceptionCode = exceptionCode;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
