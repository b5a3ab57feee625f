/*
 * Adapts a CommSimpleIODevice, which does its own connecting and data transfer, to Connection. The
 * timeout comes from the timeout setting in seconds, default 60, and is applied in milliseconds to
 * every device call. connect waits for the device's connect result; send and receive clear
 * isAbortEnabled, then delegate, turning other CommunicateException failures into IOException.
 * Because of that, abort can only act between the start of connect and the first send or receive.
 */
package com.landicorp.android.finance.transaction.communicate;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.transaction.exception.CommunicateException;
import com.landicorp.android.finance.transaction.exception.CommunicateInterruptException;
import com.landicorp.android.finance.transaction.exception.CommunicateRejectException;
import com.landicorp.android.finance.transaction.exception.CommunicateTimeoutException;
import com.landicorp.android.finance.transaction.util.FieldTypeUtil;
import com.landicorp.android.finance.transaction.util.SyncedSettings;

import java.io.IOException;
import java.net.SocketAddress;

public class SimpleIODeviceConnection implements Connection {

	private boolean isAbort;
	private int timeoutSec = 60;
	/**
	 * Starts false, so abort before connect does nothing.
	 */
	private boolean isAbortEnabled = false;

	private CommSimpleIODevice device;

	public SimpleIODeviceConnection(SyncedSettings settings,
			CommSimpleIODevice deivce) {
		this.device = deivce;
		String timeoutParam = settings.getValue("timeout");

		if (timeoutParam != null) {
			// A non-numeric value throws NumberFormatException here.
			timeoutSec = Integer.parseInt(timeoutParam);
		}
	}

	public boolean isSimpleIO() {
		return false;
	}

	public byte[] simpleSendAndReceive(SocketAddress addr, byte[] data)
			throws IOException, CommunicateTimeoutException,
			CommunicateRejectException, CommunicateInterruptException {
		return null;
	}

	public void connect(SocketAddress addr) throws IOException,
			CommunicateTimeoutException, CommunicateInterruptException {
		isAbortEnabled = true;
		int result = device.waitForConnectResult(timeoutSec * 1000);
		// Result 0 means connected and 5 means timeout. Any other result is reported as an
		// interrupt if abort ran, and otherwise as an IOException.
		switch (result) {
		case 0: {
			return;
		}
		case 5: {
			throw new CommunicateTimeoutException("\u670d\u52a1\u5668\u8fde\u63a5\u8d85\u65f6", true);
		}
		default: {
			synchronized (SimpleIODeviceConnection.this) {
				if (isAbort)
					throw new CommunicateInterruptException();
			}
			throw new IOException();
		}
		}
	}

	public void send(byte[] data) throws IOException,
			CommunicateTimeoutException, CommunicateInterruptException {

		synchronized (this) {
			isAbortEnabled = false;
		}
		try {
			FieldTypeUtil.logBuffer("MODEM-SEND", data);
			device.write(data, 0, data.length,
					timeoutSec * 1000);

		} catch (CommunicateTimeoutException e) {
			throw e;
		} catch (CommunicateInterruptException e) {
			throw e;
		} catch (CommunicateException e) {
			throw new IOException();
		}
	}

	public byte[] receive() throws IOException, CommunicateTimeoutException,
			CommunicateInterruptException {
		synchronized (this) {
			isAbortEnabled = false;
		}
		try {
			// One read call returns at most 2048 bytes, with no framing of its own. Zero or a
			// negative count is reported as a timeout.
			byte[] data = new byte[2048];
			int len = device.read(data, 0, data.length,
					timeoutSec * 1000);
			if (len <= 0) {
				throw new CommunicateTimeoutException(false);
			} else {
				return BytesUtil.subBytes(data, 0, len);
			}
		} catch (CommunicateTimeoutException e) {
			throw e;
		} catch (CommunicateInterruptException e) {
			throw e;
		} catch (CommunicateException e) {
			throw new IOException();
		}
	}

	@Override
	public void disconnect() throws IOException, CommunicateInterruptException {
	}

	@Override
	public void abort() {
		synchronized (this) {
			// Guarded so that device.abortIO runs at most once and only while a connect is
			// pending.
			if (isAbortEnabled && !isAbort) {
				device.abortIO();
				isAbort = true;
			}
		}
	}

}
