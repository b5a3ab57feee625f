/*
 * Encodes print commands into an Android Parcel buffer and hands that buffer to the
 * MasterController as a request. Every checked print method first requires a live buffer, then
 * writes an int command code followed by its arguments, with text sent as GBK byte arrays.
 * Progress.start prepares the buffer with a leading mode int, runs the added Steps and then
 * doPrint against the shared Printer instance, and recycles the buffer at the end. Without a
 * thread, the buffer is sent with a listener and the result later reaches onFinish through
 * onListened. With a print thread, content is sent by flush calls inside the steps, the status is
 * read afterwards, and an error pauses the thread until resume or abort.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.eptapi.utils.QrCode;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 打印机操作。</br>
 * 纸宽384点。</br>
 * 打印机有两种模式：实时打印{@link #MODE_REAL}和虚拟打印{@link #MODE_VIRTUAL}。</br>
 * 打印模式默认是实时打印，客户可通过{@link #setMode(int)}进行修改。</br>
 * 打印内容需在{@link Progress}中添加，打印过程中，可以通过{@link Progress#flush(Printer)}发送已添加的打印内容，并同步获取打印机状态，也可通过{@link #getStatus()}获取状态
 */
public class Printer {
    /**
     * prepareForPrint writes the chosen mode as the first int of every buffer; the default is
     * MODE_REAL.
     */
    public static final int MODE_VIRTUAL = 0x01;
    public static final int MODE_REAL = 0x02;

    /**
     * printBarCode does not send the ordinal: LEFT becomes 0, CENTER 1 and RIGHT 2, while the
     * ordinals are LEFT 0, RIGHT 1, CENTER 2.
     */
    public enum Alignment {
        LEFT, RIGHT, CENTER
    }

    /**
     * setScaleMode sends the ordinal as a byte, so NORMAL is 0 and BASE16X8 is 1, and reordering
     * the constants changes what is sent.
     */
    public enum ScaleMode {
        NORMAL, BASE16X8
    }

    /**
     * Puts a fresh buffer in place and gives it a 4-byte mode header, which repeat skips when it
     * copies. Runs at job start and again after each flush, so every batch sent begins with the
     * mode.
     */
    protected void prepareForPrint() {
        initCache();
        mData.writeInt(mMode);
    }

    /**
     * The previous Parcel is recycled before a new one is obtained, so no reference to the old
     * buffer may be used after this call.
     */
    protected Parcel initCache() {
        clearAfterPrint();
        mData = Parcel.obtain();
        return mData;
    }

    /**
     * Copies this instance's whole buffer onto the end of the singleton's buffer. When this buffer
     * is null or holds no bytes, nothing is copied.
     */
    protected void appendCache() {
        if (null == mData || 0 >= mData.dataSize()) {
            return;
        }
        mInstance.mData.appendFrom(mData, 0, mData.dataSize());
    }

    /**
     * After this, mData is null and every method that calls checkIfInProgress throws
     * OnlySupportProgressException until the next prepareForPrint.
     */
    protected void clearAfterPrint() {
        if (null != mData) {
            mData.recycle();
        }
        mData = null;
    }

    /**
     * The same eagerly created instance is returned each time, so all Progress jobs write into one
     * shared buffer.
     */
    public static Printer getInstance() {
        return mInstance;
    }

    /**
     * 格式包含（Format用于设置这些数据）：字符大小{@link Format.AscSize}、字符缩放{@link Format.AscScale}
     * 、汉字大小{@link Format.HzSize}、汉字缩放{@link Format.HzScale}
     * 、字符间距{@link Format#space(int, int)}
     * 、图片缩放{@link Format#pic(com.landicorp.android.eptapi.device.Printer.Format.PicScale)}
     */
    public void setFormat(Format f) throws OnlySupportProgressException {
        // Throws when no buffer exists, which is the case outside a running Progress. The same
        // check guards the other print methods.
        checkIfInProgress();
        // The format follows the code as one 7-byte array, laid out by Format.writeToParcel.
        mData.writeInt(SET_FORMAT);
        f.writeToParcel(mData);
    }

    /**
     * 打印混合字符（默认格式）
     */
    public void printText(String str) throws OnlySupportProgressException {
        checkIfInProgress();
        mData.writeInt(PRINT_TEXT);
        // Parcel.writeByteArray stores the length before the bytes, so the receiver can find where
        // the text ends.
        mData.writeByteArray(getGBK(str));
    }

    /**
     * 打印一行混合字符（默认格式），并换行
     */
    public void println(String str) throws OnlySupportProgressException {
        checkIfInProgress();
        mData.writeInt(PRINT_LINE);
        mData.writeByteArray(getGBK(str));
    }

    /**
     * 打印混合字符（默认格式），并水平居中
     */
    public void printMid(String str) throws OnlySupportProgressException {
        checkIfInProgress();
        mData.writeInt(PRINT_TEXT_ALIGN);
        mData.writeByteArray(getGBK(str));
        // The alignment value comes after the text. The receiver reads the fields in this order.
        mData.writeInt(TEXT_ALIGN_MID);
    }

