package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.utils.PausableHandler;

/**
 * 扫描器描述类<br>
 * 用于扫描条码
 */
public class Scanner {


    public static final int ERROR_NONE = 0;
    public static final int ERROR_FAIL = 1;
    public static final int ERROR_IS_ALEADY_OPEN = 0x89;
    public static final int ERROR_DEVICE_NOT_EXIST = 0x8d;

    public static abstract class OnScanListener extends RemoteListener {

        @Override
        public final int getEventId() {
            // Never raised by the service. Events come only from Scanner.notifyState().
            return 0;
        }

        @Override
        protected final void onListened(Parcel data) {
            // Parcel layout written by notifyState(): an int state, then the barcode string.
            int stateCode = data.readInt();
            String barcode = data.readString();
            // Scanner.ERROR_NONE (0) means success. The scan thread reports a read failure as 1,
            // which equals ERROR_COMMERR.
            if (stateCode == ERROR_NONE) {
                onScanSuccess(barcode);
            } else {
                onScanFail(stateCode);
            }
        }

        /**
         * Inside this class, ERROR_FAIL is 3 and hides the outer Scanner.ERROR_FAIL (1).
         */
        public static final int ERROR_COMMERR = 1;
        public static final int ERROR_TIMEOUT = 2;
        public static final int ERROR_FAIL = 3;
        /**
         * <font lang="en">When scanned barcode</font><br>
         * after installing the listener on {@link Scanner#scan()} to function<br>
         * <font lang="en">When scanned barcode data,and the unified data({@link String})format,<br>
         * Method would be called back,The callback method is invoked in the work thread,<br>
         * if there is a requirement for the UI, you should open a new thread and do it</font><br>
         * 扫描成功后的回调方法
         * @param barcode 扫描得到的条码字符串
         */
        public abstract void onScanSuccess(String barcode);

        /**
         * 扫描失败的回调方法
         * @param errCode 错误码:扫描头通信失败--1，扫描头等待超时--2，读取过程中其它错误--3
         */
        public abstract void onScanFail(int errCode);

        /** 无参构造器 */
        public OnScanListener() {
            super();
        }

        /**
         * 对于继承UI线程的异步回调的构造器
         * <p>
         *  Pausable: 是否支持可暂停特性，其含义请参见 {@link PausableHandler}
         * </p>
         * @param handler 添加的消息句柄,用于异步返回
         */
        public OnScanListener(PausableHandler handler) {
            super(handler);
        }
    }

    private boolean isScanning = false;
    private boolean isOpen = false;
    private SerialPort serialPort;
    private OnScanListener onScanListener;


    /**
     * Scanner构造方法
     * @param scannerName 需要使用扫描器的设备名称
     */
    public Scanner(String scannerName) {
        serialPort = new SerialPort(scannerName);
    }
    /**
     * <font lang="en">Install the OnScanListener on the device</font><br>
     * 在设备中安装扫描结果监听器
     * @param listener 扫描结果回调监听
     */
    public void setOnScanListener(final OnScanListener listener) {
        // A null listener is replaced by a no-op one. Until this is called, onScanListener is null
        // and notifyState() drops results.
        if (listener == null) {
            onScanListener = new OnScanListener() {

                @Override
                public void onCrash() {
                }

                @Override
                public void onScanSuccess(String barcode) {
                }

                @Override
                public void onScanFail(int errCode) {
                }
            };
        } else {
            onScanListener = listener;
        }
    }

    /**
     * <font lang="en">Open the device interface</font><br>
     * 开启设备
     * @return <font lang="en">the operation is successful is 0,<br>
     * <font lang="en">otherwise for the error code</font><br>
     * 操作是成功是0，否则为错误码
     */
    public int open() {
    	int ret;
        // Repeated calls succeed without reopening.
        if (isOpen) {
            return 0;
        }
        ret = serialPort.open();
        if (ret != 0) {
            return ret;
        }
        // The scanner line runs at 9600 baud, no parity, 8 data bits.
        ret = serialPort.init(SerialPort.BPS_9600, SerialPort.PAR_NOPAR, SerialPort.DBS_8);
        if (ret != 0) {
            serialPort.close();
            return ret;
        }
        // Set only after both open and init return 0.
        isOpen = true;
        return 0;
    }

    /**
     * <font lang="en">Close the device interface</font><br>
     * 关闭设备
     */
    public void close() {
        synchronized (this) {
            if (isOpen) {
                isOpen = false;
                // Clearing this ends the scan thread's loop after its current read, which can take
                // up to the 1000 ms timeout.
                isScanning = false;
                serialPort.close();
            }
        }
    }

    /**
     * <font lang="en">Start scanning</font><br>
     * 开始扫描
     * @attention <font lang="en">before the interface displays, it is set up the listener({@link OnScanListener})</font><br>
     * 在调用本接口之前，你必须设置监听器({@link OnScanListener})
     */
    public void scan() {
        synchronized (this) {
            if (isScanning) {
                return;
            }
            isScanning = true;
        }
        // One reader thread per scan session; it ends on close() or a read error.
        new Thread(new Runnable() {
            @Override
            public void run() {
                serialPort.clearInputBuffer();
                final byte[] buffer = new byte[1];
                StringBuilder barcode = new StringBuilder();
                // A single 0x0D (carriage return) terminates each barcode.
                String nullStr = new String(new byte[] { 0x0D });
                while (isScanning) {
                    int iRet = serialPort.read(buffer, 1000);
                    switch (iRet) {
                    case -1:
                        // Reports failure once, unless close() has already ended the session.
                        if (isScanning) {
                            notifyState(1, barcode.toString());
                            synchronized (Scanner.this) {
                            	isScanning = false;
                            }
                        }
                        return;
                    case 0:
                        // Timeout with no byte: a partial code is discarded, so the bytes of one
                        // barcode must arrive less than 1000 ms apart.
                        barcode.setLength(0);
                        break;
                    default:
                        // Each byte is decoded on its own with the platform default charset.
                        barcode.append(new String(buffer));
                        String code = barcode.toString();
                        if (code.endsWith(nullStr)) {
                            // Example: "123\r" is delivered as "123".
                            notifyState(0, code.substring(0,code.length() - nullStr.length()));
                            barcode.setLength(0);
                        }
                    }
                }
            }
        }).start();
    }

    private void notifyState(int stateCode, String barcode) {
        if (onScanListener != null) {
            Parcel p = Parcel.obtain();
            p.writeInt(stateCode);
            if (barcode != null)
                p.writeString(barcode);
            // Rewinds the parcel so the listener reads from the start.
            p.setDataPosition(0);
            onScanListener.notifyData(p);
        }
    }
}
