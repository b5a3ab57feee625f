package com.landicorp.android.eptapi.card;

import com.landicorp.android.eptapi.exception.RequestException;

/**
 * A driver for a card in the insert (contact) reader.
 */
public interface InsertDriver {
	boolean exists() throws RequestException;

	void halt() throws RequestException;

	String getDriverName();

	String getDeviceName();
}
