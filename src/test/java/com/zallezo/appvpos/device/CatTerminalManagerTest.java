/*
 * Drives CatTerminalManager against a CatTerminalStandIn on a free local port and checks what
 * reaches its CatEventListener. Each test builds a manager through manager(), which records
 * approvals and errors as space-joined strings in results. awaitResult then pumps the main looper
 * until one string arrives and takes it off the front. The tests cover an approval, its cancel, a
 * repeated cancel, an approval whose request lacks the tax, service-fee and tax-free fields, a
 * refused connection and a server that answers with text that is not a response.
 */
package com.zallezo.appvpos.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.listener.CatEventListener;
import com.zallezo.standin.CatTerminalStandIn;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatTerminalManagerTest {

    /**
     * One activity is the context for every manager and for SharedPrefManager, so values a manager
     * stores can be read back through the same instance.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * The listener fills this list and awaitResult drains it in order; a leftover entry would be
     * handed to the next assertion.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Server time of the latest approval, kept so a later cancel can give the original
     * transaction's date.
     */
    private String approvalDate = "";

    @Test
    public void creditApprovalAndCancelReachListenerWithParsedResult() throws Exception {
        // Port 0 lets the system pick a free port, and try-with-resources closes the terminal when
        // the test ends.
        try (CatTerminalStandIn terminal = new CatTerminalStandIn(0)) {
            CatTerminalManager cat = manager(terminal.getPort());

            cat.sendTransactionCat(request("X0", ""));
            // The string is resultCode, card BIN, approval number and amount as the listener joins
            // them; the amount keeps the request's zero padding.
            assertEquals("0000 9410-1234-****-******** 00000001 000010000", awaitResult());
            // The approval number is also kept under LastAuthInfo, so the manager has stored it by
            // the time it reports.
            assertEquals("00000001", SharedPrefManager.getInstance(activity).GetString("LastAuthInfo", "last_auth_info_approval_no", ""));

            // The cancel sends code X1, the approval number just returned and the first six
            // characters of the approval's server time as the original date.
            cat.sendTransactionCat(request("X1", "00000001").put("OrgTranDate", approvalDate.substring(0, 6)));
            assertEquals("0000 9410-1234-****-******** 00000001 000010000", awaitResult());
            cat.sendTransactionCat(request("X1", "00000001").put("OrgTranDate", approvalDate.substring(0, 6)));   // 기취소 거래
            // A second cancel of the same approval comes back as 8325 with empty card, approval
            // and amount fields, which leaves three trailing spaces in the joined string.
            assertEquals("8325   ", awaitResult());
        }
    }

    @Test
    public void approvalIsReportedWhenTheRequestLeavesOutTaxFeeAndTaxFree() throws Exception {
        try (CatTerminalStandIn terminal = new CatTerminalStandIn(0)) {
            JSONObject request = request("X0", "");
            request.remove("Tax");
            request.remove("ServiceFee");
            request.remove("NonTax");
            manager(terminal.getPort()).sendTransactionCat(request);
            assertEquals("0000", awaitResult().split(" ")[0]);
            // The stored amount is "10000" although the request sent "000010000", so leading zeros
            // are dropped before it is stored.
            assertEquals("10000", SharedPrefManager.getInstance(activity).GetString("LastAuthInfo", "last_auth_info_amount", ""));
        }
    }

    @Test
    public void refusedConnectionAndMalformedAnswerReportCommError() throws Exception {
        int closedPort;
        // Opening and then closing a server socket gives a port with no listener, so the connect
        // is refused.
        try (ServerSocket s = new ServerSocket(0)) { closedPort = s.getLocalPort(); }
        manager(closedPort).sendTransactionCat(request("X0", ""));
        assertEquals("5008 단말기 통신 오류", awaitResult());

        try (ServerSocket garbage = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket s = garbage.accept(); OutputStream out = s.getOutputStream()) {
                    // The request is read before replying, so the reply follows the manager's
                    // write; the socket closes after the reply.
                    s.getInputStream().read(new byte[512]);
                    out.write("ERROR".getBytes());
                } catch (Exception ignored) {
                }
            }).start();
            manager(garbage.getLocalPort()).sendTransactionCat(request("X0", ""));
            // An unparseable answer is reported with the same code and message as a refused
            // connection.
            assertEquals("5008 단말기 통신 오류", awaitResult());
        }
    }

    private CatTerminalManager manager(int port) {
        CatTerminalManager cat = new CatTerminalManager(activity, "127.0.0.1", port);
        cat.setCatRequestEventListener(new CatEventListener() {
            @Override
            public void OnApprovalResult(JSONObject requestData, String resultCode, String cardBinNum, String creditMbrCode, String respServerTime, String amountNum, String taxNum, String approvalNo, String issuerCode, String issuerName, String purchaseCode, String purchaseName, String serverMsg, String printMsg, String vanUniqueTranNum, String gaPoint, String balPoint, String nuPoint, String receiptNo, String dccFlag, String wcc) {
                // Only these four fields are recorded, and respServerTime is kept on the side for
                // the cancel.
                results.add(resultCode + " " + cardBinNum + " " + approvalNo + " " + amountNum);
                approvalDate = respServerTime;
            }

            @Override
            public void OnInfoResult(String resultCode, String tid, String businessNum, String storeContact, String storeName, String storeAddress, String ownerName, String approvalCenter) {
            }

            @Override
            public void OnPrintResult(String errorCode) {
            }

            @Override
            public void OnProgressChanged(String progressCode) {
            }

            @Override
            public void OnError(String message, String resultCode) {
                // Errors are recorded as code then message.
                results.add(resultCode + " " + message);
            }
        });
        return cat;
    }

    private static JSONObject request(String tranCode, String orgApprovalNum) throws Exception {
        return new JSONObject().put("TranCode", tranCode).put("Halbu", "00").put("Amount", "000010000")
                .put("Tax", "000001000").put("ServiceFee", "000000000").put("NonTax", "000000000")
                .put("TotalAmount", "11000").put("OrgApprovalNum", orgApprovalNum);
    }

    private String awaitResult() throws InterruptedException {
        // The wait is bounded at 15 seconds of wall time, and "timeout" is returned on expiry so
        // the assertion shows it.
        long end = System.currentTimeMillis() + 15000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            // Callbacks posted to the main looper run only when the test idles it.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return results.isEmpty() ? "timeout" : results.remove(0);
    }
}
