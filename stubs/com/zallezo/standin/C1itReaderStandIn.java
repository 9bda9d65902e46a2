// Stand-in for the C1IT BLE card reader (a device). Over Robolectric's Bluetooth shadows it advertises
// (ShadowBluetoothLeScanner scan result), is bonded, accepts the GATT connection (ShadowBluetoothDevice's
// connection interceptor, ShadowBluetoothGatt services) with the reader's UART service, and answers each
// frame written to RX with notifications on TX: STX, reply command, 2-byte length, data, ETX, LRC,
// computed from the request: A0 info -> B0 (name, serial, version, key version); A1 key sync (request time,
// VAN code, three keys) -> B1 with a 4-digit length and the hex SHA-256 of the serial and the keys received;
// A2 key use (request time and check values) -> B2 '0' when its time is that of the last key sync (the key
// version then goes up by one), else '1'; A3 trade -> B3; A5 verify -> B5; C6 print -> C6 '0' with the text
// kept (printed()), or '1' when the frame's length or LRC is wrong; AC reset has no reply.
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
import android.os.Handler;
import android.os.Looper;

import com.solvero.lib.Command;
import com.solvero.lib.POSHelper;
import com.solvero.lib.ble.bleDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class C1itReaderStandIn {
    public final String name;
    public final String address;
    public final String serial;
    public final String version;
    /** The card in the reader. */
    public String cardNo = "9410123456781234";
    /** When set, the reader drops the BLE link on the next trade request instead of answering. */
    public boolean dropOnTrade = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic tx;
    private boolean notifying = false;
    private byte[] recv = new byte[0];
    private int tranCount = 0;
    private int keyVersion = 0;
    private String keySyncTime = null;
    private final StringBuilder printed = new StringBuilder();

    public C1itReaderStandIn(String name, String address, String serial, String version) {
        this.name = name;
        this.address = address;
        this.serial = serial;
        this.version = version;
    }

    /** Switches the reader on: Bluetooth on, paired with the phone, advertising, accepting connections. */
    public void powerOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        shadowDevice.setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
    }

    /** The text printed so far. */
    public synchronized String printed() {
        return printed.toString();
    }

    /** The reader goes out of range: the link drops. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    private void accept(BluetoothGatt g) {
        gatt = g;
        ShadowBluetoothGatt shadowGatt = shadowOf(g);
        BluetoothGattService service = new BluetoothGattService(bleDevice.UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(bleDevice.UART_RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        tx = new BluetoothGattCharacteristic(bleDevice.UART_TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(bleDevice.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(tx);

        // The reader's side of the link: sees what the app writes, passes every event on to the app
        app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new ReaderGattLink(app, this::receive) {
            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                super.onDescriptorWrite(gatt, d, status);
            }
        });
        handler.post(() -> shadowGatt.notifyConnection(address));
    }

    private void receive(byte[] chunk) {
        byte[] buf = new byte[recv.length + chunk.length];
        System.arraycopy(recv, 0, buf, 0, recv.length);
        System.arraycopy(chunk, 0, buf, recv.length, chunk.length);
        recv = buf;
        if (recv.length < 4) return;
        int total = POSHelper.byte2Int(POSHelper.getBytesBuffer(recv, 2, 2)) + 2;
        if (recv.length < total) return;
        byte[] request = POSHelper.getBytesBuffer(recv, 0, total);
        recv = POSHelper.getBytesBuffer(recv, total, recv.length - total);
        handler.post(() -> answer(request));
    }

    private void answer(byte[] req) {
        byte[] data = POSHelper.getBytesBuffer(req, 4, req.length - 6);
        switch (req[1]) {
            case (byte) 0xA0:
                notify(frame(0xB0, String.format("%-16s%-12s %-4s %02d", name, serial, version, keyVersion).getBytes()));
                break;
            case (byte) 0xA1: {
                // request time (14), VAN code (1), then the keys
                keySyncTime = new String(data, 0, 14);
                byte[] keys = Arrays.copyOfRange(data, 15, data.length);
                String block = HexFormat.of().withUpperCase().formatHex(sha256(serial.getBytes(), keys));
                notify(frame(0xB1, (String.format("%04d", block.length()) + block).getBytes()));
                break;
            }
            case (byte) 0xA2: {
                boolean synced = keySyncTime != null && new String(data).startsWith(keySyncTime);
                if (synced) {
                    keyVersion++;
                    keySyncTime = null;
                }
                notify(frame(0xB2, (synced ? "0" : "1").getBytes()));
                break;
            }
            case (byte) 0xA5:
                notify(frame(0xB5, "0".getBytes()));
                break;
            case (byte) 0xC6: {
                boolean intact = Arrays.equals(req, frame(0xC6, data));
                if (intact) {
                    synchronized (this) {
                        printed.append(new String(data, Charset.forName("euc-kr")));
                    }
                }
                notify(frame(0xC6, (intact ? "0" : "1").getBytes()));
                break;
            }
            case (byte) 0xA3:
                if (dropOnTrade) {
                    dropLink();
                } else {
                    notify(frame(0xB3, trade(new String(data))));
                }
                break;
            default:
                break;
        }
    }

    /** Trade request: read type I/M, trade type S/V, yyyyMMddHHmmss, 9-digit amount. */
    private byte[] trade(String req) {
        char readType = req.charAt(0);
        String amount = req.substring(16);
        byte[] track = (cardNo + "=2912").getBytes();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(String.format("%-16s", name).getBytes());
        out.write(0x00);                                   // result: card read
        out.writeBytes("00000".getBytes());
        out.write(readType);
        out.write('0');                                    // fallback reason
        out.writeBytes(String.format("%-20s", cardNo.substring(0, 6) + "******" + cardNo.substring(12)).getBytes());
        out.writeBytes(String.format("%04d", ++tranCount).getBytes());
        out.writeBytes(String.format("%04d", track.length).getBytes());
        out.writeBytes(track);
        out.writeBytes("00".getBytes());                  // no PIN
        if (readType == 'I') {
            // EMV data: amount authorised (9F02), 6-byte BCD
            byte[] bcd = new byte[6];
            String digits = String.format("%012d", Long.parseLong(amount));
            for (int i = 0; i < 6; i++) {
                bcd[i] = (byte) Integer.parseInt(digits.substring(i * 2, i * 2 + 2), 16);
            }
            out.write('1');
            out.writeBytes(String.format("%04d", 3 + bcd.length).getBytes());
            out.writeBytes(new byte[]{(byte) 0x9F, 0x02, 0x06});
            out.writeBytes(bcd);
        }
        return out.toByteArray();
    }

    private static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) digest.update(part);
            return digest.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] frame(int cmd, byte[] data) {
        byte[] packet = new byte[4 + data.length];
        byte[] len = POSHelper.intTo2ByteArray(packet.length);
        packet[0] = Command.STX;
        packet[1] = (byte) cmd;
        packet[2] = len[0];
        packet[3] = len[1];
        System.arraycopy(data, 0, packet, 4, data.length);
        return Command.makeLrcData(packet);
    }

    private void notify(byte[] frame) {
        if (!notifying) return;
        for (int i = 0; i < frame.length; i += 20) {
            byte[] chunk = POSHelper.getBytesBuffer(frame, i, Math.min(20, frame.length - i));
            tx.setValue(chunk);
            app.onCharacteristicChanged(gatt, tx, chunk);
        }
    }
}
