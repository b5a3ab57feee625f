/*
 * Opens a length-prefixed TLS client connection to a primary host and an optional backup host,
 * both read from settings. connect builds sockets from getSSLContext and tries each configured
 * host in turn until one connects or the overall timeout passes. send writes a 2-byte big-endian
 * length followed by the payload, and receive reads the same framing back, so connect must succeed
 * before either is called. abort may run on another thread, but it closes the socket only while
 * isAbortEnabled is true: connect sets the flag and send clears it under the same lock. Once a
 * request is sent, abort no longer closes the socket.
 */
package com.landicorp.android.finance.transaction.communicate;

import android.util.Log;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.transaction.exception.CommunicateInterruptException;
import com.landicorp.android.finance.transaction.exception.CommunicateRejectException;
import com.landicorp.android.finance.transaction.exception.CommunicateTimeoutException;
import com.landicorp.android.finance.transaction.util.SyncedSettings;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.util.ByteArrayBuffer;

public class SSLSocketConnection implements Connection {

	private static final String TAG = "SSLConnection";
	private String ip;
	private int port;
	/**
	 * Backup host; null means no backup, and connect then skips its slot.
	 */
	private String ip2;
	private int port2;
	private Socket socket;
	private int timeout;
	/**
	 * Set true by connect and cleared by send under the object lock; abort does nothing while it
	 * is false.
	 */
	private volatile boolean isAbortEnabled;
	/**
	 * No method in this class clears this flag. After one abort, every later connect retry and
	 * every send throws CommunicateInterruptException.
	 */
	private volatile boolean isAbort;

	private static final String CLIENT_KEY_MANAGER = "X509";// 客户端密钥管理器
	private static final String CLIENT_TRUST_MANAGER = "X509";// 客户端信任证书管理器
	private static final String CLIENT_AGREEMENT = "SSL";// 使用协议
	private CertInfo mcertInfo;

	/**
	 * Supplies certificate locations and the password. Only the CA path must be given; a null from
	 * the other getters means no client certificate or no password.
	 */
	public static abstract class CertInfo {

		public abstract String getCAFilePath();

		public String getClientCertPath() {
			return null;
		}

		public String getClientKey() {
			return null;
		}

		public String getCAPassword() {
			return null;
		}

	}

	/**
	 * host.port and timeout must parse as integers or construction throws; timeout is in seconds.
	 * The backup host is kept only if host.port2 is set and parses.
	 */
	public SSLSocketConnection(SyncedSettings settings, CertInfo certInfo) {
		mcertInfo = certInfo;

		this.ip = settings.getValue("host.ip");
		this.port = Integer.parseInt(settings.getValue("host.port"));
		this.ip2 = settings.getValue("host.ip2");
		// The backup is kept only when both host.ip2 and a parseable host.port2 exist. Otherwise
		// ip2 is reset to null and port2 stays 0.
		if (null != ip2) {
			String port2Value = settings.getValue("host.port2");
			if (null != port2Value) {

				try {
					this.port2 = Integer.parseInt(port2Value);

				} catch (NumberFormatException numberFormatException) {
					this.ip2 = null;
				}
			} else {// 未配置备份端口，则不使用备份主机
				this.ip2 = null;
			}
		}
		this.timeout = Integer.parseInt(settings.getValue("timeout"));
	}

	/**
	 * Returns an unconnected socket so connect can optionally bind it first and then connect with
	 * its own per-attempt timeout. A null context, meaning any keystore or certificate setup
	 * failure, becomes an IOException.
	 */
	protected Socket createSocket() throws IOException,
			CommunicateTimeoutException, CommunicateInterruptException {
		final SSLContext sslContext = getSSLContext();
		if (null == sslContext) {
			throw new IOException("\u516c\u94a5\u8bc1\u4e66\u52a0\u8f7d\u5931\u8d25");
		}
		SocketFactory sf = sslContext.getSocketFactory();
		Socket ss = (SSLSocket) sf.createSocket();
		return ss;
	}

