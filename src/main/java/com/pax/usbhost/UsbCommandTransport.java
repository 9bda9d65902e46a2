/*
 * Runs a request-and-response command protocol over the bulk endpoints, where every exchange is
 * built in, and answered into, one shared static frame buffer. open picks the old or new framing
 * through a control request. send and receive each start with a status query whose reply updates
 * the peer's two buffer sizes, and those sizes plus the peer's maximum data length decide how many
 * bytes each chunk may carry. executeCommand does the framing, sequence numbering, checksums and
 * up to three retries. Callers read reply fields from the frame buffer right after it returns,
 * before the next command overwrites them.
 */
package com.pax.usbhost;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.SystemClock;

import java.nio.ByteOrder;

/**
 * Framed command transport with sequence numbers and checksums.
 */
class UsbCommandTransport extends UsbBulkTransport {
	private static final String LOG_TAG3 = "UsbHost";
	/**
	 * Fallback maximum data per chunk when the peer reports none; the old framing also caps
	 * receive requests at one less, 507.
	 */
	private static final int DEFAULT_CHUNK_SIZE = 508;
	private static final int MAX_PAYLOAD = 65532;
	public static final int DEFAULT_TIMEOUT_MS = 200;
	private static final boolean VERBOSE = true;

	/**
	 * Command codes written to byte 1 of each request; replies to send and status commands carry
	 * code 2 there.
	 */
	private static final byte CMD_SEND = 0;
	private static final byte CMD_RECV = 1;
	private static final byte CMD_STATUS = 2;
	private static final byte CMD_RESET = 3;
	private static final byte CMD_MAX_DATA = 4;
	private static final byte RESP_STATUS = 2;

	private static UsbCommandTransport instance;
	/**
	 * Shared by every exchange: a request is built in place and the reply overwrites it, so its
	 * contents are valid only until the next command.
	 */
	private static final byte[] frameBuffer = new byte[65536];
	private static final byte[] EMPTY_BYTES = new byte[0];

	/**
	 * Four-bit counter, advanced once per command and expected back in byte 0 of the reply.
	 */
	private byte sequence;
	/**
	 * Set in negotiateProtocol; true adds one trailing XOR byte to each frame instead of packing a
	 * checksum into bytes 0 and 1.
	 */
	private boolean newProtocol;
	/**
	 * -1 means unknown; these are set from status replies and reset by close.
	 */
	private int peerSendBufferSize = -1;
	private int peerRecvBufferSize = -1;
	private int peerMaxData = -1;

	private UsbCommandTransport() {
	}

	/**
	 * Creates the single instance on first call and returns it afterwards.
	 */
	public static UsbCommandTransport getInstance() {
		if (instance == null) {
			instance = new UsbCommandTransport();
		}
		return instance;
	}

	@Override
	public void open(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint) {
		super.open(connection, outEndpoint, inEndpoint);
		// Negotiation needs the connection and endpoints stored by super.open first.
		negotiateProtocol(connection, UsbProtocolUtil.getReleaseNumber(connection));
	}

	@Override
	public void close() {
		super.close();
		// Peer sizes are cleared so the next open relearns them; the framing choice and sequence
		// counter stay as they were.
		peerSendBufferSize = -1;
		peerRecvBufferSize = -1;
		peerMaxData = -1;
	}

	/**
	 * The new framing is used only when the release number is at least 768 and the device accepts
	 * control value 0x0300. Otherwise 0x0200 is sent and the old framing is kept whatever that
	 * call returns. The release number is a signed short, so values of 0x8000 and above count as
	 * negative and select the old framing.
	 */
	private void negotiateProtocol(UsbDeviceConnection connection, short release) {
		if (release >= 768 && UsbProtocolUtil.sendControlRequest(connection, 0x0300) >= 0) {
			newProtocol = true;
			UsbHostLog.logDebug(LOG_TAG3, "set posvcom new protocol");
		} else {
			UsbProtocolUtil.sendControlRequest(connection, 0x0200);
			newProtocol = false;
			UsbHostLog.logDebug(LOG_TAG3, "set posvcom old protocol");
		}
	}

