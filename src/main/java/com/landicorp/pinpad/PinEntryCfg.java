/*
 * Bundles the settings for one PIN entry: work mode, key handle, card number, allowed PIN lengths,
 * block format, encryption mode, two timeouts and a reaction-mode bit mask. The short constructor
 * takes the first four and applies defaults for the rest; the long one stores everything as
 * passed. Static converters render the coded bytes as text, and dump logs each field through them.
 */
package com.landicorp.pinpad;

import android.util.Log;

public class PinEntryCfg {
	/**
	 * Work-mode codes; PinEntryEvent prints its own work mode through convertWorkModeToStr with
	 * these same codes.
	 */
	public static final byte PEWM_GET_ONLINE_PIN = 0x00;
	public static final byte PEWM_GET_DUKPT_PIN = 0x01;
	public static final byte PEWM_GET_FIXED_KEY_ONLINE_PIN = 0x02;
	public static final byte PEWM_GET_OFFLINE_PIN = 0x03;
	public static final byte PEWM_VERIFY_PIN_VIA_IC_CARD = 0x04;
	public static final byte PEWM_GET_NON_PIN = 0x05;
	
	public static final byte BLOCK_FORMAT_0 = 0;
	public static final byte BLOCK_FORMAT_1 = 1;
	public static final byte BLOCK_FORMAT_2 = 2;
	
	public static final byte PIN_ENC_MODE_DEFAULT = 0;
	
	/**
	 * Timeout range constants; neither constructor compares timeouts with these limits, so a value
	 * outside them is stored as given.
	 */
	public static final int DEFAULT_OF_TIMEOUT_BETWEEN_PIN_KEYS = 60;
	public static final int LOWERLIMIT_OF_TIMEOUT_BETWEEN_PIN_KEYS = 1;
	public static final int UPPERLIMIT_OF_TIMEOUT_BETWEEN_PIN_KEYS = 300;
	
	/**
	 * Here the default equals the lower limit, 300, and the upper limit is 600.
	 */
	public static final int DEFAULT_OF_PIN_ENTRY_TIMEOUT = 300;
	public static final int LOWERLIMIT_OF_PIN_ENTRY_TIMEOUT = 300;
	public static final int UPPERLIMIT_OF_PIN_ENTRY_TIMEOUT = 600;
	
	/**
	 * Single-bit reaction flags at bits 0 to 3, values 1, 2, 4 and 8, combined by OR or addition
	 * into mReactionMode.
	 */
	public static final int PERM_DisabelExitPINByPEDCancel = 1 << 0;
	public static final int PERM_EnableEndPINByAPPEnter = 1 << 1;
	public static final int PERM_DisabelAutoPINEnd = 1 << 2;
	public static final int EnableCancelPINByAPPCancel = 1 << 3;
	
	/**
	 * Aliases naming the same four bits by position.
	 */
	public static final int PERM_Stat1 = PERM_DisabelExitPINByPEDCancel;
	public static final int PERM_Stat2 = PERM_EnableEndPINByAPPEnter;
	public static final int PERM_Stat3 = PERM_DisabelAutoPINEnd;
	public static final int PERM_Stat4 = EnableCancelPINByAPPCancel;
	
	public static final int PERM_DEFAULT = 0;
	/**
	 * All four flags set: 1 + 2 + 4 + 8 = 15.
	 */
	public static final int PERM_LAKALA = PERM_Stat1 + PERM_Stat2 + PERM_Stat3 + PERM_Stat4;
	
	/**
	 * Named card-number length of 8; the constructors do not check mCardNo against it.
	 */
	public static final int CARD_NO_LEN = 8;
	
	/**
	 * Defaults: format 0, default encryption mode, 60 between keys, 300 overall, no reaction
	 * flags; the arrays and key handle are kept by reference.
	 */
	public PinEntryCfg(byte pinEntryWorkMode, KeyHandle pinKey, byte[] cardNo,
			byte[] pinLenTypesList) {
		mPinEntryWorkMode = pinEntryWorkMode;
		mPinKey = pinKey;
		mCardNo = cardNo;
		mPinLenTypesList = pinLenTypesList;
		mPinBlockFormat = BLOCK_FORMAT_0;
		mPinEncMode = PIN_ENC_MODE_DEFAULT;
		mTimeoutBetweenPinKeys = DEFAULT_OF_TIMEOUT_BETWEEN_PIN_KEYS;
		mPinEntryTimeout = DEFAULT_OF_PIN_ENTRY_TIMEOUT;
		mReactionMode = PERM_DEFAULT;
	}
	
	public PinEntryCfg(byte pinEntryWorkMode, KeyHandle pinKey, byte[] cardNo,
			byte[] pinLenTypesList, byte pinBlockFormat, byte pinEncMode,
			int timeoutBetweenPinKeys, int pinEntryTimeout, int reactionMode) {
		mPinEntryWorkMode = pinEntryWorkMode;
		mPinKey = pinKey;
		mCardNo = cardNo;
		mPinLenTypesList = pinLenTypesList;
		mPinBlockFormat = pinBlockFormat;
		mPinEncMode = pinEncMode;
		mTimeoutBetweenPinKeys = timeoutBetweenPinKeys;
		mPinEntryTimeout = pinEntryTimeout;
		mReactionMode = reactionMode;
	}
	
