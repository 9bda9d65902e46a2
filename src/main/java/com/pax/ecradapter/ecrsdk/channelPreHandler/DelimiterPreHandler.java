/*
 * Frames ECR traffic on one channel and multiplexes heartbeats, ACKs and file transfers over it.
 * Incoming frames end with the six bytes CR CR LF CR LF LF that isDelimiter checks, and outgoing
 * messages get Constant.DELIMITER appended. sendPackedData queues ordinary messages in
 * RequestManager, but stages file requests in mWriteBuffer. The extraRawData loop, under the same
 * lock, drains that queue, sends PINGs when idle, writes any staged file request and streams the
 * file. It also collects reads until a terminator, consumes leading PING, PONG and ACK frames, and
 * passes the rest through fileDataReadProcess, which may receive an incoming file before the
 * payload is returned.
 */
package com.pax.ecradapter.ecrsdk.channelPreHandler;

import android.os.SystemClock;

import com.pax.ecradapter.ecrcore.ECRAdapterServer;
import com.pax.ecradapter.ecrcore.RequestManager;
import com.pax.ecradapter.ecrcore.channel.Channel;
import com.pax.ecradapter.ecrcore.channel.pax.gl.TCPClientChannel;
import com.pax.ecradapter.ecrcore.channelPreHandler.ChannelPreHandler;
import com.pax.ecradapter.ecrcore.utils.ECRUtils;
import com.pax.ecradapter.ecrcore.utils.LogUtil;
import com.pax.ecradapter.ecrcore.utils.Utils;
import com.pax.ecradapter.ecrsdk.protocol.bean.Constant;
import com.pax.ecradapter.ecrsdk.protocol.bean.ECRMsg;
import com.pax.ecradapter.ecrsdk.resolver.model.FileData;
import com.pax.ecradapter.ecrsdk.utils.JsonUtil;
import com.pax.ecradapter.ecrsdk.utils.SenderUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DelimiterPreHandler extends ChannelPreHandler {
    private static final String TAG = "DelimiterPreHandler";
    /**
     * mReadBuffer collects one inbound frame across reads and grows in maxBufferLength steps.
     * mWriteBuffer holds a staged file request until the read loop sends it.
     */
    private byte[] mReadBuffer, mWriteBuffer;
    private int maxBufferLength;
    /**
     * Set inside sendPackedData and read by the loop outside the lock, hence volatile. It is
     * cleared together with mWriteBuffer after each staged write attempt.
     */
    private volatile boolean isWrite = false;
    private boolean mIsNeedHeartBeat;
    private long mHeartBeatRate, mACKRate;
    /**
     * True from sending a PING until a PONG frame is parsed; it is checked when the next heartbeat
     * interval elapses.
     */
    private boolean awaitingPong = false;
    private int mMissPongCount = 0;
    /**
     * Count of heartbeat intervals ending with an unanswered PING at which the loop calls
     * channel.realStop. With the default of 1, the first unanswered interval stops the channel.
     */
    private int mMaxMissPongCount = 1;
    /**
     * Time of the last queued write or PING. A heartbeat is due once mHeartBeatRate milliseconds
     * have passed since it.
     */
    private long mLastSendTime;
    private boolean mIsNeedACKRate;
    /**
     * Set after each queued write when ACK checking is on, and cleared when an ACK frame arrives.
     * While it is set, RequestManager.isExpire(mACKRate) is polled on every loop pass.
     */
    private boolean awaitingACK = false;
    /**
     * Outgoing file request and its open source stream. isFileData sets them and
     * fileDataWriteProcess consumes and clears them.
     */
    private FileData.Request mFileData;
    private InputStream mInputStream = null;
    public DelimiterPreHandler(ECRAdapterServer.Builder builder) {
        super(builder);
        initBuffer();
        mLastSendTime = System.currentTimeMillis();
    }

    public DelimiterPreHandler(ECRAdapterServer.Builder builder, int maxMissPongCount) {
        this(builder);
        this.mMaxMissPongCount = maxMissPongCount;
    }

    /**
     * Sets the ACK timeout after the delegated constructor has run.
     */
    public DelimiterPreHandler(ECRAdapterServer.Builder builder, int maxMissPongCount, int ackRate) {
        this(builder);
        this.mMaxMissPongCount = maxMissPongCount;
        this.mACKRate = ackRate;
    }

    @Override
    public void init() {

    }

    /**
     * Copies the buffer size, heartbeat settings and ACK settings from the builder.
     * maxBufferLength must be positive, because it is both the initial read buffer size and the
     * divisor in getNewBufferSize.
     */
    @Override
    public void setBuilder(ECRAdapterServer.Builder builder) {
        super.setBuilder(builder);
        maxBufferLength = builder.getMaxBufferLength();
        mIsNeedHeartBeat = builder.isNeedHeartBeat();
        mHeartBeatRate = builder.getHeartBeatRate();
        mIsNeedACKRate = builder.isNeedACKRate();
        mACKRate = builder.getACKRate();
    }

    /**
     * Loops until one terminated frame has been read. It returns an empty array when the channel
     * is down, a write fails, the heartbeat gives up or an exception occurs. Each pass first
     * services output under the lock (ACK timeout check, then one queued message or a heartbeat
     * PING). It then either sends a staged file request or reads one chunk. A non-empty result is
     * the payload with leading control frames and the terminator removed.
     */
    @Override
    public Object extraRawData() {
        int index = 0;
        boolean isDelimiter = false;
        try {
            while (!isDelimiter) {
                // Checked on every pass, so a disconnect or a pending reconnect ends the read with
                // an empty result.
                if (!channel.isConnected() || channel.isNeedReconnect()) return Utils.EMPTY_BYTE_ARRAY;
                synchronized (this) {
                    if (mIsNeedACKRate) {
                        // A timeout is only reported through onFailure; the loop continues and
                        // awaitingACK stays set.
                        if (awaitingACK && RequestManager.getInstance().isExpire(mACKRate)) {
                            channel.onFailure("ACK_RESPONSE_TIMEOUT");
                        }
                    }
                    // At most one queued message is written per pass, so queued writes and reads
                    // interleave.
                    byte[] data = RequestManager.getInstance().poll();
                    if (data != null) {
                        if (channel.write(data)) {
                            mLastSendTime = System.currentTimeMillis();
                            if (mIsNeedACKRate) {
                                awaitingACK = true;
                            }
                        } else {
                            channel.onFailure("Write buffer Failure");
                            return Utils.EMPTY_BYTE_ARRAY;
                        }
                    } else {
                        if (mIsNeedHeartBeat) {
                            // Heartbeats go only to TCP client channels, and only on passes where
                            // nothing was queued.
                            if (channel instanceof TCPClientChannel) {
                                if (System.currentTimeMillis() - mLastSendTime >= mHeartBeatRate) {
                                    // The previous PING is still unanswered when the interval has
                                    // elapsed again, so this counts as a miss.
                                    if (awaitingPong) {
                                        if (++mMissPongCount >= mMaxMissPongCount) {
                                            LogUtil.d(TAG, "mMissPongCount :" + mMissPongCount);
                                            mMissPongCount = 0;
                                            channel.realStop();
                                            return Utils.EMPTY_BYTE_ARRAY;
                                        }
                                    }
                                    channel.write(Constant.PING);
                                    mLastSendTime = System.currentTimeMillis();
                                    LogUtil.d(TAG, "currentThread:" + Thread.currentThread());
                                    LogUtil.d(TAG, "Send Ping...");
                                    awaitingPong = true;
                                }
                            }
                        }
                    }
                }
                // A staged file request takes priority over reading. isWrite is read without the
                // lock, and the block then takes the lock so sendPackedData cannot stage another
                // file during the transfer.
                if (isWrite && mWriteBuffer != null) {
                    synchronized (this) {
                        try {
                            // For file transfers, a bare terminator is written first, followed by
                            // a 100 ms pause before the request itself.
                            if (mFileData != null) {
                                if (!channel.write(Constant.DELIMITER)) {
                                    channel.onFailure("Write DELIMITER Failure");
                                    return Utils.EMPTY_BYTE_ARRAY;
                                }
                                SystemClock.sleep(100);
                            }
                            if (channel.write(mWriteBuffer)) {
                                // Streams the file body right after the request, blocking this
                                // loop until the transfer ends.
                                fileDataWriteProcess();
                            } else {
                                channel.onFailure("Write writeBuffer Failure");
                                return Utils.EMPTY_BYTE_ARRAY;
                            }
                        } finally {
                            // Cleared even when a write fails, so the same request is not resent
                            // on the next call.
                            mWriteBuffer = null;
                            isWrite = false;
                        }
                    }
                } else {
                    // Each non-empty chunk is appended at index. checkBuffer grows mReadBuffer
                    // first, so the bound check below trips only when growth was capped or
                    // allocation failed.
                    byte[] tmpData = (byte[]) channel.read();
                    if (tmpData != null && tmpData.length != 0) {
                        int available = tmpData.length;
                        checkBuffer(index, available);
                        if (index + available > mReadBuffer.length) {
                            LogUtil.d(TAG, "Not enough memory : " + (index + available));
                            return Utils.EMPTY_BYTE_ARRAY;
                        } else {
                            System.arraycopy(tmpData, 0, mReadBuffer, index, available);
                            index += available;
                            // Only the tail of the chunk just read is tested, so the frame ends
                            // when a read finishes with the six terminator bytes.
                            if (isDelimiter(tmpData, available)) {
                                LogUtil.d(TAG, "isDelimiter tmpData : " + tmpData.length);
                                LogUtil.d(TAG, "isDelimiter available : " + available);
                                LogUtil.d(TAG, "isDelimiter index : " + index);
                                isDelimiter = true;
                            }
                        }
                    }
                }
            }
            // Frames no longer than the terminator carry no payload and yield an empty result.
            // realDataLen excludes the trailing six terminator bytes.
            if (index > 6) {
                int realDataLen = index - 6;
                int pos;
                int ctrlFrameLen = Constant.PING.length;
                byte[] ctrlFrame = new byte[ctrlFrameLen];
                // Consumes leading control frames of PING.length bytes each. The first chunk
                // matching none of PING, PONG or ACK breaks out with pos at the payload start and
                // realDataLen equal to the payload length. Example: PONG + JSON body + terminator
                // leaves pos = PING.length and realDataLen = JSON length. A lone PING frame leaves
                // realDataLen at 0, so the result is empty.
                for (pos = 0; realDataLen > 0; realDataLen -= ctrlFrameLen, pos += ctrlFrameLen) {
                    System.arraycopy(mReadBuffer, pos, ctrlFrame, 0, ctrlFrameLen);
                    if (ECRUtils.checkEqual(ctrlFrame, Constant.PING)) {
                        // 收到PING包
                        channel.write(Constant.PONG);
                        LogUtil.d(TAG, "Send Pong...");
                    } else if (ECRUtils.checkEqual(ctrlFrame, Constant.PONG)) {
                        // 收到PONG包
                        LogUtil.d(TAG, "Receive Pong...");
                        awaitingPong = false;
                    } else if (ECRUtils.checkEqual(ctrlFrame, Constant.ACK)) {
                        // 收到ACK包
                        LogUtil.d(TAG, "Receive ACK...");
                        // An onGetAck result of true is reported as a write failure; the ACK wait
                        // ends either way.
                        if (RequestManager.getInstance().onGetAck(mACKRate)) {
                            channel.onFailure("Write buffer Failure");
                        }
                        awaitingACK = false;
                    } else {
                        break;
                    }
                }
                byte[] readData;
                if (realDataLen > 0) {
                    readData = new byte[realDataLen];
                    System.arraycopy(mReadBuffer, pos, readData, 0, realDataLen);
                } else {
                    return Utils.EMPTY_BYTE_ARRAY;
                }
                // The payload has already been copied into readData, so replacing the buffer loses
                // nothing.
                recycleBuffer();
                LogUtil.d(TAG, "readData length:" + readData.length);
                // fileDataReadProcess returns true when it has sent an error reply or the channel
                // dropped mid-transfer, and then the frame is swallowed. Otherwise the payload is
                // returned to the caller.
                if (!fileDataReadProcess(readData)) {
                    return readData;
                }
            }
        } catch (Exception e) {
            channel.onError(e);
            LogUtil.d("currentThread:" + Thread.currentThread());
            LogUtil.e(e);
        }
        return Utils.EMPTY_BYTE_ARRAY;
    }

    /**
     * Checks whether the last six of the first available bytes are 13 13 10 13 10 10 (CR CR LF CR
     * LF LF). Input shorter than six bytes never matches.
     */
    private boolean isDelimiter(byte[] tmpData, int available) {
        if (available < 6) {
            return false;
        }
        return tmpData[available - 6] == 13 && tmpData[available - 5] == 13 && tmpData[available - 4] == 10
                && tmpData[available - 3] == 13 && tmpData[available - 2] == 10 && tmpData[available - 1] == 10;
    }

    @Override
    public int sendPackedData(Object data) {
        if (data == null) return -1;
        synchronized (this) {
            byte[] sendData = null;
            if (data instanceof byte[]) {
                sendData = (byte[]) data;
            } else if (data instanceof String) {
                sendData = ((String) data).getBytes();
            }
            if (sendData != null) {
                // A file request is staged by isFileData instead of being queued.
                if (!isFileData(sendData)) {
                    byte[] buffer = ECRUtils.byteMerger(sendData, Constant.DELIMITER);
                    RequestManager.getInstance().enqueue(buffer);
                }
            }
        }
        return 0;
    }

    /**
     * Grows mReadBuffer, keeping its contents, when start + available would overrun it. An
     * allocation failure is only logged; the old buffer stays, and the caller's bound check then
     * rejects the frame.
     */
    private void checkBuffer(int start, int available) {
        if (this.mReadBuffer == null) initBuffer();
        int needUpdate = 0;
        int oriLen = this.mReadBuffer.length;
        int newLen = 0;
        if (start + available > oriLen) {
            needUpdate = 1;
            newLen = getNewBufferSize(oriLen, start + available);
        }
        if (needUpdate == 1) {
            try {
                byte[] buf = new byte[newLen];
                System.arraycopy(mReadBuffer, 0, buf, 0, oriLen);
                mReadBuffer = buf;
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    /**
     * Rounds growth up to whole maxBufferLength steps beyond the current length, capped at 5242880
     * bytes. Example: oriLen 1024, maxBufferLength 1024 and needLen 2500 give spareLen 1476, then
     * 1476 / 1024 + 1 = 2 steps, so newLen is 3072.
     */
    private int getNewBufferSize(int oriLen, int needLen) {
        int spareLen = needLen - oriLen;
        int newLen = oriLen + (spareLen / maxBufferLength + 1) * maxBufferLength;
        if (newLen > 5242880) {
            return 5242880;
        }
        return newLen;
    }

    /**
     * Called once per delivered frame. Moderately grown buffers are kept for reuse.
     */
    private void recycleBuffer() {
        if (mReadBuffer.length > maxBufferLength * 50) {//如果buff大于50倍maxBufferLength，则回收
            initBuffer();
        }
    }

    /**
     * An allocation failure is logged and passed to channel.onError, and mReadBuffer stays
     * unchanged.
     */
    private void initBuffer() {
        try {
            this.mReadBuffer = new byte[maxBufferLength];
        } catch (Exception e) {
            LogUtil.e(e);
            channel.onError(e);
        }
    }

    /**
     * Parses the payload as an ECRMsg. Only a non-response with dataType "file" starts an inbound
     * transfer: open the destination, send FILE_DATA_READY, write raw chunks until the announced
     * length or a terminator is reached, then reply. It returns true after an error reply or a
     * disconnect mid-transfer. It returns false for parse failures, a destination that cannot be
     * opened, success and ordinary messages.
     */
    private boolean fileDataReadProcess(byte[] readData) {
        ECRMsg ecrMsg;
        try {
            ecrMsg = JsonUtil.jsonToBean(new String(readData), ECRMsg.class);
        } catch (Exception e) {
            channel.onError(e);
            LogUtil.d(TAG, "currentThread:" + Thread.currentThread());
            LogUtil.e(e);
            // A payload that is not valid JSON is reported through onError but is still returned
            // to the caller as data.
            return false;
        }
        if (ecrMsg != null) {
            if (ecrMsg.isResponse()) {
                LogUtil.d(TAG, "Read Response");
            } else {
                String dataType = ecrMsg.getDataType();
                if ("file".equals(dataType)) {
                    FileData.Request fileData = JsonUtil.jsonToBean(ecrMsg.getData(), FileData.Request.class);
                    if (fileData != null) {
                        FileOutputStream fos = null;
                        try {
                            if (fileData.getDestPath() == null) {
                                FileData.Response fileDataRsp = new FileData.Response();
                                fileDataRsp.setRspCode(-1);
                                fileDataRsp.setRspMsg("Dest Path Null");
                                String data = SenderUtils.getResponseData(-1, "Dest Path Null", fileDataRsp, dataType);
                                writeDataResponse(-1, "Dest Path Null", data, dataType, channel, "Write Dest Path Null Failure");
                                return true;
                            }
                            try {
                                // Opened with append set to false, so an existing file is
                                // overwritten.
                                fos = new FileOutputStream(fileData.getDestPath(), false);
                            } catch (FileNotFoundException e) {
                                LogUtil.e(e);
                                // The sender only gets the not-ready signal, with no reply
                                // envelope, and the frame is returned to the caller.
                                channel.write(Constant.FILE_DATA_NOT_READY);
                                LogUtil.d(TAG, "FILE_DATA_NOT_READY");
                                return false;
                            }
                            channel.write(Constant.FILE_DATA_READY);
                            LogUtil.d(TAG, "FILE_DATA_READY");
                            int totalLength = fileData.getLength();
                            int hasReadSize = 0;
                            boolean isEnd = false;
                            while (!isEnd) {
                                // A disconnect mid-transfer returns true and leaves the partial
                                // file in place.
                                if (!channel.isConnected()) return true;
                                byte[] tmpData = (byte[]) channel.read();
                                if (tmpData != null && tmpData.length != 0) {
                                    int available = tmpData.length;
                                    // A chunk that overruns the announced length is cut to fit.
                                    // Example: with totalLength 1000 and hasReadSize 900, a
                                    // 150-byte chunk writes only 100 bytes and ends the transfer.
                                    if (hasReadSize + available > totalLength) {
                                        isEnd = true;
                                        available = totalLength - hasReadSize;
                                        hasReadSize = totalLength;
                                    } else if (isDelimiter(tmpData, available)) {
                                        isEnd = true;
                                        hasReadSize += available;
                                        available -= 6;
                                        // 去掉分隔符后剩余6字节时不写入，直接结束
                                        if (available == 6) {
                                            break;
                                        }
                                    } else {
                                        hasReadSize += available;
                                    }
                                    LogUtil.d(TAG, "hasReadSize : " + hasReadSize);
                                    if (isEnd) {
                                        if (available > 0) {
                                            byte[] realData = new byte[available];
                                            System.arraycopy(tmpData, 0, realData, 0, available);
                                            fos.write(realData);
                                        }
                                    } else {
                                        fos.write(tmpData);
                                    }
                                    // Flushed after every chunk, so data written before a
                                    // disconnect or error is already in the file.
                                    fos.flush();
                                }
                            }
                        } catch (IOException e) {
                            LogUtil.e(e);
                            FileData.Response fileDataRsp = new FileData.Response();
                            fileDataRsp.setRspCode(-1);
                            fileDataRsp.setRspMsg(e.getMessage());
                            String data = SenderUtils.getResponseData(-1, e.getMessage(), fileDataRsp, dataType);
                            if (!channel.write(data.getBytes())) {
                                channel.onFailure("Write FileData IOException Failure");
                            }
                            writeDataResponse(-1, e.getMessage(), data, dataType, channel, "Write FileData IOException Failure");
                            return true;
                        } finally {
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    LogUtil.e(e);
                                }
                            }
                        }
                        LogUtil.d(TAG, "Read FileData End Frame");
                        FileData.Response fileDataRsp = new FileData.Response();
                        fileDataRsp.setRspCode(0);
                        fileDataRsp.setRspMsg("Success");
                        String data = JsonUtil.beanToJson(fileDataRsp);
                        // Success still returns false below, so extraRawData also hands the
                        // request frame to its caller.
                        writeDataResponse(0, "Success", data, dataType, channel, "Write FileData Success");
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 返回响应
     */
    protected void writeDataResponse(int rspCode, String rspMsg, String data, String dataType, Channel channel, String logStr) {
        String rspMsgStr = JsonUtil.beanToJson(new ECRMsg.Builder().setCode(rspCode).setMessage(rspMsg)
                .setResponse(true).setDataType(dataType).setData(data).build());
        if (rspMsgStr != null) {
            byte[] buffer = ECRUtils.byteMerger(rspMsgStr.getBytes(), Constant.DELIMITER);
            if (!channel.write(buffer)) {
                channel.onFailure(logStr);
                LogUtil.d(TAG, logStr);
            }
        }
    }

    /**
     * Parses an outgoing message. For a non-response "file" request, it opens the source file,
     * records its length, and stages the rebuilt request plus terminator in mWriteBuffer for
     * extraRawData. It returns true only when the request is staged. If the source cannot be
     * opened, the failure is reported and false makes sendPackedData queue the original message
     * instead.
     */
    private boolean isFileData(byte[] basicData) {
        ECRMsg ecrMsg = JsonUtil.jsonToBean(new String(basicData), ECRMsg.class);
        if (ecrMsg != null) {
            if (ecrMsg.isResponse()) {
                return false;
            } else {
                String dataType = ecrMsg.getDataType();
                if ("file".equals(dataType)) {
                    mFileData = JsonUtil.jsonToBean(ecrMsg.getData(), FileData.Request.class);
                    try {
                        File file = new File(mFileData.getSrcPath());
                        mInputStream = new FileInputStream(file);
                        // The announced length is the remaining byte count that the
                        // FileInputStream reports. fileDataWriteProcess uses it to decide which
                        // chunk carries the terminator.
                        int available = mInputStream.available();
                        mFileData.setLength(available);
                        LogUtil.d(TAG, "available : " + available);
                        String requestData = SenderUtils.getRequestData(mFileData, dataType);
                        mWriteBuffer = ECRUtils.byteMerger(requestData.getBytes(), Constant.DELIMITER);
                        isWrite = true;
                        return true;
                    } catch (IOException e) {
                        LogUtil.e(e);
                        channel.onFailure(e.getMessage());
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs right after the request is written. It waits for the receiver's FILE_DATA_READY reply,
     * then streams the source in getFrameSize() chunks, appending Constant.DELIMITER to the chunk
     * whose running total reaches the announced length. Example: length 2500 with frame size 1024
     * sends 1024, 1024, then 452 bytes plus the terminator. Once streaming has started, the
     * request and stream are cleared whatever the outcome.
     */
    private void fileDataWriteProcess() {
        if (mFileData == null || mInputStream == null) return;
        byte[] tmdData = (byte[]) channel.read(Constant.FILE_DATA_READY.length);
        if (!ECRUtils.checkEqual(tmdData, Constant.FILE_DATA_READY)) {
            channel.onFailure("File Transmit Fail ! Please Check File Permission !");
            LogUtil.d(TAG, "File Transmit Fail ! Please Check File Permission !");
            return;
        }
        try {
            int available = mFileData.getLength();
            LogUtil.d(TAG, "available : " + available);
            int length = mFileData.getFrameSize();
            int hasSendSize = 0, hasReadSize = 0;
            byte[] buff = new byte[length];
            while ((hasReadSize = mInputStream.read(buff)) > 0) {
                byte[] tmpBuff;
                // A short read is copied out, so only the bytes actually read are written.
                if (hasReadSize < length) {
                    tmpBuff = new byte[hasReadSize];
                    System.arraycopy(buff, 0, tmpBuff, 0, hasReadSize);
                } else {
                    tmpBuff = buff;
                }
                hasSendSize += hasReadSize;
                if (hasSendSize == available) {
                    tmpBuff = ECRUtils.byteMerger(tmpBuff, Constant.DELIMITER);
                    LogUtil.d(TAG, "Write FileData End Frame");
                }
                if (!channel.write(tmpBuff)) {
                    channel.onFailure("Write FileData Failure");
                    break;
                }
            }
        } catch (IOException e) {
            LogUtil.e(e);
        } finally {
            mFileData = null;
            if (mInputStream != null) {
                try {
                    mInputStream.close();
                } catch (IOException e) {
                    LogUtil.e(e);
                } finally {
                    mInputStream = null;
                }
            }
        }
    }
}
