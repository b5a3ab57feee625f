package com.landicorp.android.finance.transaction.communicate;

/**
 * A message exchanged with the host: its fields by name, its binary form and the header that
 * travels in front of it.
 */
public interface Packet
{
	String toXML();
	/**
	 * @return the packed message, or null when packing fails (see getError())
	 */
	byte[] toBinary();
	boolean fromBinary(byte[] bytes);
	/**
	 * @return the text of the last pack or unpack failure, or null
	 */
	String getError();
	void setHeader(byte[] header);
	byte[] getHeader();
	boolean setData(String field, String value);
	String getData(String field);
	void clear();
}
