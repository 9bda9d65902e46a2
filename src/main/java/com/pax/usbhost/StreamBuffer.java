/*
 * Fixed-size circular byte queue; every method locks the instance, so one thread can write while
 * another reads.
 */
package com.pax.usbhost;

/**
 * FIFO ring buffer for received stream data. Bytes that do not fit are dropped.
 */
class StreamBuffer {
    private final byte[] buffer;
    private int head;
    private int size;

    StreamBuffer(int capacity) {
        buffer = new byte[capacity];
    }

    synchronized int available() {
        return size;
    }

    synchronized void read(byte[] out, int off, int len) {
        // Reads at most size bytes; with capacity 8, head 6 and size 4 it copies from slots 6, 7,
        // 0 and 1.
        int n = Math.min(len, size);
        for (int i = 0; i < n; i++) {
            out[off + i] = buffer[(head + i) % buffer.length];
        }
        head = (head + n) % buffer.length;
        size -= n;
    }

    synchronized void write(byte[] src, int len) {
        // Writes only into free space, starting at the tail slot head + size.
        int n = Math.min(len, buffer.length - size);
        for (int i = 0; i < n; i++) {
            buffer[(head + size + i) % buffer.length] = src[i];
        }
        size += n;
    }

    synchronized byte[] readAll() {
        byte[] out = new byte[size];
        read(out, 0, size);
        return out;
    }

    synchronized void clear() {
        head = 0;
        size = 0;
    }
}
