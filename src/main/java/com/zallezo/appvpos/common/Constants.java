/*
 * Static application-wide values: device-type enums that map a short code string to a Korean
 * display label, logging flags, network timeouts, server endpoints, a file path, and result codes
 * with their message strings. Every enum has two lookups, by code and by display name. Each one
 * scans values() and returns null when nothing matches, so callers must handle null. HardwareType,
 * ReaderDetailType and ScannerType override toString to return the code; the other enums print
 * their constant name. Codes and messages are separate constants, linked only by the numeric
 * suffix in their names.
 */
package com.zallezo.appvpos.common;

import android.os.Environment;

public class Constants {
	/**
	 * Not final, so any class can reassign it at runtime and every later reader sees the new
	 * value.
	 */
	public static String AppName = "KOAPPVPOSA021002";

	/**
	 * The code is the value matched by getByCode and returned by toString, and the display label
	 * is matched by getByDisplayName.
	 */
	public enum HardwareType {
		NOMAL("normal", "일반"),
		KIOSK("kiosk", "키오스크"),
		CAT("cat", "CAT단말기");

		private final String code;
		private final String displayName;

		HardwareType(String code, String displayName) {
			this.code = code;
			this.displayName = displayName;
		}

		public String getCode() {
			return code;
		}

		public String getDisplayName() {
			return displayName;
		}

		/**
		 * A linear scan that calls equals on each constant's code, so a null argument finds
		 * nothing and returns null instead of throwing. An unknown code such as "Kiosk" (wrong
		 * case) also returns null, because the match is exact and case-sensitive.
		 */
		public static HardwareType getByCode(String code) {
			for (HardwareType type : HardwareType.values()) {
				if (type.getCode().equals(code)) {
					return type;
				}
			}
			return null;
		}

		/**
		 * Same scan as getByCode but compares labels exactly, so any extra whitespace or a
		 * different spelling returns null.
		 */
		public static HardwareType getByDisplayName(String displayName) {
			for (HardwareType type : HardwareType.values()) {
				if (type.getDisplayName().equals(displayName)) {
					return type;
				}
			}
			return null;
		}

		/**
		 * Returns the code rather than the constant name, so "" + KIOSK gives "kiosk", while
		 * name() still gives "KIOSK". A value stored through toString can therefore be read back
		 * with getByCode.
		 */
		@Override
		public String toString() {
			return code;
		}
	}

	//Printer
	public enum PrinterType {
		/**
		 * Codes are the digit strings "1" to "3". No toString override exists here, so printing a
		 * constant yields its name, e.g. THERMAL_PRINTER, not "2".
		 */
		INNER_READER("1", "리더기"),
		THERMAL_PRINTER("2", "일반"),
		CAT_PRINTER("3", "단말기");

		private final String code;
		private final String displayName;

		PrinterType(String code, String displayName) {
			this.code = code;
			this.displayName = displayName;
		}

		public String getCode() {
			return code;
		}

		public String getDisplayName() {
			return displayName;
		}

		public static PrinterType getByCode(String code) {
			for (PrinterType type : PrinterType.values()) {
				if (type.getCode().equals(code)) {
					return type;
				}
			}
			return null;
		}

		public static PrinterType getByDisplayName(String displayName) {
			for (PrinterType type : PrinterType.values()) {
				if (type.getDisplayName().equals(displayName)) {
					return type;
				}
			}
			return null;
		}
	}

	/**
	 * Codes run from "1" to "4". As with PrinterType, toString is not overridden, so persist
	 * getCode(), not the printed value.
	 */
	public enum SignPadType {
		DISPLAY("1","화면"),
		MULTPAD("2","리더기"),
		NOSIGN("3","무서명"),
		SIGNPAD("4","일반");

		private final String code;
		private final String displayName;

		SignPadType(String code, String displayName) {
			this.code = code;
			this.displayName = displayName;
		}

		public String getCode() {
			return code;
		}

		public String getDisplayName() {
			return displayName;
		}

		public static SignPadType getByCode(String code) {
			for (SignPadType type : SignPadType.values()) {
				if (type.getCode().equals(code)) {
					return type;
				}
			}
			return null;
		}

