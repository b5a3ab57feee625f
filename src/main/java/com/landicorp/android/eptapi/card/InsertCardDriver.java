/*
 * Powers an inserted card on a named port, and checks or halts it, through MasterController
 * requests. powerup is asynchronous: it registers an OnPowerupListener and sends the mode and
 * voltage set earlier through the setters. That listener unregisters itself before handing the raw
 * reply Parcel to onPowerup. powerdown, exists and halt are synchronous, and the caller supplies
 * the powerup and powerdown request codes at construction. At most one powerup is pending at a
 * time, tracked by the saved listener ID.
 */
package com.landicorp.android.eptapi.card;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.PausableHandler;

/**
 * 插卡驱动，对插卡的基本操作
 * 
 * 
 */
public class InsertCardDriver implements InsertDriver {
	/**
	 * 默认值
	 * **/
	public static final int VOL_DEFAULT = 2;
	/**
	 * 电压为3v
	 * **/
	public static final int VOL_3 = 1;
	/**
	 * 电压为5v
	 * **/
	public static final int VOL_5 = 2;
	/**
	 * 电压为18v
	 * **/
	public static final int VOL_18 = 3;

	/**
	 * 默认值
	 * **/
	public static final int MODE_DEFAULT = 1;
	/**
	 * EMV规范
	 * **/
	public static final int MODE_EMV = 1;
	/**
	 * 波特率576
	 * **/
	public static final int MODE_BPS_576 = 2;
	/**
	 * 波特率384
	 * **/
	public static final int MODE_BPS_384 = 3;
	/**
	 * 波特率192
	 * **/
	public static final int MODE_BPS_192 = 4;
	/**
	 * SHB协议
	 * **/
	public static final int MODE_SHB = 5;
	/**
	 * ISO标准
	 * **/
	public static final int MODE_ISO = 6;
	/**
	 * tcr
	 * **/
	public static final int MODE_TCR = 7;
	/**
	 * 监听ID
	 * **/
	private int mPowerupListenerID = 0;
	/**
	 * powerup code
	 * **/
	private int mPowerUpCode = 0;
	
	/**
	 * power down code
	 * **/
	private int mPowerDownCode = 0;
	/**
	 * 电压
	 * **/
	private int mPowerupVoltage = 0;
	/**
	 * 上电模式
	 * **/
	private int mPowerupMode = 0;
	/**
	 * 端口名称
	 * **/
	private String mPortName = null;

	
	
	/**
	 * Starts with VOL_DEFAULT and MODE_DEFAULT, which equal VOL_5 and MODE_EMV; the two request
	 * codes are used exactly as given by powerup and powerdown.
	 */
	public InsertCardDriver(String portName, int powerupcode, int powerdowncode) {
		mPowerUpCode = powerupcode;
		mPowerDownCode=powerdowncode;
		mPowerupVoltage = VOL_DEFAULT;
		mPowerupMode = MODE_DEFAULT;
		mPortName = portName;
	}
	
	/**
	 * 设置电压
	 * @param vol 参数和定义见VOL开头的常量
	 * **/
	public void setPowerupVoltage(int vol)
	{
		// Only stored; the value is sent with the next powerup call and is not checked against the
		// VOL constants.
		mPowerupVoltage=vol;
	}
	/**
	 * 设置上电模式
	 * @param mode 参数和定义见MODE开头的常量
	 * **/
	
	public void setPowerupMode(int mode)
	{
		// Takes effect on the next powerup; a powerup already pending keeps the mode it was sent
		// with.
		mPowerupMode=mode;
	}
	
