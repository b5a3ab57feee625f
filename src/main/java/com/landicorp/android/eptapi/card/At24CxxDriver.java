/*
 * Drives an AT24Cxx memory card by sending numbered requests to MasterController. Each request
 * opens with the device name as GBK bytes and reads an int status back. The card type chosen at
 * construction travels only with powerUp, so read and write carry just an address and data.
 * Successful reads copy the reply array into the caller's buffer, and the offset overloads check
 * bounds before delegating to the plain read and write.
 */
package com.landicorp.android.eptapi.card;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.StringUtil;

/**
 * AT24CXX卡驱动
 */
public class At24CxxDriver implements InsertDriver
{
	/**
	 * Card type codes for the constructor; the value is forwarded unchanged in powerUp and not
	 * checked here.
	 */
	public static final int CARDTYPE_CARDTYPE_AT24C01 = 0;
	public static final int CARDTYPE_CARDTYPE_AT24C02 = 1;
	public static final int CARDTYPE_CARDTYPE_AT24C04 = 2;
	public static final int CARDTYPE_CARDTYPE_AT24C08 = 3;
	public static final int CARDTYPE_CARDTYPE_AT24C16 = 4;
	public static final int CARDTYPE_CARDTYPE_AT24C32 = 5;
	public static final int CARDTYPE_CARDTYPE_AT24C64 = 6;
	
	public static final int VOL_5 = 0;
	/**
	 * These codes differ from the AT1608 driver's: ERROR_OTHER is 1 here and ERROR_FAILED is 143.
	 * ERROR_ERRPARAM, however, has the same value 139 (0x8B) in both drivers.
	 */
	public static final int ERROR_NONE = 0x00;
	public static final int ERROR_OTHER = 0x01;
	public static final int ERROR_FAILED = 143;
	public static final int ERROR_NOPOWER = 227;
	public static final int ERROR_NOCARD = 251;
	public static final int ERROR_ERRPARAM = 139;

	private String deviceName;
	/**
	 * The initializer is always overwritten, since both constructors end up assigning cardType.
	 */
	private int cardType = CARDTYPE_CARDTYPE_AT24C01;
	
	/**
	 * 默认构造方法
	 */
	public At24CxxDriver(int cardType)
	{
		// Uses the device name USERCARD with the given card type.
		this(cardType,"USERCARD");
	}
	
	/**
	 * 构造方法
	 * @param 	cardType 卡类型
	 * @param 	deviceName 设备名
	 */
	public At24CxxDriver(int cardType, String deviceName)
	{
		this.deviceName = deviceName;
		this.cardType = cardType;
	}
	
