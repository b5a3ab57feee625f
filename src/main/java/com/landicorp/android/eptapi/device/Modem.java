/*
 * Wraps the native IModem driver behind a handle that open acquires and close releases. The static
 * initializer loads the eptand_jni library and builds the shared instance returned by getInstance.
 * open keeps a DeviceHandle for "MODEM" only when its error is ERROR_NONE. Every forwarding call
 * checks the handle and returns ERROR_INVALID_HANDLE (-1) when closed, otherwise it passes
 * handle.getValue() to the driver. Most methods are synchronized on the Modem object, so calls on
 * one instance run one at a time.
 */
package com.landicorp.android.eptapi.device;

import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;

public class Modem {
    /**
     * DTMF拨号模式
     */
    public static final int DTMF_MODE = 'T';
    public static final int PLUS_MODE = 'P';
    /**
     * 校验 偶数校验
     */
    public static final int PAR_EVEN = 'E';
    /**
     * 校验 无校验
     */
    public static final int PAR_NO = 'N';
    /**
     * 校验 奇校验
     */
    public static final int PAR_ODD = 'O';
    /**
     * 速率 默认速率
     */
    public static final int BPS_DEFAULT = 0;
    /**
     * 速率 300/bps
     */
    public static final int BPS_300 = 8;
    /**
     * 速率 1200/bps
     */
    public static final int BPS_1200 = 1;
    /**
     * 速率 2400/bps
     */
    public static final int BPS_2400 = 2;
    /**
     * 速率 9600/bps
     */
    public static final int BPS_9600 = 3;
    /**
     * 速率 14400/bps
     */
    public static final int BPS_14400 = 4;
    /**
     * 速率 19200/bps
     */
    public static final int BPS_19200 = 5;
    /**
     * 速率 28800/bps
     */
    public static final int BPS_28800 = 6;
    /**
     * 速率 33600/bps
     */
    public static final int BPS_33600 = 7;
    /**
     * 速率 24000/bps
     */
    public static final int BPS_24000 = 9;
    /**
     * 速率 26400/bps
     */
    public static final int BPS_26400 = 10;
    /**
     * 速率 56000/bps
     */
    public static final int BPS_56000 = 11;
    /**
     * 通讯规格 V22FC
     */
    public static final int PTC_V22FC = 1;
    /**
     * 通讯规格 V22
     */
    public static final int PTC_V22 = 2;
    /**
     * 通讯规格 V22BIS
     */
    public static final int PTC_V22BIS = 3;
    /**
     * 通讯规格 V29FC
     */
    public static final int PTC_V29FC = 4;
    /**
     * 通讯规格 Bell212
     */
    public static final int PTC_Bell212 = 5;
    /**
     * SDLC 站地址 SdlcAD
     */
    public static final int SDLCAD = '0';
    /**
     * SDLC 站类型（SST）
     */
    public static final int SST = 5;
    /**
     * 数据位 7dbs
     */
    public static final int DBS_7DBS = 7;
    /**
     * 数据位 8dbs
     */
    public static final int DBS_8DBS = 8;
    /**
     * 执行结果错误码 无错误
     */
    public static final int ERROR_NONE = 0x00;
    /**
     * 执行结果错误码 AT指令错误
     */
    public static final int ERROR_ATCOMERROR = 69;
    /**
     * 执行结果错误码 设备未打开
     */
    public static final int ERROR_INVALID_HANDLE = -1;
    /**
     * 执行结果错误码 AT指令正确
     */
    public static final int ERROR_ATCOMRIGHT = 48;
    /**
     * 执行结果错误码 不支持
     */
    public static final int ERROR_NOTSUPPORT = 78;
    /**
     * 执行结果错误码 已挂断
     */
    public static final int ERROR_HANGUP = 79;
    /**
     * 执行结果错误码 电话被占用
     */
    public static final int ERROR_PHONEINUSE = 80;
    /**
     * 执行结果错误码 没有补丁
     */
    public static final int ERROR_NOPATCH = 90;
    /**
     * 执行结果错误码 超时
     */
    public static final int ERROR_TIMEOUT = 86;
    /**
     * 执行结果错误码 正在拨号
     */
    public static final int ERROR_INDIAL = 68;
    /**
     * 执行结果错误码 其他错误
     */
    public static final int ERROR_OTHER = 70;
    /**
     * 执行结果错误码 没有收到回应
     */
    public static final int ERROR_RECVNOACK = 71;
    /**
     * 执行结果错误码 参数错误
     */
    public static final int ERROR_ERRPARAM = 139;
    /**
     * 执行结果错误码 执行失败
     */
    public static final int ERROR_FAIL = 1;

    /**
     * STATE_TIMEOUT has the same value, 86, as ERROR_TIMEOUT.
     */
    public static final int STATE_OK = 0;
    public static final int STATE_ERROR = 1;
    public static final int STATE_NOCARRIER = 51;
    public static final int STATE_TIMEOUT = 86;
    public static final int STATE_INPROCESS = 67;
    public static final int STATE_NODIALTONE = 54;
    public static final int STATE_LINEBUSY = 55;

    /**
     * ioctl命令
     */
    public static final int CMD_RESET_MODEM = 1;
    /**
     * Like CMD_RESET_MODEM, these are values for the opt argument of ioctl. reset() sends
     * CMD_RESET_MODEM with a null string.
     */
    public static final int CMD_DEBUG_ON = 2;
    public static final int CMD_DEBUG_OFF = 3;
    public static final int CMD_TEST_LINE = 4;
    public static final int CMD_CONNECT_TIME = 5;
    public static final int CMD_SNRM_TIME = 6;
    public static final int CMD_SET_DCDTIMEOUT = 0x11;

