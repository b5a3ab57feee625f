/*
 * Wraps a single KeySystemCfg and logs it one indent level deeper, printing null when the field
 * was cleared.
 */
package com.landicorp.pinpad;

import android.util.Log;

public class MkSkCfg {
	public MkSkCfg()	{
		mBase = new KeySystemCfg();
	}
	
	public KeySystemCfg mBase;
	
	public void dump(String tag, int indentNum) {
		String indentStr = Utils.getIndentStr(indentNum);
		Log.d(tag, indentStr + "mBase : ");
		if (null == mBase) {
			Log.d(tag, indentStr + "\tnull");
		} else {
			mBase.dump(tag, indentNum + 1);
		}
	}
}
