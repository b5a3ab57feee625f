/*
 * A communication device that does nothing: it is always supported, has no address, and reports
 * state 0 to listeners.
 */
package com.landicorp.android.finance.transaction.communicate;

import java.net.InetAddress;

class NulCommDevice implements CommunicationDevice {

	@Override
	public void listenState(OnStateChangeListener listener) {
		// The state is reported once, at once, and no later changes follow.
		listener.onStateChanged(0);
	}

	@Override
	public void enable() {
	}

	@Override
	public void disable() {
	}

	@Override
	public InetAddress getAddress() {
		return null;
	}

	@Override
	public void stopListen() {
	}

	@Override
	public boolean isSupport() {
		return true;
	}

	@Override
	public void reset() {
	}
	
}
