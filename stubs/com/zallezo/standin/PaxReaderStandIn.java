// Stand-in for the PAX card reader (a device), over USB and over Bluetooth LE.
// USB: plugIn()/unplug() put the reader (a "D135 Device" with one CDC data interface, bulk OUT and IN) on
// Robolectric's ShadowUsbManager and broadcast the attach/detach; the data flows through UsbLink, a
// ShadowUsbDeviceConnection whose bulk transfers reach the reader (tests name it in @Config(shadows = ...)).
// BLE: powerOn() makes the reader advertise, bonded, and accept the GATT link of the PAX comm helper stand-in
// (BleComm's service, written in chunks, answered with notifications) over Robolectric's Bluetooth shadows.
// Requests are the frames EncMSRManager.MakeRequestToReader builds: STX, 2-byte length, 0x31, command, 2-digit
// sequence, data, ETX, LRC. Each answer echoes the sequence, then a 2-character result code, data, and the reader's
// name, version and serial: AC reset -> BC; A0 info -> B0; C2 card read (type, discount, 9-digit amount, date) ->
// D2 with an IC card: masked number, transaction counter, encrypted track, EMV data carrying the amount, and 'C'
// in the card-kind byte for an overseas UnionPay card. Key download, each step answered "09" out of turn:
// A1 (request type and institution) -> B1 with them and the key version; A2 (the VAN key "01R" + hex) -> B2
// with the request type, 'R', key version and the length-prefixed hex SHA-256 of the serial and the key, or "10"
// for a key that is not hex; A3 (the VAN check values) -> B3; CA -> DA, the key version going up by one.
package com.zallezo.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.pax.gl.commhelper.impl.BleComm;
import com.zallezo.appvpos.device.usbreader.usbmodule.EncMSRManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

public class PaxReaderStandIn {
    private static final byte STX = 0x02, ETX = 0x03;
    private static volatile PaxReaderStandIn usbReader;

    public final String name;
    public final String version;
    public final String serial;
    /** The IC card in the reader. */
    public String cardNo = "9410123456781234";
    /** The card is an overseas UnionPay card. */
    public boolean overseasUnionPay = false;
    /** When set, the reader takes requests but answers none. */
    public volatile boolean silent = false;
    public UsbDevice usbDevice;

    private final ByteArrayOutputStream toHost = new ByteArrayOutputStream();
    private byte[] recv = new byte[0];
    private int tranCount = 0;
    private int keyVersion = 0;
    private int keyStep = 0;
    private String keyRequest = "";
    private Context context;
    private volatile boolean plugged;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    public PaxReaderStandIn(String name, String version, String serial) {
        this.name = name;
        this.version = version;
        this.serial = serial;
    }

