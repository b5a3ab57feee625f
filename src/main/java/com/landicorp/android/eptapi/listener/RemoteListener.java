/*
 * Base class for callbacks from the remote service: each subclass reports an event ID, and
 * incoming Parcel data or a remote crash is handed to onListened or onCrash on a chosen thread.
 * post picks that thread: the calling thread itself if setRunOnIPCThread was called, otherwise the
 * PausableHandler if one was given, otherwise the Looper's Handler, falling back to a shared
 * main-thread Handler.
 */
package com.landicorp.android.eptapi.listener;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import com.landicorp.android.eptapi.utils.PausableHandler;

/**
 * 通用事件监听器对象
 */
public abstract class RemoteListener {
    private PausableHandler mPauseHandler;
    private Handler mHandler;
    /**
     * Shared by every listener built for the main Looper, so those listeners need no Handler of
     * their own.
     */
    private static Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean runOnIPCThread;

    /**
     * 创建事件监听器
     */
    public RemoteListener() {
        this(Looper.getMainLooper());
    }

    /**
     * 创建事件监听器
     *
     * @param looper 消息集合对象
     */
    public RemoteListener(Looper looper) {
        mPauseHandler = null;
        mHandler = null;
        // For the main Looper mHandler stays null and getHandler returns the shared mMainHandler.
        if (looper != Looper.getMainLooper()) {
            mHandler = new Handler(looper);
        }
    }

    /**
     * 构造一个监听器对象.
     * 该构造方法提供了在无Looper的线程创建远程监听再通过Handler.post（）方法分发事件
     *
     * @param handler paused handler
     */
    public RemoteListener(PausableHandler handler) {
        mPauseHandler = null;
        mHandler = null;
        mPauseHandler = handler;
    }

    /**
     * 当事件已分离时调用
     */
    public void onDetached() {

    }

    /**
     * 设置事件在IPC线程中运行
     */
    protected final void setRunOnIPCThread() {
        this.runOnIPCThread = true;
    }

    /**
     * 事件监听成功时回调
     *
     * @param parcel 包含了事件的原始数据
     */
    protected abstract void onListened(Parcel parcel);

    /**
     * 获取消息集合对象
     *
     * @return 消息集合对象
     */
    protected final Handler getHandler() {
        return mHandler == null ? mMainHandler : mHandler;
    }

    /**
     * 获取暂停消息集合对象
     *
     * @return 暂停消息集合对象
     */
    protected final PausableHandler getPausableHandler() {
        return mPauseHandler;
    }

    /**
     * 获取当前事件对应的ID
     *
     * @return 当前事件的ID
     */
    public abstract int getEventId();

    /**
     * 数据通知时调用
     *
     * @param parcel 包含了事件的原始数据
     */
    public final void notifyData(final Parcel parcel) {
        this.post(new Runnable() {
            @Override
            public void run() {
                RemoteListener.this.onListened(parcel);
                // Recycled right after onListened returns, so implementations must not keep the
                // Parcel past that call.
                parcel.recycle();
            }
        });
    }

    /**
     * 分发任务
     *
     * @param runnable 将要分发的任务回调对象
     */
    final protected void post(Runnable runnable) {
        // Running inline means onListened and onCrash execute on the thread that called notifyData
        // or notifyRemoteCrash and block it until they return.
        if (runOnIPCThread) {
            runnable.run();
        } else if (this.getPausableHandler() != null) {
            this.getPausableHandler().post(runnable);
        } else {
            this.getHandler().post(runnable);
        }
    }

    /**
     * 用于提示远程服务抛出异常
     */
    public final void notifyRemoteCrash() {
        this.post(new Runnable() {
            public void run() {
                RemoteListener.this.onCrash();
            }
        });
    }

    /**
     * 远程服务抛出异常时回调
     */
    public abstract void onCrash();
}
