package com.landicorp.android.eptapi.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Hex, BCD and byte helpers that the card, EMV and packet code rest on.
 */
public class BytesUtilTest {

	@Test
	public void hexAndBcdConversion() {
		assertArrayEquals(new byte[] {(byte) 0x80, (byte) 0xFA, 0x01},
				BytesUtil.hexString2Bytes("80fA01"));
		assertArrayEquals(new byte[] {0x01, 0x23}, BytesUtil.hexString2Bytes("123"));
		assertEquals(0, BytesUtil.hexString2Bytes("").length);
		// A BCD amount reads back as its decimal digits.
		assertEquals("000000012345", BytesUtil.bytes2HexString(new byte[] {0, 0, 0, 1, 0x23, 0x45}));
	}

	@Test
	public void bytesToIntIsUnsignedBigEndian() {
		assertEquals(0x01F4, BytesUtil.bytesToInt(new byte[] {0x01, (byte) 0xF4}));
		assertEquals(0xFF, BytesUtil.bytesToInt(new byte[] {(byte) 0xFF}));
		assertEquals(100000, BytesUtil.bytesToInt(new byte[] {0, 0x01, (byte) 0x86, (byte) 0xA0}));
	}

	@Test
	public void subBytesClampsAndMerageJoins() {
		byte[] src = {1, 2, 3, 4, 5};
		assertArrayEquals(new byte[] {3, 4, 5}, BytesUtil.subBytes(src, 2, -1));
		assertArrayEquals(new byte[] {4, 5}, BytesUtil.subBytes(src, 3, 10));
		assertEquals(0, BytesUtil.subBytes(src, 7, 2).length);
		assertArrayEquals(new byte[] {1, 2, 9}, BytesUtil.merage(new byte[] {1, 2}, null, new byte[] {9}));
	}

	@Test
	public void bytesBufferSearchAndGbkText() {
		BytesBuffer fci = new BytesBuffer();
		fci.setData(BytesUtil.hexString2Bytes("6F1A9F6604360000009F7A0101"));
		assertTrue(fci.contains(new byte[] {(byte) 0x9F, 0x7A}));
		assertFalse(fci.contains(new byte[] {(byte) 0x9F, 0x7B}));
		assertEquals("9F6604", fci.subBytes(2, 3).toHexString());
		assertEquals("", StringUtil.fromGBK(null));
		assertEquals("银联", StringUtil.fromGBK(StringUtil.getGBK("银联")));
		assertEquals(4, StringUtil.getGBK("银联").length);
	}
}
