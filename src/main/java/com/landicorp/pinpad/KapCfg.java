/*
 * Holds one key-area configuration: an encryption-key format code plus MkSkCfg, DukptCfg and
 * FixedKeyCfg parts, which both constructors create fresh, and can log the format code by name.
 */
package com.landicorp.pinpad;

import android.util.Log;

public class KapCfg {
	public static final int ENC_KEY_FMT_INVALID = -1;
	public static final int ENC_KEY_FMT_NORMAL = 0;
	public static final int ENC_KEY_FMT_ICBC = 1;
	public static final int ENC_KEY_FMT_TR31 = 3;
	
	public int mSimplestEncKeyFmt;
	
	public KapCfg() {
		mSimplestEncKeyFmt = ENC_KEY_FMT_INVALID;
		mMkSkCfg = new MkSkCfg();
		mDukptCfg = new DukptCfg();
		mFixedKeyCfg = new FixedKeyCfg();
	}
	
	public KapCfg(int simplestEncKeyFmt) {
		mSimplestEncKeyFmt = simplestEncKeyFmt;
		mMkSkCfg = new MkSkCfg();
		mDukptCfg = new DukptCfg();
		mFixedKeyCfg = new FixedKeyCfg();
	}
	
	/**
	 * Shared instance using the normal format; its fields are public, so changes made through it
	 * are seen by every user of this constant.
	 */
	public static final KapCfg DEFAULT_KAP_CFG = new KapCfg(ENC_KEY_FMT_NORMAL);
	
	public MkSkCfg mMkSkCfg;
	public DukptCfg mDukptCfg;
	public FixedKeyCfg mFixedKeyCfg;
	
	/**
	 * Codes without a constant here, such as 2, map to "unknown".
	 */
	public static String convertEncKeyFmtToStr(int encKeyFmt) {
		String keyFmtStr;
		switch(encKeyFmt) {
		
		case ENC_KEY_FMT_NORMAL:
			keyFmtStr = "normal";
			break;
		case ENC_KEY_FMT_ICBC:
			keyFmtStr = "ICBC";
			break;
		case ENC_KEY_FMT_INVALID:
			keyFmtStr = "invalid";
			break;
		case ENC_KEY_FMT_TR31:
			keyFmtStr = "TR-31";
			break;
		default:
			keyFmtStr = "unknown";
			break;
		}
		return keyFmtStr;
	}
	
	public void dump(String tag, int indentNum) {
		String indentStr = Utils.getIndentStr(indentNum);
		Log.d(tag, indentStr + "mSimplestEncKeyFmt : " 
				+ convertEncKeyFmtToStr(mSimplestEncKeyFmt));
	}
}
