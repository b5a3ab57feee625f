package com.landicorp.android.eptapi.service;

import android.os.IBinder;

import java.lang.reflect.Method;

/**
 * Looks a system service up by name through android.os.ServiceManager, which the SDK does not
 * expose, so it is reached by reflection.
 */
public class SystemServiceManager {

	private SystemServiceManager() {
	}

	public static IBinder getService(String name) throws Exception {
		Class<?> serviceManager = Class.forName("android.os.ServiceManager");
		Method getService = serviceManager.getMethod("getService", String.class);
		return (IBinder) getService.invoke(null, name);
	}
}
