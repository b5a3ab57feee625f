package com.landicorp.android.unionpay.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.landicorp.android.finance.transaction.database.DatabaseLoader;
import com.landicorp.android.finance.transaction.database.DatabaseTable;
import com.landicorp.android.finance.transaction.util.FileOpenHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EmvScriptManagerTest {

	private static final String CONFIG = "<Database name=\"script_test.db\">"
			+ "<table name=\"emv_script\" primaryKey=\"id\""
			+ " class=\"com.landicorp.android.unionpay.data.EmvScriptManager\"/></Database>";

	private DatabaseTable table;

	@Before
	public void setUp() {
		table = new DatabaseLoader().load(RuntimeEnvironment.getApplication(), "database.xml",
				new FileOpenHelper() {
					@Override
					public InputStream openInputFile(String name) {
						return new ByteArrayInputStream(CONFIG.getBytes());
					}

					@Override
					public boolean isRelative(String name) {
						return true;
					}

					@Override
					public InputStream openRelativeInputFile(String base, String name) {
						return openInputFile(name);
					}

					@Override
					public List<String> listDir(String base, String name) {
						return Collections.emptyList();
					}
				}).getTable("emv_script");
	}

	@Test
	public void pendingScriptResultSurvivesARestartUntilCleared() {
		EmvScriptManager before = new EmvScriptManager();
		before.init(table);
		assertFalse(before.hasRecord());
		before.setPan("6222020000000000001");
		before.setIcData("9F1A020156");
		before.setTrace("000123");
		before.sync();
		before.setTrace("000124");
		before.sync();

		EmvScriptManager after = new EmvScriptManager();
		after.init(table);
		assertTrue(after.hasRecord());
		assertEquals("6222020000000000001", after.getPan());
		assertEquals("9F1A020156", after.getIcData());
		assertEquals("000124", after.getTrace());
		assertEquals("6222020000000000001", after.asRecord().get("pan"));
		assertEquals(1, table.getRecordCount());

		after.clear();
		assertFalse(after.hasRecord());
		assertNull(after.asRecord());
		after.sync();
		assertTrue(after.hasRecord());
	}
}
