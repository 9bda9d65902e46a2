// Stand-in for the PAX GL comm helper (vendor library, not available): only what the ECR and PAX reader channels
// call; TCP runs on plain java.net sockets, Bluetooth LE on Android's BluetoothGatt, USB host on com.pax.usbhost.
package com.pax.gl.commhelper;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;

public interface ICommUsbHost extends IComm {
    interface IUsbDeviceInfo {
        UsbDevice getDevice();

        boolean isPaxDevice();
    }

    ArrayList<IUsbDeviceInfo> getPeerDevice();

    void setUsbDevice(UsbDevice device, UsbInterface usbInterface, int endpointIndex);
}
