package com.landicorp.android.pub.util;

import com.landicorp.android.eptapi.device.PrintableImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Signature images as JBIG (ITU-T T.82) bi-level image entities: a single layer, sequential,
 * three-line template, typical prediction on, one stripe of up to 128 lines at a time. On the
 * BMP side the images are 1-bit BMP files.
 */
public class JBigCompress {

	private static final int STRIPE_LINES = 128;
	private static final int OPT_LRLTWO = 0x40;
	private static final int OPT_TPBON = 0x08;

	private static final int ESC = 0xFF;
	private static final int STUFF = 0x00;
	private static final int SDNORM = 0x02;
	private static final int SDRST = 0x03;
	private static final int ABORT = 0x04;
	private static final int NEWLEN = 0x05;
	private static final int ATMOVE = 0x06;
	private static final int COMMENT = 0x07;

	/** Context of the typical-prediction bit, three-line and two-line template. */
	private static final int TPB3CX = 0x0E5;
	private static final int TPB2CX = 0x195;

	private JBigCompress() {
	}

	/**
	 * Compresses a 1-bit BMP file.
	 */
	public static byte[] compress(byte[] bmpFile) throws IOException {
		PrintableImage image = PrintableImage.create(new ByteArrayInputStream(bmpFile));
		return encode(image.getWidth(), image.getHeight(), image.getImageData());
	}

