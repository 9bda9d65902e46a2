/*
 * Stand-in for the ZOA BLE card reader with its built-in printer (reader type TELRENO), the device
 * that ZoaSdkManager reaches through com.telreno.zoablesdk.ble.bleSdk. It is the reader's GATT side:
 * service 6e400001-b5a3-f393-e0a9-e50e24dcca9e with the write characteristic ...0002 (the app's
 * requests) and the notify characteristic ...0003 (the replies, in 20-byte notifications).
 * Under Robolectric a test hooks it into the Bluetooth shadows: ShadowBluetoothLeScanner.addScanResult
 * for the scan, and in ShadowBluetoothDevice's GATT connection interceptor
 * ShadowBluetoothGatt.addDiscoverableService(service), allowCharacteristicNotification(notify),
 * setGattCallback(link(gatt, the app's callback)) and notifyConnection(address).
 *
 * Requests are the frames com.telreno.zoablesdk.Command builds: STX, command, 2-byte length (STX to
 * the end of the data), data, ETX, LRC (XOR after STX); a frame with a wrong LRC gets NAK. Replies
 * have the same form, computed from the request:
 * - A0 info        -> B0: name (16), serial (12), firmware "V1.00", the key it holds: key state ('0'
 *                     before any key, then '1') and key version (2 digits, "00" before any key)
 * - A1 key sync    -> B1: 4-digit length and the SHA-256 of the key data received
 * - A2 key use     -> B2: '0' when the length-prefixed key fits the frame (the key is kept, its version
 *                     one above the last), else '1'
 * - A3 trade       -> B3: 0x00, 5 zero bytes, then the card read the way the request asks (read type
 *                     I = IC, M = swipe): type, fallback code '0', "16" + masked card number (18),
 *                     trade count (4), 2-byte length + 32 bytes encrypted card data (SHA-256 of the
 *                     card number and the request); IC adds PIN index "00", EMV flag 'N' and the
 *                     EMV data as hex tags 9F02 amount, 9A date, 9C type (00 sale, 20 cancel)
 * - A5 verify      -> B5: '0'
 * - E8 print text  -> F8 "00" (the text is kept, see printed()); EA print image (1-bit rows) -> FA "00"
 *                     (the image is kept, see printedImages())
 * - AC reset       -> no reply
 * drop() is the reader switching off: the app's callback gets STATE_DISCONNECTED and nothing more
 * is answered.
 */
package com.zallezo.standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ZoaReaderStandIn {
    private static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final byte STX = 0x02, ETX = 0x03, NAK = 0x15;
    private static final Charset EUC_KR = Charset.forName("euc-kr");

    public final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    public final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private final String name, serial;
    private final String cardNumber;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final StringBuilder printed = new StringBuilder();
    private final List<byte[]> images = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean on = true;
    private int tradeCount = 0;
    private int keyVersion = 0;

    /** name as advertised (16 at most), serial 12 characters, the card the customer presents */
    public ZoaReaderStandIn(String name, String serial, String cardNumber) {
        this.name = name;
        this.serial = serial;
        this.cardNumber = cardNumber;
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
    }

    /** The callback to give the app's GATT connection: it passes everything on and answers the writes. */
    public synchronized BluetoothGattCallback link(BluetoothGatt gatt, BluetoothGattCallback appCallback) {
        this.gatt = gatt;
        this.app = appCallback;
        return new ReaderGattLink(app, this::receive);
    }

    public synchronized void drop() {
        on = false;
        app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** The text printed so far. */
    public synchronized String printed() {
        return printed.toString();
    }

    /** The images printed so far, each as the 1-bit rows received. */
    public synchronized List<byte[]> printedImages() {
        return new ArrayList<>(images);
    }

    private synchronized void receive(byte[] chunk) {
        if (!on) return;
        received.write(chunk, 0, chunk.length);
        byte[] buf = received.toByteArray();
        if (buf.length < 4) return;
        int total = ((buf[2] & 0xFF) << 8 | (buf[3] & 0xFF)) + 2;
        if (buf.length < total) return;
        received.reset();
        byte lrc = 0;
        for (int i = 1; i < total - 1; i++) lrc ^= buf[i];
        if (buf[0] != STX || buf[total - 2] != ETX || lrc != buf[total - 1]) {
            send(frame(NAK, new byte[0]));
            return;
        }
        byte[] reply = answer(buf[1], Arrays.copyOfRange(buf, 4, total - 2));
        if (reply != null) send(reply);
    }

    private byte[] answer(byte command, byte[] data) {
        String text = new String(data, EUC_KR);
        switch (command & 0xFF) {
            case 0xA0:
                return frame(0xB0, ascii(String.format("%-16s%-12sV1.00%c%02d", name, serial, keyVersion > 0 ? '1' : '0', keyVersion)));
            case 0xA1:
                return frame(0xB1, concat(ascii("0032"), sha256(data)));
            case 0xA2: {
                String len = text.substring(14, 18);
                boolean fits = len.matches("\\d{4}") && 18 + Integer.parseInt(len) <= data.length;
                if (fits) keyVersion++;
                return frame(0xB2, ascii(fits ? "0" : "1"));
            }
            case 0xA3:
                return frame(0xB3, trade(text));
            case 0xA5:
                return frame(0xB5, ascii("0"));
            case 0xE8:
                printed.append(text);
                return frame(0xF8, ascii("00"));
            case 0xEA:
                images.add(data);
                return frame(0xFA, ascii("00"));
            default:
                return null;
        }
    }

    // request data: read type (1), trade type (1), request time yyyyMMddHHmmss (14), amount (10)
    private byte[] trade(String request) {
        boolean ic = request.charAt(0) == 'I';
        String masked = cardNumber.substring(0, 6) + "*".repeat(cardNumber.length() - 10) + cardNumber.substring(cardNumber.length() - 4);
        byte[] enc = sha256(ascii(cardNumber + request));
        StringBuilder card = new StringBuilder().append(ic ? 'I' : 'M').append('0')
                .append(String.format("%02d%-18s%04d", cardNumber.length(), masked, ++tradeCount));
        byte[] head = concat(new byte[6], ascii(card.toString()), new byte[]{0, (byte) enc.length}, enc);
        if (!ic) return head;
        String date = request.substring(4, 10);
        String emv = "9F0206" + "00" + request.substring(16, 26) + "9A03" + date + "9C01" + (request.charAt(1) == 'V' ? "20" : "00");
        return concat(head, ascii("00N" + String.format("%04d", emv.length()) + emv));
    }

    private void send(byte[] reply) {
        for (int i = 0; i < reply.length; i += 20) {
            byte[] part = Arrays.copyOfRange(reply, i, Math.min(reply.length, i + 20));
            notify.setValue(part);
            app.onCharacteristicChanged(gatt, notify, part);
        }
    }

    private static byte[] frame(int command, byte[] data) {
        byte[] f = new byte[data.length + 6];
        f[0] = STX;
        f[1] = (byte) command;
        f[2] = (byte) ((data.length + 4) >> 8);
        f[3] = (byte) (data.length + 4);
        System.arraycopy(data, 0, f, 4, data.length);
        f[f.length - 2] = ETX;
        for (int i = 1; i < f.length - 1; i++) f[f.length - 1] ^= f[i];
        return f;
    }

    private static byte[] ascii(String s) {
        return s.getBytes(EUC_KR);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
