/*
 * Opens an FTDI USB-serial chip through the Android USB Host API and exposes it as a byte stream.
 * OpenUsb picks the first listed FTDI device that matches the optional serial filter, asks for
 * permission if needed, then configures the port and starts a daemon reader thread. That thread
 * strips the modem-status prefix from each IN packet and queues the data bytes, which read drains
 * and write sends over the bulk OUT endpoint. mConnection is the shared open/closed switch:
 * isConnected, write and the reader loop all check it, and CloseUsb or a matching detach intent
 * clears it.
 */
package com.zallezo.appvpos.device.usbreader.usbmodule;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import com.zallezo.appvpos.common.LogcatManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * FTDI USB 시리얼 드라이버 (Android USB Host API)
 * 포트 설정은 8N1, 흐름제어 없음. 수신 패킷마다 앞 2바이트(모뎀 상태)를 떼고 데이터만 버퍼에 쌓는다.
 */
public class FTDriver {
    /**
     * Supported chips. findId matches only vendor and product id, and the channel count decides
     * the port index and baud index layout in open.
     */
    private static final UsbId[] IDS = {
            new UsbId(0x0403, 0x6001, 0x0600, 1, FTDICHIPTYPE.FT232RL),
            new UsbId(0x0403, 0x6010, 0x0500, 2, FTDICHIPTYPE.FT2232C),
            new UsbId(0x0403, 0x6011, 0x0800, 4, FTDICHIPTYPE.FT4232HL),
            new UsbId(0x0403, 0x6014, 0x0900, 1, FTDICHIPTYPE.FT232H),
            new UsbId(0x0403, 0x6015, 0x1000, 1, FTDICHIPTYPE.FT230X),
    };
    /**
     * FTDI vendor control request codes, sent as vendor OUT control transfers on the selected
     * port.
     */
    private static final int SIO_RESET = 0, SIO_SET_FLOW_CTRL = 2, SIO_SET_BAUD_RATE = 3, SIO_SET_DATA = 4;
    private static final int REQTYPE_OUT = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
    private static final int DATA_8N1 = 8;      // 8 data bits, parity none, 1 stop bit, no break
    private static final int TIMEOUT_MS = 1000;
    private static final int READ_WAIT_MS = 100;
    /**
     * Each IN packet starts with two modem-status bytes that are not serial data.
     */
    private static final int MODEM_STATUS_LEN = 2;

    private final UsbManager mManager;
    private PendingIntent mPermissionIntent;
    private String mSerialNumber = "";
    private volatile UsbDevice mDevice;
    private volatile UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mEndpointOut;
    private UsbRequest mReadRequest;
    /**
     * Unbounded queue filled by the reader thread and drained by read. It is cleared only when a
     * new port is opened, not when one is closed.
     */
    private final LinkedBlockingQueue<Byte> mReceived = new LinkedBlockingQueue<>();

    public FTDriver(Context context, UsbManager usbManager) {
        mManager = usbManager;
    }

    public void setPermissionIntent(PendingIntent pi) {
        mPermissionIntent = pi;
    }

    /** OpenUsb 가 열 장치의 시리얼번호 (빈 값이면 처음 찾은 FTDI 장치) */
    public void SetSerialNumber(String serial) {
        // Null is treated like the empty string, which means OpenUsb takes the first FTDI device
        // it finds.
        mSerialNumber = serial == null ? "" : serial;
    }

    public JSONArray GetDeviceList() {
        JSONArray list = new JSONArray();
        for (UsbDevice device : mManager.getDeviceList().values()) {
            // Only devices in IDS are listed. Without permission, serial_number falls back to the
            // device path.
            if (findId(device) == null) continue;
            try {
                JSONObject obj = new JSONObject();
                obj.put("device_name", device.getManufacturerName());
                obj.put("serial_number", serialOf(device));
                obj.put("deviceName", device.getDeviceName());
                obj.put("hasPermission", mManager.hasPermission(device));
                list.put(obj);
            } catch (Exception e) {
                LogcatManager.ShowLogcat(Log.DEBUG, "[FTDriver] GetDeviceList Exception = " + e.getMessage());
            }
        }
        return list;
    }

    public boolean isConnected() {
        return mConnection != null;
    }

