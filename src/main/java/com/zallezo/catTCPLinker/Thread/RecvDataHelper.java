/*
 * Maps the first byte of a received frame to a kind code used by CommunicationThreadHelper: 1 to 7
 * for the listed values and 8 for anything else.
 */
package com.zallezo.catTCPLinker.Thread;

public enum RecvDataHelper {
    RECV_DATA_HELPER {
        @Override
        public int Data(byte[] recvData) {
            // An empty array would throw ArrayIndexOutOfBoundsException, but recv always returns
            // at least one byte; literals with a leading zero are octal and equal their decimal
            // values here.
            switch (recvData[0]) {
                case 05: return 1;
                case 22: return 2;
                case 02: return 3;
                case 04: return 4;
                case 13: return 5;
                case 07: return 6;
                case 21: return 7;
            }

            return 8;
        }
    };

    public abstract int Data(byte[] recvData);
}
