/*
 * Holds one CAPK as a CStruct of fixed buffers: 5-byte RID, index, 4-byte expiry, modulus up to
 * 248 bytes, exponent up to 3 and a 20-byte hash. Getters return clones, so callers cannot change
 * the stored bytes; PublicKeyParameterManager builds each key's id from getRid and getIndex.
 */
package com.landicorp.android.eptapi.emv.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * A certification authority public key (CAPK), named by RID and index.
 */
public class PublicKeyInfo extends CStruct {
	private static final long serialVersionUID = 1L;

	private byte[] rid = new byte[5];
	private byte index;
	private byte[] expiredDate = new byte[4];
	private byte[] mod = new byte[248];
	/**
	 * An int rather than a byte, so a full 248-byte modulus length is stored without a cast.
	 */
	private int modLen;
	private byte[] exp = new byte[3];
	private byte expLen;
	private byte[] hash = new byte[20];

	public PublicKeyInfo() {
	}

	@Override
	protected String[] getDeclaredMemberNames() {
		return new String[] {"rid", "index", "expiredDate", "mod", "modLen", "exp", "expLen",
				"hash"};
	}

	public byte[] getRid() {
		// A clone, so a caller editing the id bytes leaves this key's RID as it was.
		return rid.clone();
	}

	public void setRid(byte[] value) {
		setBytes(rid, value);
	}

	public byte getIndex() {
		return index;
	}

	public void setIndex(byte index) {
		this.index = index;
	}

	public byte[] getExpiredDate() {
		return expiredDate.clone();
	}

	public void setExpiredDate(byte[] value) {
		setBytes(expiredDate, value);
	}

	public void setMod(byte[] value) {
		// No cast here, unlike expLen below, since modLen is an int.
		modLen = setBytes(mod, value);
	}

	public void setExp(byte[] value) {
		expLen = (byte) setBytes(exp, value);
	}

	public void setHash(byte[] value) {
		setBytes(hash, value);
	}
}