    /**
     * 打印二维码图像
     */
    public void printQrCode(int offset, QrCode qrCode, int zoom) throws OnlySupportProgressException {
        // The file name includes the process id, so separate processes do not collide. Repeated
        // calls in one process reuse the same path.
        File file = new File("/tmp/ept_tmp_qrcode_" + android.os.Process.myPid() + ".dat");
        // If conversion fails, the temporary file is removed and nothing is queued, with no
        // exception.
        if (!qrCode.convertToImage(file.getAbsolutePath(), zoom)) {
            file.delete();
            return;
        }
        printImage(offset, file.getAbsolutePath());
        file.delete();
    }

    public void startUnderline() throws OnlySupportProgressException {
        // Queued as an ordinary PRINT_TEXT command holding a single control character, octal 7.
        printText("\007");
    }

    public void endUnderline() throws OnlySupportProgressException {
        // Like startUnderline, but the single character is octal 10, which is 8.
        printText("\010");
    }


    /**
     * 打印混合字符（默认格式），offset表明了偏侈字数
     */
    public void println(int offset, String str) throws OnlySupportProgressException {
        checkIfInProgress();
        mData.writeInt(PRINT_LINE_OFF);
        // The offset int comes before the text, the reverse of printMid, where the extra int comes
        // last.
        mData.writeInt(offset);
        mData.writeByteArray(getGBK(str));
    }

    /**
     * 打印混合字符，fmt制定了字符的格式
     */
    public void printMixText(Format fmt, String str) throws OnlySupportProgressException {
        checkIfInProgress();
        mData.writeInt(PRINT_MIX);
        // The 7-byte format array sits between the command code and the text.
        fmt.writeToParcel(mData);
        mData.writeByteArray(getGBK(str));
    }

    /**
     * 打印条形码，传入-1的参数使用默认值
     *
     * @param codeWidth  条码宽度
     * @param codeHeight 条码高度
     * @param columnOff  水平偏移
     * @param lineOff    垂直偏移
     * @param barcode    条码内容
     */
    public void printBarCode(int codeWidth, int codeHeight, int columnOff, int lineOff, String barcode) throws OnlySupportProgressException {
        checkIfInProgress();
        mData.writeInt(PRINT_BARCODE);
        // Four ints follow the code in this order: width, height, column offset, line offset. The
        // content comes last.
        mData.writeInt(codeWidth);
        mData.writeInt(codeHeight);
        mData.writeInt(columnOff);
        mData.writeInt(lineOff);
        mData.writeByteArray(getGBK(barcode));
    }

    /**
     * 打印条形码，条码宽度和高度使用默认值
     *
     * @param columnOff 水平偏移
     * @param lineOff   垂直偏移
     * @param barcode   条码内容
     */
    public void printBarCode(int columnOff, int lineOff, String barcode) throws OnlySupportProgressException {
        // Width and height of -1 ask for the defaults described in the doc comment.
        printBarCode(-1, -1, columnOff, lineOff, barcode);
    }

    /**
     * 按指定对齐方式打印条形码
     *
     * @param al         对齐方式
     * @param codeWidth  条码宽度
     * @param codeHeight 条码高度
     * @param barcode    条码内容
     */
    public void printBarCode(Alignment al, int codeWidth, int codeHeight, String barcode) throws  OnlySupportProgressException {
        checkIfInProgress();
        mData.writeInt(PRINT_BARCODE_ALIGN);
        // The field order differs from the offset variant: the content comes before width and
        // height. Any value other than LEFT or CENTER maps to 2.
        mData.writeInt(al == Alignment.LEFT ? 0 : (al == Alignment.CENTER ? 1 : 2));
        mData.writeByteArray(getGBK(barcode));
        mData.writeInt(codeWidth);
        mData.writeInt(codeHeight);
    }

    /**
     * 按指定对齐方式打印条形码，条码宽度和高度使用默认值。
     *
     * @param al      对齐方式
     * @param barcode 条码内容
     */
    public void printBarCode(Alignment al, String barcode) throws OnlySupportProgressException {
        checkIfInProgress();
        mData.writeInt(PRINT_BARCODE_ALIGN);
        mData.writeInt(al == Alignment.LEFT ? 0 : (al == Alignment.CENTER ? 1 : 2));
        mData.writeByteArray(getGBK(barcode));
        // Sends -1 for both width and height, which gives the same bytes as printBarCode(al, -1,
        // -1, barcode).
        mData.writeInt(-1);
        mData.writeInt(-1);
    }

    /**
     * 使用默认参数打印条形码。
     */
    public void printBarCode(String barcode) throws OnlySupportProgressException {
        // All four numeric fields are -1, so width, height and both offsets use their defaults.
        printBarCode(-1, -1, -1, -1, barcode);
    }

