/*
 * Base for a channel over an OkHttp WebSocket held in mWebSocket: text goes out through write and
 * sendPackedData, and a file transfer protocol runs over the same socket. fileDataResolver
 * dispatches file messages. A peer's request opens the destination file and is answered READY or
 * NOT_READY, after which writeFileProcess appends and acknowledges each binary frame. A READY
 * answer to our own request starts sendFileProcess, which streams the source file as binary
 * frames. Shared counters match sent frames against WRITE_SUCCESS acknowledgements, and success
 * goes to callback once they are equal after the last frame.
 */
package com.pax.ecradapter.ecrcore.channel.local;

import android.os.SystemClock;

import com.pax.ecradapter.ecrcore.ECRAdapterServer;
import com.pax.ecradapter.ecrcore.channel.Channel;
import com.pax.ecradapter.ecrcore.utils.LogUtil;
import com.pax.ecradapter.ecrsdk.protocol.bean.ECRMsg;
import com.pax.ecradapter.ecrsdk.resolver.model.FileData;
import com.pax.ecradapter.ecrsdk.utils.JsonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import okhttp3.WebSocket;

import okio.ByteString;

/**
 * Implementation of client websocket
 */

public abstract class  WebSocketChannel extends Channel{
    protected static final String TAG = "WebSocketChannel";

    protected WebSocket mWebSocket = null;
    /**
     * These defaults apply only when the constructor gets a null builder; setHost and setPort can
     * still change them.
     */
    protected String mHost = "192.168.44.45";
    protected int mPort = 6060;
    protected int maxReconnectCount = 5;

    protected boolean mIsConnected = false;
    protected int reconnectCount = 0;
    protected boolean isClosing = false;
    protected boolean isManualClose = false;

    /**
     * Twelve seconds, in milliseconds.
     */
    protected long mReconnectDelayMillis = 12 * 1000;

    /**
     * 5 MiB (5,242,880 bytes). It caps the size of one file frame and how full OkHttp's outgoing
     * queue may get before sendFileProcess waits.
     */
    protected int MAX_QUEUE_SIZE = 1024 * 1024 * 5;

    public WebSocketChannel(ECRAdapterServer.Builder builder) {
        setBuilder(builder);
    }

    public void setBuilder(ECRAdapterServer.Builder builder) {
        if (null != builder) {
            mHost = builder.getHost();
            mPort = builder.getPort();
            interval = builder.getInterval();
            mServerCallback = builder.getServerCallback();
        }
    }

    public String getHost() {
        return mHost;
    }

    public void setHost(String mHost) {
        this.mHost = mHost;
    }

    public int getPort() {
        return mPort;
    }

    public void setPort(int mPort) {
        this.mPort = mPort;
    }

    public int getMaxReconnectCount() {
        return maxReconnectCount;
    }

    public void setMaxReconnectCount(int maxReconnectCount) {
        this.maxReconnectCount = maxReconnectCount;
    }

    @Override
    public boolean connect() {
        return false;
    }

    @Override
    public void start() {
        // Clears the manual-close flag that stop sets.
        isManualClose = false;
    }

    @Override
    public void stop() {
        isManualClose = true;
        shouldRun = false;
        disconnect();
        reset();
    }

    @Override
    public void reset() {

    }

    @Override
    public Object read() {
        return null;
    }

    @Override
    public Object read(int length) {
        return null;
    }

    @Override
    public boolean isConnected() {
        return this.mIsConnected;
    }

    @Override
    public boolean write(byte[] data) {
        if (mWebSocket == null) {
            return false;
        }
        // Sent as a text frame decoded with the platform default charset. Returns false when
        // OkHttp refuses to enqueue it.
        return mWebSocket.send(new String(data));
    }

    @Override
    public void sendPackedData(Object data) {
        // Only byte[] and String are sent. Any other type, or a null socket, is dropped without
        // calling onFailure, while a refused send reports "Send Fail".
        String message = null;
        if (data instanceof byte[]) {
            message = new String((byte[]) data);
        } else if (data instanceof String) {
            message = (String) data;
        }

        if (message != null && mWebSocket != null &&!mWebSocket.send(message)) {
            onFailure("Send Fail");
        }
    }

    /**
     * Result codes exchanged with the peer in file messages. The receiver answers a request with
     * READY or NOT_READY, and answers each frame with WRITE_SUCCESS or IO_EXCEPTION.
     */
    private static final int CODE_FILE_DATA_READY = 1;
    private static final int CODE_FILE_DATA_NOT_READY = 2;
    private static final int CODE_FILE_DATA_IO_EXCEPTION = 3;
    private static final int CODE_FILE_DATA_WRITE_SUCCESS = 4;
    private FileData.Request mFileData;
    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;
    private boolean mIsSendFileFinished = false;
    /**
     * Frames sent so far by sendFileProcess. The transfer is complete when the acknowledgement
     * count reaches this number after mIsSendFileFinished is set.
     */
    private int mSendFileFrameTotalCount = 0;
    private int mSendFileFrameFeedbackCount = 0; // for Callback signal

