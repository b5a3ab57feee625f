/*
 * Runs magnetic-stripe card searches on a single shared reader. A search saves and installs the
 * listener, then sends request 0x01 carrying only the LRC flag. When event 0x101 arrives,
 * onListened reads a return code and three state/string pairs. It rejects failures and invalid
 * states, and blanks any track whose bit is clear in the mask mTrk before calling onCardStriped.
 * The track mask is applied only locally and never sent in the request. A listener saved under
 * mOnSearchListenerID marks a pending search, and stopSearch sends 0x02 only when one was removed.
 */
package com.landicorp.android.eptapi.device;

import android.app.Activity;
import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.PausableHandler;

/**
 * 终端内部的磁卡读取设备操作类
 */
public class MagCardReader {

	private static MagCardReader mInstance = new MagCardReader();

	public static MagCardReader getInstance() {
		return mInstance;
	}

	private MagCardReader() {
		// do nothing
	}

	private int mOnSearchListenerID = 0;

	private MasterController mMCtl = MasterController.getInstance();

	/**
	 * Written as 1 or 0 into each search request, so a change takes effect at the next searchCard.
	 */
	private boolean mIsLrcEnabled = true;
	/**
	 * Bit i stands for track i+1 (TRK1=0x01, TRK2=0x02, TRK3=0x04). The default 0x06 keeps tracks
	 * 2 and 3.
	 */
	private int mTrk = 0x06;
	/**
	 * 1号磁道
	 */
	public static final int TRK1 = 0x01;
	/**
	 * 2号磁道
	 */
	public static final int TRK2 = 0x02;
	/**
	 * 3号磁道
	 */
	public static final int TRK3 = 0x04;

	/**
	 * LRC校验的开启和关闭，默认开启。
	 * 
	 * @param isLRCEnabled
	 */
	public void setLRCCheckEnabled(boolean isLRCEnabled) {
		mIsLrcEnabled = isLRCEnabled;
	}

	/**
	 * 使能磁道，默认开启2、3磁道。
	 * 
	 * @param trk
	 */
	public void enableTrack(int trk) {
		if (checkTrackParamValid(trk)) {
			// Sets the given bits; for example, 0x06 | TRK1 gives 0x07. An argument outside 0x1 to
			// 0x7 is ignored.
			mTrk = (mTrk | trk);
		}
	}

	/**
	 * 禁用磁道，默认开启2、3磁道。
	 * 
	 * @param trk
	 */
	public void disableTrack(int trk) {
		if (checkTrackParamValid(trk)) {
			// Clears the given bits; for example, 0x06 & ~TRK3 gives 0x02. disableTrack(0x06) from
			// the default gives 0, and every track then comes back blank.
			mTrk = (mTrk & ~trk);
		}
	}

	/**
	 * 磁卡读卡操作结果监听接口，通过 {@link #searchCard(Activity, OnSearchListener)} 、
	 * {@link #searchCard(OnSearchListener)} 或 {@link #searchCard(Activity, int, OnSearchListener)} 使用。
	 */
	public static abstract class OnSearchListener extends RemoteListener {

		/**
		 * 无数据
		 */
		public static final int ERROR_NODATA = 2;
		/**
		 * 设备未上电
		 */
		public static final int ERROR_NEEDSTART = 3;
		/**
		 * 执行参数错误
		 */
		public static final int ERROR_INVALID = 0xFF01;

		/**
		 * 磁道状态标志，空，未读磁道数据
		 */
		public static final int TRACK_STATE_NULL = 0;
		/**
		 * 磁道状态标志，正常读取到磁道数据
		 */
		public static final int TRACK_STATE_OK = 1;
		/**
		 * 磁道状态标志，磁头错误
		 */
		public static final int TRACK_STATE_HEADERR = 2;
		/**
		 * 磁道状态标志，数据区错误
		 */
		public static final int TRACK_STATE_PARERR = 3;
		/**
		 * 磁道状态标志，磁尾错误
		 */
		public static final int TRACK_STATE_TAILERR = 4;
		/**
		 * 磁道状态标志，校验错误
		 */
		public static final int TRACK_STATE_LRCERR = 5;
		/**
		 * 磁道状态标志，结束错误
		 */
		public static final int TRACK_STATE_ENDERR = 6;

