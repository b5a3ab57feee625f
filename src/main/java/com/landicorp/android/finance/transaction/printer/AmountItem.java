package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.finance.transaction.util.FieldTypeUtil;

/**
 * Prints an amount held in minor units ("000000001234") as yuan ("12.34").
 */
class AmountItem extends TextItem {
	public AmountItem() {
	}

	@Override
	protected String makeText(String value) {
		return FieldTypeUtil.getDigitAmount(value);
	}
}
