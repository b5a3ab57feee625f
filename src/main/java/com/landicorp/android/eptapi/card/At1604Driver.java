/*
 * Drives an inserted memory card through a remote service. Every operation packs the device name
 * as GBK bytes, plus its arguments, into a pooled Android Parcel and sends it through
 * MasterController with its own request code. The parcels are recycled in finally, even when
 * request throws RequestException. Replies start with an int return code; 0 means success, and
 * only then are extra values such as ATR bytes, read data or an error count taken into the
 * caller's buffer. The array-based read and write overloads check bounds locally and then delegate
 * to the parcel-based forms.
 */
package com.landicorp.android.eptapi.card;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.StringUtil;

/**
 * At1604卡驱动
 * 
 */
public class At1604Driver implements InsertDriver {
	/** SC主控密码 */
	public static final int KEYTYPE_1604_SC = 0x00;
	/** EZ区1应用密码认证 */
	public static final int KEYTYPE_1604_EZ1 = 0x03;
	/** EZ区2密码认证 */
	public static final int KEYTYPE_1604_EZ2 = 0x05;
	/** 卡类型 */
	public static final int CARDTYPE_102_CARD = 0x04;
	/** 3V */
	public static final int VOL_3 = 0x01;
	/** 5V */
	public static final int VOL_5 = 0x00;

	// 错误代码
	/** 执行失败 */
	public static final int ERROR_FAILED = 0x01;
	/** 参数非法 */
	public static final int ERROR_ERRPARAM = 0x8B;
	/** 密码认证错，读写之前未认证 */
	public static final int ERROR_NOVERIFY = 0xE7;
	/** 复位出错 */
	public static final int ERROR_NOPOWER = 0xE3;
	/** 非法的读卡器或卡座 */
	public static final int ERROR_ERRTYPE = 0xC2;
	/** 卡没有插好 */
	public static final int ERROR_NOCARD = 0xFB;
	/**
	 * 其他错误
	 */
	public static final int ERROR_OTHER = 0x8F;
	/**
	 * Matches the success test in each method, which treats any nonzero reply code as failure and
	 * returns it unchanged.
	 */
	public static final int ERROR_NONE = 0x00;

	/**
	 * Sent first in every request; the one-argument constructor sets it to "USERCARD".
	 */
	private String deviceName;
	/**
	 * Sent only by verify, changeKey and readErrorCount; the other requests carry no card type.
	 */
	private int cardType;

	public At1604Driver(int cardType) {
		this(cardType, "USERCARD");
	}

	public At1604Driver(int cardType, String deviceName) {
		this.deviceName = deviceName;
		this.cardType = cardType;
	}

	@Override
	public boolean exists() throws RequestException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeByteArray(StringUtil.getGBK(deviceName));
			MasterController.getInstance().request(771, data,
					reply);
			// Only a reply of exactly 1 counts as present; any other value yields false.
			return reply.readInt() == 1;
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	@Override
	public void halt() throws RequestException {
		Parcel data = Parcel.obtain();
		try {
			data.writeByteArray(StringUtil.getGBK(deviceName));
			// Uses the request form without a reply parcel, so halt reads nothing back and returns
			// no code.
			MasterController.getInstance().request(772, data);
		} finally {
			data.recycle();
		}
	}

	@Override
	public String getDriverName() {
		// Fixed string, independent of the device name passed to the constructor.
		return "INSERT_AT1604";
	}

