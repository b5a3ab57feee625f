package com.landicorp.android.eptapi.emv.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * A revoked issuer certificate: the key's RID and index and the certificate serial number.
 */
public class CertificateInfo extends CStruct {
	private static final long serialVersionUID = 1L;

	private byte[] rid = new byte[5];
	private byte index;
	private byte[] serialNo = new byte[3];

	public CertificateInfo() {
	}

	@Override
	protected String[] getDeclaredMemberNames() {
		return new String[] {"rid", "index", "serialNo"};
	}
}
