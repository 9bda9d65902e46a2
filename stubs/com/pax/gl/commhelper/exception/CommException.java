// Stand-in for the PAX GL comm helper (vendor library, not available): only what the ECR and PAX reader channels
// call; TCP runs on plain java.net sockets, Bluetooth LE on Android's BluetoothGatt, USB host on com.pax.usbhost.
package com.pax.gl.commhelper.exception;

/**
 * Codes: 1 connect failed, 2 send failed, 3 receive failed or not connected, 5 receive cancelled.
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