	/**
	 * Writes the image of a JBIG stream to outBmpPath as a 1-bit BMP; false when the stream is
	 * not one this class reads or the file can't be written.
	 */
	public static boolean decompress(byte[] jbig, String outBmpPath) {
		try {
			PrintableImage image = decode(jbig);
			if (image == null) {
				return false;
			}
			image.save(outBmpPath);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * rows of (width + 7) / 8 bytes, top first, 1 = black.
	 */
	static byte[] encode(int width, int height, byte[] rows) {
		int stride = (width + 7) / 8;
		int l0 = STRIPE_LINES;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Bi-level image header: DL, D, P, fill, XD, YD, L0, MX, MY, order, options.
		out.write(0);
		out.write(0);
		out.write(1);
		out.write(0);
		writeInt(out, width);
		writeInt(out, height);
		writeInt(out, l0);
		out.write(0);
		out.write(0);
		out.write(0);
		out.write(OPT_TPBON);

		Encoder enc = new Encoder(out);
		// A line is coded as SLNTP, 1 when it is as (a)typical as the line before; above the
		// first line stands an atypical one.
		boolean typicalOld = false;
		for (int stripeStart = 0; stripeStart < height; stripeStart += l0) {
			enc.restart();
			int stripeEnd = Math.min(height, stripeStart + l0);
			for (int y = stripeStart; y < stripeEnd; y++) {
				boolean typical = sameAsAbove(rows, stride, y);
				enc.encode(TPB3CX, typical == typicalOld ? 1 : 0);
				typicalOld = typical;
				if (typical) {
					continue;
				}
				for (int x = 0; x < width; x++) {
					enc.encode(context3(rows, stride, width, x, y), pixel(rows, stride, width, x, y));
				}
			}
			enc.flush();
			out.write(ESC);
			out.write(SDNORM);
		}
		return out.toByteArray();
	}

	/**
	 * Reads a single-layer, single-plane stream without adaptive template moves; null otherwise.
	 * After SDRST the probability states start afresh.
	 */
	static PrintableImage decode(byte[] bie) {
		if (bie == null || bie.length < 20) {
			return null;
		}
		int dl = bie[0] & 0xFF;
		int d = bie[1] & 0xFF;
		int planes = bie[2] & 0xFF;
		int width = readInt(bie, 4);
		int height = readInt(bie, 8);
		int l0 = readInt(bie, 12);
		int options = bie[19] & 0xFF;
		if (dl != 0 || d != 0 || planes != 1 || width <= 0 || height < 0 || l0 <= 0) {
			return null;
		}
		boolean twoLine = (options & OPT_LRLTWO) != 0;
		boolean tpbon = (options & OPT_TPBON) != 0;
		int stride = (width + 7) / 8;
		byte[] rows = new byte[stride * height];
		int pos = 20;
		int y = 0;
		Decoder dec = new Decoder();
		boolean reset = true;
		boolean typicalOld = false;
		while (y < height) {
			// Markers between stripes.
			while (pos + 1 < bie.length && (bie[pos] & 0xFF) == ESC) {
				int marker = bie[pos + 1] & 0xFF;
				if (marker == NEWLEN && pos + 6 <= bie.length) {
					height = Math.min(height, readInt(bie, pos + 2));
					pos += 6;
				} else if (marker == COMMENT && pos + 6 <= bie.length) {
					int len = readInt(bie, pos + 2);
					if (len < 0 || len > bie.length - pos - 6) {
						return null;
					}
					pos += 6 + len;
				} else if (marker == ATMOVE || marker == ABORT) {
					return null;
				} else {
					break;
				}
			}
			if (y >= height) {
				break;
			}
			int end = findStripeEnd(bie, pos);
			if (end < 0) {
				return null;
			}
			dec.start(bie, pos, end, reset);
			if (reset) {
				typicalOld = false;
			}
			int stripeEnd = Math.min(height, y + l0);
			for (; y < stripeEnd; y++) {
				if (tpbon) {
					boolean typical = dec.decode(twoLine ? TPB2CX : TPB3CX) != 0 ? typicalOld
							: !typicalOld;
					typicalOld = typical;
					if (typical) {
						if (y > 0) {
							System.arraycopy(rows, (y - 1) * stride, rows, y * stride, stride);
						}
						continue;
					}
				}
				for (int x = 0; x < width; x++) {
					int cx = twoLine ? context2(rows, stride, width, x, y)
							: context3(rows, stride, width, x, y);
					if (dec.decode(cx) != 0) {
						rows[y * stride + x / 8] |= (byte) (0x80 >> (x % 8));
					}
				}
			}
			reset = (bie[end + 1] & 0xFF) == SDRST;
			pos = end + 2;
		}
		byte[] data = rows;
		if (height * stride < rows.length) {
			data = new byte[height * stride];
			System.arraycopy(rows, 0, data, 0, data.length);
		}
		return new PrintableImage(width, height, data);
	}

	/**
	 * Index of the ESC of the marker that ends the stripe data at pos, or -1.
	 */
	private static int findStripeEnd(byte[] b, int pos) {
		for (int i = pos; i + 1 < b.length; i++) {
			if ((b[i] & 0xFF) == ESC) {
				int m = b[i + 1] & 0xFF;
				if (m == SDNORM || m == SDRST) {
					return i;
				}
				if (m != STUFF) {
					return -1;
				}
				i++;
			}
		}
		return -1;
	}

	/**
	 * A line is typical when it equals the line above; above the first line all is white.
	 */
	private static boolean sameAsAbove(byte[] rows, int stride, int y) {
		for (int i = 0; i < stride; i++) {
			byte above = y > 0 ? rows[(y - 1) * stride + i] : 0;
			if (rows[y * stride + i] != above) {
				return false;
			}
		}
		return true;
	}

	private static int pixel(byte[] rows, int stride, int width, int x, int y) {
		if (x < 0 || x >= width || y < 0) {
			return 0;
		}
		return (rows[y * stride + x / 8] >> (7 - x % 8)) & 1;
	}

	/**
	 * Three-line template: line y-2 at x-1..x+1, line y-1 at x-2..x+2, line y at x-2..x-1, the
	 * first pixel in the highest bit.
	 */
	private static int context3(byte[] r, int s, int w, int x, int y) {
		int cx = 0;
		for (int i = -1; i <= 1; i++) {
			cx = (cx << 1) | pixel(r, s, w, x + i, y - 2);
		}
		for (int i = -2; i <= 2; i++) {
			cx = (cx << 1) | pixel(r, s, w, x + i, y - 1);
		}
		for (int i = -2; i <= -1; i++) {
			cx = (cx << 1) | pixel(r, s, w, x + i, y);
		}
		return cx;
	}

	/**
	 * Two-line template: line y-1 at x-3..x+2, line y at x-4..x-1.
	 */
	private static int context2(byte[] r, int s, int w, int x, int y) {
		int cx = 0;
		for (int i = -3; i <= 2; i++) {
			cx = (cx << 1) | pixel(r, s, w, x + i, y - 1);
		}
		for (int i = -4; i <= -1; i++) {
			cx = (cx << 1) | pixel(r, s, w, x + i, y);
		}
		return cx;
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	private static int readInt(byte[] b, int off) {
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8)
				| (b[off + 3] & 0xFF);
	}

	/**
	 * The probability estimation of the adaptive arithmetic coder: for each state its LPS
	 * interval size, the next state after an LPS and after an MPS, and whether an LPS swaps the
	 * MPS value.
	 */
	private static final int[] LSZ = {
			0x5A1D, 0x2586, 0x1114, 0x080B, 0x03D8, 0x01DA, 0x00E5, 0x006F,
			0x0036, 0x001A, 0x000D, 0x0006, 0x0003, 0x0001, 0x5A7F, 0x3F25,
			0x2CF2, 0x207C, 0x17B9, 0x1182, 0x0CEF, 0x09A1, 0x072F, 0x055C,
			0x0406, 0x0303, 0x0240, 0x01B1, 0x0144, 0x00F5, 0x00B7, 0x008A,
			0x0068, 0x004E, 0x003B, 0x002C, 0x5AE1, 0x484C, 0x3A0D, 0x2EF1,
			0x261F, 0x1F33, 0x19A8, 0x1518, 0x1177, 0x0E74, 0x0BFB, 0x09F8,
			0x0861, 0x0706, 0x05CD, 0x04DE, 0x040F, 0x0363, 0x02D4, 0x025C,
			0x01F8, 0x01A4, 0x0160, 0x0125, 0x00F6, 0x00CB, 0x00AB, 0x008F,
			0x5B12, 0x4D04, 0x412C, 0x37D8, 0x2FE8, 0x293C, 0x2379, 0x1EDF,
			0x1AA9, 0x174E, 0x1424, 0x119C, 0x0F6B, 0x0D51, 0x0BB6, 0x0A40,
			0x5832, 0x4D1C, 0x438E, 0x3BDD, 0x34EE, 0x2EAE, 0x299A, 0x2516,
			0x5570, 0x4CA9, 0x44D9, 0x3E22, 0x3824, 0x32B4, 0x2E17, 0x56A8,
			0x4F46, 0x47E5, 0x41CF, 0x3C3D, 0x375E, 0x5231, 0x4C0F, 0x4639,
			0x415E, 0x5627, 0x50E7, 0x4B85, 0x5597, 0x504F, 0x5A10, 0x5522,
			0x59EB};
	private static final int[] NLPS = {
			1, 14, 16, 18, 20, 23, 25, 28, 30, 33, 35, 9, 10, 12, 15, 36,
			38, 39, 40, 42, 43, 45, 46, 48, 49, 51, 52, 54, 56, 57, 59, 60,
			62, 63, 32, 33, 37, 64, 65, 67, 68, 69, 70, 72, 73, 74, 75, 77,
			78, 79, 48, 50, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 61, 61,
			65, 80, 81, 82, 83, 84, 86, 87, 87, 72, 72, 74, 74, 75, 77, 77,
			80, 88, 89, 90, 91, 92, 93, 86, 88, 95, 96, 97, 99, 99, 93, 95,
			101, 102, 103, 104, 99, 105, 106, 107, 103, 105, 108, 109, 110, 111, 110, 112,
			112};
	private static final int[] NMPS = {
			1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 13, 15, 16,
			17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32,
			33, 34, 35, 9, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48,
			49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 32,
			65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 48,
			81, 82, 83, 84, 85, 86, 87, 71, 89, 90, 91, 92, 93, 94, 86, 96,
			97, 98, 99, 100, 93, 102, 103, 104, 99, 106, 107, 103, 109, 107, 111, 109,
			111};
	private static final boolean[] SWITCH = new boolean[113];

	static {
		int[] switching = {0, 14, 36, 64, 80, 88, 95, 105, 110, 112};
		for (int s : switching) {
			SWITCH[s] = true;
		}
	}

	/**
	 * Arithmetic encoder; bytes equal to ESC in the coded data are followed by STUFF.
	 */
	private static final class Encoder {
		private final ByteArrayOutputStream out;
		private final int[] state = new int[4096];
		private final int[] mps = new int[4096];
		private long c;
		private long a;
		private int ct;
		private int buffer;
		private int stacked;

		Encoder(ByteArrayOutputStream out) {
			this.out = out;
		}

		/**
		 * Starts a stripe's coded data; the probability states carry on from the stripe before.
		 */
		void restart() {
			c = 0;
			a = 0x10000;
			ct = 11;
			buffer = -1;
			stacked = 0;
		}

		private void emit(int b) {
			out.write(b);
			if (b == ESC) {
				out.write(STUFF);
			}
		}

		void encode(int cx, int pix) {
			int s = state[cx];
			int lsz = LSZ[s];
			a -= lsz;
			if (pix != mps[cx]) {
				// The less probable symbol takes the upper part, unless that part is the larger.
				if (a >= lsz) {
					c += a;
					a = lsz;
				}
				if (SWITCH[s]) {
					mps[cx] = 1 - mps[cx];
				}
				state[cx] = NLPS[s];
			} else {
				if (a >= 0x8000) {
					return;
				}
				if (a < lsz) {
					c += a;
					a = lsz;
				}
				state[cx] = NMPS[s];
			}
			do {
				a <<= 1;
				c <<= 1;
				if (--ct == 0) {
					byteOut();
				}
			} while (a < 0x8000);
		}

		private void byteOut() {
			long temp = c >> 19;
			if (temp > 0xFF) {
				// A carry reaches the buffered byte and turns stacked 0xFF bytes into 0x00.
				if (buffer >= 0) {
					emit(buffer + 1);
				}
				for (; stacked > 0; stacked--) {
					emit(0x00);
				}
				buffer = (int) (temp & 0xFF);
			} else if (temp == 0xFF) {
				stacked++;
			} else {
				if (buffer >= 0) {
					emit(buffer);
				}
				for (; stacked > 0; stacked--) {
					emit(0xFF);
				}
				buffer = (int) temp;
			}
			c &= 0x7FFFF;
			ct = 8;
		}

		/**
		 * Ends the stripe's coded data, leaving out trailing zero bytes.
		 */
		void flush() {
			long temp = (a - 1 + c) & 0xFFFF0000L;
			c = temp < c ? temp + 0x8000 : temp;
			c <<= ct;
			if ((c & 0xF8000000L) != 0) {
				if (buffer >= 0) {
					emit(buffer + 1);
				}
				if ((c & 0x7FFF800L) != 0) {
					for (; stacked > 0; stacked--) {
						emit(0x00);
					}
				}
			} else {
				if (buffer >= 0) {
					emit(buffer);
				}
				for (; stacked > 0; stacked--) {
					emit(0xFF);
				}
			}
			if ((c & 0x7FFF800L) != 0) {
				emit((int) ((c >> 19) & 0xFF));
				if ((c & 0x7F800L) != 0) {
					emit((int) ((c >> 11) & 0xFF));
				}
			}
		}
	}

	/**
	 * Arithmetic decoder over one stripe's coded data; past its end it reads zero bytes.
	 */
	private static final class Decoder {
		private final int[] state = new int[4096];
		private final int[] mps = new int[4096];
		private byte[] data;
		private int pos;
		private int end;
		private long c;
		private long a;
		private int ct;

		/**
		 * Starts on a stripe's coded data; after SDRST the probability states start afresh.
		 */
		void start(byte[] data, int from, int to, boolean resetStates) {
			if (resetStates) {
				java.util.Arrays.fill(state, 0);
				java.util.Arrays.fill(mps, 0);
			}
			this.data = data;
			this.pos = from;
			this.end = to;
			c = 0;
			ct = 0;
			// The first 16 bits are shifted up to the height of the interval.
			a = 1;
			while (a < 0x10000) {
				shift();
			}
		}

		private int nextByte() {
			if (pos >= end) {
				return 0;
			}
			int b = data[pos++] & 0xFF;
			if (b == ESC) {
				pos++;
			}
			return b;
		}

		private void shift() {
			if (ct <= 8) {
				c |= (long) nextByte() << (8 - ct);
				ct += 8;
			}
			c <<= 1;
			a <<= 1;
			ct--;
		}

		int decode(int cx) {
			int s = state[cx];
			int lsz = LSZ[s];
			int pix;
			a -= lsz;
			if ((c >> 16) < a) {
				if (a >= 0x8000) {
					return mps[cx];
				}
				if (a < lsz) {
					pix = lps(cx, s);
				} else {
					pix = mps[cx];
					state[cx] = NMPS[s];
				}
			} else {
				c -= a << 16;
				boolean exchanged = a < lsz;
				a = lsz;
				if (exchanged) {
					pix = mps[cx];
					state[cx] = NMPS[s];
				} else {
					pix = lps(cx, s);
				}
			}
			while (a < 0x8000) {
				shift();
			}
			return pix;
		}

		private int lps(int cx, int s) {
			int pix = 1 - mps[cx];
			if (SWITCH[s]) {
				mps[cx] = pix;
			}
			state[cx] = NLPS[s];
			return pix;
		}
	}
}
