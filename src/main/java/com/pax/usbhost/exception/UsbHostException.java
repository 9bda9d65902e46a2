package com.pax.usbhost.exception;

/**
 * usb host异常
 * Codes: 1 connect failed, 2 send failed, 3 receive failed or not connected, 5 receive cancelled.
 */
public class UsbHostException extends Exception {
    private final int errCode;

    /**
     * The message carries the code, e.g. "usb host error 3".
     */
    public UsbHostException(int errCode) {
        super("usb host error " + errCode);
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }
}
