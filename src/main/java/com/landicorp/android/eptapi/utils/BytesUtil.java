package com.landicorp.android.eptapi.utils;

/**
 * Conversions between bytes, hex text and integers.
 */
public class BytesUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private BytesUtil() {
	}

	/**
	 * Parses hex text in either case, two digits a byte. An odd count of digits is read as if a
	 * leading '0' stood before it.
	 */
	public static byte[] hexString2Bytes(String hex) {
		if (hex.length() % 2 != 0) {
			hex = "0" + hex;
		}
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new NumberFormatException("not hex: " + hex);
			}
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	/**
	 * Two upper-case hex digits a byte; null gives "".
	 */
	public static String bytes2HexString(byte[] data) {
		if (data == null) {
			return "";
		}
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			out[2 * i] = HEX[(data[i] >> 4) & 0x0F];
			out[2 * i + 1] = HEX[data[i] & 0x0F];
		}
		return new String(out);
	}

	/**
	 * Reads the bytes as an unsigned big-endian number (1 to 4 bytes).
	 */
	public static int bytesToInt(byte[] data) {
		int value = 0;
		for (byte b : data) {
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}

	/**
	 * Copies len bytes from offset; len -1 means up to the end. Fewer bytes are returned when
	 * fewer remain.
	 */
	public static byte[] subBytes(byte[] src, int offset, int len) {
		int avail = Math.max(0, src.length - offset);
		if (len < 0 || len > avail) {
			len = avail;
		}
		byte[] out = new byte[len];
		if (len > 0) {
			System.arraycopy(src, offset, out, 0, len);
		}
		return out;
	}

	/**
	 * Joins the arrays in order; null parts are skipped.
	 */
	public static byte[] merage(byte[]... parts) {
		int total = 0;
		for (byte[] p : parts) {
			if (p != null) {
				total += p.length;
			}
		}
		byte[] out = new byte[total];
		int pos = 0;
		for (byte[] p : parts) {
			if (p != null) {
				System.arraycopy(p, 0, out, pos, p.length);
				pos += p.length;
			}
		}
		return out;
	}

	/**
	 * Index of the first occurrence of pattern in data, or -1.
	 */
	static int indexOf(byte[] data, byte[] pattern) {
		outer:
		for (int i = 0; i + pattern.length <= data.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
