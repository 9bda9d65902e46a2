// Stand-in for the PAX DAL (device abstraction layer, vendor library, not available): only what the ECR channels call.
package com.pax.dal;

import com.pax.dal.exceptions.CommException;

public interface IComm {
    enum EConnectStatus {CONNECTED, DISCONNECTED}

    void setConnectTimeout(int timeout);

    void setRecvTimeout(int timeout);

    void setSendTimeout(int timeout);

    void connect() throws CommException;

    void disconnect() throws CommException;

    void cancelRecv();

    void reset();

    EConnectStatus getConnectStatus();

    byte[] recvNonBlocking() throws CommException;

    byte[] recv(int len) throws CommException;

    void send(byte[] data) throws CommException;
}
