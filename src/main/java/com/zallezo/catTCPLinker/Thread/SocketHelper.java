/*
 * Wraps one TCP socket to a fixed address. connect makes up to three attempts and must be called
 * first, because the other methods use connectSocket. send and sendAck write bytes and record
 * success in state, and recv reads one frame byte by byte under a read timeout. recv stores its
 * frame in rtData, or stores the single byte 0 when the read fails, times out, ends early or would
 * overflow the 4096-byte buffer.
 */
package com.zallezo.catTCPLinker.Thread;

import com.zallezo.catTCPLinker.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;

public class SocketHelper {
    private Socket connectSocket = null;
    private final SocketAddress socketAddress;
    public byte[] rtData;
    private boolean state = false;

    public SocketHelper(String url, int port) {
        // InetSocketAddress resolves the host name here, once, when the helper is created.
        this.socketAddress = new InetSocketAddress(url ,port);
    }

    public boolean connect() {
        int count = 0;
        int maxTryCount = 3;
        int connectTimeOut = 2 * 1000;

        while (count < maxTryCount) {
            try {
                // A new Socket is created for each attempt, since a socket whose connect failed is
                // closed and cannot be reused; the worst case is about 3 × (2 s + 0.5 s).
                connectSocket = new Socket();
                connectSocket.connect(socketAddress , connectTimeOut);
                state = true;

                return true;
            } catch (Exception e) {
                count++;
                state = false;
                System.out.println("Socket connect failed. Retry " + count + "/"+ maxTryCount);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {

                }
            }
        }

        return false;
    }

    public boolean sendAck() {
        try {
            OutputStream ot = connectSocket.getOutputStream();
            ot.write(Constants.protocol.sendData_ACK);
            ot.flush();
            state = true;

            // After this, any further send on this socket fails and returns false.
            connectSocket.shutdownOutput();

        } catch (IOException e) {
            state = false;
        }

        return state;
    }

    public boolean send(byte[] sendData) {
        // 데이터 전송 메소드
        try{
            OutputStream ot = connectSocket.getOutputStream();
            ot.write(sendData);
            ot.flush();
            state = true;
        } catch (IOException e) {
            state = false;
        }
        return state;
    }

    public byte[] recv(int timeOut) {
        byte[] recvBuffer = new byte[4096];

        int count = 0;
        int length;

        try {
            // The timeout applies to each single read call, and 0 means wait without limit.
            connectSocket.setSoTimeout(timeOut);

            InputStream in = connectSocket.getInputStream();
            boolean startReading = false;

            while(true){
                // End of stream is checked on the int value before casting, so a real 0xFF stays data.
                int readValue = in.read();

                if (readValue == -1) {
                    throw new IOException();
                }
                byte byteRead = (byte) readValue;
                if (count >= recvBuffer.length) {
                    throw new IOException();
                }
                // An STX byte is stored wherever it appears and turns on end-of-frame detection.
                if (byteRead == 0x02) { // STX
                    recvBuffer[count++] = byteRead;
                    startReading = true;
                } else {
                    length = count + 1;
                    recvBuffer[count] = byteRead;
                    // 같은 바이트로 시작하는 4바이트 응답은 여기서 종료
                    if (recvBuffer[0] == recvBuffer[1] && length == 4) break;
                    count = length;
                }

                // STX 이후 ETX 를 받으면 LRC 1바이트를 더 읽고 종료
                if (!startReading || byteRead != 0x03) continue;
                int lrc = in.read();
                if (lrc != -1 && count >= recvBuffer.length) {
                    throw new IOException();
                }
                // If the stream ends instead of sending the LRC, the frame is kept without it; the
                // LRC is stored but not checked here.
                if (lrc != -1) {
                    length = count + 1;
                    recvBuffer[count] = (byte) lrc;
                } else {
                    length = count;
                }
                break;
            }

            rtData = Arrays.copyOfRange(recvBuffer, 0, length);
        } catch (IOException e) {
            rtData = new byte[]{0};
        }
        return rtData;
    }

    /**
     * A failed close is rethrown unchecked inside a RuntimeException.
     */
    public void socketClose() {
        try {
            connectSocket.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Socket.isConnected reports whether the socket ever connected, so it stays true after close
     * or after the peer disconnects.
     */
    public boolean socketState() {
        return connectSocket.isConnected();
    }
}
