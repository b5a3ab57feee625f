/*
 * Drives an AT1608 card on the named device by turning each call into a numbered request to
 * MasterController. Every request starts with the device name as GBK bytes, followed by the call's
 * own arguments. The reply always starts with an int status, and a payload follows only on
 * ERROR_NONE, which is then copied into the caller's buffer. The device name is the only state,
 * and each call obtains and recycles its own Parcels. Authentication chains two requests around a
 * caller-supplied GcCalculator, and the offset-based read and write overloads check bounds before
 * delegating to the plain ones.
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
* AT1608卡驱动
*/
public class At1608Driver implements InsertDriver
{
	/**
	 * Selects which password verify, changeKey and readErrorCount act on; the value is passed
	 * through unchanged as the rwFlag int.
	 */
	public static final int FLAG_READPWD = 1;
	public static final int FLAG_WRITEPWD = 0;
	public static final int FLAG_SCVERFIY = 2;

	/**
	 * Voltage codes for powerUp's vol argument, sent to the service as given.
	 */
	public static final int VOL_5 = 0;
	public static final int VOL_3 = 1;

	public static final int ERROR_NONE = 0;
	public static final int ERROR_ERRTYPE = 194;
	public static final int ERROR_ACKERR = 210;
	public static final int ERROR_TIMEOUT = 209;
	/**
	 * Several codes here share one value: RSTERR, OPERATIONFAIL, VERIFYFAIL, AUTHERR and OTHER are
	 * all 0x8F, and READFAIL and READFUSEFAIL are both 0x51, so comparing a result against any one
	 * of them also matches the others.
	 */
	public static final int ERROR_RSTERR = 0x8F;
	public static final int ERROR_FAILED = 1;
	public static final int ERROR_NOCARD = 251;
	public static final int ERROR_OPERATIONFAIL = 0x8F;
	public static final int ERROR_OPERAFORBID = 0x53;
	public static final int ERROR_WRITEFAIL = 0x50;
	public static final int ERROR_READFAIL = 0x51;
	public static final int ERROR_VERIFYFAIL = 0x8F;
		// 读不正确长度的fuse
	public static final int ERROR_READFUSEFAIL = 0x51;
	public static final int ERROR_READARERR = 212;
	public static final int ERROR_READPACERR = 213;
	public static final int ERROR_AUTHERR  = 0x8F;
	public static final int ERROR_READONLY = 221;
	public static final int ERROR_INITAUTHERR = 220;
	public static final int ERROR_NOAUTH = 218;
	public static final int ERROR_USERZONENOTSET = 217;
	public static final int ERROR_READAACERR = 219;
	public static final int ERROR_READNCERR = 222;
	public static final int ERROR_READCIERR = 223;
	public static final int ERROR_NOPOWER = 227;
	public static final int ERROR_NOVERIFY = 231;
	public static final int ERROR_VERCOUNTOVL = 214;
	public static final int ERROR_FUSEDONE = 84;
	/**
	 * Returned locally, not by the service, when the offset-based read or write fails its bounds
	 * check or when the GcCalculator yields null.
	 */
	public static final int ERROR_ERRPARAM = 0x8B;
	public static final int ERROR_OTHER = 0x8F;
	public static final int ERROR_SECCODE_UNVERI = 0x55;

	/**
	 * Encoded with StringUtil.getGBK as the first field of every request; set once in the
	 * constructor and never changed afterwards.
	 */
	private String deviceName;
	
	/**
	* 默认构造方法
	*/
	public At1608Driver()
	{
		// Targets the device named USERCARD.
		this("USERCARD");
	}
	
	/**
	* 构造方法
	* @param	deviceName 设备名称
	*/
	public At1608Driver(String deviceName)
	{
		this.deviceName = deviceName;
	}
	
	/**
	* 判断指定的AT1608卡是否已经插入
	* @return 已经插入，返回true，否则返回false
	* @throw RequestException 
	*/
	@Override
	public boolean exists() throws RequestException
	{
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try
		{
			data.writeByteArray(StringUtil.getGBK(deviceName));
			MasterController.getInstance().request(
					771, data, reply);
			// Only a reply of exactly 1 counts as present; 0 or any other value yields false.
			return 1 == reply.readInt() ? true : false;
		}
		finally
		{
			data.recycle();
			reply.recycle();
		}
	}
	
