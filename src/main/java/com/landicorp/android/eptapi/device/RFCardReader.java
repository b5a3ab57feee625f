/*
 * Exposes the device's contactless card reader as one shared instance that sends numbered requests
 * through MasterController and gets results either in a reply Parcel or through RemoteListener
 * callbacks. Card search and card activation each allow one outstanding listener at a time,
 * tracked by an ID from ServiceVariable.saveListener; the slot counts as free while getListener
 * for that ID returns null. Starting an operation saves and installs its listener before sending
 * the request. The nested listener classes remove and uninstall it through stopSearchLocal or
 * stopActivate as their first step on a result, so the next operation can begin from inside the
 * callback. The blocking activate builds on the asynchronous one by waiting on a monitor that its
 * private listener notifies.
 */
package com.landicorp.android.eptapi.device;

import android.app.Activity;
import android.os.Parcel;

import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.android.eptapi.device.factory.CardDriverFactory;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.BooleanBuffer;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.eptapi.utils.StringUtil;

/**
 * RF读卡器
 */
public class RFCardReader {
    /**
     * Created eagerly when the class loads; the nested listeners reach the reader through
     * getInstance, so all registrations live on this one object.
     */
    private static RFCardReader mInstance = new RFCardReader();

    /**
     * 获取读卡器实例
     * @return 当前唯一实例
     */
    public static RFCardReader getInstance() {
        return mInstance;
    }

    /** LED0，黄色 */
    public static final int LED_YELLOW = 0;
    /** LED1，蓝色 */
    public static final int LED_BLUE = 1;
    /** LED2，绿色 */
    public static final int LED_GREEN = 2;
    /** LED3，红色 */
    public static final int LED_RED = 3;

    public static final int PARAM_RXCONTROL2 = 2;
    public static final int PARAM_RXTHRESHOLD_A = 3;
    public static final int PARAM_RXTHRESHOLD_B = 4;
    public static final int PARAM_MODCONDUCTANCE = 5;
    public static final int PARAM_RXWAIT_A = 6;
    public static final int PARAM_RXWAIT_B = 7;
    public static final int PARAM_HIGHBAUDRATE_ENABLE = 11;

    /**
     * Base for the private listener of the blocking activate; its constructor calls
     * setRunOnIPCThread, so every instance is set up that way before it is registered.
     */
    private abstract static class InnerOnActiveListener extends OnActiveListener {
        public InnerOnActiveListener() {
            super();
            setRunOnIPCThread();
        }
    }

    /**
     * ServiceVariable ID of the current search listener; starts at 0 and is replaced by each
     * searchCard that gets past its guard.
     */
    private int mOnSearchListenerID = 0;
    /**
     * ServiceVariable ID of the current activation listener, kept the same way as the search ID.
     */
    private int mOnActivateListenerID = 0;
    private MasterController mMCtl = MasterController.getInstance();

