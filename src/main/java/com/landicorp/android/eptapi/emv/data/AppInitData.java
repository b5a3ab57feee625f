/*
 * Holds the selected application's parameters as a CStruct whose members are those named by
 * getDeclaredMemberNames, in that order. Each variable-length setter copies the value into its
 * fixed buffer through setBytes and stores setBytes's result in the matching length byte, so
 * buffer and length change together. Fields of fixed width, the version and the three TACs, have
 * no length byte, and the single-byte fields are stored as given.
 */
package com.landicorp.android.eptapi.emv.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * The selected application's parameters and the merchant data, given to the kernel before it
 * starts the application. Text values are GBK.
 */
public class AppInitData extends CStruct {
	private static final long serialVersionUID = 1L;

	/**
	 * 252-byte buffers, the largest here; each length byte directly follows its buffer in the
	 * member list.
	 */
	private byte[] ddol = new byte[252];
	private byte ddolLen;
	private byte[] tdol = new byte[252];
	private byte tdolLen;
	private byte[] appVersion = new byte[2];
	private byte[] percent = new byte[3];
	private byte percentLen;
	private byte[] maxPercent = new byte[3];
	private byte maxPercentLen;
	private byte[] lmt = new byte[12];
	private byte lmtLen;
	private byte[] tacDefault = new byte[5];
	private byte[] tacDenial = new byte[5];
	private byte[] tacOnline = new byte[5];
	private byte[] merchantID = new byte[15];
	private byte merchantIDLen;
	private byte[] merchantNameAndLocation = new byte[40];
	private byte merchantNameAndLocationLen;
	private byte[] terminalID = new byte[8];
	private byte terminalIDLen;
	private byte[] floorLimit = new byte[12];
	private byte floorLimitLen;
	private byte transactionCategoryCode;
	private byte riskManageCheckFlag;

	public AppInitData() {
	}

	@Override
	protected String[] getDeclaredMemberNames() {
		// Each length name follows its buffer's name; a new field needs its name inserted here in
		// place.
		return new String[] {"ddol", "ddolLen", "tdol", "tdolLen", "appVersion", "percent", "percentLen", "maxPercent", "maxPercentLen", "lmt", "lmtLen", "tacDefault", "tacDenial", "tacOnline", "merchantID", "merchantIDLen", "merchantNameAndLocation", "merchantNameAndLocationLen", "terminalID", "terminalIDLen", "floorLimit", "floorLimitLen", "transactionCategoryCode", "riskManageCheckFlag"};
	}

	public void setDDOL(byte[] value) {
		// The (byte) cast keeps the low 8 bits, so a 252-byte DDOL is stored as 0xFC.
		ddolLen = (byte) setBytes(ddol, value);
	}

	public void setTDOL(byte[] value) {
		tdolLen = (byte) setBytes(tdol, value);
	}

	public void setAppVersion(byte[] value) {
		// No length byte: the version field is always 2 bytes wide.
		setBytes(appVersion, value);
	}

	public void setPercent(byte[] value) {
		percentLen = (byte) setBytes(percent, value);
	}

	public void setMaxPercent(byte[] value) {
		maxPercentLen = (byte) setBytes(maxPercent, value);
	}

	public void setLmt(byte[] value) {
		lmtLen = (byte) setBytes(lmt, value);
	}

	/**
	 * The three TACs each fill a fixed 5-byte field with no length.
	 */
	public void setTACDefault(byte[] value) {
		setBytes(tacDefault, value);
	}

	public void setTACDenial(byte[] value) {
		setBytes(tacDenial, value);
	}

	public void setTACOnline(byte[] value) {
		setBytes(tacOnline, value);
	}

	public void setMerchantID(byte[] value) {
		// The merchant ID buffer is 15 bytes and the terminal ID 8; the length byte records what
		// setBytes reports.
		merchantIDLen = (byte) setBytes(merchantID, value);
	}

	public void setMerchantNameAndLocation(byte[] value) {
		// Text is GBK, per the class comment, so the length counts bytes, not characters.
		merchantNameAndLocationLen = (byte) setBytes(merchantNameAndLocation, value);
	}

	public void setTerminalID(byte[] value) {
		terminalIDLen = (byte) setBytes(terminalID, value);
	}

	public void setFloorLimit(byte[] value) {
		floorLimitLen = (byte) setBytes(floorLimit, value);
	}

	/**
	 * Single bytes with no buffer, stored directly.
	 */
	public void setTransactionCategoryCode(byte value) {
		this.transactionCategoryCode = value;
	}

	public void setRiskManageCheckFlag(byte value) {
		this.riskManageCheckFlag = value;
	}
}
