/*
 * Exposes card operations as synchronous requests to a remote service reached through the
 * MasterController singleton. Each method writes the GBK-encoded device name and then its own
 * arguments into a Parcel, sends it under a fixed request code, and takes an int status from the
 * reply parcel. Further reply fields are decoded only when that status is 0. Nonzero statuses go
 * back to the caller unchanged and RequestException from the request call propagates. The device
 * name, set once at construction, is the only state. Every parcel obtained is recycled in a
 * finally block, so it goes back even when the request throws. The offset-length overloads of read
 * and write check bounds locally and then delegate to the plain versions.
 */
package com.landicorp.android.eptapi.card;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BooleanBuffer;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.StringUtil;

public class Sim4442Driver implements InsertDriver {
	/**
	 * 默认的5v电压
	 */
	public static final int VOL_DEFAULT = 0x00;
	/**
	 * 5v电压
	 */
	public static final int VOL_5 = 0x00;
	/**
	 * 3v电压
	 */
	public static final int VOL_3 = 0x01;
	/**
	 * 执行成功
	 */
	public static final int ERROR_NONE = 0x00;
	/**
	 * 执行失败
	 */
	public static final int ERROR_FAILED = 0x01;
	/**
	 * 其他错误
	 */
	public static final int ERROR_OTHER = 0x8F;
	/**
	 * 超时错误
	 */
	public static final int ERROR_TIMEOUT = 0x8A;
	/**
	 * 参数错误
	 */
	public static final int ERROR_ERRPARAM = 0x8B;

	/**
	 * 类型错误
	 */
	public static final int ERROR_ERRTYPE = 0xC2;
	/**
	 * 卡未上电
	 */
	public static final int ERROR_NOPOWER = 0xE3;
	/**
	 * 未校验
	 */
	public static final int ERROR_NOVERIFY = 0xE7;
	/**
	 * 设置被禁止
	 */
	public static final int ERROR_CHGDISABLE = 0x44;
	/**
	 * 无卡
	 */
	public static final int ERROR_NOCARD = 0xFB;

	/**
	 * Sent as GBK bytes as the first field of every request, so it selects the device the service
	 * acts on; nothing reassigns it after construction.
	 */
	private String deviceName;

	public Sim4442Driver() {
		// The no-argument constructor targets the device named "USERCARD".
		this("USERCARD");
	}

	public Sim4442Driver(String deviceName) {
		this.deviceName = deviceName;
	}

	@Override
	public boolean exists() throws RequestException {
		Parcel data = null;
		Parcel reply = null;
		try {
			data = Parcel.obtain();
			data.writeByteArray(StringUtil.getGBK(deviceName));

			reply = Parcel.obtain();
			MasterController.getInstance().request(0x303, data, reply);
			// Only a reply value of exactly 1 counts as present; 0 or any other value gives false.
			return reply.readInt() == 1;
		} finally {
			// The null checks matter when an exception is thrown before a parcel is obtained, for
			// example while encoding the device name, because that parcel variable is still null
			// and recycling it is skipped.
			if (data != null) {
				data.recycle();
			}
			if (reply != null) {
				reply.recycle();
			}
		}

	}

	@Override
	public void halt() throws RequestException {
		Parcel data = null;
		try {
			data = Parcel.obtain();
			data.writeByteArray(StringUtil.getGBK(deviceName));

			// No reply parcel is passed, so no status comes back; a failed request only shows up
			// as a thrown RequestException.
			MasterController.getInstance().request(0x304, data);
		} finally {
			if (data != null) {
				data.recycle();
			}
		}
	}

	@Override
	public String getDriverName() {
		return "INSERT_SIM4442";
	}

	@Override
	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * 对卡片进行上电。 卡片上电后，会返回卡的ATR(回复串)。
	 * 
	 * @param vol
	 *            可从VOL_DEFAULT,VOL_3,VOL_5中选取，表上电的电压。
	 * @param atr
	 *            执行成功后，返回的ATR
	 * @return 0表示成功。否则返回错误码。
	 * @throws RequestException
	 */
	public int powerUp(int vol, BytesBuffer atr) throws RequestException {
		Parcel data = null;
		Parcel reply = null;
		try {
			data = Parcel.obtain();
			data.writeByteArray(StringUtil.getGBK(deviceName));
			data.writeInt(vol);

			reply = Parcel.obtain();
			MasterController.getInstance().request(0x311, data, reply);
			// The reply carries the status first and, only when it is 0, the ATR bytes; on failure
			// atr keeps whatever it held before.
			int ret = reply.readInt();
			if (ret == 0) {
				atr.setData(reply.createByteArray());
			}
			return ret;
		} finally {
			if (data != null) {
				data.recycle();
			}
			if (reply != null) {
				reply.recycle();
			}
		}
	}

