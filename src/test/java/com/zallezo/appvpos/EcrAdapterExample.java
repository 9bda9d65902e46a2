package com.zallezo.appvpos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;

import com.google.gson.JsonParser;
import com.pax.ecradapter.ecrcore.ECRAdapterBinder;
import com.pax.ecradapter.ecrcore.ECRAdapterServer;
import com.pax.ecradapter.ecrcore.ECRAdapterService;
import com.pax.ecradapter.ecrcore.channel.local.TCPServerNativeChannel;
import com.pax.ecradapter.ecrcore.utils.ECRUtils;
import com.pax.ecradapter.ecrsdk.channelHandler.DuplexHandler;
import com.pax.ecradapter.ecrsdk.channelHandler.LogHandler;
import com.pax.ecradapter.ecrsdk.channelPreHandler.DelimiterPreHandler;
import com.pax.ecradapter.ecrsdk.protocol.bean.Constant;
import com.pax.ecradapter.ecrsdk.protocol.bean.ECRMsg;
import com.pax.ecradapter.ecrsdk.protocol.checksum.SHA256ChecksumStrategy;
import com.pax.ecradapter.ecrsdk.resolver.base.PaxResolverInitializer;
import com.pax.ecradapter.ecrsdk.utils.JsonUtil;
import com.pax.ecradapter.opensdk.LifecycleCallbacks;
import com.zallezo.appvpos.view.MainActivity;
import com.zallezo.standin.PaymentAppStandIn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The ECR adapter library as its calling app uses it: LifecycleCallbacks registered on the Application, one of the
 * app's activities open, the payment app (its stand-in) installed, ECRAdapterService started and bound, and a TCP
 * server composed through the binder (delimiter pre-handler, log and duplex handlers, the library's PAX resolvers) and
 * started. An ECR client on 127.0.0.1 then sends a sale and a void of the sale's voucher number; each request and the
 * reply the ECR received are printed. Not part of the test run (the name matches no surefire pattern):
 * mvn -q -B test -Dtest=EcrAdapterExample -Dsurefire.failIfNoSpecifiedTests=false [-Damount=1500]
 */
@RunWith(RobolectricTestRunner.class)
public class EcrAdapterExample {

    private Activity activity;
    private ECRAdapterBinder binder;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This is registered before any activity is built, so the library sees MainActivity
        // created.
        app.registerActivityLifecycleCallbacks(new LifecycleCallbacks());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only these two types resolve. A request of any other type finds no payment app.
        installPaymentApp(app, "sale", "void");

        // Start and bind the service; Robolectric stands for the system, which creates it and hands over its binder.
        Intent service = new Intent(app, ECRAdapterService.class);
        // flags 0 and startId 1, as a first start from the system would pass them.
        ECRAdapterService created = Robolectric.buildService(ECRAdapterService.class, service).create().startCommand(0, 1).get();
        // Without this mapping, Robolectric would hand bindService no binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service,
                new ComponentName(app, ECRAdapterService.class), created.onBind(service));
        app.startService(service);
        app.bindService(service, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder = (ECRAdapterBinder) service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                binder = null;
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected is delivered on the main looper. Until this idle, binder is still
        // null.
        shadowOf(Looper.getMainLooper()).idle();

        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        ECRAdapterServer.Builder builder = new ECRAdapterServer.Builder().setHost("127.0.0.1").setPort(port);
        builder.channel(TCPServerNativeChannel.class);
        builder.setChannelPreHandler(new DelimiterPreHandler(builder));
        builder.addChannelHandler(new LogHandler(builder))
                .addChannelHandler(new DuplexHandler(builder, new PaxResolverInitializer(), new SHA256ChecksumStrategy()));
        int serverId = binder.addEcrAdapterServer(builder.build());
        binder.start(serverId);

        try (Socket ecr = connect(port)) {
            // The amount is parsed as a long so a non-number fails here. It is inserted unquoted
            // as a JSON number.
            String sale = "{\"amount\":" + Long.parseLong(System.getProperty("amount", "1500")) + ",\"currencyCode\":\"410\"}";
            String saleReply = request(ecr, "sale", sale);
            // The void refers to the voucher number the sale reply carried.
            int voucherNo = JsonParser.parseString(saleReply).getAsJsonObject().get("voucherNo").getAsInt();
            request(ecr, "void", "{\"voucherNo\":" + voucherNo + "}");
        } finally {
            // The server is stopped even if a request throws.
            binder.stop(serverId);
        }
    }

    // The payment app, answering the entry intent of each transaction type.
    private static void installPaymentApp(Application app, String... types) {
        ResolveInfo payApp = new ResolveInfo();
        payApp.activityInfo = new ActivityInfo();
        payApp.activityInfo.packageName = "com.pax.edc";
        payApp.activityInfo.name = "com.pax.edc.EntryActivity";
        for (String type : types) {
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(PaymentAppStandIn.ENTRY_ACTION)
                    .addCategory("android.pax.payment." + type).addCategory("com.pax.edc"), payApp);
        }
    }

    private static Socket connect(int port) throws Exception {
        // The sleep in the update clause runs only after a failed attempt. After 5 s the last
        // IOException is rethrown.
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(20)) {
            try {
                Socket socket = new Socket("127.0.0.1", port);
                // A 10 s read timeout, so a missing reply ends the run instead of hanging.
                socket.setSoTimeout(10000);
                return socket;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    // Sends one request as the ECR, lets the payment app stand-in answer, and prints what the ECR received.
    private String request(Socket ecr, String type, String data) throws Exception {
        ECRMsg msg = new ECRMsg.Builder().setDataType(type).setData(data).build();
        String json = JsonUtil.beanToJson(msg);
        System.out.println("ECR -> " + json);
        ecr.getOutputStream().write(ECRUtils.byteMerger(json.getBytes(), Constant.DELIMITER));
        // A reply other than ACK prints "?", but the request carries on.
        System.out.println("ECR <- " + (Arrays.equals(readFrame(ecr.getInputStream()), Constant.ACK) ? "ACK" : "?"));
        // The payment app's entry intent; what the opened activity started itself (its setup screen) is passed over.
        ShadowActivity.IntentForResult started = null;
        // Skips intents the opened activity started itself. Only the ENTRY_ACTION intent is
        // answered, and the loop gives up after 5 s.
        for (long end = System.currentTimeMillis() + 5000; (started == null || !PaymentAppStandIn.ENTRY_ACTION.equals(started.intent.getAction()))
                && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivityForResult();
        }
        if (started == null || !PaymentAppStandIn.ENTRY_ACTION.equals(started.intent.getAction())) throw new IllegalStateException("the payment app was not started");
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, PaymentAppStandIn.answer(started.intent));
        byte[] frame = readFrame(ecr.getInputStream());
        // The delimiter is stripped before parsing.
        String reply = new String(frame, 0, frame.length - Constant.DELIMITER.length);
        System.out.println("ECR <- " + reply);
        return JsonUtil.jsonToBean(reply, ECRMsg.class).getData();
    }

    /** Reads up to and including the next delimiter (ECRAdapterBinderTest reads its frames with it too). */
    public static byte[] readFrame(InputStream in) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int n = Constant.DELIMITER.length;
        // Reads one byte at a time, so nothing past the delimiter is consumed. The frame ends only
        // when its last n bytes equal the delimiter.
        while (frame.size() < n || !Arrays.equals(Arrays.copyOfRange(frame.toByteArray(), frame.size() - n, frame.size()), Constant.DELIMITER)) {
            int b = in.read();
            // If the stream ends before the delimiter arrives, an IOException is thrown rather
            // than a partial frame being returned.
            if (b < 0) throw new IOException("closed");
            frame.write(b);
        }
        return frame.toByteArray();
    }
}
