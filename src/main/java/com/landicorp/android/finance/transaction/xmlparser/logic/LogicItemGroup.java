package com.landicorp.android.finance.transaction.xmlparser.logic;

/**
 * A logic item that holds children; LogicParser adds the parsed child elements to it.
 */
public interface LogicItemGroup extends LogicItem {
	public void addChild(LogicItem item);
}
