// Stand-in for the PAX GL comm helper (vendor library, not available): only what the ECR channels call; TCP runs on
// plain java.net sockets, Bluetooth and USB host report that no device is there.
package com.pax.gl.commhelper.exception;

/**
 * Codes: 1 connect failed, 2 send failed, 3 receive failed or not connected.
 */
public class CommException extends Exception {
    private final int errCode;

    public CommException(int errCode) {
        super("comm error " + errCode);
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }
}
