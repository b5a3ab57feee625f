/*
 * Carries one candidate application as a CStruct: AID, label and preferred name each sit in a
 * 16-byte buffer followed by a length byte. Getters return only the first length bytes, read
 * unsigned, and setters fill the buffer and set the length together so the two stay paired.
 */
package com.landicorp.android.eptapi.emv.data;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.CStruct;

/**
 * An application that the card offers for selection.
 */
public class CandidateAppInfo extends CStruct {
	private static final long serialVersionUID = 1L;

	private byte[] aid = new byte[16];
	private byte aidLen;
	private byte[] appLabel = new byte[16];
	private byte appLabelLen;
	private byte[] apn = new byte[16];
	private byte apnLen;
	private byte priority;
	private byte issCTIndex;
	private byte issCTIndexFlag;

	public CandidateAppInfo() {
	}

	@Override
	protected String[] getDeclaredMemberNames() {
		return new String[] {"aid", "aidLen", "appLabel", "appLabelLen", "apn", "apnLen",
				"priority", "issCTIndex", "issCTIndexFlag"};
	}

	public byte[] getAID() {
		// & 0xFF reads the length as 0 to 255; an aidLen of 7 returns the first 7 of the 16 bytes.
		return BytesUtil.subBytes(aid, 0, aidLen & 0xFF);
	}

	public void setAID(byte[] value) {
		// The length byte records what setBytes reports for the copy.
		aidLen = (byte) setBytes(aid, value);
	}

	public byte[] getAppLabel() {
		return BytesUtil.subBytes(appLabel, 0, appLabelLen & 0xFF);
	}

	public void setAppLabel(byte[] value) {
		appLabelLen = (byte) setBytes(appLabel, value);
	}

	public byte[] getAPN() {
		return BytesUtil.subBytes(apn, 0, apnLen & 0xFF);
	}

	public void setAPN(byte[] value) {
		apnLen = (byte) setBytes(apn, value);
	}

	/**
	 * The only field exposed besides the three byte strings; priority and issCTIndex have no
	 * accessors.
	 */
	public byte getIssCTIndexFlag() {
		return issCTIndexFlag;
	}
}