    public boolean fileDataResolver(ECRMsg mResolvedMessage) {
        // A request, not a response, means the peer wants to send us a file, so this side prepares
        // the destination. A response carries the peer's answer to our own file transfer.
        if (!mResolvedMessage.isResponse()) { // receive file
            FileData.Request fileData = JsonUtil.jsonToBean(mResolvedMessage.getData(), FileData.Request.class);
            mFileData = fileData;
            initWriteFileProcess(fileData);
        } else { // send file
            int code = mResolvedMessage.getCode();
            switch (code) {
                case CODE_FILE_DATA_READY:
                    FileData.Request fileData = JsonUtil.jsonToBean(mResolvedMessage.getData(), FileData.Request.class);
                    mFileData = fileData;
                    sendFileProcess(fileData);
                    break;
                case CODE_FILE_DATA_NOT_READY:
                    onFailure("CODE_FILE_DATA_NOT_READY");
                    break;
                case CODE_FILE_DATA_IO_EXCEPTION:
                    onFailure("CODE_FILE_DATA_IO_EXCEPTION");
                    break;
                case CODE_FILE_DATA_WRITE_SUCCESS:
                    // Each acknowledgement is counted even before the send loop ends. Success is
                    // reported only when the loop has finished and every sent frame has been
                    // acknowledged; a file sent in 3 frames reports on the third WRITE_SUCCESS.
                    mSendFileFrameFeedbackCount++;

                    if (mIsSendFileFinished &&
                            mSendFileFrameFeedbackCount == mSendFileFrameTotalCount) {
                        // All data transfer is successful, this callback will be triggered.
                        LogUtil.d(TAG, "mSendFileFrameFeedbackCount : "
                                + mSendFileFrameFeedbackCount);

                        // The counters are reset before the callback so the next transfer starts
                        // from zero.
                        mIsSendFileFinished = false;
                        mSendFileFrameTotalCount = 0;
                        mSendFileFrameFeedbackCount = 0;

                        FileData.Response fileRspData = new FileData.Response();
                        fileRspData.setRspCode(0);
                        fileRspData.setRspMsg("Success");

                        int codeWriteSuccess = 0;
                        String strMsgWriteSuccess = "Write FileData Success";
                        ECRMsg writeSuccess = new ECRMsg.Builder()
                                .setCode(codeWriteSuccess)
                                .setMessage(strMsgWriteSuccess)
                                .setResponse(true)
                                .setDataType("file")
                                .setData(JsonUtil.beanToJson(fileRspData))
                                .build();

                        // Send ECRMsg to Client
                        String jsonData = JsonUtil.beanToJson(writeSuccess);
                        callback(jsonData);
                    }
                    break;
            }
        }
        // Returns true for every message, including codes it does not recognise.
        return true;
    }

    // Polls the send queue until the data fits, giving up after 3000 attempts.
    private boolean ifQueueCanWrite(int dataSize) {
        // Example: with 4 MiB queued and a 2 MiB chunk the total exceeds 5 MiB, so it sleeps 1 ms
        // and checks again while OkHttp drains the queue. A null socket ends the wait with false.
        int i = 0;
        while(true) {
            if (mWebSocket == null) {
                return false;
            }
            // Add QueueSize
            long messageSize = mWebSocket.queueSize();
            long totalSize = messageSize + dataSize;
            if (totalSize <= MAX_QUEUE_SIZE) {
                break;
            } else {
                SystemClock.sleep(1);
            }
            i++;
            if (i >= 3000) {
                return false;
            }
        }
        return true;
    }

