/*
 * Description item whose base text from DescItem.makeText goes through an optional TextFormat
 * chain. The most recently inserted format is applied first, and Printer.Format is null.
 */
package com.landicorp.android.finance.transaction.printer;

class SimpleFormatDescItem extends DescItem implements TextFormatChain {
    private TextFormat format;
    
    @Override
    protected String makeText(String value) {
        if (format == null) {
            return super.makeText(value);
        }
        return format.format(null, super.makeText(value));
    }

	public void insertFormat(TextFormat format) {
		if (this.format == null) {
			this.format = format;
		} else {
			this.format.insertFormat(format);
		}
	}
}
