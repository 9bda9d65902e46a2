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
 *   (SHA of fields 1 to 3, the TID, business number and software ID that ApprovalManager sends):
 *   "EC" gets key parts of 44, 44 and 40 characters (SHA-512; the BLE readers split the key sync
 *   data at 44 and 88) in fields 6 to 8,
 *   "EK" gets card indicator 01 and two 32-character parts (SHA-256) in fields 9 and 11.
 * - any other STX 'I' frame (approval, cancel, network cancel, search, poll): field 2 is the card
 *   data or the barcode / OTC / MPM transaction number, 4 the amount, 5 the VAT, 7 and 8 the original
 *   approval number and date (yyMMdd). The server remembers what it issued. It refuses (field 1
 *   "거래거절"/"취소거절"/..., field 2 the reason, which the app shows after it):
 *   amount 99999 (LED 'R', "승인금액 초과"); a cancel (S1, 11, E2, E6, 42, D2, B1, BB, Z1, G3) whose
 *   original number and date it never issued (LED 'N', "원거래 없음") or already cancelled (LED 'R',
 *   "기취소 거래"); a G2 poll for an MPM transaction number it never issued (LED 'N', "거래번호 없음");
 *   a request carrying a search block (field "SPS...") whose field 2 is not an OTC it issued and not
 *   yet used (LED 'N', "OTC 불일치"). Everything else is approved (LED 'O', "정상승인") with an
 *   8-digit approval number computed from the request bytes, the server date and time
 *   (yyMMddHHmmss), and the amount and VAT echoed back; the answer header repeats the request's
 *   service letter (WCC) and codes. A merchant-QR request (code G0) also gets the QR to show and the
 *   MPM transaction number (fields 46, 47). Only approvals of new transactions (not cancels, searches
 *   or G0; a G2 poll's approval is the QR payment's) are kept as originals that a cancel can name.
 * - kakao pay / toss pay search: a B0/B1 request whose field 2 is a kakao (281006 + 18 digits) or
 *   toss (7055000[1-3] + 16 digits) barcode and that carries no search block is answered "정상조회"
 *   (LED 'O', no approval number) with field 47, the last field, the 168-character search block:
 *   "SPS" + length "0168", "TTOY" at 14, the way type at 41 ("WAY1" when the barcode's last digit is
 *   even, "WAY2" when odd), the discount at 48 (9 digits, always 0), and at 135 "OTC" + the
 *   20-digit OTC (answer time + 8 digits from the barcode). The second leg (B0/B1 for WAY1, 10/11
 *   for WAY2) carries that OTC in field 2 and the block as a field of its own; it is approved once.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class VanApprovalServer implements Closeable {
    public static final String REFUSED_AMOUNT = "99999";
    private static final byte STX = 0x02, ETX = 0x03, ACK = 0x06;
    private static final Charset EUC_KR = Charset.forName("EUC-KR");
    /** Cancel codes (card, cash receipt, simple pay, merchant QR): fields 7 and 8 carry the original's number and date. */
    private static final Set<String> CANCEL_CODES = Set.of("S1", "11", "E2", "E6", "42", "D2", "B1", "BB", "Z1", "G3");
    /** Kakao pay and toss pay barcodes, the app's BarcodeManager patterns: their B0/B1 request is a search. */
    private static final String PAY_BARCODE = "281006[0-9]{18}|7055000[1-3][0-9]{16}";
    private final ServerSocket server;
    private final Map<String, String> approvals = new HashMap<>(); // approval number -> date (yyMMdd)
    private final Set<String> cancelled = new HashSet<>(), mpmTranNumbers = new HashSet<>(), otcs = new HashSet<>();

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

    /** The answer to a request; the server's memory (approvals, MPM numbers, OTCs) is shared by all connections. */
    private synchronized byte[] approvalAnswer(byte[] req, String[] f) {
        String code = f[0].substring(10, 12), amount = f[4], vat = f[5], time = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
        String original = f.length > 8 ? f[7].trim() : "", searchBlock = "";
        for (int i = 9; i < f.length && searchBlock.isEmpty(); i++) if (f[i].startsWith("SPS")) searchBlock = f[i];
        boolean cancel = CANCEL_CODES.contains(code);
        boolean search = (code.equals("B0") || code.equals("B1")) && searchBlock.isEmpty() && f[2].matches(PAY_BARCODE);
        // a refusal is {LED, field 1, field 2 (the reason, shown after field 1)}
        String[] refusal = amount.equals(REFUSED_AMOUNT) ? new String[]{"R", "거래거절", " 승인금액 초과"}
                : cancel && !(f.length > 8 && f[8].trim().equals(approvals.get(original))) ? new String[]{"N", "취소거절", " 원거래 없음"}
                : cancel && cancelled.contains(original) ? new String[]{"R", "취소거절", " 기취소 거래"}
                : code.equals("G2") && !mpmTranNumbers.contains(f[2]) ? new String[]{"N", "조회거절", " 거래번호 없음"}
                : !searchBlock.isEmpty() && !otcs.remove(f[2]) ? new String[]{"N", "승인거절", " OTC 불일치"} : null;
        String[] a = new String[34];
        Arrays.fill(a, "");
        a[0] = f[0];
        a[1] = refusal != null ? refusal[1] : search ? "정상조회" : "정상승인";
        a[2] = refusal != null ? refusal[2] : search ? "" : String.format("%08d", Math.floorMod(Arrays.hashCode(req), 100000000));
        a[3] = refusal != null ? refusal[0] : "O";
        a[4] = "01";
        a[5] = "스탠드인카드";
        a[6] = f[1].trim();
        a[7] = time;
        a[8] = "0001";
        a[9] = "V";
        a[10] = "N";
        a[11] = "01";
        a[12] = "스탠드인매입";
        a[25] = amount;
        a[26] = vat;
        a[33] = "N";
        if (refusal != null) return frame((String.join("\u001c", a) + "\u001c").substring(1).getBytes(EUC_KR));
        if (!search && !cancel && !code.equals("G0")) approvals.put(a[2], time.substring(0, 6)); // the originals a cancel can name
        if (cancel && !search) cancelled.add(original);
        if (search) {
            // kakao/toss search: field 47 (the last field, so that ETX follows it) is the search block
            String otc = time + String.format("%08d", Math.floorMod(f[2].hashCode(), 100000000));
            otcs.add(otc);
            String way = (f[2].charAt(f[2].length() - 1) - '0') % 2 == 0 ? "WAY1" : "WAY2";
            String body = String.format("%-7s%-4s%-23s%-4s%-3s%09d%-78s%-3s%-30s", "", "TTOY", "", way, "", 0, "", "OTC", otc);
            a = Arrays.copyOf(a, 48);
            Arrays.fill(a, 34, 47, "");
            a[47] = "SPS" + String.format("%04d", body.length() + 7) + body;
            byte[] answer = frame(String.join("\u001c", a).substring(1).getBytes(EUC_KR));
            byte lrc = answer[answer.length - 1];
            if (lrc != ETX && lrc != 0x1c) return answer;
            a[46] = " "; // an LRC of ETX or FS would cut the block off where the app splits the answer
            return frame(String.join("\u001c", a).substring(1).getBytes(EUC_KR));
        }
        if (code.equals("G0")) {
            // merchant QR: field 46 is the QR (4-digit length + Base64), 47 the MPM block with the
            // 20-character transaction number the app then polls with (G2, answered as paid)
            String tranNo = a[7] + a[2], qr = Base64.getEncoder().encodeToString(("MPM" + f[11] + f[1].trim() + ":" + amount + ":" + tranNo).getBytes(EUC_KR));
            mpmTranNumbers.add(tranNo);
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