	@Override
	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * 上电
	 * 
	 * @param vol
	 *            {@link #VOL_3}, {@link #VOL_5}
	 * @param atr
	 * @return 返回码
	 * @throws RequestException
	 */
	public int powerUp(int vol, BytesBuffer atr) throws RequestException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeByteArray(StringUtil.getGBK(deviceName));
			data.writeInt(vol);
			MasterController.getInstance().request(817, data, reply);

			int retCode = reply.readInt();
			// On failure the ATR buffer is left untouched; the byte array after the code is read
			// only when the code is 0.
			if (retCode != 0) {
				return retCode;
			}
			atr.setData(reply.createByteArray());
			return retCode;
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	/**
	 * 下电
	 * 
	 * @return 返回码
	 * @throws RequestException
	 */
	public int powerDown() throws RequestException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeByteArray(StringUtil.getGBK(deviceName));
			MasterController.getInstance().request(818, data, reply);

			return reply.readInt();
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	/**
	 * 验证MMC密码/SC密钥
	 * 
	 * @param keyType
	 *            {@link #KEYTYPE_1604_SC}, {@link #KEYTYPE_1604_EZ1},
	 *            {@link #KEYTYPE_1604_EZ2}
	 * @param password
	 * @param errorCount
	 * @return 返回码
	 * @throws RequestException
	 */
	public int verify(int keyType, byte[] password, IntegerBuffer errorCount) throws RequestException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeByteArray(StringUtil.getGBK(deviceName));
			// The write order must match the order in which the service reads the parcel: device
			// name, card type, key type, then password.
			data.writeInt(cardType);
			data.writeInt(keyType);
			data.writeByteArray(password);
			MasterController.getInstance().request(819, data, reply);

			int retCode = reply.readInt();
			if (retCode != 0) {
				return retCode;
			}
			// The second reply int is read only after a 0 code; otherwise errorCount keeps its
			// previous value.
			errorCount.setData(reply.readInt());
			return retCode;
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	/**
	 * 修改密码/密钥
	 * 
	 * @param keyType
	 *            {@link #KEYTYPE_1604_SC}, {@link #KEYTYPE_1604_EZ1},
	 *            {@link #KEYTYPE_1604_EZ2}
	 * @param password
	 * @return 返回码
	 * @throws RequestException
	 */
	public int changeKey(int keyType, byte[] password) throws RequestException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeByteArray(StringUtil.getGBK(deviceName));
			data.writeInt(cardType);
			data.writeInt(keyType);
			data.writeByteArray(password);
			MasterController.getInstance().request(820, data, reply);

			return reply.readInt();
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	/**
	 * 读取密码错误次数
	 * 
	 * @param keyType
	 * @param errorCount
	 * @return 返回码
	 * @throws RequestException
	 */
	public int readErrorCount(int keyType, IntegerBuffer errorCount) throws RequestException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeByteArray(StringUtil.getGBK(deviceName));
			data.writeInt(cardType);
			data.writeInt(keyType);
			MasterController.getInstance().request(821, data, reply);

			int retCode = reply.readInt();
			if (retCode != 0) {
				return retCode;
			}
			errorCount.setData(reply.readInt());
			return retCode;
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	/**
	 * 读数据 读指定长度的数据
	 * 
	 * @param address
	 * @param len
	 * @param data
	 * @return 返回码
	 * @throws RequestException
	 */
	public int read(int address, int len, BytesBuffer data) throws RequestException {
		Parcel parcel = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			parcel.writeByteArray(StringUtil.getGBK(deviceName));
			// Sends only the address and length; unlike verify, no card type is included.
			parcel.writeInt(address);
			parcel.writeInt(len);
			MasterController.getInstance().request(822, parcel, reply);

			int retCode = reply.readInt();
			if (retCode != 0) {
				return retCode;
			}
			data.setData(reply.createByteArray());
			return retCode;
		} finally {
			parcel.recycle();
			reply.recycle();
		}
	}

	/**
	 * 读指定长度的数据
	 * 
	 * @param address
	 * @param data
	 * @param offset
	 * @param len
	 * @return 返回码
	 * @throws RequestException
	 */
	public int read(int address, byte[] data, int offset, int len) throws RequestException {
		BytesBuffer buffer = new BytesBuffer();
		int ret;
		// Rejects a destination that is too small before any request is sent. For example, an
		// 8-byte array with offset 4 and len 6 needs 10 bytes, so ERROR_ERRPARAM is returned and
		// the card is not accessed.
		if (data.length < offset + len) {
			ret = ERROR_ERRPARAM;
		} else {
			ret = read(address, len, buffer);
			// read fills the buffer only when the reply code is 0. Exactly len bytes are copied
			// from the start of the reply, so a shorter reply makes arraycopy throw
			// IndexOutOfBoundsException.
			if (buffer.getData() != null) {
				System.arraycopy(buffer.getData(), 0, data, offset, len);
			}
		}
		return ret;
	}

	/**
	 * 写数据
	 * 
	 * @param address
	 * @param data
	 * @return 返回码
	 * @throws RequestException
	 */
	public int write(int address, byte[] data) throws RequestException {
		Parcel parcel = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			parcel.writeByteArray(StringUtil.getGBK(deviceName));
			parcel.writeInt(address);
			// The whole array is sent, and its length travels with it in the parcel, so no
			// separate length argument is written.
			parcel.writeByteArray(data);
			MasterController.getInstance().request(823,
					parcel, reply);

			return reply.readInt();
		} finally {
			parcel.recycle();
			reply.recycle();
		}
	}

	/**
	 * 写指定长度的数据
	 * 
	 * @param address
	 * @param data
	 * @param offset
	 * @param len
	 * @return 返回码
	 * @throws RequestException
	 */
	public int write(int address, byte[] data, int offset, int len) throws RequestException {
		// Applies the same bounds check as the array read: 10 bytes with offset 2 and len 4
		// passes, since 6 ≤ 10. Only the subBytes slice for offset and len is then sent through
		// write(int, byte[]).
		return data.length < offset + len ? ERROR_ERRPARAM
				: write(address, BytesUtil.subBytes(data, offset, len));
	}

}
