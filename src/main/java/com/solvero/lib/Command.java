/*
 * Static helpers that build outgoing byte frames for a card-reader and printer device and parse
 * its replies into CMDInfo objects. Most builders write the same layout: STX at offset 0, a
 * two-byte length at offsets 1 and 2, a command byte at offset 3, and payload from offset 4. The
 * length value is the payload size plus 2. The parser make reads that same layout back, so the
 * offset constants at the top are shared by both directions. Frames come out without ETX or a
 * check byte; makeLrcData appends both. Nothing is kept between calls, and only POSHelper,
 * DateUtil and the system clock are consulted.
 */
package com.solvero.lib;

import android.util.Log;

import com.solvero.lib.util.DateUtil;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang3.StringUtils;

public class Command {
	private static final String TAG = Command.class.getSimpleName();

	/**
	 * Offsets within a frame. The length occupies F_CONTROL_LEN_BYTE - 1 and F_CONTROL_LEN_BYTE,
	 * so offsets 1 and 2; the command byte is at 3 and payload begins at 4.
	 */
	public static final int F_CONTROL_HED_BYTE = 0;
	public static final int F_CONTROL_LEN_BYTE = 2;
	public static final int F_CONTROL_CMD_BYTE = 3;
	public static final int F_CONTROL_DAT_BYTE = 4;
	
	/**
	 * Subtracted from the received length field in make to get the payload size, matching the
	 * "payload + 2" rule the builders use when writing the length.
	 */
	public static final int F_CONTROL_DATA_LEN_EXCLUDE_NOT_DATA = 2;
	public static final int F_CONTROL_REST_DATA_PACKET_LEN = 4;
	// Barcode data packet
	public static final int BARCODE_TYPE_BYTE = 0;
	public static final int BARCODE_LEN_BYTE = 1;
	public static final int BARCODE_TYPE_LENGTH = 2;
	public static final int BARCODE_STRING_BYTE = 3;
	public static final int F_FIRMWARE_DAT_BYTE = 3;

	/**
	 * make ignores any buffer shorter than this and returns null for it.
	 */
	public static final int MIN_CMD_LENGTH = 5;
	/**
	 * One past the payload offset: make and KeyDownload both use CMD_CONTOL_BYTE_LENGTH - 1, which
	 * is 4, as the first payload byte.
	 */
	public static final byte CMD_CONTOL_BYTE_LENGTH = 5;

	public static final byte STX = 0x02;
	public static final byte ETX = 0x03;
	public static final byte ESC = 0x1b;
	public static final byte ST_C = 0x43;

	public static final byte CMD_SOH = 0x01;
	public static final byte CMD_ACK = 0x06;
	public static final byte CMD_NAK = 0x15;
	public static final byte REQ_FALL_BACK = (byte) 0xCF;
	
	public static final byte DIV_L = (byte) 0x4C;

	public static final byte CMD_EOT = 0x04;
	public static final byte CMD_CPMEOF = 0x1A;

	public static final byte CMD_POWER_ON = (byte) 0xC0;
	public static final byte CMD_POWER_OFF = (byte) 0xC1;

	public static final byte CMD_LED_OUT = (byte) 0xC3;
	public static final byte CMD_BUZZER_OUT = (byte) 0xC2;
	public static final byte CMD_PRINTER = (byte) 0xC6;

	public static final byte CMD_RESET = 0x32;
	/**
	 * Same byte value as CMD_TEST_MSR (0x46), so a received 0x46 cannot be told apart by value
	 * alone.
	 */
	public static final byte CMD_FACTORY_RESET = 0x46;
	public static final byte CMD_KEY_DOWNLOAD_RESET = 0x28;

	public static final byte CMD_MSR_CHECK = (byte) 0xC5;
	public static final char FS = 0x1C;

	public static final byte CMD_TEST_FIRST_KEY = 0x44;
	public static final byte CMD_TEST_INPUT_SERIALNO = 0x43;
	public static final byte CMD_TEST_IC_CARD = 0x45;
	public static final byte CMD_TEST_MSR = 0x46;
	public static final byte CMD_TEST_PRINT = 0x47;
	public static final byte CMD_TEST_POWER_OFF = 0x48;
	public static final byte CMD_TEST_FIRMWARE_UPGRADE_READY = 0x4A;
	public static final byte CMD_TEST_FIRMWARE_UPGRADE = 0x4B;

	public static final byte CMD_CHECK_PIN_CODE = 0x52;
	public static final byte CMD_CHECK_PIN_CODE_RES = 0x53;


	public static final byte CMD_ICC_POWER_OFF = (byte) 0x8B;
	public static final byte CMD_KEY_SYNC = (byte) 0x30;
	public static final byte CMD_KEY_SYNC_RES = (byte) 0x41;

	public static final byte CMD_KEY_DOWNLOAD = (byte) 0x40;
	public static final byte CMD_KEY_DOWNLOAD_RES = (byte) 0xB2;

	public static final byte CMD_DIK_DOWNLOAD = (byte) 0x3D;

	/**
	 * These share 0x50 and 0x51 with CMD_INTEGRITY and CMD_INTEGRITY_RES below. In make, a
	 * CMD_INTEGRITY reply therefore passes the known-command check through the
	 * CMD_FORCE_BONDED_CONNECT comparison.
	 */
	public static final byte CMD_FORCE_BONDED_CONNECT = 0x50;
	public static final byte CMD_FORCE_BONDED_DISCONNECT = 0x51;

	public static final byte CMD_INTEGRITY = (byte) 0x50;
	public static final byte CMD_INTEGRITY_RES = (byte) 0x51;


	public static final byte CMD_MS_FALL_BACK = 0x6E;
	public static final byte CMD_MS_FALL_BACK_RES = (byte) 0xBA;
	public static final byte CMD_MS_FALL_BACK_ERR = (byte) 0xCF;

	public static final byte CMD_IC_PAYMENT = 0x10;
	public static final byte CMD_IC_PAYMENT_RES = 0x11;

	public static final byte CMD_EMV = 0x6D;