	/**
	 * 对卡片进行下电。
	 * 
	 * @return 0表示成功。否则返回错误码。
	 * @throws RequestException
	 */
	public int powerDown() throws RequestException {
		Parcel data = null;
		Parcel reply = null;
		try {
			data = Parcel.obtain();
			data.writeByteArray(StringUtil.getGBK(deviceName));

			reply = Parcel.obtain();
			MasterController.getInstance().request(0x312, data, reply);
			// powerDown sends only the device name and reads back a bare status int.
			return reply.readInt();
		} finally {
			if (data != null) {
				data.recycle();
			}
			if (reply != null) {
				reply.recycle();
			}
		}
	}

	/**
	 * 密码校验。
	 * 
	 * @param password
	 *            需要校验的密码。
	 * @param errorCount
	 *            执行成功后，返回的剩余错误次数。
	 * @return 0表示成功。否则返回错误码。
	 * @throws RequestException
	 */
	public int verify(byte[] password, IntegerBuffer errorCount)
			throws RequestException {
		Parcel data = null;
		Parcel reply = null;
		try {
			data = Parcel.obtain();
			data.writeByteArray(StringUtil.getGBK(deviceName));
			// The password bytes are written as-is after the device name; any length check is left
			// to the service.
			data.writeByteArray(password);

			reply = Parcel.obtain();
			MasterController.getInstance().request(0x313, data, reply);
			int ret = reply.readInt();
			// On status 0 a second int in the reply is stored in errorCount; any other status
			// leaves errorCount with its previous value.
			if (ret == 0) {
				errorCount.setData(reply.readInt());
			}

			return ret;
		} finally {
			if (data != null) {
				data.recycle();
			}
			if (reply != null) {
				reply.recycle();
			}
		}
	}

	/**
	 * 更改卡的密码
	 * 
	 * @param password
	 *            新密码
	 * @return 0表示成功。否则返回错误码。
	 * @throws RequestException
	 */
	public int changeKey(byte[] password) throws RequestException {
		Parcel data = null;
		Parcel reply = null;
		try {
			data = Parcel.obtain();
			data.writeByteArray(StringUtil.getGBK(deviceName));
			// The new password goes out as-is after the device name, and only a status int is read
			// back.
			data.writeByteArray(password);

			reply = Parcel.obtain();
			MasterController.getInstance().request(0x314, data, reply);
			return reply.readInt();
		} finally {
			if (data != null) {
				data.recycle();
			}
			if (reply != null) {
				reply.recycle();
			}
		}
	}

	/**
	 * 请求读取卡的剩余可错误次数。
	 * 
	 * @param errorCount
	 *            未被填写。
	 * @return 0表示成功。否则返回错误码。
	 * @throws RequestException
	 */
	public int readErrorCount(IntegerBuffer errorCount) throws RequestException {
		Parcel data = null;
		Parcel reply = null;
		try {
			data = Parcel.obtain();
			data.writeByteArray(StringUtil.getGBK(deviceName));

			reply = Parcel.obtain();
			MasterController.getInstance().request(0x315, data, reply);
			// Only the leading status int of the reply is read; no further field is taken from it.
			return reply.readInt();
		} finally {
			if (data != null) {
				data.recycle();
			}
			if (reply != null) {
				reply.recycle();
			}
		}
	}

	/**
	 * 锁定卡片。
	 * 
	 * @return 0表示成功。否则返回错误码。
	 * @throws RequestException
	 */
	public int lockCard() throws RequestException {
		Parcel data = null;
		Parcel reply = null;
		try {
			data = Parcel.obtain();
			data.writeByteArray(StringUtil.getGBK(deviceName));

			reply = Parcel.obtain();
			MasterController.getInstance().request(0x316, data, reply);
			// lockCard takes no arguments beyond the device name and returns the service status
			// unchanged.
			return reply.readInt();
		} finally {
			if (data != null) {
				data.recycle();
			}
			if (reply != null) {
				reply.recycle();
			}
		}
	}

	/**
	 * 读卡片中的数据
	 * 
	 * @param address
	 *            需要读取数据的地址
	 * @param len
	 *            读取长度
	 * @param data
	 *            执行成功后，返回的数据。
	 * @return 0表示成功。否则返回错误码。
	 * @throws RequestException
	 */
	public int read(int address, int len, BytesBuffer data)
			throws RequestException {
		Parcel d = null;
		Parcel reply = null;
		try {
			d = Parcel.obtain();
			d.writeByteArray(StringUtil.getGBK(deviceName));
			// Address and length follow the device name in that order; on status 0 the byte array
			// in the reply replaces the contents of data, with whatever length the service sent.
			d.writeInt(address);
			d.writeInt(len);

			reply = Parcel.obtain();
			MasterController.getInstance().request(0x317, d, reply);
			int ret = reply.readInt();
			if (ret == 0) {
				data.setData(reply.createByteArray());
			}
			return ret;
		} finally {
			if (d != null) {
				d.recycle();
			}
			if (reply != null) {
				reply.recycle();
			}
		}
	}

