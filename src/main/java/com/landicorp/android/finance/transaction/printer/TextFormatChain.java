package com.landicorp.android.finance.transaction.printer;

/**
 * Something that takes the formats of a text element.
 */
interface TextFormatChain {
	void insertFormat(TextFormat format);
}
