package com.landicorp.android.unionpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.ListView;

import com.landicorp.android.devicestub.KeyCard;
import com.landicorp.android.devicestub.MagCard;
import com.landicorp.android.devicestub.SmartCard;
import com.landicorp.android.devicestub.TerminalDevice;
import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.finance.transaction.util.SecurityUtil;
import com.landicorp.android.hoststub.AcquirerHost;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.unionpay.menu.MainMenuActivity;
import com.landicorp.android.unionpay.menu.SetUpMenuActivity;
import com.landicorp.android.unionpay.setup.SetMKeyActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The setup jobs that need the terminal's serial port, modem or key card, on their stand-ins:
 * the master key downloaded over the serial port and from an IC key card, each then signed on
 * with; the logs sent to the serial port by the setup menu's key sequence; sign-on and a sale
 * over the modem.
 */
public class SetupDevicesTest extends ScreenRun {
	private static final String NEW_KEY = "1F2E3D4C5B6A79880F1E2D3C4B5A6978";
	private int seen;

	@After
	public void unplug() {
		System.clearProperty("eptand.serial.COM2");
		System.clearProperty("eptand.serial.USBD");
		System.clearProperty("eptand.modem.88886666");
		System.clearProperty("pinpad.keys");
		TerminalDevice.getInstance().reset();
	}

	@Test
	public void masterKeyDownloadedOverSerialPortSignsOn() throws Exception {
		hostWithKey(NEW_KEY, "");
		File com2 = new File(tmp.getRoot(), "com2");
		System.setProperty("eptand.serial.COM2", com2.getPath());
		login("99", "12345678");
		screen(SetUpMenuActivity.class);
		press("密钥管理");
		screen(SetMKeyActivity.class);
		pick(R.id.gridview, 4);
		pickRight(R.id.gridview, 0);
		choose(0);
		awaitShown("主密钥下装中");
		// the key injector: index 0, the key's halves under the transport key, the check value
		byte[] e1 = SecurityUtil.des("STARTSSD".getBytes(), BytesUtil.hexString2Bytes(NEW_KEY.substring(0, 16)));
		byte[] e2 = SecurityUtil.des("STARTSSD".getBytes(), BytesUtil.hexString2Bytes(NEW_KEY.substring(16)));
		byte[] check = SecurityUtil.des(e1, SecurityUtil.undes(e2, SecurityUtil.des(e1, "00000000".getBytes())));
		FileOutputStream in = new FileOutputStream(com2.getPath() + ".in");
		in.write(BytesUtil.merage(new byte[] { 2, 0 }, e1, e2, check, new byte[] { 3, 0 }));
		in.close();
		awaitShown("toast: 下装主密钥成功");
		assertEquals("0200000301", BytesUtil.bytes2HexString(Files.readAllBytes(new File(com2.getPath() + ".out").toPath())));
		signOnAfterSetup();
	}

	@Test
	public void masterKeyFromIcKeyCardAfterWrongPasswordRefused() throws Exception {
		hostWithKey(NEW_KEY, "");
		login("99", "12345678");
		screen(SetUpMenuActivity.class);
		KeyCard card = new KeyCard(NEW_KEY, "1234", app().getApplicationParameter("merchantId"),
				app().getApplicationParameter("terminalId"), "20991231");
		press("密钥管理");
		screen(SetMKeyActivity.class);
		pick(R.id.gridview, 0);
		for (String password : new String[] { "4321", "1234" }) {
			TerminalDevice.getInstance().removeInserted();
			pickRight(R.id.gridview, 0);
			fillDialog("0");
			awaitShown("请插入密钥IC卡");
			System.out.println("   > inserts the key card");
			TerminalDevice.getInstance().insert(new SmartCard(BytesUtil.hexString2Bytes("3B6900FF")).responder(card));
			awaitShown("请输入密钥卡密码");
			fillDialog(password);
		}
		assertTrue(shown.contains("toast: 密码错误"));
		awaitShown("toast: 主密钥导入成功");
		signOnAfterSetup();
	}

