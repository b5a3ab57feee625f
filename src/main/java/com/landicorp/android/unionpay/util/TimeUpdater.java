/*
 * Sets the device clock from a host date without a year (MMdd) and a time (HHmmss), taking the
 * local year and correcting it when the two sides straddle a new year.
 */
package com.landicorp.android.unionpay.util;

import com.landicorp.android.eptapi.utils.SystemInfomation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUpdater {

	public static void setCurrentDateTime(String hostDate, String hostTime){
		if (hostDate == null || hostTime == null){
			return;
		}
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		String server_datetime = year+hostDate+hostTime;
		SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmmss");
		try {
			Date datetime = sf.parse(server_datetime);
			Calendar host = Calendar.getInstance();
			host.setTime(datetime);
			// Example: local month January with host date 1231 means the host is still in the
			// previous year, so one year is taken off; the reverse case adds one.
			if (host.get(Calendar.MONTH) == Calendar.DECEMBER && now.get(Calendar.MONTH) == Calendar.JANUARY) {
				host.add(Calendar.YEAR, -1);
			} else if (host.get(Calendar.MONTH) == Calendar.JANUARY && now.get(Calendar.MONTH) == Calendar.DECEMBER) {
				host.add(Calendar.YEAR, 1);
			}
			SystemInfomation.setCurrentDateTime(host.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
}
