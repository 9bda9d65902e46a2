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
 * A0 status -> B0 "00"; AC reset -> BC "00"; A7 integrity -> B7 "00"; C2 card read -> D2 "00" with the
 * inserted card (IC entry; masked number, service code and read counter from the card's track-2 data,
 * the track-2 data itself as the card-data field (not encrypted), EMV data 9F02 amount and 9A date taken
 * from the request), or, with no card inserted, as soon as insertCard() is called; any other command
 * -> "09" (request out of place). Pad commands: A0 init -> ACK frame; A1 sign screen -> one real-time
 * frame STX '2' B1 x y ETX per point given to setSignature(); A2 complete -> B2; AC cancel -> BC;
 * A3 number entry -> B3 with the digits given to setPinEntry(). setAnswering(false) makes it silent.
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

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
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
        if (connection != null) connection.releaseInterface(usbInterface);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** A card with this track-2 data (PAN=YYMM service code ...) is inserted; a waiting read is answered. */
    public synchronized void insertCard(String track2) {
        this.track2 = track2;
        if (pendingRead != null) answerCardRead(connection, pendingRead);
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
        } catch (IOException | InterruptedException | RuntimeException e) {
            // the app released the interface or the reader was unplugged
        }
    }

    private void answer(Connection conn, byte[] frame) {
        int p = 3;
        if (frame[p] == '2') {
            answerPad(conn, frame[p + 1] & 0xFF);
            return;
        }
        if (frame[p] == '1') p++;
        int cmd = frame[p] & 0xFF;
        switch (cmd) {
            case 0xA0:
                reply(conn, frame, "00", " ");
                break;
            case 0xAC:
                pendingRead = null;
                reply(conn, frame, "00", "");
                break;
            case 0xA7:
                reply(conn, frame, "00", "");
                break;
            case 0xC2:
                pendingRead = frame;
                if (track2 != null) answerCardRead(conn, frame);
                break;
            default:
                reply(conn, frame, "09", "");
        }
    }

    /** D2 data: entry '1' (IC), 11 reserved, PAN length + masked PAN (20), service code (5), read counter,
     * card-data length + data, PIN index "00", EMV flag, EMV data length + data. */
    private void answerCardRead(Connection conn, byte[] request) {
        pendingRead = null;
        String body = new String(request, 3, request.length - 5, StandardCharsets.US_ASCII);
        body = body.substring(body.length() - 37);   // "01" flag "0" amount(9) date-time(14) spaces(10)
        String pan = track2.substring(0, track2.indexOf('='));
        String serviceCode = track2.substring(pan.length() + 5, pan.length() + 8);
        String masked = pan.substring(0, 6) + "*".repeat(pan.length() - 10) + pan.substring(pan.length() - 4);
        String emv = "9F0206000" + body.substring(4, 13) + "9A03" + body.substring(15, 21);
        readCount++;
        String data = "1" + pad("", 11) + String.format("%02d", pan.length()) + pad(masked, 18)
                + pad(serviceCode, 5) + String.format("%04d", readCount)
                + String.format("%04d", track2.length()) + track2 + "00"
                + "T" + String.format("%04d", emv.length()) + emv;
        reply(conn, request, "00", data);
    }

    private void answerPad(Connection conn, int cmd) {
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
        }
    }

    /** Reader reply in the request's framing: [device '1'] cmd+0x10, sequence, code, data, identity. */
    private void reply(Connection conn, byte[] request, String code, String data) {
        boolean multiPad = request[3] == '1';
        int cmdAt = multiPad ? 4 : 3;
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        if (multiPad) head.write('1');
        head.write((request[cmdAt] & 0xFF) + 0x10);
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
