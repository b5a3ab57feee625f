package com.landicorp.android.eptapi.utils;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * System settings that only the device service may change.
 */
public class SystemInfomation {

	private SystemInfomation() {
	}

	/**
	 * Asks the extend service to set the clock (SYSTEM_SET_TIME with GBK "yyyyMMddHHmmss"; reply
	 * int 0 on success). Returns false when the service is missing or refuses.
	 */
	public static boolean setCurrentDateTime(Date date) {
		Parcel in = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			String text = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date);
			in.writeByteArray(StringUtil.getGBK(text));
			MasterController.getInstance().request(MasterController.SYSTEM_SET_TIME, in, reply);
			reply.setDataPosition(0);
			return reply.dataAvail() >= 4 && reply.readInt() == 0;
		} catch (RequestException e) {
			Log.w("SystemInfomation", "set time failed: " + e.getMessage());
			return false;
		} finally {
			in.recycle();
			reply.recycle();
		}
	}
}
