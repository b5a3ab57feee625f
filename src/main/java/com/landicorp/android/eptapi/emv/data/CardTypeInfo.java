package com.landicorp.android.eptapi.emv.data;

/**
 * The card an application selection runs on: its type, protocol and reader.
 */
public class CardTypeInfo {
	private int cardType;
	private int protocol;
	private String deviceName;

	public CardTypeInfo() {
	}

	public int getCardType() {
		return cardType;
	}

	public void setCardType(int cardType) {
		this.cardType = cardType;
	}

	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	/**
	 * null unless set: the service then uses its default reader.
	 */
	public String getDeviceName() {
		return deviceName;
	}
}
