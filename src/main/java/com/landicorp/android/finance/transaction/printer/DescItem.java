package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicValueGetter;

/**
 * Prints the description of a code (a response code, the first digits of an institution id); the
 * default when the code is null or has no description.
 */
class DescItem extends TextItem {
	private String defaultValue;

	public DescItem() {
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Override
	protected String getText(LogicValueGetter text, LogicContext context) {
		String code = super.getText(text, context);
		String desc = code == null ? null : context.getDataManager().getCodeDescription(code);
		return desc != null ? desc : defaultValue;
	}
}
