/*
 * Runs ApprovalManager.ApprovalProcess for approval, store download and key download against local
 * servers, then reads back what reached its ApprovalEventListener. run() points all three server
 * address settings at one port and registers a listener that stores any callback's outcome in
 * result. It then pumps the main looper until a value arrives. One test replaces the server with a
 * socket that reads requests and never answers, to check the network-cancel path.
 */
package com.zallezo.appvpos.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.zallezo.appvpos.device.usbreader.usbmodule.EncMSRManager;
import com.zallezo.appvpos.listener.ApprovalEventListener;
import com.zallezo.standin.VanApprovalServer;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApprovalManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set from the listener and polled in run()'s loop; each callback overwrites it.
     */
    private final AtomicReference<Object> result = new AtomicReference<>();
    private VanApprovalServer van;

    @After
    public void tearDown() throws Exception {
        if (van != null) van.close();
    }

    @Test
    public void approvalAnsweredByVanReachesListenerAsParsedResult() throws Exception {
        ApprovalResult r = (ApprovalResult) run("approval", simplePay("10000"), null, vanPort());

        assertEquals("0000", r.getResultCode());
        assertTrue(r.getApprovalNo().matches("\\d{8}"));
        assertEquals("10000", r.getAmountNum());
        assertEquals("1000", r.getTaxNum());
        // The server time is checked only by its length, 12 characters.
        assertEquals(12, r.getRespServerTime().length());
        // A successful approval also saves its approval number under LastAuthInfo.
        assertEquals(r.getApprovalNo(), SharedPrefManager.getInstance(context).GetString("LastAuthInfo", "last_auth_info_approval_no", ""));
    }

    @Test
    public void refusedApprovalReportsRejection() throws Exception {
        // VanApprovalServer refuses REFUSED_AMOUNT, so the result has code 8325 and an empty
        // approval number.
        ApprovalResult r = (ApprovalResult) run("approval", simplePay(VanApprovalServer.REFUSED_AMOUNT), null, vanPort());

        assertEquals("8325", r.getResultCode());
        assertTrue(r.getServerMsg().startsWith("거래거절"));
        assertEquals("", r.getApprovalNo());
    }

    @Test
    public void silentServerGetsNetworkCancelThenNoAnswerResult() throws Exception {
        List<String> codes = new CopyOnWriteArrayList<>();
        try (ServerSocket silent = new ServerSocket(0)) {
            new Thread(() -> {
                try {
                    // Two connections are expected: the request, then a network cancel.
                    for (int i = 0; i < 2; i++) {
                        try (Socket s = silent.accept()) { // reads the request, closes without answering
                            // The header is the first 12 bytes, and bytes 10 and 11 hold the
                            // transaction code, so codes records S0 and then S1.
                            byte[] head = s.getInputStream().readNBytes(12);
                            codes.add(new String(head, 10, 2));
                        }
                    }
                } catch (Exception ignored) {
                }
            }).start();
            // Uses the silent socket's port instead of vanPort(), so van stays null here and
            // tearDown skips it.
            ApprovalResult r = (ApprovalResult) run("approval", simplePay("10000"), null, silent.getLocalPort());

            // With no answer, the result is code 8003 after the S1 cancel has been sent.
            assertEquals("8003", r.getResultCode());
            assertEquals(List.of("S0", "S1"), codes);
        }
    }

    @Test
    public void storeDownloadSavesStoreInfo() throws Exception {
        // readerReply(0x00, 51) supplies the reader data, and the storedown callback's ok flag
        // comes back as TRUE.
        assertEquals(Boolean.TRUE, run("storedown", simplePay("0"), readerReply(0x00, 51), vanPort()));

        assertEquals("가맹점 1234567890", SharedPrefManager.getInstance(context).GetString("StoreInfo", "store_name", ""));
        assertTrue(SharedPrefManager.getInstance(context).GetString("StoreInfo", "store_unique_number", "").length() > 0);
    }

    @Test
    public void keyDownloadHandsKeyToReader() throws Exception {
        String key = (String) run("keydown", simplePay("0"), readerReply(0xB1, 54), vanPort());

        // The listener joins code and data with a colon. "B1:01R..." therefore means code B1 and
        // data of "01R" followed by 128 hex digits.
        assertTrue(key, key.matches("B1:01R[0-9A-F]{128}"));
    }

    private int vanPort() throws Exception {
        // Assigned to the field so tearDown closes it.
        van = VanApprovalServer.start(0);
        return van.getPort();
    }

    private Object run(String action, JSONObject request, byte[] readerData, int port) throws Exception {
        for (String server : new String[]{"van_auth", "van_keydown", "van_storedown"}) {
            SharedPrefManager.getInstance(context).SetString("ConfigInfo", server + "_ip", "127.0.0.1");
            SharedPrefManager.getInstance(context).SetString("ConfigInfo", server + "_port", String.valueOf(port));
        }
        ApprovalManager manager = new ApprovalManager(context, request, new EncMSRManager());
        // Each callback stores a value of a different type. Callers cast the returned Object to
        // what their action yields: ApprovalResult, Boolean or String.
        manager.SetApprovalEventListener(new ApprovalEventListener() {
            public void OnApprovalResult(ApprovalResult r) { result.set(r); }
            public void OnApprovalMpmResult(ApprovalResult r) { result.set(r); }
            public void OnApprovalSearchResult(String s) { result.set(s); }
            public void OnStoreDownResult(boolean ok, String msg) { result.set(ok); }
            public void OnKeyDownResult(boolean ok, String code, String data, String dummy) { result.set(code + ":" + data); }
            public void OnError(String msg) { result.set("error " + msg); }
        });
        manager.ApprovalProcess(action, readerData);
        // Waits up to 15 seconds and returns null if no callback arrived.
        long end = System.currentTimeMillis() + 15000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result.get();
    }

    private static JSONObject simplePay(String amount) throws Exception {
        // amount fills amount, orgAmount and totalAmount, while vatAmount stays 1000 for every
        // amount.
        return new JSONObject().put("paymentType", "simplePay").put("tranType", "1").put("tid", "1234567890")
                .put("businessNumber", "2148612345").put("transCode", "S0").put("amount", amount).put("orgAmount", amount)
                .put("vatAmount", "1000").put("serviceAmount", "0").put("taxFreeAmount", "00000000").put("totalAmount", amount)
                .put("orgApprovalNo", "").put("orgTranDate", "").put("installPeriod", "00").put("tranSerial", "093015")
                .put("seumGbun", "  ").put("multiUse", "").put("inputData", "9410012345678901").put("discountAmount", "0")
                .put("offPgToggle", "");
    }

    /** A reader reply: 8 header bytes (byte 3 the order code), then reader info in ASCII. */
    private static byte[] readerReply(int order, int length) {
        // For example, readerReply(0xB1, 54) gives 54 bytes of ASCII '1' (0x31), with byte 3 set
        // to 0xB1.
        byte[] b = new byte[length];
        java.util.Arrays.fill(b, (byte) '1');
        b[3] = (byte) order;
        return b;
    }
}
