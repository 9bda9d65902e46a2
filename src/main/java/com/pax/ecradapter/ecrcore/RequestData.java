/*
 * Holds one request payload with an id and its last send time, and can tell whether that send time
 * is older than a given rate.
 */
package com.pax.ecradapter.ecrcore;

public class RequestData {
    private long mId;
    private long mLastSendTime;
    private byte[] mData;

    public RequestData(long id, long lastSendTime, byte[] data) {
        mId = id;
        mLastSendTime = lastSendTime;
        mData = data;
    }

    /**
     * The id and last send time stay 0 here, so isExpire measures from the epoch and returns true
     * for any realistic rate.
     */
    public RequestData(byte[] data) {
        mData = data;
    }

    public boolean isExpire(long rate) {
        // Strictly greater: for a send at 1000 with rate 5000, the check is false at 6000 and true
        // at 6001.
        return System.currentTimeMillis() - mLastSendTime > rate;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getLastSendTime() {
        return mLastSendTime;
    }

    public void setLastSendTime(long lastSendTime) {
        mLastSendTime = lastSendTime;
    }

    public byte[] getData() {
        return mData;
    }

    public void setData(byte[] data) {
        mData = data;
    }
}
