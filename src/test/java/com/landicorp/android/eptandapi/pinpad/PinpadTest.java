package com.landicorp.android.eptandapi.pinpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.pinpad.IntWraper;

/**
 * The PIN pad rules that sign-on, the MAC of every message, track encryption and PIN entry rest
 * on, through Pinpad and the pinpad_jni library, checked against javax.crypto.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PinpadTest {
	private static final byte[] TMK = BytesUtil.hexString2Bytes("0123456789ABCDEFFEDCBA9876543210");
	private static final byte[] PIN_KEY = BytesUtil.hexString2Bytes("1A2B3C4D5E6F70818293A4B5C6D7E8F9");
	private static final byte[] MAC_KEY = BytesUtil.hexString2Bytes("3131313132323232");
	private static final byte[] TD_KEY = BytesUtil.hexString2Bytes("A1A2A3A4A5A6A7A8B1B2B3B4B5B6B7B8");
	private static final byte[] PAN_BLOCK = BytesUtil.hexString2Bytes("0000123456789012");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Pinpad pinpad;
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	@Before
	public void setUp() {
		System.setProperty("pinpad.store", new File(tmp.getRoot(), "store.txt").getPath());
		System.clearProperty("pinpad.keys");
		pinpad = new Pinpad(2, "IPP");
		pinpad.setOnPinInputListener(new Pinpad.OnPinInputListener() {
			protected void onInput(int len, int key) {
				events.add("input " + len);
			}

			protected void onConfirm(byte[] pin, boolean isNoPin) {
				events.add(isNoPin ? "nopin" : "confirm " + new String(pin));
			}

			protected void onCancel() {
				events.add("cancel");
			}

			protected void onError(int errorCode) {
				events.add("error " + errorCode);
			}
		});
	}

	@After
	public void tearDown() {
		pinpad.close();
		System.clearProperty("pinpad.store");
		System.clearProperty("pinpad.keys");
	}

	private static byte[] crypt(int mode, String transform, byte[] key, byte[] data) throws Exception {
		boolean des = key.length == 8;
		byte[] k = key;
		if (!des) {
			k = BytesUtil.merage(key, BytesUtil.subBytes(key, 0, 8));
		}
		Cipher c = Cipher.getInstance((des ? "DES" : "DESede") + transform);
		SecretKeySpec spec = new SecretKeySpec(k, des ? "DES" : "DESede");
		if (transform.contains("CBC")) {
			c.init(mode, spec, new IvParameterSpec(new byte[8]));
		} else {
			c.init(mode, spec);
		}
		return c.doFinal(data);
	}

	private static byte[] encrypt(byte[] key, byte[] data) throws Exception {
		return crypt(Cipher.ENCRYPT_MODE, "/ECB/NoPadding", key, data);
	}

	private static byte[] kcv(byte[] key) throws Exception {
		return BytesUtil.subBytes(encrypt(key, new byte[8]), 0, 4);
	}

	/** Key management then sign-on: a fresh KAP, the TMK in clear, working keys under it. */
	private void loadKeys() throws Exception {
		assertTrue(pinpad.open());
		assertTrue(pinpad.format());
		assertTrue(pinpad.loadMainKey(1, TMK));
		assertTrue(pinpad.loadWorkKey(1, Pinpad.KEYTYPE_PIN_KEY, Pinpad.KEYOFFSET_PINKEY, encrypt(TMK, PIN_KEY)));
		assertTrue(pinpad.loadWorkKey(1, Pinpad.KEYTYPE_MAC_KEY, Pinpad.KEYOFFSET_MACKEY, encrypt(TMK, MAC_KEY)));
		assertTrue(pinpad.loadWorkKey(1, Pinpad.KEYTYPE_TD_KEY, Pinpad.KEYOFFSET_TDKEY, encrypt(TMK, TD_KEY)));
	}

	@Test
	public void signOnKeysGiveTheHostsCheckValuesMacAndTrackCipherAndSurviveARestart() throws Exception {
		IntWraper mode = new IntWraper();
		assertTrue(pinpad.open());
		// no KAP yet: start-up and the key screen see 50 and format
		assertFalse(pinpad.getKapMode(mode));
		assertEquals(Pinpad.ERROR_NO_SUCH_KAP, pinpad.getLastError());
		loadKeys();
		assertTrue(pinpad.getKapMode(mode));
		assertTrue(pinpad.isWorkMode(mode));

		assertArrayEquals(kcv(PIN_KEY), pinpad.calcKCV(Pinpad.KEYOFFSET_PINKEY));
		assertArrayEquals(kcv(MAC_KEY), pinpad.calcKCV(Pinpad.KEYOFFSET_MACKEY));
		assertArrayEquals(kcv(TD_KEY), pinpad.calcKCV(Pinpad.KEYOFFSET_TDKEY));

		// a working key sent under another TMK unwraps to a key whose check value the host refuses
		byte[] otherTmk = BytesUtil.hexString2Bytes("00112233445566778899AABBCCDDEEFF");
		assertTrue(pinpad.loadWorkKey(1, Pinpad.KEYTYPE_PIN_KEY, 101, encrypt(otherTmk, PIN_KEY)));
		assertFalse(BytesUtil.bytes2HexString(kcv(PIN_KEY)).equals(BytesUtil.bytes2HexString(pinpad.calcKCV(101))));
		// no master key at that index: Login reads 39 as "master key missing"
		assertFalse(pinpad.loadWorkKey(5, Pinpad.KEYTYPE_PIN_KEY, 102, encrypt(TMK, PIN_KEY)));
		assertEquals(Pinpad.ERROR_NO_SUCH_KEY, pinpad.getLastError());

		// CBC-MAC over the zero-padded data
		byte[] data = "0200 message!".getBytes("US-ASCII");
		byte[] cbc = crypt(Cipher.ENCRYPT_MODE, "/CBC/NoPadding", MAC_KEY, BytesUtil.merage(data, new byte[3]));
		byte[] mac = pinpad.calcMAC(0, Pinpad.KEYOFFSET_MACKEY, data);
		assertArrayEquals(BytesUtil.subBytes(cbc, 8, 8), mac);

		byte[] track = BytesUtil.hexString2Bytes("6222021234567890");
		assertArrayEquals(encrypt(TD_KEY, track), pinpad.encryptMagTrack(0, Pinpad.KEYOFFSET_TDKEY, track));

		// the store file is what a restarted app reads: open a copy of it
		pinpad.close();
		File copy = new File(tmp.getRoot(), "copy.txt");
		Files.copy(new File(System.getProperty("pinpad.store")).toPath(), copy.toPath());
		System.setProperty("pinpad.store", copy.getPath());
		assertTrue(pinpad.open());
		assertArrayEquals(mac, pinpad.calcMAC(0, Pinpad.KEYOFFSET_MACKEY, data));
		assertNull(pinpad.calcKCV(120));
	}

	private String next() throws InterruptedException {
		return events.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void onlinePinBlockIsFormat0UnderThePinKeyAndOfflinePinTheDigits() throws Exception {
		loadKeys();
		// the digits pressed on the pad; the built-in pad waits for the app's ENTER
		System.setProperty("pinpad.keys", "123456");
		pinpad.inputOnlinePin(PAN_BLOCK, Pinpad.KEYOFFSET_PINKEY);
		for (int i = 1; i <= 6; i++) {
			assertEquals("input " + i, next());
		}
		assertTrue(pinpad.sendKey(Pinpad.KEY_ENTER));
		String confirm = next();
		assertTrue(confirm, confirm.startsWith("confirm "));
		byte[] block = crypt(Cipher.DECRYPT_MODE, "/ECB/NoPadding", PIN_KEY,
				BytesUtil.hexString2Bytes(confirm.substring(8)));
		for (int i = 0; i < 8; i++) {
			block[i] ^= PAN_BLOCK[i];
		}
		assertEquals("06123456FFFFFFFF", BytesUtil.bytes2HexString(block).toUpperCase());

		// offline: digits then ENTER on the pad give the digits themselves
		System.setProperty("pinpad.keys", "654321E");
		pinpad.inputOfflinePin();
		for (int i = 1; i <= 6; i++) {
			assertEquals("input " + i, next());
		}
		assertEquals("confirm 654321", next());
	}

	@Test
	public void pinEntryEndsOnCancelAndOnTimeout() throws Exception {
		loadKeys();
		pinpad.inputOnlinePin(PAN_BLOCK, Pinpad.KEYOFFSET_PINKEY);
		assertTrue(pinpad.isInputing());
		assertTrue(pinpad.sendKey(Pinpad.KEY_CANCEL));
		assertEquals("cancel", next());

		pinpad.setTimeout(1);
		pinpad.inputOnlinePin(PAN_BLOCK, Pinpad.KEYOFFSET_PINKEY);
		assertEquals("error " + Pinpad.EXTEND_ERR_INPUT_TIMEOUT, next());

		// a PIN key that was never loaded fails the start at once
		pinpad.inputOnlinePin(PAN_BLOCK, 103);
		assertEquals("error " + Pinpad.ERROR_NO_SUCH_KEY, next());
	}
}
