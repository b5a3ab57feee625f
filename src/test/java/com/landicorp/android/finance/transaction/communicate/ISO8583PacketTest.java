/*
 * Packs a sale message with the config asset and checks the bytes field by field, then unpacks
 * them back. A small inline config then shows the ASCII and compressed layouts and the secondary
 * bitmap. Failing packs give null and failing unpacks give false. For field errors, getLastError
 * holds the field number in its high byte and the kind of error in its low byte.
 */
package com.landicorp.android.finance.transaction.communicate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.packet.ISO8583Config;
import com.landicorp.android.finance.packet.ISO8583ConfigLoader;
import com.landicorp.android.finance.transaction.util.FileOpenHelper;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Packing and unpacking through the packet factory, ISO8583Config and the native finance_jni.
 * Run in the same sandbox as the other tests that load finance_jni: a JVM loads a native library
 * in one class loader only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ISO8583PacketTest {

	/** opens the named asset of src/main/assets/config, or the given text */
	static FileOpenHelper opener(final String xml) {
		// With text given, every name opens that same text. Without it, names are read from the
		// asset folder relative to the working directory, and a file that cannot be opened becomes
		// an IllegalStateException.
		return new FileOpenHelper() {
			public InputStream openInputFile(String name) {
				return openRelativeInputFile(null, name);
			}
			public boolean isRelative(String name) {
				return true;
			}
			public InputStream openRelativeInputFile(String base, String rel) {
				if (xml != null) {
					return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
				}
				try {
					return new FileInputStream("src/main/assets/config/" + rel);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
			public List<String> listDir(String base, String rel) {
				return null;
			}
		};
	}

	private static ISO8583Packet packet(boolean response) {
		PacketFactory factory = PacketFactory.getDefaultFactory();
		factory.addConfig(new ISO8583ConfigLoader().load(null, "packet8583.xml", opener(null)));
		// response picks createResponsePacket, whose layout reads field 62 differently from the
		// request's, as the first test shows.
		ISO8583Packet p = (ISO8583Packet) (response ? factory.createResponsePacket(null, null) : factory.createPacket(null, null));
		p.setApplicationName("UNIONPAY");
		p.setArea("POS");
		return p;
	}

	private static ISO8583Packet sale() {
		ISO8583Packet p = packet(false);
		p.setField(0, "0200");
		p.setField(2, "6222021234567890123");
		p.setField(3, "000000");
		p.setField(4, "100");
		p.setField(11, "000123");
		p.setField(22, "021");
		p.setField(35, "6222021234567890123=2512");
		p.setField(41, "12345678");
		p.setField(42, "123456789012345");
		p.setField(49, "156");
		p.setField(52, "0123456789ABCDEF");
		p.setField(55, "9F2608AABBCCDDEEFF0011");
		p.setField(60, "22000001");
		p.setField(62, "Sequence No");
		p.setField(64, "0000000000000000");
		return p;
	}

	private static String hex(String ascii) {
		return BytesUtil.bytes2HexString(ascii.getBytes(StandardCharsets.US_ASCII));
	}

	/** the 0200 above, field by field as the asset's layout encodes it */
	private static final String SALE_HEX = "0200" + "7020040020C09215"
			+ "19" + "62220212345678901230"	// n..19: BCD length, odd digits padded at the end
			+ "000000"
			+ "000000000100"				// n12 right-aligned, padded with '0'
			+ "000123"
			+ "0021"						// n3 right-aligned: pad nibble in front
			+ "24" + "6222021234567890123D2512"	// z..37: '=' packs as D
			+ hex("12345678") + hex("123456789012345") + hex("156")
			+ "0123456789ABCDEF"			// b64: 8 raw bytes
			+ "0011" + "9F2608AABBCCDDEEFF0011"	// b...255: byte count
			+ "0008" + "22000001"			// n...17: BCD LLL
			+ "0011" + hex("Sequence No")	// ans...512
			+ "0000000000000000";

	@Test
	public void saleIsPackedAndUnpackedByTheAssetLayout() {
		byte[] bytes = sale().toBinary();
		// The bitmap 7020040020C09215 lists fields 2, 3, 4, 11, 22, 35, 41, 42, 49, 52, 55, 60, 62
		// and 64. For example, its first byte 0x70 is binary 0111 0000, which sets fields 2 to 4.
		assertEquals(SALE_HEX, BytesUtil.bytes2HexString(bytes));

		ISO8583Packet back = packet(false);
		assertTrue(back.fromBinary(bytes));
		assertEquals("0200", back.getField(0));
		assertNull(back.getField(1));
		assertEquals("6222021234567890123", back.getField(2));
		assertEquals("000000000100", back.getField(4));
		assertEquals("021", back.getField(22));
		assertEquals("6222021234567890123D2512", back.getField(35));
		assertEquals("123456789012345", back.getField(42));
		assertEquals("0123456789ABCDEF", back.getField(52));
		assertEquals("9F2608AABBCCDDEEFF0011", back.getField(55));
		assertEquals("22000001", back.getField(60));
		assertEquals("Sequence No", back.getField(62));
		assertArrayEquals(bytes, back.getRawData());

		// the response layout reads field 62 as binary, handed on as hex text
		ISO8583Packet resp = packet(true);
		assertTrue(resp.fromBinary(bytes));
		assertEquals(hex("Sequence No"), resp.getField(62));
	}

	private static final String SMALL = "<ISO8583Config compress=\"%s\"><application>T</application><area>A</area>"
			+ "<field id=\"0\" type=\"n4\"/><field id=\"2\" type=\"n..19\"/><field id=\"3\" type=\"n3\" align=\"right\" padding=\"0\"/>"
			+ "<field id=\"48\" type=\"ans...30\"/><field id=\"70\" type=\"n3\"/><field id=\"128\" type=\"b64\"/></ISO8583Config>";

	private static ISO8583Config.PacketData small(boolean compress) {
		// compress fills the %s of SMALL, choosing the compressed or the ASCII form of the same
		// six fields.
		ISO8583Config config = new ISO8583ConfigLoader().load(null, "x", opener(String.format(SMALL, compress)));
		config.apply();
		ISO8583Config.PacketData d = config.createData();
		d.setField(0, "0800".getBytes());
		d.setField(2, "123".getBytes());
		d.setField(3, "7".getBytes());
		d.setField(48, "ab".getBytes());
		return d;
	}

	@Test
	public void asciiLayoutAndSecondaryBitmap() {
		ISO8583Config.PacketData d = small(false);
		// ASCII form: the MTI and lengths are digit characters, and the bitmap is 8 raw bytes. Its
		// 0x60 sets fields 2 and 3, and 0x01 in its sixth byte sets field 48. Field 3's 7 is
		// right-aligned with '0' to 007.
		assertEquals(hex("0800") + "6000000000010000" + hex("03123") + hex("007") + hex("002ab"),
				BytesUtil.bytes2HexString(d.toBinary()));

		d = small(true);
		d.setField(70, "301".getBytes());
		d.setField(128, new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
		byte[] bytes = d.toBinary();
		// Compressed form: setting field 70 sets bit 1 (E0 = fields 1, 2 and 3), so a second
		// bitmap follows with 0x04 for field 70 and 0x01 for field 128. Odd-length digits such as
		// 123 and 301 get a 0 nibble at the end. Field 48's text stays ASCII behind a BCD length.
		assertEquals("0800" + "E000000000010000" + "0400000000000001" + "031230" + "0007" + "0002" + hex("ab")
				+ "3010" + "0102030405060708", BytesUtil.bytes2HexString(bytes));
		ISO8583Config.PacketData back = small(true);
		// PacketData.fromBinary returns 0 on success, unlike ISO8583Packet's boolean.
		assertEquals(0, back.fromBinary(bytes));
		assertEquals("301", new String(back.getField(70)));
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, back.getField(128));
		assertNull(back.getField(1));
	}

	private static int unpackError(String hexMessage) {
		ISO8583Packet p = packet(false);
		assertFalse(p.fromBinary(BytesUtil.hexString2Bytes(hexMessage)));
		return p.getLastError();
	}

	@Test
	public void errorsNameTheField() {
		ISO8583Packet p = sale();
		// The value is too long, so the error 0x02FF names field 2 in its high byte, and getError
		// says packing failed at field 2.
		p.setField(2, "62220212345678901234");	// 20 digits in n..19
		assertNull(p.toBinary());
		assertEquals(0x02FF, p.getLastError());
		assertEquals("打包失败, 域[2]错误", p.getError());

		p = sale();
		p.setField(3, "00A000");				// not a digit in BCD
		assertNull(p.toBinary());
		assertEquals(0x03FF, p.getLastError());

		p = sale();
		p.removeField(0);						// no MTI
		assertNull(p.toBinary());

		// Unpack errors: 0x4001 when the message is one byte short, and 0x4006 when one byte is
		// left over. 0x0504 comes when the bitmap's 0x78 adds a field 5 the layout lacks. 0x0202
		// comes for field 2's length A1, and 0x0303 for the A in field 3's digits.
		assertEquals(0x4001, unpackError(SALE_HEX.substring(0, SALE_HEX.length() - 2)));	// short
		assertEquals(0x4006, unpackError(SALE_HEX + "00"));								// trailing byte
		assertEquals(0x0504, unpackError("0200" + "7820040020C09215" + SALE_HEX.substring(20)));	// field 5 undefined
		assertEquals(0x0202, unpackError("0200" + "7020040020C09215" + "A1" + SALE_HEX.substring(22)));	// length not BCD
		// Characters 20 to 42 are field 2 with its length, so 0000A0 replaces field 3's six
		// digits.
		assertEquals(0x0303, unpackError("0200" + "7020040020C09215" + SALE_HEX.substring(20, 42) + "0000A0" + SALE_HEX.substring(48)));
		p = packet(false);
		// With a byte left over, the message names field 64, the last field read.
		p.fromBinary(BytesUtil.hexString2Bytes(SALE_HEX + "00"));
		assertEquals("解包失败, 域[64]错误", p.getError());
	}
}
