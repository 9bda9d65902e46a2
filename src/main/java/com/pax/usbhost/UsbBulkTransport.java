/*
 * Holds a device connection and its two bulk endpoints, and moves bytes over them with retries
 * until a length or deadline is reached. open stores the connection and marks the transport
 * enabled. close only clears that flag, after which bulkTransfer returns -101 instead of touching
 * the connection. Subclasses build their framing on top of bulkTransfer and the protected
 * endpoints.
 */
package com.pax.usbhost;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

/**
 * Base USB bulk transfer layer shared by the transports.
 */
class UsbBulkTransport {
	private static final String LOG_TAG = "UsbHost";
	private UsbDeviceConnection connection;
	protected UsbEndpoint outEndpoint;
	protected UsbEndpoint inEndpoint;
	private boolean enabled;

	public UsbBulkTransport() {
	}

	public void open(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint) {
		this.connection = connection;
		this.outEndpoint = outEndpoint;
		this.inEndpoint = inEndpoint;
		this.enabled = true;
	}

	public void close() {
		this.enabled = false;
	}

	public boolean isOpen() {
		return this.enabled;
	}

	/**
	 * Synchronized so one transfer runs at a time. Zero-byte results are retried until the
	 * deadline, and a short positive result ends the loop. Any negative result is reported as -100
	 * even if bytes moved earlier. For example, length 100 with results 64 then 36 returns 100. A
	 * timeout of 0 or less skips the loop and returns 0.
	 */
	public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		synchronized (this) {
			int rc = 0;
			int transferred = 0;
			long deadline = System.currentTimeMillis() + timeout;

			while (transferred < length && System.currentTimeMillis() < deadline) {
				if (!enabled) {
					return -101;
				}
				int remaining = length - transferred;
				rc = connection.bulkTransfer(endpoint, buffer, offset + transferred, remaining, timeout);
				if (rc == 0) {
					UsbHostLog.logDebug(LOG_TAG, "bulkTransfer ret0:" + rc + " hasSendRecv:" + transferred + " toSendRecv:" + remaining + " len:" + length);
				} else if (rc < 0) {
					UsbHostLog.logError(LOG_TAG, "bulkTransfer ret1:" + rc + " hasSendRecv:" + transferred + " toSendRecv:" + remaining + " len:" + length);
					break;
				} else {
					transferred += rc;
					UsbHostLog.logDebug(LOG_TAG, "bulkTransfer ret2:" + rc + " hasSendRecv:" + transferred + " toSendRecv:" + remaining + " len:" + length);
					if (rc < remaining) {
						UsbHostLog.logDebug(LOG_TAG, "bulkTransfer, hasSendRecv " + transferred + " < toSendRecv " + remaining + ", break");
						break;
					}
					if (rc > remaining) {
						UsbHostLog.logError(LOG_TAG, "bulkTransfer ret3:" + rc + " hasSendRecv:" + transferred + " toSendRecv:" + remaining + " len:" + length);
					}
				}
			}

			if (rc < 0) {
				return -100;
			}
			return transferred;
		}
	}

	/**
	 * Reads an empty packet from the IN endpoint with a 5 ms timeout and only logs the result;
	 * does nothing when closed.
	 */
	public void processZeroLengthPacket() {
		if (!enabled) {
			return;
		}

		UsbHostLog.logWarn(LOG_TAG, "@@@processZeroLenPack-need recv the zero-length packet");
		byte[] buff = new byte[0];
		int ret = connection.bulkTransfer(inEndpoint, buff, 0, 5);
		UsbHostLog.logWarn(LOG_TAG, "@@@processZeroLenPack-ret=" + ret);
	}
}
