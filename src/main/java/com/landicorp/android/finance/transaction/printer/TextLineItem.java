/*
 * Text item that prints its resolved text as a whole line with println, bypassing makeText.
 */
package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;

class TextLineItem extends TextItem {
    @Override
    protected void doPrint(Printer printer, String text) throws Exception {
        printer.println(text);        
    }
}
