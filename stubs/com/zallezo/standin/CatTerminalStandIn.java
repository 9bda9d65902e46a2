// Stand-in for the CAT terminal (card payment terminal the app reaches over TCP at settings cat_ip/cat_port).
// It reads the request frames of catTCPLinker (RequestTextManager: transactions and "GD" info;
// KovanCatManager: "PR" print) and answers as CommunicationThread and ResponseTextManager expect:
// ENQ, SYN, a response frame computed from the request, then EOT after the app's ACK; CR when the app
// sends its reset while the card is being read; NAK for a frame whose length, ETX or LRC is wrong.
// Control codes go out four times in a row, the way SocketHelper.recv reads them.
// A transaction answer: a new approval gets the next approval number; a cancel is refused when its
// original number and date (OrgApprovalNum, OrgTranDate yyMMdd) were never approved here ("원거래 없음")
// or are already cancelled ("기취소 거래"). CardNum is the request's IdentificationNum (barcode,
// cash-receipt number) when it carries one, read with Wcc "K"; else, for a card request (X0, X1), the card
// the customer inserts, read with Wcc "I" (IC), and for any other the number keyed or scanned on the
// terminal (`enteredNumber`), Wcc "K". When the request sets SignDataYN "Y"
// and TotalAmount is over 50,000, SignData is the sign pad's image (the strokes in `signature`) as a
// 128x64 1-bit BMP in Base64, SignLen its length; else SignLen is 0000 and SignData empty.
// Run: java -cp target/classes com.zallezo.standin.CatTerminalStandIn [port]
package com.zallezo.standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CatTerminalStandIn implements Closeable {
    private static final int STX = 0x02, ETX = 0x03, EOT = 0x04, ENQ = 0x05, ACK = 0x06, CR = 0x0D, NAK = 0x15, SYN = 0x16;
    private static final Charset EUC_KR = Charset.forName("EUC-KR");
    private static final int CARD_READ_MS = 300;

    // The terminal's own settings and the card the customer presents.
    private static final String TID = "1000000001", BUSINESS_NUM = "1234567890", STORE_NUM = "00112233";
    private static final String CARD_NUM = "9410123456781234";
    private static final long SIGN_OVER = 50000;

    /** What the customer draws on the terminal's sign pad: x,y pairs on the 128x64 sign area. */
    public volatile int[] signature = {10, 20, 60, 40, 110, 30};
    /** What the customer keys or scans on the terminal when the request carries no IdentificationNum. */
    public volatile String enteredNumber = "01012345678";

    private final ServerSocket server;
    private final Map<String, String> approvals = new HashMap<>();   // approval number -> date (yyMMdd)
    private final Set<String> cancelled = new HashSet<>();
    private int approvalSeq;

    public CatTerminalStandIn(int port) throws IOException {
        server = new ServerSocket(port);
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    handle(socket);
                } catch (IOException ignored) {
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void handle(Socket socket) throws IOException {
        socket.setSoTimeout(5000);
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        byte[] frame = readFrame(in);
        String text = frame == null ? "" : new String(frame, 5, frame.length - 7, EUC_KR);
        if (text.startsWith("PR\u001C")) {
            System.out.println("[CAT] print\n" + new String(frame, 8, frame.length - 10, EUC_KR));
            control(out, EOT);
            return;
        }
        String[] head = text.split("\u001C", -1);
        String[] data = head.length == 6 && head[5].length() > 4 ? head[5].substring(4).split("\u001E", -1) : null;
        boolean info = head[0].equals("GD") && head.length == 4;
        if (!info && (data == null || data.length != 15)) {
            control(out, NAK);
            return;
        }
        control(out, ENQ);
        socket.setSoTimeout(CARD_READ_MS);
        try {
            int b = in.read();
            if (b == CR) control(out, CR);
            if (b == CR || b == -1) return;
        } catch (SocketTimeoutException cardRead) {
        }
        control(out, SYN);
        out.write(info ? infoAnswer(head) : tranAnswer(head, data));
        socket.setSoTimeout(5000);
        if (in.read() == ACK) control(out, EOT);
    }

    private byte[] infoAnswer(String[] head) {
        return answer("O", head[1], TID, BUSINESS_NUM, "0212345678", "15880000", "0000", "테스트가맹점", "서울", "홍길동");
    }

    // head: TranCode, Halbu, Amount, OrgTranDate, OrgApprovalNum; data: "", UniqueNum, IdentificationNum,
    // TaxSetting, Tax, ServiceFee, NonTax, "", "", ReceiptYN, SignDataYN, "", "", "", TotalAmount
    private byte[] tranAnswer(String[] head, String[] data) {
        String orgApprovalNum = head[4], time = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
        String led, msg, approvalNum = orgApprovalNum;
        if (orgApprovalNum.isEmpty()) {
            approvalNum = String.format("%08d", ++approvalSeq);
            approvals.put(approvalNum, time.substring(0, 6));
            led = "O";
            msg = "정상승인";
        } else if (!head[3].equals(approvals.get(orgApprovalNum))) {
            led = "N";
            msg = "원거래 없음";
        } else if (!cancelled.add(orgApprovalNum)) {
            led = "R";
            msg = "기취소 거래";
        } else {
            led = "O";
            msg = "정상취소";
        }
        String[] f = new String[52];   // ResponseTextManager TRAN_JSON_KEYS from "Amount" on
        Arrays.fill(f, "");
        f[0] = head[2];
        f[1] = data[4];
        f[2] = approvalNum;
        f[3] = STORE_NUM;
        f[4] = f[6] = "01";
        f[5] = f[7] = "테스트카드";
        boolean inserted = data[2].isEmpty() && head[0].matches("X[01]");
        f[10] = inserted ? "I" : "K";
        f[11] = data[1];
        f[12] = TID;
        f[13] = inserted ? CARD_NUM : data[2].isEmpty() ? enteredNumber : data[2];
        f[14] = head[1];
        f[15] = msg;
        f[17] = time;
        f[18] = approvalNum;
        f[32] = data[5];
        if (led.equals("O") && data[10].equals("Y") && data[14].matches("\\d+") && Long.parseLong(data[14]) > SIGN_OVER) {
            String sign = Base64.getEncoder().encodeToString(signImage());
            f[50] = String.format("%04d", sign.length());
            f[51] = sign;
        } else {
            f[50] = "0000";
        }
        return answer(led, f);
    }

    // The sign pad's 128x64 image as a 1-bit BMP: 62-byte header, black/white palette, the strokes' pixel rows
    private byte[] signImage() {
        ByteBuffer bmp = ByteBuffer.allocate(62 + 64 * 16).order(ByteOrder.LITTLE_ENDIAN);
        bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(62).putInt(40).putInt(128).putInt(64)
                .putShort((short) 1).putShort((short) 1).putInt(0).putInt(64 * 16).putInt(3780).putInt(3780).putInt(0).putInt(0)
                .putInt(0).putInt(0x00FFFFFF).put(DeviceControlSignPad.draw(signature));
        return bmp.array();
    }

    // STX, total length (4), LedCode, GS + field for each field, ETX, LRC of length through ETX
    private static byte[] answer(String led, String... fields) {
        StringBuilder body = new StringBuilder(led);
        for (String field : fields) body.append('\u001C').append(field);
        byte[] bytes = body.append('\u0003').toString().getBytes(EUC_KR);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(STX);
        frame.writeBytes(String.format("%04d", bytes.length + 6).getBytes(EUC_KR));
        frame.writeBytes(bytes);
        byte lrc = 0;
        byte[] all = frame.toByteArray();
        for (int i = 1; i < all.length; i++) lrc ^= all[i];
        frame.write(lrc);
        return frame.toByteArray();
    }

    // The request frame (STX through LRC) or null when its length, ETX or LRC is wrong.
    private static byte[] readFrame(InputStream in) throws IOException {
        if (in.read() != STX) return null;
        byte[] len = in.readNBytes(4);
        if (len.length < 4 || !new String(len, EUC_KR).matches("\\d{4}")) return null;
        int total = Integer.parseInt(new String(len, EUC_KR));
        if (total < 8) return null;
        byte[] frame = new byte[total];
        frame[0] = STX;
        System.arraycopy(len, 0, frame, 1, 4);
        if (in.readNBytes(frame, 5, total - 5) < total - 5 || frame[total - 2] != ETX) return null;
        byte lrc = 0;
        for (int i = 1; i < total - 1; i++) lrc ^= frame[i];
        return lrc == frame[total - 1] ? frame : null;
    }

    private static void control(OutputStream out, int code) throws IOException {
        out.write(new byte[]{(byte) code, (byte) code, (byte) code, (byte) code});
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        CatTerminalStandIn terminal = new CatTerminalStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 9100);
        System.out.println("CAT terminal stand-in listening on port " + terminal.getPort());
        Thread.currentThread().join();
    }
}