	public static final byte CMD_IC_COMPLETE = 0x20;
	public static final byte CMD_IC_COMPLETE_RES = 0x21;

	public static final byte CMD_GET_SYS_INFO = 0x58;
	public static final byte CMD_GET_SYS_INFO_RES = 0x59;

	public static final byte CMD_INIT = (byte) 0xA0;


	public static final byte BUZZER_STOP = 0x30;
	public static final byte BUZZER_ERROR = 0x31;
	public static final byte BUZZER_GOOD = 0x32;
	public static final byte BUZZER_START = 0x33;
	public static final byte BUZZER_NORMAL = 0x34;

	/**
	 * Result codes that make copies from the first payload byte into CMDInfo.resultCode and that
	 * ICErrorMsg turns into text. Several are written as ASCII letters, for example 'c' is 0x63
	 * and 'X' is 0x58.
	 */
	public static final byte RC_SUCCESS = 0;
	public static final byte RC_FAILURE = (byte) 0xFF;
	public static final byte RC_USE_ICCARD = 0x61;
	public static final byte RC_NOCARD = 0x64;
	public static final byte RC_MSR_ERROR = 0x62;
	public static final byte RC_CARD_DECLINED = (byte) '`';
	public static final byte RC_TIMEOUT = (byte) 'c';
	public static final byte RC_KEY_EXCHANGE = (byte) 'g';
	public static final byte RC_TRANS_TERMINATE = (byte) 'X';
	public static final byte RC_VERIFY_FAIL = (byte) 'i';
	public static final byte RC_PUBLIC_KEY = (byte) 'f';

	public static final int DELEY = 100;


	/**
	 * Maps a result byte to a Korean message by comparing it against the RC_ constants in turn.
	 * RC_SUCCESS has no entry of its own, so 0 gets the unknown-error text, as does any other
	 * unlisted byte.
	 */
	public static String ICErrorMsg(byte errorCode) {
		String msg = "";
		if (errorCode == Command.RC_TRANS_TERMINATE) {
			msg = "거래가 종료되었습니다.";
		} else if (errorCode == Command.RC_USE_ICCARD) {
			msg = "IC 거래 우선 요망";
		} else if (errorCode == Command.RC_NOCARD) {
			msg = "카드가 존재하지 않음";
		} else if (errorCode == Command.RC_MSR_ERROR) {
			msg = "MSR 에러입니다. 재시도 하십시오.";
		} else if (errorCode == Command.RC_CARD_DECLINED) {
			msg = "카드 거절";
		} else if (errorCode == Command.RC_PUBLIC_KEY) {
			msg = "공개키 오류";
		} else if (errorCode == Command.RC_KEY_EXCHANGE) {
			msg = "키교환 오류";
		} else if (errorCode == Command.RC_VERIFY_FAIL) {
			msg = "암호화 키 무결성 훼손";
		} else if (errorCode == Command.RC_TIMEOUT) {
			msg = "카드입력 대기시간이 초과하였습니다.";
		} else if (errorCode == Command.RC_FAILURE) {
			msg = "실패";
		} else {
			msg = "알수 없는 에러";
		}

		return msg;
	}

	/**
	 * Maps a two-character reason code such as "03" to a Korean message. "11" and any unlisted
	 * code give the unknown-error text. A null code throws NullPointerException at the first
	 * equals call.
	 */
	public static String getFallbackReason(String code) {

		String msg = "";

		if (code.equals("00")) {
			msg = "정상 IC 거래";
		} else if (code.equals("01")) {
			msg = "Chip 전원을 넣었으나 응답이 없습니다.";
		} else if (code.equals("02")) {
			msg = "상호지원 어플리케이션이 없습니다.";
		} else if (code.equals("03")) {
			msg = "칩 데이터 읽기 실패";
		} else if (code.equals("04")) {
			msg = "Mandatory 데이터 미포함";
		} else if (code.equals("05")) {
			msg = "CVM 커맨드 응답실패";
		} else if (code.equals("06")) {
			msg = "EMV 커맨드가 잘못 설정되었습니다.";
		} else if (code.equals("07")) {
			msg = "터미널 오작동";
		} else if (code.equals("08")) {
			msg = "IC카드 읽기실패";
		} else if (code.equals("09")) {
			msg = "IC 거래 우선 요망";
		} else if (code.equals("10")) {
			msg = "처리 불가카드";
		} else if (code.equals("12")) {
			msg = "해외은련(비밀번호 필요)카드 결제는 지원하지 않습니다";
		} else {
			msg = "알 수 없는 에러";
		}
		return msg;
	}

	/**
	 * Builds an eight-byte frame that does not follow the binary length layout: ASCII '0'
	 * characters fill the length positions and one data position, and ETX is already in the last
	 * byte.
	 */
	public static byte[] TurnOffIC() {

		byte[] data = new byte[] { STX, '0', '0', CMD_ICC_POWER_OFF, '0', 0, 0, ETX };

		return data;
	}

	/**
	 * Reserves 18 bytes, which leaves 14 bytes for the date from offset 4. The length byte 0x10
	 * (16) is those 14 bytes plus 2.
	 */
	public static byte[] GetSystemInfo() {
		byte data[] = new byte[18];
		String transactionDate = DateUtil.date();

		data[0] = STX;
		data[1] = 0;
		data[2] = 0x10;
		data[3] = CMD_GET_SYS_INFO;

		byte[] tranDate = transactionDate.getBytes();
		// The date string must encode to at most 14 bytes or arraycopy throws. A shorter date
		// leaves zero bytes after it.
		System.arraycopy(tranDate, 0, data, 4, tranDate.length);

		Log.d(TAG, "Key Sync Hex->" + POSHelper.bytesToHex(data));
		return data;

	}

	/**
	 * A four-byte frame with length 2 and no payload. The same shape is used by
	 * ReaderIntegrityCheck, FactoryReset, ACK, NAK and the test commands below.
	 */
	public static byte[] KeyInfoSync() {

		byte[] data = new byte[4];

		data[0] = STX;
		data[1] = 0;
		data[2] = 2;
		data[3] = CMD_KEY_SYNC;

		Log.d(TAG, "Key Sync Hex->" + POSHelper.bytesToHex(data));
		return data;
	}

