/*
 * Opens a cash drawer asynchronously. openBox sends request 1025 with no data through
 * MasterController, together with whatever OnBoxOpenListener is set at that moment. The result
 * arrives later in that listener's onListened, which reads a status int and calls either
 * onBoxOpened or onBoxOpenFail. The listener must be set with setOnBoxOpenListener before openBox
 * for it to be passed along.
 */
package com.landicorp.android.eptapi.device;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.PausableHandler;

/**
 * 钱箱相关的接口。
 */
public class CashBox {
	
	/**
	 * 表示操作成功。
	 */
    public static final int ERROR_NONE = 0;
    /**
     * 表示操作失败。
     */
    public static final int ERROR_FAIL = 1;  
    /**
     * 表示设备不存在。
     */
    public static final int ERROR_DEVICE_NOT_EXIST = 141;
    /**
     * 表示设备已被打开。
     */
    public static final int ERROR_IS_ALEADY_OPEN = 137;

    private String port;
    
    /**
     * This may still be null when openBox runs, and it is handed to the request as it is.
     */
    private OnBoxOpenListener listener;

    /**
     * 构造函数。
     * 
     * @param port 串口名称。
     */
    public CashBox(String port) {
        this.port = port;
    }

    /**
     * 设置钱箱打开监听事件。
     * 
     * @param listener 监听事件。
     */
    public void setOnBoxOpenListener(OnBoxOpenListener listener) {
    	this.listener = listener;
    }

    /**
     * 打开钱箱。
     * @throws RequestException 表示抛出异常请求。
     */
    public void openBox() throws RequestException {
        // The reply parcel is never read here. It is recycled in finally whether or not the
        // request throws.
        Parcel reply = Parcel.obtain();
        try {
            MasterController.getInstance().request(1025, null, reply, listener);
        }
        finally {
            reply.recycle();
        }
    }

    /**
     * 钱箱打开监听事件。
     */
    public static abstract class OnBoxOpenListener extends RemoteListener {
    	/**
    	 * 表示通信错误。
    	 */
        public static final int ERROR_COMMERR = 1;
        /**
         * 表示超时。
         */
        public static final int ERROR_TIMEOUT = 2;
        /**
         * 表示打开钱箱失败。
         */
        public static final int ERROR_FAIL = 3;

        /**
         * 构造函数。
         */
        public OnBoxOpenListener() {
        }

        /**
         * 构造函数。
         * 
         * @param handler 事件处理。
         */
        public OnBoxOpenListener(PausableHandler handler) {
            super(handler);
        }

        /**
         * 获取监听事件ID。
         * 
         * @return 事件ID
         */
        public final int getEventId() {
            return 0;
        }

        /**
         * 监听。
         * 
         * @param resultData 参数。
         */
        protected final void onListened(Parcel resultData) {
            // The status int is compared with CashBox.ERROR_NONE, which is 0. Any other value,
            // such as ERROR_TIMEOUT 2, is passed unchanged to onBoxOpenFail.
            int ret = resultData.readInt();
            if (ret == ERROR_NONE) {
                this.onBoxOpened();
            }
            else {
                this.onBoxOpenFail(ret);
            }
        }

        /**
         * 当钱箱被成功打开时调用。
         */
        public abstract void onBoxOpened();

        /**
         * 当钱箱未打开时调用。
         * 
         * @param error 错误码。
         */
        public abstract void onBoxOpenFail(int error);
    }
}
