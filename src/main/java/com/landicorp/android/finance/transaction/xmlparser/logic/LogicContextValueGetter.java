package com.landicorp.android.finance.transaction.xmlparser.logic;

/**
 * Reads a named value of the logic context ($name).
 */
class LogicContextValueGetter implements LogicValueGetter {
	private String name;

	public LogicContextValueGetter(String name) {
		this.name = name;
	}

	@Override
	public String getValue(LogicContext context) {
		return context.getValue(name);
	}
}
