package com.landicorp.android.eptapi.emv.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * What the kernel needs to start the selected application: transaction type, amounts, and the
 * date (yyMMdd) and time (HHmmss) in BCD.
 */
public class StartAppData extends CStruct {
	private static final long serialVersionUID = 1L;

	private byte transType;
	private int authAmount;
	private int otherAmount;
	private byte[] date = new byte[3];
	private byte[] time = new byte[3];

	public StartAppData() {
	}

	@Override
	protected String[] getDeclaredMemberNames() {
		return new String[] {"transType", "authAmount", "otherAmount", "date", "time"};
	}

	public void setTransType(byte transType) {
		this.transType = transType;
	}

	public void setAuthAmount(int authAmount) {
		this.authAmount = authAmount;
	}

	public void setOtherAmount(int otherAmount) {
		this.otherAmount = otherAmount;
	}

	public void setDate(byte[] value) {
		setBytes(date, value);
	}

	public void setTime(byte[] value) {
		setBytes(time, value);
	}
}
