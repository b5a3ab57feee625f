package com.landicorp.android.finance.transaction.xmlparser.logic;

/**
 * Rows of a list; next returns null at the end.
 */
public interface LogicIterator {
	public LogicData next();
	public boolean moveTo(int position);
	public boolean hasNext();
}