    /** The reader is plugged into the phone (a USB host), not yet permitted. */
    public void plugIn(Context context) {
        this.context = context;
        if (usbDevice == null) {
            UsbInterface data = new UsbInterface(0, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
            data.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                    new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
            UsbConfiguration config = new UsbConfiguration(1, "reader", 0x80, 50);
            config.setInterfaces(new UsbInterface[]{data});
            usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2fb8, 0x1002, 0, 0, 0, "PAX", "D135 Device", "1.00",
                    new UsbConfiguration[]{config}, serial, false, false, false, false, false)
                    .build(new IUsbSerialReader.Stub() {
                        @Override
                        public String getSerial(String packageName) {
                            return serial;
                        }
                    });
        }
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbDevice, false);
        usbReader = this;
        plugged = true;
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
    }

    public void unplug() {
        plugged = false;
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(usbDevice);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
    }

    /** Switches the reader on for Bluetooth LE: advertising as name at address, bonded, accepting connections. */
    public void powerOn(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setGattConnectionInterceptor(g -> accept(g, address));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
    }

    private void accept(BluetoothGatt g, String address) {
        gatt = g;
        BluetoothGattService service = new BluetoothGattService(BleComm.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BleComm.WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(BleComm.NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(BleComm.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowOf(g).addDiscoverableService(service);
        shadowOf(g).allowCharacteristicNotification(notify);
        // The reader's side of the link: sees what the app writes, passes every event on to the app
        app = shadowOf(g).getGattCallback();
        shadowOf(g).setGattCallback(new ReaderGattLink(app, this::receive));
        // As from the Bluetooth stack: GATT events come on a thread of their own, not the app's main thread
        new Thread(() -> shadowOf(g).notifyConnection(address)).start();
    }

    private synchronized void receive(byte[] chunk) {
        byte[] buf = Arrays.copyOf(recv, recv.length + chunk.length);
        System.arraycopy(chunk, 0, buf, recv.length, chunk.length);
        recv = buf;
        while (recv.length >= 3) {
            int total = ((recv[1] & 0xFF) << 8 | (recv[2] & 0xFF)) + 4;
            if (recv[0] != STX) {
                recv = new byte[0];
            } else if (recv.length >= total) {
                byte[] answer = answer(Arrays.copyOf(recv, total));
                recv = Arrays.copyOfRange(recv, total, recv.length);
                if (answer != null && !silent) send(answer);
            } else {
                break;
            }
        }
    }

    private byte[] answer(byte[] req) {
        String seq = new String(req, 5, 2, StandardCharsets.US_ASCII);
        String data = new String(req, 7, req.length - 9, StandardCharsets.US_ASCII);
        switch (req[4] & 0xFF) {
            case 0xAC:
                keyStep = 0;
                return frame(0xBC, seq, "");
            case 0xA1:
                keyStep = 1;
                keyRequest = data;
                return frame(0xB1, seq, data + String.format("%02d", keyVersion));
            case 0xA2:
                if (keyStep != 1) return frame(0xB2, "09", seq, "");
                if (!data.matches("01R[0-9A-Fa-f]+")) return frame(0xB2, "10", seq, "");
                keyStep = 2;
                String block = HexFormat.of().withUpperCase().formatHex(sha256(serial + data));
                return frame(0xB2, seq, keyRequest + "R" + String.format("%02d%04d", keyVersion, block.length()) + block);
            case 0xA3:
                if (keyStep != 2) return frame(0xB3, "09", seq, "");
                keyStep = 3;
                return frame(0xB3, seq, "");
            case 0xCA:
                if (keyStep != 3) return frame(0xDA, "09", seq, "");
                keyStep = 0;
                keyVersion++;
                return frame(0xDA, seq, "");
            case 0xA0:
                return frame(0xB0, seq, "0");
            case 0xC2:
                return frame(0xD2, seq, cardRead(data));
            default:
                return null;
        }
    }

    /** Card read request: "01", transaction type, discount code, 9-digit amount, yyyyMMddHHmmss, 10 spaces. */
    private String cardRead(String req) {
        String amount = req.substring(4, 13);
        String masked = cardNo.substring(0, 6) + "******" + cardNo.substring(12);
        String track = cardNo + "=2912201";
        String enc = HexFormat.of().withUpperCase().formatHex(sha256(track + req.substring(13, 27)));
        // EMV data as hex text: amount authorised (9F02) and transaction currency KRW (5F2A)
        String emv = "9F0206" + String.format("%012d", Long.parseLong(amount)) + "5F2A020410";
        return "1" + req.charAt(2) + (overseasUnionPay ? 'C' : req.charAt(3)) + amount
                + String.format("%02d%-18s", cardNo.length(), masked) + "20100"
                + String.format("%04d", ++tranCount) + String.format("%04d", enc.length()) + enc
                + "00" + "1" + String.format("%04d", emv.length()) + emv;
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] frame(int cmd, String seq, String data) {
        return frame(cmd, "00", seq, data);
    }

    /** STX, length, 0x31, command, sequence echo, result, data, reader name, version and serial, ETX, LRC. */
    private byte[] frame(int cmd, String result, String seq, String data) {
        String trailer = String.format("%-16s%-16s%-10s", name, version, serial);
        byte[] body = ("1" + (char) cmd + seq + result + data + trailer).getBytes(StandardCharsets.ISO_8859_1);
        byte[] packet = new byte[body.length + 5];
        packet[0] = STX;
        System.arraycopy(EncMSRManager.make2ByteLengh(body.length + 1), 0, packet, 1, 2);
        System.arraycopy(body, 0, packet, 3, body.length);
        packet[body.length + 3] = ETX;
        packet[body.length + 4] = (byte) EncMSRManager.LRC(packet, body.length + 4);
        return packet;
    }

    private void send(byte[] frame) {
        if (gatt != null) {
            for (int i = 0; i < frame.length; i += 20) {
                byte[] chunk = Arrays.copyOfRange(frame, i, Math.min(i + 20, frame.length));
                notify.setValue(chunk);
                app.onCharacteristicChanged(gatt, notify, chunk);
            }
            return;
        }
        synchronized (toHost) {
            toHost.writeBytes(frame);
            toHost.notifyAll();
        }
    }

    /** Bulk IN: waits up to timeout for the reader's answer; -1 once the reader is unplugged. */
    private int readToHost(byte[] buffer, int offset, int length, int timeout) {
        synchronized (toHost) {
            long end = System.currentTimeMillis() + timeout;
            try {
                while (plugged && toHost.size() == 0 && System.currentTimeMillis() < end) {
                    toHost.wait(Math.max(1, end - System.currentTimeMillis()));
                }
            } catch (InterruptedException e) {
                return -1;
            }
            if (!plugged) return -1;
            byte[] all = toHost.toByteArray();
            int n = Math.min(length, all.length);
            System.arraycopy(all, 0, buffer, offset, n);
            toHost.reset();
            toHost.write(all, n, all.length - n);
            return n;
        }
    }

    /** The USB link to the plugged reader: bulk OUT goes to the reader, bulk IN brings its answers. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbLink extends ShadowUsbDeviceConnection {
        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            // Every connection in this stub reaches the reader plugged in last, whatever device it
            // was opened for. In Android, a UsbDeviceConnection talks only to the device it was
            // opened on.
            PaxReaderStandIn reader = usbReader;
            if (reader == null || !reader.plugged) return -1;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                reader.receive(Arrays.copyOfRange(buffer, offset, offset + length));
                return length;
            }
            return reader.readToHost(buffer, offset, length, timeout);
        }
    }
}
