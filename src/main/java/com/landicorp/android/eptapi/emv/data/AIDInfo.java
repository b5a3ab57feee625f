package com.landicorp.android.eptapi.emv.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * An application the terminal supports, and whether a partial AID match selects it.
 */
public class AIDInfo extends CStruct {
	private static final long serialVersionUID = 1L;

	private byte[] aid = new byte[16];
	private byte aidLen;
	private byte partSelect;

	public AIDInfo() {
	}

	@Override
	protected String[] getDeclaredMemberNames() {
		return new String[] {"aid", "aidLen", "partSelect"};
	}
}
