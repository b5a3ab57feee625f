/*
 * Opens a TCP connection to a host read from shared settings, with an optional backup address, and
 * exchanges messages framed by a two-byte big-endian length prefix. connect() tries the addresses
 * until one succeeds, the configured timeout (in seconds) passes, or abort() closes the socket
 * from another thread. send() and receive() then use the same socket, and disconnect() closes it
 * and drops it. abort() only works until the first send(), because send() turns it off under the
 * same lock that abort() takes.
 */
package com.landicorp.android.finance.transaction.communicate;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.transaction.exception.CommunicateInterruptException;
import com.landicorp.android.finance.transaction.exception.CommunicateTimeoutException;
import com.landicorp.android.finance.transaction.util.SyncedSettings;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class SocketConnection implements Connection {
	private String ip;
	private int port;
	/**
	 * Stays non-null only when host.port2 is present and parses as an int, so connect() skips a
	 * backup address whose port is missing or malformed.
	 */
	private String ip2;
	private int port2;
	private int timeout;
	private Socket socket;
	/**
	 * isAbort is set by abort() and polled by connect(); isAbortEnabled is true from connect()
	 * until the first send().
	 */
	private volatile boolean isAbort, isAbortEnabled;

	public SocketConnection(SyncedSettings settings) {
		ip = settings.getValue("host.ip");
		// Integer.parseInt throws NumberFormatException when the setting is missing or not
		// numeric, so a bad host.port or timeout fails construction.
		port = Integer.parseInt(settings.getValue("host.port"));
		ip2 = settings.getValue("host.ip2");
		if (ip2 != null) {
			String tString = settings.getValue("host.port2");
			try {
				if (tString == null) {
					ip2 = null;
				} else {
					port2 = Integer.parseInt(tString);
				}
			} catch (NumberFormatException e) {
				ip2 = null;
			}
		}
		timeout = Integer.parseInt(settings.getValue("timeout"));
	}

	@Override
	public void connect(SocketAddress localAddress) throws IOException, CommunicateTimeoutException, CommunicateInterruptException {
		isAbortEnabled = true;
		socket = new Socket();
		long startTime = System.currentTimeMillis();
		int timeoutMSec = timeout * 1000;
		// Each connect attempt is capped at 3000 ms, and the same span is the pause after a
		// refused connection or a failed bind.
		int timeoutOfOneConnect = 3000;
		String[] allIp = new String[] { ip, ip2 };
		// When ip2 is null, port2 stays 0, but the loop skips that slot.
		int[] allPort = new int[] { port, port2 };
		boolean isConnected = false;
		// The primary and, when configured, the backup address are tried in turn, over and over,
		// until one connects, the overall deadline passes, or abort() is called.
		do {
			for (int i = 0; i < allIp.length; i++) {
				if (allIp[i] == null) {
					continue;
				}
				try {
					Log.i("SocketConnection", "connecting--------------addr[" + allIp[i] + ":" + allPort[i] + "]---------------");
					if (localAddress != null) {
						try {
							// If the local address can't be bound, a fresh unbound socket takes
							// its place, so the attempt still goes ahead from any local address.
							socket.bind(localAddress);
						} catch (BindException e) {
							Log.w("SocketConnection", "bind-fail ---------------------------------:::::::::: " + localAddress.toString());
							socket = new Socket();
						}
					} 
					socket.connect(new InetSocketAddress(allIp[i], allPort[i]), timeoutOfOneConnect);
					isConnected = true;
					break;
				} catch (IOException e) {
					// Abort is checked first, so an abort() that closed the socket mid-connect
					// ends as CommunicateInterruptException and not as a timeout.
					checkAbortedOnConnecting();
					// The deadline runs from the start of connect() across all rounds; for
					// example, timeout 30 gives 30000 ms. It is only checked after a failure, so
					// an attempt in progress can run up to 3000 ms past it.
					if (isTimeout(startTime, timeoutMSec)) {
						throw new CommunicateTimeoutException("服务器连接超时", true);
					}
					// A refused connection or bind failure returns at once, so the loop waits
					// about 3 s in 100 ms steps, checking for abort each step, before trying the
					// next address.
					if (e instanceof BindException || e instanceof ConnectException) {
						long timeoutOnFailStart = System.currentTimeMillis();
						do {
							checkAbortedOnConnecting();
							try {
								Thread.sleep(100);
							} catch (InterruptedException e1) {

							}
						} while (!isTimeout(timeoutOnFailStart, timeoutOfOneConnect));
					}
					// A socket whose connect failed can't be reused, so each retry gets a new one.
					socket = new Socket();
				}
			}
		} while (!isConnected);
	}

	private void checkAbortedOnConnecting() throws CommunicateInterruptException, IOException {
		if (isAbort) {
			if (socket.isConnected()) {
				socket.close();
			}
			throw new CommunicateInterruptException();
		}
	}

	@Override
	public void send(byte[] data) throws IOException, CommunicateTimeoutException, CommunicateInterruptException {
		// From here on abort() does nothing, so send and receive can't be interrupted by it.
		checkAbortedAndDisabledAbort();
		// The length goes high byte first; for example, 300 bytes are prefixed with 0x01 0x2C.
		socket.getOutputStream().write(BytesUtil.merage(new byte[] { (byte) (data.length >> 8 & 0xff), (byte) (data.length & 0xff) }, data));
	}

	@Override
	public byte[] receive() throws IOException, CommunicateTimeoutException, CommunicateInterruptException {
		InputStream is = socket.getInputStream();
		byte[] buffer = new byte[50];
		// 接收2个字节
		long beginTime = System.currentTimeMillis();
		// Polls available() every 100 ms until the two header bytes have arrived, or throws once
		// timeout seconds pass.
		while (is.available() < 2) {
			if (isTimeout(beginTime, timeout * 1000)) {
				throw new CommunicateTimeoutException("数据接收超时", false);
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		is.read(buffer, 0, 2);
		// Masking stops sign extension of the signed bytes; for example, 0x01 and 0xAC give 256 +
		// 172 = 428, not a negative value.
		int total = (buffer[0] << 8) & 0xff00 | buffer[1] & 0xff;
		// The timer restarts, so the header and the body each get the full timeout.
		beginTime = System.currentTimeMillis();
		while (is.available() < total) {
			if (isTimeout(beginTime, timeout * 1000)) {
				// Any partial body already buffered is read and dropped before the timeout is
				// thrown.
				if (is.available() > 0) {
					buffer = new byte[is.available()];
					is.read(buffer);
				}
				throw new CommunicateTimeoutException("数据接收超时", false);
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		buffer = new byte[total];
		is.read(buffer);
		return buffer;
	}

	/**
	 * Strictly greater, so the elapsed time must exceed the limit.
	 */
	private boolean isTimeout(long beginTime, int timeout) {
		return System.currentTimeMillis() - beginTime > timeout;
	}

	@Override
	public void disconnect() throws IOException, CommunicateInterruptException {
		if (socket.isConnected()) {
			socket.close();
		}
		// After this, send and receive need a fresh connect().
		socket = null;
	}

	@Override
	public boolean isSimpleIO() {
		return false;
	}

	@Override
	public byte[] simpleSendAndReceive(SocketAddress localAddress, byte[] data) throws IOException, CommunicateTimeoutException, CommunicateInterruptException {
		return null;
	}

	@Override
	public void abort() {
		// The socket check is made outside the lock; abort() before connect() or after
		// disconnect() does nothing.
		if (socket != null) {
			synchronized (this) {
				// Sharing the lock with checkAbortedAndDisabledAbort means abort either lands
				// before send turns it off, and send then throws, or not at all. Closing the
				// socket makes a blocked connect fail with IOException, which connect() turns into
				// CommunicateInterruptException.
				if (isAbortEnabled && !isAbort) {
					try {
						isAbort = true;
						socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private void checkAbortedAndDisabledAbort() throws CommunicateInterruptException {
		synchronized (this) {
			isAbortEnabled = false;
			if (isAbort) {
				throw new CommunicateInterruptException();
			}
		}
	}
}
