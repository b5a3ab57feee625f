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
	/** Application transaction counter, counted up by each cryptogram the card generates. */
	int atc;
	/** Whether the application also runs qPBOC on the contactless reader. */
	boolean contactless;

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

	/**
	 * Another data object of the card, by its hex tag: for example 57 (track 2 equivalent), 82
	 * (AIP), 8E (CVM list), 9F10 (issuer application data), 9F36 (ATC to start from), 9F79 (EC
	 * balance).
	 */
	public EmvApp tag(String tagHex, String valueHex) {
		tags.put(tagHex.toUpperCase(), Hex.decode(valueHex));
		if ("9F36".equalsIgnoreCase(tagHex)) {
			atc = Integer.parseInt(valueHex, 16);
		}
		return this;
	}

	/** The application also runs qPBOC when the card is held to the contactless reader. */
	public EmvApp contactless() {
		contactless = true;
		return this;
	}
}
