package com.landicorp.android.eptapi.card;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;

/**
 * A processor card that takes APDU commands; the answer comes back through the listener.
 */
public interface CpuCardInterface<T extends CpuCardInterface.OnExchangeListener> {

	void exchangeApdu(byte[] apdu, T listener) throws RequestException;

	/**
	 * Receives the answer to one APDU.
	 */
	public static abstract class OnExchangeListener extends RemoteListener {
		public OnExchangeListener() {
			super();
		}
	}
}
