package com.zallezo.appvpos.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.zallezo.appvpos.device.usbreader.usbmodule.FTDriverUtil;
import com.zallezo.appvpos.listener.ApprovalEventListener;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import org.json.JSONObject;

public class ApprovalManager {
    private Context mContext;
    private JSONObject requestData = null;
    private Handler mMainHandler;
    private ApprovalEventListener eventListener;
    private String approvalAction = "";
    private TCPClient client;
    private Socket socket;
    public InputStream inputStream;
    private BufferedOutputStream networkWriter;
    private ServiceHandler mServiceHandler;

    private int tSendDataLen = 0; //전문전송길이확인용
    private byte[] tSendData;//전문 전송용
    private int countOFMangCancel = 1;//카운트
    private int MAX_COUNT_CANCEL;

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case -2:
                case 1:
                case 2:
                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "CONNECT CLOSE");
                    LogcatManager.ShowLogcat(3, "CONNECT CLOSE");
                    // quit closes the socket and posts message 1 to the main handler.
                    client.quit();
                    client = null;
                    break;
                case 7: {
                    // 소켓 연결이 성공하면 요청 전문을 전송한다.
                    Message msg_process = mMainHandler.obtainMessage();
                    try {
                        // Only tSendDataLen bytes of tSendData are sent; the buffer may be longer.
                        networkWriter.write(tSendData, 0, tSendDataLen);
                        networkWriter.flush();
                        // 디버그 모드에서는 스토어 다운로드가 아닐 때 공백 1024바이트를 뒤에 붙여 전송한다.
                        if (!approvalAction.equals("storedown") && Constants.IsDebug) {
                            // The 1024 bytes of 0x20 go after the request on the same stream.
                            byte[] sendpadding = new byte[1024];
                            Arrays.fill(sendpadding, (byte) 0x20);
                            networkWriter.write(sendpadding, 0, sendpadding.length);
                            networkWriter.flush();
                        }


                        // Message 3 is sent only for "approval", and only after the write and
                        // flush succeeded.
                        if (approvalAction.equals("approval"))
                        {
                            msg_process.what = 3;
                            mMainHandler.sendMessage(msg_process);
                        }

                        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "DATA SEND byte [" + tSendDataLen + "] ");
                        LogcatManager.ShowLogcat(3, "DATA SEND byte [" + tSendDataLen + "] [" + FTDriverUtil.byteArrayToHexString(tSendData) + "]");

                    } catch (IOException e) {
                        // A send failure reports -1 to the main handler but leaves the client
                        // connected.
                        msg_process.what = -1;
                        mMainHandler.sendMessage(msg_process);

                        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "\uc804\ubb38 \uc804\uc1a1 \uc5d0\ub7ec \ubc1c\uc0dd" + e);
                        LogcatManager.ShowLogcat(3, "\uc804\ubb38 \uc804\uc1a1 \uc5d0\ub7ec \ubc1c\uc0dd" + e);
                    }
                    break;
                }

                case 8: {

                    // A second timeout for an already closed client is ignored here.
                    if (client == null) {
                        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "MSG_SERVER_TIMEOUT client null");
                        LogcatManager.ShowLogcat(3, "MSG_SERVER_TIMEOUT client null");
                        return;
                    }

                    //여기서 요청이 전송될 때 뭐뭘 하고 있었는지 값에 따라 아래같이 처리를 다르게 해야함
                    client.quit();
                    client = null;

                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "MSG_SERVER_TIMEOUT [" + approvalAction + "] [" + requestData.optString("transCode") + "]contOfMangCancel [" + countOFMangCancel + "]");
                    LogcatManager.ShowLogcat(3, "MSG_SERVER_TIMEOUT [" + approvalAction + "] [" + requestData.optString("transCode") + "]contOfMangCancel [" + countOFMangCancel + "]MAX_COUNT [" + MAX_COUNT_CANCEL + "]");

                    String transCode = requestData.optString("transCode");
                    if (approvalAction.equals("approval")
                            && (transCode.equals("S0") || transCode.equals("10") || transCode.equals("99") || transCode.equals("G2"))) {
                        //승인요청에 대해서 서버 응답이 없으면 망취소를 최대 횟수까지 시도

                        if (countOFMangCancel <= MAX_COUNT_CANCEL)
                        {
                            approvalProcessByMangCancel();
                            countOFMangCancel += 1;
                        } else {

                            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "RecvToSocket Set Mang Rtn");
                            LogcatManager.ShowLogcat(3, "RecvToSocket Set Mang Rtn");

                            ApprovalResult approvalRtn = ApprovalResult.builder()
                                    .resultCode("8003")
                                    .serverMsg("\uc11c\ubc84 \uc751\ub2f5 \uc5c6\uc74c(\ub9dd\ucde8\uc18c \ubbf8\uc644\ub8cc)")
                                    .build();

                            if (eventListener != null) {
                                eventListener.OnApprovalResult(approvalRtn);
                            }

                            // After exhaustion the counter and requestData are cleared, so the
                            // next request starts fresh.
                            countOFMangCancel = 1;
                            requestData = null;
                        }

                    } else {
                        // Other actions or transCodes get no retry, only OnError.
                        if (eventListener != null) {
                            eventListener.OnError("\ud1b5\uc2e0 \uc624\ub958");
                        }
                    }

                    break;
                }
            }
        }
    }


    /**
     * 서버와 TCP 통신을 수행하는 스레드
     *
     */
    public class TCPClient extends Thread {

        Boolean loop;
        SocketAddress socketAddress;
        private final int connection_timeout;
        private final int mangCancel_timeout = 2000;
        private String thread_ip;
        private int thread_port;
        /**
         * Each read takes up to 1024 bytes; whole frames are gathered in responseBuffer.
         */
        public  byte[] buffer = new byte[1024];
        public  byte[] bufferbuilder = new byte[1024];
        public int EncLen = 0;
        public int countindex = 0;
        public int STX_flag = 0;
        public int ETX_flag = 0;
        public int MAX_Counter= 0;

        public TCPClient(String ip, int port, int connectionTimeout) throws RuntimeException {
            this.thread_ip = ip;
            this.thread_port = port;
            this.connection_timeout = connectionTimeout;

            // InetSocketAddress resolves a host name here, on the caller's thread, before the
            // thread runs.
            socketAddress = new InetSocketAddress(thread_ip, thread_port);
        }

        /**
         * start TCP socket
         *
         */
        @Override
        public void run() {

            //최초 소켓 생성 및 연결
            try {
                socket = new Socket();
                // The same value bounds both the connect and each blocking read.
                socket.setSoTimeout(connection_timeout);
                socket.setKeepAlive(true);
                socket.setTcpNoDelay(true);
                socket.getReceiveBufferSize();//수신버퍼 읽어오기
                socket.connect(socketAddress, connection_timeout);
                networkWriter = new BufferedOutputStream(new DataOutputStream(socket.getOutputStream()));
                inputStream = socket.getInputStream();
                // Message 7 makes the service handler send the request, so sending starts only
                // after a successful connect.
                Message msg = mServiceHandler.obtainMessage();
                msg.what = 7;
                mServiceHandler.sendMessage(msg); // send msg "connect ok"
                loop = true;
                AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "Connect To [" + thread_ip + "] [" + thread_port + "]");
            } catch (SocketTimeoutException e) {
                AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[CONNECT][TIMEOUT] [" + e.getMessage() + "]");
                // With loop false the receive loop is skipped, and the failure is reported to the
                // main handler as message 10.
                loop = false;
                Message msg = mMainHandler.obtainMessage();
                msg.what = 10;
                msg.obj = "\uc18c\ucf13\uc744 \uc0dd\uc131\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4.";
                mMainHandler.sendMessage(msg);
            } catch (IOException e) {
                AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[CONNECT][IO_ERROR] [" + e.getMessage() + "]");
                loop = false;
                Message msg = mMainHandler.obtainMessage();
                msg.what = 10;
                msg.obj = "\uc18c\ucf13\uc744 \uc0dd\uc131\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4.";
                mMainHandler.sendMessage(msg);
            }catch (Exception e) {
                AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[CONNECT][UNKNOWN_ERROR] " + e.getMessage());
                loop = false;
                Message msg = mMainHandler.obtainMessage();
                msg.what = 10;
                msg.obj = "\uc18c\ucf13\uc744 \uc0dd\uc131\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4.";
                mMainHandler.sendMessage(msg);
            }

            long expireTimeMs = System.currentTimeMillis() + connection_timeout;

            // requestData must be set before the thread starts, because it is read here even when
            // connecting failed.
            if (requestData.optString("transCode").equals("99")) {
                // With transCode "99" the deadline is mangCancel_timeout (2000 ms) instead of
                // connection_timeout.
                expireTimeMs = System.currentTimeMillis() + mangCancel_timeout; // 망취소인 경우 타임아웃을 2초로 변경
            }

            // 응답 데이터 누적용 버퍼
            ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream(500);

            //응답 전문 받는 함수
            while (loop) {
                try {
                    // The deadline is only checked between reads. A blocked read is bounded by the
                    // socket's SO_TIMEOUT instead, which goes to the SocketTimeoutException
                    // branch.
                    if (System.currentTimeMillis() >= expireTimeMs) {
                        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][TIMEOUT] Over expireTimeMs [" + expireTimeMs + "] currentTime [" + System.currentTimeMillis() + "]");
                        LogcatManager.ShowLogcat(3, "Recv TIMEOUT Over expireTimeMs [" + expireTimeMs + "] currentTime [" + System.currentTimeMillis() + "]");
                        loop = false;
                        Message msg = mServiceHandler.obtainMessage();
                        msg.what = 8;
                        mServiceHandler.sendMessage(msg);
                    } else {

                        int byteRead = 0;
                        // When the socket is closed, byteRead stays 0 and the loop spins until the
                        // deadline passes.
                        if (!socket.isClosed()) {
                            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][READ_ATTEMPT]");
                            byteRead = inputStream.read(buffer, 0, 1024);
                            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][READ] byteRead=" + byteRead);
                        }

                        if (byteRead > 0) {
                            MAX_Counter = 0;

                            // 스토어 다운로드 중에는 데이터가 들어올 때마다 타임아웃을 연장한다.
                            if (approvalAction.equals("storedown")) {
                                // Each read during store download pushes the deadline forward, so
                                // only a silent gap of connection_timeout ends it.
                                expireTimeMs = System.currentTimeMillis() + connection_timeout;
                            }

                            while (MAX_Counter < byteRead) {

                                // Any 0x02 sets STX_flag, even in the middle of a frame; it
                                // neither restarts nor clears responseBuffer.
                                if (buffer[MAX_Counter] == 0x02) {
                                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][STX_DETECTED] index=" + MAX_Counter);
                                    STX_flag = 1;
                                }

                                if (buffer[MAX_Counter] == 0x03) {
                                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][ETX_DETECTED] index=" + MAX_Counter);
                                    ETX_flag = 1;
                                }

                                if (STX_flag == 1) {
                                    responseBuffer.write(buffer[MAX_Counter]);
                                    countindex += 1;
                                }

                                // Only used when no header length was parsed. countindex already
                                // counts the ETX, so completion waits for one more byte. For
                                // example, ETX as the 10th stored byte gives EncLen 11.
                                if (ETX_flag == 1 && EncLen == 0) { //data end
                                    EncLen = countindex + 1;
                                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][ETX_DETECTED 2ND] ETX flag =" + EncLen + " countindex =" + countindex);
                                }

                                // A header length is tried from the 8th stored byte on, and again
                                // on every byte until EncLen is set.
                                if (countindex > 7 && EncLen == 0) {
                                    // 누적된 데이터에서 길이 파싱 시도
                                    bufferbuilder = responseBuffer.toByteArray();
                                    int parsedLen = parseHeaderLength(bufferbuilder);

                                    if (parsedLen > 0) {
                                        EncLen = parsedLen;
                                        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][HEADER_LENGTH] length=" + EncLen);
                                    } else {
                                        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][HEADER_INVALID] [" + FTDriverUtil.byteArrayToHexString(bufferbuilder)+"]");
                                    }
                                }

                                //전문 수신 완료 처리 - EncLen 길이만큼 도달하면 즉시 완료
                                if (countindex == EncLen && STX_flag == 1) {
                                    // toByteArray returns a copy, so the reset below cannot change
                                    // the packet handed to recvToSocket.
                                    final byte[] completePacket = responseBuffer.toByteArray();
                                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][COMPLETE] length=" + EncLen + ", totalReceived=" + countindex);

                                    if (approvalAction.equals("storedown")) {
                                        //스토어 다운로드는 세 번째 바이트가 "E"일 때 종료
                                        if (completePacket.length > 2 && completePacket[2] == (byte) 0x45) {
                                            loop = false;
                                            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][LOOP_STOP] \uc751\ub2f5 \ucc98\ub9ac \ud6c4 \ub8e8\ud504 \uc885\ub8cc");
                                        }
                                    } else {
                                        loop = false;
                                        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][LOOP_STOP] \uc751\ub2f5 \ucc98\ub9ac \ud6c4 \ub8e8\ud504 \uc885\ub8cc");
                                    }

                                    // 버퍼 및 카운터 초기화
                                    responseBuffer.reset();
                                    EncLen = 0;
                                    STX_flag = 0;
                                    ETX_flag = 0;
                                    countindex = 0;

                                    // The packet is handled on the main handler's thread, not on
                                    // this receive thread.
                                    mMainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            recvToSocket(completePacket);
                                        }
                                    });
                                    // Leaving the byte loop here drops any bytes after the
                                    // completed frame in this read, because buffer is cleared
                                    // next.
                                    break;
                                }
                                MAX_Counter++;
                            }
                            // 버퍼는 다음 읽기를 위해 지우되, responseBuffer(누적 데이터)는 유지
                            Arrays.fill(buffer, (byte) 0x00);
                        } else if (byteRead == -1) {
                            // 스트림 종료 (서버가 연결을 끊음)
                            // 단, 이미 정상적으로 완료된 경우에는 경고 로그 없이 처리
                            if (EncLen > 0 && countindex == EncLen) {
                                // 이미 완료된 상태 - 정상적인 종료
                                AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][CLOSED_AFTER_COMPLETE] server closed after full response");
                                // 리소스 정리
                                responseBuffer.reset();
                                EncLen = 0;
                                STX_flag = 0;
                                ETX_flag = 0;
                                countindex = 0;
                            } else if (countindex > 0) {
                                // 아직 완료되지 않았는데 스트림이 닫힌 경우
                                AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][CLOSED_INCOMPLETE] received=" + countindex + ", expected=" + EncLen);
                                loop = false;
                                Message msg = mServiceHandler.obtainMessage();
                                msg.what = 8;
                                mServiceHandler.sendMessage(msg);
                            } else {
                                // 아무 데이터도 받지 못하고 닫힌 경우
                                AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][CLOSED_NO_DATA]");
                                loop = false;
                                Message msg = mServiceHandler.obtainMessage();
                                msg.what = 8;
                                mServiceHandler.sendMessage(msg);
                            }
                            // 스트림이 닫혔으므로 수신 루프를 빠져나간다.
                            break;
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // Read timeouts and socket errors go to the service handler as message 8,
                    // which may retry; other errors quit and report 15 to the main handler.
                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][TIMEOUT] " + e.getMessage());
                    loop = false;
                    Message msg = mServiceHandler.obtainMessage();
                    msg.what = 8;
                    mServiceHandler.sendMessage(msg);
                } catch (InterruptedIOException e) {
                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][InterruptedIOException] " + e.getMessage());
                    loop = false;
                    quit();
                    Message msg = mMainHandler.obtainMessage();
                    msg.what = 15;
                    msg.obj = "\uc811\uc18d\uc744 \uc911\ub2e8\ud569\ub2c8\ub2e4.";
                    mMainHandler.sendMessage(msg);
                } catch (ArrayIndexOutOfBoundsException e) {
                    loop = false;
                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][BUFFER_OVERFLOW] " + e.getMessage());
                    quit();
                    Message msg = mMainHandler.obtainMessage();
                    msg.what = 15;
                    msg.obj = "\uc811\uc18d\uc744 \uc911\ub2e8\ud569\ub2c8\ub2e4.";
                    mMainHandler.sendMessage(msg);
                } catch (SocketException e) {
                    loop = false;
                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][SOCKET_EXCEPTION] " + e.getMessage());
                    Message msg = mServiceHandler.obtainMessage();
                    msg.what = 8;
                    mServiceHandler.sendMessage(msg);
                } catch (IOException e) {
                    loop = false;
                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][IOException] " + e.getMessage());
                    quit();
                    Message msg = mMainHandler.obtainMessage();
                    msg.what = 15;
                    msg.obj = "\uc811\uc18d\uc744 \uc911\ub2e8\ud569\ub2c8\ub2e4.";
                    mMainHandler.sendMessage(msg);
                } catch (Exception e) {
                    loop = false;
                    AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "UNCAUGHT RECV ERR " + Log.getStackTraceString(e));
                    quit();
                    Message msg = mMainHandler.obtainMessage();
                    msg.what = 15;
                    msg.obj = "\uc811\uc18d\uc744 \uc911\ub2e8\ud569\ub2c8\ub2e4.";
                }
            } // while loop end
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[RECV][LOOP_END]");
            
            // 루프 종료 시 리소스 정리
            try {
                responseBuffer.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }


        /**
         * quit the TCP socket
         *
         */
        public void quit() {
            // Clearing loop first stops the receive loop even when socket is already null.
            loop = false;
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[QUIT] Called");
            try {
                if (socket != null) {
                    socket.close();
                    // Clearing socket means a second quit neither closes it again nor posts
                    // another message 1.
                    socket = null;
                    Message msg = mMainHandler.obtainMessage();
                    msg.what = 1;
                    msg.obj = "\uc811\uc18d\uc744 \uc911\ub2e8\ud569\ub2c8\ub2e4.";
                    mMainHandler.sendMessage(msg);
                }
            } catch (IOException e) {
                AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[QUIT][IOException] " + e);
            }
        }

        /**
         * 누적 버퍼에서 header 길이 파싱 (STX 'I' + 4자리 길이)
         * @param bytes 누적 데이터
         * @return 성공 시 길이(>0), 실패 시 -1
         */
        private int parseHeaderLength(byte[] bytes) {
            // Layout is STX, 'I', one type byte, then four ASCII digits, so at least 7 bytes are
            // needed.
            if (bytes == null || bytes.length < 7) {
                return -1;
            }
            if (bytes[0] != 0x02) { // STX
                return -1;
            }
            if (bytes[1] != 'I') {   // 전문 타입
                return -1;
            }
            // 길이 파싱
            for(int i = 3; i<=6; i++)
            {
                // Any non-digit in the length field makes the header invalid.
                if(!(bytes[i]>=0x30 && bytes[i]<=0x39)) return -1;
            }

            // bytes[3] 천의 자리 bytes[4]  백의자리 bytes[5] 십의자리 bytes[6] STX + I + TYPE + 길이4 최소7바이트
            int len = (( bytes[3] - '0') * 1000) + (( bytes[4] - '0')*100) + (( bytes[5] - '0') *10) + ( bytes[6] - '0');
            return len;
        }

    }

}
