package com.landicorp.android.finance.transaction.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * TLV lists written as BER-TLV and read back.
 */
public class TLVDataListTest {

	@Test
	public void buildAndParseBerTlv() {
		byte[] longValue = new byte[130];
		longValue[129] = 0x5A;
		TLVDataList list = new TLVDataList();
		list.addTLV(TLVData.fromData("9f26", new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }));
		list.addTLV(TLVData.fromData("95", new byte[] { 0, 0, 0, 0, 0 }));
		list.addTLV(TLVData.fromData("DF01", longValue));
		String hex = list.toString();
		assertEquals("9F26080102030405060708" + "95050000000000", hex.substring(0, 36));
		assertEquals("DF018182", hex.substring(36, 44));

		TLVDataList parsed = TLVDataList.fromBinary(hex);
		assertEquals(3, parsed.size());
		assertEquals("0102030405060708", parsed.getTLV("9F26").getValue());
		assertEquals(130, parsed.getTLV("df01").getLength());
		assertEquals(4, parsed.getTLV("DF01").getTLLength());
		assertEquals(hex, parsed.toString());

		TLVDataList some = parsed.getTLVs(new String[] { "95", "9F10" });
		assertEquals(1, some.size());
		parsed.retainAll(new String[] { "DF01" });
		assertEquals(1, parsed.size());
		assertNull(parsed.getTLV("95"));
	}

	@Test
	public void valueTakenFromAnotherArrayAndShortData() {
		TLVData t = TLVData.fromRawData(new byte[] { (byte) 0x9F, 0x02, 0x06 }, 0, new byte[] { 0, 0, 0, 0, 0x12, 0x34 }, 0);
		assertEquals("9F02", t.getTag());
		assertEquals(3, t.getTLLength());
		assertEquals(1234L, Long.parseLong(new String(t.getGBKNumberValue())));

		assertFalse(TLVData.fromRawData(new byte[] { 0x5A, 0x08 }, 0, new byte[] { 1, 2 }, 0).isValid());
		assertEquals(1, TLVDataList.fromBinary("5A0212349F").size());
	}
}