		/**
		 * 异步线程：磁卡操作失败，返回错误码。
		 */
		public abstract void onFail(int errcode);

		/**
		 * 异步线程：磁卡操作成功，返回磁道信息。
		 */
		public abstract void onCardStriped(boolean[] hastrk, String[] trkstr);

		private static final int ID = 0x101;

		public OnSearchListener() {
		}

		public OnSearchListener(PausableHandler handler) {
			super(handler);
		}

		@Override
		protected final void onListened(Parcel data) {
			// Uses the singleton rather than a stored reference, so the mask and listener ID read
			// here are always the shared reader's.
			MagCardReader mr = MagCardReader.getInstance();
			// The registration is removed before the callbacks, so a new searchCard called from
			// onFail or onCardStriped is not rejected as still pending.
			mr.stopSearchLocal();
			int retData = data.readInt();
			boolean isHasError = retData != 0 ? true : false;
			boolean isNoData = data.dataAvail() == 0;
			boolean[] hastrk = new boolean[3];
			int[] statetrk = new int[3];
			String[] trkstr = new String[3];
			for (int i = 0; i < 3; i++) {
				statetrk[i] = data.readInt();
				trkstr[i] = data.readString();
			}

			// A nonzero code with no bytes left after it is reported as a failure.
			if (isHasError && isNoData) {
				onFail(retData);
				return;
			}

			// A nonzero code other than ERROR_INVALID fails even when track data follows. Both
			// ERROR_INVALID with data and code 0 go on to the state check.
			if (retData != ERROR_INVALID && retData != 0) {
				onFail(retData);
				return;
			}

			// With the default checkValid, any state other than 0 or 1 becomes
			// onFail(ERROR_INVALID). For example, a code of ERROR_INVALID with states {0,1,1}
			// still reaches onCardStriped.
			if (!checkValid(statetrk, trkstr)) {
				onFail(ERROR_INVALID);
				return;
			}
			// Each track first gets hastrk from isTrackExists, and then the mask wins. With mTrk
			// 0x06, at i=0 the test 0x06 & 0x01 is 0, so track 1 is reported as absent with an
			// empty string, whatever was read.
			for (int i = 0; i < 3; i++) {
				hastrk[i] = isTrackExists(i, statetrk[i], trkstr[i]);
				int tmp = 1 << i;
				// 未使能的磁道不返回数据
				if ((mr.mTrk & tmp) == 0) {
					statetrk[i] = 0;
					hastrk[i] = false;
					trkstr[i] = "";
				}
			}
			onCardStriped(hastrk, trkstr);
		}

		@Override
		public final int getEventId() {
			return ID;
		}

		/**
		 * 检查各磁道状态，只有全部为空或正常时才有效，可重写。
		 */
		public boolean checkValid(int[] trackstate, String[] trackstr) {
			// Only the states are tested by default. An override may also inspect the track
			// strings.
			for (int i : trackstate) {
				if (i != 0 && i != 1) {
					return false;
				}
			}
			return true;
		}

		/**
		 * 根据磁道标号、磁道状态和磁道信息判断磁道是否存在，默认状态非0即存在，可重写。
		 */
		public boolean isTrackExists(int trackno, int trackstate, String trackstr) {
			// By default only the state matters, and trackno and trackstr are ignored.
			return (trackstate == 0x00) ? false : true;
		}

	}

