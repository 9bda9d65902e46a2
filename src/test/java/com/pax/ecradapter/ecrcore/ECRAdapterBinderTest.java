/*
 * Drives the ECR adapter service end to end under Robolectric. setUp registers LifecycleCallbacks,
 * opens a host FragmentActivity, makes the sale intent resolvable to com.pax.edc.EntryActivity and
 * takes the service's binder from onBind. Each test builds one server through serve and attaches
 * the ECR side either with connect, as a loopback TCP socket, or as the streams of Robolectric's
 * Bluetooth socket. Requests go out through send as delimiter-terminated JSON, and replies come
 * back through EcrAdapterExample.readFrame and readMsg. payInPaymentApp polls for the activity
 * started for result and returns PaymentAppStandIn.answer to the host, and the reply the ECR reads
 * afterwards carries that result.
 */
package com.pax.ecradapter.ecrcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pax.dal.entity.EUartPort;
import com.pax.ecradapter.ecrcore.channel.Channel;
import com.pax.ecradapter.ecrcore.channel.local.BTServerNativeChannel;
import com.pax.ecradapter.ecrcore.channel.local.TCPServerNativeChannel;
import com.pax.ecradapter.ecrcore.channel.pax.neptune.SerialServerChannel;
import com.pax.ecradapter.ecrcore.utils.ECRUtils;
import com.pax.ecradapter.ecrsdk.channelHandler.DuplexHandler;
import com.pax.ecradapter.ecrsdk.channelHandler.LogHandler;
import com.pax.ecradapter.ecrsdk.channelPreHandler.DelimiterPreHandler;
import com.pax.ecradapter.ecrsdk.protocol.bean.Constant;
import com.pax.ecradapter.ecrsdk.protocol.bean.ECRMsg;
import com.pax.ecradapter.ecrsdk.protocol.checksum.SHA256ChecksumStrategy;
import com.pax.ecradapter.ecrsdk.utils.JsonUtil;
import com.pax.ecradapter.opensdk.LifecycleCallbacks;
import com.pax.neptunelite.api.DalStandIn;
import com.pax.neptunelite.api.NeptuneLiteUser;
import com.zallezo.appvpos.EcrAdapterExample;
import com.zallezo.standin.PaymentAppStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothServerSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * An ECR client on 127.0.0.1 talks to a TCP channel of a server started through the service's binder
 * (delimiter framing, log and duplex handlers, PAX resolvers); the payment app is its stand-in. The serial and
 * classic Bluetooth channels are served the same way, the ECR on the DAL stand-in's cable or on Robolectric's
 * Bluetooth socket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ECRAdapterBinderTest.AcceptingServerSocket.class)
public class ECRAdapterBinderTest {

    /**
     * The sale tests check that amount 1500, and in the TCP test tipAmount 200, come back
     * unchanged in the reply.
     */
    private static final String SALE = "{\"amount\":1500,\"tipAmount\":200,\"currencyCode\":\"410\"}";
    /**
     * The host activity from which payment intents are started for result, and to which their
     * results are delivered.
     */
    private ActivityController<FragmentActivity> host;
    private ECRAdapterBinder binder;
    /**
     * Id from addEcrAdapterServer; serve overwrites it, so tearDown stops only the last server
     * started.
     */
    private int serverId;
    /**
     * Stays null in the Bluetooth test, which replaces in and out with the shadow socket's
     * streams; tearDown checks for that.
     */
    private Socket ecr;
    private InputStream in;
    private OutputStream out;

    @Before
    public void setUp() throws Exception {
        // The host app tracks its activities and has the payment app installed.
        Application app = RuntimeEnvironment.getApplication();
        // Registered before buildActivity, so the callbacks see the host activity from its
        // creation.
        app.registerActivityLifecycleCallbacks(new LifecycleCallbacks());
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        // Without this ResolveInfo, nothing resolves for the entry action with the sale and
        // com.pax.edc categories.
        ResolveInfo payApp = new ResolveInfo();
        payApp.activityInfo = new ActivityInfo();
        payApp.activityInfo.packageName = "com.pax.edc";
        payApp.activityInfo.name = "com.pax.edc.EntryActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(PaymentAppStandIn.ENTRY_ACTION)
                .addCategory("android.pax.payment.sale").addCategory("com.pax.edc"), payApp);

