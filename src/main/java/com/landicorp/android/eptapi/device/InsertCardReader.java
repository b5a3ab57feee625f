/*
 * Drives a contact card reader through the master service and reports card insertion through a
 * listener. searchCard saves the listener in ServiceVariable and installs it. It then sends
 * request 0x301 with this reader's device name as GBK bytes. The service later delivers event
 * 0x401, and onListened clears the registration and reports insertion or failure. A listener saved
 * under mOnSearchListenerID marks a search in progress. stopSearchLocal removes it, from
 * stopSearch or from the callback. getInstance returns one shared "USERCARD" reader, and
 * getOtherInstance caches one reader per name.
 */
package com.landicorp.android.eptapi.device;

import android.app.Activity;
import android.os.Parcel;

import com.landicorp.android.eptapi.card.InsertDriver;
import com.landicorp.android.eptapi.device.factory.CardDriverFactory;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 终端外部读卡器操作类，主要有查询，停止查询，驱动。
 */
public class InsertCardReader {

	/**
	 * 后台模组卡
	 */
	public final static String MASTER_CARD_READER = "MASTERCARD";

	/**
	 * Built eagerly through the no-argument constructor. It is not put into mOtherInstance, so
	 * getOtherInstance("USERCARD") builds a separate object.
	 */
	private static InsertCardReader mInstance = new InsertCardReader();

	public static InsertCardReader getInstance() {
		return mInstance;
	}

	/**
	 * Created lazily and guarded by the class lock, because getOtherInstance is static
	 * synchronized. HashMap also accepts a null key, so a null name is cached like any other.
	 */
	private static Map<String, InsertCardReader> mOtherInstance;

	/**
	 * Returns the reader cached for deviceName, building and caching one on the first call for
	 * that name, so two calls with the same name return the same object.
	 */
	public static synchronized InsertCardReader getOtherInstance(String deviceName) {
		if (mOtherInstance == null) {
			mOtherInstance = new HashMap<>();
		}

		InsertCardReader instance = mOtherInstance.get(deviceName);
		if (instance == null) {
			instance = new InsertCardReader(deviceName);
			mOtherInstance.put(deviceName, instance);
		}
		return instance;
	}


	private InsertCardReader(String deviceName) {
		this.deviceName = deviceName;
	}

	private InsertCardReader() {
		this("USERCARD");
	}

	/**
	 * Sent as GBK bytes as the only payload of requests 0x301, 0x302 and 0x303, and handed to the
	 * driver factory in getDriver.
	 */
	private String deviceName;

	/**
	 * Holds the ID that ServiceVariable.saveListener returned for the current search. A non-null
	 * listener under it makes searchCard return early, and stopSearchLocal removes whatever is
	 * stored under it.
	 */
	private int mOnSearchListenerID = 0;

	private MasterController mMCtl = MasterController.getInstance();

	/**
	 * 接触式卡读卡操作结果监听接口，通过 {@link #searchCard(Activity, OnSearchListener)} 或
	 * {@link #searchCard(OnSearchListener)} 使用。
	 */
	public static abstract class OnSearchListener extends RemoteListener {
		/**
		 * 通讯超时错误
		 */
		public static final int ERROR_TIMEOUT = 0x8A;
		/**
		 * 查询失败错误
		 */
		public static final int ERROR_FAILED = 0x8F;

		/**
		 * Set by searchCard when it accepts the listener. It is the reader that onListened stops,
		 * so a listener must pass through searchCard before its event arrives.
		 */
		private InsertCardReader reader;
		/**
		 * Read and written under the listener's own monitor. It stops one listener object from
		 * being bound to two readers at once.
		 */
		private boolean started;

		void setReader(InsertCardReader reader) {
			this.reader = reader;
		}

		public InsertCardReader getReader() {
			return reader;
		}

		void setStarted(boolean started) {
			this.started = started;
		}

		boolean isStarted() {
			return started;
		}

		/**
		 * 异步线程：查询失败，返回错误码。
		 */
		public abstract void onFail(int errcode);

		/**
		 * 异步线程：卡片已经插入。
		 */
		public abstract void onCardInsert();

		private static final int ID = 0x401;

		public OnSearchListener() {
		}

		public OnSearchListener(PausableHandler handler) {
			super(handler);
		}

		@Override
		protected final void onListened(Parcel data) {
			InsertCardReader mr = reader;
			synchronized (this) {
				// Clearing the flag first lets the same listener be passed to another reader from
				// inside the callbacks.
				setStarted(false);
			}
			// The registration is removed before the callbacks run. Without this, a searchCard
			// called from onCardInsert or onFail would return early, because the old listener
			// would still be saved.
			mr.stopSearchLocal();
			// Zero means a card was inserted. Any other value, such as ERROR_TIMEOUT (0x8A), goes
			// to onFail unchanged.
			int errcode = data.readInt();
			if (errcode == 0) {
				onCardInsert();
			} else {
				onFail(errcode);
			}
		}

		@Override
		public int getEventId() {
			return ID;
		}

		@Override
		public void onDetached() {
			// Only clears the started flag. The reader's saved listener ID and its installation
			// are left as they are.
			synchronized (this) {
				setStarted(false);
			}
		}

	}

