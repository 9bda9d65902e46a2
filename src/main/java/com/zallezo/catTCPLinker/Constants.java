package com.zallezo.catTCPLinker;

/**
 * Control bytes of the CAT terminal protocol.
 */
public class Constants {
    public static class protocol {
        // ACK for a received STX frame.
        public static final byte[] sendData_ACK = {0x06};
        // CR cancels the running request (the terminal's own cancel arrives as CR too).
        public static final byte[] sendData_Reset = {0x0D};
    }
}
