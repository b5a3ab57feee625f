/*
 * Template item that prints one piece of text. setText stores a getter, and doPrint resolves it
 * against the logic context and hands it through makeText to the printer. Subclasses override
 * makeText to reformat the text, or the two-argument doPrint to change how it is printed.
 */
package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicValueGetter;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicValueGetterCreator;

class TextItem extends PrinterLogicItem {
    private LogicValueGetter text;
    
    public void setText(String t) {
        this.text = LogicValueGetterCreator.create(t);
    }

    @Override
    public void doPrint(Printer printer, LogicContext context) throws Exception {
        // A missing getter or a null resolved value prints nothing.
        if (text == null) {
            return;
        }
                       
        String t = getText(text, context);
        if (t == null) {
            return;
        }
        
        try {
            // The printer used is the context's extra parameter, not the printer argument. Print
            // failures are only logged, so they do not reach the caller.
            doPrint((Printer)context.getExtraParameter(), t);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    protected String makeText(String text) {
        return text;
    }
    
    protected void doPrint(Printer printer, String text) throws Exception {
        printer.printText(makeText(text));
    }
    
    /**
     * Hook for subclasses that need to read or adjust the value differently; by default the getter
     * is simply evaluated.
     */
    protected String getText(LogicValueGetter text, LogicContext context) {
        return text.getValue(context);
    }
   
}