    /**
     * 打印图象，imgData为点阵数据，长度不足 width * height / 8 时不打印。
     */
    public void printImage(int xoff, int width, int height, byte[] imgData) throws OnlySupportProgressException {
        checkIfInProgress();
        // The minimum is width*height/8 bytes with integer division. For example, 384×24 needs
        // 1152 bytes, and 10×3 needs 30/8 = 3 bytes. A shorter or null array is dropped silently.
        if (null == imgData || imgData.length < width * height / 8) {
            return;
        }
        mData.writeInt(PRINT_IMAGE);
        mData.writeInt(xoff);
        mData.writeInt(width);
        mData.writeInt(height);
        mData.writeByteArray(imgData);
    }

    /**
     * 打印图象，imageFilePath为图片文件路径，图片格式需要是dat格式
     */
    public void printImage(int xoff, String imageFilePath) throws OnlySupportProgressException {
        PrintableImage img;
        try {
            img = PrintableImage.create(imageFilePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        printImage(xoff, img.getWidth(), img.getHeight(), img.getImageData());
    }

    /**
     * Same as the path variant, but exceptions from reading the stream are not caught here.
     */
    public void printImage(int xoff, InputStream is) throws OnlySupportProgressException {
        PrintableImage img = PrintableImage.create(is);
        printImage(xoff, img.getWidth(), img.getHeight(), img.getImageData());
    }

    /**
     * 打印图象，imageFilePath为图片文件路径，图片格式需要是dat格式。
     */
    public void printImage(Alignment al, String imageFilePath) throws OnlySupportProgressException {
        int off = 0;
        PrintableImage img;
        try {
            img = PrintableImage.create(imageFilePath);
            // 按纸宽384点计算偏移
            switch (al) {
                case LEFT:
                    break;
                case RIGHT:
                    // The offset is worked out against the 384-dot paper width. For a 200-dot
                    // image, RIGHT gives 184 and CENTER gives 92. An image wider than 384 gives a
                    // negative offset, which is passed on unchanged.
                    off = 384 - img.getWidth();
                    break;
                case CENTER:
                    off = (384 - img.getWidth()) / 2;
                    break;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        printImage(off, img.getWidth(), img.getHeight(), img.getImageData());
    }

    /**
     * 打印图象，stream图片为dat格式的InputStream
     */
    public void printImage(Alignment al, InputStream stream) throws OnlySupportProgressException {
        // Uses the same offset arithmetic as the path variant. Exceptions from create propagate.
        PrintableImage img = PrintableImage.create(stream);
        int off = 0;
        // 按纸宽384点计算偏移
        switch (al) {
            case LEFT:
                break;
            case RIGHT:
                off = 384 - img.getWidth();
                break;
            case CENTER:
                off = (384 - img.getWidth()) / 2;
                break;
        }
        printImage(off, img.getWidth(), img.getHeight(), img.getImageData());
    }

    /**
     * 下移pixel点行
     */
    public void feedPix(int pixel) throws OnlySupportProgressException {
        checkIfInProgress();
        mData.writeInt(FEED_PAPER);
        // Layout: unit byte 0 for dots, then a sign flag, then the magnitude. The flag is 1 only
        // for positive values. For example, -16 sends flag 0 and count 16, and 0 sends flag 0 and
        // count 0.
        mData.writeByte((byte) 0);
        mData.writeByte((byte) (pixel > 0 ? 1 : 0));
        mData.writeInt(pixel > 0 ? pixel : -pixel);
    }

    /**
     * 下移Line行
     */
    public void feedLine(int line) throws OnlySupportProgressException {
        checkIfInProgress();
        mData.writeInt(FEED_PAPER);
        // The same layout as feedPix, except the unit byte is 1, which counts lines.
        mData.writeByte((byte) 1);
        mData.writeByte((byte) (line > 0 ? 1 : 0));
        mData.writeInt(line > 0 ? line : -line);
    }

    /**
     * 下移到下一个黑标
     */
    public void feedToNextMark() throws OnlySupportProgressException {
        checkIfInProgress();
        // MARK_FORWARD is 0 and MARK_BACKWARD is 1. feedToMark sends the value as an int after
        // FEED_MARK.
        feedToMark(MARK_FORWARD);
    }

    /**
     * 倒到上一个黑标
     */
    public void feedToPrevMark() throws OnlySupportProgressException {
        checkIfInProgress();
        feedToMark(MARK_BACKWARD);
    }

    private void feedToMark(int direction) throws OnlySupportProgressException {
        checkIfInProgress();
        mData.writeInt(FEED_MARK);
        mData.writeInt(direction);
    }

    /**
     * 页与页之间的间距
     */
    public void setPageSpace(int value) throws OnlySupportProgressException {
        checkIfInProgress();
        mData.writeInt(SET_PAGE_SPACE);
        mData.writeInt(value);
    }

    /**
     * 设置是否自动截断一行中多出的数据
     */
    public void setAutoTrunc(boolean noise) throws OnlySupportProgressException {
        checkIfInProgress();
        mData.writeInt(SET_MORE_DATA_IN_LINE);
        // The boolean is sent as one byte: 1 for true, 0 for false.
        mData.writeByte((byte) (noise ? 1 : 0));
    }

    /**
     * Has no in-progress check. Outside a job mData is null, so the write fails with
     * NullPointerException rather than OnlySupportProgressException.
     */
    public void setLinesAllowedForLack(int lines) {
        mData.writeInt(SET_LINE_ALLOWED_FOR_LACK);
        mData.writeInt(lines);
    }

    /**
     * 将已添加的打印内容再追加 n_times 次
     */
    public void repeat(int n_times) {
        // A count of zero or less leaves the buffer unchanged.
        if (n_times <= 0) {
            return;
        }
        // The commands are copied once into a separate Parcel before appending. This keeps each
        // pass adding the original commands instead of the growing buffer. With a 4-byte header
        // and 40 bytes of commands, repeat(2) gives 4 + 40×3 = 124 bytes.
        Parcel data = Parcel.obtain();
        try {
            // 跳过开头4字节的打印模式
            data.appendFrom(mData, 4, mData.dataSize() - 4);
            for (int i = 0; i < n_times; i++) {
                mData.appendFrom(data, 0, data.dataSize());
            }
        } finally {
            data.recycle();
        }
    }

    /**
     * 同步获取打印机状态
     */
    public int getStatus() throws RequestException {
        Parcel data = Parcel.obtain();
        try {
            // Sends request 258 with no input. The first int of the reply is the status, which
            // callers compare against the ERROR_ constants.
            MasterController.getInstance().request(258,
                    null, data);
            return data.readInt();
        } finally {
            data.recycle();
        }
    }

    public void setGray(int value) throws OnlySupportProgressException {
        checkIfInProgress();
        mData.writeInt(SET_GRAY);
        // Only the low byte is sent. For example, 300 becomes 44.
        mData.writeByte((byte) value);
    }

    public void setScaleMode(ScaleMode mode) throws OnlySupportProgressException {
        checkIfInProgress();
        mData.writeInt(SET_SCALE_MODE);
        // Sends the enum ordinal as a byte.
        mData.writeByte((byte) mode.ordinal());
    }

    /**
     * Shares one command code with restoreTextLineAjustment: flag byte 1 here, 0 there. It has no
     * in-progress check.
     */
    public void ajustTextLine() {
        mData.writeInt(TEXT_LINE_AJUSTMENT);
        mData.writeByte((byte) 1);
    }

    public void restoreTextLineAjustment() {
        mData.writeInt(TEXT_LINE_AJUSTMENT);
        mData.writeByte((byte) 0);
    }

    public void setMode(int newMode) {
        // Takes effect at the next prepareForPrint, meaning the next start or flush, not on the
        // batch already being built. No range check is made.
        mMode = newMode;
    }

    /**
     * 打印机格式
     */
    public static class Format {
        /**
         * 字符大小
         */
        public static enum AscSize {
            /**
             * The codes 1–6 are sent as bytes. writeToParcel sends 0 for an unset size.
             */
            DOT5x7(1), DOT7x7(2), DOT16x8(3), DOT24x12(4), DOT24x8(5), DOT32x12(
                    6);
            private int mValue = 0;

            private AscSize(int value) {
                mValue = value;
            }

            int getValue() {
                return mValue;
            }
        }

        /**
         * 字符缩放
         */
        public static enum AscScale {
            /**
             * Values run from 1 to 10, and writeToParcel sends 0 when no scale is set.
             */
            SC1x1(1), SC2x1(2), SC2x1SP(3), SC1x2(4), SC2x2(5), SC1x3(6), SC2x3(
                    7), SC3x1(8), SC3x2(9), SC3x3(10);
            private int mValue = 0;

            private AscScale(int value) {
                mValue = value;
            }

            int getValue() {
                return mValue;
            }
        }

        /**
         * 汉字大小
         */
        public static enum HzSize {
            DOT16x16(1), DOT24x24(2), DOT24x16(3), DOT32x24(4);
            private int mValue = 0;

            private HzSize(int value) {
                mValue = value;
            }

            int getValue() {
                return mValue;
            }
        }

        /**
         * 汉字缩放
         */
        public static enum HzScale {
            /**
             * Uses the same numbers as AscScale for the shared names. It has no 3, because there
             * is no SP variant.
             */
            SC1x1(1), SC2x1(2), SC1x2(4), SC2x2(5), SC1x3(6), SC2x3(7), SC3x1(
                    8), SC3x2(9), SC3x3(10);
            private int mValue = 0;

            private HzScale(int value) {
                mValue = value;
            }

            int getValue() {
                return mValue;
            }
        }

        /**
         * 图片缩放
         */
        public static enum PicScale {
            /**
             * Sent as the last byte of the format array, with 0 meaning unset.
             */
            SC1x1(1), SC2x2(2), SC3x3(3);
            private int mValue = 0;

            private PicScale(int value) {
                mValue = value;
            }

            int getValue() {
                return mValue;
            }
        }

        /**
         * These are aliases for the enum constants themselves, so they compare equal with ==.
         */
        static public final AscSize ASC_DOT5x7 = AscSize.DOT5x7;
        static public final AscSize ASC_DOT7x7 = AscSize.DOT7x7;
        static public final AscSize ASC_DOT16x8 = AscSize.DOT16x8;
        static public final AscSize ASC_DOT24x12 = AscSize.DOT24x12;
        static public final AscSize ASC_DOT24x8 = AscSize.DOT24x8;
        static public final AscSize ASC_DOT32x12 = AscSize.DOT32x12;

        static public final HzSize HZ_DOT16x16 = HzSize.DOT16x16;
        static public final HzSize HZ_DOT24x24 = HzSize.DOT24x24;
        static public final HzSize HZ_DOT24x16 = HzSize.DOT24x16;
        static public final HzSize HZ_DOT32x24 = HzSize.DOT32x24;

        static public final AscScale ASC_SC1x1 = AscScale.SC1x1;
        static public final AscScale ASC_SC2x1 = AscScale.SC2x1;
        static public final AscScale ASC_SC2x1SP = AscScale.SC2x1SP;
        static public final AscScale ASC_SC1x2 = AscScale.SC1x2;
        static public final AscScale ASC_SC2x2 = AscScale.SC2x2;
        static public final AscScale ASC_SC1x3 = AscScale.SC1x3;
        static public final AscScale ASC_SC2x3 = AscScale.SC2x3;
        static public final AscScale ASC_SC3x1 = AscScale.SC3x1;
        static public final AscScale ASC_SC3x2 = AscScale.SC3x2;
        static public final AscScale ASC_SC3x3 = AscScale.SC3x3;

        static public final HzScale HZ_SC1x1 = HzScale.SC1x1;
        static public final HzScale HZ_SC2x1 = HzScale.SC2x1;
        static public final HzScale HZ_SC1x2 = HzScale.SC1x2;
        static public final HzScale HZ_SC2x2 = HzScale.SC2x2;
        static public final HzScale HZ_SC1x3 = HzScale.SC1x3;
        static public final HzScale HZ_SC2x3 = HzScale.SC2x3;
        static public final HzScale HZ_SC3x1 = HzScale.SC3x1;
        static public final HzScale HZ_SC3x2 = HzScale.SC3x2;
        static public final HzScale HZ_SC3x3 = HzScale.SC3x3;

        static public final PicScale PIC_SC1x1 = PicScale.SC1x1;
        static public final PicScale PIC_SC2x2 = PicScale.SC2x2;
        static public final PicScale PIC_SC3x3 = PicScale.SC3x3;

        /**
         * 新建一个ASC格式，设置了字符大小、字符放大倍数
         */
        static public Format asc(AscSize size, AscScale scale) {
            Format fmt = new Format();
            fmt.setAscSize(size);
            fmt.setAscScale(scale);
            return fmt;
        }

        /**
         * 新建一个ASC格式，设置了字符大小
         */
        static public Format asc(AscSize size) {
            // The scale stays null, and writeToParcel turns that into byte 0.
            return asc(size, null);
        }

        /**
         * 新建一个ASC格式，设置了字符放大倍数
         */
        static public Format asc(AscScale scale) {
            return asc(null, scale);
        }

        /**
         * 新建一个HZ格式，设置了汉字大小、汉字放大倍数。
         */
        static public Format hz(HzSize size, HzScale scale) {
            Format fmt = new Format();
            fmt.setHzSize(size);
            fmt.setHzScale(scale);
            return fmt;
        }

        /**
         * 新建一个HZ格式，设置了汉字大小。
         */
        static public Format hz(HzSize size) {
            // The scale stays null and is sent as 0.
            return hz(size, null);
        }

        /**
         * 新建一个HZ格式，设置了汉字放大倍数。
         */
        static public Format hz(HzScale scale) {
            return hz(null, scale);
        }

        /**
         * 新建空格式，设置了字符间距。
         */
        static public Format space(int x_space, int y_space) {
            // Only the spacing is set. Sizes, scales and picture scale stay null and are sent as
            // 0.
            Format fmt = new Format();
            fmt.setXSpace(x_space);
            fmt.setYSpace(y_space);
            return fmt;
        }

        /**
         * 字符大小
         */
        public AscSize getAscSize() {
            return mAscSize;
        }

        public void setAscSize(AscSize ascSize) {
            this.mAscSize = ascSize;
        }

        /**
         * 字符缩放
         */
        public AscScale getAscScale() {
            return mAscScale;
        }

        public void setAscScale(AscScale ascScale) {
            this.mAscScale = ascScale;
        }

        /**
         * 汉字大小
         */
        public HzSize getHzSize() {
            return mHzSize;
        }

        public void setHzSize(HzSize hzSize) {
            this.mHzSize = hzSize;
        }

        /**
         * 汉字缩放
         */
        public HzScale getHzScale() {
            return mHzScale;
        }

        public void setHzScale(HzScale hzScale) {
            this.mHzScale = hzScale;
        }

        /**
         * 创建一个设定了图片缩放比例的Format
         */
        static public Format pic(PicScale scale) {
            // All other fields keep their unset defaults: 0 for the enums and -1 for spacing.
            Format fmt = new Format();
            fmt.setPicScale(scale);
            return fmt;
        }

        /**
         * 图片缩放
         */
        public PicScale getPicScale() {
            return mPicScale;
        }

        public void setPicScale(PicScale scale) {
            this.mPicScale = scale;
        }

        /**
         * X轴间距
         */
        public int getXSpace() {
            return mXSpace;
        }

        public void setXSpace(int space) {
            this.mXSpace = space;
        }

        /**
         * Y间距
         */
        public int getYSpace() {
            return mYSpace;
        }

        public void setYSpace(int space) {
            this.mYSpace = space;
        }

        /**
         * Packs the fields as 7 bytes in the order ascSize, ascScale, hzSize, hzScale, xSpace,
         * ySpace, picScale. For example, asc(DOT24x12, SC2x2) gives {4,5,0,0,-1,-1,0}. Spacing is
         * cut to a byte, so 260 is sent as 4.
         */
        private void writeToParcel(Parcel data) {
            byte[] s = new byte[7];
            s[0] = (byte) (null == mAscSize ? 0 : mAscSize.getValue());
            s[1] = (byte) (null == mAscScale ? 0 : mAscScale.getValue());
            s[2] = (byte) (null == mHzSize ? 0 : mHzSize.getValue());
            s[3] = (byte) (null == mHzScale ? 0 : mHzScale.getValue());
            s[4] = (byte) mXSpace;
            s[5] = (byte) mYSpace;
            s[6] = (byte) (null == mPicScale ? 0 : mPicScale.getValue());

            data.writeByteArray(s);

        }

        private AscScale mAscScale = null;
        private HzScale mHzScale = null;
        private AscSize mAscSize = null;
        private HzSize mHzSize = null;
        /**
         * The default of -1 keeps an unset spacing apart from an explicit 0. It is sent as byte
         * -1.
         */
        private int mXSpace = -1;
        private int mYSpace = -1;
        private PicScale mPicScale = null;
    }

    /**
     * Holds the steps of one job and receives the remote completion event whose id getEventId
     * returns.
     */
    static public abstract class Progress extends RemoteListener {
        private final static int ID = 513;

        /**
         * Runs after every added Step. It runs on the caller's thread for start() and on the print
         * thread for start(true).
         */
        public abstract void doPrint(Printer printer) throws Exception;

        /**
         * 打印任务结束时调用，mode为打印机错误码，{@link Printer#ERROR_NONE}表示成功
         */
        public abstract void onFinish(int mode);

        /**
         * Called through the handler after a failed status. Meanwhile the print thread waits until
         * resume() or abort(), so an override that calls neither leaves it blocked.
         */
        protected void onFlushError(int mode) {

        }

        /**
         * Unchecked, so it can pass up through steps and doPrint. The print thread turns it into
         * onFinish(232).
         */
        class PrintInterruptedExecption extends RuntimeException {
            private static final long serialVersionUID = 1L;
        }

        /**
         * Both fields are static, shared by all Progress instances. At most one print thread is
         * tracked at a time.
         */
        static Thread printThread;
        static volatile boolean resumed;
        List<Step> mStepList = new ArrayList<Step>();

        /**
         * 初始化打印进度操作
         */
        public Progress() {
        }

        /**
         * 初始化打印进度操作
         */
        public Progress(PausableHandler handler) {
            super(handler);
        }

        /**
         * 添加打印步骤
         */
        public final void addStep(Step step) {
            // A null step is ignored. Steps run in the order they were added.
            if (null != step) {
                mStepList.add(step);
            }
        }

        /**
         * 开始打印各步骤，打印结束时，会调用 {@link #onFinish(int) } onFinish(int)
         *
         * @throws RequestException
         */
        public final void start() throws RequestException {
            synchronized (Progress.class) {
                // If a print thread is alive, the call does nothing: no exception and no onFinish.
                if (!isPrintThreadStart()) {
                    Printer printer = getInstance();
                    printer.prepareForPrint();
                    try {
                        for (Step step : mStepList) {
                            step.doPrint(printer);
                        }
                        doPrint(printer);
                        // Sends the buffer with this object as listener. The result comes back
                        // later through onListened, which calls onFinish.
                        flushNoWait(printer);
                    } catch (RequestException e) {
                        // RequestException is rethrown and a released buffer is ignored. Any other
                        // exception is wrapped as a RuntimeException. In every case the finally
                        // block recycles the buffer.
                        throw e;
                    } catch (OnlySupportProgressException e) {
                        // 打印缓存已释放，忽略
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    } finally {
                        printer.clearAfterPrint();
                    }
                }
            }
        }

        /**
         * 开始打印各步骤，打印结束时，会调用 {@link #onFinish(int) } onFinish(int)
         *
         * @param threadStart 是否使用打印线程，为false时与{@link #start()}相同
         * @throws RequestException
         */
        public final void start(boolean threadStart) throws RequestException {
            if (!threadStart) {
                start();
                return;
            }
            synchronized (Progress.class) {
                if (isPrintThreadStart()) {
                    // The limit is compared with currentTimeMillis, so it is 500 ms. A running
                    // thread is interrupted, then polled every 100 ms, and IllegalStateException
                    // is thrown once the limit passes.
                    final long seconds = 500;
                    long t1 = System.currentTimeMillis();
                    do {
                        abort();
                        if (!isPrintThreadStart()) {
                            break;
                        }
                        if (t1 + seconds < System.currentTimeMillis()) {
                            throw new IllegalStateException("----------the printer was started----------");
                        }

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            // An interrupt during the sleep is only logged, and polling continues.
                            e.printStackTrace();
                        }
                    } while (true);
                }
                // The field is set before start(), while the class lock is held, so abort and
                // isPrintThreadStart see the new thread. Unlike start(), this run does not send
                // the buffer itself; content goes out through flush calls made inside the steps or
                // doPrint.
                printThread = new Thread("printer") {
                    public void run() {
                        Printer printer = getInstance();
                        final int c;
                        boolean aborted = false;
                        try {
                            printer.prepareForPrint();
                            try {
                                for (Step step : mStepList) {
                                    step.doPrint(printer);
                                }

                                doPrint(printer);
                            } catch (PrintInterruptedExecption e) {
                                // Marks the abort, so the status check below does not raise
                                // onFlushError for an interrupted job.
                                aborted = true;
                                throw e;
                            } finally {
                                // The status is read in finally, so it runs even when a step or
                                // doPrint throws. On any code other than ERROR_NONE, unless the
                                // task was aborted, onFlushError is posted to the handler and this
                                // thread blocks until resume() or abort(). onFinish below runs
                                // only when no exception escaped.
                                c = getInstance().getStatus();
                                if (ERROR_NONE != c && !aborted) {
                                    resumed = false;
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onFlushError(c);
                                        }
                                    });
                                    waitForResume();
                                }
                            }
                            onFinish(c);
                        } catch (OnlySupportProgressException e) {
                            // 打印缓存已释放，忽略
                        } catch (InterruptedException e) {
                            // An interrupted or aborted job reports code 232 to onFinish.
                            onFinish(232);
                        } catch (PrintInterruptedExecption e) {
                            onFinish(232);
                        } catch (Exception e) {
                            // Other failures end the print thread unchecked. The finally block
                            // still runs.
                            throw new RuntimeException(e);
                        } finally {
                            // Clearing printThread lets a later start or start(true) see that no
                            // job is running.
                            printer.clearAfterPrint();
                            printThread = null;
                        }
                    }
                };
                printThread.start();
            }
        }

        /**
         * 发送已添加的打印内容并重新开始缓存，打印机忙时持续查询状态
         */
        protected final boolean flush(Printer printer) throws RequestException {
            // Sends the current batch synchronously, then starts a fresh buffer with the mode
            // header, so later commands form a new batch.
            flushNoWaitBlockMode(printer);
            printer.prepareForPrint();

            int n;
            // Polls without pausing for as long as the device reports ERROR_BUSY.
            do {
                n = printer.getStatus();
            } while (n == Printer.ERROR_BUSY);
            if (n == Printer.ERROR_NONE) {
                return true;
            }
            final int c = n;
            // The flag is reset before posting. A resume() made by onFlushError could otherwise be
            // overwritten and lost.
            resumed = false;
            post(new Runnable() {
                @Override
                public void run() {
                    onFlushError(c);
                }
            });
            // Waits on the print thread's monitor, so this path relies on a job started with
            // start(true). It returns false after resume(). abort() makes it throw
            // PrintInterruptedExecption instead.
            waitForResume();
            return false;
        }

        final void flushNoWait(Printer printer) throws RequestException {
            // The listener is installed before the request, so the completion event can reach
            // onListened, which removes it again.
            MasterController.getInstance().installListener(this);
            MasterController.getInstance().request(257,
                    printer.mData, this);
        }

        private void flushNoWaitBlockMode(Printer printer) throws RequestException {
            // Request 257 without a listener. This is the form flush uses before polling the
            // status itself.
            MasterController.getInstance().request(257,
                    printer.mData);
        }

        private boolean isPrintThreadStart() {
            // A thread object that has finished but is still referenced counts as not started.
            return null != printThread && printThread.isAlive();
        }

        /**
         * 中止打印任务
         */
        protected void abort() {
            synchronized (Progress.class) {
                if (null != printThread) {
                    // A thread blocked in waitForResume turns the interrupt into
                    // PrintInterruptedExecption. When no thread exists, nothing happens.
                    printThread.interrupt();
                }
            }
        }

        /**
         * 恢复打印任务
         */
        protected void resume() {
            // A resume() issued after onFlushError is posted is remembered, even if the print
            // thread has not yet entered waitForResume().
            if (printThread != null) {
                // notify needs the monitor that waitForResume waits on, which is the thread
                // object.
                synchronized (printThread) {
                    resumed = true;
                    printThread.notify();
                }
            }
        }

        private void waitForResume() {
            synchronized (printThread) {
                try {
                    // The loop re-checks the flag, so a wakeup without resume() keeps waiting. An
                    // interrupt becomes the unchecked abort exception.
                    while (!resumed) {
                        printThread.wait();
                    }
                } catch (InterruptedException e) {
                    throw new PrintInterruptedExecption();
                }
            }
        }

        public final int getEventId() {
            return ID;
        }

        protected final void onListened(Parcel p) {
            // The listener is removed before reporting, so one job gives one onFinish. Code 233 is
            // reported as ERROR_NONE and other codes pass through unchanged.
            MasterController.getInstance().uninstallListener(this);
            int n = p.readInt();
            if (233 == n) {
                n = ERROR_NONE;
            }
            onFinish(n);
        }
    }

