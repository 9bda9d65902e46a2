// Stand-in for the SemiLink protocol library, ECR ("host") side (vendor library, not available): only what the
// ECR adapter calls. Frames are a 4-byte big-endian length followed by the data, the same as the POS-side stand-in.
package pax.comm.protocol.icomm;

public interface IProtoComm {
    boolean isConnected();

    void send(byte[] bytes);

    byte[] recv(int timeout);

    void reset();
}
