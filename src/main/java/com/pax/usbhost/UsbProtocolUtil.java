/*
 * Supplies the checks and conversions the command transport relies on: reading the device release
 * number, sending a control request, and computing XOR checksums for both frame formats. The old
 * format folds an XOR of the length and payload bytes with the sequence and command nibbles. It
 * then stores the result in the high nibbles of bytes 0 and 1.
 */
package com.pax.usbhost;

import android.hardware.usb.UsbDeviceConnection;

import java.nio.ByteOrder;

/**
 * Small protocol helpers shared by the transport layer.
 */
class UsbProtocolUtil {
	private static final String LOG_TAG = "UsbHost";

	private UsbProtocolUtil() {
	}

	public static short getReleaseNumber(UsbDeviceConnection connection) {
		DeviceDescriptor descriptor = DeviceDescriptor.parse(connection.getRawDescriptors());
		short release = descriptor.bcdDevice;
		UsbHostLog.logDebug(LOG_TAG, "Device release number: 0x" + Integer.toHexString(release));
		return release;
	}

	public static int sendControlRequest(UsbDeviceConnection connection, int value) {
		// Request 1 with the given value, index 0, no data and a 200 ms timeout; the result is
		// negative on failure.
		return connection.controlTransfer(0x40, 1, value, 0, null, 0, 0, 200);
	}

	public static byte xorChecksum(byte[] payload, int length) {
		byte checksum = 0;
		for (int i = 0; i < length; ++i) {
			checksum ^= payload[i];
		}
		return checksum;
	}

	/**
	 * Expects sequence and command to fit in the low nibbles of bytes 0 and 1. With sequence 3,
	 * command 2 and zero length, the XOR is 0 and packed is 1, so bytes 0 and 1 become 0x03 and
	 * 0x12.
	 */
	public static void addFrameChecksum(byte[] frame) {
		int payloadEnd = (frame[2] & 0xFF) | ((frame[3] << 8) & 0xFF00);
		byte checksum = 0;
		for (int i = 2; i < payloadEnd + 4; ++i) {
			checksum ^= frame[i];
		}
		byte packed = (byte) (((frame[0] & 0xF) ^ checksum) ^ (frame[1] & 0xF));
		frame[0] = (byte) ((frame[0] & 0xF) | (packed & 0xF0));
		frame[1] = (byte) (((packed << 4) & 0xF0) | frame[1]);
	}

	/**
	 * Repeats the same computation and compares it with the nibbles stored in the high halves. On
	 * a match the high halves are cleared so the bytes read as plain sequence and command. Returns
	 * -2 when the length field runs past the array, -1 on mismatch.
	 */
	public static int verifyChecksum(byte[] frame) {
		int totalLength = (frame[2] & 0xFF) | ((frame[3] << 8) & 0xFF00);
		if (totalLength + 4 > frame.length) {
			UsbHostLog.logError(LOG_TAG, "verify_checksum:dn=" + (totalLength + 4) + ",buffer len=" + frame.length + ",dn > buffer len");
			return -2;
		}

		byte checksum = 0;
		for (int i = 2; i < totalLength + 4; ++i) {
			checksum ^= frame[i];
		}

		byte packed = (byte) (((frame[0] & 0xF) ^ checksum) ^ (frame[1] & 0xF));
		byte expected = (byte) (((frame[0] & 0xF0) | ((frame[1] >> 4) & 0xF)));
		if (packed != expected) {
			return -1;
		}

		frame[0] &= 0xF;
		frame[1] &= 0xF;
		return 0;
	}

	/**
	 * Little-endian bytes 0x00, 0x04, 0x00, 0x00 give 1024.
	 */
	public static int readInt32(byte[] data, int offset, ByteOrder order) throws IllegalArgumentException {
		int value;
		if (order == ByteOrder.BIG_ENDIAN) {
			value = ((data[offset] << 24) & 0xFF000000)
					| ((data[offset + 1] << 16) & 0xFF0000)
					| ((data[offset + 2] << 8) & 0xFF00)
					| (data[offset + 3] & 0xFF);
		} else {
			value = ((data[offset + 3] << 24) & 0xFF000000)
					| ((data[offset + 2] << 16) & 0xFF0000)
					| ((data[offset + 1] << 8) & 0xFF00)
					| (data[offset] & 0xFF);
		}
		return value;
	}
}
