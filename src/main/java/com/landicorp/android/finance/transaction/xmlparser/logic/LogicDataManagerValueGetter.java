/*
 * Parses a value expression once, at construction, then evaluates it against each context's data
 * manager.
 */
package com.landicorp.android.finance.transaction.xmlparser.logic;

import com.landicorp.android.finance.transaction.data.ValueGetter;
import com.landicorp.android.finance.transaction.data.ValueGetterCreator;

/**
 * Evaluates a value expression (ValueGetterCreator's syntax) against the context's data manager.
 */
class LogicDataManagerValueGetter implements LogicValueGetter {
	private ValueGetter getter;

	public LogicDataManagerValueGetter(String expr) {
		this.getter = expr == null ? null : ValueGetterCreator.create(expr);
	}

	@Override
	public String getValue(LogicContext context) {
		// A null expression gives null; a null context passes a null data manager to the getter.
		return getter == null ? null : getter.getValue(context == null ? null : context.getDataManager());
	}
}
