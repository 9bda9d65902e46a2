/*
 * Runs one exchange with the device over TCP on its own thread. sendData must be called before
 * start, and run then connects, sends mBytes and reads frames in a loop. CommunicationThreadHelper
 * classifies each frame, sets the next read timeout and decides whether to ACK or stop. Progress
 * codes 0 (start), 1 (device reached), 2 (exchange running) and 3 (finished), and the final
 * result, are posted to the main looper for the optional listener and dialog. The flags
 * socketState, result, hideCancelButton and progressClose are shared by the worker, the UI thread,
 * the cancel thread and the progress thread.
 */
package com.zallezo.catTCPLinker.Thread;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zallezo.catTCPLinker.Constants;
import com.zallezo.catTCPLinker.DialogManager.ProgressDialogWrapper;
import com.zallezo.catTCPLinker.LogManager.LogMsg;
import com.zallezo.catTCPLinker.listener.TcpResultListener;

import java.io.File;

public class CommunicationThread extends Thread {
    private final Handler handler;
    private final SocketHelper socket;
    private final LogMsg logMsg;
    private final CommunicationThreadHelper helper;
    private final boolean useDialog;
    private ProgressDialogWrapper dialogWrapper;
    private byte[] mBytes;

    private int result;
    private boolean socketState;
    private boolean progressClose;
    private boolean hideCancelButton;
    private String tranCode;

    private TcpResultListener tcpResultListener;

    public CommunicationThread(String address, int port, Context context, boolean useDialog, File logDir) {
        logMsg = new LogMsg(logDir);
        handler = new Handler(Looper.getMainLooper());
        socket = new SocketHelper(address, port);
        helper = new CommunicationThreadHelper(this, logDir);
        this.useDialog = useDialog;
        if(useDialog) {
            this.dialogWrapper = new ProgressDialogWrapper(context);
            // Cancel runs on a new thread because it writes to the socket, and Android rejects
            // network I/O on the main thread.
            dialogWrapper.setCancelClickListener(v -> new Thread(this::cancel).start());
        }
    }

    /**
     * Stores only the payload and transaction code; the data is sent later by run, and tranCode
     * selects the on-screen prompt.
     */
    public void sendData(byte[] bytes, String trCode) {
        mBytes = bytes;
        tranCode = trCode;
    }

    @Override
    public void run() {
        logMsg.startLog();
        result = 0;
        progressClose = false;

        // 1. 결제 시작
        runOnUiThread(() -> { if (tcpResultListener != null) tcpResultListener.OnTcpProgressChanged(0); });

        // 2. 프로그레스 시작
        if (useDialog) {
            startProgressThread();
        }

        // 3. 소켓 연결
        if (socket.connect()) {
            socketState = true;
            logMsg.LogMsgString("[SocketThread] Socket Connect Success");

            // 4. 보내야할 데이터 전송
            if (socket.send(mBytes)) {
                logMsg.LogMsgSendByte("SEND SendData", mBytes);
                // The first read waits at most two seconds for the device to answer.
                int time = 2 * 1000;

                // 5. 데이터 수신 반복 (응답 처리 or 취소 요청 등)
                while (socketState) {
                    // On a timeout or read error recv returns {0}, which the helper treats as
                    // unknown and which ends the loop.
                    byte[] bytes = socket.recv(time);
                    socketState = helper.recvDataCheck(bytes, tranCode);
                    // The helper sets 0 after the first control frame, which makes the next read
                    // wait without limit, 30000 after the second, and leaves the value unchanged
                    // otherwise.
                    time = helper.getTime();

                    // 6. ACK 요청 시 응답
                    if (helper.sendACK()) {
                        logMsg.LogMsgString("SEND SendACK");
                        socket.sendAck();
                        // After acknowledging a data frame, output is shut down and the closing
                        // frame gets five seconds.
                        time = 5 * 1000;
                    }
                }
            } else {
                // Result codes 1 and 2 here, and 5 from cancel, match the fixed texts in
                // TextUtil.getResult.
                result = 2; // 전송 실패
            }
        } else {
            result = 1; // 연결 실패
            logMsg.LogMsgString("[SocketThread] Socket Connect Failure");
        }

        // 7. 소켓 종료
        if (socket.socketState()) {
            logMsg.LogMsgString("[SocketThread] socket disconnect");
            socket.socketClose();
        }

        // 8. UI 콜백 처리
        runOnUiThread(() -> {
            if (dialogWrapper != null) {
                progressClose = true;
                dialogWrapper.dismiss();
            }
            if (tcpResultListener != null) {
                // A nonzero result, set by a connect or send failure or by cancel, overrides the
                // helper's state; otherwise the helper's value is used, for example 0 after a
                // normal end.
                int resultState = (result == 0) ? helper.getResultState() : result;
                tcpResultListener.OnTcpResult(resultState, helper.getResponseData());
                tcpResultListener.OnTcpProgressChanged(3); // 결제 끝
            }
            logMsg.LogMsgString("RESULT " + result);
            logMsg.endLog();
            logMsg.copyLog();
        });
    }

    /**
     * Does nothing once progressServerConnected has set hideCancelButton. Otherwise it sends the
     * reset bytes and clears socketState, so the loop stops after the current recv returns.
     */
    public void cancel() {
        if (!hideCancelButton) {
            logMsg.LogMsgString("SEND sendCR");
            socket.send(Constants.protocol.sendData_Reset);
            socketState = false;
            result = 5; // 사용자가 취소함
        }
    }

    /**
     * Ticks about once a second until progressClose is set, showing the dialog if needed and
     * updating the counter; sec reaches 60 only once, so the automatic cancel is started a single
     * time.
     */
    private void startProgressThread() {
        new Thread(() -> {
            int sec = 0;
            try {
                while (!progressClose) {
                    int finalSec = sec;
                    // 1초마다 UI 갱신
                    runOnUiThread(() -> {
                        if (hideCancelButton) {
                            dialogWrapper.hideCancelButton();
                        }
                        if (!dialogWrapper.isShowing()) {
                            dialogWrapper.show();
                        }
                        dialogWrapper.setProgress(finalSec);
                    });

                    Thread.sleep(999);
                    sec++;

                    // 60초 지나면 자동 취소 처리
                    if (sec == 60) {
                        new Thread(this::cancel).start();
                    }
                }
                dialogWrapper.dismiss();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }).start();
    }

    /**
     * Called by the helper from the worker thread, so the work is posted to the main looper.
     */
    public void progressCatConnected(String msg) {
        runOnUiThread(() -> {
            if (useDialog) dialogWrapper.setText(msg); // 단말기 안내 메시지
            if (tcpResultListener != null) {tcpResultListener.OnTcpProgressChanged(1);} // 단말기 연결
        });
    }

    public void progressServerConnected() {
        runOnUiThread(() -> {
            // Set on the UI thread; from then on cancel is ignored, and the next progress tick
            // hides the button.
            hideCancelButton = true;
            if(useDialog) dialogWrapper.setText("결제 진행중..."); // 결제 진행 중
            if (tcpResultListener != null) {tcpResultListener.OnTcpProgressChanged(2);} // 전문 송수신
        });
    }

    public void setTcpResultListener(TcpResultListener tcpResultListener) {
        this.tcpResultListener = tcpResultListener;
    }

    private void runOnUiThread(Runnable action) {
        handler.post(action);
    }
}
