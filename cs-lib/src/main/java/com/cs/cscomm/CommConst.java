package com.cs.cscomm;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Byte, number and string conversions shared by the device communication code, and the table of
 * predefined measurement units.
 *
 * The devices send multi-byte values little-endian (lowest byte first); every helper here uses
 * that order except doubleToByteArray, which gives the big-endian bytes that
 * doubleToByteArrayLitEnd gives reversed. Texts are single bytes in ISO-8859-1, so 0xB0 is the
 * degree sign and 0xB3 the superscript three of the unit texts.
 */
public class CommConst {

	/**
	 * Storage type of a logged value before firmware 2.0, indexed by the unit byte (0-255):
	 * 0 = 16-bit value divided by 10^resolution, 1 = float, 2 = 32-bit counter (consumption).
	 */
	public static final int[] UNIT_DATA_TYPE = new int[256];

	static {
		// Only these counter units get type 2. Every other entry keeps the default 0.
		UNIT_DATA_TYPE[FA300.UNIT_N_M3] = 2;
		UNIT_DATA_TYPE[FA300.UNIT_N_L] = 2;
		UNIT_DATA_TYPE[FA300.UNIT_N_CF] = 2;
		UNIT_DATA_TYPE[FA300.UNIT_N_NM3] = 2;
		UNIT_DATA_TYPE[FA300.UNIT_N_NL] = 2;
		UNIT_DATA_TYPE[FA300.UNIT_N_NCF] = 2;
		UNIT_DATA_TYPE[FA300.UNIT_N_FT3] = 2;
	}

	// ================= single bytes =================

	public static int byteToInt(byte b) {
		return b & 0xFF;
	}

	public static char byteToChar(byte b) {
		return (char) (b & 0xFF);
	}

	/** Two hex digits, e.g. "0A". */
	public static String byteToString(byte b) {
		return String.format("%02X", b & 0xFF);
	}

	/** Four hex digits, e.g. "04D8". */
	public static String shortToString(short s) {
		return String.format("%04X", s & 0xFFFF);
	}

	// ================= strings =================

	public static char[] byteArrayToCharArray(byte[] bytes) {
		char[] chars = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			chars[i] = (char) (bytes[i] & 0xFF);
		}
		return chars;
	}

	/** The whole array as text, zero bytes included. */
	public static String byteArrayToString(byte[] bytes) {
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

	/** The text up to the first zero byte (or the whole array if there is none). */
	public static String byteArrayToStringStopAt0(byte[] bytes) {
		int end = 0;
		while (end < bytes.length && bytes[end] != 0) {
			end++;
		}
		return new String(bytes, 0, end, StandardCharsets.ISO_8859_1);
	}

	/** Exactly n bytes: the text cut to n bytes, or padded with zero bytes up to n. */
	public static byte[] stringToByteArray(String str, int n) {
		byte[] result = new byte[n];
		byte[] bytes = str.getBytes(StandardCharsets.ISO_8859_1);
		// Characters outside ISO-8859-1 become '?'. A null str throws NullPointerException, and a
		// negative n throws NegativeArraySizeException.
		System.arraycopy(bytes, 0, result, 0, Math.min(n, bytes.length));
		return result;
	}

	/** Removes zero bytes and other control characters and trims; null gives "". */
	public static String ValidateString(String str) {
		if (str == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// isISOControl covers 0x00-0x1F and 0x7F-0x9F, so tabs and line breaks are removed as
			// well as zero bytes.
			if (!Character.isISOControl(c)) {
				sb.append(c);
			}
		}
		return sb.toString().trim();
	}

	// ================= 16-bit values =================

	public static byte[] shortToByteArray(short value) {
		// Example: 0x04D8 gives D8 04.
		return new byte[] { (byte) value, (byte) (value >> 8) };
	}

	public static short byteArrayToShort(byte[] bytes) {
		return bytesToShort(bytes[0], bytes[1]);
	}

	public static short bytesToShort(byte low, byte high) {
		// The short cast keeps the sign: bytes 0xFF 0xFF give -1 here, while twoBytesToInt gives
		// 65535.
		return (short) ((low & 0xFF) | ((high & 0xFF) << 8));
	}

	/** Unsigned 16-bit value. */
	public static int twoBytesToInt(byte low, byte high) {
		return (low & 0xFF) | ((high & 0xFF) << 8);
	}

	/** Signed 16-bit value. */
	public static int getSignedShortValue(byte low, byte high) {
		return bytesToShort(low, high);
	}

	// ================= 32-bit values =================

	public static byte[] intToByteArray(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	/** The first four bytes of the array. */
	public static int byteArrayToInt(byte[] bytes) {
		return fourBytesToInt(bytes[0], bytes[1], bytes[2], bytes[3]);
	}

	public static int fourBytesToInt(byte b0, byte b1, byte b2, byte b3) {
		// Example: bytes 0x78 0x56 0x34 0x12 give 0x12345678.
		return (b0 & 0xFF) | ((b1 & 0xFF) << 8) | ((b2 & 0xFF) << 16) | ((b3 & 0xFF) << 24);
	}

	public static float byteArrayToFloat(byte[] bytes) {
		return Float.intBitsToFloat(byteArrayToInt(bytes));
	}

	public static byte[] floatToByteArray(float value) {
		return intToByteArray(Float.floatToIntBits(value));
	}

	// ================= 64-bit values =================

	/** Eight little-endian bytes. */
	public static double byteArrayToDouble(byte[] bytes) {
		// Fewer than eight bytes throw IndexOutOfBoundsException. Bytes after the eighth are
		// ignored.
		return ByteBuffer.wrap(bytes, 0, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
	}

	/** Eight big-endian bytes (highest first). */
	public static byte[] doubleToByteArray(double value) {
		return ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putDouble(value).array();
	}

	/** Eight little-endian bytes, as byteArrayToDouble reads them. */
	public static byte[] doubleToByteArrayLitEnd(double value) {
		return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(value).array();
	}

	// ================= resolution and units =================

	/** 10 to the power res (1 for res <= 0). */
	public static int the10Times(int res) {
		int result = 1;
		for (int i = 0; i < res; i++) {
			// For res above 9 the product exceeds the int range and wraps without error.
			result *= 10;
		}
		return result;
	}

	/** Consumption units carry a 32-bit counter instead of a measured value. */
	public static boolean IsConsumptionUnit(int unit) {
		// Masking with 0xFF keeps any int inside the 256-entry table, so -1 reads entry 255 and
		// 258 reads entry 2 instead of throwing.
		return UNIT_DATA_TYPE[unit & 0xFF] == 2;
	}

	/** Text of a predefined unit; "" for 0 (custom unit) and for indices outside the table. */
	public static String getPreDefinedUnit(int index) {
		if (index < 0 || index >= FA300.UNITS.length) {
			return "";
		}
		return FA300.UNITS[index];
	}

	/** Index of the first predefined unit with this text; 0 (custom unit) if there is none. */
	public static int getUnitIndex(String unit) {
		if (unit == null) {
			return 0;
		}
		String text = unit.trim();
		// The search starts at 1, so "" never matches index 0, and repeated texts resolve to the
		// lower index: "m/s" gives 10, never 12, and "m³/h" gives 14, never 19.
		for (int i = 1; i < FA300.UNITS.length; i++) {
			if (FA300.UNITS[i].equals(text)) {
				return i;
			}
		}
		return 0;
	}
}