	/**
	* 设置指定AT1608卡不可用
	* @throw RequestException
	*/
	@Override
	public void halt() throws RequestException
	{
		Parcel data = Parcel.obtain();
		try
		{
			data.writeByteArray(StringUtil.getGBK(deviceName));
			// Request 772 is sent without a reply Parcel, so halt has no status to return.
			MasterController.getInstance().request(
					772, data);
		}
		finally
		{
			data.recycle();
		}
	}
	
	/**
	* 获得驱动名
	*/
	@Override
	public String getDriverName()
	{
		return "INSERT_AT1608";
	}
	
	/**
	* 获得驱动操作设备名
	*/
	@Override
	public String getDeviceName()
	{
		return deviceName;
	}
	
	/**
	* 获取卡片复位信息
	* @param 	vol 复位参数
	* @param 	atr 如果复位成功，保存ATR信息
	* @return 	返回操作的错误码
	*/
	public int powerUp(int vol, BytesBuffer atr) throws RequestException
	{
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try
		{
			data.writeByteArray(StringUtil.getGBK(deviceName));
			data.writeInt(vol);

			MasterController.getInstance().request(
					849, data, reply);
			// The status is read before the ATR, and the ATR bytes are read only on success, so
			// atr keeps whatever it held when an error code is returned.
			int ret = reply.readInt();
			if (ERROR_NONE == ret)
			{
				atr.setData(reply.createByteArray());
			}
			return ret;
		}
		finally
		{
			data.recycle();
			reply.recycle();
		}
	}

	public int powerDown() throws RequestException
	{
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try
		{
			data.writeByteArray(StringUtil.getGBK(deviceName));
			MasterController.getInstance().request(850, data, reply);
			// Returns the service status as is; no payload follows it.
			return reply.readInt();
		}
		finally
		{
			data.recycle();
			reply.recycle();
		}
	}

	/**
	 * Sends rwFlag and the password bytes under request 851. On ERROR_NONE the reply also carries
	 * an error count, which is stored in errorCount; on any other status errorCount is left
	 * untouched.
	 */
	public int verify(int rwFlag, byte[] password, IntegerBuffer errorCount)
			throws RequestException
	{
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try
		{
			data.writeByteArray(StringUtil.getGBK(deviceName));
			data.writeInt(rwFlag);
			data.writeByteArray(password);
			MasterController.getInstance().request(851, data, reply);
			int ret = reply.readInt();
			if (ERROR_NONE == ret)
			{
				errorCount.setData(reply.readInt());
			}
			return ret;
		}
		finally
		{
			data.recycle();
			reply.recycle();
		}
	}

	/**
	 * Sends rwFlag and the new password bytes under request 852 and returns only the status.
	 */
	public int changeKey(int rwFlag, byte[] password) throws RequestException
	{
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try
		{
			data.writeByteArray(StringUtil.getGBK(deviceName));
			data.writeInt(rwFlag);
			data.writeByteArray(password);
			MasterController.getInstance().request(852, data, reply);
			return reply.readInt();
		}
		finally
		{
			data.recycle();
			reply.recycle();
		}

	}

	/**
	 * Works like verify without a password: request 853 returns the status and, on ERROR_NONE, the
	 * counter for rwFlag.
	 */
	public int readErrorCount(int rwFlag, IntegerBuffer errorCount)
			throws RequestException
	{
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try
		{
			data.writeByteArray(StringUtil.getGBK(deviceName));
			data.writeInt(rwFlag);
			MasterController.getInstance().request(853, data, reply);
			int ret = reply.readInt();
			if (ERROR_NONE == ret)
			{
				errorCount.setData(reply.readInt());
			}
			return ret;
		}
		finally
		{
			data.recycle();
			reply.recycle();
		}
	}

	/**
	 * Asks for len bytes starting at address. On ERROR_NONE the reply array replaces data's
	 * contents; on any other status data is not touched.
	 */
	public int read(int address, int len, BytesBuffer data)
			throws RequestException
	{
		Parcel d = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try
		{
			d.writeByteArray(StringUtil.getGBK(deviceName));
			d.writeInt(address);
			d.writeInt(len);
			MasterController.getInstance().request(854, d, reply);
			int ret = reply.readInt();
			if (ERROR_NONE == ret)
			{
				data.setData(reply.createByteArray());
			}

			return ret;
		}
		finally
		{
			d.recycle();
			reply.recycle();
		}
	}

