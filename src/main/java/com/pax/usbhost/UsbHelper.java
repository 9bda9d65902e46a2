package com.pax.usbhost;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * USB权限、接口、端点辅助方法
 */
class UsbHelper {
    private static final String TAG = "UsbHelper";
    /**
     * setPackage limits the broadcast to this app.
     */
    private static final String ACTION_USB_PERMISSION = "com.pax.usbhost.USB_PERMISSION";

    /**
     * Asks the user for access to the device and waits until it is granted or timeoutMs passes.
     * The grant is polled rather than awaited as a broadcast, so this also works when called on
     * the main thread.
     *
     * @return 0 when permitted, -1 when not permitted in time
     */
    static int requestPermission(Context context, UsbDevice device, int timeoutMs) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Returns at once, without prompting the user, when access is already granted.
        if (manager.hasPermission(device)) {
            return 0;
        }
        UsbHostLog.logDebug(TAG, "request permission: " + device.getDeviceName());
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        // The grant is detected by polling hasPermission below, not from this broadcast.
        manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
        // A wall-clock deadline. With a timeoutMs of 0 or less, the method returns -1 right after
        // the first check.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!manager.hasPermission(device)) {
            if (System.currentTimeMillis() >= deadline) {
                UsbHostLog.logError(TAG, "permission not granted");
                return -1;
            }
            try {
                // Checks every 50 ms and blocks the calling thread for up to timeoutMs.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt counts as not permitted.
                return -1;
            }
        }
        return 0;
    }

    /**
     * Opens the device and claims the interface exclusively.
     *
     * @return the connection, or null when the device cannot be opened or claimed
     */
    static UsbDeviceConnection claimInterface(Context context, UsbDevice device, UsbInterface usbInterface) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDeviceConnection connection = manager.openDevice(device);
        if (connection == null) {
            return null;
        }
        // force=true detaches a kernel driver that holds the interface.
        if (!connection.claimInterface(usbInterface, true)) {
            // The caller owns the connection only when one is returned, so a failed claim closes
            // it here.
            connection.close();
            return null;
        }
        return connection;
    }

    /**
     * @return [0] the first bulk OUT endpoint, [1] the first bulk IN endpoint; null where missing
     */
    static UsbEndpoint[] findEndpoints(UsbInterface usbInterface) {
        UsbEndpoint[] endpoints = new UsbEndpoint[2];
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            // Only bulk endpoints are used. Interrupt and other endpoints are skipped.
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }
            // A direction is either OUT or IN, so anything other than OUT is IN.
            int index = endpoint.getDirection() == UsbConstants.USB_DIR_OUT ? 0 : 1;
            // The first endpoint in each direction wins.
            if (endpoints[index] == null) {
                endpoints[index] = endpoint;
            }
        }
        return endpoints;
    }
}
