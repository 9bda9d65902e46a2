/*
 * Robolectric test that a TCP client channel connected twice to the same local server drops its
 * earlier socket and stays connected on the new one.
 */
package com.pax.ecradapter.ecrcore.channel.pax.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pax.ecradapter.ecrcore.ECRAdapterServer;
import com.pax.ecradapter.ecrcore.channel.Channel;
import com.pax.gl.commhelper.impl.PaxGLComm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class TCPClientChannelTest {

    /** A reconnect (Channel.reconnect) calls connect again while the first link is still up. */
    @Test
    public void reconnectClosesTheEarlierLink() throws Exception {
        // Port 0 lets the OS pick a free port. The 10-second accept timeout stops a failed connect
        // from hanging the test.
        try (ServerSocket server = new ServerSocket(0)) {
            server.setSoTimeout(10000);
            ECRAdapterServer.Builder builder = new ECRAdapterServer.Builder().setHost("127.0.0.1").setPort(server.getLocalPort())
                    .setPaxGLComm(PaxGLComm.getInstance(RuntimeEnvironment.getApplication()));
            Channel channel = builder.channel(TCPClientChannel.class).getChannel();

            assertTrue(channel.connect());
            try (Socket first = server.accept()) {
                // Reconnects while the first link is still open, so the server must accept a
                // second socket.
                assertTrue(channel.connect());
                try (Socket second = server.accept()) {
                    first.setSoTimeout(5000);
                    // A read of -1 means the first socket was closed from the channel side. The
                    // 5-second timeout turns a link that is still open into an exception instead
                    // of a block.
                    assertEquals(-1, first.getInputStream().read());
                    assertTrue(channel.isConnected());
                }
            }
            channel.disconnect();
        }
    }
}
