/*
 * Tracks outgoing payloads in two FIFO queues, pending and running. poll() moves the head of the
 * pending queue into the running queue, stamped with the current time. isExpire() checks only the
 * oldest running entry against a rate, and onGetAck() removes that entry and reports whether it
 * arrived too late. mIsNeedACKRate is only stored and returned here.
 */
package com.pax.ecradapter.ecrcore;

import java.util.ArrayDeque;
import java.util.Deque;

public class RequestManager {
    private final Deque<RequestData> mRequestQueue = new ArrayDeque<>();
    private final Deque<RequestData> mRequestRunningQueue = new ArrayDeque<>();
    private boolean mIsNeedACKRate = true;

    /**
     * INSTANCE is created when getInstance() first loads LazyHolder, and JVM class initialisation
     * guards that creation.
     */
    private static class LazyHolder {
        private static final RequestManager INSTANCE = new RequestManager();
    }

    public static RequestManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    public boolean isIsNeedACKRate() {
        return mIsNeedACKRate;
    }

    public void setIsNeedACKRate(boolean isNeedACKRate) {
        mIsNeedACKRate = isNeedACKRate;
    }

    public void clearAll() {
        mRequestQueue.clear();
        mRequestRunningQueue.clear();
    }

    public void enqueue(byte[] data) {
        RequestData requestData = new RequestData(data);
        mRequestQueue.add(requestData);
    }

    /**
     * Returns null when nothing is pending; otherwise the payload is also recorded as running.
     */
    public byte[] poll() {
        final RequestData requestData = mRequestQueue.poll();
        if (requestData != null) {
            byte[] data = requestData.getData();
            enqueueRunning(data);
            return data;
        }
        return null;
    }

    private void enqueueRunning(byte[] data) {
        long time = System.currentTimeMillis();
        // The current time in milliseconds serves as both the id and the send time.
        RequestData requestData = new RequestData(time, time, data);
        mRequestRunningQueue.add(requestData);
    }

    public boolean isExpire(long rate) {
        final RequestData requestData = mRequestRunningQueue.peek();
        if (requestData != null) {
            if (requestData.isExpire(rate)) {
                // One expired head empties the whole running queue, not just that entry.
                mRequestRunningQueue.clear();
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    public boolean onGetAck(long rate) {
        // Returns false when nothing is running. True means the oldest running request was
        // acknowledged after rate had passed; it is removed either way.
        final RequestData requestData = mRequestRunningQueue.poll();
        if (requestData != null) {
            return requestData.isExpire(rate);
        }
        return false;
    }

}
