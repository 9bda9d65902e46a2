// Stand-in for the SemiLink protocol library, POS ("slave") side (vendor library, not available): only what the
// ECR adapter calls. Frames are a 4-byte big-endian length followed by the data, the same as the ECR-side stand-in.
package com.pax.slave.unitedprotocollibrary;

public interface ICommListener {
    boolean isConnected();

    void send(byte[] bytes);

    byte[] recv(int timeout);

    void reset();
}
