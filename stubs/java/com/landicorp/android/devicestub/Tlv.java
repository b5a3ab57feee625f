/*
 * Parses BER-TLV bytes into ordered tag-hex map, skipping 00/FF padding, descending into
 * constructed values and stopping at truncated data; encode builds a TLV with short or 81/82
 * lengths.
 */
package com.landicorp.android.devicestub;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * BER-TLV reading and writing for the EMV L2 stand-in of the terminal device stand-in.
 */
final class Tlv {
	private Tlv() {
	}

	/** Reads the data objects of a TLV string, constructed ones opened, into tag hex → value. */
	static Map<String, byte[]> parse(byte[] data) {
		Map<String, byte[]> out = new LinkedHashMap<String, byte[]>();
		parse(data, out);
		return out;
	}

	private static void parse(byte[] d, Map<String, byte[]> out) {
		int i = 0;
		while (d != null && i < d.length) {
			if (d[i] == 0 || d[i] == (byte) 0xFF) {
				i++;
				continue;
			}
			int start = i;
			boolean constructed = (d[i] & 0x20) != 0;
			if ((d[i++] & 0x1F) == 0x1F) {
				while (i < d.length && (d[i] & 0x80) != 0) {
					i++;
				}
				i++;
			}
			if (i >= d.length) {
				return;
			}
			String tag = Hex.encode(java.util.Arrays.copyOfRange(d, start, i));
			int len = d[i++] & 0xFF;
			if (len > 0x80) {
				int n = len & 0x7F;
				len = 0;
				for (int k = 0; k < n && i < d.length; k++) {
					len = (len << 8) | (d[i++] & 0xFF);
				}
			}
			if (i + len > d.length) {
				return;
			}
			byte[] value = java.util.Arrays.copyOfRange(d, i, i + len);
			out.put(tag, value);
			if (constructed) {
				parse(value, out);
			}
			i += len;
		}
	}

	static byte[] encode(String tagHex, byte[] value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] tag = Hex.decode(tagHex);
		out.write(tag, 0, tag.length);
		if (value.length > 0xFF) {
			out.write(0x82);
			out.write(value.length >> 8);
		} else if (value.length > 0x7F) {
			out.write(0x81);
		}
		out.write(value.length & 0xFF);
		out.write(value, 0, value.length);
		return out.toByteArray();
	}
}
