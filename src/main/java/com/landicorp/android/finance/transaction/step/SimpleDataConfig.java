/*
 * Reads a value through a ValueGetter built from a target string, optionally trims it, then cuts a
 * substring by offset and length; setValue must run before getValue.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.data.ValueGetter;
import com.landicorp.android.finance.transaction.data.ValueGetterCreator;
import com.landicorp.android.finance.transaction.util.StringUtil;

public class SimpleDataConfig implements DataConfig {
	private String id;
	private ValueGetter getter;
	private int offset = 0;
	private int len = -1;
	private boolean trim;

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}
	
	public void setTrimEnabled(String enable){
		this.trim = "true".equals(enable);
	}
	

	@Override
	public String getValue(DataManager manager) {
		String v = getter.getValue(manager);
		if (v == null) {
			return null;
		}
		// Trimming happens before the cut, so the offset counts from the first non-blank
		// character: with offset 2, "  1234" becomes "1234" before subString is applied.
		if (trim) {
			v = v.trim();
		}
		v = StringUtil.subString(v, offset, len);
		return v;
	}

	public void setValue(String target) {
		getter = ValueGetterCreator.create(target);
	}

	public int getValueOffset() {
		return offset;
	}

	public void setValueOffset(int offset) {
		// A negative offset is logged and ignored, keeping the previous value, while the length is
		// stored unchecked and defaults to -1.
		if (offset < 0) {
			Log.w("DataConfig", "offset is not valid!");
			return;
		}
		this.offset = offset;
	}

	public int getValueLength() {
		return len;
	}

	public void setValueLength(int len) {
		this.len = len;
	}

}
