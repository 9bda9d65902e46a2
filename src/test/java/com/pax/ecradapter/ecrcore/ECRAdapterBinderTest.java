package com.pax.ecradapter.ecrcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pax.ecradapter.ecrcore.channel.local.TCPServerNativeChannel;
import com.pax.ecradapter.ecrcore.utils.ECRUtils;
import com.pax.ecradapter.ecrsdk.channelHandler.DuplexHandler;
import com.pax.ecradapter.ecrsdk.channelHandler.LogHandler;
import com.pax.ecradapter.ecrsdk.channelPreHandler.DelimiterPreHandler;
import com.pax.ecradapter.ecrsdk.protocol.bean.Constant;
import com.pax.ecradapter.ecrsdk.protocol.bean.ECRMsg;
import com.pax.ecradapter.ecrsdk.protocol.checksum.SHA256ChecksumStrategy;
import com.pax.ecradapter.ecrsdk.utils.JsonUtil;
import com.pax.ecradapter.opensdk.LifecycleCallbacks;
import com.zallezo.standin.PaymentAppStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * An ECR client on 127.0.0.1 talks to a TCP channel of a server started through the service's binder
 * (delimiter framing, log and duplex handlers, PAX resolvers); the payment app is its stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ECRAdapterBinderTest {

    private static final String SALE = "{\"amount\":1500,\"tipAmount\":200,\"currencyCode\":\"410\"}";
    private ActivityController<FragmentActivity> host;
    private ECRAdapterBinder binder;
    private int serverId;
    private Socket ecr;

    @Before
    public void setUp() throws Exception {
        // The host app tracks its activities and has the payment app installed.
        Application app = RuntimeEnvironment.getApplication();
        app.registerActivityLifecycleCallbacks(new LifecycleCallbacks());
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        ResolveInfo payApp = new ResolveInfo();
        payApp.activityInfo = new ActivityInfo();
        payApp.activityInfo.packageName = "com.pax.edc";
        payApp.activityInfo.name = "com.pax.edc.EntryActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(PaymentAppStandIn.ENTRY_ACTION)
                .addCategory("android.pax.payment.sale").addCategory("com.pax.edc"), payApp);

        binder = (ECRAdapterBinder) Robolectric.buildService(ECRAdapterService.class).create().get().onBind(new Intent());
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        ECRAdapterServer.Builder builder = new ECRAdapterServer.Builder().setHost("127.0.0.1").setPort(port);
        builder.channel(TCPServerNativeChannel.class);
        builder.setChannelPreHandler(new DelimiterPreHandler(builder));
        builder.addChannelHandler(new LogHandler(builder)).addChannelHandler(new DuplexHandler(builder));
        serverId = binder.addEcrAdapterServer(builder.build());
        binder.start(serverId);
        long deadline = System.currentTimeMillis() + 5000;
        while (ecr == null) {
            try {
                ecr = new Socket("127.0.0.1", port);
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline) throw e;
                Thread.sleep(20);
            }
        }
        ecr.setSoTimeout(5000);
    }

    @After
    public void tearDown() throws Exception {
        binder.stop(serverId);
        ecr.close();
        host.destroy();
    }

    @Test
    public void saleIsAnsweredWithThePaymentAppsResult() throws Exception {
        send(new ECRMsg.Builder().setDataType("sale").setData(SALE).build());
        assertArrayEquals(Constant.ACK, readFrame());

        ShadowActivity.IntentForResult started = null;
        for (long end = System.currentTimeMillis() + 5000; started == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(host.get()).getNextStartedActivityForResult();
        }
        assertNotNull(started);
        assertTrue(started.intent.hasCategory("android.pax.payment.sale"));
        shadowOf(host.get()).receiveResult(started.intent, Activity.RESULT_OK, PaymentAppStandIn.answer(started.intent));

        ECRMsg response = readMsg();
        assertTrue(response.isResponse());
        assertEquals("sale", response.getDataType());
        assertTrue(new SHA256ChecksumStrategy().check(response.getData(), response.getChecksum()));
        JsonObject result = JsonParser.parseString(response.getData()).getAsJsonObject();
        assertEquals(0, result.get("rspCode").getAsInt());
        assertEquals(1500, result.get("amount").getAsLong());
        assertEquals(200, result.get("tipAmount").getAsLong());
        assertTrue(result.get("voucherNo").getAsInt() > 0);
    }

    @Test
    public void wrongChecksumIsDroppedWhilePingsAreAnswered() throws Exception {
        ECRMsg forged = new ECRMsg.Builder().setDataType("sale").setData(SALE).build();
        forged.setChecksum(new SHA256ChecksumStrategy().getChecksum("{\"amount\":1}"));
        send(forged);
        Thread.sleep(500);
        assertEquals(0, ecr.getInputStream().available());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(host.get()).getNextStartedActivityForResult());

        send(new ECRMsg.Builder().setDataType("heart_req").setData("ping").build());
        assertArrayEquals(Constant.ACK, readFrame());
        ECRMsg pong = readMsg();
        assertEquals("heart_res", pong.getDataType());
        assertEquals("active", pong.getData());

        ecr.getOutputStream().write(Constant.PING);
        assertArrayEquals(Constant.PONG, readFrame());
    }

    private void send(ECRMsg msg) throws IOException {
        ecr.getOutputStream().write(ECRUtils.byteMerger(JsonUtil.beanToJson(msg).getBytes(), Constant.DELIMITER));
    }

    /** Reads up to and including the next DELIMITER. */
    private byte[] readFrame() throws IOException {
        InputStream in = ecr.getInputStream();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int n = Constant.DELIMITER.length;
        while (frame.size() < n || !Arrays.equals(Arrays.copyOfRange(frame.toByteArray(), frame.size() - n, frame.size()), Constant.DELIMITER)) {
            int b = in.read();
            if (b < 0) throw new IOException("closed");
            frame.write(b);
        }
        return frame.toByteArray();
    }

    private ECRMsg readMsg() throws IOException {
        byte[] frame = readFrame();
        return JsonUtil.jsonToBean(new String(frame, 0, frame.length - Constant.DELIMITER.length), ECRMsg.class);
    }
}