	/**
	 * Leaves every field at its Java default, null references and zero numbers, and is reachable
	 * only from this package and subclasses.
	 */
	protected PinEntryCfg() {
		
	}
	
	public byte mPinEntryWorkMode;
	public KeyHandle mPinKey;
	public byte[] mCardNo;
	public byte[] mPinLenTypesList;
	public byte mPinBlockFormat;
	public byte mPinEncMode;
	public int mTimeoutBetweenPinKeys;
	public int mPinEntryTimeout;  
	public int mReactionMode;
	
	/**
	 * Any code not listed, for example 6, falls to the default label.
	 */
	public static String convertWorkModeToStr(byte workMode) {
		String workModeStr;
		switch(workMode) {
		case PEWM_GET_ONLINE_PIN:
			workModeStr = "online";
			break;
		case PEWM_GET_DUKPT_PIN:
			workModeStr = "DUKPT online";
			break;
		case PEWM_GET_FIXED_KEY_ONLINE_PIN:
			workModeStr = "fixed key online";
			break;
		case PEWM_GET_OFFLINE_PIN:
			workModeStr = "offline";
			break;
		case PEWM_VERIFY_PIN_VIA_IC_CARD:
			workModeStr = "verify pin via ic card";
			break;
		case PEWM_GET_NON_PIN:
			workModeStr = "get non pin data from epp";
			break;
		default:
			workModeStr = "know";
			break;
		}
		return workModeStr;
	}
	
	/**
	 * Unlisted formats keep their number: a format of 3 yields the default label followed by " :
	 * 3".
	 */
	public static String convertPinBlockFormatToStr(byte pinBlockFmt) {
		String pinBlockFmtStr;
		switch(pinBlockFmt) {
		case BLOCK_FORMAT_0:
			pinBlockFmtStr = "format 0";
			break;
		case BLOCK_FORMAT_1:
			pinBlockFmtStr = "format 1";
			break;
		case BLOCK_FORMAT_2:
			pinBlockFmtStr = "format 2";
			break;
		default:
			pinBlockFmtStr = "know format : " + pinBlockFmt;
			break;
		}
		return pinBlockFmtStr;
	}
	
	public static String convertPinEncModeToStr(byte pinEncMode) {
		String pinEncModeStr;
		switch(pinEncMode) {
		case PIN_ENC_MODE_DEFAULT:
			pinEncModeStr = "default";
			break;
		default:
			pinEncModeStr = "know mode : " + pinEncMode;
			break;
		}
		return pinEncModeStr;
	}
	
	/**
	 * Tests each flag with a mask, so for 5 (bits 0 and 2) the first and third lines print true
	 * and the others false; bits above 3 are ignored.
	 */
	public static void dumpPinEntryReactionMode(String tag, int 
			reactionMode, int indentNum) {
		String indentStr = Utils.getIndentStr(indentNum);
		Log.d(tag, indentStr + "disable exit PIN entry by pad cancel key : "
				+ (PERM_DisabelExitPINByPEDCancel == 
				(reactionMode & PERM_DisabelExitPINByPEDCancel)));
		Log.d(tag, indentStr + "enable end PIN entry by injected enter key : "
				+ (PERM_EnableEndPINByAPPEnter == 
				(reactionMode & PERM_EnableEndPINByAPPEnter)));
		Log.d(tag, indentStr + "disable PIN entry auto end : "
				+ (PERM_DisabelAutoPINEnd == 
				(reactionMode & PERM_DisabelAutoPINEnd)));
		Log.d(tag, indentStr + "enable cancel PIN entry by injected cancel key : "
				+ (EnableCancelPINByAPPCancel == 
				(reactionMode & EnableCancelPINByAPPCancel)));
	}
	
	/**
	 * Logs fields in declaration order; the key handle goes through KeyHandle.toString by string
	 * concatenation, and a null array prints as an indented null.
	 */
	public void dump(String tag, int indentNum) {
		String indentStr = Utils.getIndentStr(indentNum);
		Log.d(tag, indentStr + "mPinEntryWorkMode : " 
				+ convertWorkModeToStr(mPinEntryWorkMode));
		Log.d(tag, indentStr + "mPinKey : " 
				+ mPinKey);
		Log.d(tag, indentStr + "mCardNo: ");
		if (null == mCardNo) {
			Log.d(tag, indentStr + "\tnull");
		} else {
			Utils.dumpByteArray(tag, mCardNo, indentNum + 1);
		}
		Log.d(tag, indentStr + "mPinLenTypesList: ");
		if (null == mPinLenTypesList) {
			Log.d(tag, indentStr + "\tnull");
		} else {
			Utils.dumpByteArray(tag, mPinLenTypesList, indentNum + 1);
		}
		Log.d(tag, indentStr + "mPinBlockFormat : " 
				+ convertPinBlockFormatToStr(mPinBlockFormat));
		Log.d(tag, indentStr + "mPinEncMode : " 
				+ convertPinEncModeToStr(mPinEncMode));
		Log.d(tag, indentStr + "mTimeoutBetweenPinKeys : " 
				+ mTimeoutBetweenPinKeys);
		Log.d(tag, indentStr + "mPinEntryTimeout : " + mPinEntryTimeout);
		Log.d(tag, indentStr + "mReactionMode : ");
		// The reaction mask is expanded one level deeper into one true or false line per flag.
		dumpPinEntryReactionMode(tag, mReactionMode, indentNum + 1);
	}
}