	/**
	 * 开启接触式卡读卡操作。<br>
	 * 本类的实例中只能保存一个OnSearchListener，查询未结束时再次调用不做任何操作。
	 */
	public synchronized void searchCard(Activity activity, OnSearchListener listener) throws RequestException {
		if (listener == null) {
			return;
		}
		// While a search is pending, a second call returns silently, even with a different
		// listener.
		if (ServiceVariable.getListener(mOnSearchListenerID) != null) {
			return;
		}
		synchronized (listener) {
			// Throws only if the listener is running on a different reader. A listener that is
			// idle, or already bound to this reader, is rebound to this reader and marked started.
			if (listener.isStarted() == true && listener.getReader() != this) {
				// 如果两个设备用一个监听器监听，返回错误，不做任何操作
				throw new IllegalArgumentException("one listener cannot be used to listen two devices!");
			} else {
				/* 如果此监听器在被本类使用，而且没被停止，则继续查询，否则保存监听器，并发送请求命令 */
				listener.setReader(this);
				listener.setStarted(true);
			}
		}
		// Saved before the request so the ID marks the search as running. On RequestException,
		// stopSearchLocal removes it again, so a later search is not blocked.
		mOnSearchListenerID = ServiceVariable.saveListener(listener);
		Parcel data = Parcel.obtain();
		data.writeByteArray(StringUtil.getGBK(deviceName));
		try {
			mMCtl.installListener(listener);
			mMCtl.setTaskID(activity);
			// Uses the overload that takes data and listener, after binding the task to the
			// activity. The no-activity variant differs only in setTaskID(-1) and a null third
			// argument.
			mMCtl.request(0x301, data, listener);
		} catch (RequestException e) {
			stopSearchLocal();
			throw e;
		} finally {
			// Recycling in finally returns the Parcel to the pool both after a successful send and
			// after a thrown RequestException.
			data.recycle();
		}
	}

	/**
	 * 开启接触式卡读卡操作，不绑定Activity。<br>
	 * 本类的实例中只能保存一个OnSearchListener，查询未结束时再次调用不做任何操作。
	 */
	public synchronized void searchCard(OnSearchListener listener) throws RequestException {
		if (listener == null) {
			return;
		}
		if (ServiceVariable.getListener(mOnSearchListenerID) != null) {
			return;
		}
		synchronized (listener) {
			if (listener.isStarted() == true && listener.getReader() != this) {
				// 如果两个设备用一个监听器监听，返回错误，不做任何操作
				throw new IllegalArgumentException("one listener cannot be used to listen two devices!");
			} else {
				/* 如果此监听器在被本类使用，而且没被停止，则继续查询，否则保存监听器，并发送请求命令 */
				listener.setReader(this);
				listener.setStarted(true);
			}
		}
		mOnSearchListenerID = ServiceVariable.saveListener(listener);
		Parcel data = Parcel.obtain();
		data.writeByteArray(StringUtil.getGBK(deviceName));
		try {
			mMCtl.installListener(listener);
			// Same steps as the activity overload, except that no activity is bound (task ID -1)
			// and request gets an explicit null before the listener.
			mMCtl.setTaskID(-1);
			mMCtl.request(0x301, data, null, listener);
		} catch (RequestException e) {
			stopSearchLocal();
			throw e;
		} finally {
			data.recycle();
		}
	}

	/**
	 * 停止接触式读卡操作。
	 */
	public synchronized void stopSearch() throws RequestException {
		// Request 0x302 goes out only if a listener was actually removed. Calling stopSearch with
		// no search running sends nothing.
		if (stopSearchLocal()) {
			Parcel data = Parcel.obtain();
			try {
				data.writeByteArray(StringUtil.getGBK(deviceName));
				mMCtl.request(0x302, data);
			} finally {
				data.recycle();
			}
		}
	}

	/**
	 * 查询接触式卡是否存在。
	 * 
	 * @return true:卡存在,false:卡不存在
	 */
	public boolean isCardExists() throws RequestException {
		// Not synchronized, so it can run while a search is pending. A reply int of 0x01 means a
		// card is present, and any other value gives false.
		Parcel reply = Parcel.obtain();
		Parcel data = Parcel.obtain();
		try {
			data.writeByteArray(StringUtil.getGBK(deviceName));
			mMCtl.request(0x303, data, reply);
			if (reply.readInt() == 0x01) {
				return true;
			} else {
				return false;
			}
		} finally {
			data.recycle();
			reply.recycle();
		}

	}

	/**
	 * Passes this reader's device name and the caller's alias straight to the factory.
	 */
	public InsertDriver getDriver(String alias) {
		return CardDriverFactory.getInstance().createInsertCardDriver(deviceName, alias);
	}

	/**
	 * Returns true only when a listener was stored under the current ID. It uninstalls that
	 * listener, so stopSearch knows whether to notify the service. It is also called from
	 * onListened on the callback thread and from the searchCard failure paths.
	 */
	private synchronized boolean stopSearchLocal() {
		RemoteListener r = ServiceVariable.removeListener(mOnSearchListenerID);
		if (r == null) {
			return false;
		} else {
			mMCtl.uninstallListener(r);
			return true;
		}
	}

}
