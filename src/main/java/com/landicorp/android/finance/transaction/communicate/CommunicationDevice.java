package com.landicorp.android.finance.transaction.communicate;

import java.net.InetAddress;

/**
 * A network device that the host is reached through (ethernet, wifi, wireless, modem).
 */
public interface CommunicationDevice
{
	/**
	 * Reports the device state to the listener, until stopListen().
	 */
	void listenState(OnStateChangeListener listener);
	void stopListen();
	void enable();
	void disable();
	/**
	 * @return the local address of the device, or null when it has none
	 */
	InetAddress getAddress();
	boolean isSupport();
	void reset();
}
