// Stand-in for the SemiLink protocol library, ECR ("host") side (vendor library, not available): only what the
// ECR adapter calls. Frames are a 4-byte big-endian length followed by the data, the same as the POS-side stand-in.
package pax.comm.protocol.api;

import java.nio.ByteBuffer;

import pax.comm.protocol.exception.EcrProtocolException;
import pax.comm.protocol.icomm.IProtoComm;

public class CommProtocol {
    private final IProtoComm comm;

    public CommProtocol(IProtoComm comm) {
        this.comm = comm;
    }

    /**
     * @return the data of the next frame, null when none has arrived
     */
    public byte[] recv() {
        if (!comm.isConnected()) throw new EcrProtocolException(-102);
        byte[] head = comm.recv(4);
        if (head == null || head.length < 4) return null;
        int length = ByteBuffer.wrap(head).getInt();
        if (length <= 0) return null;
        byte[] data = comm.recv(length);
        if (data == null || data.length != length) throw new EcrProtocolException(-102);
        return data;
    }

    public void send(byte[] data) {
        comm.send(ByteBuffer.allocate(4 + data.length).putInt(data.length).put(data).array());
    }
}