	protected Socket createSocket(String ip2, int port2) throws IOException,
			CommunicateTimeoutException, CommunicateInterruptException {
		final SSLContext sslContext = getSSLContext();
		if (null == sslContext) {
			throw new IOException("\u516c\u94a5\u8bc1\u4e66\u52a0\u8f7d\u5931\u8d25");
		}
		SocketFactory sf = sslContext.getSocketFactory();
		Socket ss = (SSLSocket) sf.createSocket(ip2, port2);
		ss.setSoTimeout(timeout);
		return ss;
	}

	public void connect(SocketAddress addr) throws IOException,
			CommunicateTimeoutException, CommunicateInterruptException {

		isAbortEnabled = true;

		socket = createSocket();
		// One start time covers every host and every round. For example, timeout 30 gives a 30000
		// ms total budget, and each single attempt may take up to 3000 ms of it.
		long beginTime = System.currentTimeMillis();// 超时--，对多个IP循环，采用起始时间判断超时
		int timeoutMSec = timeout * 1000;// 毫秒
		int timeoutOfOneConnect = 3000;// 每次连接时间最多3秒钟
		boolean isConnected = false;
		// When ip2 is null, the null check below skips that slot, so its port value of 0 is never
		// used.
		String[] allIp = { ip, ip2 };// 默认存在ip2
		int[] allPort = { port, port2 };// 默认存在ip2

		// Repeats full rounds over the hosts. The loop ends only on success or by an exception:
		// overall timeout, abort, or an IOException from createSocket.
		do {// 设定总超时，如果多个IP循环连接
			for (int i = 0; i < allIp.length; i++) {
				if (allIp[i] == null) {
					continue;
				}
				try {
					Log.i(TAG, "connecting--------------addr[" + allIp[i]
							+ ":" + allPort[i] + "]---------------");
					if (addr != null) {
						try {// 避免因本地端口被占用或IP地址释放失败导致的异常
							// On BindException a fresh unbound socket replaces this one, and the
							// connect goes ahead without a local bind.
							socket.bind(addr);
						} catch (BindException bindException) {
							Log.w(TAG,
									"bind-fail ---------------------------------:::::::::: "
											+ addr.toString());
							socket = createSocket();
						}
					}
					socket.connect(new InetSocketAddress(allIp[i], allPort[i]),
							timeoutOfOneConnect);// 无异常，直接不再循环多个IP、跳出
					isConnected = true;
					// Leaves the host loop; the outer loop then ends because isConnected is true.
					break;
				} catch (IOException e) {
					checkAbortedOnConnecting();// 判断当前用户是否取消异常
					// The total budget is checked only after a failed attempt, so the real wait
					// can run past it by up to one 3 s attempt.
					if (isTimeout(beginTime, timeoutMSec)) {
						throw new CommunicateTimeoutException("\u670d\u52a1\u5668\u8fde\u63a5\u8d85\u65f6", true);
					}
					// Refused or bind failures return quickly, so this waits out a full 3 s in 100
					// ms steps, polling for abort, before the next host. A connect timeout has
					// already spent its 3 s and skips this wait.
					if (e instanceof BindException
							|| e instanceof ConnectException) {
						long timeoutOnFailStart = System.currentTimeMillis();
						do {
							checkAbortedOnConnecting();// 判断当前用户是否取消
							try {
								Thread.sleep(100, 0);
							} catch (InterruptedException interruptedException) {
							}
						} while (!isTimeout(timeoutOnFailStart,
								timeoutOfOneConnect));
					}
					// A socket whose connect failed is not reused; the next attempt gets a new
					// one.
					socket = createSocket();// 在设置超时异常或者无效IP地址情况下重新创建Socket
				}
			}
		} while (!isConnected);
	}