    /**
     * Each step gets the shared Printer. Exceptions from a step stop the remaining steps and
     * doPrint.
     */
    public interface Step {
        public void doPrint(Printer printer) throws Exception;
    }

    /**
     * 打印没有错误
     */
    public final static int ERROR_NONE = 0x00;
    /**
     * 打印机切刀位置错误
     */
    public final static int ERROR_CUTPOSITIONERR = 0xE2;
    /**
     * 打印机低温
     */
    public final static int ERROR_LOWTEMP = 0xE3;
    /**
     * 通信错误，超时
     */
    public final static int ERROR_COMMERR = 0xE5;
    /**
     * 还有未处理数据
     */
    public final static int ERROR_WORKON = 0xE6;
    /**
     * 打印缓冲区溢出
     */
    public final static int ERROR_BUFOVERFLOW = 0xF5;
    /**
     * 打印机没有找到黑点
     */
    public final static int ERROR_NOBM = 0xF6;
    /**
     * 打印正忙于处理数据
     */
    public final static int ERROR_BUSY = 0xF7;
    /**
     * 打印机没有抬纸到合适位置
     */
    public final static int ERROR_LIFTHEAD = 0xE0;
    /**
     * 打印机电压过低
     */
    public final static int ERROR_LOWVOL = 0xE1;
    /**
     * 找不到黑标，当声明格式为黑标时
     */
    public final static int ERROR_BMBLACK = 0xF8;
    /**
     * 打印机硬件错误
     */
    public final static int ERROR_HARDERR = 0xF2;
    /**
     * 超过打印机温度
     */
    public final static int ERROR_OVERHEAT = 0xF3;
    /**
     * 打印缺纸
     */
    public final static int ERROR_PAPERENDED = 0xF0;
    /**
     * 将要缺纸
     */
    public final static int ERROR_PAPERENDING = 0xF4;
    /**
     * 打印机发生卡纸
     */
    public final static int ERROR_PAPERJAM = 0xEE;
    /**
     * 打印机马达已损坏
     */
    public final static int ERROR_MOTORERR = 0xFB;
    /**
     * 打印机笔尖没找到
     */
    public final static int ERROR_PENOFOUND = 0xFC;

