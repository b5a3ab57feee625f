package com.landicorp.pinpad;

/**
 * Receives the progress of a PIN entry. The device layer calls it from its own thread, never the
 * UI thread. The return value is ignored.
 */
public interface PinEntryEventListener {
	public int onPinEntryEvent(PinEntryEvent event);
}
