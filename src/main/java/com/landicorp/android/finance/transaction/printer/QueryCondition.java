/*
 * Plain holder of one condition's two parts; neither setter checks its argument.
 */
package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.finance.transaction.xmlparser.logic.LogicValueGetter;

/**
 * One "column = value" condition of a record item.
 */
class QueryCondition {
	private String name;
	/**
	 * Kept as a getter rather than as text, so the value comes from getValue with a logic context.
	 */
	private LogicValueGetter value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public LogicValueGetter getValue() {
		return value;
	}

	public void setValue(LogicValueGetter value) {
		this.value = value;
	}
}
