// Stand-in for the SemiLink protocol library, ECR ("host") side (vendor library, not available): only what the
// ECR adapter calls. Frames are a 4-byte big-endian length followed by the data, the same as the POS-side stand-in.
package pax.comm.protocol.exception;

/**
 * Codes: -101 send failed, -102 receive failed.
 */
public class EcrProtocolException extends RuntimeException {
    private final int exceptionCode;

    public EcrProtocolException(int exceptionCode) {
        super("protocol error " + exceptionCode);
        this.exceptionCode = exceptionCode;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
