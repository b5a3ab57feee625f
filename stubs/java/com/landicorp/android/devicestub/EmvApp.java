package com.landicorp.android.devicestub;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the EMV application on a chip card that a run presents: its AID, label, PAN, PAN
 * sequence number, expiry and any further data objects by tag, all given by the run. Part of the
 * terminal device stand-in; the EMV L2 stand-in serves these to the SDK.
 */
public class EmvApp {
	final byte[] aid;
	final String label;
	final String pan;
	final String panSeq;
	final String expiry;
	final Map<String, byte[]> tags = new LinkedHashMap<String, byte[]>();

	/**
	 * @param aidHex the application identifier
	 * @param label the application label
	 * @param pan the account number, digits
	 * @param panSeq the PAN sequence number, 2 digits
	 * @param expiry the expiry date YYMMDD
	 */
	public EmvApp(String aidHex, String label, String pan, String panSeq, String expiry) {
		this.aid = Hex.decode(aidHex);
		this.label = label;
		this.pan = pan;
		this.panSeq = panSeq;
		this.expiry = expiry;
	}

	/** Another data object of the card, by its hex tag. */
	public EmvApp tag(String tagHex, String valueHex) {
		tags.put(tagHex.toUpperCase(), Hex.decode(valueHex));
		return this;
	}
}
