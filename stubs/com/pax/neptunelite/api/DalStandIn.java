// Stand-in for the DAL of a PAX terminal, as NeptuneLiteUser hands it out: only what the ECR channels call (the
// UART comm of the serial and USB server channels). Each port (COM1, COM2, USBDEV) is one end of a cable whose other
// end is a TCP port on 127.0.0.1 (cablePort): an ECR connects there, and bytes pass both ways while the channel has
// the port open; a port that a test takes away (setMissing) refuses to connect. This host has no terminal system
// info: getSys() throws.
package com.pax.neptunelite.api;

import com.pax.dal.IComm;
import com.pax.dal.ICommManager;
import com.pax.dal.IDAL;
import com.pax.dal.ISys;
import com.pax.dal.entity.EUartPort;
import com.pax.dal.exceptions.CommException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

public class DalStandIn implements IDAL {
    private final Map<EUartPort, Uart> ports = new EnumMap<>(EUartPort.class);

    @Override
    public ICommManager getCommManager() {
        return param -> port(param.getPort());
    }

    @Override
    public ISys getSys() {
        throw new UnsupportedOperationException("no terminal system info here");
    }

    /**
     * The ECR's end of the cable on this port: a TCP port on 127.0.0.1.
     */
    public int cablePort(EUartPort port) {
        return port(port).cable.getLocalPort();
    }

    /**
     * Takes the port away (connecting it fails, as on a terminal without it) or gives it back.
     */
    public void setMissing(EUartPort port, boolean missing) {
        port(port).missing = missing;
    }

    private synchronized Uart port(EUartPort port) {
        return ports.computeIfAbsent(port, key -> new Uart());
    }

    /**
     * One UART port; the ECR on the cable is the connection last accepted on the cable's end.
     */
    private static class Uart implements IComm {
        private final ServerSocket cable;
        private volatile Socket ecr;
        private volatile boolean open;
        private volatile boolean missing;
        private int recvTimeout = 20000;

        Uart() {
            try {
                cable = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            Thread thread = new Thread(() -> {
                try {
                    while (true) ecr = cable.accept();
                } catch (IOException ignore) {
                    // cable closed
                }
            }, "DalCable");
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * This stub ignores the connect timeout, so connect() succeeds or fails at once; the
         * terminal's DAL applies it to connecting.
         */
        @Override
        public void setConnectTimeout(int timeout) {
        }

        @Override
        public void setRecvTimeout(int timeout) {
            recvTimeout = timeout;
        }

        /**
         * This stub ignores the send timeout, so send() never times out; the terminal's DAL
         * applies it to sending.
         */
        @Override
        public void setSendTimeout(int timeout) {
        }

        @Override
        public void connect() throws CommException {
            if (missing) throw new CommException();
            open = true;
        }

        @Override
        public void disconnect() {
            open = false;
        }

        /**
         * Nothing to cancel: a receive here waits at most the receive timeout.
         */
        @Override
        public void cancelRecv() {
        }

        @Override
        public void reset() {
            try {
                InputStream in = stream();
                if (in != null) in.skip(in.available());
            } catch (CommException | IOException ignore) {
            }
        }

        @Override
        public EConnectStatus getConnectStatus() {
            return open ? EConnectStatus.CONNECTED : EConnectStatus.DISCONNECTED;
        }

        /**
         * The bytes the ECR sent that are waiting, none when no ECR is on the cable.
         */
        @Override
        public byte[] recvNonBlocking() throws CommException {
            try {
                InputStream in = stream();
                byte[] data = new byte[in == null ? 0 : in.available()];
                int n = data.length == 0 ? 0 : in.read(data);
                return Arrays.copyOf(data, Math.max(n, 0));
            } catch (IOException e) {
                throw new CommException();
            }
        }

        /**
         * Waits up to the receive timeout; gives fewer bytes when it runs out.
         */
        @Override
        public byte[] recv(int len) throws CommException {
            byte[] data = new byte[len];
            int count = 0;
            try {
                InputStream in = stream();
                if (in == null) return new byte[0];
                ecr.setSoTimeout(Math.max(recvTimeout, 1));
                int n;
                while (count < len && (n = in.read(data, count, len - count)) > 0) count += n;
            } catch (SocketTimeoutException e) {
                // fewer bytes
            } catch (IOException e) {
                throw new CommException();
            }
            return Arrays.copyOf(data, count);
        }

        /**
         * Sent down the cable; lost when no ECR is on it.
         */
        @Override
        public void send(byte[] data) throws CommException {
            Socket socket = ecr;
            if (!open) throw new CommException();
            if (socket == null) return;
            try {
                socket.getOutputStream().write(data);
                socket.getOutputStream().flush();
            } catch (IOException e) {
                throw new CommException();
            }
        }

        /**
         * The ECR's bytes, or null when no ECR is on the cable; a closed port fails.
         */
        private InputStream stream() throws CommException, IOException {
            if (!open) throw new CommException();
            Socket socket = ecr;
            return socket == null ? null : socket.getInputStream();
        }
    }
}
