/*
 * Keeps one TCP client connection: a single-thread send executor connects and writes, a separate
 * single-thread receive executor reads STX-framed messages, and every outcome reaches a
 * SocketListener through posts to the main looper. Callers set the listener, call connect(), then
 * sendMessage(). The receive loop starts only after connect has opened both streams. Any receive
 * failure closes the socket and shuts down both executors, and this instance then cannot connect
 * or send again.
 */
package com.zallezo.appvpos.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zallezo.appvpos.listener.SocketListener;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class SocketManager
{
    private static final String TAG = "SocketManager";

    private final String host;
    private final int port;

    /**
     * Read timeout in milliseconds, set with setSoTimeout: 30 s with no incoming byte ends the
     * receive loop with MSG_SERVER_TIMEOUT.
     */
    private final int connection_timeout = 30*1000;
    private final ExecutorService receiveExecutor;
    private final ExecutorService sendExecutor;
    /**
     * Every listener callback is posted here, so it runs on the main thread and never on an
     * executor thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Socket socket;
    private DataInputStream inputStream;
    private DataOutputStream outputStream;
    private SocketListener listener;

    /**
     * Of these codes, the shown code passes only MSG_SERVER_TIMEOUT, MSG_ERROR_SOCKET_CREATE and
     * MSG_RECV_ERROR to onError, and uses the literal 9999 for other failures.
     */
    public static final int MSG_NETWORK_WRITE = 7;
    public static final int MSG_SERVER_TIMEOUT = 8;
    public static final int TEST_MSG = 9;
    public static final int MSG_ERROR_SOCKET_CREATE = 10;
    public static final int MSG_WATING_COUNT = 11;
    public static final int MSG_WATING_COUNT_DONE = 12;
    public static final int MSG_OUTSIDE_CANCEL = 13;
    public static final int MSG_SEND_AC_DONE = 14;
    public static final int MSG_RECV_ERROR = 15;
    int recvBufferSize=0;

    public SocketManager(String host, int port)
    {
        this.host = host;
        this.port = port;

        // 송신과 수신을 각각 다른 스레드로 처리
        this.receiveExecutor = Executors.newSingleThreadExecutor();
        this.sendExecutor = Executors.newSingleThreadExecutor();
    }

    public void setSocketListener(SocketListener listener)
    {
        this.listener = listener;
    }

    /**
     * Runs on the send executor, so a sendMessage queued afterwards runs only once the connection
     * attempt is over; the connect itself waits up to 3000 ms. An IOException reports
     * MSG_ERROR_SOCKET_CREATE, and any other exception reports 9999.
     */
    public void connect()
    {
        // 송신 스레드에서 연결 시도
        sendExecutor.execute(() -> {
            try
            {
                socket = new Socket();
                socket.connect(new InetSocketAddress(host, port), 3000);
                socket.setTcpNoDelay(true);
                socket.setKeepAlive(true);
                socket.setSoTimeout(connection_timeout); // 이부분을 넣어야 상대방이 즉시 닫거나 기타 이유로 소켓이 끊어지면 타임 아웃이 되어서 디스커넥트가 됨
                recvBufferSize = socket.getReceiveBufferSize() ;
                Log.d(TAG, "socket connected? " + socket.isConnected());

                // Both streams are assigned before the receive loop is queued, because that loop
                // reads inputStream without a null check.
                outputStream = new DataOutputStream(socket.getOutputStream());
                inputStream =  new DataInputStream(socket.getInputStream());

                postOnMain(() -> {
                    LogcatManager.ShowLogcat(Log.DEBUG,"CONNECT SUCCESS [" + host +"] ["+ port  +"] recvBufferSize=" + recvBufferSize  );

                    if (listener != null)
                    {
                        listener.onConnected();
                    }
                });

                Log.d(TAG, "Start ReceiveThread ");
                receiveExecutor.execute(this::startReceiveThread);
            }
            catch (IOException e)
            {
                mainHandler.post(() -> {
                    if (listener != null)
                    {
                        listener.onError(MSG_ERROR_SOCKET_CREATE, "Socket closed: " + e.getMessage());
                    }
                });
            }
            catch (Exception e)
            {
                mainHandler.post(() -> {
                    if (listener != null)
                    {
                        listener.onError(9999, "Connection error: " + e.getMessage());
                    }
                });
            }
        });
    }

    private void startReceiveThread()
    {
        // 수신 루프를 전용 스레드에서 실행
        while (socket != null && socket.isConnected() && !socket.isClosed())
        {
            byte[] buffer = new byte[1024];
            byte tmp = -1;
            // A fresh stream on each pass, so each posted runnable delivers only its own frame,
            // even if the next frame is read before it runs.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
            byte[] recvLen = new byte[4];

            try
            {
                // STX(0x02) 로 시작하는 전문만 처리: 헤더 7바이트(STX, CMD 2바이트, 길이 4바이트) 뒤에 나머지 데이터
                tmp = (byte) inputStream.readByte();
                if(tmp == 0x02)
                {
                    buffer[0] = tmp;
                    try
                    {
                        inputStream.readFully(buffer, 1, 2);
                    }
                    catch (IOException e)
                    {
                        // Because of this wrapping, an EOF inside the header reaches the generic
                        // handler with code 9999, not the EOFException handler.
                        throw new RuntimeException(e);
                    }

                    try
                    {
                        inputStream.readFully(buffer, 3, 4);
                    }
                    catch (IOException e)
                    {
                        throw new RuntimeException(e);
                    }
                    System.arraycopy(buffer, 3, recvLen, 0, 4);

                    // The four length bytes are parsed as decimal text; any non-digit byte raises
                    // NumberFormatException, which is reported as 9999 and closes the socket.
                    int dataLen = Integer.parseInt(new String(recvLen));

                    byteArrayOutputStream.write(buffer, 0, 7);

                    // The length counts the whole frame, header included: length text 0025 gives
                    // dataLen 25, so 18 body bytes are read and a 25-byte array is delivered. A
                    // length under 7 makes the array size negative and goes to the generic
                    // handler.
                    int Len = dataLen - 7 ;
                    byte[] bytedata = new byte[Len];
                    inputStream.readFully(bytedata);

                    byteArrayOutputStream.write(bytedata , 0 , Len);

                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (listener != null)
                            {
                                listener.onMessageReceived(byteArrayOutputStream.toByteArray());
                            }
                        }
                    });
                }
                // A frame or a dropped byte keeps the connection open for the next pass.
                continue;
            }
            catch (SocketTimeoutException e)
            {
                // Raised when no byte arrives within connection_timeout; this is treated as fatal,
                // so the socket is closed below.
                LogcatManager.ShowLogcat(Log.DEBUG,"RECV TIMEOUT [" + e + "]");
                postError(MSG_SERVER_TIMEOUT, "Send error: " + e.getMessage());
            }
            catch (EOFException e)
            {
                LogcatManager.ShowLogcat(Log.DEBUG,"SOCKET CLOSED [" + e + "]");
                postError(MSG_RECV_ERROR, "Send error: " + e.getMessage());
            }
            catch (Exception e)
            {
                LogcatManager.ShowLogcat(Log.ERROR,"Receive error: " + e.getMessage());
                postError(9999, "Send error: " + e.getMessage());
            }
            // Reached only after an error: the socket is closed and the loop condition then fails.
            {
                // closeSocket runs first so the loop condition fails on a null socket. disconnect
                // can run inside receiveExecutor because shutdown does not interrupt the running
                // task.
                closeSocket();
                disconnect();
            }
        }
    }

    /**
     * Does not close the socket. Tasks already queued still finish, and new submissions are
     * rejected: connect() then throws RejectedExecutionException to its caller, while sendMessage
     * reports it as 9999.
     */
    public void disconnect()
    {
        // 모든 스레드 종료
        if (sendExecutor != null && !sendExecutor.isShutdown())
        {
            sendExecutor.shutdown();
        }
        if (receiveExecutor != null && !receiveExecutor.isShutdown())
        {
            receiveExecutor.shutdown();
        }
    }

    /**
     * Synchronized so two callers run one after the other. The fields are nulled in finally even
     * if a close throws, so later sends report the null output stream.
     */
    public synchronized void closeSocket()
    {
        try
        {
            LogcatManager.ShowLogcat(Log.DEBUG,"DISCONNECT CALLED" );
            if (socket != null && !socket.isClosed())
            {
                // Closing the socket also makes a readByte blocked on the receive thread throw,
                // and that lands in the receive loop's generic handler.
                socket.close();
            }
            if (inputStream != null)
            {
                inputStream.close();
            }
            if (outputStream != null)
            {
                outputStream.close();
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, "Socket close failed", e);
        }
        finally
        {
            socket = null;
            inputStream = null;
            outputStream = null;
        }
    }

    /**
     * Queued behind any earlier connect or send on the single send thread, so writes go out in
     * call order.
     */
    public void sendMessage(byte[] data, int option)
    {
        // 송신 스레드에서 메시지 전송
        try
        {
        sendExecutor.execute(() -> {
            try
            {
                // Copied to a local so the null check and the write use the same reference, even
                // if closeSocket nulls the field in between.
                DataOutputStream out = outputStream;
                if (out != null)
                {
                    out.write(data);
                    out.flush();
                    LogcatManager.ShowLogcat(Log.DEBUG, "DATA SEND SUCCESS: ");
                }
                else
                {
                    postError(9999, "Output stream is null. Cannot send data.");
                }
            }
            catch (IOException e)
            {
                postError(9999, "Send error: " + e.getMessage());
            }
        });
        }
        catch (RejectedExecutionException e)
        {
            postError(9999, "Send error: " + e.getMessage());
        }
    }

    private void postOnMain(Runnable r)
    {
        mainHandler.post(r);
    }

    /**
     * Logs at once on the calling thread; the listener sees the error later, on the main thread.
     */
    private void postError(int code, String message)
    {
        LogcatManager.ShowLogcat(Log.ERROR, message);
        postOnMain(() -> {
            if (listener != null)
            {
                listener.onError(code, message);
            }
        });
    }
}
