/*
 * Interprets each frame from the receive loop. RecvDataHelper turns the first byte into a code
 * from 1 to 8, and recvDataCheck uses it to update resultState, the next read timeout and the
 * stored response, notify the owning thread of progress, and return whether to keep reading.
 * CommunicationThread calls getTime, sendACK and getResultState right after each check, so these
 * values describe only the latest frame.
 */
package com.zallezo.catTCPLinker.Thread;

import com.zallezo.catTCPLinker.LogManager.LogMsg;

import java.io.File;

public class CommunicationThreadHelper {
    private final CommunicationThread communicationThread;
    private final LogMsg log;
    private int resultState;
    private int time;
    private byte[] responseData;
    private int recvResult;

    public CommunicationThreadHelper(CommunicationThread communicationThread, File logDir) {
        this.communicationThread = communicationThread;
        this.log = new LogMsg(logDir);
    }

    /**
     * Codes 1 to 3 keep the loop going; codes 4 to 7 end it with resultState 0, 4, 6 or 7, which
     * match the texts in TextUtil.getResult. Any other code ends it with 3, and this includes the
     * {0} that recv returns on failure.
     */
    public boolean recvDataCheck(byte[] bytes, String trCode) {
        recvResult = RecvDataHelper.RECV_DATA_HELPER.Data(bytes); // 수신한 데이터 타입 판별

        switch (recvResult) {
            case 1:
                communicationThread.progressCatConnected(tranMsg(trCode)); // 단말기 연결
                resultState = 3;
                // A timeout of 0 lets the next read wait indefinitely while the user handles the
                // device.
                time = 0;
                log.LogMsgString("RECV ENQ");
                return true;

            case 2:
                communicationThread.progressServerConnected(); // 전문 송수신
                resultState = 3;
                log.LogMsgString("RECV SYN");
                time = 30000; // 응답 대기 시간 30초
                return true;

            case 3:
                resultState = 3;
                // Only the latest data frame is kept; a later data frame overwrites it.
                responseData = bytes; // 응답 전문 저장
                log.LogMsgRecvByte("RECV RecvData", bytes);
                return true;

            case 4:
                resultState = 0; // 정상 처리
                log.LogMsgString("RECV EOT");
                return false;

            case 5:
                resultState = 4; // 단말기 취소
                log.LogMsgString("RECV CR");
                return false;

            case 6:
                resultState = 6; // IC 카드 처리 이슈
                log.LogMsgString("RECV BEL");
                return false;

            case 7:
                resultState = 7; // NAK 수신 (망 취소)
                log.LogMsgString("RECV NAK");
                return false;

            default:
                resultState = 3; // 알 수 없는 상태
                return false;
        }
    }

    public int getTime() {
        return time;
    }

    /**
     * An ACK is requested only right after a data frame.
     */
    public boolean sendACK() {
        return recvResult == 3;
    }

    public int getResultState() {
        return resultState;
    }

    public byte[] getResponseData() {
        return responseData;
    }

    private String tranMsg(String trCode) {
        // A null trCode throws NullPointerException in this switch; any code not listed gets the
        // QR or barcode prompt.
        switch (trCode) {
            case "41", "42":
                return "카드를 읽히거나 번호를 입력하세요.";
            case "X0", "X1":
                return "카드를 삽입해 주세요.";
            case "40":
                return "수표 번호를 입력하세요.";
            case "GD":
                return "단말기 정보 가져오는중..";
            default:
                return "QR이나 바코드를 읽히세요.";
        }
    }
}
