// Stand-in for the PAX GL comm helper (vendor library, not available): only what the ECR channels call; TCP runs on
// plain java.net sockets, Bluetooth and USB host report that no device is there.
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
