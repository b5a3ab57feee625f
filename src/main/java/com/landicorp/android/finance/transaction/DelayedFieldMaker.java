package com.landicorp.android.finance.transaction;

import com.landicorp.android.finance.transaction.communicate.Packet;

/**
 * Makes a packet field just before the packet is sent, when isDelayed is true.
 */
public interface DelayedFieldMaker {
	public boolean isDelayed();
	public void makeField(DataManager manager, Packet packet);
}
