/*
 * Stand-in for the USB card reader (the normal reader, and the multi-pad with its sign/PIN pad) and the
 * FTDI USB-serial chip in it, for Robolectric runs. plugIn() puts an FTDI FT232R device (0403:6001, one
 * bulk IN and one bulk OUT endpoint of 64 bytes) into ShadowUsbManager with permission granted; tests
 * declare @Config(shadows = UsbCardReaderStandIn.Connection.class) so that a claimed connection to the
 * device is served by this reader through ShadowUsbDeviceConnection (getOutgoingDataStream /
 * writeIncomingData). unplug() removes the device and sends ACTION_USB_DEVICE_DETACHED.
 *
 * Requests are the frames EncMSRManager builds: STX, 2-byte length, [device '1' reader / '2' pad on the
 * multi-pad], command, ..., ETX, LRC (XOR after STX); a frame with a wrong LRC is ignored. Each reader
 * command is answered with command + 0x10, the request's sequence number, a 2-character code and data,
 * followed by the reader identity (name 16, version 16, serial 10), in the framing of the request:
 * A0 status -> B0 "00"; A7 integrity -> B7 "00";
 * C2 card read -> D2 "00" with the inserted card (IC entry; the overseas-UnionPay mark 'C' as the third
 * byte for a card given to insertOverseasUnionPayCard(); masked number, service code and read counter
 * from the card's track-2 data, the track-2 data itself as the card-data field (not encrypted), EMV data
 * 9F02 amount and 9A date taken from the request, and 50 the chosen application's label), or, with no
 * card inserted, as soon as insertCard() is called. A card inserted with several applications is first
 * answered D6 "00" (the count digit and the 16-character labels); the app's choice C6 "  01 <index>"
 * then gets the D2 of that application;
 * AE identifier read -> BE "00" and C8 barcode read (multi-pad) -> D8 "00", in the layout of D2 with the
 * identifier (swiped entry) or the barcode that setIdentifier() / setBarcode() gave, at once or when it
 * is given;
 * AC reset -> first ends a pending read (its answer with code "64", card not read), then BC "00";
 * key download: A1 -> B1 "00" (the request's two bytes and the reader's key version), A2 with the key
 * data the VAN sent -> B2 "00" (the request's first three bytes, key version, then the reader's data
 * for the second step: the SHA-256 of that key data, 64 hex characters), A3 with the final key -> B3 "00"
 * (the key is kept), CA -> DA "00" once a key is kept (the key version goes up by one), else "09";
 * any other command -> "09" (request out of place).
 * Pad commands: A0 init -> ACK frame; A1 sign screen -> one real-time frame STX '2' B1 x y ETX per point
 * given to setSignature(); A2 complete -> B2; AC cancel -> BC; A3 number entry -> B3 with the digits given
 * to setPinEntry(); A4 PIN entry -> B4 "00" "16" and the PIN block: ISO 9564 format 0 of those digits with
 * the inserted card's number, DES-encrypted under the working key of the request, 16 hex characters.
 * setAnswering(false) makes it silent.
 *
 * As the chip, it sends 64-byte IN packets that start with the two modem-status bytes (01 60).
 * ShadowUsbRequest completes a read only when the whole packet size has arrived, so where a real chip
 * would send a short packet the rest of the packet is zero bytes, which fall outside any STX frame.
 */
package com.zallezo.standin;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

public class UsbCardReaderStandIn {
    private static final List<UsbCardReaderStandIn> PLUGGED = new CopyOnWriteArrayList<>();
    private static final int STX = 0x02, ETX = 0x03, ACK = 0x06, PACKET = 64;

    private final UsbDevice device;
    private final UsbInterface usbInterface;
    private final String identity;
    private volatile boolean answering = true;
    private volatile String track2;
    private volatile int[] signPoints = {};
    private volatile String pinEntry;
    private boolean overseasUnionPay;
    private String[] applications = {};
    private String identifier;
    private String barcode;
    private String injectedKey;
    private int keyVersion;
    private int readCount;
    private Connection connection;
    private byte[] pendingRead;

