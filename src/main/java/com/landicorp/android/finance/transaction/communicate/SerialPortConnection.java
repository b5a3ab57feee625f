/*
 * Frames messages over a serial port as 0x02, a 2-byte BCD length, the payload, 0x03, and an XOR
 * check byte. connect opens the port, initialises it and clears pending input, and send writes one
 * frame. receive scans byte by byte for 0x02, then reads the length, payload and trailer and
 * verifies them. simpleSendAndReceive has the same body as receive and never writes its data
 * argument. Every failure path closes the port. abort sets a flag and closes the port, and the
 * flag is reported as an interrupt, then reset, at the next failure path.
 */
package com.landicorp.android.finance.transaction.communicate;

import com.landicorp.android.eptapi.device.SerialPort;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.transaction.exception.CommunicateInterruptException;
import com.landicorp.android.finance.transaction.exception.CommunicateRejectException;
import com.landicorp.android.finance.transaction.exception.CommunicateTimeoutException;
import com.landicorp.android.finance.transaction.util.FieldTypeUtil;

import java.io.IOException;
import java.net.SocketAddress;

public class SerialPortConnection implements Connection {

	private SerialPort serialPort;

	/**
	 * Both timeouts are in milliseconds and are passed straight to the SerialPort calls.
	 */
	private int sendTimeout = 5 * 1000;
	private int recvTimeout = 5 * 1000;

	public SerialPortConnection(SerialPort serialPort) {
		this.serialPort = serialPort;
	}

	private volatile boolean isAbort;

	@Override
	public boolean isSimpleIO() {
		return false;
	}

	@Override
	public byte[] simpleSendAndReceive(SocketAddress addr, byte[] data)
			throws IOException, CommunicateTimeoutException,
			CommunicateRejectException, CommunicateInterruptException {
		long timeoutStartTime = System.currentTimeMillis();
		byte[] firstRecv = new byte[1];

		// Loops while single-byte reads succeed, discarding bytes other than 0x02 with a 100 ms
		// pause after each. A read that returns anything but 1 ends the loop in a timeout.
		while (1 == serialPort.read(firstRecv, recvTimeout)) {// 读取数据
			if (System.currentTimeMillis() - timeoutStartTime > recvTimeout) {
				// If abort was requested, this throws the interrupt instead, and the port that
				// abort already closed is not closed again here.
				checkAbortedAndDisabledAbort();
				serialPort.close();
				throw new CommunicateTimeoutException("\u901a\u8baf\u5931\u8d25\n\u6570\u636e\u63a5\u6536\u8d85\u65f6", false);
			} else if (firstRecv[0] == 0x02) {
				byte[] lenData = new byte[2];
				if (lenData.length != serialPort.read(lenData, recvTimeout)) {
					checkAbortedAndDisabledAbort();
					serialPort.close();
					throw new CommunicateTimeoutException("\u901a\u8baf\u5931\u8d25\n\u6570\u636e\u63a5\u6536\u8d85\u65f6", false);
				}
				// The length is BCD: bytes 0x01 0x23 become the text 0123, which parses to 123.
				int len = Integer.parseInt(BytesUtil.bytes2HexString(lenData));
				byte[] data_buf = new byte[len];
				if (data_buf.length != serialPort.read(data_buf, recvTimeout)) {
					checkAbortedAndDisabledAbort();
					serialPort.close();
					throw new CommunicateTimeoutException("\u901a\u8baf\u5931\u8d25\n\u6570\u636e\u63a5\u6536\u8d85\u65f6", false);
				}
				byte[] dataEncd = new byte[2];
				if (dataEncd.length != serialPort.read(dataEncd, recvTimeout)) {
					checkAbortedAndDisabledAbort();
					serialPort.close();
					throw new CommunicateTimeoutException("\u901a\u8baf\u5931\u8d25\n\u6570\u636e\u63a5\u6536\u8d85\u65f6", false);
				}
				if (dataEncd[0] != 0x03) {
					serialPort.close();
					throw new IOException();
				}
				int xor = 0;
				for (int i = 0; i < lenData.length; i++) {
					xor = xor ^ lenData[i];
				}
				for (int i = 0; i < data_buf.length; i++) {
					xor = xor ^ data_buf[i];
				}
				// Sign extension is the same on every byte, so the int result matches dataEncd[1]
				// compared as a sign-extended byte.
				xor = xor ^ 0x03;
				if (xor != dataEncd[1]) {
					checkAbortedAndDisabledAbort();
					serialPort.close();
					throw new IOException();
				}

				FieldTypeUtil.logBuffer("SerialPortConnection-resp", data_buf);

				return data_buf;
			}
			try {
				Thread.sleep(100, 0);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				serialPort.close();
				throw new CommunicateInterruptException();
			}
		}

		checkAbortedAndDisabledAbort();
		serialPort.close();
		throw new CommunicateTimeoutException("\u901a\u8baf\u5931\u8d25\n\u6570\u636e\u63a5\u6536\u8d85\u65f6", false);
	}

	@Override
	public void connect(SocketAddress addr) throws IOException,
			CommunicateTimeoutException, CommunicateInterruptException {
		if (serialPort.open() != 0) {
			throw new IOException();
		}
		// A new connect is needed after any failure or abort, because those paths close the port.
		serialPort.init(4, 78, 8);
		serialPort.clearInputBuffer();
	}

