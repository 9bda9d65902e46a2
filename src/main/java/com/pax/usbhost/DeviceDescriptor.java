/*
 * Decodes the standard 18-byte USB device descriptor layout into one field per entry, and can
 * encode it back. parse reads single bytes at fixed offsets and reads two-byte fields as
 * little-endian shorts, logging each value as it goes. serialize writes the same offsets in the
 * same byte order, so serializing a parsed descriptor reproduces its first 18 bytes. Fields keep
 * Java's signed types, so bytes of 0x80 and above show as negative numbers.
 */
package com.pax.usbhost;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Minimal USB device descriptor decoder used during protocol negotiation.
 */
class DeviceDescriptor {
	private static final String LOG_TAG = "UsbHost";
	/**
	 * Fields are package-private and filled only by parse; each holds the raw value at its offset,
	 * with no range checks.
	 */
	byte length;
	byte descriptorType;
	short bcdUsb;
	byte deviceClass;
	byte deviceSubClass;
	byte deviceProtocol;
	byte maxPacketSize0;
	short vendorId;
	short productId;
	short bcdDevice;
	byte manufacturerIndex;
	byte productIndex;
	byte serialNumberIndex;
	byte configurationCount;

	private DeviceDescriptor() {
	}

	/**
	 * Returns null for a null array or one shorter than 18 bytes; longer input is accepted and
	 * only its first 18 bytes are read.
	 */
	public static DeviceDescriptor parse(byte[] descriptor) {
		if (descriptor == null || descriptor.length < 18) {
			return null;
		}

		DeviceDescriptor d = new DeviceDescriptor();
		d.length = descriptor[0];
		UsbHostLog.logDebug(LOG_TAG, "usb device descriptor bLength: " + d.length);

		d.descriptorType = descriptor[1];
		UsbHostLog.logDebug(LOG_TAG, "usb device descriptor bDescriptorType: " + d.descriptorType);

		d.bcdUsb = readShort(descriptor, 2, 2, ByteOrder.LITTLE_ENDIAN);
		UsbHostLog.logDebug(LOG_TAG, "usb device descriptor bcdUSB: " + d.bcdUsb);

		d.deviceClass = descriptor[4];
		UsbHostLog.logDebug(LOG_TAG, "usb device descriptor bDeviceClass: " + d.deviceClass);

		d.deviceSubClass = descriptor[5];
		UsbHostLog.logDebug(LOG_TAG, "usb device descriptor bDeviceSubClass: " + d.deviceSubClass);

		d.deviceProtocol = descriptor[6];
		UsbHostLog.logDebug(LOG_TAG, "usb device descriptor bDeviceProtocol: " + d.deviceProtocol);

		d.maxPacketSize0 = descriptor[7];
		UsbHostLog.logDebug(LOG_TAG, "usb device descriptor bMaxPacketSize: " + d.maxPacketSize0);

		d.vendorId = readShort(descriptor, 8, 2, ByteOrder.LITTLE_ENDIAN);
		UsbHostLog.logDebug(LOG_TAG, "usb device descriptor idVendor: " + d.vendorId);

		d.productId = readShort(descriptor, 10, 2, ByteOrder.LITTLE_ENDIAN);
		UsbHostLog.logDebug(LOG_TAG, "usb device descriptor idProduct: " + d.productId);

		// Two-byte fields are low byte first: bytes 0x00 and 0x03 at offsets 12 and 13 give
		// bcdDevice 0x0300, which is 768.
		d.bcdDevice = readShort(descriptor, 12, 2, ByteOrder.LITTLE_ENDIAN);
		UsbHostLog.logDebug(LOG_TAG, String.format("usb device descriptor bcdDevice: 0x%02x", d.bcdDevice));

		d.manufacturerIndex = descriptor[14];
		UsbHostLog.logDebug(LOG_TAG, "usb device descriptor iManufacturer: " + d.manufacturerIndex);

		d.productIndex = descriptor[15];
		UsbHostLog.logDebug(LOG_TAG, "usb device descriptor iProduct: " + d.productIndex);

		d.serialNumberIndex = descriptor[16];
		UsbHostLog.logDebug(LOG_TAG, "usb device descriptor iSerialNumber: " + d.serialNumberIndex);

		d.configurationCount = descriptor[17];
		UsbHostLog.logDebug(LOG_TAG, "usb device descriptor bNumConfigurations: " + d.configurationCount);

		return d;
	}

	public static byte[] serialize(DeviceDescriptor descriptor) {
		if (descriptor == null) {
			return null;
		}

		// Builds a fresh 18-byte array; the length byte is copied from the field, not computed.
		byte[] bytes = new byte[18];
		bytes[0] = descriptor.length;
		bytes[1] = descriptor.descriptorType;
		System.arraycopy(shortToBytes(descriptor.bcdUsb, ByteOrder.LITTLE_ENDIAN), 0, bytes, 2, 2);
		bytes[4] = descriptor.deviceClass;
		bytes[5] = descriptor.deviceSubClass;
		bytes[6] = descriptor.deviceProtocol;
		bytes[7] = descriptor.maxPacketSize0;
		System.arraycopy(shortToBytes(descriptor.vendorId, ByteOrder.LITTLE_ENDIAN), 0, bytes, 8, 2);
		System.arraycopy(shortToBytes(descriptor.productId, ByteOrder.LITTLE_ENDIAN), 0, bytes, 10, 2);
		System.arraycopy(shortToBytes(descriptor.bcdDevice, ByteOrder.LITTLE_ENDIAN), 0, bytes, 12, 2);
		bytes[14] = descriptor.manufacturerIndex;
		bytes[15] = descriptor.productIndex;
		bytes[16] = descriptor.serialNumberIndex;
		bytes[17] = descriptor.configurationCount;
		return bytes;
	}

	/**
	 * Wraps the array so reading starts at offset, then getShort takes two bytes in the given
	 * order; a length below 2 makes ByteBuffer throw BufferUnderflowException.
	 */
	private static short readShort(byte[] data, int offset, int length, ByteOrder order) {
		return ByteBuffer.wrap(data, offset, length).order(order).getShort();
	}

	/**
	 * Encodes a short as two bytes in the given order, ready to be copied into the output array.
	 */
	private static byte[] shortToBytes(short value, ByteOrder order) {
		return ByteBuffer.allocate(2).order(order).putShort(value).array();
	}
}