	/* (non-Javadoc)
	 * @see com.landicorp.android.eptapi.card.InsertDriver#exists()
	 */
	@Override
	public boolean exists() throws RequestException {
		Parcel data = null;
		Parcel reply = null;
		try {
			data = Parcel.obtain();
			data.writeByteArray(StringUtil.getGBK(deviceName));
			reply = Parcel.obtain();
			MasterController.getInstance().request(
					771, data, reply);
			// Uses the same request codes 771 and 772 as the AT1608 driver for presence and halt;
			// only a reply of 1 counts as present.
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
		Parcel data = null;
		try {
			data = Parcel.obtain();
			data.writeByteArray(StringUtil.getGBK(deviceName));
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
		return "INSERT_AT24CXX";
	}

	/* (non-Javadoc)
	 * @see com.landicorp.android.eptapi.card.InsertDriver#getDeviceName()
	 */
	@Override
	public String getDeviceName() {
		return deviceName;
	}
	
	/**
	 * 卡片上电
	 * 
	 * @param vol
	 *            上电的电压
	 * @return 操作的错误码
	 * @throw RequestException
	 */
	public int powerUp(int vol) throws RequestException {
		Parcel data = null;
		Parcel reply = null;
		try {
			data = Parcel.obtain();
			data.writeByteArray(StringUtil.getGBK(deviceName));
			data.writeInt(vol);
			// The card type is written after the voltage, and this is the only request in the
			// driver that carries it.
			data.writeInt(cardType);
			reply = Parcel.obtain();
			MasterController.getInstance().request(
					833, data, reply);
			return reply.readInt();
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	/**
	 * 以5V电压给卡片上电
	 * 
	 * @return 操作的错误码
	 * @throw RequestException
	 */
	public int powerUp() throws RequestException {
		// VOL_5 is the only voltage constant this driver defines.
		return powerUp(At24CxxDriver.VOL_5);
	}
	
	/**
	 * 卡片下电
	 * 
	 * @return 操作的错误码
	 */
	public int powerDown() throws RequestException {
		Parcel data = null;
		Parcel reply = null;
		try {
			data = Parcel.obtain();
			data.writeByteArray(StringUtil.getGBK(deviceName));
			reply = Parcel.obtain();
			MasterController.getInstance().request(
					834, data, reply);
			return reply.readInt();
		} finally {
			data.recycle();
			reply.recycle();
		}
	}
	
	/**
	 * 读取卡片指定范围内的数据,读取到的数据保存在data中
	 * @param 	address 读取区域开始地址
	 * @param 	len 要读取的长度
	 * @param 	data 用于保存读取得到的数据
	 * @return 	操作的错误码
	 * @throw RequestException
	 */
	public int read(int address, int len, BytesBuffer data)
			throws RequestException {
		Parcel d = null;
		Parcel reply = null;
		try {
			d = Parcel.obtain();
			d.writeByteArray(StringUtil.getGBK(deviceName));
			d.writeInt(address);
			d.writeInt(len);
			reply = Parcel.obtain();
			MasterController.getInstance().request(
					836, d, reply);
			// The status comes first, and the data array is read only on ERROR_NONE, so data keeps
			// its old contents when an error is returned.
			int ret = reply.readInt();
			if (ERROR_NONE == ret) {
				data.setData(reply.createByteArray());
			}
			return ret;
		} finally {
			d.recycle();
			reply.recycle();
		}
	}

	/**
	 * 读取卡片指定范围内的数据,读取到的数据保存在data中
	 * @param 	address 读取区域开始地址
	 * @param 	data 用于保存读取得到的数据
	 * @param 	offset 存放开始地址
	 * @param 	len 读出的数据长度
	 * @return 	操作的错误码
	 * @throw RequestException
	 */
	public int read(int address, byte[] data, int offset, int len)
			throws RequestException {
		BytesBuffer d = new BytesBuffer();
		// offset + len must fit in data. For example, length 16 with offset 10 and len 8 gives 18,
		// so ERROR_ERRPARAM is returned and no request is made.
		if (data.length < offset + len) {
			return ERROR_ERRPARAM;
		}
		int ret = read(address, len, d);

		// The copy checks that the buffer holds an array rather than checking ret. It moves
		// exactly len bytes into data starting at offset.
		if (null != d.getData()) {
			System.arraycopy(d.getData(), 0, data, offset, len);
		}
		return ret;
	}

	/**
	 * 向卡片指定地址写入数据
	 * @param 	address 要写的unsigned int开始地址
	 * @param 	data 要写入的数据
	 * @return 	操作的错误码
	 * @throw RequestException
	 */
	public int write(int address, byte[] data) throws RequestException {
		Parcel d = null;
		Parcel reply = null;
		try {
			d = Parcel.obtain();
			d.writeByteArray(StringUtil.getGBK(deviceName));
			d.writeInt(address);
			d.writeByteArray(data);
			reply = Parcel.obtain();
			MasterController.getInstance().request(
					837, d, reply);
			// Only the status is read back; the written bytes are not echoed.
			return reply.readInt();
		} finally {
			d.recycle();
			reply.recycle();
		}
	}

	/**
	 * 向卡片指定地址写入data中从offset开始的len个字节
	 * @param 	address 要写的unsigned int开始地址
	 * @param 	data 要写入的数据
	 * @param 	offset 数据开始位置
	 * @param 	len 要写入的长度
	 * @return 	操作的错误码
	 * @throw RequestException
	 */
	public int write(int address, byte[] data, int offset, int len)
			throws RequestException {
		// Same bounds rule as the offset read; the bytes chosen by BytesUtil.subBytes are then
		// passed to write(int, byte[]).
		if (data.length < offset + len) {
			return ERROR_ERRPARAM;
		}
		return write(address, BytesUtil.subBytes(data, offset, len));
	}
}
