package com.landicorp.android.finance.transaction.communicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.landicorp.android.eptandapi.pinpad.Pinpad;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.packet.ISO8583ConfigLoader;
import com.landicorp.android.finance.transaction.util.SyncedSettings;
import com.landicorp.android.hoststub.AcquirerHost;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app's messages to the acquirer host stand-in on 127.0.0.1, over the app's communication path
 * joined as its connection factory joins it: ISO8583 packet, SocketConnection, the 11-byte header
 * from tpdu/app_ver and the ECB MAC through the PIN pad, after a sign-on whose keys are loaded
 * under the terminal's master key and checked against their check values.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AcquirerHostTest {
	private static final String TMK = "0123456789ABCDEFFEDCBA9876543210";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private AcquirerHost host;
	private Pinpad pinpad;
	private SyncedSettings settings;
	private int result;
	private int trace;

	/** UnionPayConnectionFactory's joins, without the modem and serial branches */
	class Factory extends AbstractConnectionFactory<ISO8583Packet> {
		public Connection createConnection(SyncedSettings s) {
			return new SocketConnection(s);
		}
		public MacCalculator createMacCalculator() {
			return new ECBMacCaculator(pinpad);
		}
		public PacketHeaderHandler createPacketHeaderHandler(final SyncedSettings s) {
			return new PacketHeaderHandler() {
				public byte[] makeHeader() {
					return BytesUtil.hexString2Bytes(s.getValue("tpdu") + "603200" + s.getValue("app_ver"));
				}
				public byte[] getHeader(byte[] response) {
					return BytesUtil.subBytes(response, 0, 11);
				}
			};
		}
	}

	@Before
	public void setUp() throws Exception {
		System.setProperty("pinpad.store", new File(tmp.getRoot(), "store.txt").getPath());
		pinpad = new Pinpad(2, "IPP");
		assertTrue(pinpad.open());
		assertTrue(pinpad.format());
		assertTrue(pinpad.loadMainKey(1, BytesUtil.hexString2Bytes(TMK)));
		pinpad.close();
		host = new AcquirerHost(TMK, "123456", new File("."));
		settings = new SyncedSettings(RuntimeEnvironment.getApplication(), "comm_host.dat");
		settings.setValue("type", "nul_socket");
		settings.setValue("host.ip", "127.0.0.1");
		settings.setValue("host.port", "" + host.start());
		settings.setValue("timeout", "10");
		settings.setValue("keep_alive", "true");
		settings.setValue("tpdu", "6000090000");
		settings.setValue("app_ver", "320001");
		Communication.getInstance().init(RuntimeEnvironment.getApplication(), settings);
	}

	@After
	public void tearDown() throws Exception {
		host.stop();
		System.clearProperty("pinpad.store");
	}

	private static ISO8583Packet packet(boolean response) {
		if (PacketFactory.getDefaultFactory().getConfig("UNIONPAY", "POS") == null) {
			PacketFactory.getDefaultFactory().addConfig(new ISO8583ConfigLoader().load(null, "packet8583.xml", ISO8583PacketTest.opener(null)));
		}
		ISO8583Packet p = (ISO8583Packet) (response ? PacketFactory.getDefaultFactory().createResponsePacket(null, null)
				: PacketFactory.getDefaultFactory().createPacket(null, null));
		p.setApplicationName("UNIONPAY");
		p.setArea("POS");
		return p;
	}

	private ISO8583Packet request(String mti, String proc, String f60) {
		ISO8583Packet p = packet(false);
		p.setField(0, mti);
		if (proc != null) {
			p.setField(3, proc);
		}
		p.setField(11, String.format("%06d", ++trace));
		p.setField(41, "12345678");
		p.setField(42, "123456789012345");
		p.setField(60, f60);
		return p;
	}

	private ISO8583Packet send(ISO8583Packet request, boolean sign) throws Exception {
		if (sign) {
			request.setField(64, "0000000000000000");
		}
		ISO8583Packet response = packet(true);
		final CountDownLatch done = new CountDownLatch(1);
		Communication.getInstance().setOnTransferResultListener(new Communication.OnTransferResultListener() {
			public void onTransferFinish(int r, String msg) {
				result = r;
				done.countDown();
			}
		});
		Communication.getInstance().transferPacket(new Factory(), request, response, sign);
		assertTrue("no result", done.await(20, TimeUnit.SECONDS));
		assertEquals(String.format("%04d", Integer.parseInt(request.getField(0)) + 10), response.getField(0));
		assertEquals(request.getField(11), response.getField(11));
		assertEquals(request.getField(41), response.getField(41));
		assertEquals(request.getField(42), response.getField(42));
		return response;
	}

	/** sign-on with 3DES keys; they load under the master key and match their check values */
	private void signOn() throws Exception {
		ISO8583Packet resp = send(request("0800", null, "00000001003"), false);
		assertEquals(Communication.RESULT_SUCCESS, result);
		assertEquals("00", resp.getField(39));
		assertEquals("003", resp.getField(60).substring(8));
		byte[] keys = BytesUtil.hexString2Bytes(resp.getField(62));
		assertEquals(40, keys.length);
		assertTrue(pinpad.open());
		assertTrue(pinpad.loadWorkKey(1, Pinpad.KEYTYPE_PIN_KEY, Pinpad.KEYOFFSET_PINKEY, Arrays.copyOfRange(keys, 0, 16)));
		assertEquals(BytesUtil.bytes2HexString(Arrays.copyOfRange(keys, 16, 20)), BytesUtil.bytes2HexString(pinpad.calcKCV(100)));
		assertTrue(pinpad.loadWorkKey(1, Pinpad.KEYTYPE_MAC_KEY, Pinpad.KEYOFFSET_MACKEY, Arrays.copyOfRange(keys, 20, 28)));
		assertEquals(BytesUtil.bytes2HexString(Arrays.copyOfRange(keys, 36, 40)), BytesUtil.bytes2HexString(pinpad.calcKCV(108)));
		pinpad.close();
	}

	private ISO8583Packet sale(long amount, String batch) throws Exception {
		ISO8583Packet p = request("0200", "000000", "22" + batch + "000600");
		p.setField(2, "6222021234567890123");
		p.setField(4, String.format("%012d", amount));
		p.setField(22, "012");
		return send(p, true);
	}

	private String settle(String batch, String totals) throws Exception {
		ISO8583Packet p = request("0500", null, "00" + batch + "201");
		p.setField(48, totals + "0" + String.format("%030d", 0) + "0");
		ISO8583Packet resp = send(p, true);
		assertEquals(Communication.RESULT_SUCCESS, result);
		assertEquals("00", resp.getField(39));
		return resp.getField(48);
	}

	@Test
	public void saleApprovedWithItsReferenceNumber() throws Exception {
		signOn();
		ISO8583Packet resp = sale(12345, "000001");
		assertEquals(Communication.RESULT_SUCCESS, result);
		assertEquals("00", resp.getField(39));
		assertEquals("000000012345", resp.getField(4));
		assertEquals(12, resp.getField(37).trim().length());
		assertEquals("CUP", resp.getField(63).substring(0, 3));
	}

	/** the PIN block of the digits pressed on the pad, under the PIN key from sign-on */
	private String pinBlock(String digits) throws Exception {
		final BlockingQueue<String> confirmed = new LinkedBlockingQueue<String>();
		pinpad.setOnPinInputListener(new Pinpad.OnPinInputListener() {
			protected void onInput(int len, int key) {
				if (len == 6) {
					pinpad.sendKey(Pinpad.KEY_ENTER);
				}
			}
			protected void onConfirm(byte[] pin, boolean isNoPin) {
				confirmed.add(new String(pin));
			}
			protected void onCancel() {
			}
			protected void onError(int errorCode) {
				confirmed.add("error " + errorCode);
			}
		});
		System.setProperty("pinpad.keys", digits);
		try {
			assertTrue(pinpad.open());
			pinpad.inputOnlinePin(BytesUtil.hexString2Bytes("0000123456789012"), Pinpad.KEYOFFSET_PINKEY);
			String pin = confirmed.poll(10, TimeUnit.SECONDS);
			pinpad.close();
			return BytesUtil.bytes2HexString(BytesUtil.hexString2Bytes(pin));
		} finally {
			System.clearProperty("pinpad.keys");
		}
	}

	@Test
	public void pinCheckedWithThePinKey() throws Exception {
		signOn();
		for (String[] c : new String[][] {{"123456", "00"}, {"654321", "55"}}) {
			ISO8583Packet p = request("0200", "000000", "22000001000600");
			p.setField(2, "6222021234567890123");
			p.setField(4, "000000000100");
			p.setField(22, "021");
			p.setField(52, pinBlock(c[0]));
			assertEquals(c[1], send(p, true).getField(39));
		}
	}

	@Test
	public void wrongMacAnsweredA0() throws Exception {
		signOn();
		assertTrue(pinpad.open());
		assertTrue(pinpad.loadWorkKey(1, Pinpad.KEYTYPE_MAC_KEY, Pinpad.KEYOFFSET_MACKEY, BytesUtil.hexString2Bytes("1122334455667788")));
		pinpad.close();
		assertEquals("A0", sale(100, "000001").getField(39));
	}

	@Test
	public void voidNeedsAnOriginalNotVoidedYet() throws Exception {
		signOn();
		String saleTrace = sale(500, "000001").getField(11);
		ISO8583Packet unknown = request("0200", "200000", "23000001000600");
		unknown.setField(4, "000000000500");
		unknown.setField(61, "000001999999");
		assertEquals("25", send(unknown, true).getField(39));
		for (String code : new String[] {"00", "12"}) {
			ISO8583Packet v = request("0200", "200000", "23000001000600");
			v.setField(4, "000000000500");
			v.setField(61, "000001" + saleTrace);
			assertEquals(code, send(v, true).getField(39));
		}
	}

	@Test
	public void settlementComparesTheTerminalsTotalsWithTheHosts() throws Exception {
		signOn();
		sale(1000, "000001");
		sale(2345, "000001");
		assertEquals('1', settle("000001", "000000003345002000000000000000").charAt(30));
		sale(700, "000002");
		assertEquals('2', settle("000002", "000000000800001000000000000000").charAt(30));
	}
}
