package com.landicorp.android.finance.transaction.data;

import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.database.DBRecord;

/**
 * Makes a ValueGetter from a value expression, the one syntax that every configuration file
 * (transactions, conditions, parameters, printer templates outside "$") uses:
 * <pre>
 * text                 the text itself; a text that starts with "@" is written "@@..."
 * @name                a transaction value              (getValue)
 * @persist:name        a persistent setting             (getPersistenceValue)
 * @global:name         a global value                   (getGlobalValue)
 * @reversal:name       reversal data                    (getReversalData)
 * @area:area:name      a value of an area, e.g. comm    (getAreaValue)
 * @field:name          a field of the request packet    (getField)
 * @resp:name          a field of the response packet   (getResponseField)
 * @record:column       a column of the current record   (getCurrentRecord)
 * @desc:expr           the description of the code that expr gives (getCodeDescription)
 * @trace               the trace number                 (getTraceNo)
 * </pre>
 * A null expression gives null. Without a manager (null) only texts have a value.
 * ValueSetterCreator takes the same forms as targets, with a bare name for a transaction value.
 */
public class ValueGetterCreator {

	public static ValueGetter create(final String expr) {
		if (expr == null || !expr.startsWith("@")) {
			return new ValueGetter() {
				public String getValue(DataManager m) {
					return expr;
				}
			};
		}
		if (expr.startsWith("@@")) {
			final String text = expr.substring(1);
			return new ValueGetter() {
				public String getValue(DataManager m) {
					return text;
				}
			};
		}
		String body = expr.substring(1);
		int colon = body.indexOf(':');
		final String scope = colon < 0 ? "" : body.substring(0, colon);
		final String name = colon < 0 ? body : body.substring(colon + 1);
		if (colon < 0 && "trace".equals(body)) {
			return new ValueGetter() {
				public String getValue(DataManager m) {
					return m == null ? null : m.getTraceNo();
				}
			};
		}
		if ("desc".equals(scope)) {
			final ValueGetter code = create(name);
			return new ValueGetter() {
				public String getValue(DataManager m) {
					String c = code.getValue(m);
					return m == null || c == null ? null : m.getCodeDescription(c);
				}
			};
		}
		return new ValueGetter() {
			public String getValue(DataManager m) {
				return m == null ? null : read(m, scope, name);
			}
		};
	}

	private static String read(DataManager m, String scope, String name) {
		if (scope.length() == 0) {
			return m.getValue(name);
		} else if ("persist".equals(scope)) {
			return m.getPersistenceValue(name);
		} else if ("global".equals(scope)) {
			return m.getGlobalValue(name);
		} else if ("reversal".equals(scope)) {
			return m.getReversalData(name);
		} else if ("area".equals(scope)) {
			int c = name.indexOf(':');
			return c < 0 ? null : m.getAreaValue(name.substring(0, c), name.substring(c + 1));
		} else if ("field".equals(scope)) {
			return m.getField(name);
		} else if ("resp".equals(scope)) {
			return m.getResponseField(name);
		} else if ("record".equals(scope)) {
			DBRecord r = m.getCurrentRecord();
			return r == null ? null : r.get(name);
		}
		throw new IllegalArgumentException("unknown value scope: " + scope);
	}
}
