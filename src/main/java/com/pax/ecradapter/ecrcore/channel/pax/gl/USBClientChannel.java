/*
 * Connects as a USB host to an attached peer device, then uses the base channel's connect, read
 * and write on it. connect() first drops any current link and scans the peers the host reports,
 * picking the first one flagged by isPaxDevice. With no host or no flagged peer, it returns false
 * without setting comm. The read and write overrides check isConnected first and return an empty
 * array or false instead of using a missing link.
 */
package com.pax.ecradapter.ecrcore.channel.pax.gl;

import android.hardware.usb.UsbDevice;

import com.pax.ecradapter.ecrcore.ECRAdapterServer;
import com.pax.ecradapter.ecrcore.utils.LogUtil;
import com.pax.ecradapter.ecrcore.utils.Utils;
import com.pax.gl.commhelper.ICommUsbHost;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * usb client的模式，直接跟peer的usb设备通讯
 */
public class USBClientChannel extends GLCommChannel {
	private static final String TAG = "USBClientChannel";

	public USBClientChannel(ECRAdapterServer.Builder builder) {
		super(builder);
	}

	@Override
	public void setBuilder(ECRAdapterServer.Builder builder) {
		super.setBuilder(builder);
		isClient = true;
		mServerCallback = builder.getServerCallback();
	}

	@Override
	public boolean connect() {
		// Because the current link is dropped first, a failed scan leaves the channel disconnected
		// rather than still on its old device.
		disconnect();
		ICommUsbHost iCommUsbHost = paxGLComm.createUsbHost();

		if (iCommUsbHost != null) {
			ArrayList<ICommUsbHost.IUsbDeviceInfo> peerDevices = iCommUsbHost.getPeerDevice();
			if (peerDevices != null && !peerDevices.isEmpty()) {

				// Check if the USB have PAX device, just connect it.
				UsbDevice paxDevice = null;
				Iterator<ICommUsbHost.IUsbDeviceInfo> iterator = peerDevices.iterator();
				// Entries with a null UsbDevice are skipped, and the loop stops at the first
				// match, so with several flagged peers the earliest in the list wins.
				while (iterator.hasNext()) {
					ICommUsbHost.IUsbDeviceInfo usbDeviceInfo = iterator.next();
					UsbDevice device = usbDeviceInfo.getDevice();
					if (device != null && usbDeviceInfo.isPaxDevice()) {
						paxDevice = device;
						break;
					}
				}
				if (paxDevice != null) {
					//connect PAX usb device.
					iCommUsbHost.setUsbDevice(paxDevice, null, 0);
					LogUtil.d("connectUSB: start paxDevice = " + paxDevice);
					comm = iCommUsbHost;
					return super.connect();
				}
			}
		}
		return false;
	}

	@Override
	public Object read() {
		if (!isConnected()) {
			return Utils.EMPTY_BYTE_ARRAY;
		}
		return super.read();
	}

	@Override
	public Object read(int expectedLen) {
		if (!isConnected()) {
			return Utils.EMPTY_BYTE_ARRAY;
		}
		return super.read(expectedLen);
	}

	@Override
	public boolean write(byte[] data) {
		if (!isConnected()) {
			return false;
		}
		return super.write(data);
	}
}
