package com.landicorp.android.finance.transaction.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.landicorp.android.finance.transaction.util.FileOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

/**
 * A database XML makes its tables and views; rows stay over a second start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseLoaderTest {
	private static final String XML = "<Database name=\"test.db\" defaultTable=\"trans\">\n"
			+ "  <table name=\"trans\" primaryKey=\"id\">\n"
			+ "    <field name=\"id\"/><field name=\"amount\"/>\n"
			+ "  </table>\n"
			+ "  <unknown/>\n"
			+ "  <view name=\"totals\" sql=\"select count(*) as n from trans\"/>\n"
			+ "</Database>";

	private DatabaseManager start() {
		return new DatabaseLoader().load(RuntimeEnvironment.getApplication(), "db.xml", new FileOpenHelper() {
			public InputStream openInputFile(String name) {
				return new ByteArrayInputStream(XML.getBytes());
			}

			public boolean isRelative(String name) {
				return true;
			}

			public InputStream openRelativeInputFile(String base, String rel) {
				return openInputFile(rel);
			}

			public List<String> listDir(String base, String rel) {
				return null;
			}
		});
	}

	@Test
	public void tablesAndViewsSurviveASecondStart() {
		DatabaseManager first = start();
		DBRecord r = new DBRecord();
		r.add("id", "1");
		r.add("amount", "000000000100");
		assertTrue(first.getDefaultTable().addRecord(r));
		first.close();

		DatabaseManager second = start();
		assertEquals("000000000100", second.getTable("trans").findRecordById("1").get("amount"));
		Cursor c = second.query("select n from totals");
		assertTrue(c.moveToNext());
		assertEquals(1, c.getInt(0));
		assertEquals("[n]", second.getTable("totals").getFields().toString());
	}
}
