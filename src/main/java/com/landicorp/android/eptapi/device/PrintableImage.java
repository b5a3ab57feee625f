/*
 * Converts between 1-bit BMP data and the printer's packed rows. create reads the whole stream,
 * checks the header, picks which palette entry is ink, and repacks each row from BMP's
 * 4-byte-aligned stride to the tight (width + 7) / 8 stride, reversing row order when the BMP is
 * bottom-up. save does the reverse with a fixed 62-byte header and a white-then-black palette. le
 * and putLe read and write the little-endian header fields.
 */
package com.landicorp.android.eptapi.device;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A 1-bit image as the printer takes it: rows of (width + 7) / 8 bytes, top row first, most
 * significant bit leftmost, 1 = a black dot. Image files are 1-bit BMP (either row order).
 */
public class PrintableImage {
	private final int width;
	private final int height;
	private final byte[] imageData;

	public PrintableImage(int width, int height, byte[] imageData) {
		this.width = width;
		this.height = height;
		this.imageData = imageData;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public byte[] getImageData() {
		return imageData;
	}

	public static PrintableImage create(String path) throws FileNotFoundException {
		InputStream is = new FileInputStream(path);
		try {
			return create(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads a 1-bit BMP; throws IllegalArgumentException for anything else.
	 */
	public static PrintableImage create(InputStream is) {
		byte[] bmp;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			bmp = bos.toByteArray();
		} catch (IOException e) {
			throw new IllegalArgumentException("image unreadable", e);
		}
		// 62 is the 14-byte file header, the 40-byte info header and two 4-byte palette entries;
		// offset 28 holds the bit count and 30 the compression.
		if (bmp.length < 62 || bmp[0] != 'B' || bmp[1] != 'M' || le(bmp, 28, 2) != 1
				|| le(bmp, 30, 4) != 0) {
			throw new IllegalArgumentException("not an uncompressed 1-bit BMP");
		}
		int offBits = le(bmp, 10, 4);
		int infoSize = le(bmp, 14, 4);
		int w = le(bmp, 18, 4);
		int h = le(bmp, 22, 4);
		// In BMP a positive height means rows are stored bottom row first; a negative one, read as
		// negative by le, means top row first.
		boolean bottomUp = h > 0;
		h = Math.abs(h);
		// A palette entry is blue, green, red, reserved; the darker entry prints.
		int pal = 14 + infoSize;
		// If entry 0 is the darker one, 0 bits are ink, so bytes are inverted below to make 1 mean
		// black.
		boolean zeroIsInk = luminance(bmp, pal) < luminance(bmp, pal + 4);
		// Example: width 100 gives a BMP stride of 131 / 32 * 4 = 16 bytes and a printer stride of
		// 107 / 8 = 13 bytes.
		int srcStride = (w + 31) / 32 * 4;
		int dstStride = (w + 7) / 8;
		// Computed in long so a large stride times height cannot overflow int before the bounds
		// check.
		if (offBits + (long) srcStride * h > bmp.length) {
			throw new IllegalArgumentException("BMP data cut short");
		}
		byte[] data = new byte[dstStride * h];
		for (int y = 0; y < h; y++) {
			// For bottom-up data, output row 0 comes from the last stored row, h - 1.
			int src = offBits + (bottomUp ? h - 1 - y : y) * srcStride;
			for (int x = 0; x < dstStride; x++) {
				int b = bmp[src + x] & 0xFF;
				data[y * dstStride + x] = (byte) (zeroIsInk ? ~b : b);
			}
			// Bits past the width are cleared because inverting could have turned padding into
			// ink; for width 100, 13 * 8 - 100 = 4 and the mask 0xF0 keeps only the 4 real pixels
			// of the last byte.
			int spare = dstStride * 8 - w;
			if (spare > 0) {
				data[y * dstStride + dstStride - 1] &= (byte) (0xFF << spare);
			}
		}
		return new PrintableImage(w, h, data);
	}

	/**
	 * Writes the image as a bottom-up 1-bit BMP, palette white then black.
	 */
	public void save(String path) throws IOException {
		int dstStride = (width + 7) / 8;
		int stride = (width + 31) / 32 * 4;
		// File header, 40-byte info header, then two palette entries.
		int offBits = 14 + 40 + 8;
		byte[] bmp = new byte[offBits + stride * height];
		bmp[0] = 'B';
		bmp[1] = 'M';
		putLe(bmp, 2, bmp.length);
		putLe(bmp, 10, offBits);
		putLe(bmp, 14, 40);
		putLe(bmp, 18, width);
		putLe(bmp, 22, height);
		// One plane at offset 26 and one bit per pixel at 28.
		bmp[26] = 1;
		bmp[28] = 1;
		putLe(bmp, 34, stride * height);
		putLe(bmp, 46, 2);
		// Palette entry 0 is white and entry 1 stays zeroed, black, so a 1 bit still prints black
		// when the file is read back.
		bmp[54] = bmp[55] = bmp[56] = (byte) 0xFF;
		for (int y = 0; y < height; y++) {
			// Height is written positive, so rows go last-first; the padding bytes of each stride
			// stay zero.
			System.arraycopy(imageData, y * dstStride, bmp, offBits + (height - 1 - y) * stride,
					dstStride);
		}
		FileOutputStream fos = new FileOutputStream(path);
		try {
			fos.write(bmp);
		} finally {
			fos.close();
		}
	}

	private static int luminance(byte[] b, int off) {
		// Unweighted sum of blue, green and red, 0 to 765; only the comparison of two entries
		// matters.
		return (b[off] & 0xFF) + (b[off + 1] & 0xFF) + (b[off + 2] & 0xFF);
	}

	/**
	 * Assembles from the highest byte down, so bytes 3E 00 00 00 give 62; a 4-byte field with its
	 * top bit set comes out negative.
	 */
	private static int le(byte[] b, int off, int len) {
		int v = 0;
		for (int i = len - 1; i >= 0; i--) {
			v = (v << 8) | (b[off + i] & 0xFF);
		}
		return v;
	}

	private static void putLe(byte[] b, int off, int v) {
		for (int i = 0; i < 4; i++) {
			b[off + i] = (byte) (v >> (8 * i));
		}
	}
}
