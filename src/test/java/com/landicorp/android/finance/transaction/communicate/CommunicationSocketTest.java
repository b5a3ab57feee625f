package com.landicorp.android.finance.transaction.communicate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.packet.ISO8583ConfigLoader;
import com.landicorp.android.finance.transaction.util.SyncedSettings;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A packet carried by Communication over SocketConnection to a server on 127.0.0.1, and the
 * failures that must still end with a result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommunicationSocketTest {
	private static final byte[] HEADER = {0x60, 0x00, 0x09, 0x00, 0x00};

	private int result = -1;
	private String message;

	static class Factory extends AbstractConnectionFactory<ISO8583Packet> {
		private final boolean header;
		Factory(boolean header) {
			this.header = header;
		}
		public Connection createConnection(SyncedSettings settings) {
			return new SocketConnection(settings);
		}
		public MacCalculator createMacCalculator() {
			return null;
		}
		public PacketHeaderHandler createPacketHeaderHandler(SyncedSettings settings) {
			return !header ? null : new PacketHeaderHandler() {
				public byte[] makeHeader() {
					return HEADER;
				}
				public byte[] getHeader(byte[] response) {
					return Arrays.copyOf(response, HEADER.length);
				}
			};
		}
	}

	private static boolean loaded;

	private static synchronized ISO8583Packet packet(boolean response) {
		PacketFactory factory = PacketFactory.getDefaultFactory();
		if (!loaded) {
			factory.addConfig(new ISO8583ConfigLoader().load(null, "packet8583.xml", ISO8583PacketTest.opener(null)));
			loaded = true;
		}
		ISO8583Packet p = (ISO8583Packet) (response ? factory.createResponsePacket(null, null) : factory.createPacket(null, null));
		p.setApplicationName("UNIONPAY");
		p.setArea("POS");
		return p;
	}

	private void transfer(SyncedSettings settings, boolean header, ISO8583Packet request, ISO8583Packet response) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		Communication c = Communication.getInstance();
		c.init(RuntimeEnvironment.getApplication(), settings);
		c.setOnTransferResultListener(new Communication.OnTransferResultListener() {
			public void onTransferFinish(int r, String msg) {
				result = r;
				message = msg;
				done.countDown();
			}
		});
		c.transferPacket(new Factory(header), request, response, false);
		assertTrue("no result", done.await(20, TimeUnit.SECONDS));
	}

	private static SyncedSettings settings(String... pairs) {
		SyncedSettings s = new SyncedSettings(RuntimeEnvironment.getApplication(), "comm_test.dat");
		for (String k : new String[] {"type", "host.ip", "host.port", "host.ip2", "host.port2", "timeout", "keep_alive"}) {
			s.remove(k);
		}
		for (int i = 0; i < pairs.length; i += 2) {
			s.setValue(pairs[i], pairs[i + 1]);
		}
		return s;
	}

	/** answers one framed request with header + 0210 echoing fields 11, 41 and 42 */
	private static Thread host(final ServerSocket server, final boolean header, final byte[][] seen) {
		Thread t = new Thread() {
			public void run() {
				try (Socket s = server.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					byte[] frame = new byte[in.readUnsignedShort()];
					in.readFully(frame);
					seen[0] = frame;
					int skip = header ? HEADER.length : 0;
					ISO8583Packet req = packet(false);
					if (!req.fromBinary(Arrays.copyOfRange(frame, skip, frame.length))) {
						return;
					}
					ISO8583Packet resp = packet(false);
					resp.setField(0, "0210");
					resp.setField(11, req.getField(11));
					resp.setField(39, "00");
					resp.setField(41, req.getField(41));
					resp.setField(42, req.getField(42));
					resp.setField(62, "31");
					byte[] body = resp.toBinary();
					byte[] reply = header ? BytesUtil.merage(new byte[] {0x60, 0, 0, 0, 9}, body) : body;
					OutputStream out = s.getOutputStream();
					out.write(new byte[] {(byte) (reply.length >> 8), (byte) reply.length});
					out.write(reply);
					out.flush();
					Thread.sleep(200);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
		return t;
	}

	private static ISO8583Packet request() {
		ISO8583Packet p = packet(false);
		p.setField(0, "0200");
		p.setField(3, "000000");
		p.setField(11, "000042");
		p.setField(41, "12345678");
		p.setField(42, "123456789012345");
		return p;
	}

	@Test
	public void exchangeOverLoopback() throws Exception {
		for (boolean header : new boolean[] {true, false}) {
			try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				byte[][] seen = new byte[1][];
				Thread t = host(server, header, seen);
				ISO8583Packet request = request();
				ISO8583Packet response = packet(true);
				transfer(settings("type", "nul_socket", "host.ip", "127.0.0.1", "host.port", "" + server.getLocalPort(), "timeout", "5"),
						header, request, response);
				t.join(5000);
				assertEquals(message, Communication.RESULT_SUCCESS, result);
				byte[] sent = request.toBinary();
				assertArrayEquals(header ? BytesUtil.merage(HEADER, sent) : sent, seen[0]);
				assertEquals("0210", response.getField(0));
				assertEquals("00", response.getField(39));
				assertEquals("000042", response.getField(11));
				assertEquals("3331", response.getField(62));	// binary in the response layout
				assertArrayEquals(header ? new byte[] {0x60, 0, 0, 0, 9} : new byte[0], response.getHeader());
			}
		}
	}

	@Test
	public void failuresStillReport() throws Exception {
		// no host.port: the connection can't be made
		transfer(settings("type", "nul_socket", "host.ip", "127.0.0.1", "timeout", "1"), true, request(), packet(true));
		assertEquals(Communication.RESULT_OTHER_ERROR, result);

		// the primary refuses and the backup has no port: tried until the timeout
		int closed;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closed = s.getLocalPort();
		}
		transfer(settings("type", "nul_socket", "host.ip", "127.0.0.1", "host.port", "" + closed, "host.ip2", "127.0.0.1", "timeout", "1"),
				true, request(), packet(true));
		assertEquals(Communication.RESULT_CONNECT_TIMEOUT, result);
	}
}