	@Test
	public void setupMenuKeySequenceSendsLogsToSerialPort() throws Exception {
		File usbd = new File(tmp.getRoot(), "usbd");
		System.setProperty("eptand.serial.USBD", usbd.getPath());
		login("99", "12345678");
		Activity menu = screen(SetUpMenuActivity.class);
		// what the app's parts log once it has started: the log keeps warnings, not debug lines
		Log.w("SetupDevicesTest", "a warning");
		Log.d("SetupDevicesTest", "a debug line");
		System.out.println("   > presses 9 0 8 0 8 9");
		for (int key : new int[] { KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9 }) {
			menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
		runFor(0.5);
		String sent = new String(Files.readAllBytes(new File(usbd.getPath() + ".out").toPath()), StandardCharsets.UTF_8);
		System.out.print("   serial port USBD got: " + sent);
		assertTrue(sent, sent.matches("\\[\\d\\d/\\d\\d:\\d\\d:\\d\\d-W\\]SetupDevicesTest / a warning\n"));
	}

	@Test
	public void signOnAndSaleOverModem() throws Exception {
		int port = hostWithKey(TMK, "01000045=0\n01000012=88886666\n01000013=88886666\n01000014=88886666\n");
		System.setProperty("eptand.modem.88886666", "127.0.0.1:" + port);
		login("01", "0000");
		runUntil(MainMenuActivity.class, 60);
		assertTrue(shown.contains("toast: 签到成功"));
		assertEquals("modem", app().getCommunicationParameter("type"));
		runFor(3);
		press("消费");
		runUntil(InputCardActivity.class, 20);
		System.out.println("   > swipes the card");
		TerminalDevice.getInstance().swipe(new MagCard(null, PayRun.TRACK2, PayRun.TRACK3));
		runFor(1);
		top().findViewById(R.id.button_ok).performClick();
		System.setProperty("pinpad.keys", "123456E");
		type(runUntil(InputAmountActivity.class, 10), R.id.input_view, "1.00");
		receipt();
		runUntil(MainMenuActivity.class, 60);
		DBRecord sale = app().getDatabaseManager().getDefaultTable().getLastRecord();
		assertEquals("+", sale.get("status"));
		assertEquals("000000000100", sale.get("amount"));
	}

	/** the acquirer host made with that master key, and the parameter file pointing at it, those lines first (the first of a key counts) */
	private int hostWithKey(String key, String lines) throws Exception {
		host.stop();
		host = new AcquirerHost(key, "123456", new File("."));
		int port = host.start();
		FileWriter w = new FileWriter(new File(System.getProperty("eptand.paramdir"), "D086UCUPylAND/parafile"));
		w.write(lines + "01000045=2\n01000062=127.0.0.1\n01000063=" + port + "\n01000064=127.0.0.1\n01000065=" + port + "\n");
		w.close();
		return port;
	}

	/** back from the key screen to the login, then operator 01 signs on */
	private void signOnAfterSetup() throws Exception {
		press("取消");
		screen(SetUpMenuActivity.class).onBackPressed();
		type(screen(LoginActivity.class), R.id.inputview_oper, "01");
		type(top(), R.id.inputview_password, "0000");
		runUntil(MainMenuActivity.class, 60);
		assertTrue(shown.contains("toast: 签到成功"));
	}

	/** the option at pos of the choice dialog shown */
	private void choose(int pos) throws Exception {
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView_choose);
		System.out.println("   > chooses option " + (pos + 1));
		list.performItemClick(list.getChildAt(pos), pos, pos);
		runFor(0.5);
	}

	/** runs until the text shows, after the one awaited before */
	private void awaitShown(final String text) throws Exception {
		run(new Callable<Boolean>() {
			public Boolean call() {
				return shown.indexOf(text, seen) >= 0;
			}
		}, 40);
		assertTrue("no " + text, shown.indexOf(text, seen) >= 0);
		seen = shown.indexOf(text, seen) + text.length();
	}

	private UnionPayApplication app() {
		return (UnionPayApplication) RuntimeEnvironment.getApplication();
	}
}
