/*
 * Describes one PIN-entry progress report: work mode, state code, digits entered so far, key code
 * and PIN block. clone copies it with a fresh copy of the block, and dump logs each field using
 * converters from this class, PinEntryCfg and PinpadDevice.
 */
package com.landicorp.pinpad;

import android.util.Log;

public class PinEntryEvent {
	/**
	 * State codes; 6 has no constant and reads as the default label in convertStateToStr.
	 */
	public static final int PES_INVALID_STATUS = -1;
	public static final int PES_WAIT_FOR_CONTINUING = 0;
	public static final int PES_END_SUCCESS = 1;
	public static final int PES_FAIL = 2;
	public static final int PES_TIMEOUT = 3;
	public static final int PES_ABOLISH = 4;
	public static final int PES_NOPIN = 5;
	public static final int PES_COMM_FAIL = 7;
	public static final int PES_CANCELLED_BY_APP = 8;
	
	public static final int PIN_BLOCK_MAX_LEN = 32;
	
	/**
	 * Starts invalid with key code 65535 and a zero-filled block of PIN_BLOCK_MAX_LEN, 32 bytes.
	 */
	public PinEntryEvent() {
		mWorkMode = PinEntryCfg.PEWM_GET_ONLINE_PIN;
		mState = PES_INVALID_STATUS;
		mPinNumInputed = 0;
		mKeyCode = 65535;
		mPinBlock = new byte[PIN_BLOCK_MAX_LEN];
		for (int i = 0; i < PIN_BLOCK_MAX_LEN; i++) {
			mPinBlock[i] = 0;
		}
	}
	
	public PinEntryEvent(byte workMode, int state, 
			byte pinNumInputed, int keyCode, byte[] pinBlock) {
		mWorkMode = workMode;
		mState = state;
		mPinNumInputed = pinNumInputed;
		mKeyCode = keyCode;
		// The caller's array is kept, not copied, so later changes to it show here.
		mPinBlock = pinBlock;
	}
	
	public byte mWorkMode;
	public int mState;
	public byte mPinNumInputed;
	public int mKeyCode;
	public byte[] mPinBlock;

	/**
	 * Copies the block element by element so the clone owns its array; if mPinBlock is null, the
	 * clone keeps the 32 zero bytes from the no-argument constructor instead of null.
	 */
	public PinEntryEvent clone() {
		PinEntryEvent retObj = new PinEntryEvent();
		retObj.mWorkMode = mWorkMode;
		retObj.mState = mState;
		retObj.mPinNumInputed = mPinNumInputed;
		retObj.mKeyCode = mKeyCode;
		if (null != mPinBlock) {
			retObj.mPinBlock = new byte[mPinBlock.length];
			for (int i = 0; i < mPinBlock.length; i++) {
				retObj.mPinBlock[i] = mPinBlock[i];
			}
		}
		return retObj;
	}
	
	public static String convertStateToStr(int pinEntryState) {
		String pinEntryStateStr;
		switch(pinEntryState) {
		case PES_WAIT_FOR_CONTINUING:
			pinEntryStateStr = "wait for continuing";
			break;
		case PES_END_SUCCESS:
			pinEntryStateStr = "end success";
			break;
		case PES_FAIL:
			pinEntryStateStr = "fail";
			break;
		case PES_TIMEOUT:
			pinEntryStateStr = "timeout";
			break;
		case PES_ABOLISH:
			pinEntryStateStr = "abolish";
			break;
		case PES_NOPIN:
			pinEntryStateStr = "no pin";
			break;
		case PES_COMM_FAIL:
			pinEntryStateStr = "comm fail";
			break;
		case PES_CANCELLED_BY_APP:
			pinEntryStateStr = "cancelled by app";
			break;
		case PES_INVALID_STATUS:
			pinEntryStateStr = "invalid";
			break;
		default:
			pinEntryStateStr = "know";
			break;	
		}
		return pinEntryStateStr;
	}
	
	public void dump(String tag, int indentNum) {
		String indentStr = Utils.getIndentStr(indentNum);
		Log.d(tag, indentStr + "mWorkMode : " 
				+ PinEntryCfg.convertWorkModeToStr(mWorkMode));
		Log.d(tag, indentStr + "mState : " + convertStateToStr(mState));
		Log.d(tag, indentStr + "mPinNumInputed : " + mPinNumInputed);
		Log.d(tag, indentStr + "mKeyCode : " 
				+ PinpadDevice.convertKeyCodeToStr(mKeyCode));
		Log.d(tag, indentStr + "mPinBlock : ");
		if (null == mPinBlock) {
			Log.d(tag, indentStr + "\tnull");
		} else {
			Utils.dumpByteArray(tag, mPinBlock, indentNum + 1);
		}
	}
}