	/**
	 * Returns a negative status code or the number of bytes sent. It returns 0 after a 50 ms pause
	 * when there is nothing to send or the peer reports no room.
	 */
	public int send(byte[] buffer, int offset, int length, int timeout) {
		int result = queryStatus();
		if (result < 0) {
			return result;
		}

		int sent = 0;
		if (length > 0 && peerRecvBufferSize > 0) {
			ensureMaxDataKnown();
			long deadline = System.currentTimeMillis() + timeout;
			while (sent < length && System.currentTimeMillis() < deadline) {
				// Each chunk needs room for its data plus 8 bytes at the peer. With peerMaxData
				// 508 and length 1000, chunks are 508 then 492, needing at least 516 and 500 bytes
				// of room.
				int chunk = Math.min(length - sent, peerMaxData);
				if (peerRecvBufferSize < chunk + 8) {
					UsbHostLog.logError(LOG_TAG3, "peer device recv buffer size not enough " + peerRecvBufferSize);
					// While the peer is full, waits 50 ms and re-reads its sizes; the deadline
					// still bounds this loop.
					SystemClock.sleep(50);
					result = queryStatus();
					if (result < 0) {
						return result;
					}
					continue;
				}
				result = sendChunk(buffer, offset + sent, chunk);
				if (result < 0) {
					UsbHostLog.logError(LOG_TAG3, "cmdSend ret:" + result);
					break;
				}
				sent += result;
			}
			// A failure after some bytes went through is reported as the partial count, so the
			// caller can resume from there.
			return result < 0 && sent == 0 ? result : sent;
		}
		SystemClock.sleep(50);
		return 0;
	}

	/**
	 * Reads at most one chunk, bounded by the request, the peer's pending bytes and the maximum
	 * data length. For example, requesting 4096 with 1200 pending and peerMaxData 508 reads up to
	 * 508.
	 */
	public int receive(byte[] buffer, int offset, int requested, int timeout) {
		int result = queryStatus();
		if (result < 0) {
			return result;
		}
		if (requested > 0 && peerSendBufferSize > 0) {
			int toRead = requested;
			if (toRead > peerSendBufferSize) {
				toRead = peerSendBufferSize;
			}
			ensureMaxDataKnown();
			if (toRead > peerMaxData) {
				toRead = peerMaxData;
			}
			result = receiveChunk(buffer, offset, toRead, timeout);
			UsbHostLog.logDebug(LOG_TAG3, "cmdRecv ret:" + result + " explen:" + toRead);
			return result;
		}
		SystemClock.sleep(50);
		return 0;
	}

	/**
	 * Collects everything the first status reply says is pending, one receive at a time, and each
	 * receive queries status again. Stops on the first result of zero or less. Returns the whole
	 * array when full or a trimmed copy otherwise, and returns null only when nothing was read and
	 * the last result was the closed-transport code -101.
	 */
	public byte[] receiveAll() {
		int status = queryStatus();
		if (status < 0 || peerSendBufferSize <= 0) {
			return EMPTY_BYTES;
		}

		int total = peerSendBufferSize;
		byte[] buffer = new byte[total];
		int totalRead = 0;
		while (totalRead < total) {
			status = receive(buffer, totalRead, total - totalRead, DEFAULT_TIMEOUT_MS);
			UsbHostLog.logDebug(LOG_TAG3, "recv ret:" + status);
			if (status <= 0) {
				break;
			}
			totalRead += status;
		}
		UsbHostLog.logDebug(LOG_TAG3, "recvAll len:" + totalRead);
		if (totalRead > 0) {
			if (totalRead >= total) {
				return buffer;
			}
			byte[] copy = new byte[totalRead];
			System.arraycopy(buffer, 0, copy, 0, totalRead);
			return copy;
		}
		return status == -101 ? null : EMPTY_BYTES;
	}

