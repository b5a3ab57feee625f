package com.landicorp.android.pub.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.eptapi.device.PrintableImage;
import com.landicorp.android.eptapi.utils.BytesUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/**
 * The signature image coding: the JBIG stream itself and the BMP round trip.
 */
public class JBigCompressTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A 24 x 6 stroke and box; its last line repeats the one above. */
	private static final String IMAGE = "c000001803fc030204006204000ffc000ffc";
	/** The same image as a T.82 encoder writes it (3-line template, TPBON, L0 128). */
	private static final String STREAM =
			"0000010000000018000000060000008000000008edeeb98dd494736292470f80ff02";

	@Test
	public void streamIsStandardJbig() {
		byte[] rows = BytesUtil.hexString2Bytes(IMAGE);
		assertEquals(STREAM, BytesUtil.bytes2HexString(JBigCompress.encode(24, 6, rows)).toLowerCase());
		PrintableImage image = JBigCompress.decode(BytesUtil.hexString2Bytes(STREAM));
		assertEquals(24, image.getWidth());
		assertEquals(6, image.getHeight());
		assertArrayEquals(rows, image.getImageData());
	}

	@Test
	public void bmpRoundTripAcrossStripes() throws Exception {
		int width = 200;
		int height = 300;
		byte[] rows = new byte[25 * height];
		Random random = new Random(7);
		for (int y = 40; y < 260; y++) {
			rows[y * 25 + random.nextInt(25)] = (byte) random.nextInt();
		}
		File bmp = tmp.newFile("sign.bmp");
		new PrintableImage(width, height, rows).save(bmp.getPath());

		byte[] jbig = JBigCompress.compress(Files.readAllBytes(bmp.toPath()));
		assertTrue(jbig.length < rows.length);
		File out = new File(tmp.getRoot(), "name.bmp");
		assertTrue(JBigCompress.decompress(jbig, out.getPath()));
		PrintableImage back = PrintableImage.create(out.getPath());
		assertEquals(width, back.getWidth());
		assertArrayEquals(rows, back.getImageData());

		assertFalse(JBigCompress.decompress(new byte[] {1, 2, 3}, out.getPath()));
	}
}
