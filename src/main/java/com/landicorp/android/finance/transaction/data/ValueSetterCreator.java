package com.landicorp.android.finance.transaction.data;

import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.database.DBRecord;

/**
 * Makes a ValueSetter from a target in ValueGetterCreator's syntax: a bare name or "@name" is a
 * transaction value; "@persist:", "@global:", "@reversal:", "@area:area:", "@field:" (the request
 * packet) and "@record:" (the current record) name the other scopes.
 */
public class ValueSetterCreator {

	public static ValueSetter create(String target) {
		String body = target.startsWith("@") ? target.substring(1) : target;
		int colon = body.indexOf(':');
		final String scope = colon < 0 || !target.startsWith("@") ? "" : body.substring(0, colon);
		final String name = scope.length() == 0 ? body : body.substring(colon + 1);
		return new ValueSetter() {
			public void setValue(TransactionContext c, String v) {
				write(c, scope, name, v);
			}
		};
	}

	private static void write(TransactionContext c, String scope, String name, String v) {
		if (scope.length() == 0) {
			c.setValue(name, v);
		} else if ("persist".equals(scope)) {
			c.setPersistenceValue(name, v);
		} else if ("global".equals(scope)) {
			c.setGlobalValue(name, v);
		} else if ("reversal".equals(scope)) {
			c.setReversalData(name, v);
		} else if ("area".equals(scope)) {
			int i = name.indexOf(':');
			c.setAreaValue(name.substring(0, i), name.substring(i + 1), v);
		} else if ("field".equals(scope)) {
			c.getBasePacket().setData(name, v);
		} else if ("record".equals(scope)) {
			DBRecord r = c.getCurrentRecord();
			if (r != null) {
				r.set(name, v);
			}
		} else {
			throw new IllegalArgumentException("unknown value scope: " + scope);
		}
	}
}