	@Override
	public void send(byte[] data) throws IOException,
			CommunicateTimeoutException, CommunicateInterruptException {
		// Encodes the length as BCD: 123 becomes 0123, which becomes bytes 0x01 0x23.
		byte[] length = BytesUtil.hexString2Bytes(String.format("%04d",
				data.length));
		// 末尾字节预留给校验值
		byte[] sendData = BytesUtil.merage(new byte[] { 0x02, }, length, data,
				new byte[] { 0x03, 0x00 });
		byte xor = 0x00;
		// Covers the length, the payload and the 0x03, but not the leading 0x02 or the
		// placeholder. For example, payload AA BB gives the frame 02 00 02 AA BB 03 and the check
		// 00^02^AA^BB^03 = 0x10.
		for (int i = 1; i < sendData.length - 1; i++) {
			xor ^= sendData[i];
		}
		sendData[sendData.length - 1] = xor;

		FieldTypeUtil.logBuffer("SerialPortConnection", sendData);

		// A short write is treated as a failure; partial sends are not retried.
		if (sendData.length != serialPort.write(sendData, sendTimeout)) {// TODO
			// 拆包发送、超时计时
			checkAbortedAndDisabledAbort();
			serialPort.close();
			throw new IOException();
		}
		try {
			// Waits 500 ms after a full write. An interrupt during this pause is printed and
			// ignored.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public byte[] receive() throws IOException, CommunicateTimeoutException,
			CommunicateInterruptException {
		long timeoutStartTime = System.currentTimeMillis();
		byte[] firstRecv = new byte[1];

		// Same scan, framing and checks as simpleSendAndReceive, measured against one recvTimeout
		// window that starts on entry.
		while (1 == serialPort.read(firstRecv, recvTimeout)) {// 读取数据
			if (System.currentTimeMillis() - timeoutStartTime > recvTimeout) {
				checkAbortedAndDisabledAbort();
				serialPort.close();
				throw new CommunicateTimeoutException("\u901a\u8baf\u5931\u8d25\n\u6570\u636e\u63a5\u6536\u8d85\u65f6", false);
			} else if (firstRecv[0] == 0x02) {
				byte[] lenData = new byte[2];
				if (lenData.length != serialPort.read(lenData, recvTimeout)) {
					checkAbortedAndDisabledAbort();
					serialPort.close();
					throw new CommunicateTimeoutException("\u901a\u8baf\u5931\u8d25\n\u6570\u636e\u63a5\u6536\u8d85\u65f6", false);
				}
				int len = Integer.parseInt(BytesUtil.bytes2HexString(lenData));
				byte[] data_buf = new byte[len];
				if (data_buf.length != serialPort.read(data_buf, recvTimeout)) {
					checkAbortedAndDisabledAbort();
					serialPort.close();
					throw new CommunicateTimeoutException("\u901a\u8baf\u5931\u8d25\n\u6570\u636e\u63a5\u6536\u8d85\u65f6", false);
				}
				byte[] dataEncd = new byte[2];
				if (dataEncd.length != serialPort.read(dataEncd, recvTimeout)) {
					checkAbortedAndDisabledAbort();
					serialPort.close();
					throw new CommunicateTimeoutException("\u901a\u8baf\u5931\u8d25\n\u6570\u636e\u63a5\u6536\u8d85\u65f6", false);
				}
				if (dataEncd[0] != 0x03) {
					serialPort.close();
					throw new IOException();
				}
				int xor = 0;
				for (int i = 0; i < lenData.length; i++) {
					xor = xor ^ lenData[i];
				}
				for (int i = 0; i < data_buf.length; i++) {
					xor = xor ^ data_buf[i];
				}
				xor = xor ^ 0x03;
				if (xor != dataEncd[1]) {
					checkAbortedAndDisabledAbort();
					serialPort.close();
					throw new IOException();
				}

				FieldTypeUtil.logBuffer("SerialPortConnection-resp", data_buf);

				return data_buf;
			}
			try {
				Thread.sleep(100, 0);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				serialPort.close();
				throw new CommunicateInterruptException();
			}
		}

		checkAbortedAndDisabledAbort();
		serialPort.close();
		throw new CommunicateTimeoutException("\u901a\u8baf\u5931\u8d25\n\u6570\u636e\u63a5\u6536\u8d85\u65f6", false);
	}

	@Override
	public void disconnect() throws IOException, CommunicateInterruptException {
		serialPort.close();
	}

	public int getSendTimeout() {
		return sendTimeout;
	}

	public void setSendTimeout(int sendTimeout) {
		this.sendTimeout = sendTimeout;
	}

	public int getRecvTimeout() {
		return recvTimeout;
	}

	public void setRecvTimeout(int recvTimeout) {
		this.recvTimeout = recvTimeout;
	}

	@Override
	public void abort() {
		// Closing the port makes a blocked read return short, so receive reaches
		// checkAbortedAndDisabledAbort and throws the interrupt.
		isAbort = true;
		serialPort.close();
	}

	private void checkAbortedAndDisabledAbort()
			throws CommunicateInterruptException {
		// The flag is reset as it is reported, so only the first failure after an abort becomes an
		// interrupt.
		if (isAbort) {
			isAbort = false;
			throw new CommunicateInterruptException();
		}
	}
}