	/**
	 * 卡上电
	 * 
	 * @param listener
	 *            监听
	 * @throws RequestException
	 */
	public synchronized void powerup(OnPowerupListener listener)
			throws RequestException {
		// Ignored when listener is null or a previous powerup listener is still registered, so
		// repeated calls before the reply are dropped silently.
		if (null != listener
				&& null == ServiceVariable.getListener(mPowerupListenerID)) {
			mPowerupListenerID = ServiceVariable.saveListener(listener);
			Parcel data = Parcel.obtain();
			// The port name is encoded with String.getBytes in the platform default charset, not
			// the GBK helper the other drivers use. The mode is written before the voltage.
			data.writeByteArray(mPortName.getBytes());
            data.writeInt(mPowerupMode);
			data.writeInt(mPowerupVoltage);
			// The driver is set before the listener can fire, since onListened only unregisters
			// and reports when mDriver is non-null.
			listener.setDriver(InsertCardDriver.this);
			MasterController.getInstance().installListener(listener);
			try {
				MasterController.getInstance().request(mPowerUpCode, data,
						listener);
			} catch (RequestException e) {
				// Unregisters on failure so the ID check does not block the next powerup.
				stopListenPowerup();
				throw e;
			} finally {
				data.recycle();
			}

		}
	}

	/**
	 * 下电
	 * 
	 * **/
	public int powerdown() throws RequestException {
		Parcel data = Parcel.obtain();
		data.writeByteArray(mPortName.getBytes());
		Parcel reply = Parcel.obtain();
		try {
			// Sends only the port name under the powerdown code given to the constructor and
			// returns the status int.
			MasterController.getInstance().request(mPowerDownCode, data, reply);
			return reply.readInt();
		} finally {
			data.recycle();
			reply.recycle();
		}
	}
	/* (non-Javadoc)
	 * @see com.landicorp.android.eptapi.card.InsertDriver#exists()
	 */
	@Override
	public boolean exists() throws RequestException {

		Parcel data = Parcel.obtain();

		data.writeByteArray(mPortName.getBytes());

		Parcel reply = Parcel.obtain();
		try {
			MasterController.getInstance().request(
					771, data, reply);
			// Only a reply of 1 means a card is present.
			return 1 == reply.readInt() ? true : false;
		} finally {
			data.recycle();
			reply.recycle();
		}
	}
	/* (non-Javadoc)
	 * @see com.landicorp.android.eptapi.card.InsertDriver#halt()
	 */
	@Override
	public void halt() throws RequestException {
		// Drops any pending powerup listener first, so it is uninstalled before the halt request
		// is sent.
		stopListenPowerup();
		Parcel data = Parcel.obtain();
		data.writeByteArray(mPortName.getBytes());
		try {
			MasterController.getInstance().request(
					772, data);
		} finally {
			data.recycle();
		}
	}
	/* (non-Javadoc)
	 * @see com.landicorp.android.eptapi.card.InsertDriver#getDriverName()
	 */
	@Override
	public String getDriverName() {
		return "INSERT_CARD";
	}
	
	/**
	 * 由下层调用
	 */
	protected synchronized void stopListenPowerup() {
		RemoteListener listener = ServiceVariable
				.removeListener(mPowerupListenerID);
		// Uninstalling is skipped when removeListener gives null for the saved ID.
		if (null != listener) {
			MasterController.getInstance().uninstallListener(listener);
		}
	}

	/**
	 * 卡上电监听
	 * 
	 */
	abstract static class OnPowerupListener extends RemoteListener {
		/**
		 * Set by powerup; while it is null, incoming events are ignored and onPowerup is never
		 * called.
		 */
		InsertCardDriver mDriver = null;

		public OnPowerupListener() {
		}

		public OnPowerupListener(PausableHandler parent) {
			super(parent);
		}

		@Override
		protected final void onListened(Parcel p) {
			/* 停止监听 */
			if (null != mDriver) {
				// Unregisters before delivering, so onPowerup can call powerup again without being
				// blocked by this listener.
				mDriver.stopListenPowerup();
				onPowerup(p);
			}
		}

		protected final void setDriver(InsertCardDriver driver) {
			mDriver = driver;
		}

		/**
		 * 上电结果回调，p中为上电返回的数据
		 * **/
		protected abstract void onPowerup(Parcel p);

	}
	@Override
	public String getDeviceName() 
	{
		
		// The port name doubles as the device name.
		return mPortName;
		
	}


}