	/**
	 * Copies a read into a caller array. For example, an array of length 10 with offset 4 and len
	 * 8 needs 12 slots, so ERROR_ERRPARAM comes back before any request is made.
	 */
	public int read(int address, byte[] data, int offset, int len)
			throws RequestException
	{
		BytesBuffer d = new BytesBuffer();
		if (data.length < offset + len)
		{
			return ERROR_ERRPARAM;
		}
		int ret = read(address, len, d);

		// The copy is guarded on the buffer holding an array, not on ret. It moves exactly len
		// bytes into data starting at offset, and ret is returned unchanged.
		if (null != d.getData())
		{
			System.arraycopy(d.getData(), 0, data, offset, len);
		}
		return ret;
	}

	/**
	 * Sends the address and the whole array; the status is the only thing read back.
	 */
	public int write(int address, byte[] data) throws RequestException
	{
		Parcel d = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try
		{
			d.writeByteArray(StringUtil.getGBK(deviceName));
			d.writeInt(address);
			d.writeByteArray(data);
			MasterController.getInstance().request(855, d, reply);
			int ret = reply.readInt();
			return ret;
		}
		finally
		{
			d.recycle();
			reply.recycle();
		}

	}

	public int write(int address, byte[] data, int offset, int len)
			throws RequestException
	{
		// Same bounds rule as the array read: offset + len must not exceed data.length, so offset
		// 2 with len 3 needs at least 5 bytes. The range chosen by BytesUtil.subBytes is then
		// written at address.
		if (data.length < offset + len)
		{
			return ERROR_ERRPARAM;
		}
		return write(address, BytesUtil.subBytes(data, offset, len));
	}

	/**
	 * Request 856 returns the status and, on success, one int that is stored in status.
	 */
	public int readAccessStatus(IntegerBuffer status) throws RequestException
	{
		Parcel d = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try
		{
			d.writeByteArray(StringUtil.getGBK(deviceName));
			MasterController.getInstance().request(856, d, reply);
			int ret = reply.readInt();
			if (ret == ERROR_NONE)
			{
				status.setData(reply.readInt());
			}
			return ret;
		}
		finally
		{
			d.recycle();
			reply.recycle();
		}
	}

	/**
	 * Sends the new status int unchanged and returns the service status.
	 */
	public int changeAccessStatus(int status) throws RequestException
	{
		Parcel d = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try
		{
			d.writeByteArray(StringUtil.getGBK(deviceName));
			d.writeInt(status);
			MasterController.getInstance().request(857, d, reply);
			return reply.readInt();
		}
		finally
		{
			d.recycle();
			reply.recycle();
		}
	}

	/**
	 * Sends zone under request 858 and returns the service status; the later read and write calls
	 * carry no zone of their own.
	 */
	public int setUserZone(int zone) throws RequestException
	{
		Parcel d = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try
		{
			d.writeByteArray(StringUtil.getGBK(deviceName));
			d.writeInt(zone);
			MasterController.getInstance().request(858, d, reply);
			return reply.readInt();
		}
		finally
		{
			d.recycle();
			reply.recycle();
		}

	}

	/**
	 * Reads the fuse state as one int, which is stored in fuse only on ERROR_NONE.
	 */
	public int readFuse(IntegerBuffer fuse) throws RequestException
	{
		Parcel d = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try
		{
			d.writeByteArray(StringUtil.getGBK(deviceName));
			MasterController.getInstance().request(859, d, reply);
			int ret = reply.readInt();
			if (ret == ERROR_NONE)
			{
				fuse.setData(reply.readInt());
			}
			return ret;
		}
		finally
		{
			d.recycle();
			reply.recycle();
		}
	}

	/**
	 * Sends nothing besides the device name and returns the service status as is.
	 */
	public int writeFuse() throws RequestException
	{
		Parcel d = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try
		{
			d.writeByteArray(StringUtil.getGBK(deviceName));
			MasterController.getInstance().request(860, d, reply);
			return reply.readInt();
		}
		finally
		{
			d.recycle();
			reply.recycle();
		}
	}

