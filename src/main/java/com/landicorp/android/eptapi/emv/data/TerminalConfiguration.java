/*
 * Gathers the terminal type, capability bytes, POS entry mode and 20 single-byte support flags
 * into a CStruct for the kernel. Byte-array setters copy through setBytes into fixed buffers, and
 * only the POS entry mode records a length; flag setters store the byte as given. Member order
 * follows getDeclaredMemberNames.
 */
package com.landicorp.android.eptapi.emv.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * The terminal's EMV configuration: type, capabilities and the kernel functions it supports
 * (each flag 1 = supported).
 */
public class TerminalConfiguration extends CStruct {
	private static final long serialVersionUID = 1L;

	private byte tmType;
	/**
	 * Capabilities take 3 bytes and additional capabilities 5, both fixed width with no length
	 * byte.
	 */
	private byte[] tmCap = new byte[3];
	private byte[] tmCapAd = new byte[5];
	/**
	 * Up to 3 bytes; posEntryModeLen records how many were set.
	 */
	private byte[] posEntryMode = new byte[3];
	private byte posEntryModeLen;
	/**
	 * Support flags; the class comment gives 1 as supported.
	 */
	private byte supPSESelect;
	private byte supAppConfirm;
	private byte supAppDispOrder;
	private byte supMulLang;
	private byte supIssCertCheck;
	private byte supDDOLFlag;
	private byte supBypassPIN;
	private byte supFlrLmtCheck;
	private byte supRndOnlineSlt;
	private byte supVeloCheck;
	private byte supTransLog;
	/**
	 * A flag like the others though its name lacks the sup prefix; its setter is setTmRmCheckFlag.
	 */
	private byte tmRmCheckFlag;
	private byte supTmActionCode;
	private byte supForceOnline;
	private byte supForceAccept;
	private byte supAdvice;
	private byte supCardVoiceRef;
	private byte supBatchCollect;
	private byte supOnlineCollect;
	private byte supTDOLFlag;

	public TerminalConfiguration() {
	}

	@Override
	protected String[] getDeclaredMemberNames() {
		// Each new field needs its name added here in layout order; posEntryModeLen follows
		// posEntryMode.
		return new String[] {"tmType", "tmCap", "tmCapAd", "posEntryMode", "posEntryModeLen", "supPSESelect", "supAppConfirm", "supAppDispOrder", "supMulLang", "supIssCertCheck", "supDDOLFlag", "supBypassPIN", "supFlrLmtCheck", "supRndOnlineSlt", "supVeloCheck", "supTransLog", "tmRmCheckFlag", "supTmActionCode", "supForceOnline", "supForceAccept", "supAdvice", "supCardVoiceRef", "supBatchCollect", "supOnlineCollect", "supTDOLFlag"};
	}

	/**
	 * tmType is the only member with a getter.
	 */
	public byte getTmType() {
		return tmType;
	}

	public void setTmType(byte value) {
		this.tmType = value;
	}

	public void setTmCap(byte[] value) {
		setBytes(tmCap, value);
	}

	public void setTmCapAd(byte[] value) {
		setBytes(tmCapAd, value);
	}

	public void setPOSEntryMode(byte[] value) {
		// The (byte) cast keeps the low 8 bits of what setBytes reports.
		posEntryModeLen = (byte) setBytes(posEntryMode, value);
	}

	public void setSupPSESelect(byte value) {
		// Stored as given; no check keeps the value to 0 or 1.
		this.supPSESelect = value;
	}

	public void setSupAppConfirm(byte value) {
		this.supAppConfirm = value;
	}

	public void setSupAppDispOrder(byte value) {
		this.supAppDispOrder = value;
	}

	public void setSupMulLang(byte value) {
		this.supMulLang = value;
	}

	public void setSupIssCertCheck(byte value) {
		this.supIssCertCheck = value;
	}

	public void setSupDDOLFlag(byte value) {
		this.supDDOLFlag = value;
	}

	public void setSupBypassPIN(byte value) {
		this.supBypassPIN = value;
	}

	public void setSupFlrLmtCheck(byte value) {
		this.supFlrLmtCheck = value;
	}

	public void setSupRndOnlineSlt(byte value) {
		this.supRndOnlineSlt = value;
	}

	public void setSupVeloCheck(byte value) {
		this.supVeloCheck = value;
	}

	public void setSupTransLog(byte value) {
		this.supTransLog = value;
	}

	public void setTmRmCheckFlag(byte value) {
		this.tmRmCheckFlag = value;
	}

	public void setSupTmActionCode(byte value) {
		this.supTmActionCode = value;
	}

	public void setSupForceOnline(byte value) {
		this.supForceOnline = value;
	}

	public void setSupForceAccept(byte value) {
		this.supForceAccept = value;
	}

	public void setSupAdvice(byte value) {
		this.supAdvice = value;
	}

	public void setSupCardVoiceRef(byte value) {
		this.supCardVoiceRef = value;
	}

	public void setSupBatchCollect(byte value) {
		this.supBatchCollect = value;
	}

	public void setSupOnlineCollect(byte value) {
		this.supOnlineCollect = value;
	}

	public void setSupTDOLFlag(byte value) {
		// Last member in the list, so the final byte of the flag block.
		this.supTDOLFlag = value;
	}
}
