package com.landicorp.android.eptapi;

import android.content.Context;

import com.landicorp.android.eptapi.exception.ReloginException;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.exception.ServiceOccupiedException;
import com.landicorp.android.eptapi.exception.UnsupportMultiProcess;
import com.landicorp.android.eptapi.service.MasterController;

/**
 * Logs the application in to the device service and out of it.
 */
public class DeviceService {

	private DeviceService() {
	}

	/**
	 * A login while logged in already does nothing.
	 */
	public static void login(Context context) throws ServiceOccupiedException,
			ReloginException, UnsupportMultiProcess, RequestException {
		MasterController.getInstance().login(context);
	}

	public static void logout() {
		MasterController.getInstance().logout();
	}
}
