package com.landicorp.android.finance.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.landicorp.android.finance.transaction.Transaction;
import com.landicorp.android.finance.transaction.TransactionSet;
import com.landicorp.android.finance.transaction.TransactionStepContainer;
import com.landicorp.android.finance.transaction.database.DatabaseManager;
import com.landicorp.android.finance.transaction.util.FileOpenHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/**
 * config/application.xml, read by the framework's own loader, gives every management transaction
 * with its steps and controller, the app's tables and the code descriptions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ManagementConfigTest {
	private static final String APP = "com.landicorp.android.unionpay.transaction.";

	/** the assets folder of the project, read as the app reads its assets */
	private static final FileOpenHelper ASSETS = new FileOpenHelper() {
		private final File root = new File("src/main/assets");

		public InputStream openInputFile(String name) {
			try {
				return new FileInputStream(new File(root, name));
			} catch (IOException e) {
				return null;
			}
		}

		public boolean isRelative(String name) {
			return true;
		}

		public InputStream openRelativeInputFile(String base, String rel) {
			return openInputFile(resolve(base, rel));
		}

		public List<String> listDir(String base, String rel) {
			String[] names = new File(root, resolve(base, rel)).list();
			return names == null ? null : Arrays.asList(names);
		}

		private String resolve(String base, String rel) {
			return base == null ? rel : base.substring(0, base.lastIndexOf('/') + 1) + rel;
		}
	};

	private ApplicationConfig config;

	@Before
	public void load() {
		config = new ApplicationConfigLoader().load(RuntimeEnvironment.getApplication(), "config/application.xml", ASSETS);
	}

	private TransactionStepContainer steps(String name) throws Exception {
		Transaction t = config.getTransactionSet().findTransaction(name);
		assertNotNull(name, t);
		Field f = Transaction.class.getDeclaredField("steps");
		f.setAccessible(true);
		return (TransactionStepContainer) f.get(t);
	}

	@Test
	public void everyManagementTransactionIsFoundWithItsSteps() throws Exception {
		String[][] expected = {
				{"签到", "comm", "keys"}, {"收银员积分签到"}, {"签退", "comm", "end"},
				{"结算", "choose", "comm", "clear"}, {"自动冲正"}, {"回响测试", "comm"},
				{"参数下载", "comm"}, {"POS参数传递"}, {"POS参数传递结束"}, {"公钥下载", "comm"},
				{"IC参数下载", "comm"}, {"卡BIN下载", "comm"}, {"POS状态检查", "relogin", "clear", "discount"},
				{"POS状态上送(入口)", "comm"}, {"POS状态上送"}, {"打印状态检查", "print"},
				{"屏保", "saver", "sale"}, {"脚本处理结果通知"}, {"批上送通知交易"}, {"批上送金融交易"},
				{"批上送(IC卡联机成功)"}, {"批上送(IC脱机失败)"}, {"批上送(IC ARPC错)"}, {"批上送结束"},
				{"离线上送报文(磁条卡)"}, {"离线上送报文(IC卡)"}, {"电子签字数据上送"}};
		for (String[] e : expected) {
			TransactionStepContainer s = steps(e[0]);
			assertNotNull(e[0], s.getStep(0));
			for (int i = 1; i < e.length; i++) {
				assertNotNull(e[0] + " " + e[i], s.getStep(e[i]));
			}
		}
		TransactionSet set = config.getTransactionSet();
		assertNull(set.findTransaction("no such transaction"));
		assertEquals(APP + "SettleController", set.findTransaction("结算").getAttribute("controller"));
		assertEquals(APP + "PublicKeyDownloadController", set.findTransaction("公钥下载").getAttribute("controller"));
		assertEquals(APP + "ICParameterDownloadController", set.findTransaction("IC参数下载").getAttribute("controller"));
		assertEquals(APP + "CardBinDownloadController", set.findTransaction("卡BIN下载").getAttribute("controller"));
		assertEquals("none", set.findTransaction("签到").getAttribute("macType"));
	}

	@Test
	public void theTablesAreCreated() {
		DatabaseManager db = config.getDatabaseManager();
		assertEquals("transaction_data", db.getDefaultTable().getName());
		for (String table : new String[] {"transaction_data", "settle_data", "settle_info", "transaction_sum", "operator", "emv_script"}) {
			assertNotNull(table, db.getTable(table));
			Cursor c = db.query("select count(0) from sqlite_master where type='table' and name='" + table + "'");
			assertTrue(c.moveToNext());
			assertEquals(table, 1, c.getInt(0));
			c.close();
		}
	}

	@Test
	public void codesAreDescribed() {
		assertEquals("承兑或交易成功", config.getCodeDescriptor().descript("00"));
		assertEquals("密码错", config.getCodeDescriptor().descript("55"));
		assertEquals("工商银行", config.getCodeDescriptor().descript("0102"));
		assertNull(config.getCodeDescriptor().descript("ZZ"));
	}
}
