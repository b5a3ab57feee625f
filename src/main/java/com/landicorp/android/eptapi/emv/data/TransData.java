/*
 * Result struct filled by the kernel after action analysis or online processing, read back through
 * getters only. Fixed-width fields come back as clones, variable ones trimmed by their unsigned
 * length byte, and the issuer script results by their count times 5.
 */
package com.landicorp.android.eptapi.emv.data;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.CStruct;

/**
 * The kernel's transaction result data after action analysis or online processing.
 */
public class TransData extends CStruct {
	private static final long serialVersionUID = 1L;

	private byte[] tsi = new byte[2];
	private byte[] tvr = new byte[5];
	private byte[] arc = new byte[2];
	/**
	 * Valid bytes in arc; getARC reads it unsigned.
	 */
	private byte arcLen;
	private byte[] ac = new byte[8];
	private byte cid;
	/**
	 * Returned alongside cid by its own getter.
	 */
	private byte cidFlag;
	private byte[] issAppDt = new byte[32];
	private byte issAppDtLen;
	private byte[] unpreNumber = new byte[4];
	private byte[] atc = new byte[2];
	private byte[] aip = new byte[2];
	private byte[] cvmr = new byte[3];
	/**
	 * Count of 5-byte script results held in issSrptRslt; its 100 bytes hold at most 20.
	 */
	private int numIssSrptRslt;
	private byte[] issSrptRslt = new byte[100];

	public TransData() {
	}

	@Override
	protected String[] getDeclaredMemberNames() {
		return new String[] {"tsi", "tvr", "arc", "arcLen", "ac", "cid", "cidFlag", "issAppDt", "issAppDtLen", "unpreNumber", "atc", "aip", "cvmr", "numIssSrptRslt", "issSrptRslt"};
	}

	public byte[] getTSI() {
		// Clones, so callers cannot alter the result held here.
		return tsi.clone();
	}

	public byte[] getTVR() {
		return tvr.clone();
	}

	public byte[] getARC() {
		// An arcLen of 2 returns both bytes; 0 returns none of them.
		return BytesUtil.subBytes(arc, 0, arcLen & 0xFF);
	}

	public byte[] getAC() {
		return ac.clone();
	}

	public byte getCID() {
		return cid;
	}

	public byte getCIDFlag() {
		return cidFlag;
	}

	public byte[] getIssAppDt() {
		// Trimmed to issAppDtLen of the 32-byte buffer.
		return BytesUtil.subBytes(issAppDt, 0, issAppDtLen & 0xFF);
	}

	public byte[] getUnpreNumber() {
		return unpreNumber.clone();
	}

	public byte[] getATC() {
		return atc.clone();
	}

	public byte[] getAIP() {
		return aip.clone();
	}

	public byte[] getCVMR() {
		return cvmr.clone();
	}

	public int getNumIssSrptRslt() {
		return numIssSrptRslt;
	}

	/**
	 * The issuer script results, 5 bytes each.
	 */
	public byte[] getIssSrptRslt() {
		// Example: 3 results give the first 15 bytes.
		return BytesUtil.subBytes(issSrptRslt, 0, numIssSrptRslt * 5);
	}
}
