package com.landicorp.android.finance.transaction.communicate;

/**
 * Makes the header put in front of a packed message, and finds the header of a response.
 */
public interface PacketHeaderHandler
{
	byte[] makeHeader();
	/**
	 * @param response the whole response, header first
	 * @return the header bytes at its start; their length is stripped before unpacking
	 */
	byte[] getHeader(byte[] response);
}
