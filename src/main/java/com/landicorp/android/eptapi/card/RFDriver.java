package com.landicorp.android.eptapi.card;

import com.landicorp.android.eptapi.exception.RequestException;

/**
 * A driver for a card activated in the contactless (RF) reader.
 */
public interface RFDriver {
	String getDriverName();

	void halt() throws RequestException;
}
