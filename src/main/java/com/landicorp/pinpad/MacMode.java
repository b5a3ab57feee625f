package com.landicorp.pinpad;

/**
 * Mode of a MAC computation started by macInit. mPaddingMode is 0 (ISO 9797-1 padding method 1)
 * or 16 (method 2); mMacAlgorithm is 0 (ISO 9797) or 1 (AES); mReserved is passed as 0.
 */
public class MacMode {
	public MacMode(byte paddingMode, byte macAlgorithm, byte reserved, boolean useRouteEnc) {
		mPaddingMode = paddingMode;
		mMacAlgorithm = macAlgorithm;
		mReserved = reserved;
		mUseRouteEnc = useRouteEnc;
	}

	public byte mPaddingMode;
	public byte mMacAlgorithm;
	public byte mReserved;
	public boolean mUseRouteEnc;
}
