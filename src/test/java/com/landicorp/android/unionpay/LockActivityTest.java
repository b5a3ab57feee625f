package com.landicorp.android.unionpay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.Transaction;
import com.landicorp.android.finance.transaction.database.DatabaseLoader;
import com.landicorp.android.finance.transaction.database.DatabaseManager;
import com.landicorp.android.finance.transaction.util.FileOpenHelper;
import com.landicorp.android.finance.transaction.util.SyncedSettings;
import com.landicorp.android.unionpay.base.InputView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/**
 * 锁定终端: nothing but the signed-on operator's password leaves the lock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LockActivityTest.App.class)
public class LockActivityTest {

	public static class App extends FinanceApplication {
		private DatabaseManager db;

		@Override
		public DatabaseManager getDatabaseManager() {
			if (db == null) {
				final String config = "<Database name=\"lock_test.db\"><table name=\"operator\" primaryKey=\"username\">"
						+ "<field name=\"username\"/><field name=\"password\"/></table></Database>";
				db = new DatabaseLoader().load(this, "database.xml", new FileOpenHelper() {
					public InputStream openInputFile(String name) {
						return new ByteArrayInputStream(config.getBytes());
					}

					public boolean isRelative(String name) {
						return true;
					}

					public InputStream openRelativeInputFile(String base, String name) {
						return openInputFile(name);
					}

					public List<String> listDir(String base, String name) {
						return Collections.emptyList();
					}
				});
			}
			return db;
		}

		protected String getCurrentVersion() {
			return "1";
		}

		protected void onFirstRun(boolean isUpdated) {
		}

		protected void onInitCommunication(SyncedSettings boardSettings) {
		}

		protected void onInitDevices(boolean isFirstRun) {
		}

		protected void onInitRuntimeValues() {
		}

		protected void onTransactionCreate(Transaction transaction) {
		}
	}

	private static void enterPassword(Dialog pwdDialog, String pwd) {
		EditText et = ((InputView) pwdDialog.findViewById(R.id.inputview0)).getInputEt();
		et.setText(pwd);
		pwdDialog.findViewById(R.id.button_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void onlyTheOperatorsPasswordUnlocks() {
		App app = (App) RuntimeEnvironment.getApplication();
		app.getDatabaseManager().getInnerDB().execSQL("insert into operator(username, password) values(?, ?)",
				new Object[] { "01", "0000" });
		app.setGlobalValue("operator.username", "01");

		LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
		Dialog lockDialog = ShadowDialog.getLatestDialog();
		assertTrue(lockDialog instanceof LockDialog && lockDialog.isShowing());

		lock.onBackPressed();
		lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CLEAR));
		assertFalse(lock.isFinishing());

		lockDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		Dialog pwdDialog = ShadowDialog.getLatestDialog();
		assertTrue(pwdDialog instanceof CustomDialog && pwdDialog.isShowing());

		enterPassword(pwdDialog, "1234");
		assertFalse(lock.isFinishing());
		assertTrue(lockDialog.isShowing());

		enterPassword(pwdDialog, "0000");
		assertTrue(lock.isFinishing());
		assertFalse(lockDialog.isShowing());
	}
}