	/**
	 * 读卡片中的数据
	 * 
	 * @param address
	 *            需要读取数据的地址
	 * @param param
	 *            缓冲区
	 * @param offset
	 *            缓冲区的起始位置
	 * @param len
	 *            读取长度
	 * @return 0表示成功。否则返回错误码。
	 * @throws RequestException
	 */
	public int read(int address, byte param[], int offset, int len)
			throws RequestException {
		BytesBuffer d = new BytesBuffer();
		int ret;
		// The bounds check runs before any request: a 16-byte param with offset 10 and len 8 gives
		// 18 > 16, so ERROR_ERRPARAM (0x8B) is returned and nothing is read.
		if (param.length < offset + len) {
			ret = Sim4442Driver.ERROR_ERRPARAM;
		} else {
			ret = read(address, len, d);
			// The inner read sets d only on status 0, so a failed read leaves param unchanged; on
			// success len bytes are copied into param starting at offset.
			if (d.getData() != null) {
				System.arraycopy(d.getData(), 0, param, offset, len);
			}
		}
		return ret;
	}

	/**
	 * 写数据到卡片中
	 * 
	 * @param address
	 *            需要写入数据的位置
	 * @param param
	 *            数据
	 * @return 0表示成功。否则返回错误码。
	 * @throws RequestException
	 */
	public int write(int address, byte param[]) throws RequestException {
		Parcel d = null;
		Parcel reply = null;
		try {
			d = Parcel.obtain();
			d.writeByteArray(StringUtil.getGBK(deviceName));
			// Unlike the read request this carries no length field, because the length travels
			// with the byte array; the field order is device name, address, data.
			d.writeInt(address);
			d.writeByteArray(param);

			reply = Parcel.obtain();
			MasterController.getInstance().request(0x318, d, reply);
			return reply.readInt();
		} finally {
			if (d != null) {
				d.recycle();
			}
			if (reply != null) {
				reply.recycle();
			}
		}
	}

	/**
	 * 写数据到卡片中
	 * 
	 * @param address
	 *            需要写入数据的位置
	 * @param param
	 *            缓冲区。
	 * @param offset
	 *            缓冲区的起始位置
	 * @param len
	 *            写入长度
	 * @return 0表示成功。否则返回错误码。
	 * @throws RequestException
	 */
	public int write(int address, byte[] param, int offset, int len)
			throws RequestException {
		// Same bounds rule as the buffer read; when it passes, only the len bytes starting at
		// offset are sent, so the rest of param never reaches the card.
		if (param.length < offset + len) {
			return Sim4442Driver.ERROR_ERRPARAM;
		} else {
			return write(address, BytesUtil.subBytes(param, offset, len));
		}
	}

	/**
	 * 读取某一地址单元锁定状态
	 * 
	 * @param address
	 *            需要读取的地址
	 * @param changable
	 *            执行成功以后，返回的是否可改，false为不可改。
	 * @return 0表示成功。否则返回错误码。
	 * @throws RequestException
	 */
	public int readStatus(int address, BooleanBuffer changable)
			throws RequestException {
		Parcel d = null;
		Parcel reply = null;
		try {
			d = Parcel.obtain();
			d.writeByteArray(StringUtil.getGBK(deviceName));
			d.writeInt(address);

			reply = Parcel.obtain();
			MasterController.getInstance().request(0x319, d, reply);
			int ret = reply.readInt();
			// A nonzero status returns early and leaves changable untouched; on 0 the next int
			// becomes the flag, with any nonzero value meaning true.
			if (ret != 0) {
				return ret;
			}
			changable.setData(reply.readInt() != 0);
			return 0;
		} finally {
			if (d != null) {
				d.recycle();
			}
			if (reply != null) {
				reply.recycle();
			}
		}

	}

	/**
	 * 校验某一地址的数据
	 * 
	 * @param address
	 *            需要校验的数据地址
	 * @param data
	 *            数据
	 * @return 0表示成功。否则返回错误码。
	 * @throws RequestException
	 */
	public int checkData(int address, byte data) throws RequestException {
		Parcel d = null;
		Parcel reply = null;
		try {
			d = Parcel.obtain();
			d.writeByteArray(StringUtil.getGBK(deviceName));
			d.writeInt(address);
			// Masking sends the byte as 0 to 255 instead of sign-extending it: (byte) 0xA5 is -91
			// in Java but goes out as 165.
			d.writeInt(data & 0xFF);

			reply = Parcel.obtain();
			MasterController.getInstance().request(0x31A, d, reply);
			return reply.readInt();
		} finally {
			if (d != null) {
				d.recycle();
			}
			if (reply != null) {
				reply.recycle();
			}
		}
	}

}
