/*
 * Text format that rewrites text with FieldTypeUtil.extend or FieldTypeUtil.shrink, depending on
 * the scale type; the Printer.Format argument is ignored.
 */
package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.finance.transaction.util.FieldTypeUtil;

class TextCodeScaleFormat extends TextFormat {
	private static final int TYPE_NORMAL = 0;
	private static final int TYPE_EXTEND = 1;
	private static final int TYPE_SHRINK = 2;
	
	private int type;
	
	@Override
	protected String doFormat(Printer.Format format, String text) {
		switch (type) {
	    case TYPE_EXTEND:
	        text = FieldTypeUtil.extend(text);
	        break;
	    case TYPE_SHRINK:
	        text = FieldTypeUtil.shrink(text);
	        break;
	    }
		return text;
	}
	
	/**
	 * Only "extend" and "shrink" change the type. Any other value, including null, keeps the
	 * previous type, which starts as TYPE_NORMAL and returns text unchanged.
	 */
	public void setScaleType(String text) {
	    if("extend".equals(text)) {
            type = TYPE_EXTEND;
        } else if("shrink".equals(text)) {
            type = TYPE_SHRINK;
        }
	}

}