    public void sendFileProcess(FileData.Request fileData) {
        if (fileData != null) {

            // Resets the counters that WRITE_SUCCESS acknowledgements are checked against.
            mIsSendFileFinished = false;
            mSendFileFrameTotalCount = 0;
            mSendFileFrameFeedbackCount = 0;

            try {
                mFileData = fileData;
                String srcPath = fileData.getSrcPath();
                File file = new File(srcPath);
                mFileInputStream = new FileInputStream(file);

                // available estimates the bytes left in the file, so the buffer is the file size,
                // capped at 5 MiB. A 12 MiB file typically goes out as frames of 5, 5 and 2 MiB.
                // An empty file sends no frames but is still marked finished.
                int availableSize = mFileInputStream.available();
                LogUtil.d(TAG, "available : " + availableSize);
                if (availableSize > MAX_QUEUE_SIZE) { // availableSize is larger than 5M
                    availableSize = MAX_QUEUE_SIZE;
                }

                byte[] readBuffer = new byte[availableSize];
                while(true) {
                    //从输入流中读取一定数量的字节，并将其存储在缓冲区byte[]中;
                    // 这里len表示实际读到的字节数,不一定恰好等于buffer.length,下同
                    int len = mFileInputStream.read(readBuffer);
                    if (len <= 0) {
                        break;
                    }
                    byte[] data;
                    // A short read gets its own exact-size copy, so the frame carries no stale
                    // bytes from the previous chunk; a full read sends the buffer itself.
                    if (len < availableSize) {
                        data = new byte[len];
                        System.arraycopy(readBuffer, 0, data, 0, len);
                    } else {
                        data = readBuffer;
                    }
                    // Waits for room for a whole buffer, not just this chunk, before sending.
                    boolean ifQueueCanWrite = ifQueueCanWrite(availableSize);
                    if (ifQueueCanWrite) {
                        LogUtil.d(TAG, "Send File Data : " + data.length);
                        if (mWebSocket != null && !mWebSocket.send(ByteString.of(data))) {
                            onFailure("Write FileData Failure");
                            return;
                        }
                        // Counted only after OkHttp accepts the frame, so this is the number of
                        // WRITE_SUCCESS acknowledgements needed.
                        mSendFileFrameTotalCount++;
                    } else {
                        onFailure("Write FileData Failure");
                        return;
                    }
                }
                // Tran data finished
                mIsSendFileFinished = true;
            } catch (IOException e) {
                LogUtil.e(e);
                onFailure("Send FileData IOException"); // Send to Client or Server
            } finally {
                // The stream is closed on every path, including the early returns after a failed
                // send.
                if (mFileInputStream != null){
                    try {
                        mFileInputStream.close();
                        mFileInputStream = null;
                    } catch (IOException e) {
                        LogUtil.e(e);
                    }
                }
            }
        }
    }

    public void initWriteFileProcess(FileData.Request fileData) {
        mFileData = fileData;

        // Any file already at the destination is deleted first because frames are appended. If the
        // delete fails, the peer gets NOT_READY and no stream is opened.
        String destPath = fileData.getDestPath();
        File srcFile = new File(destPath);

        if (srcFile.isFile() && srcFile.exists()) {
            try {
                Files.delete(srcFile.toPath());
            } catch (IOException ioException) {
                LogUtil.e("", "Delete file failed", ioException);
                fireChannelWrite(this.getEcrMsgResponse(CODE_FILE_DATA_NOT_READY, "CODE_FILE_DATA_NOT_READY"));
                return;
            }
        }

        // Create Output Stream
        ECRMsg ecrMsg;
        try {
            // Opened in append mode so each frame in writeFileProcess adds to the file. The READY
            // reply echoes the request back as its data, and the sender parses it in
            // fileDataResolver to start sending.
            mFileOutputStream = new FileOutputStream(fileData.getDestPath(), true);
            String data = JsonUtil.beanToJson(fileData);
            ecrMsg = new ECRMsg.Builder().
                    setCode(CODE_FILE_DATA_READY).
                    setMessage("CODE_FILE_DATA_READY").
                    setResponse(true).
                    setDataType("file").
                    setData(data).
                    build();
        } catch (FileNotFoundException e) {
            LogUtil.e(e);
            ecrMsg = this.getEcrMsgResponse(CODE_FILE_DATA_NOT_READY, "CODE_FILE_DATA_NOT_READY");
        }

        fireChannelWrite(ecrMsg);
    }

    public void writeFileProcess(ByteString bytes) {

        // Frames that arrive before any file request has been accepted are ignored and get no
        // acknowledgement.
        if (mFileData == null) {
            return;
        }
        ECRMsg ecrMsg;
        try {
            // Each frame reopens the destination in append mode and closes it in finally. Frames
            // are written in the order they reach this method, and one acknowledgement goes back
            // per frame.
            mFileOutputStream = new FileOutputStream(mFileData.getDestPath(), true);
            byte[] fileData = bytes.toByteArray();
            LogUtil.d(TAG, "Get. File Data : " + fileData.length);
            mFileOutputStream.write(fileData);
            mFileOutputStream.flush();
            ecrMsg = this.getEcrMsgResponse(CODE_FILE_DATA_WRITE_SUCCESS, "CODE_FILE_DATA_WRITE_SUCCESS");
        } catch (IOException e) {
            LogUtil.e(e);
            ecrMsg = this.getEcrMsgResponse(CODE_FILE_DATA_IO_EXCEPTION, "CODE_FILE_DATA_IO_EXCEPTION");
        } finally {
            if (mFileOutputStream != null) {
                try {
                    mFileOutputStream.close();
                    mFileOutputStream = null;
                } catch (IOException e) {
                    LogUtil.e(e);
                }
            }
        }

        fireChannelWrite(ecrMsg);
    }

    // Utils
    private ECRMsg getEcrMsgResponse(int code, String message) {
        // File responses built here carry only a code and a message, with no data.
        return new ECRMsg.Builder()
                .setCode(code)
                .setMessage(message)
                .setResponse(true)
                .setDataType("file")
                .build();
    }

    @Override
    public void exceptionCaught(Throwable t) {

    }
}
