package com.landicorp.android.finance.transaction.printer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.landicorp.android.devicestub.DeviceServices;
import com.landicorp.android.devicestub.TerminalDevice;
import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.finance.transaction.database.DatabaseManager;
import com.landicorp.android.finance.transaction.util.FileOpenHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's printer templates (assets/config/printer.xml) loaded as application.xml names them,
 * printed through the SDK's Printer into the terminal device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceServices.class, application = Application.class)
public class PrinterTemplateDeviceTest {
	private final TerminalDevice device = TerminalDevice.getInstance();
	private final Map<String, String> values = new HashMap<String, String>();
	private final Map<String, String> settings = new HashMap<String, String>();
	private final DBRecord record = new DBRecord();
	private final List<String> events = new ArrayList<String>();
	private PrinterTemplate.OnPrintStateChangeListener.ResumeRequest pending;

	private final TransactionContext data = (TransactionContext) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { TransactionContext.class }, new InvocationHandler() {
				public Object invoke(Object proxy, Method m, Object[] a) {
					String n = m.getName();
					if (n.equals("getValue")) return values.get(a[0]);
					if (n.equals("setValue")) return values.put((String) a[0], (String) a[1]);
					if (n.equals("getPersistenceValue")) return settings.get(a[0]);
					if (n.equals("getCurrentRecord")) return record;
					return null;
				}
			});

	private final PrinterTemplate.OnPrintStateChangeListener listener = new PrinterTemplate.OnPrintStateChangeListener() {
		public void onSheetPrintFinish(int sheet, String name, ResumeRequest request) {
			events.add("sheet " + name);
			pending = request;
		}

		public void onNoPaper(ResumeRequest request) {
			events.add("no paper");
		}

		public void onPrintError(int errorCode, ResumeRequest request) {
			events.add("error " + errorCode);
		}

		public void onServiceCrash() {
			events.add("crash");
		}

		public void onPrintFinish() {
			events.add("finish");
		}
	};

	@Before
	public void login() throws Exception {
		device.reset();
		DeviceService.login(RuntimeEnvironment.getApplication());
		settings.put("merchantName", "测试商户");
		settings.put("merchantId", "123456789012345");
		settings.put("terminalId", "12345678");
		settings.put("printEnglish", "false");
	}

	@After
	public void logout() {
		DeviceService.logout();
	}

	private static PrinterTemplateManager loadAssets() {
		final File assets = new File("src/main/assets");
		return new PrinterTemplateLoader().load("config/application.xml", "printer.xml", new FileOpenHelper() {
			public InputStream openInputFile(String name) {
				try {
					return new FileInputStream(new File(assets, name));
				} catch (FileNotFoundException e) {
					return null;
				}
			}

			public boolean isRelative(String name) {
				return true;
			}

			public InputStream openRelativeInputFile(String base, String rel) {
				return openInputFile(new File(base).getParent() + "/" + rel);
			}

			public List<String> listDir(String base, String rel) {
				return null;
			}
		});
	}

	private void await(int count) throws Exception {
		long end = System.currentTimeMillis() + 3000;
		while (events.size() < count && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void receiptPrintsEachSheetAndWaitsBetweenThem() throws Exception {
		settings.put("sheets", "商户存根|顾客存根");
		values.put("reprint", "true");
		record.set("pan", "6222021234567890123");
		record.set("name", "消费");
		record.set("batch", "000001");
		record.set("trace", "000012");
		record.set("referenceNo", "123456789012");
		record.set("date", "20261216");
		record.set("time", "101530");
		record.set("amount", "000000001234");

		loadAssets().getTemplate("交易记录模板").print(
				new PrinterLogicContext(RuntimeEnvironment.getApplication(), data, null), listener);
		await(1);
		List<String> receipt = Arrays.asList("银联POS签购单", "商户存根", "重打印凭证 REPRINT", "商户名称:", "测试商户",
				"商户编号:123456789012345", "终端编号:12345678", "卡号:", "622202*********0123", "交易类型:消费",
				"批次号:000001", "凭证号:000012", "参考号:123456789012", "日期/时间:", "20261216 10:15:30",
				"金额:RMB 12.34");
		List<String> expected = new ArrayList<String>(receipt);
		expected.addAll(Arrays.asList("持卡人签名:", "", "", "本人确认以上交易,同意将其记入本卡账户", "", "", ""));
		assertEquals(Arrays.asList("sheet 商户存根"), events);
		assertEquals(expected, device.printedLines());

		// the customer's copy waits for the operator, and has no signature part
		pending.resume();
		await(3);
		assertEquals(Arrays.asList("sheet 商户存根", "sheet 顾客存根", "finish"), events);
		receipt = new ArrayList<String>(receipt);
		receipt.set(1, "顾客存根");
		expected.addAll(receipt);
		expected.addAll(Arrays.asList("", "", ""));
		assertEquals(expected, device.printedLines());
	}

	@Test
	public void detailListPrintsEveryRecordButTheRejected() throws Exception {
		DatabaseManager db = new DatabaseManager();
		db.setDatabaseFileName("printer-test.db");
		db.init(RuntimeEnvironment.getApplication());
		db.getInnerDB().execSQL("create table transaction_data (trace text, name text, pan text, amount text, status text)");
		db.getInnerDB().execSQL("insert into transaction_data values ('000002', '退货', '6222020000000002', '000000000500', '+')");
		db.getInnerDB().execSQL("insert into transaction_data values ('000001', '消费', '6222020000000001', '000000001234', '+')");
		db.getInnerDB().execSQL("insert into transaction_data values ('000003', '消费', '6222020000000003', '000000009999', '!')");
		settings.put("batchNo", "000001");

		loadAssets().getTemplate("交易明细单").print(
				new PrinterLogicContext(RuntimeEnvironment.getApplication(), data, db), listener);
		await(1);
		assertEquals(Arrays.asList("finish"), events);
		assertEquals(Arrays.asList("交易明细单", "商户编号:123456789012345", "终端编号:12345678", "批次号:000001",
				"凭证号 类型        卡号/金额",
				"000001 消费", "622202******0001", "                           12.34",
				"000002 退货", "622202******0002", "                            5.00", "", "", ""),
				device.printedLines());
	}
}