    public UsbCardReaderStandIn(String serialNumber) {
        UsbEndpoint in = new UsbEndpoint(0x81, 2, PACKET, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, 2, PACKET, 0);
        usbInterface = new UsbInterface(0, 0, "FT232R", 0xFF, 0xFF, 0xFF);
        usbInterface.setEndpoints(new UsbEndpoint[]{in, out});
        UsbConfiguration config = new UsbConfiguration(1, "", 0x80, 45);
        config.setInterfaces(new UsbInterface[]{usbInterface});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "FTDI",
                "FT232R USB UART", "6.00", new UsbConfiguration[]{config}, serialNumber,
                false, false, false, false, false).build(new IUsbSerialReader() {
            public String getSerial(String packageName) {
                return serialNumber;
            }

            public IBinder asBinder() {
                return null;
            }
        });
        identity = pad("STANDIN-READER", 16) + pad("1.0.0", 16) + pad(serialNumber, 10);
    }

    public void plugIn(Context context) {
        PLUGGED.add(this);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    public synchronized void unplug(Context context) {
        PLUGGED.remove(this);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        // Android does not call releaseInterface on a detach; here this call is what ends serve()
        // for the app's connection.
        if (connection != null) connection.releaseInterface(usbInterface);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** Whether a read (card, identifier, barcode) waits for its answer. */
    public synchronized boolean isReading() {
        return pendingRead != null;
    }

    /**
     * A card with this track-2 data (PAN=YYMM service code ...) is inserted; a waiting read is answered.
     * With several application labels the reader asks the app which one to use (D6).
     */
    public synchronized void insertCard(String track2, String... applications) {
        insert(track2, false, applications);
    }

    /** A UnionPay card issued abroad: the reader marks its read data as overseas UnionPay. */
    public synchronized void insertOverseasUnionPayCard(String track2) {
        insert(track2, true);
    }

    private void insert(String track2, boolean overseasUnionPay, String... applications) {
        this.track2 = track2;
        this.overseasUnionPay = overseasUnionPay;
        this.applications = applications;
        answerPendingRead(connection);
    }

    /** The cash-receipt identifier (a card's track-2 data or a number) the customer gives the reader. */
    public synchronized void setIdentifier(String identifier) {
        this.identifier = identifier;
        answerPendingRead(connection);
    }

    public synchronized void setBarcode(String barcode) {
        this.barcode = barcode;
        answerPendingRead(connection);
    }

    public void setSignature(int... xy) {
        signPoints = xy;
    }

    public void setPinEntry(String digits) {
        pinEntry = digits;
    }

    /** Robolectric shadow of the app's connection: a claimed interface of a plugged reader is served by it. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        private volatile boolean released;

        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            boolean claimed = super.claimInterface(intf, force);
            for (UsbCardReaderStandIn reader : PLUGGED) {
                if (claimed && reader.usbInterface == intf) reader.attach(this);
            }
            return claimed;
        }

        /** Also called by unplug(): the app's transfers on this connection fail from then on. */
        @Implementation
        protected boolean releaseInterface(UsbInterface intf) {
            released = true;
            return super.releaseInterface(intf);
        }
    }

    private synchronized void attach(Connection conn) {
        connection = conn;
        pendingRead = null;
        Thread t = new Thread(() -> serve(conn), "UsbCardReaderStandIn");
        t.setDaemon(true);
        t.start();
    }

    private void serve(Connection conn) {
        DataInputStream in = new DataInputStream(conn.getOutgoingDataStream());
        try {
            while (!conn.released) {
                // the pipe wakes a blocked reader only once a second, so new data is polled for
                if (in.available() == 0) {
                    Thread.sleep(5);
                    continue;
                }
                if (in.read() != STX) continue;
                int len = in.readUnsignedShort();
                byte[] frame = new byte[len + 4];
                frame[0] = STX;
                frame[1] = (byte) (len >> 8);
                frame[2] = (byte) len;
                in.readFully(frame, 3, len + 1);
                if (lrc(frame, frame.length - 1) != frame[frame.length - 1] || !answering) continue;
                synchronized (this) {
                    answer(conn, frame);
                }
            }
        } catch (Exception e) {
            // the app released the interface or the reader was unplugged
        }
    }

    private void answer(Connection conn, byte[] frame) throws Exception {
        if (frame[3] == '2') {
            answerPad(conn, frame, frame[4] & 0xFF);
            return;
        }
        String body = body(frame);
        switch (command(frame)) {
            case 0xA0:
                reply(conn, frame, "00", " ");
                break;
            case 0xAC:
                // a reset ends a pending read first
                if (pendingRead != null) reply(conn, pendingRead, "64", "");
                pendingRead = null;
                reply(conn, frame, "00", "");
                break;
            case 0xA7:
                reply(conn, frame, "00", "");
                break;
            case 0xC2:
            case 0xAE:
            case 0xC8:
                pendingRead = frame;
                answerPendingRead(conn);
                break;
            case 0xC6:
                // "  01 <index>": the application the app chose
                int index = Integer.parseInt(body.trim().substring(2).trim());
                if (pendingRead == null || command(pendingRead) != 0xC2 || index >= applications.length) {
                    reply(conn, frame, "09", "");
                } else {
                    answerCardRead(conn, pendingRead, applications[index]);
                }
                break;
            case 0xA1:
                reply(conn, frame, "00", body.substring(0, 2) + String.format("%02d", keyVersion));
                break;
            case 0xA2:
                String secondStep = hex(MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.US_ASCII)));
                reply(conn, frame, "00", body.substring(0, 3) + String.format("%02d", keyVersion)
                        + String.format("%04d", secondStep.length()) + secondStep);
                break;
            case 0xA3:
                injectedKey = body;
                reply(conn, frame, "00", "");
                break;
            case 0xCA:
                if (injectedKey == null) {
                    reply(conn, frame, "09", "");
                } else {
                    injectedKey = null;
                    keyVersion++;
                    reply(conn, frame, "00", "");
                }
                break;
            default:
                reply(conn, frame, "09", "");
        }
    }

    private void answerPendingRead(Connection conn) {
        if (pendingRead == null || conn == null) return;
        int cmd = command(pendingRead);
        if (cmd == 0xC2 && track2 != null) {
            if (applications.length > 1) {
                StringBuilder labels = new StringBuilder("1" + applications.length);
                for (String label : applications) labels.append(pad(label, 16));
                reply(conn, pendingRead, 0xD6, "00", labels.toString());   // which application?
            } else {
                answerCardRead(conn, pendingRead, applications.length == 1 ? applications[0] : null);
            }
        } else if (cmd == 0xAE && identifier != null) {
            reply(conn, pendingRead, "00", readData('2', identifier, null));
            pendingRead = null;
        } else if (cmd == 0xC8 && barcode != null) {
            reply(conn, pendingRead, "00", readData('3', barcode, null));
            pendingRead = null;
        }
    }

    /** D2 with the inserted card (IC entry); EMV data from the request's amount and date, and the label. */
    private void answerCardRead(Connection conn, byte[] request, String application) {
        pendingRead = null;
        String body = body(request);
        body = body.substring(body.length() - 37);   // "01" flag "0" amount(9) date-time(14) spaces(10)
        String emv = "9F0206000" + body.substring(4, 13) + "9A03" + body.substring(15, 21);
        if (application != null) {
            emv += "50" + String.format("%02X", application.length()) + hex(application.getBytes(StandardCharsets.US_ASCII));
        }
        reply(conn, request, "00", readData('1', track2, emv));
    }

    /** Read data: entry ('1' IC, '2' swiped, '3' barcode), a blank, the overseas-UnionPay mark 'C', 9 reserved,
     * for a swiped entry the fallback code "00", number length + masked number (2 + 18, a longer one cut),
     * service code (5), read counter, data length + data, PIN index "00", and for IC the EMV flag and EMV data
     * length + data. */
    private String readData(char entry, String track, String emv) {
        int separator = track.indexOf('=');
        String number = separator < 0 ? track : track.substring(0, separator);
        String serviceCode = separator < 0 ? "" : track.substring(separator + 5, separator + 8);
        String masked = number.length() <= 10 ? number
                : number.substring(0, 6) + "*".repeat(number.length() - 10) + number.substring(number.length() - 4);
        readCount++;
        return entry + " " + (overseasUnionPay && entry == '1' ? "C" : " ") + pad("", 9) + (entry == '2' ? "00" : "")
                + String.format("%02d", number.length()) + pad(masked, 18).substring(0, 18) + pad(serviceCode, 5)
                + String.format("%04d", readCount) + String.format("%04d", track.length()) + track + "00"
                + (emv == null ? "" : "T" + String.format("%04d", emv.length()) + emv);
    }

    private void answerPad(Connection conn, byte[] frame, int cmd) throws Exception {
        switch (cmd) {
            case 0xA0:
                send(conn, withLrc(new byte[]{STX, 0, 2, ACK, ETX, 0}));
                break;
            case 0xA1:
                int[] points = signPoints;
                for (int i = 0; i + 1 < points.length; i += 2) {
                    send(conn, new byte[]{STX, '2', (byte) 0xB1, (byte) points[i], (byte) points[i + 1], ETX});
                }
                break;
            case 0xA2:
            case 0xAC:
                send(conn, frame(new byte[]{'2', (byte) (cmd + 0x10)}, ""));
                break;
            case 0xA3:
                if (pinEntry != null) {
                    send(conn, frame(new byte[]{'2', (byte) 0xB3}, String.format("%02d", pinEntry.length()) + pinEntry));
                }
                break;
            case 0xA4:
                if (pinEntry != null && track2 != null) {
                    send(conn, frame(new byte[]{'2', (byte) 0xB4}, "0016" + pinBlock(frame)));
                }
                break;
        }
    }

    /** ISO 9564 format 0 of the PIN digits and the card number, DES-encrypted under the request's working key
     * (card number, FS, key index (2), working key (16 hex), ...). */
    private String pinBlock(byte[] frame) throws Exception {
        String request = new String(frame, 5, frame.length - 7, StandardCharsets.US_ASCII);
        String workingKey = request.substring(request.indexOf('\u001c') + 3, request.indexOf('\u001c') + 19);
        String number = track2.substring(0, track2.indexOf('='));
        String pinField = String.format("%-16s", "0" + Integer.toHexString(pinEntry.length()) + pinEntry).replace(' ', 'F');
        String numberField = "0000" + number.substring(number.length() - 13, number.length() - 1);
        byte[] clear = new byte[8];
        for (int i = 0; i < 8; i++) {
            clear[i] = (byte) (Integer.parseInt(pinField.substring(2 * i, 2 * i + 2), 16)
                    ^ Integer.parseInt(numberField.substring(2 * i, 2 * i + 2), 16));
        }
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(unhex(workingKey), "DES"));
        return hex(des.doFinal(clear));
    }

    /** The command byte, after the device byte '1' of the multi-pad. */
    private static int command(byte[] frame) {
        return frame[frame[3] == '1' ? 4 : 3] & 0xFF;
    }

    /** The request's data: after the command and the 2-character sequence number, up to ETX. */
    private static String body(byte[] frame) {
        int start = (frame[3] == '1' ? 4 : 3) + 3;
        return new String(frame, start, frame.length - 2 - start, StandardCharsets.US_ASCII);
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format("%02X", b & 0xFF));
        return text.toString();
    }

    private static byte[] unhex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    /** Reader reply in the request's framing: [device '1'] cmd+0x10, sequence, code, data, identity. */
    private void reply(Connection conn, byte[] request, String code, String data) {
        reply(conn, request, command(request) + 0x10, code, data);
    }

    private void reply(Connection conn, byte[] request, int answerCommand, String code, String data) {
        boolean multiPad = request[3] == '1';
        int cmdAt = multiPad ? 4 : 3;
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        if (multiPad) head.write('1');
        head.write(answerCommand);
        head.write(request[cmdAt + 1]);
        head.write(request[cmdAt + 2]);
        send(conn, frame(head.toByteArray(), code + data + identity));
    }

    private static byte[] frame(byte[] head, String text) {
        byte[] data = text.getBytes(StandardCharsets.US_ASCII);
        int len = head.length + data.length + 1;
        byte[] f = new byte[len + 4];
        f[0] = STX;
        f[1] = (byte) (len >> 8);
        f[2] = (byte) len;
        System.arraycopy(head, 0, f, 3, head.length);
        System.arraycopy(data, 0, f, 3 + head.length, data.length);
        f[f.length - 2] = ETX;
        return withLrc(f);
    }

    private static byte[] withLrc(byte[] f) {
        f[f.length - 1] = lrc(f, f.length - 1);
        return f;
    }

    private static byte lrc(byte[] f, int end) {
        int x = 0;
        for (int i = 1; i < end; i++) x ^= f[i] & 0xFF;
        return (byte) x;
    }

    /** As the FTDI chip: 64-byte IN packets, modem status 01 60 then up to 62 data bytes. */
    private static void send(Connection conn, byte[] data) {
        // Packets go out only with an answer. A real FTDI chip also sends packets holding just the
        // two modem-status bytes each time its latency timer runs out.
        for (int off = 0; off < data.length; off += PACKET - 2) {
            byte[] packet = new byte[PACKET];
            packet[0] = 0x01;
            packet[1] = 0x60;
            System.arraycopy(data, off, packet, 2, Math.min(PACKET - 2, data.length - off));
            conn.writeIncomingData(packet);
        }
    }

    private static String pad(String s, int width) {
        return String.format("%-" + width + "s", s);
    }
}
