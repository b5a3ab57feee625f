package com.landicorp.android.finance.transaction.communicate;

/**
 * State of a communication device: 0 ready (has an address), 1 connecting, 2 unavailable or
 * disabled, 3 disabling or not connected.
 */
public interface OnStateChangeListener
{
	void onStateChanged(int state);
	void onStateMessageReceived(String msg);
}