		public static SignPadType getByDisplayName(String displayName) {
			for (SignPadType type : SignPadType.values()) {
				if (type.getDisplayName().equals(displayName)) {
					return type;
				}
			}
			return null;
		}

	}

	/**
	 * NONE has the empty string as its code, so getByCode("") returns NONE, while getByCode(null)
	 * or any unlisted code returns null.
	 */
	public enum ReaderType {
		KOVAN("1","코밴향"),
		PAX("2", "광우"),
		C1IT("3", "시원"),
		TELRENO("4", "조아"),
		PAX_BLE("5","광우-블루투스"),
		NONE("","없음");

		private final String code;
		private final String displayName;

		ReaderType(String code, String displayName) {
			this.code = code;
			this.displayName = displayName;
		}

		public String getCode() {
			return code;
		}

		public String getDisplayName() {
			return displayName;
		}

		/**
		 * Example: getByCode("5") returns PAX_BLE, getByCode("") returns NONE, and getByCode("6")
		 * returns null.
		 */
		public static ReaderType getByCode(String code) {
			for (ReaderType type : ReaderType.values()) {
				if (type.getCode().equals(code)) {
					return type;
				}
			}
			return null;
		}

		public static ReaderType getByDisplayName(String displayName) {
			for (ReaderType type : ReaderType.values()) {
				if (type.getDisplayName().equals(displayName)) {
					return type;
				}
			}
			return null;
		}
	}
	/**
	 * NONE again uses an empty code, and because toString returns the code, printing NONE yields
	 * an empty string rather than "NONE".
	 */
	public enum ReaderDetailType {
		NOMAL_READER("normal", "일반리더기"),
		MULTI_PAD("multi", "멀티패드"),
		NONE("","없음");
		private final String code;
		private final String displayName;

		ReaderDetailType(String code, String displayName) {
			this.code = code;
			this.displayName = displayName;
		}

		public String getCode() {
			return code;
		}

		public String getDisplayName() {
			return displayName;
		}

		/**
		 * Matches on "normal" or "multi", so a stored toString() value round-trips. An empty
		 * string maps to NONE.
		 */
		public static ReaderDetailType getByCode(String code) {
			for (ReaderDetailType type : ReaderDetailType.values()) {
				if (type.getCode().equals(code)) {
					return type;
				}
			}
			return null;
		}

		public static ReaderDetailType getByDisplayName(String displayName) {
			for (ReaderDetailType type : ReaderDetailType.values()) {
				if (type.getDisplayName().equals(displayName)) {
					return type;
				}
			}
			return null;
		}

		@Override
		public String toString() {
			return code;
		}
	}

	/**
	 * toString returns the digit code, so concatenating DEVICE_SELF into text gives "2".
	 */
	public enum ScannerType {
		INNER_READER("1", "리더기"),
		DEVICE_SELF("2", "본체"),
		CAT("3", "단말기");

		private final String code;
		private final String displayName;

		ScannerType(String code, String displayName) {
			this.code = code;
			this.displayName = displayName;
		}

		public String getCode() {
			return code;
		}

		public String getDisplayName() {
			return displayName;
		}

		public static ScannerType getByCode(String code) {
			for (ScannerType type : ScannerType.values()) {
				if (type.getCode().equals(code)) {
					return type;
				}
			}
			return null;
		}

		public static ScannerType getByDisplayName(String displayName) {
			for (ScannerType type : ScannerType.values()) {
				if (type.getDisplayName().equals(displayName)) {
					return type;
				}
			}
			return null;
		}

		@Override
		public String toString() {
			return code;
		}
	}

	/**
	 * These are mutable public statics: IsDebug and IsLocalLog start off, IsLogFileWrite starts
	 * on, and any class can toggle them for the whole process.
	 */
	public static boolean IsDebug = false;
	public static boolean IsLocalLog = false;
	public static boolean IsLogFileWrite =true;

// 타임아웃