        // Creates the service and calls onBind directly instead of going through bindService; the
        // cast holds because the binder comes back in-process.
        binder = (ECRAdapterBinder) Robolectric.buildService(ECRAdapterService.class).create().get().onBind(new Intent());
    }

    @After
    public void tearDown() throws Exception {
        // Runs even when a test failed part way; serverId is whatever the last serve call stored.
        binder.stop(serverId);
        if (ecr != null) ecr.close();
        host.destroy();
    }

    /**
     * One server at a time: the servers share RequestManager's queue of replies.
     */
    private void serveTcp() throws Exception {
        int port;
        // Port 0 has the OS pick a free port; the probe socket closes at once so the server can
        // bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The server listens on loopback, where connect dials.
        serve(new ECRAdapterServer.Builder().setHost("127.0.0.1").setPort(port), TCPServerNativeChannel.class);
        connect(port);
    }

    private void serve(ECRAdapterServer.Builder builder, Class<? extends Channel> channel) {
        builder.channel(channel);
        builder.setChannelPreHandler(new DelimiterPreHandler(builder));
        builder.addChannelHandler(new LogHandler(builder)).addChannelHandler(new DuplexHandler(builder));
        // Registers the built server and returns the id that start and stop take.
        serverId = binder.addEcrAdapterServer(builder.build());
        // start can return before the channel accepts connections, which is why connect retries.
        binder.start(serverId);
    }

    private void connect(int port) throws Exception {
        // Refused connections are retried every 20 ms for up to 5 s, after which the last
        // IOException is thrown.
        long deadline = System.currentTimeMillis() + 5000;
        while (ecr == null) {
            try {
                ecr = new Socket("127.0.0.1", port);
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline) throw e;
                Thread.sleep(20);
            }
        }
        // Any later read on this socket fails after 5 s instead of hanging the test when no frame
        // arrives.
        ecr.setSoTimeout(5000);
        in = ecr.getInputStream();
        out = ecr.getOutputStream();
    }

    @Test
    public void saleIsAnsweredWithThePaymentAppsResult() throws Exception {
        serveTcp();
        send(new ECRMsg.Builder().setDataType("sale").setData(SALE).build());
        // The ACK is its own delimited frame and comes before the payment app has been answered.
        assertArrayEquals(Constant.ACK, EcrAdapterExample.readFrame(in));
        // The intent's sale category shows the dataType "sale" was routed to the sale entry.
        assertTrue(payInPaymentApp().hasCategory("android.pax.payment.sale"));

        ECRMsg response = readMsg();
        assertTrue(response.isResponse());
        assertEquals("sale", response.getDataType());
        // The reply's checksum is the SHA-256 strategy applied to its data string.
        assertTrue(new SHA256ChecksumStrategy().check(response.getData(), response.getChecksum()));
        JsonObject result = JsonParser.parseString(response.getData()).getAsJsonObject();
        assertEquals(0, result.get("rspCode").getAsInt());
        assertEquals(1500, result.get("amount").getAsLong());
        assertEquals(200, result.get("tipAmount").getAsLong());
        // voucherNo comes from PaymentAppStandIn.answer; only that it is positive is checked.
        assertTrue(result.get("voucherNo").getAsInt() > 0);
    }

    @Test
    public void wrongChecksumIsDroppedWhilePingsAreAnswered() throws Exception {
        serveTcp();
        ECRMsg forged = new ECRMsg.Builder().setDataType("sale").setData(SALE).build();
        // The checksum is computed over other data, so it cannot match SALE.
        forged.setChecksum(new SHA256ChecksumStrategy().getChecksum("{\"amount\":1}"));
        send(forged);
        // Waits 500 ms; available() of 0 then means neither an ACK nor a reply was written back.
        Thread.sleep(500);
        assertEquals(0, in.available());
        // Drains the main looper first, so a start posted there would already show up as a started
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(host.get()).getNextStartedActivityForResult());

        // A heartbeat on the same connection is answered with ACK, then heart_res "active", with
        // no payment app involved, so the connection survived the dropped message.
        send(new ECRMsg.Builder().setDataType("heart_req").setData("ping").build());
        assertArrayEquals(Constant.ACK, EcrAdapterExample.readFrame(in));
        ECRMsg pong = readMsg();
        assertEquals("heart_res", pong.getDataType());
        assertEquals("active", pong.getData());

        // PING goes out raw rather than as JSON; PONG is compared whole against a
        // delimiter-terminated frame.
        out.write(Constant.PING);
        assertArrayEquals(Constant.PONG, EcrAdapterExample.readFrame(in));
    }

    @Test
    public void saleOverTheSerialCableIsAnswered() throws Exception {
        DalStandIn dal = (DalStandIn) NeptuneLiteUser.getInstance().getDal(RuntimeEnvironment.getApplication());
        serve(new ECRAdapterServer.Builder().setDal(dal), SerialServerChannel.class);
        // cablePort returns the loopback TCP port wired to the DAL's COM1, so the ECR end uses the
        // same connect as TCP.
        connect(dal.cablePort(EUartPort.COM1));
        saleIsAnswered();
    }

    @Test
    public void saleOverCom2IsAnsweredOnATerminalWithoutCom1() throws Exception {
        DalStandIn dal = (DalStandIn) NeptuneLiteUser.getInstance().getDal(RuntimeEnvironment.getApplication());
        // With COM1 marked missing, the sale has to travel over COM2.
        dal.setMissing(EUartPort.COM1, true);
        try {
            serve(new ECRAdapterServer.Builder().setDal(dal), SerialServerChannel.class);
            connect(dal.cablePort(EUartPort.COM2));
            saleIsAnswered();
        } finally {
            // Restored in finally, so COM1 is present again even when the sale fails.
            dal.setMissing(EUartPort.COM1, false);
        }
    }

    /**
     * The ECR sends a sale; it gets the ACK, then the payment app's approval, without sending anything more.
     */
    private void saleIsAnswered() throws Exception {
        send(new ECRMsg.Builder().setDataType("sale").setData(SALE).build());
        assertArrayEquals(Constant.ACK, EcrAdapterExample.readFrame(in));
        payInPaymentApp();
        JsonObject result = JsonParser.parseString(readMsg().getData()).getAsJsonObject();
        assertEquals(0, result.get("rspCode").getAsInt());
        assertEquals(1500, result.get("amount").getAsLong());
    }

    @Test(timeout = 15000)
    public void saleOverClassicBluetoothIsAnswered() throws Exception {
        // Cleared first, because the static field could still hold a socket from an earlier test.
        AcceptingServerSocket.waiting = null;
        serve(new ECRAdapterServer.Builder(), BTServerNativeChannel.class);
        // Polls up to 5 s for the channel to block in accept; the 15 s test timeout bounds the
        // whole run.
        for (long end = System.currentTimeMillis() + 5000; AcceptingServerSocket.waiting == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        // deviceConnected makes the waiting accept return a socket connected to this remote
        // device.
        BluetoothSocket link = AcceptingServerSocket.waiting.deviceConnected(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        in = shadowOf(link).getOutputStreamSink();
        out = shadowOf(link).getInputStreamFeeder();
        saleIsAnswered();
    }

    /**
     * The payment app started by the resolver answers as its stand-in computes; returns the started intent.
     */
    private Intent payInPaymentApp() {
        ShadowActivity.IntentForResult started = null;
        // The request arrives on the channel's thread, so the loop keeps idling the main looper
        // and polling for up to 5 s until the start appears.
        for (long end = System.currentTimeMillis() + 5000; started == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(host.get()).getNextStartedActivityForResult();
        }
        assertNotNull(started);
        // Delivers RESULT_OK with PaymentAppStandIn.answer's intent to the host, which is what the
        // library then reports to the ECR.
        shadowOf(host.get()).receiveResult(started.intent, Activity.RESULT_OK, PaymentAppStandIn.answer(started.intent));
        return started.intent;
    }

    private void send(ECRMsg msg) throws IOException {
        // A frame is the message JSON followed by Constant.DELIMITER, with no length prefix.
        out.write(ECRUtils.byteMerger(JsonUtil.beanToJson(msg).getBytes(), Constant.DELIMITER));
    }

    private ECRMsg readMsg() throws IOException {
        byte[] frame = EcrAdapterExample.readFrame(in);
        // Strips the trailing delimiter before parsing; the bytes are decoded with the default
        // charset, as send encodes them.
        return JsonUtil.jsonToBean(new String(frame, 0, frame.length - Constant.DELIMITER.length), ECRMsg.class);
    }

    /**
     * Robolectric's Bluetooth server socket, keeping the one that waits for a peer.
     */
    @Implements(BluetoothServerSocket.class)
    public static class AcceptingServerSocket extends ShadowBluetoothServerSocket {
        /**
         * volatile because accept runs on the channel's thread while the test thread polls this
         * field.
         */
        static volatile AcceptingServerSocket waiting;

        @Implementation
        @Override
        protected BluetoothSocket accept(int timeout) throws IOException {
            // Set before blocking in super.accept, so the test sees the socket while accept is
            // still waiting.
            waiting = this;
            return super.accept(timeout);
        }
    }
}