	/**
	 * 开启磁卡读卡操作。<br>
	 * 本类实例中只能保存一个OnSearchListener，查询未结束时再次调用不做任何操作。
	 */
	public synchronized void searchCard(Activity activity, OnSearchListener listener) throws RequestException {

		if (listener == null) {
			return;
		}

		if (ServiceVariable.getListener(mOnSearchListenerID) != null) {
			return;
		}
		// Saved before the request so the ID marks the search as pending. If the request throws,
		// stopSearchLocal removes it.
		mOnSearchListenerID = ServiceVariable.saveListener(listener);

		Parcel data = Parcel.obtain();
		// Only the LRC flag is sent. Track selection happens afterwards in onListened.
		data.writeInt(mIsLrcEnabled ? 0x01 : 0x00);
		try {
			mMCtl.installListener(listener);
			mMCtl.setTaskID(activity);
			mMCtl.request(0x01, data, listener);
		} catch (RequestException e) {
			stopSearchLocal();
			throw e;
		} finally {
			data.recycle();
		}
	}

	/**
	 * 开启磁卡读卡操作，不绑定Activity。<br>
	 * 本类实例中只能保存一个OnSearchListener，查询未结束时再次调用不做任何操作。
	 */
	public synchronized void searchCard(OnSearchListener listener) throws RequestException {

		if (listener == null) {
			return;
		}

		if (ServiceVariable.getListener(mOnSearchListenerID) != null) {
			return;
		}
		mOnSearchListenerID = ServiceVariable.saveListener(listener);

		Parcel data = Parcel.obtain();
		data.writeInt(mIsLrcEnabled ? 0x01 : 0x00);
		try {
			mMCtl.installListener(listener);
			// Unlike the activity overloads, no activity is bound here (task ID -1).
			mMCtl.setTaskID(-1);
			mMCtl.request(0x01, data, listener);
		} catch (RequestException e) {
			stopSearchLocal();
			throw e;
		} finally {
			data.recycle();
		}
	}

	/**
	 * 开启磁卡读卡操作，并指定要读取的磁道。
	 * <p>
	 * 0x01:第一磁道；<br>
	 * 0x02:第二磁道；<br>
	 * 0x04:第三磁道；<br>
	 * 磁道参数不合法时不做任何操作。
	 */
	public synchronized void searchCard(Activity activity, int trk, OnSearchListener listener) throws RequestException {

		if (listener == null) {
			return;
		}

		if (ServiceVariable.getListener(mOnSearchListenerID) != null) {
			return;
		}

		// Checked after the busy test, so an invalid mask while a search is pending still returns
		// silently.
		if (!checkTrackParamValid(trk)) {
			return;
		}
		mOnSearchListenerID = ServiceVariable.saveListener(listener);
		// Replaces the whole mask rather than OR-ing it in. The new value stays for later searches
		// and for enableTrack and disableTrack.
		mTrk = trk;

		Parcel data = Parcel.obtain();
		data.writeInt(mIsLrcEnabled ? 0x01 : 0x00);
		try {
			mMCtl.installListener(listener);
			mMCtl.setTaskID(activity);
			mMCtl.request(0x01, data, listener);
		} catch (RequestException e) {
			stopSearchLocal();
			throw e;
		} finally {
			data.recycle();
		}
	}

	/**
	 * 停止磁卡读卡操作。
	 */
	public synchronized void stopSearch() throws RequestException {
		// Request 0x02 carries no payload and is sent only when a pending listener was actually
		// removed.
		if (stopSearchLocal()) {
			mMCtl.request(0x02);
		}
	}

	/**
	 * Returns whether a listener was saved under the current ID, uninstalling it if so. onListened
	 * and the searchCard failure paths call it as well as stopSearch.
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

	/**
	 * 检磁道参数的合法性
	 * 
	 * @param trk
	 *            输入参数
	 * @return true表示合法,false 表示不合法
	 */
	private boolean checkTrackParamValid(int trk) {
		// Only masks 0x1 to 0x7 pass; 0 is rejected, and callers then
		// leave the mask unchanged.
		switch (trk) {
		case 0x1:
		case 0x2:
		case 0x3:
		case 0x4:
		case 0x5:
		case 0x6:
		case 0x7:
			return true;
		default:
			return false;
		}
	}
}