	public static final int CONNECTION_TIMEOUT      = 30000; // 30초
	/**
	 * Set 5000 ms longer than CONNECTION_TIMEOUT; both values are in milliseconds.
	 */
	public static final int ICB_CONNECTION_TIMEOUT  = 35000; // 35초

	/**
	 * Four-digit result codes kept as strings, so compare them with equals and not ==. Each is
	 * paired with the rtnERRMsg_ constant that has the same suffix; "0000" is the success code.
	 */
	public static final String rtnERRCode_0000 = "0000";
	public static final String rtnERRCode_9997 = "9997";
	public static final String rtnERRCode_9998 = "9998";
	public static final String rtnERRCode_9999 = "9999";

	public static final String rtnERRMsg_0000 = "정상 승인";
	public static final String rtnERRMsg_9997 = "응답전문대기초과";
	public static final String rtnERRMsg_9998 = "VAN 접속실패";
	public static final String rtnERRMsg_9999 = "기타";


	// 키다운
	public static final String KeyDownIp = "203.0.113.10";
	/**
	 * KeyDownIp and AuthIp hold the same host string, so key download and authorization differ
	 * only in port: 13336 here and 5317 for AuthPort.
	 */
	public static final int KeyDownPort = 13336;

	// Test KeyDown Server
	public static final String TESTKeyDownIp = "203.0.113.12";

	/**
	 * The store-info endpoint uses its own host and port, independent of the key-download and
	 * authorization pair.
	 */
	public static final int StoreInfoDownPort = 1999;
	public static final String StoreInfoDownIp = "203.0.113.11";

	/**
	 * Computed once when the class is initialized, from the public Downloads directory plus a
	 * fixed file name. Every caller therefore shares one path for the process lifetime.
	 */
	public static final String SignImagePath = Environment.getExternalStoragePublicDirectory(
			Environment.DIRECTORY_DOWNLOADS) + "/saveBitmapFile.bmp";

	public static final String RomVersion ="CJ-IOO00-1907221";

	// Auth
	public static final String AuthIp = "203.0.113.10";
	/**
	 * Paired with AuthIp. The TEST host constants declare no port of their own.
	 */
	public static final int AuthPort = 5317;

	// Test Server
	public static final String TESTAuthIp = "203.0.113.12";

	/**
	 * A separate one-digit code space running from "0" (success) to "7". These values must not be
	 * mixed with the four-digit rtnERRCode_ strings or the two-digit VERROR codes.
	 */
	public static final String AAR_ERROR_CODE_SUCCESS = "0";
	public static final String AAR_ERROR_CODE_CONNECT_FAIL = "1";
	public static final String AAR_ERROR_CODE_SEND_FAIL = "2";
	public static final String AAR_ERROR_CODE_RECV_FAIL = "3";
	public static final String AAR_ERROR_CODE_CAT_OFF = "4";
	public static final String AAR_ERROR_CODE_ANDROID_OFF = "5";
	public static final String AAR_ERROR_CODE_REMOVE_CARD = "6";
	public static final String AAR_ERROR_CODE_CAT_MANG_CANCEL = "7";

	/**
	 * The inline comments group the code ranges by leading digit: 3xxx for app checks, 4xxx for
	 * setup, 5xxx for card and reader, 7xxx for PIN, and 8xxx for cancellation or rejection.
	 */
	public static final String rtnERRCode_3001 = "3001";  //APP 무결성 점검 실패

	public static final String rtnERRCode_4001 = "4001";  //리더기 포트 미설정
	public static final String rtnERRCode_4002 = "4002";  //무결성검증실패
	public static final String rtnERRCode_4003 = "4003";  //TID불일치
	public static final String rtnERRCode_4004 = "4004";  //포트open실패
	public static final String rtnERRCode_4005 = "4005";  //리더기 시리얼번호 불일치
	public static final String rtnERRCode_4006 = "4006";  //승인서버IP 형식오류
	public static final String rtnERRCode_4007 = "4007";  //승인서버PORT 미설정
	public static final String rtnERRCode_4008 = "4008";  //다중사업자 사업자번호 오류
	public static final String rtnERRCode_4009 = "4009";  //사업자번호 없음

