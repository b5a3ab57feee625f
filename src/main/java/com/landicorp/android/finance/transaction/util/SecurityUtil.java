package com.landicorp.android.finance.transaction.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Single DES in ECB mode without padding: 8-byte keys, data in whole 8-byte blocks.
 */
public class SecurityUtil {

	/** Encrypts; null on any error. */
	public static byte[] des(byte[] key, byte[] data) {
		return crypt(Cipher.ENCRYPT_MODE, key, data);
	}

	/** Decrypts; null on any error. */
	public static byte[] undes(byte[] key, byte[] data) {
		return crypt(Cipher.DECRYPT_MODE, key, data);
	}

	private static byte[] crypt(int mode, byte[] key, byte[] data) {
		try {
			Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(key, 0, 8, "DES"));
			return c.doFinal(data);
		} catch (Exception e) {
			return null;
		}
	}
}