	/**
	 * Returns null on any exception after printing it, and callers turn that null into an
	 * IOException. Key managers are passed only when a client certificate path is set; trust comes
	 * from the keystore that TrustCertInstall returns when a CA path is set.
	 */
	private SSLContext getSSLContext() {
		SSLContext sslContext = null;
		try {
			sslContext = SSLContext.getInstance(CLIENT_AGREEMENT);
			// 客户端信任证书管理器
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(CLIENT_TRUST_MANAGER);// 信任证书管理器
			KeyManagerFactory kmf = null;// 密钥管理器
			// 密钥库KeyStore
			KeyStore kks = KeyStore.getInstance(KeyStore.getDefaultType());
			KeyStore tks = KeyStore.getInstance(KeyStore.getDefaultType());
			if (null != mcertInfo.getClientCertPath()) {// 指定则使用
				kmf = KeyManagerFactory.getInstance(CLIENT_KEY_MANAGER);
				// 加载KeyStore证书
				FileInputStream certIn = new FileInputStream(
						mcertInfo.getClientCertPath());
				try {
					// The same client key string serves as both the keystore password and the key
					// password in kmf.init.
					kks.load(
							certIn,
							mcertInfo.getClientKey() == null ? null : mcertInfo
									.getClientKey().toCharArray());
				} finally {
					// The stream is closed even when load throws.
					certIn.close();
				}
				// 初始化密钥管理器
				kmf.init(
						kks,
						mcertInfo.getClientKey() == null ? null : mcertInfo
								.getClientKey().toCharArray());
			}
			// 如果指定了CA文件，安装之
			if (null != mcertInfo.getCAFilePath()) {
				TrustCertInstall trustCertInstall = new TrustCertInstall(
						mcertInfo);
				tks = trustCertInstall.install();
			}
			// 初始化信任库，加载信任证书
			tmf.init(tks);
			// 初始化SSL上下文
			sslContext
					.init(kmf == null ? null : kmf.getKeyManagers(),
							tmf.getTrustManagers(), null);
			return sslContext;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public byte[] receive() throws IOException, CommunicateTimeoutException,
			CommunicateInterruptException {
		// Each call reads one frame. Both reads use the timeout in seconds converted to
		// milliseconds.
		InputStream in = socket.getInputStream();
		Log.d(TAG, "start read");
		byte[] bs = readFixLenData(2, in, timeout * 1000);
		// & binds tighter than |, so each byte is masked before the two are joined, and sign
		// extension cannot leak in. For example, bytes 0x01 and 0xC8 give 0x0100 | 0x00C8 = 456,
		// so len ranges from 0 to 65535.
		int len = 0x0000ff00 & (bs[0] << 8) | 0x000000ff & bs[1];
		Log.d(TAG, "read len=[" + len + "]");
		if (len > 0) {
			return readFixLenData(len, in, timeout * 1000);
		} else {
			// A zero length is treated as a failed read.
			throw new IOException();
		}
	}

	public void send(byte[] data) throws IOException,
			CommunicateTimeoutException, CommunicateInterruptException {
		// Runs first, so an abort already requested stops the send before anything is written, and
		// any later abort call becomes a no-op.
		checkAbortedAndDisabledAbort();

		// The header holds the low 16 bits of the length, high byte first. For example, 300 bytes
		// gives 0x01 0x2C.
		socket.getOutputStream().write(
				BytesUtil.merage(
						new byte[] { (byte) (data.length >> 8 & 0xff),
								(byte) (data.length & 0xff) }, data));

	}

	/***********************
	 * 读取指定长度的数据
	 * 
	 * @param len
	 * @param in
	 * @param timeout
	 * @return
	 * @throws IOException
	 * @throws CommunicateTimeoutException
	 ***************************/
	private byte[] readFixLenData(int len, InputStream in, int timeout)
			throws IOException, CommunicateTimeoutException,
			CommunicateInterruptException {
		// Polls until len bytes have arrived or timeout ms have passed since entry. Each pass
		// sleeps 100 ms and then reads. SO_TIMEOUT is set to the same value so one blocking read
		// cannot run past it. A SocketTimeoutException counts as no data, and so does a -1
		// end-of-stream, which therefore ends in the timeout exception.
		int count = len;
		ByteArrayBuffer data = new ByteArrayBuffer(len);
		byte[] buffer = new byte[len];
		long startTime = System.currentTimeMillis();
		int readen = 0;
		socket.setSoTimeout(timeout);
		do {
			if (isTimeout(startTime, timeout)) {
				throw new CommunicateTimeoutException("\u6570\u636e\u63a5\u6536\u8d85\u65f6", false);
			}
			try {
				Thread.sleep(100, 0);
			} catch (InterruptedException e) {
			}
			try {
				readen = in.read(buffer, 0, buffer.length);
			} catch (SocketTimeoutException e) {
				readen = 0;
			}
			if (readen > 0) {
				// The final chunk: only the count bytes still owed are appended, and the loop
				// ends.
				if (count <= readen) {
					data.append(buffer, 0, count);
					break;
				} else {
					data.append(buffer, 0, readen);
					count -= readen;
				}
			}
		} while (true);

		return data.toByteArray();

	}

	private byte[] recvSSLData(InputStream is) throws IOException,
			CommunicateTimeoutException, CommunicateInterruptException {
		ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(1024);
		long startTime = System.currentTimeMillis();
		try {
			InputStream socketIn = socket.getInputStream();
			timeout /= 2;
			// 等待至少2字节长度头
			while (socketIn.available() < 2) {
				if (isTimeout(startTime, timeout * 1000)) {
					Log.w(TAG, "############################======11====timeout"
							+ timeout);
					break;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
			int lenRead = socketIn.available();
			Log.w(TAG, "############################==========socketIn.len====["
					+ lenRead + "]");
			lenRead = 1;
			if (lenRead == 0) {
				InputStreamReader in = new InputStreamReader(socketIn);
				char[] buf = new char[1024];
				int readen;
				while ((readen = in.read(buf)) > 0) {
					byteArrayBuffer.append(buf, 0, readen);
				}
				Log.w(TAG, "#####################byteArrayBuffer == size ===["
						+ byteArrayBuffer.length() + "]");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new CommunicateTimeoutException("\u6570\u636e\u683c\u5f0f\u4e0d\u4e00\u81f4", false);
		}
		if (byteArrayBuffer.length() < 2) {
			throw new CommunicateTimeoutException("\u6570\u636e\u63a5\u6536\u8d85\u65f6", false);
		}
		return BytesUtil.subBytes(byteArrayBuffer.toByteArray(), 2,
				byteArrayBuffer.length() - 2);
	}

	/****************
	 * 断开连接，关闭通道
	 * 
	 * @throws CommunicateInterruptException
	 * @throws IOException
	 ************************/
	public void disconnect() throws IOException, CommunicateInterruptException {

		// An unconnected socket is simply dropped. A connected one is closed on a helper thread
		// while this thread waits 200 ms.
		if (socket.isConnected()) {
			final Socket closing = socket;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						closing.close();
						// Clears the field only if it still holds the socket being closed, so a
						// socket created by a later connect is left alone.
						if (socket == closing) {
							socket = null;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).start();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
			}
		} else {
			socket = null;
		}
	}

	private boolean isTimeout(long startTime, int timeoutMSec) {
		// Strictly greater, so exactly timeoutMSec elapsed does not yet count as a timeout.
		return System.currentTimeMillis() - startTime > timeoutMSec;
	}

	public void abort() {
		if (socket != null) {
			// Under the same lock as checkAbortedAndDisabledAbort, so an abort cannot slip in
			// between send disabling abort and checking the flag. Closing the socket makes a
			// connect that is blocked in socket.connect fail with an IOException, and its handler
			// then calls checkAbortedOnConnecting.
			synchronized (this) {
				if (isAbortEnabled && !isAbort) {
					isAbort = true;
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								socket.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}).start();

					try {
						Thread.sleep(200);
					} catch (InterruptedException e1) {
					}
				}
			}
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

	private void checkAbortedOnConnecting()
			throws CommunicateInterruptException, IOException {
		// Closes a connected socket before throwing so the interrupt does not leave it open.
		if (isAbort) {
			if (socket != null && socket.isConnected())
				socket.close();
			throw new CommunicateInterruptException();
		}
	}

	private void checkAbortedAndDisabledAbort()
			throws CommunicateInterruptException {
		synchronized (this) {
			isAbortEnabled = false;
			if (isAbort) {
				throw new CommunicateInterruptException();
			}
		}
	}
}
