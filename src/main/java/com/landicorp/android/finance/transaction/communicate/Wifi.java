/*
 * Singleton wrapper over the Android Wi-Fi services that reports Wi-Fi status to a listener and
 * gives the device's Wi-Fi IPv4 address. init(Context) must run before listening or asking for the
 * address, because it fetches the WifiManager and ConnectivityManager. listenState starts a
 * background thread that polls the Wi-Fi state every 100 ms and posts changes to the listener
 * through a Handler. stopListen clears the shared flag and waits for that thread to end. The
 * status codes sent are 0 connected, 1 connecting, 2 unavailable or disabled, and 3 not connected
 * or disabling.
 */
package com.landicorp.android.finance.transaction.communicate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Wifi implements CommunicationDevice {

	private WifiManager wifi;
	private static Wifi instance = new Wifi();
	/**
	 * Handler() binds to the looper of the thread that first loads this class, so listener
	 * callbacks run on that thread.
	 */
	private Handler handler = new Handler();

	private Wifi() {
	}

	public void init(Context context) {
		this.wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		connMgr = (ConnectivityManager)context.getSystemService("connectivity");  
	}

	@Override
	public boolean isSupport() {

		return true;

	}

	private ConnectivityManager connMgr;
	
	@Override
	public void enable() {

	}

	@Override
	public void disable() {

	}

	/**
	 * Starts true, so the first listenState calls stopListen, which does nothing while stateThread
	 * is null.
	 */
	private volatile boolean isListening = true;

	@Override
	public synchronized void listenState(final OnStateChangeListener listener) {
		if (isListening) {
			stopListen();
		}
		isListening = true;
		stateThread = new Thread(new Runnable() {
			// -1 means nothing has been reported yet, so the first poll always reports.
			int lastState = -1;
			int lastEnabledState = -1;

			@Override
			public void run() {
				while (isListening) {
					final int currentState = wifi.getWifiState();
					if (lastState != currentState) {
						if (currentState == WifiManager.WIFI_STATE_ENABLED || currentState == WifiManager.WIFI_STATE_ENABLING) {
							// Resetting lastState while Wi-Fi is enabled sends every poll through
							// notifyEnabledStatus, whose own lastEnabledState check removes
							// repeats, so connection changes are still seen.
							lastState = -1;
							notifyEnabledStatus();
						}else {
							lastState = currentState;
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Other states are posted but produce no callback.
									switch (currentState) {
									case WifiManager.WIFI_STATE_DISABLING:
										listener.onStateChanged(3);
										break;
									case WifiManager.WIFI_STATE_DISABLED:
										listener.onStateChanged(2);
										break;
									}
								}
							});
							
						}
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			public void notifyEnabledStatus() {
				final int currentStatus;
				// A known address counts as connected (0) without asking ConnectivityManager.
				if (getAddress() == null) {					
					NetworkInfo wifiNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);  
					if (!wifiNetworkInfo.isAvailable()) {
						currentStatus = 2;
					} else {
						if (wifiNetworkInfo.isConnected()) {
							// 获得了IP地址
							currentStatus = 0;
						} else {
							// 正在连接
							if (wifiNetworkInfo.isConnectedOrConnecting()) {
								currentStatus = 1;
							} else {
								// 未连接
								currentStatus = 3;
							}
						}
					}
				} else {
					currentStatus = 0;
				}
				if (lastEnabledState != currentStatus) {
					lastEnabledState = currentStatus;

					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onStateChanged(currentStatus);
						}
					});
				}
			}
		});
		stateThread.start();
	}

	private Thread stateThread;

	@Override
	public synchronized void stopListen() {
		if (isListening) {
			if (stateThread != null) {

				isListening = false;
				// Spins until the polling loop sees the cleared flag, which takes at most about
				// one 100 ms sleep.
				while (stateThread.isAlive()) {
				}
				stateThread = null;
			}
		}

	}

	public static Wifi getInstance() {
		return instance;
	}

	private boolean isApConnected() {
		WifiInfo info = wifi.getConnectionInfo();
		// An IP address of 0 means none has been assigned.
		return info.getIpAddress() != 0;
	}

	@Override
	public InetAddress getAddress() {
		InetAddress address = null;
		if (isApConnected()) {
			// For example, ipAddress 0x0100A8C0 gives the bytes C0, A8, 00, 01, which is
			// 192.168.0.1.
			int ip = wifi.getDhcpInfo().ipAddress;
			byte[] segs = new byte[4];
			// the DHCP address is stored little-endian
			for (int i = 0; i < segs.length; i++) {
				segs[i] = (byte) (ip >> (i * 8) & 0xff);
			}
			try {
				address = InetAddress.getByAddress(segs);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		return address;
	}

	@Override
	public void reset() {
		disable();
		enable();
	}

	public void restore() {
		
	}


}
