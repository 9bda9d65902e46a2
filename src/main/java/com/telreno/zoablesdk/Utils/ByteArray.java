package com.telreno.zoablesdk.Utils;

import java.io.ByteArrayOutputStream;

/**
 * Growable byte buffer used to assemble frames and to read fields out of a reader reply.
 */
public class ByteArray {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public ByteArray() { }

    /**
     * A null array throws from Add, so a ByteArray always starts with real data.
     */
    public ByteArray(byte[] data) {
        Add(data);
    }

    public void Add(byte[] data) {
        buffer.write(data, 0, data.length);
    }

    public int getlength() {
        return buffer.size();
    }

    /**
     * Returns a new copy on every call, so changes to the result never reach the buffer.
     */
    public byte[] value() {
        return buffer.toByteArray();
    }

    // bytes from index from to index to, both included: (4, 5) gives 2 bytes
    public byte[] indexRangeData(int from, int to) {
        // Throws when to is below from - 1 or past the last byte.
        byte[] result = new byte[to - from + 1];
        System.arraycopy(value(), from, result, 0, result.length);
        return result;
    }
}
