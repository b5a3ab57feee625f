/*
 * Read-only view of where one card application keeps its log: AID trimmed to its length, the SFI
 * byte and a log count.
 */
package com.landicorp.android.eptapi.emv.data;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.CStruct;

/**
 * Where an application on the card keeps its transaction log.
 */
public class CardLogInfo extends CStruct {
	private static final long serialVersionUID = 1L;

	private byte[] aid = new byte[16];
	private byte aidLen;
	private byte sfi;
	private int logNum;

	public CardLogInfo() {
	}

	@Override
	protected String[] getDeclaredMemberNames() {
		return new String[] {"aid", "aidLen", "sfi", "logNum"};
	}

	public byte[] getAID() {
		// Length read unsigned through & 0xFF, as in CandidateAppInfo.
		return BytesUtil.subBytes(aid, 0, aidLen & 0xFF);
	}

	public byte getSFI() {
		return sfi;
	}

	public int getLogNum() {
		return logNum;
	}
}
