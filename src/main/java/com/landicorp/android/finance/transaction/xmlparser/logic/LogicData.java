package com.landicorp.android.finance.transaction.xmlparser.logic;

/**
 * One row of a LogicIterator.
 */
public interface LogicData {
	public String getValue(String key);
	public void setValue(String key, String value);
}