	/**
	 * The payload is the current DateUtil date followed by keyInfo. For a 14-byte date and 16-byte
	 * key, the payload is 30 bytes, the length field is 32 and the frame is 34 bytes.
	 */
	public static byte[] KeyDownload(byte[] keyInfo) {

		byte[] transactionDate = DateUtil.date().getBytes();

		int dataLength = transactionDate.length + keyInfo.length;

		byte[] data = new byte[dataLength];

		System.arraycopy(transactionDate, 0, data, 0, transactionDate.length);

		System.arraycopy(keyInfo, 0, data, transactionDate.length, keyInfo.length);

		byte sendData[] = new byte[data.length + 4];

		byte[] ack_cmd = POSHelper.intTo2ByteArray(data.length + 2);

		sendData[F_CONTROL_HED_BYTE] = Command.STX;
		sendData[F_CONTROL_LEN_BYTE - 1] = ack_cmd[0];
		sendData[F_CONTROL_LEN_BYTE] = ack_cmd[1];
		sendData[F_CONTROL_CMD_BYTE] = CMD_KEY_DOWNLOAD;

		try {
			// The payload is copied to offset 4. If the copy throws
			// ArrayIndexOutOfBoundsException, the method returns null instead of a frame, so
			// callers must handle null.
			System.arraycopy(data, 0, sendData, Command.CMD_CONTOL_BYTE_LENGTH - 1, data.length);
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
			return null;
		}

		return sendData;
	}

	public static byte[] ReaderIntegrityCheck() {


		byte data[] = new byte[4];

		data[0] = STX;
		data[1] = 0;
		data[2] = 2;
		data[3] = CMD_INTEGRITY;

		Log.d(TAG, "Reader Integerity Check Hex->" + POSHelper.bytesToHex(data));
		return data;
	}

	/**
	 * Builds the IC payment request as one fixed-order string that is converted with the platform
	 * default charset.
	 */
	public static byte[] ICPayment(String authCode, String transactionDate, String cost) {

		Log.d(TAG, "payment date->" + transactionDate);

		// cost is left-padded with '0' to ten characters, so "1000" becomes "0000001000"; a cost
		// longer than ten is kept as-is. Each leftPad(" ", n) yields n spaces. Besides authCode
		// and the date, the fixed part is 10+2+4+5+2+16+32 = 71 characters.
		byte[] data = new StringBuffer().append(authCode)
				.append(StringUtils.leftPad(cost, 10, "0"))
				.append(transactionDate)
				.append("00")
				.append(StringUtils.leftPad(" ", 4))
				.append("00006")
				.append(StringUtils.leftPad(" ", 2))
				.append(StringUtils.leftPad(" ", 16))
				.append(StringUtils.leftPad(" ", 32)).toString().getBytes();

		byte sendData[] = new byte[data.length + 4];

		// The length field is the payload size plus 2, the same rule as every variable-length
		// builder in this class.
		byte[] ack_cmd = POSHelper.intTo2ByteArray(data.length + 2);

		sendData[F_CONTROL_HED_BYTE] = Command.STX;
		sendData[F_CONTROL_LEN_BYTE - 1] = ack_cmd[0];
		sendData[F_CONTROL_LEN_BYTE] = ack_cmd[1];
		sendData[F_CONTROL_CMD_BYTE] = CMD_IC_PAYMENT;

		System.arraycopy(data, 0, sendData, 4, data.length);

		Log.d(TAG, "IC Payment Hex->" + POSHelper.bytesToHex(sendData));
		return sendData;
	}

	/**
	 * The payload is the current date, then the caller's data, then "01" if isSuccess is true or
	 * "00" if it is false, framed with CMD_IC_COMPLETE.
	 */
	public static byte[] ICComplete(byte[] data, boolean isSuccess) {

		String status = (isSuccess) ? "01" : "00";

		byte[] transactionDate = DateUtil.date().getBytes();
		byte[] isVal = status.getBytes();
		int dataLength = transactionDate.length + data.length + isVal.length;

		byte[] sendData = new byte[dataLength];

		System.arraycopy(transactionDate, 0, sendData, 0, transactionDate.length);

		System.arraycopy(data, 0, sendData, transactionDate.length, data.length);

		System.arraycopy(isVal, 0, sendData, transactionDate.length + data.length, isVal.length);

		byte sendLengthData[] = new byte[sendData.length + 4];

		byte[] ack_cmd = POSHelper.intTo2ByteArray(sendData.length + 2);

		sendLengthData[F_CONTROL_HED_BYTE] = Command.STX;
		sendLengthData[F_CONTROL_LEN_BYTE - 1] = ack_cmd[0];
		sendLengthData[F_CONTROL_LEN_BYTE] = ack_cmd[1];
		sendLengthData[F_CONTROL_CMD_BYTE] = CMD_IC_COMPLETE;

		System.arraycopy(sendData, 0, sendLengthData, 4, sendData.length);

		Log.d(TAG, "EMV Done Hex->" + POSHelper.bytesToHex(sendLengthData));

		return sendLengthData;
	}

	/**
	 * track1, track2, the date and last are concatenated and copied into a fixed 30-byte buffer at
	 * offset 4. Their combined bytes must fit in 26, or arraycopy throws.
	 */
	public static byte[] MSFallBack(String track1, String track2, String transactionDate, String last) {

		Log.d(TAG, "payment date->" + transactionDate);

		byte[] data = new StringBuffer().append(track1)
				.append(track2)
				.append(transactionDate)
				.append(last).toString().getBytes();

		byte sendData[] = new byte[30];

		sendData[F_CONTROL_HED_BYTE] = Command.STX;
		sendData[F_CONTROL_LEN_BYTE - 1] = 0x10;
		sendData[F_CONTROL_LEN_BYTE] = 0;
		sendData[F_CONTROL_CMD_BYTE] = 30;

		System.arraycopy(data, 0, sendData, 4, data.length);

		Log.d(TAG, "IC Payment Hex->" + POSHelper.bytesToHex(sendData));
		return sendData;
	}

