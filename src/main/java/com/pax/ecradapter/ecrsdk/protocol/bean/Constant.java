/*
 * Holds the shared constants of the ECR protocol: framing and control byte sequences, command ids,
 * timeouts and buffer sizes.
 */
package com.pax.ecradapter.ecrsdk.protocol.bean;

public class Constant {
    public static final int SEMI_LINK_MAX_TIMEOUT = 500;

    public static final String RESPONSE_SUFFIX = "_response";

    public static final String ACK_RESPONSE_TIMEOUT = "ACK_RESPONSE_TIMEOUT";

    public static final int MINIMUM_WRITE_TIMEOUT = 11;
    /**
     * 1024 * 80 = 81920 bytes.
     */
    public static final int MINIMUM_BUFF = 1024 * 80;
    /**
     * 1024 * 1024 * 5 = 5242880 bytes.
     */
    public static final int MAXIMUM_BUFFER_SIZE = 1024 * 1024 * 5;
    public static final byte[] STX = new byte[]{2};
    public static final byte[] ETX = new byte[]{3};
    public static final byte[] VER = new byte[]{1};

    public static final byte[] PURE_ACK = new byte[]{6};//0x06
    /**
     * PURE_ACK followed by the six DELIMITER bytes; PING, PONG and FILE_DATA_NOT_READY follow the
     * same pattern, each with its own leading byte.
     */
    public static final byte[] ACK = new byte[]{6, 0x0d, 0x0d, 0x0a, 0x0d, 0x0a, 0x0a};
    public static final byte[] NAK = new byte[]{0x15};
    public static final int ACK_RATE = 5000;
    public static final String ADJUST_CMD_ID = "adjust";
    public static final String HEART_REQ_CMD_ID = "heart_req";
    public static final String HEART_RES_CMD_ID = "heart_res";
    public static final String ACK_CMD_ID = "ack";
    public static final String NAK_CMD_ID = "nak";
    public static final byte CRC[] = new byte[]{8};
    public static final String BEAT_STR = "active";
    /**
     * Bytes of BEAT_STR in the platform default charset.
     */
    public static final byte[] BEAT = BEAT_STR.getBytes();

    public static final int FILE_BUFFER_SIZE = 1024;
    /**
     * 心跳间隔(单位:毫秒)
     */
    public static final int HEART_BEAT_RATE = 6 * 60 * 1000;
    public static final byte[] PURE_PING = new byte[]{0x05};
    public static final byte[] PING = new byte[]{0x05, 0x0d, 0x0d, 0x0a, 0x0d, 0x0a, 0x0a};
    public static final byte[] PURE_PONG = new byte[]{0x07};
    public static final byte[] PONG = new byte[]{0x07, 0x0d, 0x0d, 0x0a, 0x0d, 0x0a, 0x0a};
    /**
     * Six-byte terminator that comes after the leading control byte in ACK, PING, PONG and the two
     * file-status sequences.
     */
    public static final byte[] DELIMITER = new byte[]{0x0d, 0x0d, 0x0a, 0x0d, 0x0a, 0x0a};


    /**
     * 20 * 1000 = 20000 ms, i.e. 20 seconds.
     */
    public static final int DEFAULT_TIMEOUT = 20 * 1000;
    public static final String SALE_CMD_ID = "sale";
    public static final String PRE_AUTH_CMD_ID = "preAuth";
    public static final String REFUND_CMD_ID = "refund";
    public static final String AUTO_TEST_CMD_ID = "auto_test";
    public static final String SETTLE_CMD_ID = "settle";
    public static final String FILE_CMD_ID = "file";
    public static final String VOID_CMD_ID = "void";
    public static final String OFFLINE_CMD_ID = "offline";
    /**
     * Has exactly the same bytes as ACK.
     */
    public static final byte[] FILE_DATA_READY = new byte[]{0x06, 0x0d, 0x0d, 0x0a, 0x0d, 0x0a, 0x0a};
    public static final byte[] FILE_DATA_NOT_READY = new byte[]{0x15, 0x0d, 0x0d, 0x0a, 0x0d, 0x0a, 0x0a};

    public static final String WRITE_FAILURE = "Write buffer Failure";
}
