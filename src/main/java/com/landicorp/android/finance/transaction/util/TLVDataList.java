package com.landicorp.android.finance.transaction.util;

import com.landicorp.android.eptapi.utils.BytesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An ordered list of TLV items, parsed from or written as concatenated BER-TLV.
 */
public class TLVDataList {
	private List<TLVData> list = new ArrayList<TLVData>();

	public static TLVDataList fromBinary(String hex) {
		return fromBinary(hex == null ? null : BytesUtil.hexString2Bytes(hex));
	}

	/** Parses items until the data ends; an item cut short ends the list. Padding 00/FF between items is skipped. */
	public static TLVDataList fromBinary(byte[] data) {
		TLVDataList result = new TLVDataList();
		if (data == null) {
			return result;
		}
		int p = 0;
		while (p < data.length) {
			if (data[p] == 0x00 || data[p] == (byte) 0xFF) {
				p++;
				continue;
			}
			TLVData t = TLVData.fromRawData(data, p, data, 0);
			if (!t.isValid() && t.getTLLength() <= 0) {
				break;
			}
			int valOff = p + t.getTLLength();
			t = TLVData.fromRawData(data, p, data, valOff);
			if (!t.isValid()) {
				break;
			}
			result.addTLV(t);
			p = valOff + t.getLength();
		}
		return result;
	}

	public void addTLV(TLVData tlv) {
		list.add(tlv);
	}

	public boolean contains(String tag) {
		return getTLV(tag) != null;
	}

	/** The first item with this tag (case ignored), or null. */
	public TLVData getTLV(String tag) {
		for (TLVData t : list) {
			if (t.getTag().equalsIgnoreCase(tag)) {
				return t;
			}
		}
		return null;
	}

	public TLVData getTLV(int index) {
		return list.get(index);
	}

	/** The items with these tags, in the order of the tags; absent tags are left out. */
	public TLVDataList getTLVs(String[] tags) {
		TLVDataList result = new TLVDataList();
		for (String tag : tags) {
			TLVData t = getTLV(tag);
			if (t != null) {
				result.addTLV(t);
			}
		}
		return result;
	}

	public void remove(String tag) {
		TLVData t;
		while ((t = getTLV(tag)) != null) {
			list.remove(t);
		}
	}

	/** Keeps only the items whose tags are given. */
	public void retainAll(String[] tags) {
		List<String> keep = new ArrayList<String>();
		for (String tag : Arrays.asList(tags)) {
			keep.add(tag.toUpperCase());
		}
		List<TLVData> result = new ArrayList<TLVData>();
		for (TLVData t : list) {
			if (keep.contains(t.getTag().toUpperCase())) {
				result.add(t);
			}
		}
		list = result;
	}

	public int size() {
		return list.size();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (TLVData t : list) {
			sb.append(t.toString());
		}
		return sb.toString();
	}
}
