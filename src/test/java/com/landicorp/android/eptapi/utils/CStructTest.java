package com.landicorp.android.eptapi.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.landicorp.android.eptapi.emv.data.CandidateAppInfo;
import com.landicorp.android.eptapi.emv.data.PublicKeyInfo;

import org.junit.Test;

/**
 * The C layout that the EMV data travel in to and from the device service.
 */
public class CStructTest {

	static class Sample extends CStruct {
		private byte flag = 1;
		private int amount = 0x01020304;
		private byte[] tag = {(byte) 0x9F, 0x02};

		@Override
		protected String[] getDeclaredMemberNames() {
			return new String[] {"flag", "amount", "tag"};
		}
	}

	@Test
	public void membersAreAlignedLittleEndianAndPadded() {
		assertArrayEquals(new byte[] {1, 0, 0, 0, 4, 3, 2, 1, (byte) 0x9F, 0x02, 0, 0},
				new Sample().toBinary());
	}

	@Test
	public void dataRoundTripKeepsExactLengths() {
		PublicKeyInfo key = new PublicKeyInfo();
		key.setRid(BytesUtil.hexString2Bytes("A000000333"));
		key.setIndex((byte) 0x08);
		key.setMod(BytesUtil.hexString2Bytes("B61645EDFD5498FB"));
		key.setExp(new byte[] {0x03});
		PublicKeyInfo copy = new PublicKeyInfo();
		copy.fromBinary(key.toBinary());
		assertArrayEquals(key.getRid(), copy.getRid());
		assertEquals(8, copy.getIndex());

		CandidateAppInfo app = new CandidateAppInfo();
		app.setAID(BytesUtil.hexString2Bytes("A000000333010101"));
		app.setAPN(StringUtil.getGBK("PBOC DEBIT"));
		CandidateAppInfo read = new CandidateAppInfo();
		read.fromBinary(app.toBinary());
		assertArrayEquals(BytesUtil.hexString2Bytes("A000000333010101"), read.getAID());
		assertEquals("PBOC DEBIT", StringUtil.fromGBK(read.getAPN()));
		assertEquals(0, read.getAppLabel().length);
	}
}
