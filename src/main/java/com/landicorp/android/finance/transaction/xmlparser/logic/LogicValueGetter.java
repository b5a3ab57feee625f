package com.landicorp.android.finance.transaction.xmlparser.logic;

/**
 * Reads a value from a logic context.
 */
public interface LogicValueGetter {
	public String getValue(LogicContext context);
}