	public static final String rtnERRCode_5001 = "5001";  //IC리딩실패
	public static final String rtnERRCode_5002 = "5002";  //거래 금액 없음
	public static final String rtnERRCode_5003 = "5003";  //IC카드인식 불가
	public static final String rtnERRCode_5004 = "5004";  //IC카드 삽입되어있음
	/**
	 * Codes from 5005 to 5015 carry no inline note; read their meaning from the rtnERRMsg_
	 * constant with the same suffix.
	 */
	public static final String rtnERRCode_5005 = "5005";
	public static final String rtnERRCode_5006 = "5006";
	public static final String rtnERRCode_5007 = "5002";
	public static final String rtnERRCode_5008 = "5008";
	public static final String rtnERRCode_5009 = "5009";
	public static final String rtnERRCode_5010 = "5010";
	public static final String rtnERRCode_5011 = "5011";
	public static final String rtnERRCode_5012 = "5012";
	public static final String rtnERRCode_5013 = "5013";
	public static final String rtnERRCode_5014 = "5014";
	public static final String rtnERRCode_5015 = "5015";
	public static final String rtnERRCode_5016 = "5016";  // 은련 AID 선택 오류
	public static final String rtnERRCode_5017 = "5017";  // 현금영수증 고객정보 미입력
	public static final String rtnERRCode_5018 = "5018";  // APP카드 길이 오류
	public static final String rtnERRCode_5019 = "5019";  // IC 카드 인식 오류, 재시도 요청

	public static final String rtnERRCode_7003 = "7003";  // PIN 암호화 오류

	public static final String rtnERRCode_8001 = "8001";  //거래중 사용자 중단 요청
	public static final String rtnERRCode_8002 = "8002";  //거래중 망취소  (리더기판단)
	public static final String rtnERRCode_8003 = "8003";  // 거래중 망취소(응답미수신)
	public static final String rtnERRCode_8004 = "8004";  // 거래거절(VAN기타응답)
	public static final String rtnERRCode_8005 = "8005";  // PIN거래 MS 불가
	public static final String rtnERRCode_8006 = "8006";  // 서명오류 취소
	public static final String rtnERRCode_8007 = "8007";  // IC 삽입 대기시간 초과
	public static final String rtnERRCode_8008 = "8008";  //거래중 외부APP 사용자 중단 요청
	public static final String rtnERRCode_8009 = "8009";  //FB 처리 대기 취소
	public static final String rtnERRCode_8324 = "8324";
	public static final String rtnERRCode_8325 = "8325";

	/**
	 * Two-digit codes that form a third numbering space, distinct from the four-digit and
	 * one-digit codes above. The same string could appear in more than one space, so a caller must
	 * know which space a value comes from.
	 */
	public static final String rtnERRCode_VERROR_USE_ICCARD = "61"; // IC카드 사용해주시기 바랍니다
	public static final String rtnERRCode_VERROR_CARD_DECLINED = "60"; // 이 카드 사용하실수 없으십니다
	public static final String rtnERRCode_VERROR_MSR_ERROR = "62"; // MSR 카드 읽기 에러잋습니다
	public static final String rtnERRCode_VERROR_TIMEOUT = "63"; // 시간 초과 되었습니다
	public static final String rtnERRCode_VERROR_NO_CARD = "64"; // 카드를 인석치 못하였습니다
	public static final String rtnERRCode_VERROR_PUBLIC_KEY = "66"; // PUBLIC 키 읽기 에러입니다
	public static final String rtnERRCode_VERROR_KEY_EXCHANGE = "67"; // KEY-EXCHANGE 했는데 다시 연결처리하십시오
	public static final String rtnERRCode_VERROR_VERIFY_FAIL = "69"; // 검증에 실패 하였습니다

	/**
	 * Message texts indexed by the same suffix as their codes. Suffix 5008 and suffix 5009 share
	 * identical text, so the message alone cannot tell them apart.
	 */
	public static final String rtnERRMsg_3001 = "APP 무결성 점검 실패";

