package com.landicorp.android.devicestub;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a chip card that a run presents to the terminal, inserted (contact) or held to the
 * contactless reader: its answer to reset, its serial number (UID), its contactless type and the
 * answers it gives to APDUs. Part of the terminal device stand-in; all its data come from the run.
 * A command that neither the run's responder nor its script answers gets status 6D00
 * (instruction not supported), as a card that lacks the command.
 */
public class SmartCard {

	/** Answers one command APDU with the response data followed by SW1 SW2. */
	public interface Responder {
		byte[] transmit(byte[] apdu);
	}

	private final byte[] atr;
	private byte[] uid = new byte[0];
	private int rfType = 5;
	private Responder responder;
	private final List<String[]> script = new ArrayList<String[]>();
	private EmvApp emv;

	public SmartCard(byte[] atr) {
		this.atr = atr == null ? new byte[0] : atr.clone();
	}

	/** Serial number read on contactless activation. */
	public SmartCard uid(byte[] uid) {
		this.uid = uid.clone();
		return this;
	}

	/** Card type reported by a contactless search (0 S50, 1 S70, 2 PRO, 5 CPU). */
	public SmartCard rfType(int type) {
		this.rfType = type;
		return this;
	}

	/** Answers every command starting with commandHex with responseHex (data and SW1 SW2). */
	public SmartCard respond(String commandHex, String responseHex) {
		script.add(new String[] { commandHex.toUpperCase(), responseHex });
		return this;
	}

	public SmartCard responder(Responder responder) {
		this.responder = responder;
		return this;
	}

	/** The EMV application on the card, served to the EMV L2 requests. */
	public SmartCard emv(EmvApp app) {
		this.emv = app;
		return this;
	}

	byte[] getAtr() {
		return atr.clone();
	}

	int getRfType() {
		return rfType;
	}

	EmvApp getEmv() {
		return emv;
	}

	/**
	 * The contactless activation answer: 2 header bytes (card type, UID length), then each 4-byte
	 * part of the UID followed by 2 zero bytes, which is the layout the SDK's RFCardReader reads
	 * serial numbers from.
	 */
	byte[] getActivation() {
		int groups = Math.max(1, (uid.length + 3) / 4);
		byte[] out = new byte[2 + groups * 6];
		out[0] = (byte) rfType;
		out[1] = (byte) uid.length;
		for (int i = 0; i < uid.length; i++) {
			out[2 + (i / 4) * 6 + i % 4] = uid[i];
		}
		return out;
	}

	synchronized byte[] transmit(byte[] apdu) {
		if (responder != null) {
			byte[] r = responder.transmit(apdu);
			if (r != null) {
				return r;
			}
		}
		String cmd = Hex.encode(apdu);
		for (String[] entry : script) {
			if (cmd.startsWith(entry[0])) {
				return Hex.decode(entry[1]);
			}
		}
		return new byte[] { 0x6D, 0x00 };
	}
}
