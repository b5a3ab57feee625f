package com.landicorp.android.eptapi.utils;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.landicorp.android.eptapi.device.PrintableImage;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * A QR code to print: the text, at error correction level M.
 */
public class QrCode {
	private static final int QUIET_ZONE = 4;

	private final String content;

	public QrCode(String content) {
		this.content = content;
	}

	/**
	 * Writes the code as a 1-bit image file, each module zoom dots square inside a 4-module quiet
	 * zone. Returns false when the text can't be encoded or the file can't be written.
	 */
	public boolean convertToImage(String path, int zoom) {
		if (content == null || zoom < 1) {
			return false;
		}
		ByteMatrix matrix;
		try {
			Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			matrix = Encoder.encode(content, ErrorCorrectionLevel.M, hints).getMatrix();
		} catch (WriterException e) {
			return false;
		}
		int modules = matrix.getWidth() + 2 * QUIET_ZONE;
		int size = modules * zoom;
		int stride = (size + 7) / 8;
		byte[] data = new byte[stride * size];
		for (int y = 0; y < size; y++) {
			int my = y / zoom - QUIET_ZONE;
			for (int x = 0; x < size; x++) {
				int mx = x / zoom - QUIET_ZONE;
				if (mx >= 0 && my >= 0 && mx < matrix.getWidth() && my < matrix.getHeight()
						&& matrix.get(mx, my) == 1) {
					data[y * stride + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
		}
		try {
			new PrintableImage(size, size, data).save(path);
		} catch (IOException e) {
			return false;
		}
		return true;
	}
}
