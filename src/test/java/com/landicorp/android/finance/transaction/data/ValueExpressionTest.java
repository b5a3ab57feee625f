/*
 * Builds a context with the rev, app and comm settings areas, an empty global map and a code table
 * mapping 00 to 承兑. It then writes values through setters and reads them back through getters. A
 * getter text starting with @ reads from the scope named by its prefix, and other text comes back
 * as it is.
 */
package com.landicorp.android.finance.transaction.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.landicorp.android.finance.transaction.CodeDescriptor;
import com.landicorp.android.finance.transaction.DefaultTransactionContext;
import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.finance.transaction.util.SyncedSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;

/**
 * Value expressions read and write every scope of a transaction context.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ValueExpressionTest {
	private DefaultTransactionContext ctx;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		CodeDescriptor desc = new CodeDescriptor();
		desc.setCodeConfig("00", "承兑");
		ctx = new DefaultTransactionContext(new SyncedSettings(app, "rev"), new SyncedSettings(app, "app"),
				new SyncedSettings(app, "comm"), null, null, null, null, desc);
		ctx.setGlobalSettings(new HashMap<String, String>());
	}

	private String get(String expr) {
		return ValueGetterCreator.create(expr).getValue(ctx);
	}

	private void set(String target, String v) {
		ValueSetterCreator.create(target).setValue(ctx, v);
	}

	@Test
	public void settersAndGettersReachEveryScope() {
		set("amount", "000000001234");
		set("@persist:batchNo", "000007");
		set("@global:operator", "01");
		set("@reversal:reason", "98");
		set("@area:comm:host.ip", "127.0.0.1");
		set("@field:4", "000000000100");
		// Response fields, persistence values and the current record are set directly, then read
		// below through @resp, @trace and @record.
		ctx.getBaseResponsePacket().setData("39", "00");
		ctx.setPersistenceValue("traceNo", "000123");
		DBRecord record = new DBRecord();
		record.add("pan", "6222");
		ctx.setCurrentRecord(record);

		// The setter target amount has no @, while the getter needs @amount to read the same
		// value.
		assertEquals("000000001234", get("@amount"));
		assertEquals("000007", get("@persist:batchNo"));
		assertEquals("01", get("@global:operator"));
		assertEquals("98", get("@reversal:reason"));
		assertEquals("127.0.0.1", get("@area:comm:host.ip"));
		assertEquals("000000000100", get("@field:4"));
		assertEquals("00", get("@resp:39"));
		assertEquals("6222", get("@record:pan"));
		// Nested lookup: @resp:39 gives 00, which @desc turns into its description.
		assertEquals("承兑", get("@desc:@resp:39"));
		// @trace reads the persistence value traceNo set above.
		assertEquals("000123", get("@trace"));
		assertNull(get("@missing"));
	}

	@Test
	public void textIsLiteralAndNullManagerGivesOnlyText() {
		assertEquals("FAIL", get("FAIL"));
		// A doubled @ escapes it, giving the text @home.
		assertEquals("@home", get("@@home"));
		assertNull(get(null));
		// With a null context a literal still comes back, while any reference, nested ones
		// included, gives null.
		assertEquals("60", ValueGetterCreator.create("60").getValue(null));
		assertNull(ValueGetterCreator.create("@amount").getValue(null));
		assertNull(ValueGetterCreator.create("@desc:@resp:39").getValue(null));
	}
}