	/**
	 * A successful send is answered with a status frame, so the peer sizes are refreshed from it
	 * and the full chunk length is reported as sent.
	 */
	private int sendChunk(byte[] buffer, int offset, int length) {
		UsbHostLog.logDebug(LOG_TAG3, ">>cmdBulkOut len " + length);
		int status = executeCommand(CMD_SEND, DEFAULT_TIMEOUT_MS, buffer, offset, length);
		if (status == 0) {
			UsbHostLog.logDebug(LOG_TAG3, ">>cmdSend success, run update device status");
			updateBufferSizes();
			return length;
		}
		return status;
	}

	private int receiveChunk(byte[] buffer, int offset, int length, int timeout) {
		UsbHostLog.logDebug(LOG_TAG3, ">>cmdBulkIn");
		// The old framing caps a single request at 507 bytes.
		int requestLength = !newProtocol ? Math.min(length, DEFAULT_CHUNK_SIZE - 1) : length;
		int status = executeCommand(CMD_RECV, timeout, null, 0, requestLength);
		if (status == 0) {
			// A status frame instead of data means nothing was delivered; its sizes are still
			// recorded and 0 is returned.
			if (frameBuffer[1] == RESP_STATUS) {
				updateBufferSizes();
				return status;
			}
			int pad = newProtocol ? 1 : 0;
			// The length field is little-endian in bytes 2 and 3. Under the new framing it
			// includes the trailing checksum byte, which is subtracted. A length outside the
			// request or the buffer yields -3.
			int dataLength = (frameBuffer[2] & 0xFF | (frameBuffer[3] << 8) & 0xFF00) - pad;
			if (dataLength < 0 || dataLength > length || dataLength > frameBuffer.length - 4) {
				UsbHostLog.logError(LOG_TAG3, "cmdBulkIn invalid data len:" + dataLength + " explen:" + length);
				return -3;
			}
			System.arraycopy(frameBuffer, 4, buffer, offset, dataLength);
			// Under the old framing, when header plus data is a multiple of the IN endpoint's max
			// packet size, an empty packet is read as well. With 64-byte packets, 60 data bytes
			// plus the 4-byte header trigger it.
			if (!newProtocol && (dataLength + 4) % inEndpoint.getMaxPacketSize() == 0) {
				processZeroLengthPacket();
			}
			return dataLength;
		}
		return status;
	}

	private int queryStatus() {
		UsbHostLog.logDebug(LOG_TAG3, ">>cmdStatus");
		int status = executeCommand(CMD_STATUS, DEFAULT_TIMEOUT_MS, null, 0, 0);
		if (status == 0) {
			updateBufferSizes();
		}
		UsbHostLog.logDebug(LOG_TAG3, "cmd status ret:" + status);
		return status;
	}

	/**
	 * executeCommand returns 0 for a reset once the request is written, without reading a reply.
	 */
	private int resetDevice() {
		UsbHostLog.logDebug(LOG_TAG3, ">>cmdReset");
		int status = executeCommand(CMD_RESET, DEFAULT_TIMEOUT_MS, null, 0, 0);
		UsbHostLog.logDebug(LOG_TAG3, "cmd reset ret:" + status);
		return status;
	}

	private int queryMaxData() {
		UsbHostLog.logDebug(LOG_TAG3, ">>cmdMaxData");
		int status = executeCommand(CMD_MAX_DATA, DEFAULT_TIMEOUT_MS, null, 0, 0);
		if (status == 0) {
			// The peer's maximum data length is the little-endian 16-bit value in bytes 4 and 5 of
			// the reply.
			peerMaxData = (frameBuffer[4] & 0xFF) | ((frameBuffer[5] << 8) & 0xFF00);
			UsbHostLog.logDebug(LOG_TAG3, "peer device max data info:" + peerMaxData);
		}
		UsbHostLog.logDebug(LOG_TAG3, "cmd maxdata ret:" + status);
		return status;
	}

