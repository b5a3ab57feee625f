package com.landicorp.android.devicestub;

import android.net.IEthernetManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stand-in for the terminal's service registry: a Robolectric shadow of android.os.ServiceManager
 * that answers the device service names "masterCtlService" and "masterCtlService_extend" with the
 * in-process binders of {@link TerminalDevice}, "ethernet" with a plain ethernet service whose calls
 * do nothing (the interface is always up), and defers every other name to Robolectric.
 * src/test/resources/robolectric.properties gives it to every Robolectric run ("shadows=" line), so
 * that all tests share one sandbox: a JNI library such as eptand_jni loads in one class loader only.
 */
@Implements(className = "android.os.ServiceManager", isInAndroidSdk = false)
public class DeviceServices extends ShadowServiceManager {

	private static final IBinder ETHERNET = new Binder() {
		private final IEthernetManager manager = new IEthernetManager.Default();

		@Override
		public IInterface queryLocalInterface(String descriptor) {
			return manager;
		}
	};

	@Implementation
	protected static IBinder getService(String name) {
		if ("ethernet".equals(name)) {
			return ETHERNET;
		}
		IBinder binder = TerminalDevice.getInstance().getService(name);
		return binder != null ? binder : ShadowServiceManager.getService(name);
	}

	@Implementation
	protected static IBinder checkService(String name) {
		return getService(name);
	}
}
