/*
 * Checks the two MAC calculators against MACs computed here with the JDK's DES and the fixed KEY.
 * The message is 29 bytes: 21 body bytes and an 8-byte zero slot, and the expected values use only
 * the body. Both tests copy the MAC into the slot and expect checkMac to accept it. They then flip
 * one bit and expect it to be rejected.
 */
package com.landicorp.android.finance.transaction.communicate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.eptandapi.pinpad.Pinpad;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * The ECB and X9.9 MACs over a packed message whose last 8 bytes are the MAC slot, checked
 * against values worked out here with the JDK's DES.
 */
public class MacCalculatorTest {
	private static final byte[] KEY = {0x66, 0x20, 0x11, 0x6B, (byte) 0xAC, (byte) 0x86, (byte) 0xA0, (byte) 0xBC};

	/** a pinpad whose MAC key (slot 108) is KEY: DES CBC-MAC, zero padded */
	static class DesPinpad extends Pinpad {
		DesPinpad() {
			super(0, "IPP");
		}
		@Override
		public boolean open() {
			return true;
		}
		@Override
		public boolean close() {
			return true;
		}
		/**
		 * Computes the MAC the calculators ask the pinpad for. It pads data with zeros to a
		 * multiple of 8 (21 bytes become 24), encrypts it with DES-CBC under a zero IV and returns
		 * the last block.
		 */
		@Override
		public byte[] calcMAC(int mode, int keyId, byte[] data) {
			assertEquals(Pinpad.KEYOFFSET_MACKEY, keyId);
			try {
				Cipher c = Cipher.getInstance("DES/CBC/NoPadding");
				c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "DES"), new IvParameterSpec(new byte[8]));
				byte[] out = c.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
				return Arrays.copyOfRange(out, out.length - 8, out.length);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static byte[] des(byte[] block) throws Exception {
		Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "DES"));
		return c.doFinal(block);
	}

	private static String upperHex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02X", x & 0xFF));
		}
		return s.toString();
	}

	/** 21 bytes of body and an 8-byte MAC slot */
	private static byte[] message() {
		byte[] m = new byte[29];
		for (int i = 0; i < 21; i++) {
			m[i] = (byte) (i * 37 + 5);
		}
		return m;
	}

	@Test
	public void ecbMac() throws Exception {
		byte[] m = message();
		byte[] xor = new byte[8];
		// XORs the body into 8 bytes, byte i into position i mod 8, then hex-encodes them in upper
		// case. The left 8-character half is DES-encrypted, XORed with the right half and
		// encrypted again. The first 8 hex characters of that block, as ASCII, are the MAC.
		for (int i = 0; i < 21; i++) {
			xor[i % 8] ^= m[i];
		}
		String h = upperHex(xor);
		byte[] left = des(h.substring(0, 8).getBytes(StandardCharsets.US_ASCII));
		byte[] right = h.substring(8).getBytes(StandardCharsets.US_ASCII);
		for (int i = 0; i < 8; i++) {
			left[i] ^= right[i];
		}
		byte[] expected = upperHex(des(left)).substring(0, 8).getBytes(StandardCharsets.US_ASCII);

		ECBMacCaculator ecb = new ECBMacCaculator(new DesPinpad());
		byte[] mac = ecb.calculateMac(null, m);
		assertArrayEquals(expected, mac);
		System.arraycopy(mac, 0, m, 21, 8);
		assertTrue(ecb.checkMac(null, m));
		// A changed body byte must fail the check.
		m[3] ^= 1;
		assertFalse(ecb.checkMac(null, m));
	}

	@Test
	public void x99Mac() throws Exception {
		byte[] m = message();
		byte[] chain = new byte[8];
		// Chains 8-byte blocks through DES, with the last block zero-filled: bytes 0-7, 8-15 and
		// 16-20.
		for (int off = 0; off < 21; off += 8) {
			for (int i = 0; i < 8 && off + i < 21; i++) {
				chain[i] ^= m[off + i];
			}
			chain = des(chain);
		}

		X99MacCaculator x99 = new X99MacCaculator(new DesPinpad());
		byte[] mac = x99.calculateMac(null, m);
		assertArrayEquals(chain, mac);
		System.arraycopy(mac, 0, m, 21, 8);
		assertTrue(x99.checkMac(null, m));
		// Flipping a bit of the stored MAC itself must also fail the check.
		m[28] ^= 1;
		assertFalse(x99.checkMac(null, m));
	}
}
