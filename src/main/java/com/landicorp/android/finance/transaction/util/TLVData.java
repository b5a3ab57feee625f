package com.landicorp.android.finance.transaction.util;

import com.landicorp.android.eptapi.utils.BytesUtil;

import java.nio.charset.Charset;

/**
 * One BER-TLV item: a tag (one byte, or more when the low five bits of the first are all set), a
 * length (short form, or 81/82 long form) and the value.
 */
public class TLVData {
	private String tag;
	private byte[] value;
	private int tlLength;

	private TLVData() {
	}

	/** Builds an item from the tag in hex and the value; null means an empty value. */
	public static TLVData fromData(String tagHex, byte[] value) {
		TLVData t = new TLVData();
		t.tag = tagHex == null ? "" : tagHex.toUpperCase();
		t.value = value == null ? new byte[0] : value.clone();
		t.tlLength = t.tag.length() / 2 + lengthBytes(t.value.length).length;
		return t;
	}

	/**
	 * Reads tag and length at tlSrc[tlOff] and takes the value from valSrc[valOff]. The item is
	 * invalid (isValid false) when the data ends early.
	 */
	public static TLVData fromRawData(byte[] tlSrc, int tlOff, byte[] valSrc, int valOff) {
		TLVData t = new TLVData();
		int p = tlOff;
		try {
			int tagStart = p;
			if ((tlSrc[p++] & 0x1F) == 0x1F) {
				while ((tlSrc[p++] & 0x80) != 0) {
				}
			}
			t.tag = BytesUtil.bytes2HexString(java.util.Arrays.copyOfRange(tlSrc, tagStart, p));
			int len = tlSrc[p++] & 0xFF;
			if (len > 0x80) {
				int n = len & 0x7F;
				len = 0;
				for (int i = 0; i < n; i++) {
					len = (len << 8) | (tlSrc[p++] & 0xFF);
				}
			}
			t.tlLength = p - tlOff;
			if (valOff + len > valSrc.length) {
				t.value = null;
				t.tlLength = p - tlOff;
				return t;
			}
			t.value = java.util.Arrays.copyOfRange(valSrc, valOff, valOff + len);
		} catch (ArrayIndexOutOfBoundsException e) {
			t.value = null;
			t.tlLength = Math.max(p - tlOff, 1);
		}
		return t;
	}

	static byte[] lengthBytes(int len) {
		if (len < 0x80) {
			return new byte[] { (byte) len };
		} else if (len < 0x100) {
			return new byte[] { (byte) 0x81, (byte) len };
		}
		return new byte[] { (byte) 0x82, (byte) (len >> 8), (byte) len };
	}

	public boolean isValid() {
		return tag != null && tag.length() > 0 && value != null;
	}

	public String getTag() {
		return tag;
	}

	/** The value in hex. */
	public String getValue() {
		return value == null ? null : BytesUtil.bytes2HexString(value);
	}

	public byte[] getBytesValue() {
		return value == null ? null : value.clone();
	}

	/** The first byte of the value, 0 when it is empty. */
	public byte getByteValue() {
		return value == null || value.length == 0 ? 0 : value[0];
	}

	public String getGBKValue() {
		return value == null ? null : new String(value, Charset.forName("GBK"));
	}

	/** The value's digits (a BCD value unpacked, leading zeros dropped) as ASCII bytes. */
	public byte[] getGBKNumberValue() {
		String hex = getValue();
		if (hex == null) {
			return null;
		}
		int i = 0;
		while (i < hex.length() - 1 && hex.charAt(i) == '0') {
			i++;
		}
		return hex.substring(i).getBytes(Charset.forName("GBK"));
	}

	/** The length of the value in bytes. */
	public int getLength() {
		return value == null ? 0 : value.length;
	}

	/** The length of tag and length bytes together. */
	public int getTLLength() {
		return tlLength;
	}

	/** Tag, length and value in hex. */
	@Override
	public String toString() {
		if (value == null) {
			return "";
		}
		return tag + BytesUtil.bytes2HexString(lengthBytes(value.length)) + BytesUtil.bytes2HexString(value);
	}
}