    public boolean OpenUsb(int baudrate) {
        for (UsbDevice device : mManager.getDeviceList().values()) {
            UsbId id = findId(device);
            // Devices that are not FTDI, or whose serial differs from a non-empty filter, are
            // skipped.
            if (id == null || (mSerialNumber.length() > 0 && !mSerialNumber.equals(serialOf(device)))) continue;
            if (!mManager.hasPermission(device)) {
                // 권한 결과는 USB_PERMISSION 브로드캐스트로 UsbReceiver 에 전달된다.
                if (mPermissionIntent != null) mManager.requestPermission(device, mPermissionIntent);
                // Returns false right after the permission request. The caller must call OpenUsb
                // again once permission is granted.
                return false;
            }
            // The first matching device decides the result; if opening it fails, no other device
            // is tried.
            return open(device, id, baudrate);
        }
        LogcatManager.ShowLogcat(Log.DEBUG, "[FTDriver] FTDI 장치 없음 [" + mSerialNumber + "]");
        return false;
    }

    private boolean open(UsbDevice device, UsbId id, int baudrate) {
        UsbDeviceConnection conn = mManager.openDevice(device);
        if (conn == null) return false;
        // Only interface 0 is claimed, and on multi-channel chips the port is fixed to A.
        UsbInterface intf = device.getInterface(0);
        if (!conn.claimInterface(intf, true)) {
            conn.close();
            return false;
        }
        UsbEndpoint in = null, out = null;
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep;
            else out = ep;
        }
        // 멀티 채널 칩은 wIndex 하위 바이트에 포트 번호(A=1)를 준다.
        int port = id.mNumOfChannels > 1 ? 1 : 0;
        int divisor = baudDivisor(baudrate);
        // At 9600 baud the divisor is 16696, so wValue is 16696 and the high part is 0. The baud
        // index is then 0 on single-channel chips and (0 << 8) | 1 = 1 on multi-channel ones.
        int baudIndex = id.mNumOfChannels > 1 ? ((divisor >> 16) << 8) | port : divisor >> 16;
        UsbRequest request = new UsbRequest();
        // Checks run in order and stop at the first failure: both bulk endpoints must exist, then
        // reset, 8N1, no flow control and baud rate must each return a non-negative result, then
        // the read request must bind to the IN endpoint.
        if (in == null || out == null
                || conn.controlTransfer(REQTYPE_OUT, SIO_RESET, 0, port, null, 0, TIMEOUT_MS) < 0
                || conn.controlTransfer(REQTYPE_OUT, SIO_SET_DATA, DATA_8N1, port, null, 0, TIMEOUT_MS) < 0
                || conn.controlTransfer(REQTYPE_OUT, SIO_SET_FLOW_CTRL, 0, port, null, 0, TIMEOUT_MS) < 0
                || conn.controlTransfer(REQTYPE_OUT, SIO_SET_BAUD_RATE, divisor & 0xFFFF, baudIndex, null, 0, TIMEOUT_MS) < 0
                || !request.initialize(conn, in)) {
            // Every failure path releases the interface and closes the connection, so no half-open
            // port stays behind.
            conn.releaseInterface(intf);
            conn.close();
            return false;
        }
        // Bytes left over from an earlier session are dropped before the new one starts.
        mReceived.clear();
        mDevice = device;
        mInterface = intf;
        mEndpointOut = out;
        mReadRequest = request;
        // Assigned last and before the thread starts. The loop runs only while mConnection equals
        // its own conn, so starting the thread before this line would end it at once.
        mConnection = conn;
        final int packetSize = in.getMaxPacketSize();
        Thread reader = new Thread(() -> receiveLoop(conn, request, packetSize), "FTDriver-read");
        // As a daemon, the reader thread does not keep the process alive.
        reader.setDaemon(true);
        reader.start();
        LogcatManager.ShowLogcat(Log.DEBUG, "[FTDriver] OpenUsb " + id.mType + " " + device.getDeviceName() + " " + baudrate);
        return true;
    }

    /** 수신 스레드: 패킷을 받아 모뎀 상태 2바이트를 떼고 데이터만 쌓는다. 포트가 닫히면 끝난다. */
    private void receiveLoop(UsbDeviceConnection conn, UsbRequest request, int packetSize) {
        ByteBuffer buffer = ByteBuffer.allocate(packetSize);
        try {
            // The loop also ends when CloseUsb clears mConnection or a later open replaces it.
            while (mConnection == conn) {
                buffer.clear();
                // The loop stops if queuing fails or if requestWait returns some other request on
                // this connection.
                if (!request.queue(buffer) || conn.requestWait() != request) break;
                // Bytes from index 2 up to the buffer position are data. A 5-byte packet adds 3
                // bytes, and a status-only packet adds none.
                for (int i = MODEM_STATUS_LEN; i < buffer.position(); i++) {
                    mReceived.add(buffer.get(i));
                }
            }
        } catch (RuntimeException e) {
            LogcatManager.ShowLogcat(Log.DEBUG, "[FTDriver] read end " + e.getMessage());
        }
    }

    /** FTDI 3MHz 기준 분주값: 하위 14비트 정수부, 그 위 3비트 1/8 단위 소수부 코드 */
    private static int baudDivisor(int baudrate) {
        final int[] fractionCode = {0, 3, 2, 4, 1, 5, 6, 7};
        // eighths is 3 MHz / baud in eighths, rounded to nearest. For 9600 it is 24004800 / 9600 =
        // 2500, and 2500 >> 3 = 312 with remainder 4, so fractionCode[4] = 1 gives 312 | (1 << 14)
        // = 16696, which is 3 MHz / 312.5.
        int eighths = (3000000 * 8 + baudrate / 2) / baudrate;
        // Codes 4 to 7 set bit 16, which does not fit in wValue. That is why open sends divisor >>
        // 16 in the baud index.
        return (eighths >> 3) | (fractionCode[eighths & 7] << 14);
    }

    public void CloseUsb() {
        UsbDeviceConnection conn = mConnection;
        if (conn == null) return;
        // Cleared first so the reader loop's check fails and write returns -1 while the teardown
        // below runs.
        mConnection = null;
        mDevice = null;
        mReadRequest.close();
        conn.releaseInterface(mInterface);
        conn.close();
        LogcatManager.ShowLogcat(Log.DEBUG, "[FTDriver] CloseUsb");
    }

    /** 분리된 장치가 열려 있는 장치이면 포트를 닫는다. */
    public void usbDetached(Intent intent) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        // Only a detach of the device that is open closes the port; other detached devices are
        // ignored.
        if (device != null && device.equals(mDevice)) {
            CloseUsb();
        }
    }

    public int write(byte[] data, int length) {
        UsbDeviceConnection conn = mConnection;
        if (conn == null) return -1;
        // Returns the bulkTransfer result: the byte count, or a negative value on failure or after
        // the one-second timeout.
        return conn.bulkTransfer(mEndpointOut, data, length, TIMEOUT_MS);
    }

    /** 받은 데이터를 buf 크기만큼 옮긴다. 데이터가 없으면 READ_WAIT_MS 동안 기다린 뒤 0을 돌려준다. */
    public int read(byte[] buf) {
        int n = 0;
        try {
            // Only the first byte is waited for. After that the queue is drained without waiting.
            // For example, a 10-byte buf with 4 queued bytes returns 4.
            Byte b = mReceived.poll(READ_WAIT_MS, TimeUnit.MILLISECONDS);
            while (b != null) {
                buf[n++] = b;
                if (n == buf.length) break;
                b = mReceived.poll();
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the bytes copied so far are still returned.
            Thread.currentThread().interrupt();
        }
        return n;
    }

    private static UsbId findId(UsbDevice device) {
        for (UsbId id : IDS) {
            if (id.mVid == device.getVendorId() && id.mPid == device.getProductId()) return id;
        }
        // Null means the device is not a supported FTDI chip.
        return null;
    }

    /** 권한이 없으면 시리얼번호를 읽을 수 없으므로 장치 경로를 대신 쓴다. */
    private static String serialOf(UsbDevice device) {
        String serial = null;
        try {
            // Reading the serial number can throw SecurityException when permission is missing;
            // the catch leaves serial null, so the device path is used.
            serial = device.getSerialNumber();
        } catch (SecurityException e) {
        }
        return serial != null ? serial : device.getDeviceName();
    }
}
