/*
 * Stand-in for the VAN approval server that ApprovalManager talks to over TCP (approval and cancel,
 * network cancel, key download and store download), for runs and tests on 127.0.0.1. One port
 * serves every request type; the app finds it through the ConfigInfo settings van_auth_ip/_port,
 * van_keydown_ip/_port and van_storedown_ip/_port.
 *
 * Requests are the frames EncMSRManager builds: STX, header, FS-separated fields, ETX, LRC.
 * - STX 'p' ... (store download): answers one record frame at a time, STX 'L' code value ETX LRC,
 *   waiting for the app's ACK after each: L1400 store name "가맹점 <tid>", L1401 address
 *   "사업자 <business number>", L1800 unique number <tid><business number>; then the end frame
 *   STX 'p' 'E' 'O' ETX LRC.
 * - STX 'I' x len "DK1" "EC"/"EK" (key download): answers 'O' with key data derived from the request
 *   (SHA of the firmware, model and reader-name fields): "EC" gets key parts of 44, 44 and 40
 *   characters (SHA-512; the BLE readers split the key sync data at 44 and 88) in fields 6 to 8,
 *   "EK" gets card indicator 01 and two 32-character parts (SHA-256) in fields 9 and 11.
 * - any other STX 'I' frame (approval, cancel, network cancel): field 4 is the amount, 5 the VAT,
 *   7 the original approval number. The rule: amount 99999 is refused (LED 'R', "거래거절");
 *   everything else is approved (LED 'O', "정상승인") with an 8-digit approval number computed
 *   from the request bytes, the server date and time (yyMMddHHmmss), and the amount and VAT echoed
 *   back; the answer header repeats the request's service letter (WCC) and codes. A merchant-QR
 *   request (code G0) also gets the QR to show and the MPM transaction number (fields 46, 47).
 * Answers carry the length header and LRC the app's TCP client and recvToSocket parse.
 */
package com.zallezo.standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

public class VanApprovalServer implements Closeable {
    public static final String REFUSED_AMOUNT = "99999";
    private static final byte STX = 0x02, ETX = 0x03, ACK = 0x06;
    private static final Charset EUC_KR = Charset.forName("EUC-KR");
    private final ServerSocket server;

    private VanApprovalServer(int port) throws IOException {
        server = new ServerSocket(port);
        Thread t = new Thread(this::acceptLoop, "VanApprovalServer");
        t.setDaemon(true);
        t.start();
    }

    public static VanApprovalServer start(int port) throws IOException {
        return new VanApprovalServer(port);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        VanApprovalServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 5317);
        System.out.println("VAN approval stand-in listening on port " + s.getPort());
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> serve(socket), "VanApprovalServer-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(60000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] req = readFrame(in);
            if (req == null) return;
            String[] f = new String(req, EUC_KR).split("\u001c", -1);
            if (req[1] == 'p') {
                String tid = f.length > 4 ? f[4] : "", biz = f[0].substring(2);
                for (String record : new String[]{"L1400가맹점 " + tid, "L1401사업자 " + biz, "L1800" + tid + biz}) {
                    out.write(frame(record.getBytes(EUC_KR)));
                    out.flush();
                    int b;
                    while ((b = in.read()) != ACK) if (b < 0) return;
                }
                out.write(frame("pEO".getBytes(EUC_KR)));
            } else {
                String code = f[0].substring(10, 12);
                out.write(code.equals("EC") || code.equals("EK") ? keyDownAnswer(f, code) : approvalAnswer(req, f));
            }
            out.flush();
            while (in.read() >= 0) { } // the app closes the connection once it has the answer
        } catch (Exception e) {
            // connection dropped: nothing to answer
        }
    }

    /** Reads STX ... ETX LRC; an 'I' header's 4-digit length gives the frame size, else ETX ends it. */
    private static byte[] readFrame(InputStream in) throws IOException {
        int c;
        while ((c = in.read()) != STX) if (c < 0) return null; // skips ACKs and padding
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(STX);
        int len = 0;
        while (len == 0 || f.size() < len) {
            if ((c = in.read()) < 0) return null;
            f.write(c);
            byte[] b = f.toByteArray();
            if (b.length == 7 && b[1] == 'I' && new String(b, 3, 4).matches("\\d{4}")) len = Integer.parseInt(new String(b, 3, 4));
            else if (len == 0 && c == ETX) len = b.length + 1;
        }
        return f.toByteArray();
    }

    private static byte[] keyDownAnswer(String[] f, String code) throws Exception {
        String key = hex(MessageDigest.getInstance("SHA-256").digest((f[1] + f[2] + f[3]).getBytes(EUC_KR)));
        String[] a = new String[12];
        Arrays.fill(a, "");
        a[0] = f[0];
        a[1] = "O";
        if (code.equals("EC")) {
            String keys = hex(MessageDigest.getInstance("SHA-512").digest((f[1] + f[2] + f[3]).getBytes(EUC_KR)));
            a[6] = keys.substring(0, 44);
            a[7] = keys.substring(44, 88);
            a[8] = keys.substring(88);
            a[10] = "0";
        } else {
            a[9] = key.substring(0, 32);
            a[10] = "01";
            a[11] = key.substring(32);
        }
        return frame((String.join("\u001c", a) + "\u001c").substring(1).getBytes(EUC_KR));
    }

    private static byte[] approvalAnswer(byte[] req, String[] f) {
        String amount = f[4], vat = f[5];
        boolean refused = amount.equals(REFUSED_AMOUNT);
        String[] a = new String[34];
        Arrays.fill(a, "");
        a[0] = f[0];
        a[1] = refused ? "거래거절" : "정상승인";
        a[2] = refused ? " 승인금액 초과" : String.format("%08d", Math.floorMod(Arrays.hashCode(req), 100000000));
        a[3] = refused ? "R" : "O";
        a[4] = "01";
        a[5] = "스탠드인카드";
        a[6] = f[1].trim();
        a[7] = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
        a[8] = "0001";
        a[9] = "V";
        a[10] = "N";
        a[11] = "01";
        a[12] = "스탠드인매입";
        a[25] = amount;
        a[26] = vat;
        a[33] = "N";
        if (f[0].substring(10, 12).equals("G0")) {
            // merchant QR: field 46 is the QR (4-digit length + Base64), 47 the MPM block with the
            // 20-character transaction number the app then polls with (G2, answered as paid)
            String tranNo = a[7] + a[2], qr = Base64.getEncoder().encodeToString(("MPM" + f[11] + f[1].trim() + ":" + amount + ":" + tranNo).getBytes(EUC_KR));
            a = Arrays.copyOf(a, 48);
            Arrays.fill(a, 34, 46, "");
            a[46] = String.format("%04d", qr.length()) + qr;
            a[47] = String.format("%-69s", "MPM0000" + "0000" + tranNo);
        }
        return frame((String.join("\u001c", a) + "\u001c").substring(1).getBytes(EUC_KR));
    }

    /** STX + body + ETX + LRC; a body starting "I" + letter + 4 digits gets its length filled in. */
    private static byte[] frame(byte[] body) {
        byte[] p = new byte[body.length + 3];
        p[0] = STX;
        System.arraycopy(body, 0, p, 1, body.length);
        if (body.length > 6 && body[0] == 'I') System.arraycopy(String.format("%04d", p.length).getBytes(), 0, p, 3, 4);
        p[p.length - 2] = ETX;
        for (int i = 1; i < p.length - 1; i++) p[p.length - 1] ^= p[i];
        return p;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x));
        return s.toString();
    }
}
