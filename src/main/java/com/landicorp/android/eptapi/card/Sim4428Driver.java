/*
 * Wraps card operations as synchronous requests to a remote service reached through the
 * MasterController singleton. Each method fills an Android Parcel with the GBK-encoded device name
 * followed by its own arguments, sends it under a fixed request code, and reads an int status from
 * the reply parcel, decoding extra payload only when that status is 0. Nonzero statuses go back to
 * the caller unchanged, and RequestException from the request call propagates. The only state is
 * the device name fixed at construction, so one instance always addresses the same device. The
 * offset-length overloads of read and write check their buffer bounds locally and delegate to the
 * plain versions.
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

public class Sim4428Driver implements InsertDriver {
	/**
	 * write sends its mode argument as an int right after the device name, and these two constants
	 * are the only mode values defined here.
	 */
	public static final int MODE_ENABLE = 0;
	public static final int MODE_DISENABLE = 1;
	/**
	 * VOL_DEFAULT and VOL_5 share the value 0, so powerUp sends an identical request for either of
	 * them.
	 */
	public static final int VOL_DEFAULT = 0x00;
	public static final int VOL_5 = 0x00;
	public static final int VOL_3 = 0x01;
	/**
	 * Status values the methods return; ERROR_NONE (0) is the success value every method tests
	 * for, and apart from ERROR_ERRPARAM, which the buffer overloads can return locally, statuses
	 * come straight from the service reply.
	 */
	public static final int ERROR_NONE = 0x00;
	public static final int ERROR_FAILED = 0x01;
	public static final int ERROR_TIMEOUT = 0x8A;
	public static final int ERROR_ERRPARAM = 0x8B;
	public static final int ERROR_OTHER = 0x8F;

	public static final int ERROR_ERRTYPE = 0xC2;
	public static final int ERROR_NOPOWER = 0xE3;
	public static final int ERROR_NOVERIFY = 0xE7;
	public static final int ERROR_CHGDISABLE = 0x44;
	public static final int ERROR_NOCARD = 0xFB;

	/**
	 * Written as GBK bytes as the first field of every request parcel, so it selects the device
	 * the service acts on; no method changes it after construction.
	 */
	private String deviceName;

	public Sim4428Driver() {
		// The no-argument constructor targets the device named "USERCARD".
		this("USERCARD");
	}

	public Sim4428Driver(String deviceName) {
		this.deviceName = deviceName;
	}

	/**
	 * Only a reply value of exactly 1 counts as present; 0 or any other value gives false.
	 */
	@Override
	public boolean exists() throws RequestException {
		Parcel data = null;
		Parcel reply = null;
		try {
			data = Parcel.obtain();
			data.writeByteArray(StringUtil.getGBK(deviceName));

			reply = Parcel.obtain();
			MasterController.getInstance().request(0x303, data, reply);
			return reply.readInt() == 1;
		} finally {
			data.recycle();
			reply.recycle();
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
			data.recycle();
		}
	}

	@Override
	public String getDriverName() {
		return "INSERT_SIM4428";
	}

	@Override
	public String getDeviceName() {
		return deviceName;
	}

	public int powerUp(int vol, BytesBuffer atr) throws RequestException {
		Parcel data = null;
		Parcel reply = null;
		try {
			data = Parcel.obtain();
			data.writeByteArray(StringUtil.getGBK(deviceName));
			data.writeInt(vol);

			reply = Parcel.obtain();
			MasterController.getInstance().request(0x321, data, reply);
			int ret = reply.readInt();
			// The reply holds the status and, only when it is 0, the ATR bytes; on failure atr is
			// not touched and keeps whatever it held before.
			if (ret == 0) {
				atr.setData(reply.createByteArray());
			}
			return ret;
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	public int powerDown() throws RequestException {
		Parcel data = null;
		Parcel reply = null;
		try {
			data = Parcel.obtain();
			data.writeByteArray(StringUtil.getGBK(deviceName));

			reply = Parcel.obtain();
			MasterController.getInstance().request(0x322, data, reply);
			return reply.readInt();
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	public int verify(byte[] password, IntegerBuffer errorCount)
			throws RequestException {
		Parcel data = null;
		Parcel reply = null;
		try {
			data = Parcel.obtain();
			data.writeByteArray(StringUtil.getGBK(deviceName));
			data.writeByteArray(password);

			reply = Parcel.obtain();
			MasterController.getInstance().request(0x323, data, reply);
			int ret = reply.readInt();
			// On status 0 a second int follows in the reply and is stored in errorCount; on any
			// other status errorCount keeps its previous value.
			if (ret == 0) {
				errorCount.setData(reply.readInt());
			}

			return ret;
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	public int changeKey(byte[] password) throws RequestException {
		Parcel data = null;
		Parcel reply = null;
		try {
			data = Parcel.obtain();
			data.writeByteArray(StringUtil.getGBK(deviceName));
			data.writeByteArray(password);

			reply = Parcel.obtain();
			MasterController.getInstance().request(0x324, data, reply);
			return reply.readInt();
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	public int readErrorCount(IntegerBuffer errorCount) throws RequestException {
		Parcel data = null;
		Parcel reply = null;
		try {
			data = Parcel.obtain();
			data.writeByteArray(StringUtil.getGBK(deviceName));

			reply = Parcel.obtain();
			MasterController.getInstance().request(0x325, data, reply);
			int ret = reply.readInt();
			// Same reply layout as verify: the status, then the counter only on success.
			if (ret == 0) {
				errorCount.setData(reply.readInt());
			}
			return ret;
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	public int lockCard() throws RequestException {
		Parcel data = null;
		Parcel reply = null;
		try {
			data = Parcel.obtain();
			data.writeByteArray(StringUtil.getGBK(deviceName));

			reply = Parcel.obtain();
			MasterController.getInstance().request(0x326, data, reply);
			return reply.readInt();
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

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
			MasterController.getInstance().request(0x327, d, reply);
			int ret = reply.readInt();
			if (ret == 0) {
				data.setData(reply.createByteArray());
			}
			return ret;
		} finally {
			d.recycle();
			reply.recycle();
		}
	}

	public int read(int address, byte param[], int offset, int len)
			throws RequestException {
		BytesBuffer d = new BytesBuffer();
		int ret;
		// The bounds check runs before any request: with a 16-byte param, offset 10 and len 8 give
		// 18 > 16, so ERROR_ERRPARAM (0x8B) is returned and the card is never read.
		if (param.length < offset + len) {
			ret = Sim4428Driver.ERROR_ERRPARAM;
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

	public int write(int mode, int address, byte param[])
			throws RequestException {
		Parcel d = null;
		Parcel reply = null;
		try {
			d = Parcel.obtain();
			d.writeByteArray(StringUtil.getGBK(deviceName));
			// The fields go out as device name, mode, address, then the data bytes, and the
			// service reads them in that order.
			d.writeInt(mode);
			d.writeInt(address);
			d.writeByteArray(param);

			reply = Parcel.obtain();
			MasterController.getInstance().request(0x328, d, reply);
			return reply.readInt();
		} finally {
			d.recycle();
			reply.recycle();
		}
	}

	public int write(int mode, int address, byte[] param, int offset, int len)
			throws RequestException {
		// Same bounds rule as the buffer read; when it passes, only the len bytes starting at
		// offset are handed to write, so bytes outside that range never reach the card.
		if (param.length < offset + len) {
			return Sim4428Driver.ERROR_ERRPARAM;
		} else {
			return write(mode, address,
					BytesUtil.subBytes(param, offset, len));
		}
	}

	public int readStatus(int address, BooleanBuffer changable)
			throws RequestException {
		Parcel d = null;
		Parcel reply = null;
		try {
			d = Parcel.obtain();
			d.writeByteArray(StringUtil.getGBK(deviceName));
			d.writeInt(address);

			reply = Parcel.obtain();
			MasterController.getInstance().request(0x329, d, reply);
			int ret = reply.readInt();
			// A nonzero status returns early and leaves changable untouched; on 0 the next int
			// becomes the flag, with any nonzero value meaning true.
			if (ret != 0) {
				return ret;
			}
			changable.setData(reply.readInt() != 0);
			return 0;
		} finally {
			d.recycle();
			reply.recycle();
		}

	}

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
			MasterController.getInstance().request(0x32A, d, reply);
			return reply.readInt();
		} finally {
			d.recycle();
			reply.recycle();
		}
	}

}
