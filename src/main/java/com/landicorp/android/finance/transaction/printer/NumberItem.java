package com.landicorp.android.finance.transaction.printer;

/**
 * Prints a number without its leading zeros ("000012" as "12", "000" as "0"). A value that is not
 * all digits prints as it is.
 */
class NumberItem extends TextItem {
	public NumberItem() {
	}

	@Override
	protected String makeText(String value) {
		if (value.length() == 0) {
			return value;
		}
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c < '0' || c > '9') return value;
		}
		int i = 0;
		while (i < value.length() - 1 && value.charAt(i) == '0') i++;
		return value.substring(i);
	}
}
