package com.landicorp.android.finance.transaction.xmlparser.logic;

/**
 * Cuts the inner getter's value: len -1 means to the end; bounds are clipped, null stays null.
 */
class SubStringGetter implements LogicValueGetter {
	private int start;
	private int len;
	private LogicValueGetter value;

	public SubStringGetter(int start, int len) {
		this.start = start;
		this.len = len;
	}

	public void setValue(LogicValueGetter value) {
		this.value = value;
	}

	@Override
	public String getValue(LogicContext context) {
		String v = value == null ? null : value.getValue(context);
		if (v == null) {
			return null;
		}
		int s = Math.min(Math.max(start, 0), v.length());
		int e = len < 0 ? v.length() : Math.min(v.length(), s + len);
		return v.substring(s, e);
	}
}
