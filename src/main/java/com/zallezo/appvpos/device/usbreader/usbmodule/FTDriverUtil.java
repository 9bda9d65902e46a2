package com.zallezo.appvpos.device.usbreader.usbmodule;

import java.util.Arrays;

/**
 * Byte helpers for the reader frames (STX, length, data, ETX, LRC) and the VAN messages.
 */
public class FTDriverUtil {
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;

    /** Upper-case hex text of the bytes, for logs. */
    public static String byteArrayToHexString(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking stops sign extension. Without it, 0xA3 would print as FFFFFFA3 instead of
            // A3.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** Zero-fills the buffer so card data does not stay in memory; null is ignored. */
    public static void Dmemset(byte[] buffer) {
        if (buffer == null) return;
        Arrays.fill(buffer, (byte) 0);
    }

    /**
     * Length of the first frame: up to and including the first ETX. A length byte equal to ETX
     * gives 3, which the readers take as a cue to search again from offset 3.
     */
    public static int parsePacketCheckLen(byte[] raw) {
        return parsePacketCheckLenContinue(raw, 0);
    }

    /** Same as parsePacketCheckLen, searching for ETX from offset; the length counts from 0. */
    public static int parsePacketCheckLenContinue(byte[] raw, int offset) {
        // The return value is an index counted from 0, not a length from offset. For example, ETX
        // at index 7 gives 8.
        for (int i = offset; i < raw.length; i++) {
            if (raw[i] == ETX) return i + 1;
        }
        // No ETX: the whole buffer is the frame.
        return raw.length;
    }

    /** Copies the first dst.length bytes of src into dst. */
    public static void parsePacket(byte[] src, byte[] dst) {
        parsePacketLen(src, dst, dst.length);
    }

    /** Copies the first len bytes of src into dst. */
    public static void parsePacketLen(byte[] src, byte[] dst, int len) {
        // Copies min(len, src.length) bytes, so a short src does not throw. The rest of dst is
        // left as it was.
        System.arraycopy(src, 0, dst, 0, Math.min(len, src.length));
    }

    /** The bytes between the first STX and the ETX after it (both left out). */
    public static byte[] CutPacketStxtoETX(byte[] packet) {
        // With no STX the copy starts at 0. With no ETX after it, the copy runs to the end.
        int start = 0;
        for (int i = 0; i < packet.length; i++) {
            if (packet[i] == STX) {
                start = i + 1;
                break;
            }
        }
        int end = packet.length;
        for (int i = start; i < packet.length; i++) {
            if (packet[i] == ETX) {
                end = i;
                break;
            }
        }
        return Arrays.copyOfRange(packet, start, end);
    }

    /** Message text of a reader response code, for logs and error texts. */
    public static String getError(String code) {
        // Null and unknown codes give the same text.
        if (code == null) return "기타 오류";
        switch (code) {
            case "00": return "정상";
            case "06": return "IC 카드 인식불가";
            case "07": return "IC 카드 오류, IC 카드를 제거 후 리더기에 읽혀 주세요.";
            case "08": return "IC 카드 삽입 되어 있음";
            case "09": return "상황에 맞지 않는 요청";
            case "10": return "리더기 공개키 오류";
            case "12": return "IC 우선 거래, IC카드를 삽입 해 주세요.";
            case "14": return "IC카드 강제로 분리 됨";
            case "60": return "이 카드 사용하실수 없으십니다";
            case "61": return "IC카드 사용해주시기 바랍니다";
            case "62": return "MSR 카드 읽기 에러입니다";
            case "63": return "시간 초과 되었습니다";
            case "64": return "카드를 인식치 못하였습니다";
            case "66": return "PUBLIC 키 읽기 에러입니다";
            case "67": return "KEY-EXCHANGE 했는데 다시 연결처리하십시오";
            case "69": return "검증에 실패 하였습니다";
            default: return "기타 오류";
        }
    }
}
