// Stand-in for the SemiLink protocol library, POS ("slave") side (vendor library, not available): only what the
// ECR adapter calls. Frames are a 4-byte big-endian length followed by the data, the same as the ECR-side stand-in.
package com.pax.slave.unitedprotocollibrary.api;

import com.pax.slave.unitedprotocollibrary.ICommListener;
import com.pax.slave.unitedprotocollibrary.exception.ProtocolException;

import java.nio.ByteBuffer;

public class UnitedProtocol {
    private static UnitedProtocol sInstance;
    private final int maxLength;
    private volatile ICommListener listener;

    private UnitedProtocol(int maxLength) {
        this.maxLength = maxLength;
    }

    public static synchronized UnitedProtocol getInstance(int fileBufferSize, int bufferSize) {
        if (sInstance == null) sInstance = new UnitedProtocol(Math.max(fileBufferSize, bufferSize));
        return sInstance;
    }

    public void registerCommListener(ICommListener commListener) {
        listener = commListener;
    }

    /**
     * @return the data of the next frame, null when none has arrived
     */
    public byte[] recvPureData() {
        ICommListener l = listener;
        if (l == null || !l.isConnected()) throw new ProtocolException(-102);
        byte[] head = l.recv(4);
        if (head == null || head.length < 4) return null;
        int length = ByteBuffer.wrap(head).getInt();
        if (length <= 0) return null;
        if (length > maxLength) {
            l.reset();
            throw new ProtocolException(-103);
        }
        byte[] data = l.recv(length);
        if (data == null || data.length != length) throw new ProtocolException(-102);
        return data;
    }

    public void sendData(byte[] data) {
        ICommListener l = listener;
        if (l == null) throw new ProtocolException(-101);
        l.send(ByteBuffer.allocate(4 + data.length).putInt(data.length).put(data).array());
    }
}
