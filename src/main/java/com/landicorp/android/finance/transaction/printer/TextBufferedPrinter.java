/*
 * Printer wrapper that collects every printText call into a buffer instead of printing. This lets
 * several text fragments be formatted as one string and sent to the wrapped printer by flushText.
 */
package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;

class TextBufferedPrinter extends Printer {
	private Printer printer;
	private StringBuilder buffer = new StringBuilder();
	
	public TextBufferedPrinter(Printer printer) {
	    this.printer = printer;
    }

	public void flushText(TextFormat format) {
		int length = buffer.length();
		try {        
	        // Nothing is printed when the buffer is empty and no format is given. With a format,
	        // even empty text is formatted and printed. The buffer is not cleared here.
	        if (length != 0 || format != null) {
	            if (format != null) {
	                printer.printText(format.format(null, buffer.toString()));
	            } else {
	                printer.printText(buffer.toString());	                
	            }
	        }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
        }
    }

	@Override
	public void printText(String text) {
		this.buffer.append(text);
	}
}
