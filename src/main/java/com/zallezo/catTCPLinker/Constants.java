package com.zallezo.catTCPLinker;

/**
 * Control codes the POS sends to the CAT terminal. Like the terminal's own control replies
 * (SocketHelper.recv ends a reply of four equal bytes), each is the code repeated four times.
 */
public class Constants {
    public static class protocol {
        // ACK for a received STX frame.
        public static final byte[] sendData_ACK = {0x06, 0x06, 0x06, 0x06};
        // CR cancels the running request (the terminal's own cancel arrives as CR too).
        public static final byte[] sendData_Reset = {0x0D, 0x0D, 0x0D, 0x0D};
    }
}
