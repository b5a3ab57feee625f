package com.landicorp.android.finance.transaction.communicate;

/**
 * A header handler whose header depends on the packed body (MAC included) and on the packet.
 */
public interface PacketHeaderHandlerV2 extends PacketHeaderHandler
{
	<T extends Packet> byte[] makeHeader(byte[] body, T packet);
}
