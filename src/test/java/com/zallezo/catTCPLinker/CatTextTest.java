package com.zallezo.catTCPLinker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zallezo.catTCPLinker.TextManager.RequestTextManager;
import com.zallezo.catTCPLinker.TextManager.ResponseTextManager;
import com.zallezo.catTCPLinker.TextManager.TextUtil;
import com.zallezo.catTCPLinker.Thread.SocketHelper;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatTextTest {

    @Test
    public void creditRequestIsFramedWithLengthAndLrc() throws Exception {
        JSONObject json = new JSONObject().put("TranCode", "D1").put("Amount", "1004").put("Halbu", "00");
        RequestTextManager request = new RequestTextManager();
        request.setTranRequestText(json);
        byte[] text = request.getRequestText();

        assertEquals(0x02, text[0]);
        assertEquals(0x03, text[text.length - 2]);
        String body = new String(text, 1, text.length - 2);
        assertEquals(body.length() - 4 + 6, Integer.parseInt(body.substring(0, 4)));
        assertEquals(TextUtil.getLRC(body.getBytes()), text[text.length - 1]);
        assertEquals("D1", request.getTran_Code());
    }

    @Test
    public void approvedResponseIsParsedAndCardMasked() throws Exception {
        String[] fields = new String[52];   // TRAN_JSON_KEYS from index 2 on
        Arrays.fill(fields, "");
        fields[0] = "1004";                 // Amount
        fields[2] = "12345678";             // ApprovalNum
        fields[13] = "9410123456781234";    // CardNum
        fields[17] = "2412311230001";       // ApprovalDate
        StringBuilder frame = new StringBuilder("\u00020200A");
        for (String f : fields) frame.append('\u001C').append(f);
        frame.append('\u0003');

        ResponseTextManager response = new ResponseTextManager();
        response.setTranResponseText(0, frame.toString().getBytes("EUC-KR"));
        JSONObject json = response.getJsonObject();

        assertEquals("0", json.getString("ErrorCode"));
        assertEquals("A", response.getLedCode());
        assertEquals("1004", json.getString("Amount"));
        assertEquals("12345678", json.getString("ApprovalNum"));
        assertEquals("241231123000", json.getString("ApprovalDate"));
        assertEquals(TextUtil.maskNum("9410123456781234"), json.getString("CardNum"));
    }

    @Test
    public void receivedFrameKeepsA0xFfDataByte() throws Exception {
        byte[] frame = {0x02, '1', (byte) 0xFF, 0x03, 0x4C};
        try (ServerSocket server = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket s = server.accept(); OutputStream out = s.getOutputStream()) {
                    out.write(frame);
                    s.getInputStream().read();
                } catch (Exception ignored) {
                }
            }).start();
            SocketHelper socket = new SocketHelper("127.0.0.1", server.getLocalPort());
            socket.connect();
            assertArrayEquals(frame, socket.recv(3000));
            socket.socketClose();
        }
    }
}