    // paper
    private final static int FEED_PAPER = 0x08;
    /**
     * These direction values are sent as the int after FEED_MARK.
     */
    private final static int MARK_FORWARD = 0x00;
    private final static int MARK_BACKWARD = 0x01;
    private final static int FEED_MARK = 0x17;

    // print
    private final static int SET_FORMAT = 0x01;
    /**
     * These command codes open each entry in the buffer, and the receiver uses them to read the
     * fields that follow.
     */
    private final static int PRINT_TEXT = 0x02;
    private final static int PRINT_LINE = 0x03;
    private final static int PRINT_LINE_OFF = 0x04;
    private final static int PRINT_MIX = 0x05;
    private final static int PRINT_BARCODE = 0x06;
    private final static int PRINT_IMAGE = 0x07;
    private final static int PRINT_BARCODE_ALIGN = 0x14;
    private final static int SET_PAGE_SPACE = 0x10;
    private final static int SET_MORE_DATA_IN_LINE = 0x11;
    private final static int SET_LINE_ALLOWED_FOR_LACK = 0x12;
    private final static int PRINT_TEXT_ALIGN = 0x13;
    private final static int SET_SCALE_MODE = 0x15;
    private final static int TEXT_LINE_AJUSTMENT = 0x16;

    private final static int SET_GRAY = 0x09;

    /**
     * printMid sends this value after the text.
     */
    private final static int TEXT_ALIGN_MID = 1;

    /**
     * Null outside a job. checkIfInProgress uses null to mean no job is active.
     */
    private Parcel mData = null;
    /**
     * Created when the class loads. Progress writes all jobs into this instance.
     */
    private static Printer mInstance = new Printer();
    /**
     * This mode is used until setMode changes it. It lives on the shared instance, so it carries
     * over between jobs.
     */
    private int mMode = Printer.MODE_REAL;

    /**
     * Subclasses can make separate instances, and appendCache copies their buffers into the
     * singleton.
     */
    protected Printer() {
    }

    protected void checkIfInProgress() throws OnlySupportProgressException {
        if (null == mData) {
            throw new OnlySupportProgressException();
        }
    }

    /**
     * All text and barcode content goes through this GBK conversion before being written as a byte
     * array.
     */
    private byte[] getGBK(String str) {
        return StringUtil.getGBK(str);
    }
}