	/**
	 * Returns 0 on a verified reply, and -101 at once if the transport is closed. After three
	 * failed attempts it returns the code of the last failure: -1 for a failed write, -2 for a
	 * failed read, -3 for a bad checksum, sequence or reply code. Sizes count a 4-byte header of
	 * sequence, command and little-endian length, plus one checksum byte under the new framing.
	 */
	private int executeCommand(byte command, int timeout, byte[] buffer, int offset, int length) {
		int extra = newProtocol ? 1 : 0;
		int expectedCmd = command;
		int sendSize = 0;
		int recvSize = 0;

		switch (command) {
		case CMD_RECV:
			sendSize = 6 + extra;
			// Read size covers at least 16 data bytes plus header and checksum, which equals the
			// 20-byte status reply, so a status answer fits even for small requests.
			recvSize = Math.max(length, 16) + 4 + extra;
			break;
		case CMD_STATUS:
			sendSize = 4 + extra;
			recvSize = 20 + extra;
			expectedCmd = RESP_STATUS;
			break;
		case CMD_SEND:
			sendSize = 4 + length + extra;
			recvSize = 20 + extra;
			expectedCmd = RESP_STATUS;
			break;
		case CMD_RESET:
			sendSize = 4 + extra;
			break;
		case CMD_MAX_DATA:
			sendSize = 4 + extra;
			recvSize = 6 + extra;
			break;
		default:
			break;
		}

		// The sequence advances once per command, not per retry, so every attempt carries the same
		// number; it runs 1 to 15, then wraps to 0.
		sequence = (byte) ((sequence + 1) & 0xF);
		int observedResult = 0;
		for (int attempt = 0; attempt < 3; attempt++) {
			frameBuffer[0] = sequence;
			frameBuffer[1] = command;
			switch (command) {
			case CMD_RECV:
				// The receive request carries the wanted length as a 2-byte little-endian payload,
				// so its length field is 2, or 3 with the checksum byte.
				frameBuffer[2] = (byte) ((extra + 2) & 0xFF);
				frameBuffer[3] = 0;
				frameBuffer[4] = (byte) (length & 0xFF);
				frameBuffer[5] = (byte) ((length >> 8) & 0xFF);
				if (newProtocol) {
					frameBuffer[6] = UsbProtocolUtil.xorChecksum(frameBuffer, 6);
				} else {
					UsbProtocolUtil.addFrameChecksum(frameBuffer);
				}
				break;
			case CMD_STATUS:
			case CMD_RESET:
			case CMD_MAX_DATA:
				frameBuffer[2] = (byte) (extra & 0xFF);
				frameBuffer[3] = 0;
				if (newProtocol) {
					// XOR of the four header bytes. For a new-framing status request with sequence
					// 5, the frame is 5, 2, 1, 0 followed by checksum 6.
					frameBuffer[4] = UsbProtocolUtil.xorChecksum(frameBuffer, 4);
				} else {
					UsbProtocolUtil.addFrameChecksum(frameBuffer);
				}
				break;
			case CMD_SEND:
				int payloadLength = length + extra;
				frameBuffer[2] = (byte) (payloadLength & 0xFF);
				frameBuffer[3] = (byte) ((payloadLength >> 8) & 0xFF);
				// Payload follows the 4-byte header; the new framing places the XOR of all
				// preceding bytes right after it.
				System.arraycopy(buffer, offset, frameBuffer, 4, length);
				if (newProtocol) {
					frameBuffer[length + 4] = UsbProtocolUtil.xorChecksum(frameBuffer, length + 4);
				} else {
					UsbProtocolUtil.addFrameChecksum(frameBuffer);
				}
				break;
			default:
				break;
			}

			int ret = bulkTransfer(outEndpoint, frameBuffer, 0, sendSize, timeout);
			if (ret == -101) {
				return -101;
			}
			if (ret < 0) {
				UsbHostLog.logError(LOG_TAG3, "get status0 err:" + ret + " seq:" + sequence);
				observedResult = -1;
				continue;
			}
			if (command == CMD_RESET) {
				return 0;
			}

			// The reply overwrites the request in frameBuffer.
			ret = bulkTransfer(inEndpoint, frameBuffer, 0, recvSize, timeout);
			if (ret == -101) {
				return -101;
			}
			if (ret < 0) {
				observedResult = -2;
				continue;
			}
			if (ret == 0) {
				return 0;
			}

			int checksumResult;
			if (newProtocol) {
				// Running the XOR over the whole reply, its trailing checksum byte included, gives
				// 0 when the reply is intact. A length that would run past the buffer counts as a
				// failure.
				int responseLength = (frameBuffer[2] & 0xFF) | ((frameBuffer[3] << 8) & 0xFF00);
				if (responseLength + 4 > frameBuffer.length) {
					checksumResult = -2;
				} else {
					checksumResult = UsbProtocolUtil.xorChecksum(frameBuffer, responseLength + 4);
				}
				UsbHostLog.logDebug(LOG_TAG3, "ret: " + checksumResult + " tmpLen: " + responseLength + " recvLen:" + recvSize);
			} else {
				// On success this also clears the packed checksum nibbles, so bytes 0 and 1 can be
				// compared with plain sequence and code values below.
				checksumResult = UsbProtocolUtil.verifyChecksum(frameBuffer);
				UsbHostLog.logDebug(LOG_TAG3, "ret: " + checksumResult + " recvLen:" + recvSize + " stBulkIo[0]:" + frameBuffer[0]
						+ " stBulkIo[1]:" + frameBuffer[1] + " stBulkIo[2]:" + frameBuffer[2] + " stBulkIo[3]:" + frameBuffer[3]);
			}

			if (checksumResult == 0 && frameBuffer[0] == sequence) {
				// A receive request may also be answered with a status frame
				if (command == CMD_RECV && frameBuffer[1] == RESP_STATUS) {
					return 0;
				}
				// Send and status commands expect a status reply, receive accepts either data or
				// status, and the others expect their own code back.
				if (frameBuffer[1] == expectedCmd) {
					return 0;
				}
				UsbHostLog.logError(LOG_TAG3, "status verify err2:" + checksumResult + " seq:" + sequence);
				observedResult = -3;
			} else {
				UsbHostLog.logError(LOG_TAG3, "status verify err1:" + checksumResult + " seq:" + sequence
						+ " stBulkIo[0]:" + frameBuffer[0] + " stBulkIo[1]:" + frameBuffer[1] + " stBulkIo[2]:" + frameBuffer[2] + " stBulkIo[3]:" + frameBuffer[3]);
				observedResult = -3;
			}
		}

		UsbHostLog.logError(LOG_TAG3, "cmd posvcom err:" + observedResult);
		return observedResult;
	}

	private void updateBufferSizes() {
		// Status replies carry two little-endian 32-bit sizes at offsets 12 and 16; the first
		// bounds receive and the second bounds send.
		peerSendBufferSize = UsbProtocolUtil.readInt32(frameBuffer, 12, ByteOrder.LITTLE_ENDIAN);
		peerRecvBufferSize = UsbProtocolUtil.readInt32(frameBuffer, 16, ByteOrder.LITTLE_ENDIAN);
		UsbHostLog.logDebug(LOG_TAG3, "peer device send buffer size:" + peerSendBufferSize);
		UsbHostLog.logDebug(LOG_TAG3, "peer device recv buffer size:" + peerRecvBufferSize);
	}

	/**
	 * Only the new framing asks the peer; otherwise, or if that query leaves the value unset, 508
	 * is used.
	 */
	private void ensureMaxDataKnown() {
		if (peerMaxData <= 0) {
			if (newProtocol) {
				UsbHostLog.logError(LOG_TAG3, "cmdMaxData ret" + queryMaxData());
			}
			if (peerMaxData < 0) {
				peerMaxData = DEFAULT_CHUNK_SIZE;
			}
		}
	}
}