	public static final String rtnERRMsg_4001 = "리더기 포트 미설정";
	public static final String rtnERRMsg_4002 = "무결성 점검 실패";
	public static final String rtnERRMsg_4003 = "거래요청 TID와 설정된 TID가 불일치";
	public static final String rtnERRMsg_4004 = "포트 열기 실패";
	public static final String rtnERRMsg_4005 = "연결된 리더기 시리얼 번호 불일치";
	public static final String rtnERRMsg_4006 = "승인서버 IP 형식 오류";
	public static final String rtnERRMsg_4007 = "승인서버 PORT 미설정";
	public static final String rtnERRMsg_4008 = "다중사업자 사업자번호 오류";
	/**
	 * This message tells the user to enter the business number in the app settings, so it doubles
	 * as on-screen guidance.
	 */
	public static final String rtnERRMsg_4009 = "사업자번호 없음, VPOS앱 설정에서 사업자번호를 입력하세요.";

	public static final String rtnERRMsg_5001 = "IC 리딩 실패";
	public static final String rtnERRMsg_5002 = "거래 금액 없음";
	public static final String rtnERRMsg_5003 = "IC 카드 인식불가";
	public static final String rtnERRMsg_5004 = "IC 카드 삽입 되어 있음";
	/**
	 * The text ends with a trailing space, which exact string comparisons must include.
	 * rtnERRMsg_8009 does the same.
	 */
	public static final String rtnERRMsg_5005 = "상황에 맞지 않는 요청 ";
	public static final String rtnERRMsg_5006 = "IC카드 우선결제 처리 오류";
	public static final String rtnERRMsg_5007 = "IC카드 강제로 분리 됨";
	public static final String rtnERRMsg_5008 = "기타 오류";
	public static final String rtnERRMsg_5009 = "기타 오류";
	public static final String rtnERRMsg_5010 = "은련카드를 일반거래 요청";
	public static final String rtnERRMsg_5011 = "IC/MSR 판단 오류";
	public static final String rtnERRMsg_5012 = "PIN 미입력";
	public static final String rtnERRMsg_5013 = "리더기 연결이 끊어짐";
	public static final String rtnERRMsg_5014 = "리더기 사용 불가";
	public static final String rtnERRMsg_5015 = "리더기 기타응답";
	public static final String rtnERRMsg_5016 = "은련 AID 선택 오류";
	public static final String rtnERRMsg_5017 = "현금영수증 고객정보 미입력";
	public static final String rtnERRMsg_5018 = "APP카드 길이 오류";
	public static final String rtnERRMsg_5019 = "IC 카드 인식 오류, 재시도 요청";

	public static final String rtnERRMsg_7003 = "PIN 암호화 오류";

	public static final String rtnERRMsg_8001 = "거래중 사용자 중단 요청";
	public static final String rtnERRMsg_8002 = "거래중 망취소(리더기판단)";
	public static final String rtnERRMsg_8003 = "거래중 망취소(응답미수신)";
	public static final String rtnERRMsg_8004 = "거래거절(VAN기타응답)";
	public static final String rtnERRMsg_8005 = "PIN거래 MS 불가";
	public static final String rtnERRMsg_8006 = "서명오류 취소";
	public static final String rtnERRMsg_8007 = "IC 삽입 대기시간 초과";
	public static final String rtnERRMsg_8008 = "거래중 외부APP 사용자 중단 요청";
	public static final String rtnERRMsg_8009 = "FB 처리 대기 취소 ";
	public static final String rtnERRMsg_8324 = "거래거절(VAN응답)";
	public static final String rtnERRMsg_8325 = "거래거절(이미 기취소)";

	/* qr 만료시간 */
	public static final String MPM_QR_EXPIRATION_TIME = "0120";

	public static final String LOGFILE_TRANSFER_PASSWORD = "LOGFILE_TRANSFER_PASSWORD_PLACEHOLDER";

	/**
	 * An Intent action string namespaced under the app package. A receiver matches it by exact
	 * text, so changing the string changes which broadcasts are delivered.
	 */
	public static final String ACTION_USB_PERMISSION = "com.zallezo.appvpos.USB_PERMISSION";


}
