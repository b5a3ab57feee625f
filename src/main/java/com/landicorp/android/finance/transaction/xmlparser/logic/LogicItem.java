package com.landicorp.android.finance.transaction.xmlparser.logic;

/**
 * One element of a logic tree, run against a context.
 */
public interface LogicItem {
	public void excute(LogicContext context) throws Exception;
}