    /**
     * 设置射频参数
     * @param paramType 参数类型
     * @param value 参数值
     * @return true表示设置成功；false表示设置失败
     */
    public boolean setParameter(int paramType, int value) {
        // Stays false on a RequestException (printed, not thrown), on an empty reply, or when the
        // first reply int is nonzero; only a status of 0 gives true.
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInt(paramType);
            data.writeInt(value);
            mMCtl.request(527, data, reply);
            if (reply.dataAvail() > 0) {
                if (reply.readInt() == 0) {
                    result = true;
                }
            }
        } catch (RequestException e) {
            e.printStackTrace();
        } finally {
            data.recycle();
            reply.recycle();
        }
        return result;
    }

    /**
     * 启动寻卡（子线程中监听结果），子线程中调用
     * @param activity 上下文，必须为Activity的子类
     * @param listener onSearch监听器
     * @exception RequestException 当结果无法传递时抛出
     */
    public synchronized void searchCard(Activity activity, OnSearchListener listener) throws RequestException {
        // A null listener, or a search already in progress, makes the call a silent no-op rather
        // than an error.
        if ((listener != null) && (ServiceVariable.getListener(mOnSearchListenerID) == null)) {
            // The listener is saved and installed before the request is sent, so a result that
            // arrives at once finds it registered.
            mOnSearchListenerID = ServiceVariable.saveListener(listener);
            mMCtl.installListener(listener);
            try {
                // Ties the request to the given activity, where the overload without an activity
                // passes -1 instead.
                mMCtl.setTaskID(activity);
                mMCtl.request(513, listener);
            } catch (RequestException e) {
                // Frees the search slot so a request that never started does not block later
                // searchCard calls.
                stopSearchLocal();
                throw e;
            }
        }
    }

    /**
     * 启动寻卡（UI线程中监听结果），UI线程中调用
     * @param listener onSearch监听器，必须为异步监听
     * @exception RequestException 当结果无法传递时抛出
     */
    public synchronized void searchCard(OnSearchListener listener) throws RequestException {
        if ((listener != null) && (ServiceVariable.getListener(mOnSearchListenerID) == null)) {
            mOnSearchListenerID = ServiceVariable.saveListener(listener);
            mMCtl.installListener(listener);
            try {
                mMCtl.setTaskID(-1);
                mMCtl.request(513, listener);
            } catch (RequestException e) {
                stopSearchLocal();
                throw e;
            }
        }
    }

    /**
     * 打开LED
     * @param index LED灯索引值，从0~3
     * @return true表示打开成功；false表示打开失败
     */
    public boolean turnOnLed(int index) {
        boolean result = false;
        Parcel p1 = Parcel.obtain();
        Parcel p2 = Parcel.obtain();
        try {
            // The first int selects on (1) or off (0); turnOffLed sends 0 with the same request
            // code, and both use the same success rule as setParameter.
            p1.writeInt(1);
            p1.writeInt(index);
            mMCtl.request(526, p1, p2);
            if (p2.dataAvail() > 0) {
                if (p2.readInt() == 0) {
                    result = true;
                }
            }
        } catch (RequestException e) {
            e.printStackTrace();
        } finally {
            p1.recycle();
            p2.recycle();
        }
        return result;
    }

    /**
     * 打开LED
     * @param index LED灯索引值，从0~3
     * @return true表示打开成功；false表示打开失败
     */
    public boolean trunOnLed(int index) {
        return turnOnLed(index);
    }

    /**
     * 关闭LED
     * @param index LED灯索引值，从0~3
     * @return true表示关闭成功；false表示关闭失败
     */
    public boolean turnOffLed(int index) {
        boolean result = false;
        Parcel p1 = Parcel.obtain();
        Parcel p2 = Parcel.obtain();
        try {
            p1.writeInt(0);
            p1.writeInt(index);
            mMCtl.request(526, p1, p2);
            if (p2.dataAvail() > 0) {
                if (p2.readInt() == 0) {
                    result = true;
                }
            }
        } catch (RequestException e) {
            e.printStackTrace();
        } finally {
            p1.recycle();
            p2.recycle();
        }
        return result;
    }

    /**
     * 关闭LED
     * @param index LED灯索引值，从0~3
     * @return true表示关闭成功；false表示关闭失败
     */

    public boolean trunOffLed(int index) {
        return turnOffLed(index);
    }

    /**
     * 停止寻卡（子线程中监听结果，UI线程中调用）
     * @exception RequestException 当结果无法传递时抛出
     */
    public synchronized void stopSearch() throws RequestException {
        // The stop request goes out only when a search listener was actually removed, so calling
        // this with no search running sends nothing.
        if (stopSearchLocal()) {
            mMCtl.request(514);
        }
    }

    /**
     * 判断RF卡读卡器是否存在
     * @return true表示存在；false表示不存在
     * @exception RequestException 当结果无法传递时抛出
     */
    public boolean exists() throws RequestException {
        boolean result = false;
        Parcel reply = Parcel.obtain();
        try {
            // Unlike the LED and parameter calls, a RequestException here reaches the caller; the
            // reply is still recycled in the finally block.
            mMCtl.request(515, null, reply);
            // Any status other than 1 means the reader is reported absent.
            result = (reply.readInt() == 1);
        } finally {
            reply.recycle();
        }
        return result;
    }

    /**
     * 获取RF卡驱动，本地获取
     * @param driverName RF卡驱动名称
     * @return RF卡驱动
     */
    public RFDriver getDriver(String driverName) {
        // Built locally by the factory with no request; a null result is what both activate
        // methods treat as an unsupported driver.
        return CardDriverFactory.getInstance().createRFCardDriver(
                driverName);
    }

    /**
     * 激活RF卡，阻塞操作
     * @param driverName RF卡驱动名称
     * @param responseData RF卡复位应答
     * @return 如果激活成功为 0, 否则就是错误码，具体参考
     *         {@link com.landicorp.android.eptapi.device.RFCardReader.OnActiveListener}
     * @exception RequestException 当结果无法传递时抛出
     */
    public int activate(final String driverName, final BytesBuffer responseData) throws RequestException {
        // error carries the result code back and is also the monitor the calling thread waits on;
        // isCrash records that onCrash fired.
        final IntegerBuffer error = new IntegerBuffer();
        final BooleanBuffer isCrash = new BooleanBuffer();

        InnerOnActiveListener listener = new InnerOnActiveListener() {

            @Override
            public void onCrash() {
                // Each callback that ends the wait takes the error monitor, so it cannot notify
                // until the caller is inside wait and has released it.
                synchronized (error) {
                    isCrash.setData(true);
                    error.notify();
                }
            }

            @Override
            public void onActivateError(int errCode) {
                error.setData(errCode);
                synchronized (error) {
                    error.notify();
                }
            }

            @Override
            public void onUnsupport(String driverName) {
            }

            @Override
            public void onCardActivate(RFDriver cardDriver) {
                // Copies the activation response into the caller's buffer before waking it.
                responseData.setData(this.getLastResponseData());
                synchronized (error) {
                    error.notify();
                }
            }

        };
        // Holding error from before the request until wait releases it stops a fast result from
        // notifying before anyone waits, which would leave the caller blocked.
        synchronized (error) {
            synchronized (this) {
                // Checked here because the asynchronous activate silently ignores both cases,
                // which would leave this thread waiting with no callback to wake it.
                if ((getDriver(driverName) == null)
                        || (ServiceVariable.getListener(mOnActivateListenerID) != null)) {
                    throw new RequestException();
                }
                activate(driverName, listener);
            }
            try {
                // Woken by onCardActivate, onActivateError or onCrash.
                error.wait();
            } catch (InterruptedException e) {
                // Restores the interrupt flag before reporting the failure as RequestException.
                Thread.currentThread().interrupt();
                throw new RequestException();
            }
        }
        // A crash is reported as RequestException rather than as a return code.
        if (isCrash.getData()) {
            throw new RequestException();
        }
        return error.getData();
    }

    /**
     * 激活RF卡，异步接口
     * @param driverName RF卡驱动名称
     * @param listener 激活监听器
     * @exception RequestException 当结果无法传递时抛出
     */
    public synchronized void activate(String driverName, OnActiveListener listener) throws RequestException {
        if (listener != null) {
            RFDriver driver = this.getDriver(driverName);
            if (driver == null) {
                // No request is made for an unknown driver; onUnsupport is delivered through post
                // instead of being called inside this method.
                listener.notifyUnsupport(driverName);
            } else {
                // If an activation is already pending the call does nothing.
                if (ServiceVariable.getListener(mOnActivateListenerID) == null) {
                    mOnActivateListenerID = ServiceVariable.saveListener(listener);
                    // The driver is attached before the request so onListened can hand it to
                    // onCardActivate.
                    listener.setDriver(driver);
                    mMCtl.installListener(listener);
                    Parcel data = Parcel.obtain();
                    try {
                        // The driver name is sent as GBK-encoded bytes.
                        data.writeByteArray(StringUtil.getGBK(driverName));
                        mMCtl.request(517, data, listener);
                    } catch (RequestException e) {
                        // Unregisters the listener so a failed request does not block later
                        // activations.
                        stopActivate();
                        throw e;
                    } finally {
                        data.recycle();
                    }
                }
            }
        }
    }

    /**
     * Returns true only when a listener was registered under the current search ID; removing it
     * frees the slot, so a second call returns false.
     */
    private synchronized boolean stopSearchLocal() {
        boolean result = true;
        RemoteListener lstn = ServiceVariable.removeListener(mOnSearchListenerID);
        if (lstn == null) {
            result = false;
        } else {
            mMCtl.uninstallListener(lstn);
        }
        return result;
    }

    /**
     * Same cleanup for activation; an ID with no listener is ignored.
     */
    private synchronized void stopActivate() {
        RemoteListener listener = ServiceVariable.removeListener(mOnActivateListenerID);
        if (listener != null) {
            mMCtl.uninstallListener(listener);
        }
    }

    /**
     * searchCard()的监听器
     */
    public abstract static class OnSearchListener extends RemoteListener {
        /** <font lang="en">The ID of the inductive card event</font> */
        public final static int ID = 769;
        /** <font lang="en">Search CPU card</font> */
        public final static int PRO_CARD = 0x02;
        /** <font lang="en">Search Mifare card</font> */
        public final static int S50_CARD = 0x00;
        /** <font lang="en">Search Mifare 1M card</font> */
        public final static int S70_CARD = 0x01;
        /** <font lang="en">Search CPU card, Mifare S50 card</font> */
        public final static int S50_PRO_CARD = 0x03;
        /** <font lang="en">Search CPU card, Mifare S70 card</font> */
        public final static int S70_PRO_CARD = 0x04;
        /** <font lang="en">Search CPU, S50, S70 card</font> */
        public final static int CPU_CARD = 0x05;
        /**
         * Failure reasons passed to onFail; ERROR_MUTILERR has the same value as ERROR_MULTIERR.
         */
        public final static int ERROR_TRANSERR = 0xa2;
        public final static int ERROR_PROTERR = 0xa3;
        public final static int ERROR_MULTIERR = 0xa4;
        public final static int ERROR_MUTILERR = ERROR_MULTIERR;
        public final static int ERROR_CARDTIMEOUT = 0xa7;
        public final static int ERROR_CARDNOACT = 0xb3;

        public OnSearchListener() {
            super();
        }

        /**
         * 对于继承UI线程的异步回调的构造器 Pausable: 是否支持可暂停特性，其含义请参见 {@link PausableHandler}
         * @param pausableHandler 回调所用的handler
         */
        public OnSearchListener(PausableHandler pausableHandler) {
            super(pausableHandler);
        }

        /**
         * 此方法不对外提供。
         */
        @Override
        protected final void onListened(Parcel data) {
            // Frees the search slot before dispatching, so onCardPass or onFail may start a new
            // search.
            RFCardReader.getInstance().stopSearchLocal();
            // Reply layout: a status int, then on status 0 a card-type int such as PRO_CARD.
            int errorCode = data.readInt();
            if (errorCode == 0) {
                onCardPass(data.readInt());
            } else {
                onFail(errorCode);
            }
        }

        /**
         * 寻卡结果回调，表示已寻卡成功
         * @param pro_s50_s70 {@link #PRO_CARD}, {@link #S50_CARD},
         * {@link #S70_CARD}, {@link #S50_PRO_CARD}, {@link #S70_PRO_CARD},
         * {@link #CPU_CARD}
         */
        public abstract void onCardPass(int pro_s50_s70);

        /**
         * 寻卡失败回调
         * @param reason 返回结果
         */
        public abstract void onFail(int reason);

        /**
         * 此方法不对外提供。
         */
        @Override
        public final int getEventId() {
            return ID;
        }

    }

    /**
     * activate()的监听器
     */
    public abstract static class OnActiveListener extends RemoteListener {
        private static final int ID = 0x302;
        public static final int ERROR_TRANSERR = 0xa2;
        public static final int ERROR_PROTERR = 0xa3;
        public static final int ERROR_CARDTIMEOUT = 0xa7;

        /**
         * mDriver is set by activate through setDriver; outData holds the last successful response
         * and is null before any success or after an error.
         */
        private RFDriver mDriver = null;
        private byte[] outData;

        public OnActiveListener() {
            super();
        }

        /**
         * 对于继承UI线程的异步回调的构造器 Pausable: 是否支持可暂停特性，其含义请参见 {@link PausableHandler}
         * @param pausableHandler 回调所用的handler
         */
        public OnActiveListener(PausableHandler pausableHandler) {
            super(pausableHandler);
        }

        /**
         * 获取卡最后一次应答的数据内容
         * @return 复位应答
         */
        public byte[] getLastResponseData() {
            return outData;
        }

        /**
         * 获取卡的序列号
         * @return 序列号
         */
        public byte[] getLastCardSerialNo() {
            // Throws before any activation result and after a failed one, since onListened clears
            // outData on error.
            if (outData == null) {
                throw new IllegalStateException("the card has not activated");
            }
            // Shorter responses give null. Bytes after the first two are read in 6-byte groups,
            // taking 4 bytes from each: a 14-byte response gives groups at offsets 2 and 8, that
            // is bytes 2-5 and 8-11.
            if (outData.length >= 8) {
                int uidclCount = (outData.length - 2) / 6;
                // A leftover that is not a whole group adds one more piece: with 11 bytes,
                // (11-2)/6 is 1 with remainder 3, so bytes 2-5 are followed by a piece from offset
                // 8 read with length argument -1.
                int uidcl2Count = ((outData.length - 2) % 6 == 0 ? 0 : 1);
                byte[][] ySn = new byte[uidclCount + uidcl2Count][];
                for (int i = 0; i < uidclCount; i++) {
                    ySn[i] = BytesUtil.subBytes(outData, i * 6 + 2, 4);
                }
                if (uidcl2Count > 0) {
                    ySn[uidclCount] = BytesUtil.subBytes(outData, uidclCount * 6 + 2, -1);
                }
                // The pieces are passed in order to BytesUtil.merage to form the returned serial
                // number.
                return BytesUtil.merage(ySn);
            } else {
                return null;
            }
        }

        /**
         * 此方法不对外提供。
         */
        @Override
        public final int getEventId() {
            return ID;
        }

        /**
         * 此方法不对外提供。
         */
        @Override
        protected final void onListened(Parcel data) {
            // Frees the activation slot first, so the callbacks below may call activate again.
            RFCardReader.getInstance().stopActivate();
            int errorCode = data.readInt();
            if (errorCode != 0) {
                // Cleared so getLastResponseData returns null and getLastCardSerialNo throws after
                // an error.
                outData = null;
                onActivateError(errorCode);
            } else {
                // On status 0 the rest of the reply is the response byte array.
                outData = data.createByteArray();
                onCardActivate(mDriver);
            }
        }

        /**
         * 卡激活成功
         * @param cardDriver 卡驱动
         */
        public abstract void onCardActivate(RFDriver cardDriver);

        /**
         * 卡激活错误回调
         * @param reason 返回结果
         */
        public abstract void onActivateError(int reason);

        /**
         * 不可用动卡的回调，卡驱动不存在
         * @param driverName 驱动名
         */
        public abstract void onUnsupport(String driverName);

        protected final void notifyUnsupport(final String driverName) {
            post(new Runnable() {

                @Override
                public void run() {
                    onUnsupport(driverName);
                }
            });
        }

        protected final void setDriver(RFDriver driver) {
            mDriver = driver;
        }
    }
}
