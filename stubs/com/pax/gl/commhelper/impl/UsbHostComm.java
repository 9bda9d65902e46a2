// Stand-in for the PAX GL comm helper (vendor library, not available): its USB host comm, handed on to
// com.pax.usbhost.UsbHost, whose error codes it passes on in CommException.
package com.pax.gl.commhelper.impl;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.usbhost.UsbHost;
import com.pax.usbhost.exception.UsbHostException;

import java.util.ArrayList;

class UsbHostComm implements ICommUsbHost {
    private final UsbHost host;

    UsbHostComm(Context context) {
        host = new UsbHost(context);
    }

    @Override
    public ArrayList<IUsbDeviceInfo> getPeerDevice() {
        ArrayList<IUsbDeviceInfo> devices = new ArrayList<>();
        for (UsbHost.UsbDevInfo info : host.getUsbDevList()) {
            devices.add(new IUsbDeviceInfo() {
                @Override
                public UsbDevice getDevice() {
                    return info.getDevice();
                }

                @Override
                public boolean isPaxDevice() {
                    return info.isPaxDevice();
                }
            });
        }
        return devices;
    }

    @Override
    public void setUsbDevice(UsbDevice device, UsbInterface usbInterface, int endpointXferType) {
        host.setUsbDevTobeConnected(device, usbInterface, endpointXferType);
    }

    @Override
    public void setConnectTimeout(int timeout) {
        host.setConnectTimeout(timeout);
    }

    @Override
    public void setRecvTimeout(int timeout) {
        host.setRecvTimeout(timeout);
    }

    @Override
    public void setSendTimeout(int timeout) {
        host.setSendTimeout(timeout);
    }

    @Override
    public void connect() throws CommException {
        try {
            host.connect();
        } catch (UsbHostException e) {
            throw new CommException(e.getErrCode());
        }
    }

    @Override
    public void disconnect() {
        host.disconnect();
    }

    @Override
    public void cancelRecv() {
        host.cancelRecv();
    }

    @Override
    public void reset() {
        host.reset();
    }

    @Override
    public EConnectStatus getConnectStatus() {
        return host.isConnected() ? EConnectStatus.CONNECTED : EConnectStatus.DISCONNECTED;
    }

    @Override
    public byte[] recvNonBlocking() throws CommException {
        try {
            return host.recvNonBlocking();
        } catch (UsbHostException e) {
            throw new CommException(e.getErrCode());
        }
    }

    @Override
    public byte[] recv(int len) throws CommException {
        try {
            return host.recv(len);
        } catch (UsbHostException e) {
            throw new CommException(e.getErrCode());
        }
    }

    @Override
    public void send(byte[] data) throws CommException {
        try {
            host.send(data);
        } catch (UsbHostException e) {
            throw new CommException(e.getErrCode());
        }
    }
}