	/**
	 * 使用GcCalculator计算GC的算法进行验证AAC
	 * 
	 * @param key
	 *            计算GC使用的密钥
	 * @param calculator
	 *            使用NC计算GC的计算器
	 * @param errorCount
	 *            错误次数缓存，认证成功时被赋值当前卡中的错误次数。
	 * @return 操作的错误码
	 * @throws RequestException
	 */
	public int authentication(byte[] key, GcCalculator calculator,
			IntegerBuffer errorCount) throws RequestException
	{
		// Runs two requests in order. Step 1 fetches the card's NC, the calculator turns key and
		// NC into GC, and step 2 sends GC back. Step 2 cannot come first, because GC is derived
		// from the NC that step 1 returns.
		BytesBuffer nc = new BytesBuffer();
		int ret = authenticationStep1(nc);
		if (ret == ERROR_NONE)
		{
			byte[] gc = calculator.onCalculate(key, nc.getData());
			// A null GC ends the sequence with ERROR_ERRPARAM after step 1 has already run, and no
			// step 2 request is sent.
			if (gc == null)
			{
				return ERROR_ERRPARAM;
			}
			return authenticationStep2(gc, errorCount);
		}
		// Any step 1 error is returned without calling the calculator, so errorCount stays
		// untouched.
		return ret;
	}

	/**
	 * 认证卡片，获取NC
	 * 
	 * @return 操作的错误码
	 */
	private int authenticationStep1(BytesBuffer nc) throws RequestException
	{
		// Request 861 returns the status and, on success, the NC bytes that authentication passes
		// to the calculator.
		Parcel d = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try
		{
			d.writeByteArray(StringUtil.getGBK(deviceName));
			MasterController.getInstance().request(861, d, reply);
			int ret = reply.readInt();
			if (ret == ERROR_NONE)
			{
				nc.setData(reply.createByteArray());
			}
			return ret;
		}
		finally
		{
			d.recycle();
			reply.recycle();
		}
	}

	/**
	 * Sends GC under request 862. On ERROR_NONE the reply also carries the error count, which is
	 * stored into errorCount.
	 */
	private int authenticationStep2(byte[] gc, IntegerBuffer errorCount)
			throws RequestException
	{
		Parcel d = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try
		{
			d.writeByteArray(StringUtil.getGBK(deviceName));
			d.writeByteArray(gc);
			MasterController.getInstance().request(862, d, reply);
			int ret = reply.readInt();
			if (ret == ERROR_NONE)
			{
				errorCount.setData(reply.readInt());
			}
			return ret;
		}
		finally
		{
			d.recycle();
			reply.recycle();
		}
	}

	/**
	 * Supplied by the caller to derive GC from a key and the card's NC; returning null makes
	 * authentication return ERROR_ERRPARAM.
	 */
	public interface GcCalculator
	{
		public byte[] onCalculate(byte[] aesKey, byte[] nc);
	}

	/**
	 * The reply order is status, then the AAC int, then the NC array; both outputs are set only on
	 * ERROR_NONE.
	 */
	public int readAuthInfo(IntegerBuffer aac, BytesBuffer nc)
			throws RequestException
	{
		Parcel d = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try
		{
			d.writeByteArray(StringUtil.getGBK(deviceName));
			MasterController.getInstance().request(863, d, reply);
			int ret = reply.readInt();
			if (ret == ERROR_NONE)
			{
				aac.setData(reply.readInt());
				nc.setData(reply.createByteArray());
			}
			return ret;
		}
		finally
		{
			d.recycle();
			reply.recycle();
		}
	}

	/**
	 * Sends AAC, NC and GC in that order under request 864 and returns the status; nothing here
	 * checks that GC matches NC.
	 */
	public int writeAuthInfo(int aac, byte[] nc, byte[] gc)
			throws RequestException
	{
		Parcel d = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try
		{
			d.writeByteArray(StringUtil.getGBK(deviceName));
			d.writeInt(aac);
			d.writeByteArray(nc);
			d.writeByteArray(gc);
			MasterController.getInstance().request(864, d, reply);
			return reply.readInt();
		}
		finally
		{
			d.recycle();
			reply.recycle();
		}
	}
	
	/**
	 * Sends only the device name under request 865 and returns the raw status.
	 */
	public int ioTest() throws RequestException
	{
		Parcel d = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try
		{
			d.writeByteArray(StringUtil.getGBK(deviceName));
			MasterController.getInstance().request(865, d, reply);
			return reply.readInt();
		}
		finally
		{
			d.recycle();
			reply.recycle();
		}
	}

}