	/**
	 * The buzzer tone argument, for example BUZZER_GOOD, is placed at offset 4 of a five-byte
	 * frame.
	 */
	public static byte[] BuzzerOut(byte posSound) {
		byte data[] = new byte[5];
		data[F_CONTROL_HED_BYTE] = STX;
		data[F_CONTROL_LEN_BYTE - 1] = CMD_BUZZER_OUT;
		data[F_CONTROL_LEN_BYTE] = 0;
		data[F_CONTROL_CMD_BYTE] = 1;
		data[F_CONTROL_DAT_BYTE] = posSound;

		Log.d(TAG, "Buzzer Stop->" + POSHelper.bytesToHex(data));

		return data;
	}

	/**
	 * Same five-byte shape as BuzzerOut, with CMD_LED_OUT and a fixed data byte of 0x31.
	 */
	public static byte[] LEDOut() {
		byte data[] = new byte[5];
		data[F_CONTROL_HED_BYTE] = STX;
		data[F_CONTROL_LEN_BYTE - 1] = CMD_LED_OUT;
		data[F_CONTROL_LEN_BYTE] = 0;
		data[F_CONTROL_CMD_BYTE] = 1;
		data[F_CONTROL_DAT_BYTE] = 0x31;

		Log.d(TAG, "LED Out->" + POSHelper.bytesToHex(data));

		return data;
	}

	/**
	 * The length field is 4, meaning two payload bytes. The ASCII string "10" fills offsets 4 and
	 * 5.
	 */
	public static byte[] MSRCheck() {
		byte data[] = null;

		String type = "10";

		data = new byte[6];
		byte[] dat = type.getBytes();
		data[F_CONTROL_HED_BYTE] = STX;
		data[F_CONTROL_LEN_BYTE - 1] = 0;
		data[F_CONTROL_LEN_BYTE] = 4;
		data[F_CONTROL_CMD_BYTE] = CMD_MSR_CHECK;
		data[F_CONTROL_DAT_BYTE] = 0;
		data[F_CONTROL_DAT_BYTE + 1] = 0;

		// This copy writes over the two zero bytes set just above, so the frame ends with the
		// characters '1' and '0'.
		System.arraycopy(dat, 0, data, F_CONTROL_DAT_BYTE, dat.length);

		Log.d(TAG, "MSR Track Type Check->" + POSHelper.bytesToHex(data));

		return data;

	}

	/**
	 * The command byte sent is CMD_RESET (0x32), not CMD_FACTORY_RESET.
	 */
	public static byte[] FactoryReset() {

		byte data[] = new byte[4];

		data[F_CONTROL_HED_BYTE] = STX;
		data[F_CONTROL_LEN_BYTE - 1] = 0;
		data[F_CONTROL_LEN_BYTE] = 2;
		data[F_CONTROL_CMD_BYTE] = CMD_RESET;

		Log.d(TAG, "FactoryReset->" + POSHelper.bytesToHex(data));

		return data;
	}

	public static byte[] KeyDownloadReset() {

		byte data[] = new byte[4];

		data[F_CONTROL_HED_BYTE] = STX;
		data[F_CONTROL_LEN_BYTE - 1] = 0;
		data[F_CONTROL_LEN_BYTE] = 2;
		data[F_CONTROL_CMD_BYTE] = CMD_KEY_DOWNLOAD_RESET;

		Log.d(TAG, "KeyDownloadReset->" + POSHelper.bytesToHex(data));

		return data;
	}


	/**
	 * Frames the text, encoded with the platform default charset, as a CMD_PRINTER payload. For
	 * "AB", the length is 4 and the frame is the six bytes STX, the two length bytes, 0xC6, 'A',
	 * 'B'.
	 */
	public static byte[] Printer(String text) {
		byte[] data = text.getBytes();
		byte value[] = new byte[data.length + 4];

		// il. STX 데이터 시작을 말함 : 1 BYTE
		// ii. LEN 데이터 길이를 의미함 : 2 BYTE
		// iii. ACK/CMD 데이터라면 0xXX, 실행 커맨드는 0xXX 를 넣어줌 : 1 BYTE
		// iv. DATA

		byte[] ack_cmd = POSHelper.intTo2ByteArray(data.length + 2);
		value[0] = Command.STX;
		value[1] = ack_cmd[0];
		value[2] = ack_cmd[1];
		value[3] = CMD_PRINTER;

		System.arraycopy(data, 0, value, 4, data.length);

		Log.d(TAG, "Printer->" + POSHelper.bytesToHex(value));

		return value;
	}

	/**
	 * The payload is head immediately followed by body.
	 */
	public static byte[] Printer(byte[] head, byte[] body) {

		byte value[] = new byte[head.length + body.length + 4];
		// value.length - 2 equals head.length + body.length + 2, the same payload-plus-2 rule. For
		// a 3-byte head and 5-byte body, the frame is 12 bytes and the length is 10.
		byte[] ack_cmd = POSHelper.intTo2ByteArray(value.length - 2);
		value[0] = Command.STX;
		value[1] = ack_cmd[0];
		value[2] = ack_cmd[1];
		value[3] = CMD_PRINTER;

		int startIndex = 4;
		System.arraycopy(head, 0, value, startIndex, head.length);
		startIndex += head.length;
		System.arraycopy(body, 0, value, startIndex, body.length);

		Log.d(TAG, "Printer->" + POSHelper.bytesToHex(value));

		return value;
	}

	/**
	 * Same as the String overload, but the caller supplies bytes that are already encoded.
	 */
	public static byte[] Printer(byte[] data) {
		byte value[] = new byte[data.length + 4];
		byte[] ack_cmd = POSHelper.intTo2ByteArray(data.length + 2);
		value[0] = Command.STX;
		value[1] = ack_cmd[0];
		value[2] = ack_cmd[1];
		value[3] = CMD_PRINTER;

		System.arraycopy(data, 0, value, 4, data.length);

		Log.d(TAG, "Printer->" + POSHelper.bytesToHex(value));

		return value;

	}

