/*
 * Moves unframed bytes over the bulk endpoints. sendData writes in pieces no larger than the OUT
 * endpoint's max packet size. receiveData pulls one IN packet at a time into a receive buffer
 * created by open, and hands bytes out from that buffer on later calls. readPacket drains the
 * buffer if it holds anything and otherwise reads straight into a 1024-byte array.
 */
package com.pax.usbhost;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

/**
 * Stream-style transport that buffers received packets.
 */
class UsbStreamTransport extends UsbBulkTransport {
	public static final int DEFAULT_TIMEOUT = 100;
	private static final String LOG_TAG2 = "UsbHost";
	private static UsbStreamTransport instance;
	private static byte[] packetBuffer;
	private static final byte[] readBuffer = new byte[1024];
	private static final byte[] EMPTY_BYTES = new byte[0];
	private StreamBuffer receiveBuffer;

	private UsbStreamTransport() {
	}

	public static UsbStreamTransport getInstance() {
		if (instance == null) {
			instance = new UsbStreamTransport();
		}
		return instance;
	}

	@Override
	public void open(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint) {
		super.open(connection, outEndpoint, inEndpoint);
		initBuffer(10240);
	}

	@Override
	public void close() {
		super.close();
	}

	/**
	 * For example, 150 bytes with 64-byte packets go out as 64, 64 and 22. Returns -101 if the
	 * transport closes part way and -100 on any transfer error.
	 */
	public int sendData(byte[] buffer, int offset, int length, int timeout) {
		int totalSent = 0;
		UsbHostLog.logDebug(LOG_TAG2, "bulkTransferOut, to be send data len=" + length + " mEndpointOutMaxSize=" + outEndpoint.getMaxPacketSize());
		while (totalSent < length) {
			int chunkSize = Math.min(length - totalSent, outEndpoint.getMaxPacketSize());
			if (!isOpen()) {
				UsbHostLog.logError(LOG_TAG2, "bulkTransferOut,connection is closed!");
				return -101;
			}
			int sent = bulkTransfer(outEndpoint, buffer, offset + totalSent, chunkSize, timeout);
			if (sent < 0) {
				UsbHostLog.logError(LOG_TAG2, "bulkTransferOut, err:" + sent);
				reset();
				return -100;
			}
			totalSent += sent;
		}
		UsbHostLog.logDebug(LOG_TAG2, "bulkTransferOut, has send data len=" + totalSent);
		return totalSent;
	}

	/**
	 * Requires open to have created the buffer. Buffered bytes are served first, up to the
	 * request. Otherwise one packet is read into the buffer and 0 is returned even when data
	 * arrived, so the caller must call again to get it. Negative transfer codes are passed
	 * through.
	 */
	public int receiveData(byte[] output, int offset, int requested, int timeout) {
		int available = receiveBuffer.available();
		if (available > 0) {
			if (available >= requested) {
				receiveBuffer.read(output, offset, requested);
				return requested;
			}
			receiveBuffer.read(output, offset, available);
			return available;
		}

		// The packet array is shared and reallocated only when the endpoint's packet size changes.
		if (packetBuffer == null || packetBuffer.length != inEndpoint.getMaxPacketSize()) {
			packetBuffer = new byte[inEndpoint.getMaxPacketSize()];
		}
		int rc = bulkTransfer(inEndpoint, packetBuffer, 0, packetBuffer.length, timeout);
		if (rc > 0) {
			receiveBuffer.write(packetBuffer, rc);
		} else if (rc < 0) {
			return rc;
		}
		return 0;
	}

	/**
	 * Returns null when the transport is closed (-101), and an empty array when nothing arrives or
	 * on other errors.
	 */
	public byte[] readPacket(int timeout) {
		if (receiveBuffer != null && receiveBuffer.available() > 0) {
			return receiveBuffer.readAll();
		}
		int rc = bulkTransfer(inEndpoint, readBuffer, 0, readBuffer.length, timeout);
		if (rc <= 0) {
			return rc == -101 ? null : EMPTY_BYTES;
		}
		if (rc == readBuffer.length) {
			// The read array is shared and reused, so the caller always gets its own copy.
			return readBuffer.clone();
		}
		byte[] copy = new byte[rc];
		System.arraycopy(readBuffer, 0, copy, 0, rc);
		return copy;
	}

	public void initBuffer(int bufferSize) {
		receiveBuffer = new StreamBuffer(bufferSize);
	}

	public void flush() {
		if (receiveBuffer != null) {
			receiveBuffer.clear();
		}
	}

	private void reset() {
	}
}
