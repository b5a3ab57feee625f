/*
 * Stores and renders signature images: it keeps one folder on external storage for the signature
 * file, decodes a record's Base64 signature data and has JBigCompress expand it into that folder,
 * and turns an Android Bitmap into an uncompressed 1-bit BMP, either in memory or written to a
 * file. initImagePath must run before getImagePath or generatePrintImage, because the folder path
 * is a static field set only on first use. Both BMP writers share the little-endian header helpers
 * and getPixel, which maps pure white to bit 0 and every other colour to bit 1.
 */
package com.landicorp.android.unionpay.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Base64;
import android.util.Log;

import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.pub.util.JBigCompress;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SignBitmapUtil {
	/**
	 * Set once by initImageFolder, so the folder always comes from the Context of the first
	 * initImagePath call.
	 */
	private static String imageFolder;
	private static long nowTime;
	private static String imageFolderSignedPurchase;
	/**
	 * Holds the Context passed to getApplicationName, which only runs while the folder is still
	 * unset.
	 */
	static Context mContext;
	private SignBitmapUtil() {}
	
	//创建保存电子签名文件夹
	public static void initImagePath(Context context){
		// The folder is worked out only once, so a later Context with a different package name
		// does not change it.
		if(imageFolder == null) {
			initImageFolder(context);
		}
		
		Log.d("xtf", "imageFolder:"+imageFolder);
		File lFile=new File(imageFolder);
		// mkdirs returns false rather than throwing when it cannot create the folder; the catch
		// handles thrown exceptions such as SecurityException.
		if(!lFile.exists()){
			try{
				Log.d("xtf", "mkdir");
				lFile.mkdirs();
			}catch(Exception e){
				Log.d("xtf", "mkdir error");
			}
		}
	}
	
	private static void initImageFolder(Context context){
		// Example: a package named x.y.pay gives /sdcard/paySignImage.
		imageFolder = "/sdcard/"+getApplicationName(context)+"SignImage";
	}

	private static String getApplicationName(Context context) {
		mContext=context;
		// split takes a regex, so the dot is escaped; a package name with no dot comes back whole
		// as the only segment.
		String[] paths= context.getPackageName().split("\\.");
		if(paths!=null && paths.length>0){
			return paths[paths.length-1];
		}
		return null;
	}

	/**
	 * isFirst does not change the result, so every call yields the same file name. Before
	 * initImagePath has run, imageFolder is null and the path begins with the text null.
	 */
	public static String getImagePath(boolean isFirst){
		return imageFolder+"/name.bmp";
	}
	
	//把记录中的电子签名解压为打印用的位图
	public static boolean generatePrintImage(DBRecord record){
		// signDataSend must be present whenever signData is, since equals is called on it without
		// a null check.
		String data=record.get("signData");//获取电子签名
		String entrySign=record.get("signDataSend");
		if(data != null){
			byte[] image=Base64.decode(data, Base64.DEFAULT);//Base64解码
			boolean isFirst=entrySign.equals("0");
			// The result is whatever JBigCompress.decompress reports for writing the decoded image
			// to the fixed file.
			return JBigCompress.decompress(image, getImagePath(isFirst));//保存电子签名到指定位置
		}
		return false;
	}
	
	/**
     * 将位图转换成为1-Bit色彩深度的单色位图
     * 
     * @param src 原始位图数据
     * 
     * @return 1-Bit色彩深度的单色位图
     */
    public static ByteArrayOutputStream convert1BitBmp(Bitmap src) {
        if (src == null) {
            throw new IllegalArgumentException();
        }

        // Get src info
        int nBmpWidth = src.getWidth();
        int nBmpHeight = src.getHeight();
        // BMP rows end on a 4-byte boundary, so the width is rounded up to a multiple of 32 bits.
        // Example: width 100 leaves 100 % 32 = 4, so 28 bits are added for 128 bits, i.e. 16 bytes
        // per row.
        int nPaddedWidth = nBmpWidth + (nBmpWidth%32 > 0? 32-nBmpWidth%32:0);
        // create the bitmap

        int nData = nPaddedWidth*nBmpHeight/8;
        // Example: 16 bytes per row times height 50 gives 800 raster bytes; bytes after the last
        // one written in a row stay 0.
        byte[] byteContent = new byte[nData];

        try {
            ByteArrayOutputStream fos = new ByteArrayOutputStream();
            // Offset to raster data 0x3E 
            long bfOffBits = 14 + 40 + 8; // 8 byte color table, for our 1bit-color bitmap

            // 0x4D42 written low byte first puts the signature BM at the start; the file size that
            // follows is 62 header bytes plus the raster, e.g. 62 + 800 = 862.
            writeWord(fos, 0x4D42);
            writeDword(fos, bfOffBits + nData);
            // Two reserved words, both zero.
            writeWord(fos, 0);
            writeWord(fos, 0);

            // Raster offset: 14-byte file header plus 40-byte info header plus the 8-byte palette.
            writeDword(fos,  bfOffBits);
            
            // Bitmap informaton header
            // Size of this header in 40
            long biSize = 40;

            long biWidth = nBmpWidth;

            long biHeight = nBmpHeight;
            // Number of color palne, must be 1
            int biPlanes = 1;
            // Number of bit per pixel, monochrom bitmap should be 1
            int biBitCount = 1;
            // No compression, and no resolution is given.
            long biCompression = 0, biSizeImage = nData, biXpelsPerMeter = 0, biYPelsPerMeter = 0;
            // biClrUsed 0 means the full two-entry palette of a 1-bit image.
            long biClrUsed = 0, biClrImportant = 2;

            writeDword(fos, biSize);
            // Height is written positive, which tells readers the rows are stored bottom-up,
            // matching the row index used below.
            writeLong(fos, biWidth);
            writeLong(fos, biHeight);
            writeWord(fos, biPlanes);
            writeWord(fos, biBitCount);

            writeDword(fos, biCompression);
            writeDword(fos, biSizeImage);
            writeLong(fos, biXpelsPerMeter);
            writeLong(fos, biYPelsPerMeter);
            writeDword(fos, biClrUsed);
            writeDword(fos, biClrImportant);

            byte bk = 0, r = (byte) 0xFF, g = (byte) 0xFF, b = (byte) 0xFF;
            // color 0 is white, color 1 is black, as getPixel gives them
            writeByte(fos, b);
            writeByte(fos, g);
            writeByte(fos, r);
            writeByte(fos, bk);
            
            // The second entry is all zero, i.e. black.
            writeByte(fos, bk);
            writeByte(fos, bk);
            writeByte(fos, bk);
            writeByte(fos, bk);

            int wRow = 0, wCol = 0, wPixel = 0;
            int g1 = 0, g2 = 0, g3 = 0, g4 = 0, g5 = 0, g6 = 0, g7 = 0, g8 = 0;
            // wCol holds y and wRow holds x. Each inner pass reads eight pixels, advancing wRow by
            // 7 itself and by 1 more from the loop, and fills one output byte.
            for (wCol = 0; wCol < nBmpHeight; wCol++) {
                for (wRow = 0; wRow < nBmpWidth; wRow++) {
                    // The leftmost pixel goes to the high bit, as 1-bit BMP rows require. Near the
                    // right edge x can pass the width; getPixel then returns 1 for those padding
                    // bits.
                    g1 = getPixel(src, wRow++, wCol);
                    g2 = getPixel(src, wRow++, wCol);
                    g3 = getPixel(src, wRow++, wCol);
                    g4 = getPixel(src, wRow++, wCol);
                    g5 = getPixel(src, wRow++, wCol);
                    g6 = getPixel(src, wRow++, wCol);
                    g7 = getPixel(src, wRow++, wCol);
                    g8 = getPixel(src, wRow, wCol);
                    
                    wPixel = (g1 << 7) 
                            | (g2 << 6) 
                            | (g3 << 5) 
                            | (g4 << 4)
                            | (g5 << 3)
                            | (g6 << 2)
                            | (g7 << 1)
                            | g8;
                    // wRow now holds the last column of the group, so wRow / 8 is the byte index.
                    // Example: columns 8..15 end at 15, and 15 / 8 = 1. Rows are stored bottom-up.
                    byteContent[nPaddedWidth/8*(nBmpHeight-wCol-1)+wRow/8] = (byte)wPixel;
                }

            }
            // The raster follows the header and palette directly, matching bfOffBits of 62.
            fos.write(byteContent);
            fos.flush();
            // The stream holds the whole BMP; null is returned only if a write threw IOException.
            return fos;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取颜色，1bit位图的色彩有两种
     * 
     * @param 需要获取颜色的像素坐标
     * 
     * @return 是白色返回0，否则返回1；超出位图范围返回1
     */
    private static int getPixel(Bitmap bitmap, int x, int y) {
        // Only upper bounds are tested; both callers start x and y at 0 and only count up.
        if (x < bitmap.getWidth() && y < bitmap.getHeight()) {
            int pixel = bitmap.getPixel(x, y);
            // Integer division gives 1 only when the average is 255, which needs pure white (255,
            // 255, 255); XOR with 1 then makes white 0 and every other colour 1. Example: grey 254
            // averages 254, 254 / 255 = 0, and 0 ^ 1 = 1.
            return ((Color.blue(pixel) + Color.green(pixel) + Color.red(pixel))
                    / 3 / 255) ^ 1;
        } else {
            return 1;
        }
    }

    /**
     * 写一个字节到输出流
     * 
     * @param 输出流对象
     * @param 要写到输出流的字节数据
     */
    private static void writeByte(OutputStream output, int w) throws IOException {
        byte[] b = new byte[1];
        // Keeps only the low byte of w.
        b[0] = (byte) (w & 0xFF);
        output.write(b);
    }
    
    /**
     * 写入一个字到输出流
     * 
     * @param 输出流对象
     * @param 要写到输出流的字数据
     */
    private static void writeWord(OutputStream output, int w) throws IOException {
        byte[] buf = new byte[2];
        // Low byte first, the little-endian order BMP headers use for multi-byte fields.
        buf[0] = (byte) (w & 0xFF);
        buf[1] = (byte) ( (w >> 8) & 0xFF);
        output.write(buf);
    }

    private static void writeDword(OutputStream output, long dw)
            throws IOException {
        byte[] buf = new byte[4];
        // Same little-endian order over four bytes; only the low 32 bits of dw are kept.
        buf[0] = (byte) (dw & 0xFF);
        buf[1] = (byte) ( (dw >> 8) & 0xFF);
        buf[2] = (byte) ( (dw >> 16) & 0xFF);
        buf[3] = (byte) ( (dw >> 24) & 0xFF);
        output.write(buf);
    }

    private static void writeLong(OutputStream output, long dw)
            throws IOException {
        // Same bytes as writeDword; used for the fields BMP treats as signed, such as width,
        // height and resolution.
        byte[] buf = new byte[4];
        buf[0] = (byte) (dw & 0xFF);
        buf[1] = (byte) ( (dw >> 8) & 0xFF);
        buf[2] = (byte) ( (dw >> 16) & 0xFF);
        buf[3] = (byte) ( (dw >> 24) & 0xFF);
        output.write(buf);
    }

    
	/**
	 * Writes the same 1-bit BMP layout as convert1BitBmp into filename, after first scaling any
	 * source wider than 384 pixels down to exactly 384.
	 */
	public static void convert2BitBmp(Bitmap src, String filename) {
		Log.d("xtf", "convert2BitBmp");
		if (src == null) {
			Log.d("xtf", "IllegalArgumentException");
            throw new IllegalArgumentException();
        }
		
		int dst_width = 0;
		// Only the width is scaled and the height stays as it was, so the aspect ratio changes.
		// Example: 768 x 200 becomes 384 x 200 with scaleWidth 0.5 and scaleHeight 1.0.
		if (src.getWidth() > 384){
			dst_width = 384;
			int newWidth = dst_width;
			int newHeight = src.getHeight();
			float scaleWidth = ((float) newWidth) / src.getWidth();
			float scaleHeight = ((float) newHeight) / src.getHeight();
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			// All later steps read this scaled bitmap.
			src = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
		}

        // Get src info
        int nBmpWidth = src.getWidth();
        int nBmpHeight = src.getHeight();
        int nPaddedWidth = nBmpWidth + (nBmpWidth%32 > 0? 32-nBmpWidth%32:0);
        // create the bitmap
        int nData = nPaddedWidth*nBmpHeight/8;

		try {
			Log.d("xtf", "filename:"+filename);
			File fl = new File(filename); 
			// FileOutputStream would also create the file; opening it this way truncates any
			// existing contents.
			if(!fl.exists()) { 
				fl.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(filename);
			// The inner finally closes the stream even when a write fails, and the outer catch
			// only prints the IOException, so the method returns normally either way.
			try {
            // Offset to raster data 0x3E 
            long bfOffBits = 14 + 40 + 8; // 8 byte color table, for our 1bit-color bitmap

            writeWord(fos, 0x4D42);
            writeDword(fos, bfOffBits + nData);
            writeWord(fos, 0);
            writeWord(fos, 0);

            writeDword(fos,  bfOffBits);
            
            // Bitmap informaton header
            // Size of this header in 40
            long biSize = 40;

            long biWidth = nBmpWidth;

            long biHeight = nBmpHeight;
            // Number of color palne, must be 1
            int biPlanes = 1;
            // Number of bit per pixel, monochrom bitmap should be 1
            int biBitCount = 1;
            long biCompression = 0, biSizeImage = nData, biXpelsPerMeter = 0, biYPelsPerMeter = 0;
            long biClrUsed = 0, biClrImportant = 2;

            writeDword(fos, biSize);
            writeLong(fos, biWidth);
            writeLong(fos, biHeight);
            writeWord(fos, biPlanes);
            writeWord(fos, biBitCount);

            writeDword(fos, biCompression);
            writeDword(fos, biSizeImage);
            writeLong(fos, biXpelsPerMeter);
            writeLong(fos, biYPelsPerMeter);
            writeDword(fos, biClrUsed);
            writeDword(fos, biClrImportant);

            byte bk = 0, r = (byte) 0xFF, g = (byte) 0xFF, b = (byte) 0xFF;
            // These zero bytes make the second palette entry black.
            byte r1 = 0, g1 = 0, b1 = 0;
            // color 0 is white, color 1 is black
            writeByte(fos, (byte) b);
            writeByte(fos, (byte) g);
            writeByte(fos, (byte) r);
            writeByte(fos, (byte) bk);
            
           	writeByte(fos, (byte) b1);
           	writeByte(fos, (byte) g1);
            writeByte(fos, (byte) r1);
            writeByte(fos, (byte) bk);
            
            
            byte[] byteContent = new byte[nData];
            int wRow = 0, wCol = 0, wPixel = 0;
            int g1x = 0, g2 = 0, g3 = 0, g4 = 0, g5 = 0, g6 = 0, g7 = 0, g8 = 0;
            for (wCol = 0; wCol < nBmpHeight; wCol++) {
                for (wRow = 0; wRow < nBmpWidth; wRow++) {
                	g1x = getPixel(src, wRow++, wCol);
                    g2 = getPixel(src, wRow++, wCol);
                    g3 = getPixel(src, wRow++, wCol);
                    g4 = getPixel(src, wRow++, wCol);
                    g5 = getPixel(src, wRow++, wCol);
                    g6 = getPixel(src, wRow++, wCol);
                    g7 = getPixel(src, wRow++, wCol);
                    g8 = getPixel(src, wRow, wCol);
                    
                    // Example: pixels 1,0,0,0,0,0,0,1 pack to 0x81, stored at byte wRow/8 of the
                    // bottom-up row.
                    wPixel = (g1x << 7) 
                            | (g2 << 6) 
                            | (g3 << 5) 
                            | (g4 << 4)
                            | (g5 << 3)
                            | (g6 << 2)
                            | (g7 << 1)
                            | g8;
                    // rows are stored bottom-up
                    byteContent[nPaddedWidth/8 * (nBmpHeight-wCol-1) + wRow/8] = (byte)wPixel;
                }

            }
            // The raster follows the 62 header and palette bytes, as bfOffBits states.
            fos.write(byteContent);
            fos.flush();
			} finally {
            fos.close();
			}
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
}