	/**
	 * A four-byte acknowledgement frame carrying CMD_ACK and no payload.
	 */
	public static byte[] ACK() {

		byte[] data = new byte[4];

		data[F_CONTROL_HED_BYTE] = STX;
		data[F_CONTROL_LEN_BYTE - 1] = 0;
		data[F_CONTROL_LEN_BYTE] = 2;
		data[F_CONTROL_CMD_BYTE] = CMD_ACK;
		Log.d(TAG, "ack->" + POSHelper.bytesToHex(data));
		return data;
	}

	/**
	 * Same shape as ACK with CMD_NAK. make treats a received 0x15 command byte as a special case.
	 */
	public static byte[] NAK() {

		byte[] data = new byte[4];

		data[F_CONTROL_HED_BYTE] = STX;
		data[F_CONTROL_LEN_BYTE - 1] = 0;
		data[F_CONTROL_LEN_BYTE] = 2;
		data[F_CONTROL_CMD_BYTE] = CMD_NAK;
		Log.d(TAG, "FactoryReset->" + POSHelper.bytesToHex(data));
		return data;
	}

	/**
	 * A single EOT byte with no STX, length or command framing.
	 */
	public static byte[] EOT() {

		byte[] data = new byte[1];

		data[0] = CMD_EOT;

		return data;
	}