    /**
     * Assigned only after loadLibrary returns. If the library fails to load, class initialization
     * fails and no instance exists.
     */
    private static Modem instance;
    /**
     * Fixed to "MODEM" in the constructor and used only when open creates the handle.
     */
    private String deviceName;
    /**
     * Null means closed. Every operation checks it before touching the driver.
     */
    private IModem.DeviceHandle handle;
    private IModem driver;

    static {
        System.loadLibrary("eptand_jni");
        instance = new Modem();
    }

    /**
     * The constructor is public, so each new Modem has its own driver and handle, separate from
     * the shared instance.
     */
    public Modem() {
        driver = new IModem();
        deviceName = "MODEM";
    }

    public static Modem getInstance() {
        return instance;
    }


    /**
     * 打开Modem
     */
    public synchronized int open() {
        // Calling open again while open returns ERROR_NONE without opening a second handle.
        if (handle != null) {
            return ERROR_NONE;
        }
        handle = IModem.DeviceHandle.open(deviceName);
        int error = handle.getError();
        // On a nonzero error the handle is dropped, so isOpen stays false, and the driver's error
        // code is returned to the caller.
        if (error != ERROR_NONE) {
            handle = null;
        }
        return error;
    }

    public synchronized boolean isOpen() {
        return handle != null;
    }

    /**
     * 关闭Modem
     */
    public synchronized void close() {
        // Closing twice, or before open, does nothing.
        if (handle != null) {
            handle.close();
            handle = null;
        }
    }

    /**
     * 初始化非同步通讯
     */
    public synchronized int initDial(int type, int parity, int bit) {
        // Returns ERROR_INVALID_HANDLE without calling the driver when closed. The other
        // forwarding methods follow the same pattern.
        return handle == null ? ERROR_INVALID_HANDLE : driver.initDial(handle.getValue(), type, parity, bit);
    }

    /**
     * 初始化同步SDLC通讯
     */
    public synchronized int initSdlc(int speed, int sdlcAd, int sst) {
        return handle == null ? ERROR_INVALID_HANDLE : driver.initSdlc(handle.getValue(), speed, sdlcAd, sst);
    }

    /**
     * 非同步通讯拨号
     */
    public synchronized int dial(String telephone) {
        return handle == null ? ERROR_INVALID_HANDLE : driver.dial(handle.getValue(), telephone);
    }

    public synchronized int getLineStatus(BytesBuffer sts) {
        if (handle == null) {
            return ERROR_INVALID_HANDLE;
        }
        // A null buffer is replaced by a local one that is thrown away after the call. The line
        // status then reaches only the return value, not the caller.
        if (sts == null) {
            sts = new BytesBuffer();
        }
        return driver.getLineStatus(handle.getValue(), sts);
    }

    public synchronized int ringDetect() {
        return handle == null ? ERROR_INVALID_HANDLE : driver.ringDetect(handle.getValue());
    }

    /**
     * Modem应答来电
     */
    public synchronized int answer(int timeout, BytesBuffer sts) {
        if (handle == null) {
            return ERROR_INVALID_HANDLE;
        }
        // As in getLineStatus, a null status buffer is swapped for a local one the caller never
        // sees.
        if (sts == null) {
            sts = new BytesBuffer();
        }
        return driver.answer(handle.getValue(), timeout, sts);
    }

    /**
     * Modem断开拨号
     */
    public synchronized int dialOff() {
        return handle == null ? ERROR_INVALID_HANDLE : driver.dialOff(handle.getValue());
    }


    public synchronized int clearInputBuffer() {
        return handle == null ? ERROR_INVALID_HANDLE : driver.clearInputBuffer(handle.getValue());
    }

    public synchronized boolean isInputBufferEmpty() {
        // Unlike the other methods, it gives true rather than an error code when the modem is
        // closed.
        return handle == null || driver.isInputBufferEmpty(handle.getValue());
    }

    /**
     * 发送控制命令
     */
    public synchronized int ioctl(int opt, String str) {
        return handle == null ? ERROR_INVALID_HANDLE : driver.ioctl(handle.getValue(), opt, str);
    }

    /**
     * 数据传输，通讯发送数据
     */
    public synchronized int write(int timeout, final byte[]buffer) {
        return handle == null ? ERROR_INVALID_HANDLE : driver.write(handle.getValue(), timeout, buffer);
    }

    public int write(int timeout, final byte[] buffer, final int offset, final int count) {
        // Not synchronized itself; it copies the slice and then calls the synchronized write,
        // which does the handle check. For example, offset 2 and count 3 send bytes 2, 3 and 4.
        return write(timeout, BytesUtil.subBytes(buffer, offset, count));
    }

    /**
     * 数据传输，通讯接收数据
     */
    public synchronized int read(int timeout, byte[] buffer, int offset, int maxBytes) {
        // The driver fills the caller's buffer starting at offset, up to maxBytes, and its result
        // is returned unchanged.
        return handle == null ? ERROR_INVALID_HANDLE : driver.read(handle.getValue(), timeout, buffer, offset, maxBytes);
    }

    public synchronized int reset() {
        if (handle == null)
            return ERROR_INVALID_HANDLE;
        // Same effect as ioctl(CMD_RESET_MODEM, null).
        return driver.ioctl(handle.getValue(), CMD_RESET_MODEM, null);
    }


}
