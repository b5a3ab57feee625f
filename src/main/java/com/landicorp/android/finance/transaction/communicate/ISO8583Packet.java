package com.landicorp.android.finance.transaction.communicate;

/**
 * An ISO8583 message: fields by number, field 0 being the MTI. Binary fields are held as hex text.
 */
public interface ISO8583Packet extends Packet
{
	boolean setField(int fieldIndex, String fieldValue);
	String getField(int fieldIndex);
	void removeField(int fieldIndex);
	boolean fromXML(String xml);
	void setApplicationName(String name);
	void setArea(String area);
	/**
	 * @return 0, or (field << 8) | reason of the last pack or unpack
	 */
	int getLastError();
	/**
	 * @return the bytes last given to fromBinary()
	 */
	byte[] getRawData();
}