	/**
	 * Parses one received frame. It returns null when the input is null or shorter than
	 * MIN_CMD_LENGTH. Otherwise it always returns a CMDInfo; intValue and int2Value are never set
	 * here.
	 */
	public static CMDInfo make(byte[] receiveData) {

		CMDInfo cmdInfo = null;
		if (receiveData != null && receiveData.length >= Command.MIN_CMD_LENGTH) {
			byte fCammand = receiveData[Command.F_CONTROL_CMD_BYTE];

			// A NAK command byte (0x15) short-circuits parsing: the result is an empty string,
			// null bytes and RC_SUCCESS, while returnCode stays 0.
			if (fCammand == (byte) 0x15) {
				cmdInfo = new CMDInfo();
				cmdInfo.cmd = receiveData[Command.F_CONTROL_CMD_BYTE];
				cmdInfo.stringValue = "";
				cmdInfo.bytesValue = null;
				cmdInfo.resultCode = Command.RC_SUCCESS;
			} else {
				cmdInfo = new CMDInfo();

				// Command Code
				cmdInfo.cmd = receiveData[Command.F_CONTROL_CMD_BYTE];
				// Length of Data field (two bytes)
				byte[] revLen = new byte[] { receiveData[Command.F_CONTROL_LEN_BYTE - 1],
						receiveData[Command.F_CONTROL_LEN_BYTE] };
				// The length field from offsets 1 and 2 counts the payload plus 2.
				int realDataLength = POSHelper.byte2Int(revLen);

				// Parse the data bytes
				if (cmdInfo.cmd == Command.CMD_KEY_DOWNLOAD_RES || 
						cmdInfo.cmd == Command.CMD_MS_FALL_BACK_RES ||
						cmdInfo.cmd == Command.CMD_POWER_OFF ||
						cmdInfo.cmd == Command.CMD_BUZZER_OUT || 
						cmdInfo.cmd == Command.CMD_LED_OUT ||
						cmdInfo.cmd == Command.CMD_KEY_SYNC || 
						cmdInfo.cmd == Command.CMD_RESET ||
						cmdInfo.cmd == Command.CMD_DIK_DOWNLOAD ||
						cmdInfo.cmd == Command.CMD_CHECK_PIN_CODE_RES ||
						cmdInfo.cmd == Command.CMD_MSR_CHECK || 
						cmdInfo.cmd == Command.CMD_PRINTER ||
						cmdInfo.cmd == Command.CMD_IC_PAYMENT || 
						cmdInfo.cmd == Command.CMD_IC_PAYMENT_RES ||
						cmdInfo.cmd == Command.CMD_IC_COMPLETE || 
						cmdInfo.cmd == Command.CMD_IC_COMPLETE_RES ||
						cmdInfo.cmd == Command.CMD_KEY_DOWNLOAD || 
						cmdInfo.cmd == Command.CMD_KEY_SYNC_RES ||
						cmdInfo.cmd == Command.CMD_TEST_FIRMWARE_UPGRADE_READY || 
						cmdInfo.cmd == Command.CMD_TEST_FIRMWARE_UPGRADE 		||
						cmdInfo.cmd == Command.CMD_FORCE_BONDED_CONNECT || 
						cmdInfo.cmd == Command.CMD_FORCE_BONDED_DISCONNECT ||
						cmdInfo.cmd == Command.CMD_GET_SYS_INFO 				|| 						
						cmdInfo.cmd == Command.CMD_GET_SYS_INFO_RES 			|| 						
						cmdInfo.cmd == Command.CMD_EMV 							|| 						
						cmdInfo.cmd == Command.CMD_MS_FALL_BACK 				||						
						cmdInfo.cmd == Command.CMD_TEST_IC_CARD 				|| 
						cmdInfo.cmd == Command.CMD_TEST_MSR 					||
						cmdInfo.cmd == Command.CMD_TEST_PRINT) {

					// The payload starts at offset 4.
					int dataOffset = Command.CMD_CONTOL_BYTE_LENGTH - 1;
					int dataLength = realDataLength - Command.F_CONTROL_DATA_LEN_EXCLUDE_NOT_DATA;
					// The payload size is clamped to the bytes actually present. With a length
					// field of 6 in an 8-byte frame, 4 bytes are taken. A field of 10 in the same
					// frame is cut to 4, and a field of 1 gives -1, which becomes 0.
					dataLength = Math.max(0, Math.min(dataLength, receiveData.length - dataOffset));
					byte[] rawData = POSHelper.getBytesBuffer(receiveData, dataOffset, dataLength);
					
					try {
						cmdInfo.stringValue = new String(rawData, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					cmdInfo.bytesValue = rawData;
					Log.d(TAG, "cmd=" + POSHelper.bytesToHex(new byte[] { cmdInfo.cmd }) + " / string value="
							+ cmdInfo.stringValue + " / data length->" + realDataLength);
					cmdInfo.returnCode = Command.CMD_ACK;

					// For these commands the first payload byte is the result code, compared
					// against the RC_ constants elsewhere. An empty payload yields 0, which equals
					// RC_SUCCESS.
					if (cmdInfo.cmd == Command.CMD_IC_PAYMENT || 
							cmdInfo.cmd == Command.CMD_INTEGRITY ||
							cmdInfo.cmd == Command.CMD_KEY_DOWNLOAD || 
							cmdInfo.cmd == Command.CMD_EMV ||
							cmdInfo.cmd == Command.CMD_MS_FALL_BACK || 
							cmdInfo.cmd == Command.CMD_MS_FALL_BACK_RES ||
							cmdInfo.cmd == Command.CMD_POWER_OFF ||
							cmdInfo.cmd == Command.CMD_MSR_CHECK) {
						byte res;
						if(rawData != null && rawData.length > 0) {
							res = rawData[0];
						} else {
							res = 0;
						}
						Log.d(TAG, "res->" + POSHelper.bytesToHex(new byte[] { res }));	
						cmdInfo.resultCode = res;
						
					}
					// An IC payment reply needs at least 434 payload bytes, because its
					// two-character status sits at offsets 432 and 433. A shorter or missing
					// payload sets resultCode to 1.
					if (cmdInfo.cmd == Command.CMD_IC_PAYMENT_RES && (rawData == null || rawData.length < 434)) {
						cmdInfo.resultCode = 1;
					} else if (cmdInfo.cmd == Command.CMD_IC_PAYMENT_RES) {
						// The status is read as text. Only "00" to "10" and "12", the codes
						// getFallbackReason names, count as RC_SUCCESS; any other status,
						// including "11", gives 1.
						byte[] resArray = { rawData[432], rawData[433] };
						String res = new String(resArray);
						if (res.equals("00") || res.equals("01") || res.equals("02") || res.equals("03")
								|| res.equals("04") || res.equals("05") || res.equals("06") || res.equals("07")
								|| res.equals("08") || res.equals("09") || res.equals("10") || res.equals("12")) {
							cmdInfo.resultCode = RC_SUCCESS;
						} else {
							cmdInfo.resultCode = 1;
						}
					}
					
				}
				else {
					// An unlisted command still returns a CMDInfo. Its resultCode keeps the
					// default 0, so callers must check stringValue or returnCode to detect this
					// case.
					cmdInfo.stringValue = "Unknown Command";
					cmdInfo.returnCode = 0x00;
				}
			}
		}

		return cmdInfo;
	}

	/**
	 * A four-byte frame with no payload that carries CMD_TEST_IC_CARD. TestMsr below has the same
	 * shape with CMD_TEST_MSR.
	 */
	public static byte[] TestICCard() {

		byte[] data = new byte[4];

		data[F_CONTROL_HED_BYTE] = STX;
		data[F_CONTROL_LEN_BYTE - 1] = 0;
		data[F_CONTROL_LEN_BYTE] = 2;
		data[F_CONTROL_CMD_BYTE] = CMD_TEST_IC_CARD;

		Log.d(TAG, "IC TEST Hex->" + POSHelper.bytesToHex(data));
		return data;
	}

	public static byte[] TestMsr() {

		byte[] data = new byte[4];

		data[F_CONTROL_HED_BYTE] = STX;
		data[F_CONTROL_LEN_BYTE - 1] = 0;
		data[F_CONTROL_LEN_BYTE] = 2;
		data[F_CONTROL_CMD_BYTE] = CMD_TEST_MSR;

		Log.d(TAG, "MSR TEST Hex->" + POSHelper.bytesToHex(data));
		return data;
	}

	/**
	 * Uses a fixed 12-byte buffer with the serial copied from offset 4. The serial must encode to
	 * at most 8 bytes or arraycopy throws; a shorter serial leaves zeros after it.
	 */
	public static byte[] TestInputSerialNo(String serialNo) {

		byte serial[] = serialNo.getBytes();

		byte[] data = new byte[12];

		data[F_CONTROL_HED_BYTE] = STX;
		data[F_CONTROL_LEN_BYTE - 1] = CMD_TEST_INPUT_SERIALNO;
		data[F_CONTROL_LEN_BYTE] = 0;
		data[F_CONTROL_CMD_BYTE] = (byte)12;
		System.arraycopy(serial, 0, data, F_CONTROL_DAT_BYTE, serial.length);

		Log.d(TAG, "InputSerialNo TEST Hex->" + POSHelper.bytesToHex(data));

		return data;
	}

	/**
	 * Same framing as Printer(byte[]), but with CMD_TEST_PRINT as the command byte.
	 */
	public static byte[] TestPrint(byte[] receiveData) {

		byte[] data = new byte[receiveData.length + 4];

		// il. STX 데이터 시작을 말함 : 1 BYTE
		// ii. LEN 데이터 길이를 의미함 : 2 BYTE
		// iii. ACK/CMD 데이터라면 0xXX, 실행 커맨드는 0xXX 를 넣어줌 : 1 BYTE
		// iv. DATA

		byte[] ack_cmd = POSHelper.intTo2ByteArray(receiveData.length + 2);
		data[F_CONTROL_HED_BYTE] = STX;
		data[F_CONTROL_LEN_BYTE - 1] = ack_cmd[0];
		data[F_CONTROL_LEN_BYTE] = ack_cmd[1];
		data[F_CONTROL_CMD_BYTE] = CMD_TEST_PRINT;

		System.arraycopy(receiveData, 0, data, F_CONTROL_DAT_BYTE, receiveData.length);

		Log.d(TAG, "Printer->" + POSHelper.bytesToHex(data));

		return data;
	}

	/**
	 * The command byte sent is CMD_TEST_POWER_OFF (0x48), not CMD_POWER_OFF.
	 */
	public static byte[] PowerOff() {

		byte[] data = new byte[4];

		data[F_CONTROL_HED_BYTE] = STX;
		data[F_CONTROL_LEN_BYTE - 1] = 0;
		data[F_CONTROL_LEN_BYTE] = 2;
		data[F_CONTROL_CMD_BYTE] = CMD_TEST_POWER_OFF;

		Log.d(TAG, "POWER OFF TEST Hex->" + POSHelper.bytesToHex(data));
		return data;
	}

	/**
	 * FirmwareUpgradeReady and FirmwareUpgrade send only their command bytes, with no payload. The
	 * firmware blocks themselves are built by XModem128Transfer.
	 */
	public static byte[] FirmwareUpgradeReady() {

		byte[] data = new byte[4];

		data[F_CONTROL_HED_BYTE] = STX;
		data[F_CONTROL_LEN_BYTE - 1] = 0;
		data[F_CONTROL_LEN_BYTE] = 2;
		data[F_CONTROL_CMD_BYTE] = CMD_TEST_FIRMWARE_UPGRADE_READY;

		Log.d(TAG, "FirmwareUpgradeReady to HEX->" + POSHelper.bytesToHex(data));

		return data;
	}

	public static byte[] FirmwareUpgrade() {

		byte[] data = new byte[4];

		data[F_CONTROL_HED_BYTE] = STX;
		data[F_CONTROL_LEN_BYTE - 1] = 0;
		data[F_CONTROL_LEN_BYTE] = 2;
		data[F_CONTROL_CMD_BYTE] = CMD_TEST_FIRMWARE_UPGRADE;

		Log.d(TAG, "FirmwareUpgrade Hex->" + POSHelper.bytesToHex(data));

		return data;
	}

	public static byte[] ForceBondedConnect() {

		byte[] data = new byte[4];

		data[F_CONTROL_HED_BYTE] = STX;
		data[F_CONTROL_LEN_BYTE - 1] = 0;
		data[F_CONTROL_LEN_BYTE] = 2;
		data[F_CONTROL_CMD_BYTE] = CMD_FORCE_BONDED_CONNECT;

		return data;
	}

	public static byte[] ForceBondedDisconnect() {

		byte[] data = new byte[4];

		data[F_CONTROL_HED_BYTE] = STX;
		data[F_CONTROL_LEN_BYTE - 1] = 0;
		data[F_CONTROL_LEN_BYTE] = 2;
		data[F_CONTROL_CMD_BYTE] = CMD_FORCE_BONDED_DISCONNECT;

		return data;
	}

	/**
	 * Frames the PIN string's default-charset bytes under CMD_CHECK_PIN_CODE. The length is the
	 * byte count plus 2, so a four-digit ASCII PIN gives a length of 6.
	 */
	public static byte[] CheckPinCode(String pinCode) {
		byte[] data =  pinCode.getBytes();

		byte value[] = new byte[data.length + 4];

		// il. STX 데이터 시작을 말함 : 1 BYTE
		// ii. LEN 데이터 길이를 의미함 : 2 BYTE
		// iii. ACK/CMD 데이터라면 0xXX, 실행 커맨드는 0xXX 를 넣어줌 : 1 BYTE
		// iv. DATA

		byte[] ack_cmd = POSHelper.intTo2ByteArray(data.length + 2);
		value[0] = Command.STX;
		value[1] = ack_cmd[0];
		value[2] = ack_cmd[1];
		value[3] = Command.CMD_CHECK_PIN_CODE;

		System.arraycopy(data, 0, value, 4, data.length);

		Log.d(TAG, "Printer->" + POSHelper.bytesToHex(value));

		return value;
	}

	/**
	 * Builds a fixed 133-byte block: SOH, sPacket, ePacket, up to 128 data bytes from offset 3,
	 * and two trailing bytes. sPacket equal to 0xFF is only logged, not rejected.
	 */
	public static byte[] XModem128Transfer(byte[] data, byte sPacket, byte ePacket) {

		if (sPacket == (byte) 0xFF)
			Log.d(TAG, "sPacket == (byte)0xFF");

		byte value[] = new byte[128 + 5];

		value[0] = CMD_SOH;
		value[1] = sPacket;
		value[2] = ePacket;

		// data longer than 128 bytes makes arraycopy throw. Shorter data leaves the rest of the
		// 128-byte area zero.
		System.arraycopy(data, 0, value, 3, data.length);

		byte crc[] = new byte[2];
		value[128 + 3] = crc[0];
		value[128 + 3 + 1] = crc[1];

		return value;
	}

	/**
	 * Five ESC bytes with no STX framing and no length.
	 */
	public static byte[] CancelReading() {
		byte[] data = new byte[5];
		data[0] = Command.ESC;
		data[1] = Command.ESC;
		data[2] = Command.ESC;
		data[3] = Command.ESC;
		data[4] = Command.ESC;

		return data;
	}
	
	/**
	 * Completes a frame by appending ETX and then the LRC byte. A four-byte ACK frame becomes six
	 * bytes.
	 */
	public static byte[] makeLrcData(byte[] data) {
		byte[] value = new byte[data.length + 1];
		System.arraycopy(data, 0, value, 0, data.length);
		value[data.length] = Command.ETX;

		byte[] lrcData = new byte[data.length + 2];
		System.arraycopy(value, 0, lrcData, 0, value.length);
		// makeLRC runs over every byte before the check byte, including the leading STX and the
		// appended ETX.
		lrcData[value.length] = POSHelper.makeLRC(value);

		return lrcData;
	}

	/**
	 * CMD Info class
	 */
	public static class CMDInfo {
		/**
		 * Fields filled by make: cmd is the received command byte, returnCode is CMD_ACK for known
		 * commands, bytesValue and stringValue hold the clamped payload, and resultCode follows
		 * the rules in make.
		 */
		public byte cmd;
		public byte returnCode;
		public String stringValue;
		public byte[] bytesValue;
		public int intValue;
		public int int2Value;
		public byte resultCode; 
	}

	/**
	 * Fixed lists of command bytes. MutualAuthentication includes 0xC4, which has no named
	 * constant in this class.
	 */
	public static final byte[] IntegrityFailValidCmd = new byte[] {
			0x31, 0x32, CMD_INIT, CMD_POWER_ON, 
			CMD_POWER_OFF, CMD_BUZZER_OUT, CMD_LED_OUT, CMD_MSR_CHECK, };
	public static final byte[] MutualAuthentication = new byte[] {
			0x31, 0x32, CMD_POWER_ON, CMD_POWER_ON,
			CMD_POWER_OFF, CMD_BUZZER_OUT, CMD_LED_OUT, (byte)0xC4, CMD_MSR_CHECK, };
	
	static byte[] rawData = new byte[] { 
		13, 10, 27, 64, 27, 112, 1, 50, 50, 27, 97, 1, 27, 33, 48, -72, -59, -61, -30, -64, -4,
		-57, -91, 27, 33, 0, 13, 10, -76, -36, -72, -69, -79, -30, -71, -8, -56, -93, 32, 32, 32, 32, 32, 32,
		32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, -64, -4, -57, -91, -71, -8, -56, -93,
		13, 10, 50, 48, 48, 48, 48, 49, 48, 54, 54, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32,
		32, 32, 32, 32, 48, 53, 48, 51, 50, 48, 49, 48, 52, 49, 57, 49, 13, 10, 13, 10, -80, -59, -73, -95, -64,
		-49, -67, -61, 32, 32, 58, 32, 48, 53, -77, -30, 32, 48, 51, -65, -7, 32, 50, 48, -64, -49, 32, 48, 55,
		58, 48, 50, 58, 53, 49, 13, 10, 27, 33, 16, -56, -72, -65, -8, -71, -8, -56, -93, 32, 32, 58, 32, 52,
		53, 51, 57, 45, 51, 52, 48, 57, 45, 55, 52, 55, 56, 45, 42, 42, 42, 42, 27, 33, 0, 13, 10, -60, -85,
		-75, -27, -63, -66, -73, -7, 32, 32, 58, 32, -79, -71, -71, -50, -60, -85, -75, -27, 13, 10, -64, -81,
		-56, -65, -79, -30, -80, -93, 32, 32, 58, 32, 42, 42, 47, 42, 42, 13, 10, -57, -46, -70, -50, -79, -30,
		-80, -93, 32, 32, 58, 32, -64, -49, -67, -61, -70, -46, 13, 10, -80, -59, -73, -95, -64, -81, -57, -4,
		32, 32, 58, 32, 27, 33, 32, -67, -59, -65, -21, -67, -62, -64, -50, 27, 33, 0, 13, 10, -72, -59, -64,
		-44, -61, -77, 32, 32, 32, 32, 58, 32, -64, -70, -57, -32, -63, -90, -61, -30, -65, -28, -72, -63, 13,
		10, -64, -4, -57, -91, -72, -59, -64, -44, -69, -25, 58, 32, -79, -71, -71, -50, -60, -85, -75, -27, 13,
		10, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45,
		45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 13, 10, 27, 33, 8, -79, -35, 32, 32,
		32, 32, 32, -66, -41, 32, 58, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32,
		32, 32, 32, 32, 49, 48, 44, 48, 48, 48, -65, -8, 27, 33, 0, 13, 10, -68, -68, 32, 32, 32, 32, 32, -79,
		-35, 32, 58, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32,
		32, 32, 32, 32, 48, -65, -8, 13, 10, -70, -64, 32, -69, -25, 32, -73, -31, 32, 32, 58, 32, 32, 32, 32,
		32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 48, -65, -8,
		13, 10, 27, 33, 16, -57, -43, 32, 32, 32, 32, 32, -80, -24, 32, 58, 27, 33, 0, 32, 32, 32, 32, 32, 32,
		32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 49, 48, 44, 48, 48, 48, -65, -8, 27, 33,
		0, 13, 10, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45,
		45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 13, 10, -67, -62, -64, -50,
		-71, -8, -56, -93, 32, 32, 58, 32, 27, 33, 32, 51, 55, 48, 56, 57, 51, 27, 33, 0, 13, 10, 61, 61, 61,
		61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61,
		61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 13, 10, -69, -25, -66, -9, -64, -38, -71, -8, -56,
		-93, 58, 32, 49, 50, 51, 45, 52, 53, 45, 54, 55, 56, 57, 48, 32, 32, 32, 32, 32, -56, -85, -79, -26,
		-75, -65, 13, 10, -80, -95, -72, -51, -63, -95, -72, -19, 32, 32, 58, 32, 40, -63, -42, 41, -70, -80,
		-63, -42, -70, -50, 13, 10, -80, -95, -72, -51, -63, -95, -71, -8, -56, -93, 58, 32, 49, 48, 48, 49, 50,
		54, 52, 57, 13, 10, -80, -95, -72, -51, -63, -95, -64, -4, -56, -83, 58, 32, 48, 51, 50, 45, 49, 50, 51,
		45, 48, 49, 48, 48, 13, 10, -63, -42, -68, -46, 32, 58, 32, -80, -26, -79, -30, 32, -70, -50, -61, -75,
		32, -65, -8, -71, -52, 32, -66, -32, -76, -21, 32, 50, 53, 32, -64, -49, -56, -17, -70, -12, -75, -7,
		55, -61, -2, 13, 10, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61,
		61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 13, 10, -68, -83,
		-72, -19, 13, 10, 13, 10, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45,
		45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 13, 10, 32,
		32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32,
		32, 32, 32, 32, 32, 40, -56, -72, -65, -8, -65, -21, 41, 13, 10, 13, 10, 32, 32, 32, 32, 32, 32, 32, 32,
		32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 27, 97, 1, 29, 119, 2, 29, 104, 112, 29, 107, 115, 14, 71,
		69, 77, 48, 49, 45, 55, 53, 48, 49, 57, 53, 51, 50, 13, 10, 13, 10, 27, 105
	};
	
	
}
