package com.zallezo.appvpos.common;

import static org.junit.Assert.assertEquals;

import com.zallezo.appvpos.listener.SocketListener;
import com.zallezo.appvpos.view.payment.PaymentActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SocketManagerTest {

    @Test
    public void framesAfterTheFirstAndAStrayByteArriveOnTheSameConnection() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            List<String> received = new ArrayList<>();
            SocketManager socketManager = new SocketManager("127.0.0.1", server.getLocalPort());
            socketManager.setSocketListener(new SocketListener() {
                @Override public void onConnected() { }
                @Override public void onDisconnected() { }
                @Override public void onError(int errorCode, String errorMessage) { received.add("error " + errorCode); }
                @Override public void onMessageReceived(byte[] data) { received.add(new String(data)); }
            });
            socketManager.connect();

            server.setSoTimeout(10000);
            try (Socket peer = server.accept()) {
                OutputStream out = peer.getOutputStream();
                out.write("\u0002A10009OK".getBytes());
                out.write(0x06);
                out.write("\u0002A20009NO".getBytes());
                out.flush();

                PaymentActivityTest.await(() -> received.size() >= 2 ? true : null);
                assertEquals(List.of("\u0002A10009OK", "\u0002A20009NO"), received);
            }
            socketManager.closeSocket();
            socketManager.disconnect();
        }
    }
}
