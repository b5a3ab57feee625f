package com.landicorp.android.devicestub;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a master key IC card, the card that carries a terminal's master key to it, answering
 * the commands of the app's IC key download. Part of the terminal device stand-in: a run presents
 * it with {@code insert(new SmartCard(atr).responder(keyCard))}. It is made from what the run gives:
 * the master key, the card's password, the merchant and terminal the key is for and the expiry date.
 * <p>
 * Files under the MF 3F00:
 * <ul>
 * <li>0003 (SFI 3), the header, 27 bytes: the number of key records (2), the password's check value
 * (4: the start of DES of eight zero bytes under the password key, the password padded with FF to 8
 * bytes), the expiry date (4, BCD YYYYMMDD), 16 zero bytes, the XOR of bytes 0 to 25;</li>
 * <li>0002, a key record of 31 bytes: the merchant number (8, BCD padded with F), the terminal number
 * (4, BCD), the key's halves (2 x 8), each enciphered with the card's own key and then with the
 * password key, 1 zero byte, the XOR of bytes 0 to 28, 1 zero byte.</li>
 * </ul>
 * The card's own key is made with the card at random and never leaves it: 801A (key 03 of use 08)
 * readies it and 80FA deciphers the data it is sent with it. Status words: 9000; 6A82 an unknown
 * file, 6B00 an offset past the end of the file, 6A88 an unknown key, 6985 80FA before 801A,
 * 6700 data not in 8-byte blocks, 6D00 any other instruction.
 */
public class KeyCard implements SmartCard.Responder {
	private final Map<Integer, byte[]> files = new HashMap<Integer, byte[]>();
	private final byte[] cardKey = new byte[16];
	private byte[] current;
	private boolean keyReady;

	/**
	 * @param masterKeyHex the 16-byte master key the card carries
	 * @param password up to 8 characters
	 * @param expiry YYYYMMDD
	 */
	public KeyCard(String masterKeyHex, String password, String merchantId, String terminalId, String expiry) {
		new SecureRandom().nextBytes(cardKey);
		byte[] passwordKey = Arrays.copyOf(password.getBytes(), 8);
		Arrays.fill(passwordKey, password.length(), 8, (byte) 0xFF);
		byte[] head = new byte[27];
		head[1] = 1;
		System.arraycopy(crypt("DES", Cipher.ENCRYPT_MODE, passwordKey, new byte[8]), 0, head, 2, 4);
		System.arraycopy(Hex.decode(expiry), 0, head, 6, 4);
		head[26] = xor(head, 26);
		byte[] record = new byte[31];
		System.arraycopy(Hex.decode((merchantId + "FFFFFFFFFFFFFFFF").substring(0, 16)), 0, record, 0, 8);
		System.arraycopy(Hex.decode(terminalId), 0, record, 8, 4);
		byte[] halves = crypt("DESede", Cipher.ENCRYPT_MODE, cardKey, Hex.decode(masterKeyHex));
		System.arraycopy(crypt("DES", Cipher.ENCRYPT_MODE, passwordKey, halves), 0, record, 12, 16);
		record[29] = xor(record, 29);
		files.put(0x3F00, new byte[0]);
		files.put(0x0003, head);
		files.put(0x0002, record);
	}

	public synchronized byte[] transmit(byte[] apdu) {
		int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
		int lc = apdu.length > 5 ? apdu[4] & 0xFF : 0;
		byte[] data = Arrays.copyOfRange(apdu, Math.min(5, apdu.length), Math.min(5 + lc, apdu.length));
		int le = apdu.length > 4 + (lc > 0 ? lc + 1 : 0) ? apdu[apdu.length - 1] & 0xFF : 0;
		if (ins == 0xA4) {
			byte[] file = data.length == 2 ? files.get((data[0] & 0xFF) << 8 | data[1] & 0xFF) : null;
			if (file == null) {
				return status(0x6A82);
			}
			current = file;
			return status(0x9000);
		}
		if (ins == 0xB0) {
			byte[] file = (p1 & 0x80) != 0 ? files.get(p1 & 0x1F) : current;
			int offset = (p1 & 0x80) != 0 ? p2 : (p1 << 8 | p2);
			if (file == null) {
				return status(0x6A82);
			}
			current = file;
			if (offset >= file.length) {
				return status(0x6B00);
			}
			return answer(Arrays.copyOfRange(file, offset, Math.min(file.length, offset + (le == 0 ? 256 : le))));
		}
		if (ins == 0x1A) {
			keyReady = p1 == 0x08 && p2 == 0x03;
			return status(keyReady ? 0x9000 : 0x6A88);
		}
		if (ins == 0xFA) {
			if (!keyReady) {
				return status(0x6985);
			}
			if (data.length == 0 || data.length % 8 != 0) {
				return status(0x6700);
			}
			return answer(crypt("DESede", Cipher.DECRYPT_MODE, cardKey, data));
		}
		return status(0x6D00);
	}

	private static byte[] answer(byte[] data) {
		byte[] out = Arrays.copyOf(data, data.length + 2);
		out[data.length] = (byte) 0x90;
		return out;
	}

	private static byte[] status(int sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}

	private static byte xor(byte[] b, int count) {
		byte x = 0;
		for (int i = 0; i < count; i++) {
			x ^= b[i];
		}
		return x;
	}

	/** DES or TDEA, ECB, over whole 8-byte blocks */
	private static byte[] crypt(String algorithm, int mode, byte[] key, byte[] data) {
		try {
			byte[] k = "DESede".equals(algorithm) ? Arrays.copyOf(key, 24) : key;
			if (k.length == 24) {
				System.arraycopy(key, 0, k, 16, 8);
			}
			Cipher c = Cipher.getInstance(algorithm + "/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(k, algorithm));
			return c.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
